/*
 * Each request runs on the IntentService worker thread, one after another, while onDestroy on the
 * main thread sets the volatile flag that the worker reads once the read is done. The loaded map
 * is published through AudioCacheService.registerCacheMap only when it loaded fully. Every outcome
 * goes back as a local broadcast in the service's category, and the requester tells the outcomes
 * apart by the action's suffix.
 */
package did.chicapps.rosalia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file EXTRA_FILENAME into a new AudioCacheMap, registers it under that
 * name and replies LOADED; a missing file replies FILE_NOT_FOUND, an unreadable one ERROR, a stop
 * before the read ended CANCELLED. Each reply carries the request's extras, MERGE_AND_DELETE too.
 */
public class AudioCacheLoader extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // With no delete callback, a file holding more lines than the default size evicts its
        // earliest downloaded entries during the read and deletes their audio files without
        // telling anyone.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        String result;

        try (InputStream in = openFileInput(filename)) {
            cacheMap.read(in);
            // The flag is read only after read has consumed the whole stream, so a stop mid-read
            // still finishes reading, then reports CANCELLED and leaves the map unregistered.
            result = cancelled ? "CANCELLED" : "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }

        if ("LOADED".equals(result)) {
            AudioCacheService.registerCacheMap(filename, cacheMap);
        }

        Intent reply = new Intent("did.chicapps.rosalia.AudioCacheLoader.broadcast." + result);
        reply.addCategory(AudioCacheService.BROADCAST_CATEGORY);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
