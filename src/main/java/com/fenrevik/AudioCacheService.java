/*
 * Keeps an in-memory map of audio items (an AudioCacheMap keyed by source URI), downloads missing
 * items through FileDownloader, and saves and loads the map through the AudioCacheSaver and
 * AudioCacheLoader services. Each worker reports back by local broadcast to one of four inner
 * receivers, which update item status, the pendingUrls set and the activeDownloads count, then
 * re-broadcast AudioCache.broadcast.* events for clients. The fields loadingFilename and
 * savingFilename block a second load or save of the same file until its result arrives, and
 * lastChangeTime versus lastSaveTime decides whether a save is due. The service enters the
 * foreground for each download and leaves it when the count returns to zero, saving first if
 * anything changed. The static registeredCaches map lets maps be looked up by cache file name.
 */
package com.fenrevik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheProvider
{
/**
 * Receives the outcome of deletions the map starts itself and turns it into a DELETED broadcast or
 * an ERROR broadcast whose message names the path.
 */
private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener()
{
public final void onDeleteResult(String fromUri, String toPath, boolean deleted)
{
if (deleted)
{
broadcastDeleted(fromUri, toPath);
}
else
{
broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
}
}
};
private AudioCacheProvider.StatusListener listener;
/**
 * Built when the service object is constructed. onCreate replaces it only if it is null or
 * AudioCacheMap.EMPTY, and then attaches statusListener.
 */
AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
/**
 * Name of the cache file the current map belongs to; empty until switchCache sets it. download()
 * stamps it on each request so results can later be matched to the map that asked for them.
 */
String currentFilename = "";
/**
 * File whose load is in progress. loadCache ignores another request for the same name until a
 * LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result resets it to "".
 */
private String loadingFilename;
/**
 * File whose save is in progress. startSaver ignores another request for the same name until
 * AudioCacheSaverReceiver resets it to "".
 */
private String savingFilename;
/**
 * Load to run after the current save; each saver result starts it if it is non-empty, and
 * loadCache clears it when it starts that same file.
 */
private String pendingLoadFilename = "";
private FileDownloaderReceiver downloaderReceiver;
private AudioCacheSaverReceiver saverReceiver;
private AudioCacheLoaderReceiver loaderReceiver;
private AudioCacheUpdaterReceiver updaterReceiver;
/**
 * Stamped by statusListener on every status change and after each load or merge; compared with
 * lastSaveTime by hasChangedSinceSave.
 */
private long lastChangeTime;
private long lastSaveTime;
LocalBroadcastManager localBroadcastManager;
private NotificationManager notificationManager;
private NotificationCompat.Builder notificationBuilder;
/**
 * Raised by each download() call that hands a download to FileDownloader. Lowered only by finished,
 * cancelled or failed results, and clamped at zero. Reaching zero triggers a save-if-changed and
 * leaves the foreground.
 */
private int activeDownloads;
/**
 * Static, so every service instance shares it. It is created lazily as a ConcurrentHashMap, and
 * startSaver registers a map under its file name before the saver starts, so the map can be
 * reached through getRegisteredCache.
 */
private static Map<String, AudioCacheMap> registeredCaches;
/**
 * URIs with a download in flight; created lazily and set back to null whenever it becomes empty.
 * download() returns true at once for a URI found here.
 */
private Set<String> pendingUrls;
/**
 * Attached to every map this service adopts: stamps lastChangeTime, broadcasts STATUS_CHANGE with
 * the status name and file, then forwards the change to the external listener if one is set.
 */
private AudioCacheProvider.StatusListener statusListener = new AudioCacheProvider.StatusListener()
{
public final void onStatusChanged(String fileName, CacheItem.Status newStatus)
{
AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
Intent intent = new Intent();
intent.setAction("com.fenrevik.AudioCache.broadcast.STATUS_CHANGE");
intent.addCategory("android.intent.category.DEFAULT");
intent.putExtra("com.fenrevik.extra.STATUS", newStatus.name());
intent.putExtra("com.fenrevik.extra.FILE", fileName);
AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
if (AudioCacheService.this.listener != null)
{
AudioCacheService.this.listener.onStatusChanged(fileName, newStatus);
}
}
};

/**
 * Size passed to every AudioCacheMap built here.
 */
static int getDefaultCacheSize()
{
return 1024;
}

/**
 * Created once and reused. Foreground starts and progress updates all change this one builder, so
 * text and progress set for one download stay until the next update overwrites them. Its channel
 * "audio_cache" is created in onCreate on Android O and later.
 */
private NotificationCompat.Builder getNotificationBuilder()
{
if (this.notificationBuilder == null)
{
this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
}
return this.notificationBuilder;
}

/**
 * The comparison is strict: a change at 1000 after a save at 900 gives true, but a save stamped
 * 1000 gives false for a change at 1000.
 */
private boolean hasChangedSinceSave()
{
return this.lastChangeTime > this.lastSaveTime;
}

/**
 * Saves only under currentFilename, so nothing is saved before switchCache has set a name, because
 * startSaver skips empty names.
 */
private void saveIfChanged()
{
if (this.hasChangedSinceSave())
{
this.startSaver(this.currentFilename, this.cache);
}
}

/**
 * Counts one download on every call, even when the service is already in the foreground; reusing
 * the notification id replaces the shown notification instead of adding another.
 */
private void showForegroundNotification(Notification notif)
{
this.activeDownloads += 1;
this.startForeground(R.id.audio_download_notification, notif);
}

/**
 * Writes the flag notfound_<filename> = true to the private preferences file "AudioCacheService".
 * apply() writes it asynchronously, and a null or empty name is ignored.
 */
private static void markNotFound(Context ctx, String filename)
{
if (filename != null && filename.length() > 0)
{
SharedPreferences sharedPrefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
if (sharedPrefs != null)
{
SharedPreferences.Editor editor = sharedPrefs.edit();
if (editor != null)
{
editor.putBoolean("notfound_" + filename, true);
editor.apply();
}
}
}
}

/**
 * Adding the same URI twice leaves one entry, while activeDownloads may have been raised once per
 * call.
 */
private void addPendingUrl(String url)
{
if (this.pendingUrls == null)
{
this.pendingUrls = new ArraySet<>();
}
this.pendingUrls.add(url);
}

boolean isPending(String url)
{
return this.pendingUrls != null && url != null && this.pendingUrls.contains(url);
}

private void broadcastAlreadyInCache(String fromUri, String toPath)
{
Intent intent = new Intent();
intent.setAction("com.fenrevik.AudioCache.broadcast.ALREADY_IN_CACHE");
intent.addCategory("android.intent.category.DEFAULT");
intent.putExtra("com.fenrevik.extra.FROM_URI", fromUri);
intent.putExtra("com.fenrevik.extra.TO_PATH", toPath);
this.localBroadcastManager.sendBroadcast(intent);
}

private void broadcastDownloading(String fromUri, String toPath)
{
Intent intent = new Intent();
intent.setAction("com.fenrevik.AudioCache.broadcast.DOWNLOADING");
intent.addCategory("android.intent.category.DEFAULT");
intent.putExtra("com.fenrevik.extra.FROM_URI", fromUri);
intent.putExtra("com.fenrevik.extra.TO_PATH", toPath);
this.localBroadcastManager.sendBroadcast(intent);
}

private void broadcastSaved(String filename)
{
Intent intent = new Intent();
intent.setAction("com.fenrevik.AudioCache.broadcast.SAVED");
intent.addCategory("android.intent.category.DEFAULT");
intent.putExtra("com.fenrevik.extra.FILENAME", filename);
this.localBroadcastManager.sendBroadcast(intent);
}

final void broadcastDownloaded(String fromUri, String toPath)
{
Intent intent = new Intent();
intent.setAction("com.fenrevik.AudioCache.broadcast.DOWNLOADED");
intent.addCategory("android.intent.category.DEFAULT");
intent.putExtra("com.fenrevik.extra.FROM_URI", fromUri);
intent.putExtra("com.fenrevik.extra.TO_PATH", toPath);
this.localBroadcastManager.sendBroadcast(intent);
}

final void broadcastDeleted(String fromUri, String toPath)
{
Intent intent = new Intent();
intent.setAction("com.fenrevik.AudioCache.broadcast.DELETED");
intent.addCategory("android.intent.category.DEFAULT");
intent.putExtra("com.fenrevik.extra.FROM_URI", fromUri);
intent.putExtra("com.fenrevik.extra.TO_PATH", toPath);
this.localBroadcastManager.sendBroadcast(intent);
}

/**
 * Uses the same ERROR action as broadcastErrorMessage, but with an empty FILE extra and no
 * ERROR_MESSAGE extra.
 */
final void broadcastError()
{
Intent intent = new Intent();
intent.setAction("com.fenrevik.AudioCache.broadcast.ERROR");
intent.addCategory("android.intent.category.DEFAULT");
intent.putExtra("com.fenrevik.extra.FILE", "");
this.localBroadcastManager.sendBroadcast(intent);
}

final void broadcastErrorMessage(String filename, String message)
{
Intent intent = new Intent();
intent.setAction("com.fenrevik.AudioCache.broadcast.ERROR");
intent.addCategory("android.intent.category.DEFAULT");
intent.putExtra("com.fenrevik.extra.ERROR_MESSAGE", message);
intent.putExtra("com.fenrevik.extra.FILE", filename);
this.localBroadcastManager.sendBroadcast(intent);
}

final void broadcastLoaded(String filename)
{
Intent intent = new Intent();
intent.setAction("com.fenrevik.AudioCache.broadcast.LOADED");
intent.addCategory("android.intent.category.DEFAULT");
intent.putExtra("com.fenrevik.extra.FILENAME", filename);
this.localBroadcastManager.sendBroadcast(intent);
}

final void broadcastCancelled(String filename)
{
Intent intent = new Intent();
intent.setAction("com.fenrevik.AudioCache.broadcast.CANCELLED");
intent.addCategory("android.intent.category.DEFAULT");
intent.putExtra("com.fenrevik.extra.FILENAME", filename);
this.localBroadcastManager.sendBroadcast(intent);
}

/**
 * Starts AudioCacheLoader with a plain startService. A null or empty name, or the name already
 * loading, is ignored. loadingFilename is set before the start, so a repeat request made while the
 * service starts is also ignored.
 */
final void loadCache(String filename)
{
if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename))
{
Intent intent = new Intent(this, AudioCacheLoader.class);
intent.putExtra("com.fenrevik.extra.FILENAME", filename);
this.loadingFilename = filename;
this.startService(intent);
if (filename.equals(this.pendingLoadFilename))
{
this.pendingLoadFilename = "";
}
}
}

final void saveCache(String filename)
{
this.startSaver(filename, this.cache);
}

/**
 * Registers the map under the name before the saver starts, so the map can be found by that name.
 * ContextCompat.startForegroundService uses startForegroundService on Android O and later and
 * startService on older versions. Null or empty names, a null map, or a name already saving are
 * ignored.
 */
private void startSaver(String filename, AudioCacheMap cache)
{
if (filename != null && filename.length() > 0 && cache != null && !filename.equals(this.savingFilename))
{
Intent intent = new Intent(this, AudioCacheSaver.class);
registerCache(filename, cache);
intent.putExtra("com.fenrevik.extra.FILENAME", filename);
intent.putExtra("com.fenrevik.extra.TIMESTAMP", System.currentTimeMillis());
this.savingFilename = filename;
ContextCompat.startForegroundService(this, intent);
}
}

/**
 * A null map removes the name instead of storing it; a null or empty name does nothing.
 */
public static void registerCache(String filename, AudioCacheMap cache)
{
if (filename != null && filename.length() > 0)
{
if (registeredCaches == null)
{
registeredCaches = new ConcurrentHashMap<String, AudioCacheMap>();
}
if (registeredCaches != null)
{
if (cache != null)
{
registeredCaches.put(filename, cache);
}
else
{
registeredCaches.remove(filename);
}
}
}
}

public static AudioCacheMap getRegisteredCache(String filename)
{
return filename != null && filename.length() > 0 && registeredCaches != null ? registeredCaches.get(filename) : null;
}

/**
 * Makes the map registered under filename current. If none is registered, a fresh empty map is
 * registered and a load is started; when LOADED arrives for this same file, the call is repeated
 * with copyCurrent true, so it finds the registered map and merges the entries already present
 * into it. An existing map has both listeners rewired to this service and, if asked, takes in the
 * current map's entries before it replaces it.
 */
final void switchCache(String filename, boolean copyCurrent)
{
AudioCacheMap cache = getRegisteredCache(filename);
if (cache == null)
{
this.cache = new AudioCacheMap(getDefaultCacheSize(), this.mapDeleteListener);
this.cache.statusListener = this.statusListener;
registerCache(filename, this.cache);
loadCache(filename);
}
else
{
cache.deleteListener = this.mapDeleteListener;
cache.statusListener = this.statusListener;
if (copyCurrent && this.cache != null && cache != this.cache)
{
cache.mergeFrom(this.cache);
}
this.cache = cache;
}
this.currentFilename = filename;
}

public final void setStatusListener(AudioCacheProvider.StatusListener listener)
{
this.listener = listener;
}

public final boolean containsItem(String fromUri)
{
return this.cache != null ? this.cache.contains(fromUri) : false;
}

public final boolean downloadIfNeeded(String fromUri)
{
return this.download(fromUri, false, false, null);
}

/**
 * Returns true when the URI is already pending (no second download starts), when a cached file
 * still exists (status READY plus ALREADY_IN_CACHE), or when a new download is queued. Returns
 * false for no map, a null or empty URI, or unavailable storage. With overwrite set, the cache
 * check is skipped and a fresh path is assigned.
 */
public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
{
if (this.isPending(fromUri))
{
return true;
}
if (this.cache != null && fromUri != null && fromUri.length() > 0)
{
if (!overwrite && this.cache.isCached(fromUri))
{
String toPath = this.cache.getPath(fromUri);
// A cached entry whose file has vanished falls through and is downloaded again.
if ((new File(toPath)).exists())
{
this.cache.setStatus(fromUri, CacheItem.Status.READY);
this.broadcastAlreadyInCache(fromUri, toPath);
return true;
}
}
if (StorageCheck.isAvailable())
{
this.cache.setStatus(fromUri, CacheItem.Status.QUEUED);
(new File(this.cache.getDirectory())).mkdirs();
String toPath = this.cache.createPath(fromUri);
this.cache.setPath(fromUri, toPath);
Intent intent = new Intent(this, FileDownloader.class);
intent.putExtra("com.fenrevik.extra.FROM_URI", fromUri);
intent.putExtra("com.fenrevik.extra.TO_PATH", this.cache.getPath(fromUri));
intent.putExtra("com.fenrevik.extra.ACCEPT_HEADER", "audio/*");
intent.putExtra("com.fenrevik.extra.AUTOPLAY", autoplay);
// Lets FileDownloaderReceiver tell whether the result still belongs to the map that is current
// when it arrives; if the current file has changed meanwhile, the result is handed to
// AudioCacheUpdater.
intent.putExtra("com.fenrevik.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
intent.putExtra("com.fenrevik.extra.TIMESTAMP", System.currentTimeMillis());
if (autoplayIntent != null)
{
intent.putExtra("com.fenrevik.extra.AUTOPLAY_INTENT", autoplayIntent);
}
intent.putExtra("com.fenrevik.extra.OVERWRITE", overwrite);
ArrayList<String> mimeTypes = new ArrayList<String>();
mimeTypes.add("text/html");
intent.putStringArrayListExtra("com.fenrevik.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
// Raises activeDownloads before the downloader starts, so the matching decrement comes from the
// finished, cancelled or failed result broadcast.
this.showForegroundNotification(this.getNotificationBuilder().setContentText("").build());
this.startService(intent);
// Added only after the download is queued, so the isPending check at the top of this method blocks
// repeats only from now until a result removes the URI.
this.addPendingUrl(fromUri);
return true;
}
}
return false;
}

public final boolean isFileCached(String fromUri)
{
return this.cache != null ? this.cache.isCached(fromUri) : false;
}

public final String getItemPath(String fromUri)
{
return this.cache != null ? this.cache.getPath(fromUri) : "";
}

/**
 * Returns true whenever the item is cached and storage is available, even if the path is empty and
 * nothing is done, and before an asynchronous delete has finished; otherwise returns false. A file
 * that still exists is removed by FileDeleteTask, whose callback resets the item and broadcasts
 * DELETED or an error. A file that is already gone is reset at once, with no broadcast.
 */
public final boolean deleteItem(final String fromUri)
{
if (this.cache != null && fromUri != null && fromUri.length() > 0 && StorageCheck.isAvailable() && this.cache.isCached(fromUri))
{
final String toPath = this.cache.getPath(fromUri);
if (toPath != null && toPath.length() > 0)
{
if ((new File(toPath)).exists())
{
(new FileDeleteTask(new FileDeleteTask.Callback()
{
public final void onResult(boolean success)
{
if (success)
{
AudioCacheService.this.cache.setDownloaded(fromUri, false);
AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.READY);
AudioCacheService.this.broadcastDeleted(fromUri, toPath);
}
else
{
AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
}
}
})).execute(toPath);
}
else
{
this.cache.setDownloaded(fromUri, false);
this.cache.setStatus(fromUri, CacheItem.Status.READY);
}
}
return true;
}
return false;
}

/**
 * Returns CacheItem.empty() rather than null when there is no map.
 */
public final CacheItem getItem(String fromUri)
{
return this.cache != null ? this.cache.getItem(fromUri) : CacheItem.empty();
}

public final void updateItem(String fromUri, int duration, CacheItem.Status status)
{
if (this.cache != null)
{
this.cache.update(fromUri, duration, status);
}
}

public final String getCacheDirectory()
{
return this.cache != null ? this.cache.getDirectory() : "";
}

public final void setItemStatus(String fromUri, CacheItem.Status status)
{
if (this.cache != null)
{
this.cache.setStatus(fromUri, status);
}
}

public final void setItemDuration(String fromUri, int duration)
{
if (this.cache != null)
{
this.cache.setDuration(fromUri, duration);
}
}

public final void markDownloaded(String fromUri, boolean downloaded)
{
if (this.cache != null)
{
this.cache.setDownloaded(fromUri, downloaded);
}
}

public final String getItemFileName(String fromUri)
{
return this.cache != null ? this.cache.getFileName(fromUri) : "";
}

/**
 * Each bind gets a new ServiceBinder around this instance.
 */
public IBinder onBind(Intent intent)
{
return new ServiceBinder<>(this);
}

public boolean onUnbind(Intent intent)
{
// Returning true makes Android call onRebind instead of onBind for clients that bind again after
// all have unbound.
return true;
}

/**
 * Runs once per service instance: creates the notification channel, ensures a usable map with
 * statusListener attached, and registers the four receivers on the local broadcast manager. Each
 * receiver is registered only if its field is null, and onDestroy sets these fields back to null.
 */
public void onCreate()
{
super.onCreate();
this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
{
// Low importance, so the notification makes no sound.
NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
// The channel is secret on the lock screen and shows no badge, lights or vibration.
channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
channel.setShowBadge(false);
channel.enableLights(false);
channel.enableVibration(false);
this.notificationManager.createNotificationChannel(channel);
}
if (this.cache == null || this.cache == AudioCacheMap.EMPTY)
{
this.cache = new AudioCacheMap(getDefaultCacheSize(), this.mapDeleteListener);
}
this.cache.statusListener = this.statusListener;
if (this.downloaderReceiver == null)
{
IntentFilter filter = new IntentFilter("com.fenrevik.FileDownloader.broadcast.DOWNLOADED");
filter.addAction("com.fenrevik.FileDownloader.broadcast.DOWNLOADING");
filter.addAction("com.fenrevik.FileDownloader.broadcast.PROGRESS");
filter.addAction("com.fenrevik.FileDownloader.broadcast.CANCELLED");
filter.addAction("com.fenrevik.FileDownloader.broadcast.ERROR");
filter.addCategory("android.intent.category.DEFAULT");
this.downloaderReceiver = new FileDownloaderReceiver();
if (this.downloaderReceiver != null)
{
this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
}
}
if (this.saverReceiver == null)
{
IntentFilter filter = new IntentFilter("com.fenrevik.AudioCacheSaver.broadcast.SAVED");
filter.addAction("com.fenrevik.AudioCacheSaver.broadcast.CANCELLED");
filter.addAction("com.fenrevik.AudioCacheSaver.broadcast.ERROR");
filter.addCategory("android.intent.category.DEFAULT");
this.saverReceiver = new AudioCacheSaverReceiver();
if (this.saverReceiver != null)
{
this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
// Clears the save guard so no stale name blocks the first save.
this.savingFilename = "";
}
}
if (this.loaderReceiver == null)
{
IntentFilter filter = new IntentFilter("com.fenrevik.AudioCacheLoader.broadcast.LOADED");
filter.addAction("com.fenrevik.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
filter.addAction("com.fenrevik.AudioCacheLoader.broadcast.CANCELLED");
filter.addAction("com.fenrevik.AudioCacheLoader.broadcast.ERROR");
filter.addCategory("android.intent.category.DEFAULT");
this.loaderReceiver = new AudioCacheLoaderReceiver();
if (this.loaderReceiver != null)
{
this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
// Clears the load guard so no stale name blocks the first load.
this.loadingFilename = "";
}
}
if (this.updaterReceiver == null)
{
IntentFilter filter = new IntentFilter("com.fenrevik.AudioCacheUpdater.broadcast.SAVED");
filter.addAction("com.fenrevik.AudioCacheUpdater.broadcast.CANCELLED");
filter.addAction("com.fenrevik.AudioCacheUpdater.broadcast.ERROR");
filter.addCategory("android.intent.category.DEFAULT");
this.updaterReceiver = new AudioCacheUpdaterReceiver();
if (this.updaterReceiver != null)
{
this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
}
}
}

/**
 * START does nothing beyond keeping the service started. It returns START_NOT_STICKY, so the system
 * does not restart the service with a null intent after killing it.
 */
public int onStartCommand(Intent intent, int flags, int startId)
{
// START needs no handling beyond the service being started. Actions not listed here fall through
// and are ignored.
String action = intent.getAction();
if (!action.equals("com.fenrevik.AudioCache.action.START"))
{
if (action.equals("com.fenrevik.AudioCache.action.SAVE_CACHE"))
{
String filename = intent.getStringExtra("com.fenrevik.extra.FILENAME");
boolean onlyIfChanged = false;
// A missing or empty FILENAME falls back to currentFilename. If both are empty, startSaver ignores
// the request.
if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0)
{
filename = this.currentFilename;
}
if (intent.getBooleanExtra("com.fenrevik.extra.ONLY_IF_CHANGED", false))
{
onlyIfChanged = true;
}
// With ONLY_IF_CHANGED set and lastChangeTime 500 against lastSaveTime 600, no save starts;
// without the flag, the save always runs.
if (!onlyIfChanged || this.hasChangedSinceSave())
{
this.saveCache(filename);
}
}
else if (action.equals("com.fenrevik.AudioCache.action.LOAD_CACHE"))
{
String filename = intent.getStringExtra("com.fenrevik.extra.FILENAME");
// Same fallback as for saving; loadCache ignores an empty result.
if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0)
{
filename = this.currentFilename;
}
this.loadCache(filename);
}
else if (action.equals("com.fenrevik.AudioCache.action.SET_ITEM"))
{
// Accepted but nothing to do for this action.
}
else if (action.equals("com.fenrevik.AudioCache.action.DOWNLOAD"))
{
String fromUri = intent.getStringExtra("com.fenrevik.extra.FROM_URI");
boolean overwrite = intent.getBooleanExtra("com.fenrevik.extra.OVERWRITE", false);
boolean autoplay = intent.getBooleanExtra("com.fenrevik.extra.AUTOPLAY", false);
// The PendingIntent, if present, is passed on to FileDownloader and later sent once the file is in
// place.
PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenrevik.extra.AUTOPLAY_INTENT");
this.download(fromUri, overwrite, autoplay, autoplayIntent);
}
else if (action.equals("com.fenrevik.AudioCache.action.DELETE"))
{
String fromUri = intent.getStringExtra("com.fenrevik.extra.FROM_URI");
this.deleteItem(fromUri);
}
}
return START_NOT_STICKY;
}

public void onLowMemory()
{
super.onLowMemory();
}

public void onTaskRemoved(Intent rootIntent)
{
super.onTaskRemoved(rootIntent);
}

/**
 * Unregisters the receivers first, so no result arrives while the map is being cleared.
 * saveIfChanged has to run while this.cache still holds the map, because startSaver registers that
 * map for the saver.
 */
public void onDestroy()
{
if (this.downloaderReceiver != null)
{
this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
this.downloaderReceiver = null;
}
if (this.saverReceiver != null)
{
this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
this.saverReceiver = null;
this.savingFilename = "";
}
if (this.loaderReceiver != null)
{
this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
this.loaderReceiver = null;
this.loadingFilename = "";
}
if (this.updaterReceiver != null)
{
this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
this.updaterReceiver = null;
}
this.saveIfChanged();
if (this.cache != null)
{
// The map may remain in the static registeredCaches after this service is gone, so its listeners
// are detached to stop it calling back into this instance.
this.cache.statusListener = null;
this.cache.deleteListener = null;
}
this.cache = null;
super.onDestroy();
}

/**
 * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads that
 * finished under a cache file that is no longer current. A SAVED result may trigger autoplay and
 * always broadcasts DOWNLOADED. CANCELLED and ERROR only settle the pending count.
 */
public class AudioCacheUpdaterReceiver extends BroadcastReceiver
{
public void onReceive(Context context, Intent intent)
{
final String action = intent.getAction();
if ("com.fenrevik.AudioCacheUpdater.broadcast.SAVED".equals(action))
{
String fromUri = intent.getStringExtra("com.fenrevik.extra.KEY");
if (fromUri != null && fromUri.length() > 0)
{
String toPath = intent.getStringExtra("com.fenrevik.extra.PATH");
boolean autoPlay = intent.getBooleanExtra("com.fenrevik.extra.AUTOPLAY", false);
if (autoPlay)
{
PendingIntent autoPlayIntent = intent.getParcelableExtra("com.fenrevik.extra.AUTOPLAY_INTENT");
if (autoPlayIntent != null)
{
try
{
autoPlayIntent.send();
}
catch (PendingIntent.CanceledException e)
{
}
}
}
// If the current map also held the URI, FileDownloaderReceiver has already removed it and lowered
// the count, so this takes the else branch. Otherwise the URI is still pending and this is where
// the count drops. Either way each download is counted down once.
if (AudioCacheService.this.isPending(fromUri))
{
if (pendingUrls != null)
{
pendingUrls.remove(fromUri);
if (pendingUrls.isEmpty())
{
pendingUrls = null;
}
}
AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
AudioCacheService.this.activeDownloads -= 1;
// Clamped at zero; the last finished download triggers a save-if-changed and leaves the
// foreground, removing the notification.
if (AudioCacheService.this.activeDownloads <= 0)
{
AudioCacheService.this.activeDownloads = 0;
AudioCacheService.this.saveIfChanged();
AudioCacheService.this.stopForeground(true);
}
}
else
{
AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
}
}
}
else if ("com.fenrevik.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
{
String fromUri = intent.getStringExtra("com.fenrevik.extra.KEY");
// Only a URI still pending lowers the count, which keeps a repeated result from lowering it twice.
if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isPending(fromUri))
{
if (pendingUrls != null)
{
pendingUrls.remove(fromUri);
if (pendingUrls.isEmpty())
{
pendingUrls = null;
}
}
AudioCacheService.this.activeDownloads -= 1;
if (AudioCacheService.this.activeDownloads <= 0)
{
AudioCacheService.this.activeDownloads = 0;
AudioCacheService.this.saveIfChanged();
AudioCacheService.this.stopForeground(true);
}
}
}
else if ("com.fenrevik.AudioCacheUpdater.broadcast.ERROR".equals(action))
{
String fromUri = intent.getStringExtra("com.fenrevik.extra.KEY");
if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isPending(fromUri))
{
if (pendingUrls != null)
{
pendingUrls.remove(fromUri);
if (pendingUrls.isEmpty())
{
pendingUrls = null;
}
}
AudioCacheService.this.activeDownloads -= 1;
if (AudioCacheService.this.activeDownloads <= 0)
{
AudioCacheService.this.activeDownloads = 0;
AudioCacheService.this.saveIfChanged();
AudioCacheService.this.stopForeground(true);
}
}
}
}
}

/**
 * Handles FileDownloader results. A result counts for this service if it was started under
 * currentFilename or if the current map contains the URI. A DOWNLOADED result for any other cache
 * file is forwarded to AudioCacheUpdater, so that file's own record gets updated.
 */
public class FileDownloaderReceiver extends BroadcastReceiver
{
public void onReceive(Context context, Intent intent)
{
final String action = intent.getAction();
String filename = intent.getStringExtra("com.fenrevik.extra.AUDIO_CACHE_FILENAME");
boolean isCurrent = false;
// A download started under "a" while the current file is now "b" gives isCurrent false; it is then
// handled here only if map "b" also contains the URI.
if (filename != null && filename.equals(AudioCacheService.this.currentFilename))
{
isCurrent = true;
}
if ("com.fenrevik.FileDownloader.broadcast.DOWNLOADING".equals(action))
{
String fromUri = intent.getStringExtra("com.fenrevik.extra.FROM_URI");
if (fromUri != null && fromUri.length() > 0)
{
if (isCurrent || AudioCacheService.this.cache.contains(fromUri))
{
final String toPath = intent.getStringExtra("com.fenrevik.extra.TO_PATH");
AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
// Adds the URI to pendingUrls again, so a download announced here is tracked even if download() on
// this instance did not queue it.
AudioCacheService.this.addPendingUrl(fromUri);
AudioCacheService.this.broadcastDownloading(fromUri, toPath);
}
}
}
if ("com.fenrevik.FileDownloader.broadcast.DOWNLOADED".equals(action))
{
String fromUri = intent.getStringExtra("com.fenrevik.extra.FROM_URI");
if (fromUri != null && fromUri.length() > 0)
{
if (isCurrent || AudioCacheService.this.cache.contains(fromUri))
{
String toPath = intent.getStringExtra("com.fenrevik.extra.TO_PATH");
AudioCacheService.this.cache.setDownloaded(fromUri, true);
AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
boolean autoPlay = intent.getBooleanExtra("com.fenrevik.extra.AUTOPLAY", false);
if (autoPlay)
{
PendingIntent autoPlayIntent = intent.getParcelableExtra("com.fenrevik.extra.AUTOPLAY_INTENT");
if (autoPlayIntent != null)
{
try
{
autoPlayIntent.send();
}
catch (PendingIntent.CanceledException e)
{
}
}
}
// A result started under the current file always lowers the count; one from another file lowers it
// only while its URI is pending.
boolean decrement = false;
if (isCurrent || AudioCacheService.this.isPending(fromUri))
{
decrement = true;
}
// The URI is removed whether or not the count changes, so a later updater result for it takes the
// path that does not decrement.
if (pendingUrls != null)
{
pendingUrls.remove(fromUri);
if (pendingUrls.isEmpty())
{
pendingUrls = null;
}
}
AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
if (decrement)
{
AudioCacheService.this.activeDownloads -= 1;
if (AudioCacheService.this.activeDownloads <= 0)
{
AudioCacheService.this.activeDownloads = 0;
AudioCacheService.this.saveIfChanged();
AudioCacheService.this.stopForeground(true);
}
}
}
// Runs for results from another cache file whether or not the current map contains the URI. All
// original extras are copied, so autoplay settings reach the updater along with the file name, key
// and path.
if (!isCurrent)
{
// The download belongs to another cache file: let the updater record it there.
String filePath = intent.getStringExtra("com.fenrevik.extra.TO_PATH");
if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && filePath != null && filePath.length() > 0)
{
Intent updateIntent = new Intent("com.fenrevik.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
if (intent != null)
{
updateIntent.putExtras(intent.getExtras());
}
updateIntent.putExtra("com.fenrevik.extra.AUDIO_CACHE_FILENAME", filename);
updateIntent.putExtra("com.fenrevik.extra.KEY", fromUri);
updateIntent.putExtra("com.fenrevik.extra.PATH", filePath);
ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
}
}
}
}
else if ("com.fenrevik.FileDownloader.broadcast.PROGRESS".equals(action))
{
String fromUri = intent.getStringExtra("com.fenrevik.extra.FROM_URI");
if (fromUri != null && fromUri.length() > 0)
{
if (isCurrent || AudioCacheService.this.cache.contains(fromUri))
{
long progress = intent.getLongExtra("com.fenrevik.extra.PROGRESS_BYTES", 0);
long total = intent.getLongExtra("com.fenrevik.extra.TOTAL_BYTES", 0);
String toPath = intent.getStringExtra("com.fenrevik.extra.TO_PATH");
// Shows only the last path segment, split on '/' or else '\': "/data/cache/track.mp3" becomes
// "track.mp3", and a path with no separator is shown whole.
String toPathDisplay = "";
if (toPath != null)
{
toPathDisplay = toPath;
int idx = toPathDisplay.lastIndexOf('/');
if (idx < 0)
{
idx = toPathDisplay.lastIndexOf('\\');
}
if (idx >= 0)
{
idx += 1;
toPathDisplay = toPathDisplay.substring(idx);
}
}
// Posting under the foreground notification's id updates that notification in place instead of
// adding a second one.
Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(toPathDisplay).setProgress((int) total, (int) progress, false).build();
AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
}
}
}
else if ("com.fenrevik.FileDownloader.broadcast.CANCELLED".equals(action))
{
String fromUri = intent.getStringExtra("com.fenrevik.extra.FROM_URI");
if (fromUri != null && fromUri.length() > 0)
{
if (isCurrent || AudioCacheService.this.cache.contains(fromUri))
{
// A cancelled download sends no AudioCache broadcast of its own; clients learn of it through the
// status change.
AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
boolean decrement = false;
if (isCurrent || AudioCacheService.this.isPending(fromUri))
{
decrement = true;
}
if (pendingUrls != null)
{
pendingUrls.remove(fromUri);
if (pendingUrls.isEmpty())
{
pendingUrls = null;
}
}
if (decrement)
{
AudioCacheService.this.activeDownloads -= 1;
if (AudioCacheService.this.activeDownloads <= 0)
{
AudioCacheService.this.activeDownloads = 0;
AudioCacheService.this.saveIfChanged();
AudioCacheService.this.stopForeground(true);
}
}
}
}
}
else if ("com.fenrevik.FileDownloader.broadcast.ERROR".equals(action))
{
String fromUri = intent.getStringExtra("com.fenrevik.extra.FROM_URI");
if (fromUri != null && fromUri.length() > 0)
{
if (isCurrent || AudioCacheService.this.cache.contains(fromUri))
{
AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.ERROR);
String errorMessage = intent.getStringExtra("com.fenrevik.extra.ERROR_MESSAGE");
// With no message, the generic ERROR broadcast carries no URI; with a message, the URI is sent as
// FILE.
if (errorMessage == null || errorMessage.length() <= 0)
{
AudioCacheService.this.broadcastError();
}
else
{
AudioCacheService.this.broadcastErrorMessage(fromUri, errorMessage);
}
boolean decrement = false;
if (isCurrent || AudioCacheService.this.isPending(fromUri))
{
decrement = true;
}
if (pendingUrls != null)
{
pendingUrls.remove(fromUri);
if (pendingUrls.isEmpty())
{
pendingUrls = null;
}
}
if (decrement)
{
AudioCacheService.this.activeDownloads -= 1;
if (AudioCacheService.this.activeDownloads <= 0)
{
AudioCacheService.this.activeDownloads = 0;
AudioCacheService.this.saveIfChanged();
AudioCacheService.this.stopForeground(true);
}
}
}
}
}
}
}

/**
 * Acts only on results for the file named in savingFilename; results for any other name are
 * ignored. Every handled result clears the save guard and then starts a deferred load, if one is
 * waiting.
 */
public class AudioCacheSaverReceiver extends BroadcastReceiver
{
public void onReceive(Context context, Intent intent)
{
final String action = intent.getAction();
if ("com.fenrevik.AudioCacheSaver.broadcast.SAVED".equals(action))
{
String filename = intent.getStringExtra("com.fenrevik.extra.FILENAME");
if (filename != null && filename.equals(AudioCacheService.this.savingFilename))
{
// Falls back to the time of receipt if the broadcast has no TIMESTAMP. If the time the save
// started comes back, a change made during the save (save at 500, change at 600) keeps
// lastChangeTime ahead, so the next saveIfChanged saves again.
AudioCacheService.this.lastSaveTime = intent.getLongExtra("com.fenrevik.extra.TIMESTAMP", System.currentTimeMillis());
AudioCacheService.this.broadcastSaved(filename);
AudioCacheService.this.savingFilename = "";
if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0)
{
AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFilename);
AudioCacheService.this.pendingLoadFilename = "";
}
}
}
else if ("com.fenrevik.AudioCacheSaver.broadcast.CANCELLED".equals(action))
{
String filename = intent.getStringExtra("com.fenrevik.extra.FILENAME");
if (filename != null && filename.equals(AudioCacheService.this.savingFilename))
{
AudioCacheService.this.broadcastCancelled(filename);
AudioCacheService.this.savingFilename = "";
if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0)
{
AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFilename);
AudioCacheService.this.pendingLoadFilename = "";
}
}
}
else if ("com.fenrevik.AudioCacheSaver.broadcast.ERROR".equals(action))
{
String filename = intent.getStringExtra("com.fenrevik.extra.FILENAME");
if (filename != null && filename.equals(AudioCacheService.this.savingFilename))
{
AudioCacheService.this.broadcastError();
AudioCacheService.this.savingFilename = "";
if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0)
{
AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFilename);
AudioCacheService.this.pendingLoadFilename = "";
}
}
}
}
}

/**
 * Handles AudioCacheLoader results. With MERGE_AND_DELETE, a file other than the current one is
 * merged into the current map and then discarded. Without it, a LOADED result for the current file
 * makes the loaded map current. Load errors and missing files are reported only for the file in
 * loadingFilename, and only when no merge was requested.
 */
public class AudioCacheLoaderReceiver extends BroadcastReceiver
{
public void onReceive(Context context, Intent intent)
{
final String action = intent.getAction();
if ("com.fenrevik.AudioCacheLoader.broadcast.LOADED".equals(action))
{
String filename = intent.getStringExtra("com.fenrevik.extra.FILENAME");
if (filename != null && filename.length() > 0)
{
final boolean mergeIntoCurrent = intent.getBooleanExtra("com.fenrevik.extra.MERGE_AND_DELETE", false);
if (mergeIntoCurrent)
{
AudioCacheMap loadedCache = null;
if (filename != null && filename.length() > 0)
{
// Merging the current file into itself is not allowed; the result is also ignored when no map is
// registered under the name.
if (!filename.equals(AudioCacheService.this.currentFilename))
{
loadedCache = getRegisteredCache(filename);
}
}
if (loadedCache != null)
{
loadedCache.deleteListener = AudioCacheService.this.mapDeleteListener;
loadedCache.statusListener = AudioCacheService.this.statusListener;
if (loadedCache != AudioCacheService.this.cache && AudioCacheService.this.cache != null)
{
// The loaded map takes in the current map's entries and then replaces it under currentFilename, so
// the combined map is what the next save writes.
loadedCache.mergeFrom(AudioCacheService.this.cache);
}
AudioCacheService.this.cache = loadedCache;
registerCache(AudioCacheService.this.currentFilename, AudioCacheService.this.cache);
// getFileStreamPath resolves the name inside the app's private files directory; the file is
// deleted in the background and the outcome is not checked.
final File cacheFile = AudioCacheService.this.getFileStreamPath(filename);
final String cachedFilePath = cacheFile.getAbsolutePath();
if (cacheFile.exists())
{
(new FileDeleteTask(new FileDeleteTask.Callback()
{
public final void onResult(boolean success)
{
}
})).execute(cachedFilePath);
}
// Sets the same notfound_ flag that FILE_NOT_FOUND sets for merge requests, then drops the merged
// file's name from the registry.
markNotFound(AudioCacheService.this, filename);
if (filename != null && filename.length() > 0)
{
if (registeredCaches != null)
{
registeredCaches.remove(filename);
}
}
// Marks the merged map as changed, so the next saveIfChanged writes it.
AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
AudioCacheService.this.broadcastLoaded(filename);
}
}
else if (filename.equals(AudioCacheService.this.currentFilename))
{
AudioCacheService.this.switchCache(filename, true);
if (filename.equals(AudioCacheService.this.pendingLoadFilename))
{
AudioCacheService.this.pendingLoadFilename = "";
}
AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
AudioCacheService.this.broadcastLoaded(filename);
AudioCacheService.this.loadingFilename = "";
}
}
}
else if ("com.fenrevik.AudioCacheLoader.broadcast.CANCELLED".equals(action))
{
String filename = intent.getStringExtra("com.fenrevik.extra.FILENAME");
if (filename != null && filename.equals(AudioCacheService.this.loadingFilename))
{
AudioCacheService.this.broadcastCancelled(filename);
AudioCacheService.this.loadingFilename = "";
}
}
else if ("com.fenrevik.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
{
String filename = intent.getStringExtra("com.fenrevik.extra.FILENAME");
boolean mergeIntoCurrent = intent.getBooleanExtra("com.fenrevik.extra.MERGE_AND_DELETE", false);
// For a merge request a missing file is only recorded in preferences; no error is broadcast and
// loadingFilename is left unchanged.
if (mergeIntoCurrent)
{
markNotFound(AudioCacheService.this, filename);
}
else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename))
{
AudioCacheService.this.broadcastError();
AudioCacheService.this.loadingFilename = "";
}
}
else if ("com.fenrevik.AudioCacheLoader.broadcast.ERROR".equals(action))
{
String filename = intent.getStringExtra("com.fenrevik.extra.FILENAME");
boolean mergeIntoCurrent = intent.getBooleanExtra("com.fenrevik.extra.MERGE_AND_DELETE", false);
// Errors during a merge request are ignored; other errors count only for the file being loaded.
if (!mergeIntoCurrent && filename != null && filename.equals(AudioCacheService.this.loadingFilename))
{
AudioCacheService.this.broadcastError();
AudioCacheService.this.loadingFilename = "";
}
}
}
}
}
