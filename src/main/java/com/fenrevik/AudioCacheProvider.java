/*
 * Declares the per-URL calls a bound client makes on the audio cache, each keyed by the source
 * URL, plus a listener for status changes.
 */
package com.fenrevik;

import android.app.PendingIntent;

/**
 * The item calls a bound client makes on the audio cache.
 */
public interface AudioCacheProvider
{
interface StatusListener
{
/**
 * AudioCacheMap passes the entry's URL as the first argument.
 */
void onStatusChanged(String fileName, CacheItem.Status newStatus);
}

void setStatusListener(StatusListener listener);

boolean containsItem(String fromUri);

boolean downloadIfNeeded(String fromUri);

boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

boolean isFileCached(String fromUri);

String getItemPath(String fromUri);

boolean deleteItem(String fromUri);

CacheItem getItem(String fromUri);

void updateItem(String fromUri, int duration, CacheItem.Status status);

String getCacheDirectory();

void setItemStatus(String fromUri, CacheItem.Status status);

void setItemDuration(String fromUri, int duration);

void markDownloaded(String fromUri, boolean downloaded);

String getItemFileName(String fromUri);
}
