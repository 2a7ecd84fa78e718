/*
 * Downloads one URL per intent on the IntentService worker thread and reports each stage as a
 * local broadcast: DOWNLOADING first, PROGRESS after every chunk written, then DOWNLOADED or
 * ERROR. An existing target counts as downloaded without any request unless OVERWRITE is set.
 * Otherwise the body streams into TO_PATH plus ".part". That file is renamed onto TO_PATH on
 * success and deleted on any IOException. An optional Accept header and a list of refused MIME
 * types shape the request.
 */
package com.fenrevik;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one URL per intent, off the main thread, into TO_PATH, and keeps a file already there
 * unless OVERWRITE is set. Every broadcast carries the intent's extras back, so AudioCacheService
 * can tell which cache file and autoplay request a result belongs to.
 */
public class FileDownloader extends IntentService
{
public FileDownloader()
{
super("FileDownloader");
}

private void broadcast(Intent request, String action, Bundle extras)
{
Intent intent = new Intent();
intent.setAction(action);
intent.addCategory("android.intent.category.DEFAULT");
// The request's extras go in first, so stage extras such as progress or the error message are
// added on top and win on a name clash.
intent.putExtras(request);
if (extras != null)
{
intent.putExtras(extras);
}
LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
}

/**
 * The body goes to a partial file first, which becomes TO_PATH only when it is complete, so an
 * error leaves no file behind.
 */
protected void onHandleIntent(Intent intent)
{
if (intent == null)
{
return;
}
String fromUri = intent.getStringExtra("com.fenrevik.extra.FROM_URI");
String toPath = intent.getStringExtra("com.fenrevik.extra.TO_PATH");
String acceptHeader = intent.getStringExtra("com.fenrevik.extra.ACCEPT_HEADER");
ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.fenrevik.extra.UNACCEPTABLE_MIME_TYPES");
this.broadcast(intent, "com.fenrevik.FileDownloader.broadcast.DOWNLOADING", null);
// With OVERWRITE absent or false, an existing file ends the request right after DOWNLOADING with
// DOWNLOADED, without connecting.
if (!intent.getBooleanExtra("com.fenrevik.extra.OVERWRITE", false) && toPath != null && new File(toPath).exists())
{
this.broadcast(intent, "com.fenrevik.FileDownloader.broadcast.DOWNLOADED", null);
return;
}
File partFile = new File(toPath + ".part");
HttpURLConnection connection = null;
try
{
connection = (HttpURLConnection) new URL(fromUri).openConnection();
if (acceptHeader != null)
{
connection.setRequestProperty("Accept", acceptHeader);
}
int responseCode = connection.getResponseCode();
if (responseCode >= 400)
{
// Codes of 400 and up end in the ERROR broadcast with code and message, for example "HTTP 404 Not
// Found".
throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
}
String mimeType = connection.getContentType();
if (mimeType != null && unacceptableMimeTypes != null)
{
// Parameters are dropped before the lookup, so "text/html; charset=utf-8" is compared as
// "text/html".
mimeType = mimeType.split(";")[0].trim();
if (unacceptableMimeTypes.contains(mimeType))
{
throw new IOException("Unacceptable content type " + mimeType);
}
}
// -1 when the server sends no length; it is passed on as TOTAL_BYTES unchanged.
long totalBytes = connection.getContentLength();
long progressBytes = 0;
try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile))
{
byte[] buffer = new byte[65536];
int count;
while ((count = in.read(buffer)) > 0)
{
out.write(buffer, 0, count);
progressBytes += count;
// A fresh Bundle and a PROGRESS broadcast for every read of up to 64 KiB, so a 200 KiB body yields
// at least four of them.
Bundle progress = new Bundle();
progress.putLong("com.fenrevik.extra.PROGRESS_BYTES", progressBytes);
progress.putLong("com.fenrevik.extra.TOTAL_BYTES", totalBytes);
this.broadcast(intent, "com.fenrevik.FileDownloader.broadcast.PROGRESS", progress);
}
}
// The rename runs after both streams are closed, so TO_PATH appears only with the complete body.
if (!partFile.renameTo(new File(toPath)))
{
throw new IOException("Unable to move the download to " + toPath);
}
this.broadcast(intent, "com.fenrevik.FileDownloader.broadcast.DOWNLOADED", null);
}
catch (IOException e)
{
// Removes the partial file whether the failure came from connecting, copying or renaming.
partFile.delete();
Bundle error = new Bundle();
error.putString("com.fenrevik.extra.ERROR_MESSAGE", e.toString());
this.broadcast(intent, "com.fenrevik.FileDownloader.broadcast.ERROR", error);
}
finally
{
if (connection != null)
{
// Runs on every path once the connection was opened, success or error.
connection.disconnect();
}
}
}
}
