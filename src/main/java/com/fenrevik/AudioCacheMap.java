package com.fenrevik;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The sounds of one cache file, keyed by URL, oldest first. Past its capacity the eldest entry goes,
 * its downloaded file is deleted and the result goes to deleteListener. Every status change goes to
 * statusListener. The saver, loader and updater services reach a map from their own threads, so
 * each call holds the map's lock.
 */
public class AudioCacheMap
{
public interface DeleteListener
{
/**
 * Called on the main thread once the task ends; deleted is true when the file is gone.
 */
void onDeleteResult(String fromUri, String toPath, boolean deleted);
}

/**
 * Stands for no map; AudioCacheService replaces it with a map of its own.
 */
static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

/**
 * Called while the map's lock is held, on the thread that made the change.
 */
AudioCacheProvider.StatusListener statusListener;
AudioCacheMap.DeleteListener deleteListener;
private final int capacity;
/**
 * Insertion order, so the eldest is the URL added first. Updating an entry never moves it.
 */
private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>()
{
// Runs inside each put, after the new entry is in. With capacity 2, adding a third URL evicts the
// first.
protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
{
if (this.size() <= AudioCacheMap.this.capacity)
{
return false;
}
AudioCacheMap.this.deleteFile(eldest.getKey(), eldest.getValue());
return true;
}
};

public AudioCacheMap(int capacity, AudioCacheMap.DeleteListener deleteListener)
{
this.capacity = capacity;
this.deleteListener = deleteListener;
}

/**
 * Deletes an evicted entry's downloaded file off the main thread and reports the result.
 */
private void deleteFile(final String fromUri, CacheItem item)
{
// Runs under the map's lock from within put; only the delete itself leaves it. An entry not
// downloaded or without a path is dropped with no report.
final String toPath = item.path;
if (item.downloaded && toPath.length() > 0)
{
(new FileDeleteTask(new FileDeleteTask.Callback()
{
public final void onResult(boolean success)
{
// Read when the task ends, so the listener set at that time gets the result.
AudioCacheMap.DeleteListener listener = AudioCacheMap.this.deleteListener;
if (listener != null)
{
listener.onDeleteResult(fromUri, toPath, success);
}
}
})).execute(new String[] {toPath});
}
}

/**
 * The entry of the URL, added when there is none.
 */
private CacheItem item(String fromUri)
{
CacheItem item = this.items.get(fromUri);
if (item == null)
{
item = new CacheItem();
// This put can evict the eldest entry when the map is full.
this.items.put(fromUri, item);
}
return item;
}

private void statusChanged(String fromUri, CacheItem.Status status)
{
if (this.statusListener != null)
{
this.statusListener.onStatusChanged(fromUri, status);
}
}

public final synchronized boolean contains(String fromUri)
{
return this.items.containsKey(fromUri);
}

public final synchronized boolean isCached(String fromUri)
{
CacheItem item = this.items.get(fromUri);
return item != null && item.downloaded;
}

public final synchronized String getPath(String fromUri)
{
CacheItem item = this.items.get(fromUri);
// Empty rather than null for an unknown URL.
return item != null ? item.path : "";
}

public final synchronized void setPath(String fromUri, String toPath)
{
this.item(fromUri).path = toPath;
}

/**
 * The cache folder on external storage, in the app's own part of it.
 */
public final String getDirectory()
{
return new File(Environment.getExternalStorageDirectory(), "Android/data/com.fenrevik/files/audio_cache").getPath();
}

/**
 * A file in the cache folder named after the whole URL, encoded, so different URLs get different
 * files.
 */
public final String createPath(String fromUri)
{
return new File(this.getDirectory(), Uri.encode(fromUri)).getPath();
}

public final synchronized String getFileName(String fromUri)
{
return new File(this.getPath(fromUri)).getName();
}

public final synchronized void setStatus(String fromUri, CacheItem.Status status)
{
this.item(fromUri).status = status;
// The listener runs with this map's lock held.
this.statusChanged(fromUri, status);
}

public final synchronized void setDownloaded(String fromUri, boolean downloaded)
{
this.item(fromUri).downloaded = downloaded;
}

public final synchronized void setDuration(String fromUri, int duration)
{
this.item(fromUri).duration = duration;
}

public final synchronized void update(String fromUri, int duration, CacheItem.Status status)
{
CacheItem item = this.item(fromUri);
item.duration = duration;
item.status = status;
this.statusChanged(fromUri, status);
}

public final synchronized CacheItem getItem(String fromUri)
{
CacheItem item = this.items.get(fromUri);
// An unknown URL gets a fresh default item, and no entry is added.
return item != null ? item : CacheItem.empty();
}

/**
 * Takes every entry of the other map, whose entries win over this map's.
 */
public final void mergeFrom(AudioCacheMap other)
{
// Each taken entry goes through put, so eviction and file deletion apply. Both maps then hold the
// same CacheItem objects.
synchronized (other)
{
synchronized (this)
{
this.items.putAll(other.items);
}
}
}

/**
 * One line per entry, oldest first: URL, path, downloaded flag, status and duration, split by tabs.
 */
final synchronized void writeTo(File file) throws IOException
{
try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))
{
for (Map.Entry<String, CacheItem> entry : this.items.entrySet())
{
CacheItem item = entry.getValue();
writer.write(entry.getKey() + "\t" + item.path + "\t" + item.downloaded + "\t" + item.status.name() + "\t" + item.duration + "\n");
}
}
}

/**
 * Adds the entries that writeTo wrote. Throws FileNotFoundException when there is no such file.
 */
final synchronized void readFrom(File file) throws IOException
{
// Adds to the entries already here; a URL already present is overwritten in place.
try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8")))
{
String line;
while ((line = reader.readLine()) != null)
{
// The -1 limit keeps trailing empty fields, so "u\t\tfalse\tREADY\t0" still gives 5 fields, with
// an empty path.
String[] fields = line.split("\t", -1);
if (fields.length != 5)
{
throw new IOException("Unreadable cache entry: " + line);
}
CacheItem item = this.item(fields[0]);
item.path = fields[1];
// Anything but "true", in any case, reads as false; this never throws.
item.downloaded = Boolean.parseBoolean(fields[2]);
item.status = CacheItem.Status.valueOf(fields[3]);
item.duration = Integer.parseInt(fields[4]);
}
}
catch (IllegalArgumentException e)
{
// valueOf and parseInt throw IllegalArgumentException, NumberFormatException being one. Entries
// read before the bad line stay in the map.
throw new IOException("Unreadable cache entry", e);
}
}
}
