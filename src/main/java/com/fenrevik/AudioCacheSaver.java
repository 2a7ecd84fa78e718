package com.fenrevik;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's file of that name. AudioCacheService starts
 * it in the foreground.
 */
public class AudioCacheSaver extends IntentService
{
public AudioCacheSaver()
{
super("AudioCacheSaver");
}

/**
 * For the workers started with startForegroundService: the notification goes on the "audio_cache"
 * channel that AudioCacheService creates.
 */
static void goForeground(Service service)
{
Notification notification = new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache").setContentTitle(service.getString(R.string.status_saving)).setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).build();
// Must follow startForegroundService within seconds, or the system raises an error. The saver and
// updater share this notification id.
service.startForeground(R.id.audio_cache_notification, notification);
}

public void onCreate()
{
super.onCreate();
// Done in onCreate so it comes before the first intent is handled.
goForeground(this);
}

protected void onHandleIntent(Intent intent)
{
if (intent == null)
{
return;
}
String filename = intent.getStringExtra("com.fenrevik.extra.FILENAME");
AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
// Stays ERROR when no map is registered under the name or writing fails.
String action = "com.fenrevik.AudioCacheSaver.broadcast.ERROR";
if (cache != null)
{
try
{
cache.writeTo(this.getFileStreamPath(filename));
action = "com.fenrevik.AudioCacheSaver.broadcast.SAVED";
}
catch (IOException e)
{
}
}
Intent result = new Intent();
result.setAction(action);
result.addCategory("android.intent.category.DEFAULT");
// Carries all the request's extras back, FILENAME among them.
result.putExtras(intent);
LocalBroadcastManager.getInstance(this).sendBroadcast(result);
}
}
