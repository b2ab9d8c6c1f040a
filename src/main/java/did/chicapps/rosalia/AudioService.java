/*
 * Keeps, in one static field for other code to read, the playlist that PlaylistManager hands over
 * after a load or an expansion.
 */
package did.chicapps.rosalia;

/**
 * Stand-in for the app's audio player, which is not in this code: it only keeps the playlist that
 * the playlist manager hands in, for the player to play.
 */
public class AudioService {

    /**
     * volatile, since PlaylistManager writes it from its worker thread; both methods simply
     * replace it.
     */
    static volatile Playlist playlist;

    public static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    public static void notifyMetaDataChange(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
