/*
 * Checks that ColumnGridLayoutManager, created with 3 columns, refits its column count to the
 * screen: 4 on a 1200dp-wide tablet and 3 on a 400dp phone. layOut attaches the manager before or
 * after the RecyclerView's first layout, then idles the main looper so the layout pass runs. The
 * tests read getSpanCount afterwards.
 */
package did.chicapps.rosalia;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * A set-up activity whose content view each test replaces with the RecyclerView.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A RecyclerView 1600px wide; the manager is given before or after its first layout. */
    private ColumnGridLayoutManager layOut(boolean managerFirst) {
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        // Attaching before the view is laid out tests the recount after its first layout.
        // Attaching after tests a view that already has its size.
        if (managerFirst) {
            recyclerView.setLayoutManager(manager);
        }
        activity.setContentView(recyclerView, new FrameLayout.LayoutParams(1600, 800));
        shadowOf(Looper.getMainLooper()).idle();
        if (!managerFirst) {
            recyclerView.setLayoutManager(manager);
        }
        return manager;
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-mdpi")
    public void onATabletTheColumnWidthClosestToTheScreensDefaultWins() {
        ColumnGridLayoutManager manager = layOut(false);
        assertEquals(4, manager.getSpanCount());

        // Attached again, the count is fitted from the default, not from the last fit.
        RecyclerView recyclerView = manager.recyclerViewRef.get();
        // Swapping the content away and back detaches and reattaches the RecyclerView taken from
        // the manager's recyclerViewRef.
        activity.setContentView(new FrameLayout(activity));
        activity.setContentView(recyclerView, new FrameLayout.LayoutParams(1600, 800));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-mdpi")
    public void aViewNotLaidOutYetIsRecountedAfterItsFirstLayout() {
        assertEquals(4, layOut(true).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-mdpi")
    public void onAPhoneTheDefaultStays() {
        // At 400dp wide, the default of 3 columns is kept.
        assertEquals(3, layOut(false).getSpanCount());
    }
}
