/*
 * Each save request runs on the IntentService worker thread as a foreground service with a
 * notification shown. The map is looked up in AudioCacheService by file name, written whole to the
 * private file, and the outcome goes back as a local broadcast that carries only the file name.
 */
package did.chicapps.rosalia;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under EXTRA_FILENAME to the app's private file of that name and
 * replies SAVED, ERROR (no map, or the write failed) or CANCELLED (stopped before it began).
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * The notification that the saver and the updater show while they work, on the service's
     * "audio_cache" channel.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // startForeground comes before any work, so the notification shows for the whole save
        // until stopForeground takes it down.
        startForeground(R.id.audio_save_notification, foregroundNotification(this));

        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";

        // The flag is checked once, before writing; a stop that comes during the write does not
        // interrupt it.
        if (cancelled) {
            result = "CANCELLED";
        }
        else if (cacheMap != null) {
            // MODE_PRIVATE starts the file afresh rather than appending to it.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cacheMap.write(out);
                result = "SAVED";
            } catch (IOException e) {
            }
        }

        Intent reply = new Intent("did.chicapps.rosalia.AudioCacheSaver.broadcast." + result);
        reply.addCategory(AudioCacheService.BROADCAST_CATEGORY);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);

        // Passing true also removes the notification.
        stopForeground(true);
    }
}
