/*
 * Runs one download at a time on the IntentService worker thread, while onDestroy on the main
 * thread sets a volatile flag that the copy loop checks between reads. Every reply copies the
 * request's extras, so AudioCacheService can match it to its download. A request sends DOWNLOADING
 * first, then a PROGRESS per chunk, and when it ends in success or an I/O failure it finishes with
 * DOWNLOADED, CANCELLED or ERROR.
 */
package did.chicapps.rosalia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH and reports back to AudioCacheService with its FILE_*
 * broadcasts, each carrying the request's extras. The body goes to a ".part" file first, so a
 * failed or cancelled download leaves nothing at the path.
 */
public class FileDownloader extends IntentService {

    private volatile boolean cancelled;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    private Intent reply(String action, Intent request) {
        return new Intent(action).addCategory(AudioCacheService.BROADCAST_CATEGORY).putExtras(request);
    }

    private void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File to = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // The ".part" file sits beside the target, so the final rename stays within one directory.
        File part = new File(to.getPath() + ".part");
        // May be null, in which case no content type is refused.
        List<String> unacceptable = intent.getStringArrayListExtra("did.chicapps.rosalia.extra.UNACCEPTABLE_MIME_TYPES");

        // DOWNLOADING is sent before connecting, so it comes before any error about the connection
        // itself.
        send(reply(AudioCacheService.FILE_DOWNLOADING, intent));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("did.chicapps.rosalia.extra.ACCEPT_HEADER"));
            // getResponseCode makes the connection and sends the request, so the Accept header has
            // to be set before this call.
            int code = connection.getResponseCode();
            // Parameters after ";" are dropped, so "text/html; charset=utf-8" is compared as
            // "text/html". The match against the refused list is exact and case-sensitive.
            String type = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim();

            // Any code other than 200 fails the download through the catch below.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + from);
            }
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable type " + type + " for " + from);
            }

            // total is -1 when the server gives no length, and it is passed on as it is.
            long total = connection.getContentLengthLong(), count = 0;
            byte[] buffer = new byte[65536];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                // The flag is checked before each read, so a cancel takes effect within one buffer
                // of up to 64 KiB; one PROGRESS broadcast goes out per chunk read.
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    count += n;
                    send(reply(AudioCacheService.FILE_PROGRESS, intent)
                            .putExtra("did.chicapps.rosalia.extra.PROGRESS_BYTES", count)
                            .putExtra("did.chicapps.rosalia.extra.TOTAL_BYTES", total));
                }
            }

            // Both streams are closed by this point, so the partial file can be removed.
            if (cancelled) {
                part.delete();
                send(reply(AudioCacheService.FILE_CANCELLED, intent));
            }
            else if (part.renameTo(to)) {
                send(reply(AudioCacheService.FILE_DOWNLOADED, intent));
            }
            else {
                throw new IOException("Unable to write " + to);
            }
        } catch (IOException e) {
            // Removes any partial data left by the failure.
            part.delete();
            send(reply(AudioCacheService.FILE_ERROR, intent)
                    .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString()));
        } finally {
            // disconnect runs on every path, including cancel and error.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
