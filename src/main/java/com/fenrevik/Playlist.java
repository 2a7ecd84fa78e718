package com.fenrevik;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of sounds: what it is and its tracks, in the order they play.
 */
public class Playlist {
    /**
     * The metadata fields stay null when their key is missing from the loaded JSON or was never
     * set by an Expander.
     */
    String id;
    String title;
    String description;
    String category;
    String author;
    String artwork;
    final List<Track> tracks = new ArrayList<>();

    /**
     * One entry of the playlist. Its fields are final, so a track is replaced rather than edited.
     */
    static class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Only Expander uses this. It starts with an empty track list and fills the fields itself.
     */
    private Playlist() {
    }

    /**
     * Makes a playlist from what a Storage loaded.
     */
    Playlist(Storage storage, Context context) {
        // Storage's private json is readable here because Storage is nested in Playlist. A missing
        // key gives null, not "".
        JSONObject json = storage.json;
        id = json.optString("id", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        category = json.optString("category", null);
        author = json.optString("author", null);
        artwork = json.optString("artwork", null);
        JSONArray array = json.optJSONArray("tracks");
        // A missing or non-array "tracks" value leaves the playlist with no tracks.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(
                    track.optString("file", null),
                    track.optString("title", null),
                    track.optString("description", null),
                    track.optString("type", null)));
        }
    }

    /**
     * Writes the same keys the Storage constructor reads, so a saved playlist loads back. A null
     * field drops its key, which loads back as null again.
     */
    private JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Track track : tracks) {
            array.put(new JSONObject()
                    .put("file", track.file)
                    .put("title", track.title)
                    .put("description", track.description)
                    .put("type", track.type));
        }
        return new JSONObject()
                .put("id", id)
                .put("title", title)
                .put("description", description)
                .put("category", category)
                .put("author", author)
                .put("artwork", artwork)
                .put("tracks", array);
    }

    /**
     * Loads or saves a playlist as a JSON file in the app's files folder. The file is named after
     * the given name, encoded, so a URL makes a valid file name. state is volatile because the
     * playlist manager cancels from the main thread while its worker thread loads or saves.
     */
    static class Storage {
        enum State {
            PENDING, RUNNING, DONE, CANCELLED, FAILED
        }

        volatile State state = State.PENDING;
        /**
         * When the loaded file last changed, in milliseconds.
         */
        long modifiedTime;
        private JSONObject json;
        private Playlist playlist;

        Storage() {
        }

        Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Uri.encode escapes '/' and ':', so a whole URL becomes one file name directly in the
         * files folder, for example "a/b" becomes "a%2Fb".
         */
        private static File getFile(Context context, String name) {
            return new File(context.getFilesDir(), Uri.encode(name));
        }

        /**
         * Throws FileNotFoundException when there is no such playlist, and IOException when it
         * can't be read. A file that is read but holds no playlist ends in FAILED.
         */
        void load(Context context, String name) throws IOException {
            // This overwrites any earlier state, including a CANCELLED set before the load began.
            state = State.RUNNING;
            File file = getFile(context, name);
            try (InputStream in = new FileInputStream(file)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at end of file, which ends the loop.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
                // Decoded as UTF-8, the same charset save writes.
                json = new JSONObject(out.toString("UTF-8"));
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } catch (JSONException e) {
                // Bad JSON does not throw. Callers must check for FAILED themselves.
                state = State.FAILED;
                return;
            }
            // Set only after a successful parse. The manager uses it for its age check.
            modifiedTime = file.lastModified();
            finish();
        }

        void save(Context context, String name) throws IOException {
            state = State.RUNNING;
            try (OutputStream out = new FileOutputStream(getFile(context, name))) {
                out.write(playlist.toJson().toString().getBytes("UTF-8"));
            } catch (IOException | JSONException e) {
                state = State.FAILED;
                // JSONException is wrapped, so callers need to catch only IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finish();
        }

        /**
         * A cancel that came in while running stays in effect.
         */
        private void finish() {
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }
    }

    /**
     * Builds a playlist with the given id and title from lists of track files, titles,
     * descriptions and types. state is volatile because the playlist manager cancels from the main
     * thread while its worker thread adds tracks.
     */
    static class Expander {
        enum State {
            PENDING, RUNNING, DONE, CANCELLED
        }

        volatile State state = State.PENDING;
        String description;
        String category;
        String author;
        String artwork;
        private final Playlist playlist = new Playlist();

        Expander(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        /**
         * One track for each entry of files, with the entries at the same index of the others.
         * Stops adding once cancelled.
         */
        Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING moves to RUNNING, so a cancel made before this call stays and no track
            // is added.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // titles, descriptions and trackTypes must be at least as long as files, or indexing
            // past their end throws.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * The metadata set after construction is copied in here. The playlist is returned even
         * when cancelled, holding the tracks added so far.
         */
        Playlist build() {
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.artwork = artwork;
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
            return playlist;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
