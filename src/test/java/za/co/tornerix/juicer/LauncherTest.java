package za.co.tornerix.juicer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void managerActivityStartsWithItsThreeTabs() {
        ManagerActivity activity = Robolectric.buildActivity(ManagerActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        assertNotNull(pager);
        assertEquals(3, pager.getAdapter().getCount());
    }
}
