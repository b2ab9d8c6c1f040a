/*
 * Exercises PlaylistManager through its intent commands: loading a JSON playlist file, expanding
 * it from string-array resources, saving it, cancelling queued work, and reading the status it
 * stores in shared preferences. Commands are built from the manager's action prefix, and extras
 * and broadcasts use fixed name prefixes. Results are read from the broadcasts recorded after
 * setUp. The current playlist is static, so setUp clears it before every test.
 */
package did.chicapps.rosalia;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions are PREFIX plus a name such as action.LOAD, while extras and broadcast actions are
     * the fixed prefixes below plus a name.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "did.chicapps.rosalia.PlaylistManager.extra.";
    private static final String BROADCAST = "did.chicapps.rosalia.Audioplayer_1591367089_b17f87e66d.PlaylistManager.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        Start.reset();
        broadcasts = Start.record();
        // The current playlist outlives a test, so it is cleared here before each one.
        PlaylistManager.setCurrentPlaylist(null);
    }

    private void write(String filename, String text) throws Exception {
        try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes());
        }
    }

    /**
     * Writes a one-track playlist with id fav and name Favourites. The timestamp lets a test make
     * the file fresh or old.
     */
    private void writePlaylist(String filename, long timestamp) throws Exception {
        write(filename, "{\"playlistId\": \"fav\", \"name\": \"Favourites\", \"timestamp\": " + timestamp
                + ", \"tracks\": [{\"file\": \"a.mp3\", \"title\": \"A\"}]}");
    }

    private Intent intent(String action) {
        return new Intent(PREFIX + action, null, app, PlaylistManager.class);
    }

    /**
     * Points the expansion at the four string arrays named by the files, titles, descriptions and
     * track types extras.
     */
    private Intent expand() {
        return intent("action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /**
     * Reads the STATUS extra of the most recent broadcast of the given event.
     */
    private String lastStatus(String action) {
        return Start.last(broadcasts, BROADCAST + action).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadOfAWrittenFileMakesItTheCurrentPlaylist() throws Exception {
        writePlaylist("fav.json", System.currentTimeMillis());
        // The loaded playlist becomes current and is the same object held in
        // AudioService.playlist, and the stored status becomes FRESH.
        Start.start(PlaylistManager.createLoadIntent(app, "fav.json"));

        assertEquals("fav", Start.last(broadcasts, BROADCAST + "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("Favourites", playlist.name);
        assertEquals("a.mp3", playlist.tracks.get(0).file);
        assertSame(playlist, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
    }

    @Test
    public void staleMissingUnreadableAndUnnamedFilesAreNotLoaded() throws Exception {
        // A timestamp 25 hours old (90000000 ms) is past the default age limit and is refused as
        // STALE. A MAX_AGE_MILLISECS of 0 loads the same file.
        writePlaylist("old.json", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Start.start(intent("action.LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
        assertEquals("STALE", lastStatus("PLAYLIST_NOT_LOADED"));

        Start.start(intent("action.LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertNotNull(Start.last(broadcasts, BROADCAST + "PLAYLIST_LOADED"));

        // A missing file gives NOT_FOUND and unparsable text gives ERROR_LOADING, both in
        // PLAYLIST_NOT_LOADED. An empty filename instead sends ERROR with ERROR_LOADING.
        Start.start(intent("action.LOAD").putExtra(EXTRA + "FILENAME", "gone.json"));
        assertEquals("NOT_FOUND", lastStatus("PLAYLIST_NOT_LOADED"));

        write("broken.json", "not a playlist");
        Start.start(intent("action.LOAD").putExtra(EXTRA + "FILENAME", "broken.json"));
        assertEquals("ERROR_LOADING", lastStatus("PLAYLIST_NOT_LOADED"));

        Start.start(intent("action.LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_LOADING", lastStatus("ERROR"));
    }

    @Test
    public void expandThenSaveGivesAFileWithTheArraysTracks() throws Exception {
        writePlaylist("fav.json", System.currentTimeMillis());
        Start.start(PlaylistManager.createLoadIntent(app, "fav.json"));
        // SAVE_AFTER_EXPANDING saves the expanded playlist to FILENAME, so reloading expanded.json
        // shows the result.
        Start.start(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded.json"));

        assertEquals("fav", Start.last(broadcasts, BROADCAST + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("expanded.json", Start.last(broadcasts, BROADCAST + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        PlaylistManager.setCurrentPlaylist(null);
        Start.start(PlaylistManager.createLoadIntent(app, "expanded.json"));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        // The expanded tracks come from the arrays, one per title, while the playlist keeps its
        // name.
        assertEquals(titles.length, playlist.tracks.size());
        assertEquals(titles[1], playlist.tracks.get(1).title);
        assertEquals(app.getResources().getStringArray(R.array.playlist_track_types)[1], playlist.tracks.get(1).trackType);
        assertEquals("Favourites", playlist.name);
    }

    @Test
    public void expandWithoutAPlaylistOrWithArraysThatDoNotLineUpFails() throws Exception {
        // With no loaded playlist, expansion fails with ERROR_EXPANDING.
        Start.start(expand());
        assertEquals("ERROR_EXPANDING", lastStatus("ERROR"));

        String[] two = {"a", "b"}, one = {"a"};
        // With one array of length 1 against three of length 2, expand returns null.
        assertNull(new Playlist.PlaylistExpander("fav", "Favourites").setResources(two, two, one, two).expand());
    }

    @Test
    public void saveWithoutAPlaylistIsAnError() throws Exception {
        // Saving with no current playlist sends ERROR_SAVING and writes no file.
        Start.start(intent("action.SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals("ERROR_SAVING", lastStatus("ERROR"));
        assertFalse(app.getFileStreamPath("none.json").exists());
    }

    @Test
    public void cancelStopsALoadAndAnExpansionWaitingBehindIt() throws Exception {
        writePlaylist("fav.json", System.currentTimeMillis());
        // A successful first load gives the only PLAYLIST_LOADED the list should hold.
        Start.start(PlaylistManager.createLoadIntent(app, "fav.json"));

        // For a load and then an expansion, the work is queued with start id 1 and CANCEL follows
        // with start id 2. Once the worker runs, the queued work must end cancelled.
        for (Intent work : new Intent[] {PlaylistManager.createLoadIntent(app, "fav.json"), expand()}) {
            ServiceController<PlaylistManager> manager =
                    Robolectric.buildService(PlaylistManager.class, work).create();
            Looper worker = ReflectionHelpers.getField(manager.get(), "mServiceLooper");
            // Pausing the worker keeps the queued intent from running before CANCEL is delivered.
            shadowOf(worker).pause();
            manager.startCommand(0, 1).withIntent(intent("action.CANCEL")).startCommand(0, 2);
            shadowOf(worker).unPause();
            shadowOf(worker).idle();
            shadowOf(Looper.getMainLooper()).idle();
            manager.destroy();
        }

        // Each broadcast becomes "event status", so the expected order is the first load, then the
        // two cancellations, with no second load and no expansion.
        List<String> statuses = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            statuses.add(broadcast.getAction().replace(BROADCAST, "") + " " + broadcast.getStringExtra(EXTRA + "STATUS"));
        }
        assertEquals("PLAYLIST_LOADED null", statuses.get(0));
        assertEquals("ERROR CANCELLED_LOADING", statuses.get(1));
        assertEquals("ERROR CANCELLED_EXPANDING", statuses.get(2));
        assertEquals(0, statuses.lastIndexOf("PLAYLIST_LOADED null"));
        assertFalse(statuses.contains("PLAYLIST_EXPANDED null"));
    }

    @Test
    public void statusReadersTellTheStoredStatus() {
        // With nothing stored, readStatus gives UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(app));
        String[] statuses = {"LOADING", "EXPANDING", "SAVING", "FRESH"};
        // Each entry gives isLoadingOrExpanding, isExpanding and isSavingOrExpanding for the
        // matching status. EXPANDING counts for all three, LOADING and SAVING for one each, and
        // FRESH for none.
        String[] expected = {"true false false", "true true true", "false false true", "false false false"};
        for (int i = 0; i < statuses.length; i++) {
            // commit writes synchronously, so the readers see the new status at once.
            app.getSharedPreferences("did.chicapps.rosalia.Audioplayer_1591367089_b17f87e66d.PlaylistManager", Context.MODE_PRIVATE)
                    .edit().putString("STATUS", statuses[i]).commit();
            assertEquals(expected[i], PlaylistManager.isLoadingOrExpanding(app) + " "
                    + PlaylistManager.isExpanding(app) + " "
                    + PlaylistManager.isSavingOrExpanding(app));
        }
    }
}
