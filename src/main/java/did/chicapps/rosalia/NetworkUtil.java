/*
 * Judges whether a network is present by scanning the local network interfaces, without contacting
 * any host.
 */
package did.chicapps.rosalia;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtil {

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // An interface that is up shows only that a link exists, not that any remote host
                // can be reached.
                if (ni.isUp() && !ni.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
        }
        return false;
    }
}
