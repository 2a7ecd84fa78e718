/*
 * Tests the audio cache service under Robolectric against a real HTTP server on the loopback
 * address. Each test sends command intents to an already started service, runs the worker intents
 * it records and the main looper's work until nothing is left, then checks the local broadcasts
 * captured by a receiver, the service's item state and the files on disk. The server's reply
 * depends only on the request path: a path ending in .html gets an HTML page, a path containing
 * "missing" gets 404, and any other path gets an audio body that echoes the request's Accept
 * header. setUp starts the server, registers the receiver and starts the service before every
 * test, and tearDown stops the server.
 */
package com.fenrevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every command and broadcast name is this prefix followed by "action." or "broadcast." and a
     * suffix, as command and last build them.
     */
    private static final String PREFIX = "com.fenrevik.AudioCache.";
    /**
     * Filled by the receiver registered in setUp, in arrival order. last searches it from the end,
     * and some tests clear it so an older broadcast cannot satisfy a later check.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which is read back into base below; a backlog
        // of 0 means the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The content type alone decides this failure case: a .html path is answered as
            // text/html, and failedDownloadsEndInAnErrorAndLeaveNoFile expects the service's error
            // message to name "text/html".
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = (page ? "<html></html>" : "sound " + exchange.getRequestHeaders().getFirst("Accept")).getBytes();
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // The status comes from the path alone, so "missing.mp3" gets 404 with an ordinary
            // audio body. The length is sent first so the client reads exactly body.length bytes.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().contains("missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // The filter must list every broadcast suffix a test checks, because LocalBroadcastManager
        // delivers only actions the filter names; a suffix left out here makes last return null
        // for it.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // A filter matches an intent only if it lists each of that intent's categories, so
        // broadcasts that carry CATEGORY_DEFAULT still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Builds, creates and starts the service with the START command, so each test calls
        // methods on an instance that has already had one start command.
        service = Robolectric.buildService(AudioCacheService.class, command("START")).create().startCommand(0, 1).get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * An explicit intent naming the service component, so when the service starts work with such
     * intents Robolectric records them as started services that settle can find.
     */
    private Intent command(String action) {
        return new Intent(PREFIX + "action." + action, null, app, AudioCacheService.class);
    }

    /**
     * Calls onStartCommand directly with start id 1, then settles, so that all the work the
     * command queued has run before the test asserts anything.
     */
    private void handle(Intent intent) throws Exception {
        service.onStartCommand(intent, 0, 1);
        settle();
    }

    /** The host's part: runs each recorded worker intent in its service and the main looper's work. */
    private void settle() throws Exception {
        // Loops until no started service is left. Each pass idles the main looper first, so posted
        // work that starts a worker has run, then runs one recorded intent on this thread. A
        // worker may start further services, which is why the loop repeats.
        Intent next;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedService();
            if (next != null) {
                // The recorded component's class must be an IntentService subclass, or asSubclass
                // throws ClassCastException and the test fails.
                Class<? extends IntentService> worker = Class.forName(next.getComponent().getClassName()).asSubclass(IntentService.class);
                Robolectric.buildIntentService(worker, next).create().handleIntent();
            }
        } while (next != null);
    }

    /** Waits for the work that runs off the main thread, such as a file deletion. */
    private void await(BooleanSupplier done) throws Exception {
        // Polls at most 500 times with a 10 ms sleep, about 5 seconds plus settle time. The
        // assertion below then fails the test if the condition is still false.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            settle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns the newest broadcast with the given suffix, or null. Searching backwards matters
     * when an action repeats, as ERROR does three times in
     * failedDownloadsEndInAnErrorAndLeaveNoFile.
     */
    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((PREFIX + "broadcast." + action).equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /**
     * Returns the full URL, which later checks use as the item's key.
     */
    private String download(String name) throws Exception {
        String url = base + name;
        handle(command("DOWNLOAD").putExtra("com.fenrevik.extra.FROM_URI", url));
        return url;
    }

    /**
     * A first download with autoplay, a repeat that finds the cached file, then a forced download
     * over a changed file.
     */
    @Test
    public void downloadsIntoTheCacheAndAutoplaysOnce() throws Exception {
        String url = base + "bell.mp3";
        // FLAG_IMMUTABLE is set explicitly. The test expects the service to send this pending
        // intent once the download is done, which makes "autoplay" the first broadcast Robolectric
        // recorded on the application.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        handle(command("DOWNLOAD").putExtra("com.fenrevik.extra.FROM_URI", url)
                .putExtra("com.fenrevik.extra.AUTOPLAY", true).putExtra("com.fenrevik.extra.AUTOPLAY_INTENT", autoplay));

        assertEquals(url, last("DOWNLOADING").getStringExtra("com.fenrevik.extra.FROM_URI"));
        String path = last("DOWNLOADED").getStringExtra("com.fenrevik.extra.TO_PATH");
        assertEquals("sound audio/*", new String(java.nio.file.Files.readAllBytes(new File(path).toPath())));
        assertTrue(service.isFileCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Without OVERWRITE the same URL is expected to report ALREADY_IN_CACHE with the same
        // path, and the foreground state is stopped again afterwards.
        handle(command("DOWNLOAD").putExtra("com.fenrevik.extra.FROM_URI", url));
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra("com.fenrevik.extra.TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Overwriting the file with "old" lets the next check tell a real download apart from a
        // file left unchanged; with OVERWRITE the echoed body comes back.
        java.nio.file.Files.write(new File(path).toPath(), "old".getBytes());
        handle(command("DOWNLOAD").putExtra("com.fenrevik.extra.FROM_URI", url).putExtra("com.fenrevik.extra.OVERWRITE", true));
        assertEquals("sound audio/*", new String(java.nio.file.Files.readAllBytes(new File(path).toPath())));
    }

    /**
     * Three kinds of failure in turn: a wrong content type, an HTTP 404 and a refused connection.
     * For each, the test expects an ERROR broadcast naming the URL and no file at the item's path.
     */
    @Test
    public void failedDownloadsEndInAnErrorAndLeaveNoFile() throws Exception {
        String page = download("page.html");
        Intent error = last("ERROR");
        assertEquals(page, error.getStringExtra("com.fenrevik.extra.FILE"));
        assertTrue(error.getStringExtra("com.fenrevik.extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(service.getItemPath(page)).exists());
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);

        String missing = download("missing.mp3");
        assertTrue(last("ERROR").getStringExtra("com.fenrevik.extra.ERROR_MESSAGE").contains("HTTP 404"));
        assertFalse(new File(service.getItemPath(missing)).exists());

        // Once the server is stopped, the next connection is refused, and the error message is
        // expected to contain "Connect".
        server.stop(0);
        String unreachable = download("gone.mp3");
        assertEquals(unreachable, last("ERROR").getStringExtra("com.fenrevik.extra.FILE"));
        assertTrue(last("ERROR").getStringExtra("com.fenrevik.extra.ERROR_MESSAGE").contains("Connect"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // An empty URL is rejected at once: download returns false, and no worker intent is
        // recorded.
        broadcasts.clear();
        assertFalse(service.download("", false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * Checks that ONLY_IF_CHANGED saves after an update but not again, then that items reload from
     * the saved file, and that a file that is not a cache gives ERROR and no LOADED.
     */
    @Test
    public void savesOnlyAfterAChangeAndLoadsBack() throws Exception {
        // No file named saved-cache exists yet, so once settled the switch is expected to end in
        // an ERROR broadcast.
        service.switchCache("saved-cache", false);
        settle();
        assertEquals("", last("ERROR").getStringExtra("com.fenrevik.extra.FILE"));
        service.updateItem("http://sounds/one.mp3", 1234, CacheItem.Status.READY);

        Intent saveIfChanged = command("SAVE_CACHE").putExtra("com.fenrevik.extra.ONLY_IF_CHANGED", true);
        handle(saveIfChanged);
        assertEquals("saved-cache", last("SAVED").getStringExtra("com.fenrevik.extra.FILENAME"));
        broadcasts.clear();
        // Start id 2 and no settle. The null check shows that a second ONLY_IF_CHANGED save with
        // no change in between records no worker intent at all.
        service.onStartCommand(saveIfChanged, 0, 2);
        assertNull(shadowOf(app).getNextStartedService());

        // With the registration set to null, switching back starts from an item with duration 0.
        // Only after settle loads the file does the saved 1234 come back.
        AudioCacheService.registerCache("saved-cache", null);
        service.switchCache("saved-cache", false);
        assertEquals(0, service.getItem("http://sounds/one.mp3").duration);
        settle();
        assertEquals("saved-cache", last("LOADED").getStringExtra("com.fenrevik.extra.FILENAME"));
        assertEquals(1234, service.getItem("http://sounds/one.mp3").duration);

        broadcasts.clear();
        // getFileStreamPath points into the app's files folder, where LOAD_CACHE looks for the
        // named file.
        java.nio.file.Files.write(app.getFileStreamPath("broken-cache").toPath(), "not a cache\n".getBytes());
        handle(command("LOAD_CACHE").putExtra("com.fenrevik.extra.FILENAME", "broken-cache"));
        assertEquals("", last("ERROR").getStringExtra("com.fenrevik.extra.FILE"));
        assertNull(last("LOADED"));
    }

    @Test
    public void deletesACachedItem() throws Exception {
        // Deletion runs off the main thread, so await polls until the DELETED broadcast arrives
        // before the file is checked.
        String url = download("delete.mp3");
        String path = service.getItemPath(url);
        handle(command("DELETE").putExtra("com.fenrevik.extra.FROM_URI", url));
        await(() -> last("DELETED") != null);
        assertEquals(path, last("DELETED").getStringExtra("com.fenrevik.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isFileCached(url));
    }

    /**
     * A download started under one cache file finishes after the service has switched to another.
     * It is expected to be written into the first file rather than into the current map.
     */
    @Test
    public void recordsADownloadForAnotherCacheFileThroughTheUpdater() throws Exception {
        service.switchCache("first-cache", false);
        settle();
        String url = base + "other.mp3";
        // Start id 2 and no settle, so the download worker is only recorded; it runs in the settle
        // that follows the switch.
        service.onStartCommand(command("DOWNLOAD").putExtra("com.fenrevik.extra.FROM_URI", url), 0, 2);
        service.switchCache("second-cache", false);
        settle();

        assertEquals(url, last("DOWNLOADED").getStringExtra("com.fenrevik.extra.FROM_URI"));
        assertFalse(service.containsItem(url));
        // Reads the first cache file into a fresh map, capacity 10, to check what was written
        // there rather than the service's current items.
        AudioCacheMap recorded = new AudioCacheMap(10, null);
        recorded.readFrom(app.getFileStreamPath("first-cache"));
        assertTrue(recorded.isCached(url));
        assertTrue(new File(recorded.getPath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mergesAnotherCacheFileAndDeletesIt() throws Exception {
        // old-cache is saved with one item of duration 7, and new-cache holds one of duration 8.
        // Merging then has to keep both.
        service.switchCache("old-cache", false);
        service.updateItem("http://sounds/old.mp3", 7, CacheItem.Status.READY);
        handle(command("SAVE_CACHE"));
        service.switchCache("new-cache", false);
        service.updateItem("http://sounds/new.mp3", 8, CacheItem.Status.READY);
        settle();

        // Runs the loader intent service directly with MERGE_AND_DELETE, which is not one of the
        // service's commands, then awaits the file's deletion.
        Robolectric.buildIntentService(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra("com.fenrevik.extra.FILENAME", "old-cache")
                .putExtra("com.fenrevik.extra.MERGE_AND_DELETE", true)).create().handleIntent();
        await(() -> !app.getFileStreamPath("old-cache").exists());
        assertEquals("old-cache", last("LOADED").getStringExtra("com.fenrevik.extra.FILENAME"));
        assertEquals(7, service.getItem("http://sounds/old.mp3").duration);
        assertEquals(8, service.getItem("http://sounds/new.mp3").duration);
        assertNull(AudioCacheService.getRegisteredCache("old-cache"));
    }

    @Test
    public void reportsStatusChangesAndEvictsTheEldestPastCapacity() throws Exception {
        // The eldest item is downloaded first, so it is the one pushed out when the cache goes
        // past its default capacity.
        String eldest = download("eldest.mp3");
        String path = service.getItemPath(eldest);
        // onBind returns a ServiceBinder, and its service is expected to be an AudioCacheProvider
        // on which listeners and item states can be set.
        AudioCacheProvider provider = (AudioCacheProvider) ((ServiceBinder<?>) service.onBind(command("START"))).getService();
        List<String> heard = new ArrayList<>();
        provider.setStatusListener((fileName, status) -> heard.add(fileName + " " + status));
        provider.setItemStatus("http://sounds/0", CacheItem.Status.QUEUED);
        settle();
        assertEquals("[http://sounds/0 QUEUED]", heard.toString());
        assertEquals("http://sounds/0", last("STATUS_CHANGE").getStringExtra("com.fenrevik.extra.FILE"));
        assertEquals("QUEUED", last("STATUS_CHANGE").getStringExtra("com.fenrevik.extra.STATUS"));

        // i runs from 1 to the default size minus 2, adding that many items. With eldest and
        // sounds/0 this makes exactly the default size: for a size of 10, i runs from 1 to 8, so 8
        // + 2 = 10 items and nothing is deleted yet. "last" is item 11 and evicts the eldest.
        for (int i = 1; i < AudioCacheService.getDefaultCacheSize() - 1; i++) {
            provider.setItemStatus("http://sounds/" + i, CacheItem.Status.READY);
        }
        settle();
        assertNull(last("DELETED"));
        provider.setItemStatus("http://sounds/last", CacheItem.Status.READY);
        await(() -> last("DELETED") != null);
        assertEquals(eldest, last("DELETED").getStringExtra("com.fenrevik.extra.FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(provider.containsItem(eldest));
    }
}
