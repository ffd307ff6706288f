/*
 * Covers sign-up through Robolectric activities built one by one. A till with no company opens
 * WelcomeActivity, Welcome opens BusinessInfo, and each result is handed back by hand with
 * receiveResult so the flow continues in the earlier activity. Other tests cover Welcome's and
 * BusinessInfo's validation toasts, cloning a business from a scanned sync string, the fallback to
 * the other scanner, the language toggle, and a till adding a customer outlet through Welcome in
 * partner mode.
 */
package za.co.tornerix.juicer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.tornerix.juicer.PosTest.answer;
import static za.co.tornerix.juicer.PosTest.shown;
import static za.co.tornerix.juicer.TestSupport.*;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Sign-up: the till hands a new device to Welcome and BusinessInfo, and a new customer to Welcome. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @Before
    public void device() {
        // Before each test it grants storage, camera and coarse location permissions and marks
        // external storage as mounted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static void fill(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The till of a device with no company yet hands over to Welcome. */
    private static POSActivity newDevice() {
        return Robolectric.buildActivity(POSActivity.class).setup().get();
    }

    /**
     * Checks that the intent really targets WelcomeActivity before building one from it.
     */
    private static WelcomeActivity welcome(Intent intent) {
        assertEquals(WelcomeActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
    }

    private static BusinessInfo businessInfo(Intent intent, String name, int type, int province) {
        // Builds a new BusinessInfo each call, so one intent can be reused for several checks.
        BusinessInfo info = Robolectric.buildActivity(BusinessInfo.class, intent).setup().get();
        fill(info, R.id.company_name, name);
        fill(info, R.id.user_address_street, "1 Main Rd");
        fill(info, R.id.user_address_suburb, "Observatory");
        fill(info, R.id.user_address_city, "Cape Town");
        ((Spinner) info.findViewById(R.id.client_type)).setSelection(type);
        ((Spinner) info.findViewById(R.id.user_address_province_spinner)).setSelection(province);
        // Runs the spinner selection callbacks before finish is tapped.
        idle();
        info.findViewById(R.id.fab_finish).performClick();
        idle();
        return info;
    }

    @Test
    public void newDeviceRegistersItsCompany() throws Exception {
        POSActivity pos = newDevice();
        Intent toWelcome = started(pos);
        WelcomeActivity welcome = welcome(toWelcome);
        // A new device starts with an admin teller in ubin.dat whose stored password is the
        // decimal hashCode of "2486".
        User admin = (User) StaticMethods.readJsonList(file("ubin.dat"), User.class).get(0);
        assertEquals(Integer.toString("2486".hashCode()), admin.getPassword());
        fill(welcome, R.id.user_name, "Bob");
        fill(welcome, R.id.user_contact, "+27 82 123 4567");
        welcome.findViewById(R.id.fab_done).performClick();
        // The company code is set as soon as done is tapped, before BusinessInfo opens.
        assertEquals("21308ccd", prefs().getString("company_code", ""));
        Intent toInfo = started(welcome);
        // Type position 2 is read back below as "Spaza", and province position 9 passes the check.
        BusinessInfo info = businessInfo(toInfo, "Acme", 2, 9);
        assertTrue(info.isFinishing());
        assertEquals("Acme-21308ccd", prefs().getString("userID", ""));
        assertEquals("Spaza", prefs().getString("client_type", ""));
        // Returns BusinessInfo's OK to Welcome, which then finishes with OK itself.
        shadowOf(welcome).receiveResult(toInfo, Activity.RESULT_OK, null);
        assertTrue(welcome.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
        shadowOf(pos).receiveResult(toWelcome, Activity.RESULT_OK, null);
        // Handing Welcome's OK back to the till leads to its "Locked" dialog.
        waitFor(() -> shown("Locked") != null);
    }

    @Test
    public void registrationRefusesAShortNameOrNumber() {
        WelcomeActivity welcome = welcome(started(newDevice()));
        // A three-letter name with a valid number fails only on the name.
        fill(welcome, R.id.user_name, "Bo");
        fill(welcome, R.id.user_contact, "0821234567");
        welcome.findViewById(R.id.fab_done).performClick();
        assertEquals(welcome.getString(R.string.name_too_short), toast());
        fill(welcome, R.id.user_name, "Bob");
        // This number, one digit short, gives the contact error, while the number with letters
        // below gives the number error.
        fill(welcome, R.id.user_contact, "+27 82 123 456");
        welcome.findViewById(R.id.fab_done).performClick();
        assertEquals(welcome.getString(R.string.invalid_contact), toast());
        fill(welcome, R.id.user_contact, "08212345ab");
        welcome.findViewById(R.id.fab_done).performClick();
        assertEquals(welcome.getString(R.string.invalid_number), toast());
    }

    @Test
    public void businessInfoChecksEachField() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BusinessInfo.class);
        // Position 0 of either spinner counts as unselected, which gives the select-type and
        // select-province toasts.
        businessInfo(intent, "Acme", 0, 9);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.please_select_business_type), toast());
        businessInfo(intent, "Acme", 2, 0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.please_select_province), toast());
        // A one-letter company name is refused.
        businessInfo(intent, "A", 2, 9);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.invalid_company_name), toast());
        // Type position 8 asks for a password before going on; with "1111" it shows a toast and
        // stays open.
        BusinessInfo partner = businessInfo(intent, "Acme", 8, 9);
        answer(shown(partner.getString(R.string.input_password)), "1111");
        assertEquals("Please Call Us For Partnerships", toast());
        assertTrue(!partner.isFinishing());
        android.widget.AutoCompleteTextView city = partner.findViewById(R.id.user_address_city);
        city.setText("Nelspruit");
        // Choosing the first suggestion for "Nelspruit" moves the province spinner to position 6.
        city.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals(6, ((Spinner) partner.findViewById(R.id.user_address_province_spinner)).getSelectedItemPosition());
    }

    @Test
    public void cloneTakesTheScannedBusinessAndTellers() throws Exception {
        // With scanner_default set, the clone button opens BarcodeCaptureActivity instead of the
        // other scanner.
        prefs().edit().putBoolean("scanner_default", true).apply();
        WelcomeActivity welcome = welcome(started(newDevice()));
        welcome.findViewById(R.id.clone_button).performClick();
        Intent scan = started(welcome);
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.getComponent().getClassName());
        // "sync>c0de" carries only the code, so it is refused with a retry toast.
        shadowOf(welcome).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "sync>c0de"));
        assertEquals("Scanned Incorrectly, Please Try Again", toast());
        User owner = new User("Owner", "1111");
        owner.setLevel(0);
        shadowOf(welcome).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "sync>c0de>" + owner.toSyncString() + "#Rep&260&#>Spaza>Acme>1 Main Rd>"));
        // The clone takes effect only after the warning dialog is confirmed.
        tap(shown(welcome.getString(R.string.warning)), R.id.dialog_positive_button);
        assertEquals(welcome.getString(R.string.sync_success), toast());
        // The cloned identity is the scanned name joined to the scanned code.
        assertEquals("Acme-c0de", prefs().getString("userID", ""));
        assertEquals("c0de", prefs().getString("company_code", ""));
        waitFor(welcome::isFinishing);
        User cloned = (User) StaticMethods.readJsonList(file("ubin.dat"), User.class).get(0);
        assertEquals("Owner", cloned.getName());
        // The owner's password arrives as it was stored, not hashed again.
        assertEquals(owner.getPassword(), cloned.getPassword());
        assertEquals(2, StaticMethods.readJsonList(file("ubin.dat"), User.class).size());
    }

    @Test
    public void emptyScanOffersTheOtherScanner() {
        prefs().edit().putBoolean("scanner_default", true).apply();
        WelcomeActivity welcome = welcome(started(newDevice()));
        welcome.findViewById(R.id.clone_button).performClick();
        // Cancelling the scan brings up the scanning-problems list.
        shadowOf(welcome).receiveResult(started(welcome), Activity.RESULT_CANCELED, null);
        // Item 1 of that list switches to QrCodeScannerActivity.
        tapItem((ListView) shown(welcome.getString(R.string.scanning_problems)).findViewById(R.id.dialog_listview), 1);
        assertEquals(QrCodeScannerActivity.class.getName(), started(welcome).getComponent().getClassName());
    }

    @Test
    public void languageButtonSwitchesToXhosaAndBack() {
        WelcomeActivity welcome = welcome(started(newDevice()));
        welcome.findViewById(R.id.fab_lang).performClick();
        assertEquals("xh", prefs().getString("lang", ""));
        // Calling the click handler directly with a null view toggles the language back.
        welcome.languageFab(null);
        assertEquals("en", prefs().getString("lang", ""));
    }

    @Test
    public void newCustomerJoinsTheTillsOutlets() throws Exception {
        POSActivity pos = PosTest.unlockedTill();
        pos.findViewById(R.id.fab_manual_price).performClick();
        // The negative button of the outlet picker starts Welcome to add a customer.
        tap(shown("Select Outlet"), R.id.dialog_negative_button);
        Intent toWelcome = started(pos);
        // EXTRA_PARTNER makes Welcome register a customer and hide the clone option.
        assertTrue(toWelcome.getBooleanExtra("EXTRA_PARTNER", false));
        WelcomeActivity welcome = welcome(toWelcome);
        assertEquals(android.view.View.GONE, welcome.findViewById(R.id.clone_button).getVisibility());
        fill(welcome, R.id.user_name, "Spaza Sue");
        fill(welcome, R.id.user_contact, "0831112222");
        welcome.findViewById(R.id.fab_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
        // The customer gets its own partner code, and the till's company code stays as it was.
        assertTrue(!prefs().getString("company_code", "").equals(prefs().getString("partner_company_code", "")));
        shadowOf(pos).receiveResult(toWelcome, Activity.RESULT_OK, shadowOf(welcome).getResultIntent());
        pos.findViewById(R.id.fab_manual_price).performClick();
        // After the result, the picker lists the till's outlet and the new customer.
        assertEquals(2, ((ListView) shown("Select Outlet").findViewById(R.id.dialog_listview)).getAdapter().getCount());
        PosTest.settled(pos);
        // The customer is the second entry in outlets.json and carries the partner code as its
        // code.
        Business customer = (Business) StaticMethods.readJsonList(file("outlets.json"), Business.class).get(1);
        assertEquals("Spaza Sue", customer.getName());
        assertEquals(prefs().getString("partner_company_code", ""), customer.getCode());
    }
}
