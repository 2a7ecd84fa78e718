package com.fenrevik;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then reports on it whether every file is gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
interface Callback
{
void onResult(boolean success);
}

private final Callback callback;

FileDeleteTask(Callback callback)
{
this.callback = callback;
}

protected Boolean doInBackground(String... paths)
{
boolean success = true;
for (String path : paths)
{
File file = new File(path);
// A file already gone counts as deleted, and with no paths the result is true.
if (!file.delete() && file.exists())
{
success = false;
}
}
return success;
}

protected void onPostExecute(Boolean success)
{
this.callback.onResult(success);
}
}
