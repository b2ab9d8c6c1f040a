/*
 * Models a playlist in memory and moves it to and from JSON. PlaylistFile reads or writes the
 * JSON, and another thread can cancel it through its volatile state. The public constructor turns
 * a PlaylistFile that has been read into a Playlist, while PlaylistExpander builds one from string
 * arrays and the header fields it is given.
 */
package did.chicapps.rosalia;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. On disk it is one JSON object in an app's private file: playlistId,
 * name, basePath, checksum, duration, timestamp and tracks, each track with file, title,
 * description and trackType.
 */
public class Playlist {

    public String playlistId, name, basePath, checksum;
    public long duration, timestamp;
    /**
     * The list is final but mutable; the code here only adds tracks to it.
     */
    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public final String file, title, description, trackType;

        public Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * Used only by PlaylistExpander, which fills in the fields itself.
     */
    private Playlist() {
    }

    /**
     * The file must have been read successfully first, since only read sets json. Missing keys
     * give "" for the strings and 0 for duration.
     */
    public Playlist(PlaylistFile playlistFile, Context context) {
        JSONObject json = playlistFile.json;
        playlistId = json.optString("playlistId");
        name = json.optString("name");
        basePath = json.optString("basePath");
        checksum = json.optString("checksum");
        duration = json.optLong("duration");
        // timestamp is taken from the PlaylistFile, which read got from the JSON's timestamp key.
        timestamp = playlistFile.timestamp;

        JSONArray array = json.optJSONArray("tracks");
        // A missing or non-array tracks key leaves the playlist with no tracks.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("file"), track.optString("title"),
                    track.optString("description"), track.optString("trackType")));
        }
    }

    public static class PlaylistFile {

        public enum PlaylistFileState { MARKED_FOR_READ, MARKED_FOR_READ_ASYNC, FAILED, CANCELED }

        /**
         * volatile, since a cancel writes CANCELED from the main thread while read runs on the
         * worker thread.
         */
        public volatile PlaylistFileState state;
        public long timestamp;
        private JSONObject json;
        /**
         * Set only by the constructor that takes a Playlist, and write needs it.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            timestamp = playlist.timestamp;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELED;
        }

        /**
         * Stops early, leaving nothing read, once state is set to CANCELED. A file that is not a
         * playlist ends FAILED with an IOException.
         */
        public void read(Context context, String filename) throws IOException {
            // The state is reset to MARKED_FOR_READ at the start, so only a cancel that arrives
            // after this point is seen.
            state = PlaylistFileState.MARKED_FOR_READ;
            StringBuilder text = new StringBuilder();
            // A missing file throws FileNotFoundException out of this method with the state still
            // MARKED_FOR_READ.
            try (Reader in = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                // Cancellation is checked before each read of up to 4096 chars.
                for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                    text.append(buffer, 0, n);
                }
                // On cancel, json stays null and no exception is thrown, so callers have to check
                // isCancelled.
                if (!isCancelled()) {
                    json = new JSONObject(text.toString());
                    // getLong throws when timestamp is missing or not numeric, so such a file
                    // fails the same way as invalid JSON.
                    timestamp = json.getLong("timestamp");
                }
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException(e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            // The file is replaced, not appended to.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                // The timestamp written is this wrapper's own, which the constructor copied from
                // the playlist.
                JSONObject json = new JSONObject().put("playlistId", playlist.playlistId)
                        .put("name", playlist.name).put("basePath", playlist.basePath)
                        .put("checksum", playlist.checksum).put("duration", playlist.duration)
                        .put("timestamp", timestamp).put("tracks", tracks);
                // The whole playlist goes out as a single line of UTF-8 with no trailing newline,
                // the form that read parses back.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist whose tracks come from four parallel arrays.
     */
    public static class PlaylistExpander {

        /**
         * expand sets only LOADING, and null once it is done.
         */
        public enum ExpanderState { LOADING, SAVING }

        public String basePath, checksum;
        public long duration, timestamp;
        public volatile ExpanderState state;
        private final String playlistId, name;
        /**
         * The arrays are kept by reference, not copied.
         */
        private String[] files, titles, descriptions, trackTypes;
        /**
         * volatile, so a cancel from another thread is seen by the expanding loop.
         */
        private volatile boolean cancelled;

        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        public PlaylistExpander setResources(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Returns null when the arrays are missing or of different lengths, or when cancelled.
         */
        public Playlist expand() {
            if (files == null || titles == null || descriptions == null || trackTypes == null
                    || titles.length != files.length || descriptions.length != files.length
                    || trackTypes.length != files.length) {
                return null;
            }
            // The state is LOADING only while the tracks are built, and null once expand finishes,
            // cancelled or not.
            state = ExpanderState.LOADING;
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.name = name;
            playlist.basePath = basePath;
            playlist.checksum = checksum;
            playlist.duration = duration;
            playlist.timestamp = timestamp;
            // Cancellation is checked before each track; the return below discards a partly built
            // playlist.
            for (int i = 0; i < files.length && !cancelled; i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            state = null;
            return cancelled ? null : playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
