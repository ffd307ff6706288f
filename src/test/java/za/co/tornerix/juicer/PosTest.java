package za.co.tornerix.juicer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.tornerix.juicer.TestSupport.*;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The till's jobs, from its start, as a teller uses them, with the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PosTest {

    /** A registered shop with an owner (PIN 1111), two products and one outlet; the till opened. */
    static POSActivity openTill() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        company("Shop");
        User owner = new User("Owner", "1111");
        owner.setLevel(0);
        List<Object> users = new ArrayList<>();
        users.add(owner);
        StaticMethods.cloneJsonList(file("ubin.dat"), users, "test");
        TabsTest.saveStock("stock.json", TabsTest.product("60011", "Ceres", 4), TabsTest.product("60012", "Liqui", 9));
        Business outlet = new Business();
        outlet.setCode("out1");
        outlet.setName("Corner Shop");
        List<Object> outlets = new ArrayList<>();
        outlets.add(outlet);
        StaticMethods.cloneJsonList(file("outlets.json"), outlets, "test");
        POSActivity pos = Robolectric.buildActivity(POSActivity.class).setup().get();
        waitFor(() -> shown("Locked") != null);
        return pos;
    }

    /** The showing dialog with this title, newest first, or null. */
    static Dialog shown(String title) {
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            TextView view = dialog.findViewById(R.id.dialog_title);
            if (dialog.isShowing() && view != null && view.getText().toString().startsWith(title)) {
                return dialog;
            }
        }
        return null;
    }

    static void unlock(String pin) {
        Dialog lock = shown("Locked");
        type(lock, pin);
        tap(lock, R.id.dialog_positive_button);
    }

    static Dialog latest() {
        return dialog();
    }

    static void answer(Dialog dialog, String input) {
        type(dialog, input);
        tap(dialog, R.id.dialog_positive_button);
    }

    static String label(POSActivity pos, int id) {
        return ((TextView) pos.findViewById(id)).getText().toString();
    }

    static int slipLines(POSActivity pos) {
        return ((ListView) pos.findViewById(R.id.slip_list_view)).getAdapter().getCount();
    }

    /** A scan of the barcode returned by the scanner the till started. */
    static void scanned(POSActivity pos, String barcode) {
        Intent scan = started(pos);
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(pos).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", barcode));
        idle();
    }

    /** Scans the barcode onto the slip, choosing the outlet and a batch number on the way. */
    static void sell(POSActivity pos, String barcode) {
        pos.findViewById(R.id.button_scanned_item).performClick();
        scanned(pos, barcode);
        Dialog outlets = shown("Select Outlet");
        if (outlets != null) {
            tapItem((ListView) outlets.findViewById(R.id.dialog_listview), 0);
        }
        Dialog batch = shown("Batch Number");
        if (batch != null) {
            answer(batch, "B7");
        }
    }

    static POSActivity unlockedTill() throws Exception {
        POSActivity pos = openTill();
        unlock("1111");
        return pos;
    }

    @Test
    public void lockScreenTakesTheTellersPinOnly() throws Exception {
        POSActivity pos = openTill();
        unlock("9999");
        assertTrue(shown("Locked") != null);
        unlock("1111");
        assertEquals(null, shown("Locked"));
        assertEquals("Shop: Owner", label(pos, R.id.company_name_text_view));
    }

    @Test
    public void ownerAddsASupervisorWithAConfirmedPin() throws Exception {
        POSActivity pos = unlockedTill();
        ((android.support.design.widget.NavigationView) pos.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_add_teller, 0);
        answer(shown("Add Supervisor"), "Sam");
        answer(shown("Add Supervisor"), "2222");
        answer(latest(), "3333");
        assertEquals(pos.getString(R.string.password_incorrect), toast());
        answer(latest(), "2222");
        assertEquals(pos.getString(R.string.thank_you), toast());
        waitFor(() -> StaticMethods.readFromFile(file("ubin.dat")).contains("Sam"));
        User sam = (User) StaticMethods.readJsonList(file("ubin.dat"), User.class).get(2);
        assertEquals(1, sam.getLevel());
        assertEquals(Integer.toString("2222".hashCode()), sam.getPassword());
    }

    @Test
    public void scannedProductGoesOnTheSlipForTheChosenOutlet() throws Exception {
        POSActivity pos = unlockedTill();
        sell(pos, "60011");
        assertEquals(1, slipLines(pos));
        assertEquals("[SALE] Corner Shop > Total: R 12.50", label(pos, R.id.button_total));
        sell(pos, "60011");
        assertEquals(1, slipLines(pos));
        assertEquals("[SALE] Corner Shop > Total: R 25.00", label(pos, R.id.button_total));
    }

    @Test
    public void cashSaleGivesChangeAndIsRecorded() throws Exception {
        POSActivity pos = unlockedTill();
        sell(pos, "60011");
        pos.findViewById(R.id.pay_cash_button).performClick();
        answer(shown("Total"), "10");
        assertEquals("Short by: -R 2.50", text(shown(pos.getString(R.string.short_changed)), R.id.dialog_info_text));
        pos.findViewById(R.id.pay_cash_button).performClick();
        answer(shown("Total"), "20");
        assertEquals("Change: R 7.50", text(shown(pos.getString(R.string.change_noun)), R.id.dialog_info_text));
        waitFor(pos::isFinishing);
        SalesList sales = (SalesList) StaticMethods.jsonReadObject(file("sales.json"), SalesList.class);
        assertEquals(12.5, sales.getProductSaleList().get(0).getTotalSales(), 0.001);
        Product sold = (Product) StaticMethods.readJsonList(file("stock.json"), Product.class).get(0);
        assertEquals(3.0, sold.getStock(), 0.001);
    }
}
