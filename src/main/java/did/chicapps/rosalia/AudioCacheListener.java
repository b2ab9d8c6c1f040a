/*
 * Holds the callback through which an AudioCacheMap reports each status it sets for a uri.
 */
package did.chicapps.rosalia;

public interface AudioCacheListener {

    interface StatusListener {
        void onStatusChanged(String from, CacheItem.CacheStatus status);
    }
}
