/*
 * Runs on the IntentService worker thread in the foreground, showing the saver's notification
 * under its own id. It edits the registered map when there is one, so the map in memory and the
 * file agree; otherwise it loads a private copy from the file. In both cases it then rewrites the
 * whole file, and any I/O failure, including a missing file, ends as ERROR.
 */
package did.chicapps.rosalia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the active one: marks KEY downloaded at
 * PATH in the cache AUDIO_CACHE_FILENAME (its registered map, else its file), saves that file and
 * replies SAVED, ERROR or CANCELLED with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_update_notification, AudioCacheSaver.foregroundNotification(this));

        String filename = intent.getStringExtra("did.chicapps.rosalia.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("did.chicapps.rosalia.extra.KEY");
        String path = intent.getStringExtra("did.chicapps.rosalia.extra.PATH");
        // CANCELLED is the default, so it is what gets reported when the flag is already set on
        // entry.
        String result = "CANCELLED";

        if (!cancelled) {
            try {
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                if (cacheMap == null) {
                    // FileNotFoundException is an IOException, so a cache that is neither
                    // registered nor on disk reports ERROR instead of starting empty.
                    cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    try (InputStream in = openFileInput(filename)) {
                        cacheMap.read(in);
                    }
                }

                // The item's file name comes from AudioCacheService.fileNameOf applied to PATH;
                // its status and progress are left as they were.
                cacheMap.setFileName(key, AudioCacheService.fileNameOf(path));
                cacheMap.setDownloaded(key, true);

                // The whole map is written out, replacing the file's previous contents.
                try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                    cacheMap.write(out);
                }
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent reply = new Intent("did.chicapps.rosalia.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(AudioCacheService.BROADCAST_CATEGORY);
        // All the request's extras, KEY and PATH among them, go back so the receiver can tell
        // which download was recorded.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);

        stopForeground(true);
    }
}
