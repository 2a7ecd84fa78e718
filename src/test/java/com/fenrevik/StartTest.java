/*
 * Runs under Robolectric against the merged manifest to check that the receiver and each listed
 * service are declared and not exported. It then creates and starts every service once with an
 * explicit intent, so any service that throws while being created or handling its first start
 * command fails the test.
 */
package com.fenrevik;

import static org.junit.Assert.assertFalse;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the device does on install and start: finds the declared components and starts each service. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void findsAndStartsEveryService() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // getReceiverInfo throws NameNotFoundException for a component missing from the manifest,
        // which the throws clause lets fail the test, so this also proves the receiver is
        // declared.
        assertFalse(pm.getReceiverInfo(new ComponentName(app, SoundboardIntentReceiver.class), 0).exported);
        Class<?>[] services = {AudioCacheService.class, FileDownloader.class, AudioCacheSaver.class, AudioCacheLoader.class,
                AudioCacheUpdater.class, PlaylistManager.class, SoundboardService.class};
        for (Class<?> service : services) {
            assertFalse(pm.getServiceInfo(new ComponentName(app, service), 0).exported);
            Intent intent = new Intent(app, service);
            if (service == AudioCacheService.class) {
                // AudioCacheService is the only service given an action; the others get an intent
                // naming just the component.
                intent.setAction("com.fenrevik.AudioCache.action.START");
            }
            // startCommand(0, 1) passes no flags and start id 1, as for a first start.
            Robolectric.buildService(service.asSubclass(Service.class), intent).create().startCommand(0, 1);
        }
    }
}
