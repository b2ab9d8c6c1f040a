/*
 * Reads screen size facts from the context's current resources.
 */
package did.chicapps.rosalia;

import android.content.Context;

public class DisplayUtils {

    public static boolean isTablet(Context context) {
        // A smallest width of 600 dp or more counts as a tablet, whatever the orientation.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getScreenWidth(Context context) {
        // The width in pixels for the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
