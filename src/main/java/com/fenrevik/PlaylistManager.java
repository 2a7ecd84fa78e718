/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A cancel request is acted on in onStartCommand on
 * the main thread, so it can interrupt work already queued or running. Each step records a
 * PlaylistStatus both in the status field and in shared preferences, which the static readStatus
 * helpers read from other components. The static lastPlaylist links the steps: a successful load
 * or expand sets it, and expand and save build on it.
 */
package com.fenrevik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
    /**
     * Prefix shared by every action and broadcast name; getActionPrefix exposes it so receivers
     * can match on it.
     */
    private static final String
            ACTION_PREFIX = "com.exampledev.Audioplayer_1611616249_427109ea1a.PlaylistManager.";
    private static final String
            ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD",
            ACTION_EXPAND =
                    ACTION_PREFIX + "action.EXPAND",
            ACTION_SAVE =
                    ACTION_PREFIX + "action.SAVE",
            ACTION_CANCEL =
                    ACTION_PREFIX + "action.CANCEL";
    /**
     * These are sent through LocalBroadcastManager, so they stay inside the app's process, and
     * each one carries CATEGORY_DEFAULT.
     */
    private static final String
            BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
            BROADCAST_PLAYLIST_LOADED =
                    ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED =
                    ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED =
                    ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
            BROADCAST_ERROR =
                    ACTION_PREFIX + "broadcast.ERROR";
    /**
     * FILENAME holds the playlist location for load, save and expand-then-save. STATUS holds a
     * PlaylistStatus name on outgoing broadcasts.
     */
    protected static final String
            EXTRA_PREFIX = "com.exampledev.PlaylistManager.extra.",
            EXTRA_FILENAME =
                    EXTRA_PREFIX + "FILENAME",
            EXTRA_MAX_AGE_MILLISECS =
                    EXTRA_PREFIX + "MAX_AGE_MILLISECS",
            EXTRA_FILES_RES_ID =
                    EXTRA_PREFIX + "FILES_RES_ID",
            EXTRA_TITLES_RES_ID =
                    EXTRA_PREFIX + "TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID =
                    EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID =
                    EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING =
                    EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
            EXTRA_STATUS =
                    EXTRA_PREFIX + "STATUS",
            EXTRA_PLAYLIST_ID =
                    EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String
            PREFS_NAME = "com.exampledev.Audioplayer_1611616249_427109ea1a.PlaylistManager";
    private static final String
            PREF_STATUS = "STATUS";
    /**
     * Used when a load intent has no max-age extra: 24 h, or 86,400,000 ms. A max age of 0 turns
     * the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;
    /**
     * Static, so it survives the service stopping between requests; expand and save read the
     * playlist that an earlier request left here.
     */
    private static Playlist lastPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelRequested;
    private volatile Playlist.Storage playlistLoader;
    private volatile Playlist.Expander playlistExpander;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Builds a load request with a max age of 0, which skips the staleness check in loadPlaylist,
     * so a file is accepted whatever its age.
     */
    static Intent createLoadIntent(
            Context context,
            String mp3list_url
    ) {
        Intent intent =
                new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, mp3list_url);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    public PlaylistManager() {
        super(PlaylistManager.class.getSimpleName());
    }
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }
    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(
                            PREF_STATUS,
                            PlaylistStatus.UNKNOWN.name()
                    )
            );
        }
        return status;
    }
    /**
     * These predicates read the persisted status, so they reflect the latest step even from
     * another component or after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so it exists before any intent reaches onHandleIntent or a broadcast helper.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because onStartCommand runs on the main thread as soon as the
        // intent arrives, while onHandleIntent would only see it after the current work ends. It
        // marks the loader cancelled and cancels the expander so the worker's checks bail out.
        // stopSelf then stops the service, which leads to onDestroy.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.Storage.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, which is why onHandleIntent has an
        // empty ACTION_CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            final String mp3list_url = intent.getStringExtra(EXTRA_FILENAME);
            final long max_age_millisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            // LOADING is recorded first so isLoadingOrExpanding reports true during the load. A
            // null or empty location then ends at once with ERROR_LOADING and an error broadcast.
            setStatus(PlaylistStatus.LOADING);
            if (mp3list_url == null || "".equals(mp3list_url)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(mp3list_url, null);
                return;
            }
            Playlist playlist = loadPlaylist(mp3list_url, max_age_millisecs);
            // Checked after loading because a cancel can arrive on the main thread at any point
            // during loadPlaylist. A cancel flag set on either worker object counts, as does the
            // service's own flag.
            if (cancelRequested || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(mp3list_url, null);
                return;
            }
            if (playlist == null) {
                Intent done_intent = new Intent();
                done_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                done_intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status holds the reason for the failure (STALE, NOT_FOUND or ERROR_LOADING),
                // as set by loadPlaylist.
                done_intent.putExtra(EXTRA_STATUS, status.name());
                done_intent.putExtra(EXTRA_FILENAME, mp3list_url);
                localBroadcastManager.sendBroadcast(done_intent);
            }
            if (playlist != null) {
                Intent done_intent = new Intent();
                done_intent.setAction(BROADCAST_PLAYLIST_LOADED);
                done_intent.addCategory(Intent.CATEGORY_DEFAULT);
                // lastPlaylist changes only on success, so a failed load leaves the previous
                // playlist in place for expand and save.
                lastPlaylist = playlist;
                done_intent.putExtra(EXTRA_FILENAME, mp3list_url);
                done_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(done_intent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expand needs a playlist from an earlier load or expand. With none, it ends at once
            // with ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);
            String playlistId = null;
            final Playlist basePlaylist = lastPlaylist;
            if (basePlaylist != null) {
                playlistId = basePlaylist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // All four ids must name string-array resources. A missing extra yields 0, which is
            // not a resource id, so getStringArray would throw Resources.NotFoundException.
            final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypes_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String mp3list_url = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs both the flag and a location that is not empty. A null location passes
            // this test and is then rejected by savePlaylist with ERROR_SAVING.
            final boolean save_after_expanding =
                    ! "".equals(mp3list_url) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist playlist = null;
            // A cancel that arrived before expanding began stops here, before anything is built.
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            } else if (basePlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The expander starts from the base playlist's id and title and copies its
                    // other metadata. It then appends the tracks from the four parallel arrays and
                    // builds a new Playlist.
                    playlistExpander = new Playlist.Expander(basePlaylist.id, basePlaylist.title);
                    if (playlistExpander != null) {
                        String[] files = res.getStringArray(files_res_id);
                        String[] titles = res.getStringArray(titles_res_id);
                        String[] descriptions = res.getStringArray(descriptions_res_id);
                        String[] trackTypes = res.getStringArray(trackTypes_res_id);
                        playlistExpander.description = basePlaylist.description;
                        playlistExpander.category = basePlaylist.category;
                        playlistExpander.author = basePlaylist.author;
                        playlistExpander.artwork = basePlaylist.artwork;
                        playlist =
                                playlistExpander
                                        .addTracks(
                                                files,
                                                titles,
                                                descriptions,
                                                trackTypes
                                        )
                                        .build();
                    }
                }
            }
            // A cancel that arrives during addTracks or build is seen through the expander's own
            // state.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // AudioService is told before the broadcast, and lastPlaylist is replaced below, so a
            // later save writes the expanded playlist.
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                Intent done_intent = new Intent();
                done_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                done_intent.addCategory(Intent.CATEGORY_DEFAULT);
                lastPlaylist = playlist;
                done_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(done_intent);
            }
            // Runs after EXPANDED has been broadcast, so listeners may then get a SAVED or error
            // broadcast for the same playlist.
            if (save_after_expanding) {
                savePlaylist(playlist, mp3list_url);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever lastPlaylist holds. savePlaylist sets ERROR_SAVING if that is null.
            setStatus(PlaylistStatus.SAVING);
            final String mp3list_url = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(lastPlaylist, mp3list_url);
        } else if (ACTION_CANCEL.equals(action)) {
        }
    }
    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled so its work stops. This is
        // skipped while the status is SAVING, which leaves a save in progress untouched.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.state == Playlist.Storage.State.PENDING || playlistLoader.state == Playlist.Storage.State.RUNNING) {
                playlistLoader.state = Playlist.Storage.State.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.state == Playlist.Expander.State.PENDING || playlistExpander.state == Playlist.Expander.State.RUNNING) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }
    /**
     * Returns null on cancel, failure, stale file or I/O error, and leaves the reason in status,
     * except when the loader itself reports cancel.
     */
    private Playlist loadPlaylist(
            String mp3list_url,
            long max_age_millisecs
    ) {
        PlaylistStatus errorStatus = null;
        playlistLoader = new Playlist.Storage();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                // Taken before the load starts, so the time the load itself takes is not added to
                // the file's measured age.
                long now_millisecs = System.currentTimeMillis();
                playlistLoader.load(this, mp3list_url);
                if (playlistLoader.isCancelled() || playlistLoader.state == Playlist.Storage.State.FAILED) {
                    if (playlistLoader.state == Playlist.Storage.State.FAILED) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: a max age of 86,400,000 ms and a file modified 25 h before now give an
                // age of 90,000,000 ms, over the limit, so the result is STALE. A negative age,
                // from a modified time later than now, is also stale. With a max age of 0, neither
                // test runs.
                long modifiedAge_millisecs = now_millisecs - playlistLoader.modifiedTime;
                if (max_age_millisecs > 0L) {
                    if (modifiedAge_millisecs < 0L || modifiedAge_millisecs > max_age_millisecs) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                // FRESH is set and AudioService is told before onHandleIntent broadcasts LOADED.
                playlist = new Playlist(playlistLoader, this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                playlist = null;
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
        }
        // A status from the catch blocks is applied here, once the try has ended.
        if (errorStatus != null) {
            setStatus(errorStatus);
        }
        return playlist;
    }
    /**
     * The do/while(false) block is a breakable scope: each failure sets errorStatus and breaks to
     * one place that records it and broadcasts an error. Success returns early, after setting
     * SAVED and broadcasting it.
     */
    private void savePlaylist(
            Playlist playlist,
            String mp3list_url
    ) {
        PlaylistStatus errorStatus = null;
        do {
            if (playlist == null) {
                errorStatus = PlaylistStatus.ERROR_SAVING;
                break;
            }
            if (mp3list_url == null || "".equals(mp3list_url)) {
                errorStatus = PlaylistStatus.ERROR_SAVING;
                break;
            }
            setStatus(PlaylistStatus.SAVING);
            // Kept in playlistLoader, so a cancel in onStartCommand reaches the save; onDestroy
            // leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.Storage(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, mp3list_url);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(mp3list_url);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_SAVING;
                break;
            }
        } while(false);
        if (errorStatus != null) {
            setStatus(errorStatus);
            broadcastError(mp3list_url, null);
        }
    }
    /**
     * commit writes to storage before returning, so the stored status is updated before the worker
     * moves on to its next step.
     */
    private void setStatusPref(
            String key,
            PlaylistStatus value
    ) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
    /**
     * Every status change goes through here, so the field used in broadcasts and the stored
     * preference stay equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        setStatusPref(PREF_STATUS, newStatus);
    }
    private void broadcastPlaylistSaved(String mp3list_url) {
        Intent done_intent = new Intent();
        done_intent.setAction(BROADCAST_PLAYLIST_SAVED);
        done_intent.addCategory(Intent.CATEGORY_DEFAULT);
        done_intent.putExtra(EXTRA_FILENAME, mp3list_url);
        localBroadcastManager.sendBroadcast(done_intent);
    }
    /**
     * The current status goes into every error broadcast to tell receivers why the step failed.
     * The location and id are added only when they are known.
     */
    private void broadcastError(String mp3list_url, String playlistId) {
        Intent broadcastedIntent = new Intent();
        broadcastedIntent.setAction(BROADCAST_ERROR);
        broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastedIntent.putExtra(EXTRA_STATUS, status.name());
        if (mp3list_url != null) {
            broadcastedIntent.putExtra(EXTRA_FILENAME, mp3list_url);
        }
        if (playlistId != null) {
            broadcastedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastedIntent);
    }
}
