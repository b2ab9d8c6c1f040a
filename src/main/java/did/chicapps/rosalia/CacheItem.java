/*
 * Holds one uri's cache state as mutable public fields, which AudioCacheMap changes under its
 * lock.
 */
package did.chicapps.rosalia;

/**
 * One entry of an AudioCacheMap: the cached file's name, download progress and status.
 */
public class CacheItem {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * An empty name means no file; AudioCacheMap.getPath returns "" for it.
     */
    public String fileName = "";
    public int progress;
    public CacheStatus status = CacheStatus.READY;
    public boolean downloaded;

    /**
     * Each call makes a fresh item: READY, no progress, not downloaded.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
