/*
 * Gives the Robolectric tests shared access to the app's "app_storage" prefs and files directory,
 * company identities with or without a backend registration, and ways to run or wait on the main
 * looper. waitFor is the only helper that lets real time pass, so it is what tests use when a
 * reply comes from the server on another thread. dialog, toast, started and tapItem run the looper
 * first, so they see what the previous click posted.
 */
package za.co.tornerix.juicer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Helpers the job tests share: prefs, files, waiting on the backend, tapping dialogs. */
final class TestSupport {

    private TestSupport() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("app_storage", Context.MODE_PRIVATE);
    }

    /** A company the backend has not seen yet: prefs as registration leaves them. */
    static String company(String name) {
        // The hex of nanoTime gives each call a fresh code, so earlier registrations on the server
        // never match.
        String code = Long.toHexString(System.nanoTime());
        // Only sets the prefs and sends nothing, so the backend answers this userID with "9" until
        // the app registers it.
        prefs().edit().putString("company_name", name).putString("company_code", code)
                .putString("sales_code", code).putString("userID", name + "-" + code).apply();
        return name + "-" + code;
    }

    /** A company the backend already knows, so a tab's first reply is its only one. */
    static String registered(String name) {
        String user = company(name);
        String code = prefs().getString("company_code", "");
        // A "new" record with an empty referral code, so backend outlets() never lists this
        // company under another. Its reply is "1" the first time and "UAE" after that.
        StaticMethods.sendPost(StaticMethods.serverUrl, "new&" + user + "&" + name + "&" + code + "&none&x&Bob&0821234567&Spaza&");
        return user;
    }

    static File file(String name) {
        return new File(app().getFilesDir(), name);
    }

    static void write(String name, String text) {
        StaticMethods.writeToFile(text, file(name));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock moving on, until the condition holds (replies come on other threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Has a wall-clock limit of 15000 ms, and runs out with a failure rather than a hang.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Moves the looper clock 50 ms and runs what is due, so delayed posts fire even though
            // the paused looper stands still.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            // The real sleep gives the threads that talk to the server time to reply and post.
            Thread.sleep(50);
        }
        fail("condition not met in time");
    }

    static Dialog dialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static void type(Dialog dialog, String input) {
        ((TextView) dialog.findViewById(R.id.dialog_input)).setText(input);
    }

    static void tapItem(ListView list, int position) {
        idle();
        // Builds row views from the adapter because no layout pass has made them, then clicks with
        // that row's position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    static String toast() {
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    static Intent started(Activity activity) {
        idle();
        // Takes the next started intent off the activity's queue, so calling it twice returns the
        // next intent, or null when there is none.
        return shadowOf(activity).getNextStartedActivity();
    }
}
