package com.fenrevik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than AudioCacheService's current one:
 * KEY is marked downloaded at PATH in that file's map, which is written back to its file.
 */
public class AudioCacheUpdater extends IntentService
{
public AudioCacheUpdater()
{
super("AudioCacheUpdater");
}

public void onCreate()
{
super.onCreate();
AudioCacheSaver.goForeground(this);
}

/**
 * Uses the map registered under the file name, else the one in its file, else a new one. The
 * broadcast carries the request's extras back, KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them.
 */
protected void onHandleIntent(Intent intent)
{
// Other actions are dropped without a broadcast.
if (intent == null || !"com.fenrevik.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
{
return;
}
String filename = intent.getStringExtra("com.fenrevik.extra.AUDIO_CACHE_FILENAME");
String key = intent.getStringExtra("com.fenrevik.extra.KEY");
String action = "com.fenrevik.AudioCacheUpdater.broadcast.ERROR";
if (filename != null && filename.length() > 0 && key != null && key.length() > 0)
{
File file = this.getFileStreamPath(filename);
AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
try
{
// A registered map is changed in place, so whoever holds it sees the download.
if (cache == null)
{
cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
// With no file yet the map starts empty, and writeTo creates the file.
if (file.exists())
{
cache.readFrom(file);
}
}
cache.setPath(key, intent.getStringExtra("com.fenrevik.extra.PATH"));
cache.setDownloaded(key, true);
// A new map has no status listener, so only the broadcast reports this.
cache.setStatus(key, CacheItem.Status.DOWNLOADED);
// Writes the whole map, replacing the file's contents.
cache.writeTo(file);
action = "com.fenrevik.AudioCacheUpdater.broadcast.SAVED";
}
catch (IOException e)
{
}
}
Intent result = new Intent();
result.setAction(action);
result.addCategory("android.intent.category.DEFAULT");
result.putExtras(intent);
LocalBroadcastManager.getInstance(this).sendBroadcast(result);
}
}
