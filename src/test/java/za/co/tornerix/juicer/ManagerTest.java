/*
 * Robolectric tests of the launcher activity, driven through its drawer menu, its tab buttons and
 * lists, and the dialogs and intents these open. Each test prepares prefs or saved files first and
 * then builds the activity, so onCreate reads that state. Results of started activities are fed
 * back with receiveResult. Backend replies arrive later, so the tests poll with waitFor on list
 * counts, pref timestamps or file existence instead of asserting at once.
 */
package za.co.tornerix.juicer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.tornerix.juicer.TestSupport.*;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The launcher's drawer and its three tabs, run as a user would, with the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ManagerTest {

    private ManagerActivity activity;

    @Before
    public void grant() {
        // Runs before each test. With camera and storage granted, no permission request interrupts
        // the flows.
        shadowOf(RuntimeEnvironment()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    private static android.app.Application RuntimeEnvironment() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    private ManagerActivity start() {
        activity = Robolectric.buildActivity(ManagerActivity.class).setup().get();
        idle();
        return activity;
    }

    private void drawer(int item) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Runs the menu item's action as a tap would, then idles so that posted work runs.
        nav.getMenu().performIdentifierAction(item, 0);
        idle();
    }

    private ListView list(int id) {
        return activity.findViewById(id);
    }

    private void tab(int index) {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(index);
        idle();
    }

    private void refresh(int listId) {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) list(listId).getParent();
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
    }

    @Test
    public void syncCodeShowsAQrAndReKeyingNeedsASupervisor() {
        company("Acme");
        start();
        drawer(R.id.nav_sync);
        Dialog qr = dialog();
        assertEquals("Sync code: " + prefs().getString("company_code", ""), text(qr, R.id.dialog_title));
        assertTrue(((ImageView) qr.findViewById(R.id.nav_bar_icon)).getDrawable() instanceof BitmapDrawable);
        String code = prefs().getString("company_code", "");
        // The positive button asks for a new key. A key typed here by a user who is not a
        // supervisor gets a warning, and the company code stays the same.
        tap(qr, R.id.dialog_positive_button);
        Dialog input = dialog();
        type(input, "Other-123");
        tap(input, R.id.dialog_positive_button);
        assertEquals(activity.getString(R.string.warning_not_super), toast());
        assertEquals(code, prefs().getString("company_code", ""));
        // The sync button's dialogs, positive then neutral, start a scanner, and the test feeds
        // that scan's result back as a sync text.
        activity.findViewById(R.id.fab_sync).performClick();
        tap(dialog(), R.id.dialog_positive_button);
        tap(dialog(), R.id.dialog_neutral_button);
        shadowOf(activity).receiveResult(started(activity), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "sync>9f9f>Owner&130&1#>Spaza>Beta>1 Main Rd>"));
        // The scanned text re-keys the device: company code, company name, and a userID built as
        // name-code.
        assertEquals("9f9f", prefs().getString("company_code", ""));
        assertEquals("Beta", prefs().getString("company_name", ""));
        assertEquals("Beta-9f9f", prefs().getString("userID", ""));
    }

    /** The text of the QR code a dialog shows. */
    private static String qrText(Dialog dialog) throws Exception {
        android.graphics.Bitmap bitmap = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.nav_bar_icon)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // PURE_BARCODE suits this bitmap, which holds only the code with nothing around it.
        return new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
                new com.google.zxing.RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                java.util.Collections.singletonMap(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    @Test
    public void drawersSyncQrCarriesTheTellersToAClone() throws Exception {
        company("Acme");
        User owner = new User("Owner", "1111");
        owner.setLevel(0);
        java.util.List<Object> tellers = new java.util.ArrayList<>();
        tellers.add(owner);
        tellers.add(new User("Tina", "2222"));
        // Two tellers are saved before start, so the sync code built by the drawer includes them.
        StaticMethods.cloneJsonList(file("ubin.dat"), tellers, "test");
        start();
        drawer(R.id.nav_sync);
        String qr = qrText(dialog());
        // The QR text must contain the owner's sync string followed by a '#' and the second
        // teller's entry.
        assertTrue(qr, qr.contains(">" + owner.toSyncString() + "#Tina&"));
        // Deleting the teller file first means the two users found afterwards can only have come
        // from the scanned QR.
        file("ubin.dat").delete();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.clone_button).performClick();
        shadowOf(welcome).receiveResult(started(welcome), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
        // Confirming the clone shows the success toast, and the activity finishes once the users
        // are written.
        tap(dialog(), R.id.dialog_positive_button);
        assertEquals(welcome.getString(R.string.sync_success), toast());
        waitFor(welcome::isFinishing);
        assertEquals(2, StaticMethods.readJsonList(file("ubin.dat"), User.class).size());
    }

    @Test
    public void languageSwitchWhileATabsReplyIsDue() throws Exception {
        registered("LangCo");
        prefs().edit().putString("lat", "-33.9").putString("lon", "18.4").apply();
        ActivityController<ManagerActivity> manager = Robolectric.buildActivity(ManagerActivity.class).setup();
        activity = manager.get();
        drawer(R.id.nav_lang);
        assertEquals("xh", prefs().getString("lang", ""));
        // The language switch happens while the reps and outlets replies are still due. The test
        // waits until both sync times are set before checking that the first tab's title is in the
        // new language.
        waitFor(() -> prefs().getLong("last_sync_repss", 0) > 0 && prefs().getLong("last_sync_outlets", 0) > 0);
        idle();
        assertEquals("Abameli", ((android.support.design.widget.TabLayout) manager.get().findViewById(R.id.tab_layout)).getTabAt(0).getText());
    }

    @Test
    public void scannerSwitchSendsTheNextScanToTheOtherScanner() {
        start();
        drawer(R.id.nav_scanner);
        // Each use of the scanner item toggles between the two scanners. After the second switch,
        // the scan button starts BarcodeCaptureActivity with AutoFocus true.
        assertEquals("Scanner Changed to Zebra", toast());
        tab(2);
        activity.findViewById(R.id.fab_scan_button).performClick();
        assertEquals(QrCodeScannerActivity.class.getName(), started(activity).getComponent().getClassName());
        drawer(R.id.nav_scanner);
        assertEquals("Scanner Changed to Vision", toast());
        activity.findViewById(R.id.fab_scan_button).performClick();
        Intent scan = started(activity);
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertTrue(scan.getBooleanExtra("AutoFocus", false));
    }

    @Test
    public void helpOpensTheGuide() {
        start();
        drawer(R.id.nav_help);
        Intent help = started(activity);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://help.example/guide", help.getDataString());
    }

    @Test
    public void surveyItemStartsTheSurvey() {
        start();
        drawer(R.id.nav_survey);
        Intent survey = started(activity);
        assertEquals(SurveyActivity.class.getName(), survey.getComponent().getClassName());
        // The survey item also stores user_type as "user".
        assertEquals("user", prefs().getString("user_type", ""));
    }

    @Test
    public void backClosesTheDrawerThenAsksAndCloses() {
        start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        activity.toggleNavBar(null);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // Back first closes the open drawer; only a second back asks to close.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        activity.onBackPressed();
        Dialog ask = dialog();
        // In the close dialog, neutral finishes with RESULT_OK, while positive finishes with
        // RESULT_CANCELED, as the next test shows.
        tap(ask, R.id.dialog_neutral_button);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** Lets the drawer's slide run to its end, as frames would. */
    private static void settle(DrawerLayout drawer) {
        // Each pass steps the drawer's scroller and advances the main looper by 20 ms, so 100
        // passes give the slide two seconds of clock time.
        for (int i = 0; i < 100; i++) {
            drawer.computeScroll();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    @Test
    public void backCloseEndsWithCancel() {
        start();
        activity.onBackPressed();
        tap(dialog(), R.id.dialog_positive_button);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void repsListFillsFromTheBackendAndSearches() throws Exception {
        registered("RepCo");
        prefs().edit().putString("lat", "-33.9").putString("lon", "18.4").apply();
        start();
        final ListView reps = list(R.id.rep_list_view);
        // The backend is expected to return one rep. Searching "zzz" filters the list to none, and
        // clearing the search brings the rep back.
        waitFor(() -> reps.getAdapter().getCount() == 1);
        ((EditText) activity.findViewById(R.id.search_rep_text_view)).setText("zzz");
        waitFor(() -> reps.getAdapter().getCount() == 0);
        ((EditText) activity.findViewById(R.id.search_rep_text_view)).setText("");
        waitFor(() -> reps.getAdapter().getCount() == 1);
        long synced = prefs().getLong("last_sync_repss", 0);
        // A pull-to-refresh must move last_sync_repss past the first sync's value.
        refresh(R.id.rep_list_view);
        waitFor(() -> prefs().getLong("last_sync_repss", 0) > synced);
    }

    @Test
    public void repsSavedAtTheLastSyncAreShownAgain() throws Exception {
        registered("RepCo");
        User rep = new User();
        rep.setName("Thandi");
        rep.setId("t1");
        java.util.List<Object> saved = new java.util.ArrayList<>();
        saved.add(rep);
        StaticMethods.cloneJsonList(file("reps.dat"), saved, "test");
        start();
        final ListView reps = list(R.id.rep_list_view);
        // The rep saved in reps.dat plus the one in the backend reply give two rows.
        waitFor(() -> reps.getAdapter().getCount() == 2);
    }

    @Test
    public void repSavedAndInTheNextReplyIsListedOnce() throws Exception {
        String user = registered("RepCo");
        // Registers a second user on the backend directly, so the first activity lists two reps
        // and saves them to reps.dat.
        StaticMethods.sendPost(StaticMethods.serverUrl, "stsu&" + user + "&phone2&0.0&0.0&1&no name&no contact**");
        ActivityController<ManagerActivity> first = Robolectric.buildActivity(ManagerActivity.class).setup();
        activity = first.get();
        waitFor(() -> list(R.id.rep_list_view).getAdapter().getCount() == 2 && file("reps.dat").exists());
        // The first activity is torn down before the second starts. The second then has both the
        // saved reps and the reply, and each rep must be listed only once.
        first.pause().stop().destroy();
        start();
        final ListView reps = list(R.id.rep_list_view);
        final android.widget.TextView status = ((android.view.View) reps.getParent().getParent()).findViewById(R.id.copywrite_text);
        // The status text turning lime green is taken as the sign that the reply has been handled.
        waitFor(() -> status.getCurrentTextColor() == activity.getResources().getColor(R.color.lemon_lime_green));
        assertEquals(2, reps.getAdapter().getCount());
    }

    @Test
    public void repDetailsNavigateToTheRep() throws Exception {
        registered("NavCo");
        prefs().edit().putString("lat", "-33.9").putString("lon", "18.4").apply();
        start();
        final ListView reps = list(R.id.rep_list_view);
        waitFor(() -> reps.getAdapter().getCount() == 1);
        tapItem(reps, 0);
        Dialog details = dialog();
        assertTrue(text(details, R.id.dialog_info_text).startsWith("Cell: "));
        tap(details, R.id.dialog_neutral_button);
        // The neutral button opens a maps link to the lat and lon set above, written with six
        // decimals.
        assertEquals("http://maps.google.com/maps?daddr=-33.900000,18.400000", started(activity).getDataString());
    }

    @Test
    public void shareSendsTheAppByWhatsApp() {
        prefs().edit().putString("company_name", "Acme").apply();
        start();
        activity.findViewById(R.id.fab_share).performClick();
        Dialog numpad = dialog();
        type(numpad, "0821234567");
        tap(numpad, R.id.dialog_positive_button);
        Intent share = started(activity);
        // The typed number loses its leading zero to the country code 27 before it reaches the
        // WhatsApp link.
        assertTrue(share.getDataString(), share.getDataString().startsWith("http://api.whatsapp.com/send?phone=27821234567&text="));
    }

    @Test
    public void repsTabSyncShowsTheQrAndReKeysTheCompany() {
        company("Acme");
        start();
        activity.findViewById(R.id.fab_sync).performClick();
        Dialog qr = dialog();
        assertNotNull(((ImageView) qr.findViewById(R.id.nav_bar_icon)).getDrawable());
        tap(qr, R.id.dialog_positive_button);
        Dialog input = dialog();
        type(input, "Beta-77aa");
        // Unlike the drawer path in the first test, this key is accepted. The asserts show it
        // split at the dash into company name and code, with userID taking the whole key.
        tap(input, R.id.dialog_positive_button);
        assertEquals("77aa", prefs().getString("company_code", ""));
        assertEquals("Beta-77aa", prefs().getString("userID", ""));
        assertEquals("Beta", prefs().getString("company_name", ""));
    }
}
