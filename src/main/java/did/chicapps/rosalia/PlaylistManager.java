/*
 * Manages the app's current playlist: LOAD reads a JSON playlist file and keeps it if it is fresh
 * enough, EXPAND rebuilds the current playlist from four string-array resources, and SAVE writes
 * it back. Requests run one at a time on the IntentService worker thread, while cancels arrive on
 * the main thread and reach the running work through volatile fields. Each step records a
 * PlaylistStatus both in memory and in shared preferences, where the static helpers read it, and
 * ends with a local broadcast whose action starts with BROADCAST_NAMESPACE. currentPlaylist is
 * static and outlives the service.
 */
package did.chicapps.rosalia;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {

    /**
     * ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE are handled one at a time on the worker thread.
     * ACTION_CANCEL is handled at once on the main thread, in onStartCommand.
     */
    private static final String ACTION_LOAD = "did.chicapps.rosalia.Audioplayer_1591367089_b17f87e66d.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "did.chicapps.rosalia.Audioplayer_1591367089_b17f87e66d.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "did.chicapps.rosalia.Audioplayer_1591367089_b17f87e66d.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "did.chicapps.rosalia.Audioplayer_1591367089_b17f87e66d.PlaylistManager.action.CANCEL";

    /**
     * Receivers match on BROADCAST_NAMESPACE plus a suffix: ".PLAYLIST_LOADED",
     * ".PLAYLIST_NOT_LOADED", ".PLAYLIST_EXPANDED", ".PLAYLIST_SAVED" or ".ERROR".
     */
    private static final String BROADCAST_NAMESPACE = "did.chicapps.rosalia.Audioplayer_1591367089_b17f87e66d.PlaylistManager.broadcast";

    /**
     * The extra keys use a shorter prefix than the actions, so they do not start with
     * getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "did.chicapps.rosalia.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "did.chicapps.rosalia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries a PlaylistStatus name. ERROR broadcasts always include it; other broadcasts include
     * it only when a non-null status is passed.
     */
    private static final String EXTRA_STATUS = "did.chicapps.rosalia.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "did.chicapps.rosalia.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * These four carry the resource ids of string arrays for EXPAND; the arrays must have equal
     * lengths, or expand returns null.
     */
    private static final String EXTRA_FILES_RES_ID = "did.chicapps.rosalia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "did.chicapps.rosalia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "did.chicapps.rosalia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "did.chicapps.rosalia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when FILENAME is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "did.chicapps.rosalia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * This is static, so it is shared by every instance of the service and survives onDestroy. A
     * successful LOAD or EXPAND replaces it, and so does setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Starts as UNKNOWN for each new instance, while the stored preference keeps the last value
     * written by any instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Nothing here clears the flag, so once a cancel arrives it holds for every later request this
     * instance handles.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate; every broadcast helper relies on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * One day, 86,400,000 ms, used when a LOAD request carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE = AlarmManager.INTERVAL_DAY;



    /**
     * Preferences
     */
    private static final String PREFS_NAME = "did.chicapps.rosalia.Audioplayer_1591367089_b17f87e66d.PlaylistManager";
    /**
     * A single key holds the status, so each setStatus overwrites the previous value.
     */
    private static final String PREF_KEY_STATUS = "STATUS";


    public PlaylistManager() {
        // The name labels the IntentService worker thread.
        super(PlaylistManager.class.getSimpleName());
    }


    //region Service

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel handled only in onHandleIntent would wait behind the work it is meant to stop.
        // It is still passed to super, so it is queued and later reaches onHandleIntent as a
        // no-op.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Only the read or expansion currently referenced is stopped; a save already writing
            // goes on, since PlaylistFile.write never checks its state.
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any read or expansion still
            // running.
            stopSelf();
        }
        // IntentService's default return is START_NOT_STICKY, so a killed service is not restarted
        // to redo pending work.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Only a read is cancelled here. A save is left running so the file being written is not
        // cut off.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.MARKED_FOR_READ
                || playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.MARKED_FOR_READ_ASYNC)) {
            playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELED;
        }
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.LOADING
                || expander.state == Playlist.PlaylistExpander.ExpanderState.SAVING)) {
            expander.cancel();
        }
        // super.onDestroy stops the worker thread's looper, so queued requests that have not
        // started are dropped.
        super.onDestroy();
    }

    //endregion

    //region IntentService

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is persisted before any work starts, so readStatus reports LOADING
                // while the load runs.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day. createLoadIntent passes 0, which skips the age check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

                // An empty or absent name fails at once with ERROR_LOADING; when the name was
                // absent, the broadcast has no file name extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {

                    // loadPlaylist leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING,
                    // or at LOADING when the read was cancelled.
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // All three cancel sources are checked after the load, because a cancel can
                    // land on the main thread while the read is running.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {

                        if (playlist != null) {
                            // Only a load that succeeded and was not cancelled replaces the
                            // current playlist; a failed or cancelled load leaves the previous one
                            // in place.
                            currentPlaylist = playlist;
                            broadcastMessage(BROADCAST_NAMESPACE + ".PLAYLIST_LOADED", null, filename, playlist.playlistId);
                        } else {
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastMessage(BROADCAST_NAMESPACE + ".PLAYLIST_NOT_LOADED", status.name(), filename, null);
                        }

                    } else {
                        // A cancel overrides whatever status loadPlaylist set, even FRESH after a
                        // complete read.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Set before the playlist check, so EXPANDING is stored even when no playlist is
                // loaded.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;

                // This local copy keeps a concurrent setCurrentPlaylist from swapping the playlist
                // mid-expansion.
                Playlist playlist = currentPlaylist;
                // Stays null when no playlist is loaded, so the error broadcast then carries no
                // playlist id.
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.playlistId;

                    // A missing extra gives id 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so all four ids must be supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is published before the resources are read, so a cancel
                            // from the main thread can reach it; it stays in the field after this
                            // request ends.
                            expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The source playlist's base path, checksum, duration and
                            // timestamp are copied so the expanded playlist keeps them.
                            expander.basePath = playlist.basePath;
                            expander.checksum = playlist.checksum;
                            expander.duration = playlist.duration;
                            expander.timestamp = playlist.timestamp;
                            // expand returns null when the arrays differ in length or the
                            // expansion was cancelled.
                            newPlaylist = expander
                                    .setResources(files, titles, descriptions, trackTypes).expand();
                        }
                    }

                    // Cancellation is checked after expand() returns, because cancel() may be
                    // called on the expander from the main thread while it runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                    } else if (newPlaylist != null) {
                        // EXPANDED is stored before the new playlist becomes current, so a reader
                        // of the status can briefly see EXPANDED while the old playlist is still
                        // current.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.notifyMetaDataChange(playlist);
                        currentPlaylist = newPlaylist;
                        broadcastMessage(BROADCAST_NAMESPACE + ".PLAYLIST_EXPANDED", null, null, newPlaylist.playlistId);
                        if (saveAfterExpanding) {
                            // Saving happens after the EXPANDED broadcast, so the status moves on
                            // to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        // Reached when expand returned null without a cancel, for example arrays
                        // of unequal length, or when getResources gave null. When the flag already
                        // caused the early error above, this branch is skipped, so only one error
                        // is sent.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or sets ERROR_SAVING straight away when there is
                // nothing to save.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist is loaded, this ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * This prefix begins every ACTION_* constant and every broadcast action built from
     * BROADCAST_NAMESPACE.
     */
    public static String getActionPrefix() {
        return "did.chicapps.rosalia.Audioplayer_1591367089_b17f87e66d.PlaylistManager.";
    }

    //endregion

    /**
     * Broadcasts an error with the current status and, when given, the file name and playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_NAMESPACE + ".ERROR");
        // Every category on an intent must be in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT to get these broadcasts.
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a cancellation (CANCELLED_*) from a failure
        // (ERROR_*).
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sent only after write returned without an error.
     */
    private void broadcastSaved(String favFileName) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_NAMESPACE + ".PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, favFileName);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The status parameter shadows the field. Only a non-null argument is added as an extra.
     */
    private void broadcastMessage(String action, String status, String favFileName, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(action);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (status != null) {
            localIntent.putExtra(EXTRA_STATUS, status);
        }
        if (favFileName != null) {
            localIntent.putExtra(EXTRA_FILENAME, favFileName);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * @param maxAgeMillisecs pass zero to force load from file.
     * @return the loaded playlist, or null if could not load to produce a playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // A fresh wrapper for each load means a cancel aimed at an earlier read has no effect
        // here, and onStartCommand now points at this read.
        playlistFile = new Playlist.PlaylistFile();
        try {
            // The time is taken before reading, so age is measured from the start of the
            // request. For example, with maxAge 86,400,000 (one day), a file stamped 25 hours
            // earlier is STALE.
            long timestamp = System.currentTimeMillis();
            // read throws FileNotFoundException for a missing file and IOException for invalid
            // JSON or a missing timestamp; both are handled below.
            playlistFile.read(this, filename);
            // A cancelled read matches neither branch and returns null with the status still
            // LOADING; onHandleIntent then records CANCELLED_LOADING.
            if (!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.PlaylistFileState.FAILED) {
                long age = timestamp - playlistFile.timestamp;
                // A negative age means the file's timestamp is in the future, and that also
                // counts as stale. A maxAge of 0 or less never marks a file stale.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);

                } else {
                    // A Playlist is built, and AudioService told, only when the data is fresh.
                    Playlist playlist = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent checks for a
                    // cancel, so it receives it even from a load that then reports
                    // CANCELLED_LOADING.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } else if (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            // The trace goes to standard error; receivers learn of the failure only through the
            // status in the PLAYLIST_NOT_LOADED broadcast.
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Writes the playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Checked before any write, so a missing playlist or name never reaches
        // PlaylistFile.write.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The error broadcast carries the file name when one was given, but never a playlist
            // id.
            broadcastError(filename, null);

        } else {
            setStatus(PlaylistStatus.SAVING);

            // playlistFile is replaced so that cancel and onDestroy act on the file being written.
            // onDestroy leaves it alone while the status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);

            try {
                // This writes on the worker thread, and neither a cancel nor onDestroy stops it.
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The status is kept in memory for this instance and in preferences for the static readers.
     */
    private void setStatus(PlaylistStatus status) {
        // Both copies are updated before any broadcast that follows, so a receiver that calls
        // readStatus sees the same value the broadcast carries.
        this.status = status;
        putStatus(PREF_KEY_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum's name is stored, and readStatus turns it back into the enum with
                // valueOf.
                editor.putString(key, status.name());
                // commit() is synchronous, which is fine on the worker thread. readStatus then
                // sees the new value immediately.
                editor.commit();
            }
        }
    }

    //region Static Helpers

    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component intent, so it reaches only this service.
        Intent i = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // 0 forces a read from file whatever the file's age.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * These helpers read the stored status, not a live one, so a process killed mid-load leaves
     * LOADING stored and they keep answering true until a later request changes it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * If no status was ever written, this returns UNKNOWN. A stored name that no longer matches a
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Replaces the static playlist with no status change or broadcast; an EXPAND already running
     * keeps its own local copy.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null before any successful LOAD or EXPAND, or after setCurrentPlaylist(null).
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    //endregion

}
