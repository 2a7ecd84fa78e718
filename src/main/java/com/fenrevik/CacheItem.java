package com.fenrevik;

/**
 * What the cache knows of one URL: where its file is, whether it is downloaded, its status and its
 * duration.
 */
public class CacheItem
{
public enum Status
{
READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}

/**
 * Stays empty until set. When such an entry is evicted, no file is deleted.
 */
public String path = "";
public boolean downloaded;
public Status status = Status.READY;
public int duration;

/**
 * A new item each time, so a caller that changes it changes no entry.
 */
public static CacheItem empty()
{
return new CacheItem();
}
}
