/*
 * Tests the playlist manager by calling onHandleIntent directly on the test thread, then idling
 * the main looper so local broadcasts reach a receiver registered in setUp. Each test checks the
 * last broadcast of a request together with the status the manager stores in its preferences, read
 * back through readStatus. The manager's last playlist is set through a static call and outlives
 * any one instance, so setUp clears it before each test. The final test runs the soundboard player
 * on an expanded playlist, and another watches the preference changes a series of requests makes.
 */
package com.fenrevik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names use this prefix, while extras use the separate EXTRA prefix; both
     * must match the names the manager uses.
     */
    private static final String PREFIX = "com.exampledev.Audioplayer_1611616249_427109ea1a.PlaylistManager.";
    private static final String EXTRA = "com.exampledev.PlaylistManager.extra.";
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private PlaylistManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        PlaylistManager.setLastPlaylist(null);
        // The service is only built and created, never started, because tests call onHandleIntent
        // themselves.
        manager = Robolectric.buildIntentService(PlaylistManager.class).create().get();
    }

    private Intent action(String name) {
        return new Intent(PREFIX + "action." + name, null, app, PlaylistManager.class);
    }

    /**
     * Passes the four string-array resource ids; the expander pairs the arrays by index, one track
     * for each file.
     */
    private Intent expand() {
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.sound_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.sound_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.sound_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.sound_track_types);
    }

    /** The IntentService's worker part: handles the intent, then the broadcasts are delivered. */
    private Intent handle(Intent intent) {
        // Clearing first means the returned intent is the last broadcast of this request only, or
        // null if there was none.
        broadcasts.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
    }

    private PlaylistStatus status() {
        return PlaylistManager.readStatus(app);
    }

    /**
     * No tracks are added, so build takes the expander from PENDING straight to DONE. author must
     * be set before build, because build copies the description, category, author and artwork
     * fields only then.
     */
    private static Playlist basePlaylist(String id) {
        Playlist.Expander expander = new Playlist.Expander(id, "Sounds");
        expander.author = "Fen";
        return expander.build();
    }

    @Test
    public void savesAndLoadsAPlaylist() {
        PlaylistManager.setLastPlaylist(basePlaylist("saved"));
        // A URL as file name works because Storage encodes the name with Uri.encode before using
        // it as a file in the files folder.
        Intent saved = handle(action("SAVE").putExtra(EXTRA + "FILENAME", "https://host/list.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", saved.getAction());
        assertEquals(PlaylistStatus.SAVED, status());

        PlaylistManager.setLastPlaylist(null);
        // The last playlist is cleared first, so the id and author checked afterwards can only
        // come from the file that was loaded.
        Intent loaded = handle(PlaylistManager.createLoadIntent(app, "https://host/list.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("saved", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("Fen", PlaylistManager.getLastPlaylist().author);
    }

    @Test
    public void failedLoadsAndSavesReportWhy() throws Exception {
        // No file of that name exists, so Storage.load throws FileNotFoundException and the
        // manager is expected to report NOT_FOUND.
        Intent missing = handle(PlaylistManager.createLoadIntent(app, "missing"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        PlaylistManager.setLastPlaylist(basePlaylist("old"));
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "old"));
        // The file's date is set two minutes back, against a one-minute MAX_AGE_MILLISECS: 120000
        // ms is more than 60000 ms, so the load reports STALE.
        app.getFileStreamPath("old").setLastModified(System.currentTimeMillis() - 120_000);
        Intent stale = handle(action("LOAD").putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60_000L));
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // A LOAD or SAVE without FILENAME fails. "{" is read from the file but is not valid JSON,
        // so Storage ends in FAILED, which is expected to surface as ERROR_LOADING.
        assertEquals("ERROR_LOADING", handle(action("LOAD")).getStringExtra(EXTRA + "STATUS"));
        java.nio.file.Files.write(app.getFileStreamPath("broken").toPath(), "{".getBytes());
        assertEquals("ERROR_LOADING", handle(action("LOAD").putExtra(EXTRA + "FILENAME", "broken")).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_SAVING", handle(action("SAVE")).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void expandsTheLastPlaylistAndThePlayerPlaysItsFirstTrack() {
        // With no last playlist there is nothing to expand, so the result is an ERROR broadcast
        // and the ERROR_EXPANDING status.
        assertEquals(PREFIX + "broadcast.ERROR", handle(expand()).getAction());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

        PlaylistManager.setLastPlaylist(basePlaylist("board"));
        // SAVE_AFTER_EXPANDING produces two broadcasts, EXPANDED then SAVED, so the list is read
        // by index rather than through handle's return value.
        handle(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "board"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("board", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = PlaylistManager.getLastPlaylist();
        assertEquals("Horn", expanded.tracks.get(1).title);

        String first = expanded.tracks.get(0).file;
        // Registers the first track's file with the shadow player, with a 1000 ms duration and no
        // preparation delay, so it can prepare and play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first), new ShadowMediaPlayer.MediaInfo(1000, 0));
        SoundboardService player = Robolectric.buildService(SoundboardService.class).create().get();
        // A play action with no data is expected to start the first track of the last playlist,
        // whose title comes from the string arrays.
        player.onStartCommand(new Intent(player.getPlayAction()), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Playing, player.playbackState);
        assertEquals("Bell", player.getCurrentTitle());
    }

    @Test
    public void cancelEndsTheLoadOrExpansionThatFollows() {
        PlaylistManager.setLastPlaylist(basePlaylist("cancelled"));
        // CANCEL goes through onStartCommand rather than onHandleIntent, and the load and the
        // expansion after it both report cancelled. The unchanged id shows that neither replaced
        // the last playlist.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        assertEquals("CANCELLED_LOADING", handle(action("LOAD").putExtra(EXTRA + "FILENAME", "cancelled")).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", handle(expand()).getStringExtra(EXTRA + "STATUS"));
        assertEquals("cancelled", PlaylistManager.getLastPlaylist().id);
    }

    @Test
    public void statusQueriesAnswerFromTheStoredStatus() {
        List<String> answers = new ArrayList<>();
        // Records the stored status and the three query answers on every preference change. The
        // expected list shows that EXPANDING counts for all three queries, SAVING only for
        // isSavingOrExpanding and LOADING only for isLoadingOrExpanding.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> answers.add(status() + " "
                + PlaylistManager.isExpanding(app) + " "
                + PlaylistManager.isLoadingOrExpanding(app) + " "
                + PlaylistManager.isSavingOrExpanding(app));
        // The preference file name is PREFIX without its trailing dot.
        app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener);
        PlaylistManager.setLastPlaylist(basePlaylist("queried"));
        handle(expand());
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "queried"));
        handle(action("LOAD").putExtra(EXTRA + "FILENAME", "queried"));
        assertEquals("[EXPANDING true true true, EXPANDED false false false, SAVING false false true, SAVED false false false, "
                + "LOADING false true false, FRESH false false false]", answers.toString());
    }
}
