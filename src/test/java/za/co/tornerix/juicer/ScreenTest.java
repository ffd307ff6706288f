/*
 * Renders one activity off-screen at a fixed 480 by 800 and saves it as a PNG. Native graphics
 * mode makes drawing produce real pixels. The language is written to preferences and applied as
 * resource qualifiers before the activity is built, and the requested tab is selected on the pager
 * when one exists. The main looper is then idled, and the decor view is measured, laid out and
 * drawn into a bitmap.
 */
package za.co.tornerix.juicer;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts an activity (system property "activity", ManagerActivity by default; "tab" picks a tab,
 * "lang" the language) and writes a PNG of its screen to target/screen-NAME[-TAB][-LANG].png. The
 * README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenTest {

    @Test
    public void activityDrawsItsScreen() throws Exception {
        String name = System.getProperty("activity", "ManagerActivity");
        String tab = System.getProperty("tab", "0"), lang = System.getProperty("lang", "en");
        // Class.forName throws if no such class exists, and asSubclass throws ClassCastException
        // for a class that is not an Activity. Either way the test fails.
        Class<? extends Activity> type = Class.forName("za.co.tornerix.juicer." + name).asSubclass(Activity.class);
        // Both the language preference and the qualifiers are set before the activity is built, so
        // they are already in place while it is created.
        TestSupport.prefs().edit().putString("lang", lang).apply();
        RuntimeEnvironment.setQualifiers(lang);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // Only screens with a view pager use the tab property; on others it is ignored.
        if (activity.findViewById(R.id.view_pager) != null) {
            ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(Integer.parseInt(tab));
        }
        // Runs the work still queued on the main thread, such as the tab change, before drawing.
        ShadowLooper.idleMainLooper();
        // For example, tab "2" with lang "de" gives ManagerActivity-2-de, while the defaults "0"
        // and "en" add nothing.
        name += (tab.equals("0") ? "" : "-" + tab) + (lang.equals("en") ? "" : "-" + lang);
        View root = activity.getWindow().getDecorView();
        // The view is measured and laid out by hand at exactly 480 by 800, so its drawing fills
        // the bitmap below, which has the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. FileOutputStream throws if the target
        // directory does not exist.
        File png = new File("target/screen-" + name + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + name + " written to " + png);
        assertTrue(png.length() > 0);
    }
}
