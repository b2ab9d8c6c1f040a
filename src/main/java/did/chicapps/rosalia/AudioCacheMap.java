/*
 * Keeps per-uri download state in an insertion-ordered map with a fixed cap, and every public
 * method locks the instance. The setters create entries through obtain, so any of them can push
 * the map past its cap and evict the oldest entry, deleting that entry's file through getPath.
 * read and write carry only the file name and the downloaded flag, so progress and status start
 * fresh after a reload. merge copies one map's entries into another.
 */
package did.chicapps.rosalia;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cached items by uri, at most maxSize of them. Past that the eldest item is dropped and, if it was
 * downloaded, its file is deleted and deleteCallback told. Every status change is told to
 * statusListener. The file form is one line per item: uri, file name and downloaded flag, split
 * by tabs.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onFileDeleted(String key, String path, boolean result);
    }

    /**
     * With a cap of 0 every new entry is evicted by the same put that adds it, so this map never
     * holds an item and lookups give empty items.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * statusListener is not set in this class, only by package code elsewhere; when either field
     * is null its call is skipped.
     */
    DeleteCallback deleteCallback;
    AudioCacheListener.StatusListener statusListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // The default LinkedHashMap constructor keeps insertion order, so updating an existing uri
        // does not move it and eviction drops the uri added first. For example, with maxSize 2,
        // adding a, then b, then c removes a, even if a was just updated.
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after a put, so the size here is at most maxSize + 1.
                if (size() <= maxSize) {
                    return false;
                }
                if (eldest.getValue().downloaded) {
                    String path = getPath(eldest.getValue());
                    // The entry is removed whether or not the delete worked; the callback gets the
                    // outcome, and a file that is already gone gives false.
                    boolean result = new File(path).delete();
                    if (deleteCallback != null) {
                        deleteCallback.onFileDeleted(eldest.getKey(), path, result);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Because the entry is created on first use, every setter can add a uri and with it evict the
     * oldest one.
     */
    private CacheItem obtain(String from) {
        CacheItem item = items.get(from);
        if (item == null) {
            item = new CacheItem();
            items.put(from, item);
        }
        return item;
    }

    private void tellStatus(String from, CacheItem.CacheStatus status) {
        if (statusListener != null) {
            statusListener.onStatusChanged(from, status);
        }
    }

    /**
     * The listener is called while this map's lock is held, on the caller's thread, so it must not
     * wait on another thread that needs this map.
     */
    public synchronized void setStatus(String from, CacheItem.CacheStatus status) {
        obtain(from).status = status;
        tellStatus(from, status);
    }

    public synchronized void setState(String from, int progress, CacheItem.CacheStatus status) {
        CacheItem item = obtain(from);
        item.progress = progress;
        item.status = status;
        tellStatus(from, status);
    }

    /**
     * Unlike setState, a change of progress alone is not reported to the listener.
     */
    public synchronized void setProgress(String from, int progress) {
        obtain(from).progress = progress;
    }

    public synchronized void setDownloaded(String from, boolean downloaded) {
        obtain(from).downloaded = downloaded;
    }

    public synchronized void setFileName(String from, String fileName) {
        obtain(from).fileName = fileName;
    }

    /**
     * For an unknown uri a new empty item is returned but not stored, so changes made to it are
     * lost; the setters are the way to change state.
     */
    public synchronized CacheItem getItem(String from) {
        CacheItem item = items.get(from);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String from) {
        return items.containsKey(from);
    }

    public synchronized boolean isCached(String from) {
        return getItem(from).downloaded;
    }

    public synchronized String getFileName(String from) {
        return getItem(from).fileName;
    }

    public synchronized String getPath(String from) {
        return getPath(getItem(from));
    }

    /**
     * An empty file name yields "" rather than the directory path, so callers must treat "" as
     * meaning no file.
     */
    private String getPath(CacheItem item) {
        return item.fileName.isEmpty() ? "" : new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * The directory is on shared external storage, not among the app's private files, and it is
     * not created here.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "did.chicapps.rosalia/audio_cache").getPath();
    }

    /**
     * A name-based UUID is derived from the uri's UTF-8 bytes, so the same uri always maps to the
     * same file name; no extension is added.
     */
    public String generateFileName(String from) {
        return UUID.nameUUIDFromBytes(from.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * The other map's items replace this map's items of the same uri.
     */
    public synchronized void merge(AudioCacheMap other) {
        // This map is locked first, then the other. putAll copies references, so afterwards both
        // maps share the same CacheItem objects, and the other map's new uris can evict this map's
        // oldest entries.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * The stream is flushed but not closed, because the caller owns it. Entries come out in
     * insertion order, so reading the file back restores the same eviction order.
     */
    public synchronized void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // A tab or line break inside a uri or a file name would split the line wrongly, and
            // read would reject it.
            writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.downloaded + "\n");
        }
        writer.flush();
    }

    public synchronized void read(InputStream in) throws IOException {
        // Lines are added to whatever the map already holds, each through the same setters, so a
        // file with more lines than maxSize evicts its earliest entries as it is read.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // The -1 limit keeps empty trailing fields, so "u\tname\t" gives three fields with an
            // empty last one, which parses as false, instead of two.
            String[] fields = line.split("\t", -1);
            if (fields.length != 3) {
                // Entries read before the bad line stay in the map; the exception stops the rest.
                throw new IOException("Malformed cache line: " + line);
            }
            setFileName(fields[0], fields[1]);
            // parseBoolean gives true only for "true" in any letter case; any other text reads as
            // false.
            setDownloaded(fields[0], Boolean.parseBoolean(fields[2]));
        }
    }
}
