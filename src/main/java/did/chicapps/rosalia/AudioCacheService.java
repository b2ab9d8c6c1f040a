/*
 * Runs a background service that tracks which remote audio URIs have local copies, starts their
 * downloads, and has that cache map loaded from and saved to private files, reporting each change
 * as an in-process broadcast. Requests arrive as start intents in onStartCommand or as direct
 * calls through the binder. Downloads go to FileDownloader, and its replies come back to
 * FileDownloaderReceiver, which updates item status in the active map. Loading and saving go to
 * AudioCacheLoader and AudioCacheSaver, which find the map by filename in a static registry, and
 * their results return through the loader and saver receivers. A foreground notification is held
 * while foregroundCount is above zero, and lastChangeTime against lastSaveTime decides whether the
 * map must be written again.
 */
package did.chicapps.rosalia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both started and bound clients; a bound client gets this instance through ServiceBinder
 * and calls the public methods directly.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Every outgoing broadcast adds this category and every receiver filter below requires it, so
     * both sides must keep using the same value.
     */
    final static String BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;

    /**
     * Actions understood by onStartCommand; any other action does nothing but still returns
     * START_NOT_STICKY.
     */
    public final static String
            ACTION_START_SERVICE =      "did.chicapps.rosalia.AudioCache.action.START",
            ACTION_LOAD_CACHE =         "did.chicapps.rosalia.AudioCache.action.LOAD_CACHE",
            ACTION_SAVE_CACHE =         "did.chicapps.rosalia.AudioCache.action.SAVE_CACHE",
            ACTION_DELETE_ITEM =        "did.chicapps.rosalia.AudioCache.action.DELETE",
            ACTION_DOWNLOAD_URI =       "did.chicapps.rosalia.AudioCache.action.DOWNLOAD",
            ACTION_SET_ITEM_STATE =     "did.chicapps.rosalia.AudioCache.action.SET_ITEM";

    /**
     * Actions this service sends through LocalBroadcastManager, so they reach only receivers in
     * the same process.
     */
    public final static String
            BROADCAST_CONNECTION_ERROR =    "did.chicapps.rosalia.AudioCache.broadcast.ERROR",
            BROADCAST_FILE_DOWNLOADING =    "did.chicapps.rosalia.AudioCache.broadcast.DOWNLOADING",
            BROADCAST_FILE_DOWNLOADED =     "did.chicapps.rosalia.AudioCache.broadcast.DOWNLOADED",
            BROADCAST_FILE_DELETED =        "did.chicapps.rosalia.AudioCache.broadcast.DELETED",
            BROADCAST_CACHE_UPDATED =        "did.chicapps.rosalia.AudioCache.broadcast.STATUS_CHANGE",
            BROADCAST_ALREADY_IN_CACHE =    "did.chicapps.rosalia.AudioCache.broadcast.ALREADY_IN_CACHE",
            BROADCAST_CACHE_LOADED =        "did.chicapps.rosalia.AudioCache.broadcast.LOADED",
            BROADCAST_CACHE_SAVED =         "did.chicapps.rosalia.AudioCache.broadcast.SAVED",
            BROADCAST_DOWNLOAD_CANCELLED =  "did.chicapps.rosalia.AudioCache.broadcast.CANCELLED";

    /**
     * Extra keys shared by start intents, outgoing broadcasts and replies from the helper
     * services.
     */
    public final static String
            EXTRA_FROM_URI =            "did.chicapps.rosalia.extra.FROM_URI",
            EXTRA_TO_PATH =             "did.chicapps.rosalia.extra.TO_PATH",
            EXTRA_ERROR_MESSAGE =       "did.chicapps.rosalia.extra.ERROR_MESSAGE",
            EXTRA_FILENAME =            "did.chicapps.rosalia.extra.FILENAME",
            EXTRA_ONLY_IF_CHANGED =     "did.chicapps.rosalia.extra.ONLY_IF_CHANGED",
            EXTRA_AUTOPLAY =            "did.chicapps.rosalia.extra.AUTOPLAY",
            EXTRA_AUTOPLAY_INTENT =     "did.chicapps.rosalia.extra.AUTOPLAY_INTENT",
            EXTRA_OVERWRITE =           "did.chicapps.rosalia.extra.OVERWRITE",
            EXTRA_FILE =                "did.chicapps.rosalia.extra.FILE",
            EXTRA_STATUS =              "did.chicapps.rosalia.extra.STATUS";

    /**
     * Actions FileDownloader sends back; FileDownloaderReceiver registers for all five.
     */
    final static String
            FILE_DOWNLOADED =       "did.chicapps.rosalia.FileDownloader.broadcast.DOWNLOADED",
            FILE_DOWNLOADING =      "did.chicapps.rosalia.FileDownloader.broadcast.DOWNLOADING",
            FILE_CANCELLED =        "did.chicapps.rosalia.FileDownloader.broadcast.CANCELLED",
            FILE_ERROR =            "did.chicapps.rosalia.FileDownloader.broadcast.ERROR",
            FILE_PROGRESS =         "did.chicapps.rosalia.FileDownloader.broadcast.PROGRESS";


    /**
     * Assigned in onCreate; every broadcast helper sends through it, so they work only after
     * creation.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Name of the file the active map belongs to, set by switchCache; it is the default target of
     * save and load requests and tags each download so its replies can be matched.
     */
    String cacheFilename = "";


    /**
     * savingFilename and loadingFilename name the save or load currently running; startSaving and
     * loadFile refuse a second job for the same name, and the receivers act only on replies naming
     * it. A non-empty pendingLoadFilename is loaded once the current save ends in any way.
     */
    private String
            savingFilename,
            loadingFilename,
            pendingLoadFilename = "";
    /**
     * Millisecond timestamps, both starting at zero; the map counts as changed only while
     * lastChangeTime is later than lastSaveTime.
     */
    private long
            lastChangeTime, lastSaveTime;

    /**
     * Each receiver is registered in onCreate only while its field is null, and unregistered and
     * nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of startDownload calls not yet balanced by finishDownload; foreground state ends when
     * it reaches zero.
     */
    private int foregroundCount;

    /**
     * URIs handed to the downloader and not yet reported finished; set back to null when emptied,
     * so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional listener told of each status change after the local broadcast; a later
     * setClientListener call replaces it.
     */
    private AudioCacheListener.StatusListener clientListener;

    // Hash map: key=cache filename of cache map, value=cache map
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Size given to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Receives deletions the map performs itself and turns them into a DELETED broadcast or an
     * error naming the path; mergeCache and switchCache reattach it to maps taken from the
     * registry.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        public final void onFileDeleted(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initialisers run in textual order, so here deleteCallback is already set but
     * internalStatusListener, declared at the end of the class, is still null; onCreate attaches
     * the listener. onDestroy sets this field to null, which is why most accessors check it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    /**
     * Each call counts one more foreground user; startForeground with the same notification id
     * replaces the shown notification rather than adding another.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Used when a download finished for a cache file other than the active one: starts
     * AudioCacheUpdater to record the key and path in that file. Nothing happens unless the
     * filename, key and path are all non-empty.
     */
    private void queueUpdate(String cacheFilename, String key, String path, Intent proto) {
        if (cacheFilename != null && !cacheFilename.isEmpty() && key != null && !key.isEmpty()
                && path != null && !path.isEmpty()) {

            Intent intent = new Intent("did.chicapps.rosalia.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, this.getApplicationContext(),
                    AudioCacheUpdater.class);

            // Copies every extra of the prototype first, such as the autoplay flag and intent, so
            // the three named extras below override any same-named ones.
            if (proto != null) { intent.putExtras(proto.getExtras()); }
            intent.putExtra("did.chicapps.rosalia.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            intent.putExtra("did.chicapps.rosalia.extra.KEY", key);
            intent.putExtra("did.chicapps.rosalia.extra.PATH", path);

            // Started as a foreground service because the request may be made while the app is in
            // the background on API 26 and later.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Registry keyed by cache filename, created lazily as a ConcurrentHashMap; a null map removes
     * the entry, and a null or empty filename is ignored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            }
            else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Writes a true flag under "notfound_" plus the filename into the private "AudioCacheService"
     * preferences; apply writes to disk asynchronously.
     */
    private static void markFileNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Skips when the same file is already being saved. savingFilename is set before the saver
     * starts, so repeated save requests are dropped until the saver receiver clears it.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null
                && !filename.equals(savingFilename)) {

            Intent intent = new Intent(this, AudioCacheSaver.class);

            // AudioCacheSaver references the cacheMap by filename
            registerCacheMap(filename, cacheMap);

            intent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null when the registry was never created, the name is empty, or nothing is
     * registered under it.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;

        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(filename);
        }

        return cacheMap;
    }

    /**
     * Folds the active map into a map loaded from another file, makes that map active under
     * cacheFilename, then deletes the other file and forgets its name. Returns false when the name
     * is the active file's own or no map is registered under it.
     */
    private boolean mergeCache(String filename) {
        boolean success = false;

        // Cannot merge itself
        if (filename != null && filename.length() > 0 && !filename.equals(cacheFilename)) {
            AudioCacheMap oldCache = getCacheMap(filename);

            if (oldCache != null) {
                // Reattaches this service's callbacks so deletions and status changes of the
                // adopted map are reported here.
                oldCache.deleteCallback = deleteCallback;
                oldCache.statusListener = internalStatusListener;

                // merge is called on the loaded map with the active one as argument, and only when
                // they are distinct objects.
                if (oldCache != cacheMap && cacheMap != null) {
                    oldCache.merge(cacheMap);
                }

                // Registering under cacheFilename makes later saves of the active file write the
                // adopted map.
                cacheMap = oldCache;
                registerCacheMap(cacheFilename, cacheMap);

                // getFileStreamPath resolves the name inside the app's private files directory;
                // deletion runs in a FileDeleteTask whose result is not used.
                File oldCacheFile = getFileStreamPath(filename);
                String path = oldCacheFile.getAbsolutePath();

                if (oldCacheFile.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        public final void onComplete(boolean success) {
                        }
                    }).execute(path);
                }

                // The not-found flag is written even when no file existed on disk.
                markFileNotFound(this, filename);

                // Drops the merged-away name from the registry so getCacheMap no longer finds it.
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }

                success = true;
            }
        }

        return success;
    }

    /**
     * Saves to cacheFilename; startSaving ignores the call while that name is empty.
     */
    private void saveCurrentCacheIfChanged() {
        if (isChangedSinceSave()) {
            startSaving(cacheFilename, cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Example: a status change at 1000 with the last save at 900 gives true; once the saver
     * reports SAVED and lastSaveTime becomes 1200, it gives false until the next change.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused; each caller overwrites its content text and progress before building.
     * The "audio_cache" channel it uses is created in onCreate on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Sets the set back to null when the last URI is removed, keeping null as the only empty
     * state.
     */
    private void removePendingDownload(String from) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(from);

            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Clamped at zero so a call without a matching startDownload cannot leave the count negative.
     * When the count ends at zero the map is saved if changed, and stopForeground(true) also
     * removes the notification.
     */
    private void finishDownload() {
        foregroundCount--;

        if (foregroundCount <= 0) {
            foregroundCount = 0;

            saveCurrentCacheIfChanged();

            stopForeground(true);
        }
    }

    /**
     * Keeps the text after the last '/', or after the last '\' only when there is no '/'.
     * Examples: "music/a.mp3" gives "a.mp3", "c:\x\y.mp3" gives "y.mp3", "a/b\c.mp3" gives
     * "b\c.mp3", and null gives "".
     */
    static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }

        int s = path.lastIndexOf('/');
        if (s < 0) { s = path.lastIndexOf('\\'); }

        if (s >= 0) {
            path = path.substring(s+1);
        }

        return path;
    }

    /**
     * ArraySet collapses duplicates, so tracking the same URI from startDownload and again from
     * the DOWNLOADING reply keeps one entry.
     */
    private void trackDownload(String from) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(from);
    }

    // Save contents of cache map to disk
    final void saveFile(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Like the other item setters, this does nothing once onDestroy has cleared cacheMap; status
     * changes the map reports reach internalStatusListener.
     */
    public final void setItemProgress(String from, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(from, progress);
        }
    }

    public final void setItemState(String from, int progress, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setState(from, progress, status);
        }
    }

    /**
     * Only one listener is kept; null removes it.
     */
    public final void setClientListener(AudioCacheListener.StatusListener listener) {
        clientListener = listener;
    }

    /**
     * Also used by the SET_ITEM_STATE action in onStartCommand.
     */
    public final void setItemStatus(String from, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(from, status);
        }
    }

    // Broadcasts the DOWNLOADED message and extras (URL and file path)
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_FILE_DOWNLOADED);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);

        broadcaster.sendBroadcast(intent);
    }

    // Called by cache loader after cache map loaded from disk
    final void switchCache(String filename, boolean replace) {

        // With nothing registered, a fresh empty map is registered and made active and a load of
        // the file is requested; loadFile ignores that request while loadingFilename already names
        // this file.
        AudioCacheMap oldCache = getCacheMap(filename);

        if (oldCache == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cacheMap.statusListener = internalStatusListener;
            registerCacheMap(filename, cacheMap);

            loadFile(filename);
        }
        else {
            // An existing map is adopted with this service's callbacks; with replace set, the
            // current active map is merged into it first.
            oldCache.deleteCallback = deleteCallback;
            oldCache.statusListener = internalStatusListener;

            if (replace && cacheMap != null && oldCache != cacheMap) {
                oldCache.merge(cacheMap);
            }

            cacheMap = oldCache;
        }

        // Set in both branches, so later saves and download tags use the new file.
        cacheFilename = filename;
    }

    /* Queue a download unless it is already pending.
    *
    *  If the file is already cached and overwrite is not set, it is marked as ready instead */
    public final boolean startDownload(String from, boolean overwrite, boolean autoPlayDownload, PendingIntent onFinishIntent) {
        // A URI already pending returns true before the notification is shown, so duplicate
        // requests do not raise foregroundCount.
        if (isPending(from)) {
            return true;
        }

        // The notification and count are taken before any check, so each path below either calls
        // finishDownload once or tracks the URI so that a later reply finishes it.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        showForegroundNotification(notification);

        if (cacheMap != null && from != null && from.length() > 0) {

            // A cached item whose file still exists is marked READY and reported as already in
            // cache; if the file is gone from disk, it falls through and is downloaded again.
            if (!overwrite && cacheMap.isCached(from)) {
                String to = cacheMap.getPath(from);

                if (new File(to).exists()) {
                    cacheMap.setStatus(from, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(from, to);
                    finishDownload();

                    return true;
                }
            }

            // Without a network the item status is left unchanged and the method falls through to
            // return false.
            if (NetworkUtil.isAvailable()) {
                cacheMap.setStatus(from, CacheItem.CacheStatus.QUEUED);

                // The result of mkdirs is ignored; it returns false when the directory already
                // exists, which is the usual case after the first download.
                new File(cacheMap.getDirectory()).mkdirs();

                // A new file name is stored for the item before getPath is read for the TO_PATH
                // extra.
                String fileName = cacheMap.generateFileName(from);
                cacheMap.setFileName(from, fileName);

                Intent intent = new Intent(this, FileDownloader.class);

                // FileDownloader sends back updates by specifying the cache filename
                intent.putExtra(EXTRA_FROM_URI, from);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(from));
                intent.putExtra("did.chicapps.rosalia.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoPlayDownload);
                // The downloader echoes this tag in its replies; FileDownloaderReceiver compares
                // it with cacheFilename to decide whether the reply belongs to the active map or
                // must go to its own file through queueUpdate.
                intent.putExtra("did.chicapps.rosalia.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                intent.putExtra("did.chicapps.rosalia.extra.TIMESTAMP", System.currentTimeMillis());

                if (onFinishIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, onFinishIntent);
                }

                // The overwrite argument only decides whether the cache check above is skipped;
                // the downloader always receives false here.
                intent.putExtra(EXTRA_OVERWRITE, false);

                // text/html responses are listed to the downloader as unacceptable.
                ArrayList<String> blockedMimeTypes = new ArrayList<>();
                blockedMimeTypes.add("text/html");
                intent.putStringArrayListExtra("did.chicapps.rosalia.extra.UNACCEPTABLE_MIME_TYPES",
                        blockedMimeTypes);

                // A plain startService is used because this service already holds foreground state
                // from showForegroundNotification.
                startService(intent);

                trackDownload(from);

                return true;
            }
        }

        // Reached when no map is active, the URI is null or empty, or no network is available;
        // releases the count taken above.
        finishDownload();

        return false;
    }

    /**
     * Returns "" when no map is active.
     */
    public final String getCachePath() {
        String path = "";

        if (cacheMap != null) {
            path = cacheMap.getDirectory();
        }

        return path;
    }

    /**
     * Ignored for a null or empty name or when the same load is running. loadingFilename is set
     * before the loader starts so its reply can be matched, and a deferred load of the same file
     * is dropped.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {

            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra(EXTRA_FILENAME, filename);

            loadingFilename = filename;
            startService(intent);

            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_FILE_DELETED);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Passes pinned through as the map's downloaded flag for the item.
     */
    public final void setItemPinned(String from, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(from, pinned);
        }
    }

    /**
     * Same action as broadcastErrorMessage but with an empty EXTRA_FILE and no message, so
     * listeners cannot tie it to an item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CONNECTION_ERROR);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_FILE, "");

        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String from, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CONNECTION_ERROR);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, from);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * False for a null URI or while no downloads are pending.
     */
    final boolean isPending(String from) {
        return (pendingDownloads != null && from != null && pendingDownloads.contains(from));
    }

    // Add file to downloader queue if not present in cache
    public final boolean download(String from) {

        // Same as startDownload without overwrite, autoplay or a finish intent.
        return startDownload(from, false, false, null);
    }

    // Delete file and mark as ready for download
    public final boolean deleteItem(String from) {
        // Returns true for any cached item, even though an existing file is deleted later in a
        // background task whose failure is reported only by broadcast; an uncached item gives
        // false, and an empty stored path gives true with nothing changed.
        boolean success = false;

        if (cacheMap != null && from != null && from.length() > 0) {
            if (cacheMap.isCached(from)) {
                final String to = cacheMap.getPath(from);

                if (to != null && to.length() > 0) {
                    File dst = new File(to);

                    if (dst.exists()) {
                        // The task may end after onDestroy has nulled cacheMap, so it keeps this map.
                        final AudioCacheMap map = cacheMap;
                        // The flags are reset and DELETED is broadcast only after the task reports
                        // success.
                        new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                            public final void onComplete(boolean success) {
                                if (success) {
                                    map.setDownloaded(from, false);
                                    map.setStatus(from, CacheItem.CacheStatus.READY);

                                    broadcastDeleted(from, to);
                                }
                                else {
                                    broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
                                }
                            }
                        }).execute(to);
                    }
                    else {
                        // When the file is already gone the flags are reset at once and no DELETED
                        // broadcast is sent.
                        cacheMap.setDownloaded(from, false);
                        cacheMap.setStatus(from, CacheItem.CacheStatus.READY);
                    }
                }

                success = true;
            }
        }

        return success;
    }

    /**
     * Returns CacheItem.empty() instead of asking a map when none is active.
     */
    public final CacheItem getItem(String from) {
        CacheItem item;

        if (cacheMap != null) {
            item = cacheMap.getItem(from);
        }
        else {
            item = CacheItem.empty();
        }

        return item;
    }

    /**
     * This and the accessors below return false or "" once onDestroy has cleared cacheMap.
     */
    public final boolean hasItem(String from) {
        boolean present = false;

        if (cacheMap != null) {
            present = cacheMap.hasItem(from);
        }

        return present;
    }

    public final boolean isCached(String from) {
        boolean present = false;

        if (cacheMap != null) {
            present = cacheMap.isCached(from);
        }

        return present;
    }

    public final String getItemPath(String from) {
        String path = "";

        if (cacheMap != null) {
            path = cacheMap.getPath(from);
        }

        return path;
    }

    public final String getItemFileName(String from) {
        String fileName = "";

        if (cacheMap != null) {
            fileName = cacheMap.getFileName(from);
        }

        return fileName;
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CACHE_LOADED);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Used for cancelled loads and cancelled saves alike, with the filename as the only extra.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOAD_CANCELLED);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind wraps this instance in a new ServiceBinder.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; the channel is low importance, hidden on
        // the lock screen and without badge, lights or vibration, and its id must match the one
        // used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the shared EMPTY map as well as null, so this service never writes into that
        // shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }

        // Attached here rather than at construction, because internalStatusListener was still null
        // when cacheMap was initialised.
        cacheMap.statusListener = internalStatusListener;

        // Receiver of FileDownloader.broadcast.X, which the downloader sends back as it downloads
        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter(FILE_DOWNLOADED);
            downloaderIntentFilter.addAction(FILE_DOWNLOADING);
            downloaderIntentFilter.addAction(FILE_PROGRESS);
            downloaderIntentFilter.addAction(FILE_CANCELLED);
            downloaderIntentFilter.addAction(FILE_ERROR);
            downloaderIntentFilter.addCategory(BROADCAST_CATEGORY);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, downloaderIntentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("did.chicapps.rosalia.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("did.chicapps.rosalia.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("did.chicapps.rosalia.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(BROADCAST_CATEGORY);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, saverIntentFilter);
            // Resets the saving name together with registration so a stale name cannot block the
            // first save.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("did.chicapps.rosalia.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("did.chicapps.rosalia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("did.chicapps.rosalia.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("did.chicapps.rosalia.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(BROADCAST_CATEGORY);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, loaderIntentFilter);
            // Resets the loading name for the same reason as the saving name above.
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("did.chicapps.rosalia.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("did.chicapps.rosalia.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("did.chicapps.rosalia.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(BROADCAST_CATEGORY);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, updaterIntentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no helper reply reaches this instance during or after
        // teardown.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename here lets the final save below start even if an earlier save
            // was still running.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save starts after the saver receiver is gone, so its reply does not update
        // lastSaveTime here.
        saveCurrentCacheIfChanged();

        // Detaches the callbacks because the map can stay in the static registry after
        // startSaving, where switchCache or mergeCache may adopt it again later.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: no restart with a null intent after the process is killed.
        // START_SERVICE only keeps the service started.
        String action = intent.getAction();

        // START_SERVICE carries no work; the start alone keeps the service in the started state.
        if (action.equals(ACTION_START_SERVICE)) {

        }
        else if (action.equals(ACTION_SAVE_CACHE)) {

            // Falls back to the active file when the intent names none; if both are empty,
            // startSaving ignores the request.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                    && cacheFilename != null && cacheFilename.length() > 0) {
                filename = cacheFilename;
            }

            // With ONLY_IF_CHANGED set, the save runs only while lastChangeTime is later than
            // lastSaveTime.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || isChangedSinceSave()) {
                saveFile(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                    && cacheFilename != null && cacheFilename.length() > 0) {
                filename = cacheFilename;
            }

            loadFile(filename);
        }
        else if (action.equals(ACTION_SET_ITEM_STATE)) {
            // EXTRA_STATUS must hold the exact name of a CacheStatus constant, as
            // internalStatusListener writes it with name(); Enum.valueOf throws for any other
            // string and for null.
            setItemStatus(intent.getStringExtra(EXTRA_FROM_URI),
                    CacheItem.CacheStatus.valueOf(intent.getStringExtra(EXTRA_STATUS)));
        } else if (action.equals(ACTION_DOWNLOAD_URI)) {

            String from = intent.getStringExtra(EXTRA_FROM_URI);

            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlayDownload = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

            // getParcelableExtra returns null when no finish intent was sent, and startDownload
            // then adds none to the downloader request.
            PendingIntent onFinishIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            startDownload(from, overwrite, autoPlayDownload, onFinishIntent);

        } else if (action.equals(ACTION_DELETE_ITEM)) {

            String from = intent.getStringExtra(EXTRA_FROM_URI);

            deleteItem(from);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        return true;
    }

    // Internal receiver of messages from audio cache updater
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles AudioCacheUpdater results for downloads that finished for another cache
            // file.
            String action = intent.getAction();

            if ("did.chicapps.rosalia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("did.chicapps.rosalia.extra.KEY");
                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra("did.chicapps.rosalia.extra.PATH");

                    // The finish intent is sent before the DOWNLOADED broadcast; a cancelled
                    // PendingIntent is ignored.
                    boolean autoPlayDownload = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoPlayDownload) {
                        PendingIntent onFinishIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                        if (onFinishIntent != null) {
                            try {
                                onFinishIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only a URI this instance still tracks releases a foreground count, so a
                    // result for an untracked key broadcasts without touching foregroundCount.
                    if (isPending(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("did.chicapps.rosalia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("did.chicapps.rosalia.extra.KEY");
                // A cancelled or failed update for a tracked key only releases it; no broadcast is
                // sent for either.
                if (key != null && key.length() > 0 && isPending(key)) {

                    removePendingDownload(key);
                    finishDownload();
                }
            }
            else if ("did.chicapps.rosalia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("did.chicapps.rosalia.extra.KEY");

                if (key != null && key.length() > 0 && isPending(key)) {

                    removePendingDownload(key);
                    finishDownload();
                }
            }
        }
    }

    // Internal receiver of messages from file downloader
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Downloader replies carry the cache filename they were started with.
            String action = intent.getAction();

            String fileName = intent.getStringExtra("did.chicapps.rosalia.extra.AUDIO_CACHE_FILENAME");
            // True when the reply is tagged with the active file; replies for other files are
            // still handled when the active map already holds the URI.
            boolean fileNameMatched = (fileName != null) && fileName.equals(cacheFilename);

            if (FILE_DOWNLOADING.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0
                        && (fileNameMatched || cacheMap.hasItem(from))) {

                    String to = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(from, CacheItem.CacheStatus.DOWNLOADING);
                    // Tracking here also covers downloads this instance did not start itself, so
                    // their later replies count as pending.
                    trackDownload(from);

                    Intent intentToSend = new Intent();
                    intentToSend.setAction(BROADCAST_FILE_DOWNLOADING);
                    intentToSend.addCategory(BROADCAST_CATEGORY);
                    intentToSend.putExtra(EXTRA_FROM_URI, from);
                    intentToSend.putExtra(EXTRA_TO_PATH, to);

                    broadcaster.sendBroadcast(intentToSend);
                }
            }

            if (FILE_DOWNLOADED.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {

                    if (fileNameMatched || cacheMap.hasItem(from)) {
                        String to = intent.getStringExtra(EXTRA_TO_PATH);

                        // Marks the item downloaded and sets its status, which stamps
                        // lastChangeTime through the status listener.
                        cacheMap.setDownloaded(from, true);
                        cacheMap.setStatus(from, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoPlayDownload = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                        if (autoPlayDownload) {
                            PendingIntent onFinishIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                            if (onFinishIntent != null) {
                                try {
                                    onFinishIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // A reply tagged with the active file counts as pending even when
                        // untracked; finishDownload clamps the count at zero in that case.
                        boolean pending = fileNameMatched || isPending(from);

                        removePendingDownload(from);
                        broadcastDownloaded(from, to);

                        if (pending) {
                            finishDownload();
                        }
                    }

                    // A reply for another file is passed to queueUpdate with the whole intent as
                    // prototype, even when the active map was updated above; queueUpdate ignores a
                    // null or empty tag.
                    if (!fileNameMatched) {

                        String to = intent.getStringExtra(EXTRA_TO_PATH);

                        queueUpdate(fileName, from, to, intent);
                    }
                }
            }
            else if (FILE_PROGRESS.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);

                if (from != null && from.length() > 0
                        && (fileNameMatched || cacheMap.hasItem(from))) {

                    // Missing extras default to 0. Example: count 512000 and total 1024000 give a
                    // half-filled bar, while a total of 0 gives setProgress(0, 0, false), which
                    // shows no bar.
                    long count = intent.getLongExtra("did.chicapps.rosalia.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("did.chicapps.rosalia.extra.TOTAL_BYTES", 0);

                    String fileTo = intent.getStringExtra(EXTRA_TO_PATH);

                    String displayName = (fileTo != null) ? fileNameOf(fileTo) : "";

                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int)total, (int)count, false)
                            .build();

                    // Same id as startForeground, so this updates the foreground notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if (FILE_CANCELLED.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);

                if (from != null && from.length() > 0
                        && (fileNameMatched || cacheMap.hasItem(from))) {
                    // The CANCELLED status reaches listeners through the status listener; no
                    // separate broadcast is sent.
                    cacheMap.setStatus(from, CacheItem.CacheStatus.CANCELLED);

                    boolean pending = fileNameMatched || isPending(from);

                    if (pending) {
                        removePendingDownload(from);
                        finishDownload();
                    }
                }
            }
            else if (FILE_ERROR.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);

                if (from != null && from.length() > 0 && (fileNameMatched || cacheMap.hasItem(from))) {

                    cacheMap.setStatus(from, CacheItem.CacheStatus.ERROR);

                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                    // A message from the downloader is forwarded with the URI; without one the
                    // generic error with an empty EXTRA_FILE is sent.
                    if (message != null && !message.isEmpty()) {
                        Intent intentToSend = new Intent();
                        intentToSend.setAction(BROADCAST_CONNECTION_ERROR);
                        intentToSend.addCategory(BROADCAST_CATEGORY);
                        intentToSend.putExtra(EXTRA_ERROR_MESSAGE, message);
                        intentToSend.putExtra(EXTRA_FILE, from);

                        broadcaster.sendBroadcast(intentToSend);
                    }
                    else {
                        broadcastError();
                    }

                    boolean pending = fileNameMatched || isPending(from);

                    if (pending) {
                        removePendingDownload(from);
                        finishDownload();
                    }
                }
            }
        }
    }

    // Internal receiver of messages from audio cache loader
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("did.chicapps.rosalia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // A merge load folds another file into the active map and is handled
                    // regardless of loadingFilename.
                    boolean mergeCaches = intent.getBooleanExtra("did.chicapps.rosalia.extra.MERGE_AND_DELETE", false);
                    if (mergeCaches) {
                        if (mergeCache(filename)) {
                            // Stamping the change time after a merge makes the next
                            // saveCurrentCacheIfChanged write the merged map.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(loadingFilename)) {
                        // replace is true, so the current map is merged into the loaded one before
                        // it becomes active.
                        switchCache(filename, true);

                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }

                        // Marks the map changed so the result of switching and merging is saved
                        // later.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                        // Cleared only after switchCache has run, while the load still counts as
                        // running.
                        loadingFilename = "";
                    }
                }
            }
            else if ("did.chicapps.rosalia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("did.chicapps.rosalia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A missing file during a merge load is only recorded in preferences, with no
                // error broadcast.
                boolean mergeCaches = intent.getBooleanExtra("did.chicapps.rosalia.extra.MERGE_AND_DELETE", false);
                if (mergeCaches) {
                    markFileNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("did.chicapps.rosalia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean mergeCaches = intent.getBooleanExtra("did.chicapps.rosalia.extra.MERGE_AND_DELETE", false);
                // Errors during merge loads are ignored; a normal load reports a generic error and
                // clears loadingFilename.
                if (!mergeCaches) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheSaver results; each outcome for the current save clears savingFilename and
     * starts any deferred load, and only SAVED updates lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("did.chicapps.rosalia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped when the reply arrives, after the save has finished.
                    lastSaveTime = System.currentTimeMillis();

                    Intent intentToBroadcast = new Intent();
                    intentToBroadcast.setAction(BROADCAST_CACHE_SAVED);
                    intentToBroadcast.addCategory(BROADCAST_CATEGORY);
                    intentToBroadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(intentToBroadcast);
                    savingFilename = "";

                    // A deferred load starts only once the save has ended.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("did.chicapps.rosalia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save broadcasts CANCELLED with the filename, and lastSaveTime is
                    // left as it was.
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("did.chicapps.rosalia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save sends the generic error, so the map still counts as changed
                    // and a later save retries it.
                    broadcastError();
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    // Status messages sent from cache map and broadcast locally
    private AudioCacheListener.StatusListener internalStatusListener = new AudioCacheListener.StatusListener() {
        public final void onStatusChanged(String from, CacheItem.CacheStatus status) {
            // Every status change stamps lastChangeTime, which is what isChangedSinceSave compares
            // against the last save.
            lastChangeTime = System.currentTimeMillis();
            Intent intentToSend = new Intent();
            intentToSend.setAction(BROADCAST_CACHE_UPDATED);
            intentToSend.addCategory(BROADCAST_CATEGORY);
            // The status is sent by name so receivers and onStartCommand can rebuild it with
            // valueOf.
            intentToSend.putExtra(EXTRA_STATUS, status.name());
            intentToSend.putExtra(EXTRA_FILE, from);

            broadcaster.sendBroadcast(intentToSend);

            // The client listener is called after the broadcast, on the same thread that reported
            // the change.
            if (clientListener != null) { clientListener.onStatusChanged(from, status); }
        }
    };
}
