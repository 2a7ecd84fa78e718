/*
 * Loads one saved cache file on the IntentService worker thread. The app-private file named by
 * FILENAME is read into a fresh map of the default size, and that map is registered under the
 * name. A local broadcast then reports LOADED, FILE_NOT_FOUND or ERROR, along with FILENAME and
 * the request's MERGE_AND_DELETE flag (false when absent).
 */
package com.fenrevik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file named FILENAME into a new map and registers it under that name, where
 * AudioCacheService picks it up on LOADED.
 */
public class AudioCacheLoader extends IntentService
{
public AudioCacheLoader()
{
super("AudioCacheLoader");
}

protected void onHandleIntent(Intent intent)
{
if (intent == null)
{
return;
}
String filename = intent.getStringExtra("com.fenrevik.extra.FILENAME");
// ERROR stays for a null or empty name and for any other IOException, such as a malformed line.
String action = "com.fenrevik.AudioCacheLoader.broadcast.ERROR";
if (filename != null && filename.length() > 0)
{
AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
try
{
cache.readFrom(this.getFileStreamPath(filename));
// Reached only after a complete read, so a partly read map is never registered.
AudioCacheService.registerCache(filename, cache);
action = "com.fenrevik.AudioCacheLoader.broadcast.LOADED";
}
catch (FileNotFoundException e)
{
action = "com.fenrevik.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
}
catch (IOException e)
{
}
}
Intent result = new Intent();
result.setAction(action);
result.addCategory("android.intent.category.DEFAULT");
result.putExtra("com.fenrevik.extra.FILENAME", filename);
result.putExtra("com.fenrevik.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.fenrevik.extra.MERGE_AND_DELETE", false));
LocalBroadcastManager.getInstance(this).sendBroadcast(result);
}
}
