package com.fenrevik;

import android.os.Environment;

final class StorageCheck
{
/**
 * True when external storage is mounted for reading and writing.
 */
static boolean isAvailable()
{
// A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so it counts as unavailable.
return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
}
}
