/*
 * Holds the shared till harness and the tests of a teller's daily jobs: unlocking, adding tellers,
 * selling by scan, search, manual price and outlet, slip edits, cash and card payment, cash up,
 * restock, refund, repack and lookup. openTill writes the company, owner, stock and one outlet,
 * builds the POSActivity through the static controller and waits until the lock dialog shows and
 * background work has ended. The other helpers find dialogs by title, type and tap, feed scanner
 * results and drawer items, and read the slip and its labels. The other till test classes import
 * these helpers statically and share the same controller.
 */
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
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The till's jobs, from its start, as a teller uses them, with the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PosTest {

    /**
     * This is the last till that was built, kept static so other test classes can recreate, pause
     * or resume it.
     */
    static org.robolectric.android.controller.ActivityController<POSActivity> till;

    static POSActivity openTill() throws Exception {
        // Ceres with 4 units and Liqui with 9 is the default stock that the other tests' numbers
        // start from.
        return openTill(TabsTest.product("60011", "Ceres", 4), TabsTest.product("60012", "Liqui", 9));
    }

    /** A registered shop with an owner (PIN 1111), its stock and one outlet; the till opened. */
    static POSActivity openTill(Product... stock) throws Exception {
        // The grants are given up front so no permission dialog appears during start-up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The company is only written when none exists yet, so a test that set one up first keeps
        // it.
        if (!prefs().contains("userID")) {
            company("Shop");
        }
        // The owner is only written when the user file is missing, so a test that saved "[]"
        // starts with no users.
        if (!file("ubin.dat").exists()) {
            User owner = new User("Owner", "1111");
            owner.setLevel(0);
            List<Object> users = new ArrayList<>();
            users.add(owner);
            StaticMethods.cloneJsonList(file("ubin.dat"), users, "test");
        }
        // The stock file is rewritten on every call, so a second openTill in the same test starts
        // again from the given stock.
        TabsTest.saveStock("stock.json", stock);
        Business outlet = new Business();
        outlet.setCode("out1");
        outlet.setName("Corner Shop");
        List<Object> outlets = new ArrayList<>();
        outlets.add(outlet);
        // There is always exactly one outlet, "out1" named Corner Shop, which the outlet pickers
        // offer as row 0.
        StaticMethods.cloneJsonList(file("outlets.json"), outlets, "test");
        till = Robolectric.buildActivity(POSActivity.class).setup();
        POSActivity pos = till.get();
        // The lock dialog must be showing and no progress dialog open before the till counts as
        // ready.
        waitFor(() -> shown("Locked") != null && !busy());
        // the start-up exchange with the backend is over before the teller acts
        settled(pos);
        return pos;
    }

    /** Waits until the till's background saves and server exchanges are over, so its files are whole. */
    static void settled(POSActivity pos) throws Exception {
        // This reads the till's private counter of running background jobs by reflection.
        waitFor(() -> (int) ReflectionHelpers.getField(pos, "threads") == 0);
    }

    /** True while a progress dialog (loading, saving) shows. */
    static boolean busy() {
        // Only a ProgressDialog that is still showing counts, so a dismissed one does not block
        // the wait.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof android.app.ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** The showing dialog with this title, newest first, or null. */
    static Dialog shown(String title) {
        // The list is copied so it can be walked backwards without touching the shadow's own list.
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            TextView view = dialog.findViewById(R.id.dialog_title);
            // Titles are matched by prefix, so "Total" matches "Total: R 12.50". Dialogs without a
            // title view, or no longer showing, are skipped.
            if (dialog.isShowing() && view != null && view.getText().toString().startsWith(title)) {
                return dialog;
            }
        }
        return null;
    }

    /** The titles of the dialogs showing, for failure messages. */
    static String showing() {
        StringBuilder titles = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView view = dialog.findViewById(R.id.dialog_title);
            if (dialog.isShowing()) {
                // A showing dialog without a title view is listed by its class name.
                titles.append('[').append(view == null ? dialog.getClass().getSimpleName() : view.getText()).append(']');
            }
        }
        return titles.toString();
    }

    static void unlock(String pin) {
        Dialog lock = shown("Locked");
        // The message lists the open dialogs in case the lock is missing.
        assertTrue(showing(), lock != null);
        // After a wrong PIN the lock stays open, and the next call finds it again.
        type(lock, pin);
        tap(lock, R.id.dialog_positive_button);
    }

    static void answer(Dialog dialog, String input) {
        // This types into the dialog's input and confirms, which is the pattern for every prompt.
        type(dialog, input);
        tap(dialog, R.id.dialog_positive_button);
    }

    static String label(POSActivity pos, int id) {
        return ((TextView) pos.findViewById(id)).getText().toString();
    }

    /**
     * The count comes from the slip adapter, so a repeated product that merges into one line
     * counts once.
     */
    static int slipLines(POSActivity pos) {
        return ((ListView) pos.findViewById(R.id.slip_list_view)).getAdapter().getCount();
    }

    /** A scan of the barcode returned by the scanner the till started. */
    static void scanned(POSActivity pos, String barcode) {
        // The caller must already have made the till start the scanner, because the last started
        // intent is taken.
        Intent scan = started(pos);
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The barcode is returned as the scanner's RESULT_OK with the SCAN_RESULT extra.
        shadowOf(pos).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", barcode));
        idle();
    }

    /** Scans the barcode onto the slip, choosing the outlet and a batch number on the way. */
    static void sell(POSActivity pos, String barcode) {
        pos.findViewById(R.id.button_scanned_item).performClick();
        scanned(pos, barcode);
        // The outlet and batch prompts are only answered when they appear. The first outlet is
        // always chosen and the batch is always "B7".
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
        // A PIN that matches no teller leaves the lock in place.
        unlock("9999");
        assertTrue(shown("Locked") != null);
        unlock("1111");
        assertEquals(null, shown("Locked"));
        // The header joins the company name and the unlocked teller.
        assertEquals("Shop: Owner", label(pos, R.id.company_name_text_view));
    }

    @Test
    public void ownerAddsASupervisorWithAConfirmedPin() throws Exception {
        POSActivity pos = unlockedTill();
        ((android.support.design.widget.NavigationView) pos.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_add_teller, 0);
        // The same dialog title is asked twice, first for the name and then for the PIN.
        answer(shown("Add Supervisor"), "Sam");
        answer(shown("Add Supervisor"), "2222");
        // A mismatched confirmation gives a toast and another confirmation prompt, not a fresh
        // start.
        answer(dialog(), "3333");
        assertEquals(pos.getString(R.string.password_incorrect), toast());
        answer(dialog(), "2222");
        assertEquals(pos.getString(R.string.thank_you), toast());
        waitFor(() -> StaticMethods.readFromFile(file("ubin.dat")).contains("Sam"));
        // Index 2 is the third record in the user file, which is where the new supervisor lands.
        User sam = (User) StaticMethods.readJsonList(file("ubin.dat"), User.class).get(2);
        // Level 1 marks a supervisor and level 0 the owner.
        assertEquals(1, sam.getLevel());
        // The PIN is stored as its String.hashCode() written in decimal, not as the digits typed.
        assertEquals(Integer.toString("2222".hashCode()), sam.getPassword());
    }

    @Test
    public void supervisorsPinOpensAddTellerInPlaceOfThePinPrompt() throws Exception {
        POSActivity pos = openTill();
        // 1234 unlocks as a teller without supervisor rights.
        unlock("1234");
        drawer(pos, R.id.nav_add_teller);
        answer(shown(pos.getString(R.string.input_password)), "1111");
        // The owner's PIN goes straight to Add Supervisor, and the PIN prompt closes without
        // asking again.
        assertTrue(shown("Add Supervisor") != null);
        assertEquals(null, shown(pos.getString(R.string.input_password)));
    }

    @Test
    public void firstTellersAreTheOwnerThenASupervisor() throws Exception {
        // An empty user list makes the till ask for an owner before anyone else.
        write("ubin.dat", "[]");
        POSActivity pos = openTill();
        unlock("1234");
        ((android.support.design.widget.NavigationView) pos.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_add_teller, 0);
        // With no users, the first teller added is offered as an owner.
        answer(shown("Add Owner"), "Olga");
        answer(dialog(), "1111");
        answer(dialog(), "1111");
        answer(shown("Add Supervisor"), "Sam");
        answer(dialog(), "2222");
        answer(dialog(), "2222");
        waitFor(() -> StaticMethods.readFromFile(file("ubin.dat")).contains("Sam"));
        List<Object> users = StaticMethods.readJsonList(file("ubin.dat"), User.class);
        // The owner is stored at index 1 with level 0, and the supervisor at index 2 with level 1.
        assertEquals("Olga", ((User) users.get(1)).getName());
        assertEquals(0, ((User) users.get(1)).getLevel());
        assertEquals(1, ((User) users.get(2)).getLevel());
    }

    @Test
    public void scannedProductGoesOnTheSlipForTheChosenOutlet() throws Exception {
        POSActivity pos = unlockedTill();
        sell(pos, "60011");
        assertEquals(1, slipLines(pos));
        // One Ceres gives R 12.50 for the chosen outlet.
        assertEquals("[SALE] Corner Shop > Total: R 12.50", label(pos, R.id.button_total));
        sell(pos, "60011");
        // A second scan of the same code adds to the existing line, so the total doubles to R
        // 25.00.
        assertEquals(1, slipLines(pos));
        assertEquals("[SALE] Corner Shop > Total: R 25.00", label(pos, R.id.button_total));
    }

    @Test
    public void cashSaleGivesChangeAndIsRecorded() throws Exception {
        POSActivity pos = unlockedTill();
        sell(pos, "60011");
        pos.findViewById(R.id.pay_cash_button).performClick();
        answer(shown("Total"), "10");
        // Paying 10 against 12.50 is short by 2.50, shown as a negative amount, and the sale stays
        // open.
        assertEquals("Short by: -R 2.50", text(shown(pos.getString(R.string.short_changed)), R.id.dialog_info_text));
        pos.findViewById(R.id.pay_cash_button).performClick();
        answer(shown("Total"), "20");
        // Paying 20 gives 20 − 12.50 = 7.50 change, and the sale closes the till.
        assertEquals("Change: R 7.50", text(shown(pos.getString(R.string.change_noun)), R.id.dialog_info_text));
        waitFor(pos::isFinishing);
        SalesList sales = (SalesList) StaticMethods.jsonReadObject(file("sales.json"), SalesList.class);
        assertEquals(12.5, sales.getProductSaleList().get(0).getTotalSales(), 0.001);
        Product sold = (Product) StaticMethods.readJsonList(file("stock.json"), Product.class).get(0);
        // Ceres goes from 4 to 3 in the saved stock.
        assertEquals(3.0, sold.getStock(), 0.001);
    }

    @Test
    public void partUnitSaleIsRecordedInCents() throws Exception {
        // The first full sale is made so a later sale adds to an existing sales record.
        POSActivity first = unlockedTill();
        sell(first, "60011");
        first.findViewById(R.id.pay_cash_button).performClick();
        answer(shown("Total"), "20");
        waitFor(first::isFinishing);
        // A second till is opened, and its stock is rewritten to 4 again.
        POSActivity pos = unlockedTill();
        sell(pos, "60011");
        tapSlipLine(pos);
        // The negative button on the slip line's dialog asks for the number of units.
        tap(dialog(), R.id.dialog_negative_button);
        answer(dialog(), "0.333");
        pos.findViewById(R.id.pay_cash_button).performClick();
        answer(shown("Total"), "20");
        waitFor(pos::isFinishing);
        SalesList sales = (SalesList) StaticMethods.jsonReadObject(file("sales.json"), SalesList.class);
        // The second sale is 0.333 × 12.50 = 4.1625 and is kept as 4.16, so the record totals
        // 12.50 + 4.16 = 16.66.
        assertEquals(16.66, sales.getProductSaleList().get(0).getTotalSales(), 0.0001);
    }

    static ListView list(Dialog dialog) {
        return (ListView) dialog.findViewById(R.id.dialog_listview);
    }

    private static void tapSlipLine(POSActivity pos) {
        tapItem((ListView) pos.findViewById(R.id.slip_list_view), 0);
    }

    @Test
    public void searchListSellsTheTappedProduct() throws Exception {
        POSActivity pos = unlockedTill();
        pos.findViewById(R.id.fab_search).performClick();
        final Dialog sell = shown(pos.getString(R.string.sell));
        // The list fills in the background, so the test waits for both products.
        waitFor(() -> list(sell).getAdapter().getCount() == 2);
        ((TextView) sell.findViewById(R.id.dialog_search_text)).setText("ab");
        tap(sell, R.id.dialog_negative_button);
        // A two-letter search is too short and gives a toast.
        assertEquals("Not Enough to Search", toast());
        ((TextView) sell.findViewById(R.id.dialog_search_text)).setText("");
        // Clearing the search shows the full list again before the second row is tapped.
        tapItem(list(sell), 1);
        tapItem(list(shown("Select Outlet")), 0);
        answer(shown("Batch Number"), "B7");
        assertEquals(1, slipLines(pos));
        assertEquals("[SALE] Corner Shop > Total: R 12.50", label(pos, R.id.button_total));
    }

    @Test
    public void chosenOutletShowsItsStockToSellFrom() throws Exception {
        // The outlet's own stock is saved under its prefix, "out1_".
        TabsTest.saveStock("out1_stock.json", TabsTest.product("60012", "Liqui", 3));
        POSActivity pos = unlockedTill();
        pos.findViewById(R.id.fab_manual_price).performClick();
        tapItem(list(shown("Select Outlet")), 0);
        // Choosing the outlet stores that outlet's prefix for later file names.
        assertEquals("out1_", prefs().getString("outlet_prefix", ""));
        Dialog profile = shown("Corner Shop");
        // The outlet's profile lists the one product saved for it, not the till's main stock.
        assertEquals(1, list(profile).getAdapter().getCount());
        tapItem(list(profile), 0);
        answer(shown("Batch Number"), "B7");
        assertEquals(1, slipLines(pos));
    }

    @Test
    public void manualPriceSellsACustomItem() throws Exception {
        POSActivity pos = unlockedTill();
        pos.manualButton(null);
        tap(shown(pos.getString(R.string.choose)), R.id.dialog_positive_button);
        // An empty price is refused with a toast, and the custom item is dropped.
        answer(shown(pos.getString(R.string.price)), "");
        assertEquals(pos.getString(R.string.invalid_number), toast());
        pos.manualButton(null);
        tap(shown(pos.getString(R.string.choose)), R.id.dialog_positive_button);
        answer(shown(pos.getString(R.string.price)), "30");
        tapItem(list(shown("Select Outlet")), 0);
        answer(shown("Batch Number"), "B7");
        assertEquals(1, slipLines(pos));
        assertTrue(label(pos, R.id.button_total).endsWith("Total: R 30.00"));
        // The test waits for background saves before it reads deviations.json.
        settled(pos);
        Product custom = (Product) StaticMethods.readJsonList(file("deviations.json"), Product.class).get(0);
        // The custom item is stored as a product at the price that was entered.
        assertEquals(30.0, custom.getPrice(), 0.001);
    }

    @Test
    public void slipLineUnitsDiscountAndVoid() throws Exception {
        POSActivity pos = unlockedTill();
        sell(pos, "60011");
        tapSlipLine(pos);
        tap(dialog(), R.id.dialog_negative_button);
        // Three units at 12.50 give R 37.50.
        answer(dialog(), "3");
        assertTrue(label(pos, R.id.button_total).endsWith("Total: R 37.50"));
        tapSlipLine(pos);
        tap(dialog(), R.id.dialog_neutral_button);
        // The neutral button opens the discount prompt, and with 10 entered the total reads R
        // 30.00.
        answer(shown(pos.getString(R.string.discount)), "10");
        assertTrue(label(pos, R.id.button_total).endsWith("Total: R 30.00"));
        tapSlipLine(pos);
        // The positive button removes the line.
        tap(dialog(), R.id.dialog_positive_button);
        assertEquals(0, slipLines(pos));
    }

    @Test
    public void slipProductViewOpensRestockAndEdit() throws Exception {
        POSActivity pos = unlockedTill();
        sell(pos, "60011");
        ListView slip = pos.findViewById(R.id.slip_list_view);
        // The long-press listener is called directly with row 0, because the emulated list has no
        // real touch.
        slip.getOnItemLongClickListener().onItemLongClick(slip, null, 0, 0);
        tap(shown("Ceres"), R.id.dialog_positive_button);
        Intent restock = started(pos);
        assertEquals(AddProduct.class.getName(), restock.getComponent().getClassName());
        // The positive button starts the product editor in restock mode.
        assertTrue(restock.getBooleanExtra("EXTRA_RESTOCK", false));
        edited(pos, restock, R.id.quantity_edit, "12");
        slip.getOnItemLongClickListener().onItemLongClick(slip, null, 0, 0);
        tap(shown("Ceres"), R.id.dialog_neutral_button);
        Intent edit = started(pos);
        assertEquals("60011", edit.getStringExtra("EXTRA_CODE"));
        // The neutral button starts a plain edit of the same code.
        assertTrue(!edit.getBooleanExtra("EXTRA_RESTOCK", false));
        // re-priced within ten minutes of the restock, and synced again
        edited(pos, edit, R.id.selling_edit, "14.00");
        pos.onBackPressed();
        waitFor(pos::isFinishing);
        Product ceres = (Product) StaticMethods.readJsonList(file("stock.json"), Product.class).get(0);
        assertEquals(14.0, ceres.getPrice(), 0.001);
        // The price is the edited 14.00, and the stock is 4 + 12 = 16 because the sale on the slip
        // was never paid.
        assertEquals(16.0, ceres.getStock(), 0.001);
    }

    /** Saves the product editor the till started, with one field typed, and waits for the till's sync of it. */
    private static void edited(POSActivity pos, Intent intent, int field, String text) throws Exception {
        // The editor is built from the intent the till started, so it opens the same product in
        // the same mode.
        AddProduct add = Robolectric.buildActivity(AddProduct.class, intent).setup().get();
        waitFor(() -> !busy());
        ((TextView) add.findViewById(field)).setText(text);
        add.findViewById(R.id.fab_confirm).performClick();
        waitFor(add::isFinishing);
        // The sync stamp is read before the result is delivered, so the wait below can see a newer
        // sync.
        long synced = prefs().getLong("last_sync_inv", 0);
        shadowOf(pos).receiveResult(intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        // The editor's result goes back to the till, and the test waits for a new inventory sync
        // and for the till's jobs to end.
        waitFor(() -> prefs().getLong("last_sync_inv", 0) > synced && (int) ReflectionHelpers.getField(pos, "threads") == 0);
    }

    @Test
    public void cardSaleIsRecordedAsCard() throws Exception {
        POSActivity pos = unlockedTill();
        pos.findViewById(R.id.pay_card_button).performClick();
        // Card payment on an empty slip gives a toast only.
        assertEquals("Sale is Empty", toast());
        sell(pos, "60011");
        pos.findViewById(R.id.pay_card_button).performClick();
        tap(shown("Total: R 12.50"), R.id.dialog_neutral_button);
        // The neutral button sends the user to a market search for card apps.
        assertEquals("market://search?q=snapscan zapper", started(pos).getData().toString());
        tap(shown("Total: R 12.50"), R.id.dialog_positive_button);
        // A card sale of the exact total gives R 0.00 change.
        assertEquals("Change: R 0.00", text(shown(pos.getString(R.string.change_noun)), R.id.dialog_info_text));
        waitFor(pos::isFinishing);
        SalesList sales = (SalesList) StaticMethods.jsonReadObject(file("sales.json"), SalesList.class);
        // The line's quantity is booked as card, not cash.
        assertEquals(1.0, sales.getProductSaleList().get(0).getQuantityCard(), 0.001);
    }

    static void drawer(POSActivity pos, int item) {
        ((android.support.design.widget.NavigationView) pos.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(item, 0);
        // The test idles so the menu item's handler and its dialogs run first.
        idle();
    }

    /** This till's sales roll as saved: one cash sale of a Ceres. */
    private static void recordedSale() {
        List<ProductSale> sales = new ArrayList<>();
        Product sold = TabsTest.product("60011", "Ceres", 1);
        // The sale quantity comes from the product's stock, which is set to 1.
        sold.setStock(1);
        sales.add(new ProductSale(sold, false));
        StaticMethods.jsonClone(file("sales.json"), new SalesList(prefs().getString("sales_code", ""), sales));
        // The stored cash total matches the one sale, and the cash-up title shows it.
        prefs().edit().putFloat("cash_pay", 12.5f).apply();
    }

    /** Taps the button labelled with the string, as the till's action row does. */
    static void action(POSActivity pos, int label) {
        // The till chooses the action from the button's text, so a new button with that text is
        // enough.
        Button button = new Button(pos);
        button.setText(label);
        pos.scanButtonClick(button);
        idle();
    }

    @Test
    public void cashUpShowsTheSalesAndItsSummary() throws Exception {
        company("Shop");
        recordedSale();
        POSActivity pos = unlockedTill();
        drawer(pos, R.id.nav_cashup);
        Dialog cashUp = shown(pos.getString(R.string.cash_up));
        assertEquals("Cash up (R 12.50)", text(cashUp, R.id.dialog_title));
        assertEquals(1, list(cashUp).getAdapter().getCount());
        // The test waits for the sales sync before closing the cash up.
        waitFor(() -> prefs().getLong("last_sync_sales", 0) > 0);
        tap(cashUp, R.id.dialog_positive_button);
        // The summary opens with the total of the one recorded sale.
        assertTrue(text(shown(pos.getString(R.string.sales_summary)), R.id.dialog_info_text).startsWith("Total sales :R 12.50"));
    }

    @Test
    public void cashUpNeedsASupervisorPin() throws Exception {
        POSActivity pos = openTill();
        unlock("1234");
        drawer(pos, R.id.nav_cashup);
        // The dialog comes back after each failed PIN: first after "not a supervisor", then after
        // "wrong PIN".
        answer(dialog(), "1234");
        assertEquals(pos.getString(R.string.warning_not_super), toast());
        answer(dialog(), "9999");
        assertEquals(pos.getString(R.string.password_incorrect), toast());
        answer(dialog(), "1111");
        assertTrue(shown(pos.getString(R.string.cash_up)) != null);
    }

    @Test
    public void closingTheTillWritesTheDaysCsv() throws Exception {
        company("Shop");
        recordedSale();
        POSActivity pos = unlockedTill();
        drawer(pos, R.id.nav_cashup);
        tap(shown(pos.getString(R.string.cash_up)), R.id.dialog_positive_button);
        tap(shown(pos.getString(R.string.sales_summary)), R.id.dialog_positive_button);
        String day = "";
        for (java.io.File csv : StaticAndroidMethods.getExternalFilesDir(pos).listFiles(
                (d, n) -> n.startsWith("Sales_") && n.endsWith("_" + prefs().getString("sales_code", "") + ".csv"))) {
            day += StaticMethods.readFromFile(csv);
        }
        assertTrue(day.contains("Ceres"));
        // The default of 1 makes the check fail if the key has been removed and not reset to 0.
        assertEquals(0f, prefs().getFloat("cash_pay", 1f), 0.001f);
        drawer(pos, R.id.nav_cashup);
        // After closing, the next cash up starts at R 0.00.
        assertEquals("Cash up (R 0.00)", text(shown(pos.getString(R.string.cash_up)), R.id.dialog_title));
    }

    @Test
    public void sendingTheReportSharesItThenClearsTheLog() throws Exception {
        company("Shop");
        recordedSale();
        POSActivity pos = unlockedTill();
        drawer(pos, R.id.nav_cashup);
        // The neutral button writes Sales.csv and shares it.
        tap(shown(pos.getString(R.string.cash_up)), R.id.dialog_neutral_button);
        String report = StaticMethods.readFromFile(new java.io.File(StaticAndroidMethods.getExternalFilesDir(pos), "Sales.csv"));
        assertTrue(report.contains("Ceres"));
        // The cash payment label appears exactly once in the report.
        assertEquals(report.indexOf(pos.getString(R.string.cash_payment)), report.lastIndexOf(pos.getString(R.string.cash_payment)));
        Intent chooser = started(pos);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("Sales.csv"));
        // Returning from the chooser brings up the prompt to clear the log.
        shadowOf(pos).receiveResult(chooser, Activity.RESULT_OK, null);
        tap(shown(pos.getString(R.string.clear)), R.id.dialog_positive_button);
        drawer(pos, R.id.nav_cashup);
        // Clearing the log resets the cash up to R 0.00.
        assertEquals("Cash up (R 0.00)", text(shown(pos.getString(R.string.cash_up)), R.id.dialog_title));
    }

    @Test
    public void restockAddsStockAndPutsTheItemOnTheSlip() throws Exception {
        POSActivity pos = unlockedTill();
        action(pos, R.string.restock);
        // The restock dialog is confirmed before the scanner starts.
        tap(shown(pos.getString(R.string.restock)), R.id.dialog_positive_button);
        scanned(pos, "60011");
        Intent restock = started(pos);
        assertTrue(restock.getBooleanExtra("EXTRA_RESTOCK", false));
        AddProduct add = Robolectric.buildActivity(AddProduct.class, restock).setup().get();
        waitFor(() -> !busy());
        ((TextView) add.findViewById(R.id.quantity_edit)).setText("5");
        add.findViewById(R.id.fab_confirm).performClick();
        waitFor(add::isFinishing);
        Product restocked = (Product) StaticMethods.readJsonList(file("stock.json"), Product.class).get(0);
        // The editor itself saves the stock, 4 + 5 = 9, before the till sees the result.
        assertEquals(9.0, restocked.getStock(), 0.001);
        // Once the result is delivered, the till puts the restocked item on the slip through the
        // usual outlet and batch prompts.
        shadowOf(pos).receiveResult(restock, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        waitFor(() -> shown("Select Outlet") != null);
        tapItem(list(shown("Select Outlet")), 0);
        answer(shown("Batch Number"), "B7");
        assertEquals(1, slipLines(pos));
    }

    private static void refund(POSActivity pos, String count, int damaged) {
        action(pos, R.string.refund);
        tap(shown(pos.getString(R.string.refund)), R.id.dialog_positive_button);
        scanned(pos, "60011");
        // The prompts ask for the count first, then the price.
        answer(shown(pos.getString(R.string.no_items)), count);
        answer(shown(pos.getString(R.string.enter_price)), "12.50");
        // The last choice is made by button: negative books a refund, positive books damage.
        tap(shown(pos.getString(R.string.refund_or_damages)), damaged);
    }

    @Test
    public void refundReturnsStockAndDamageIsBooked() throws Exception {
        POSActivity pos = unlockedTill();
        action(pos, R.string.refund);
        tap(shown(pos.getString(R.string.refund)), R.id.dialog_positive_button);
        scanned(pos, "60011");
        // A count that is not a number is refused with a toast.
        answer(shown(pos.getString(R.string.no_items)), "x");
        assertEquals(pos.getString(R.string.invalid_number), toast());
        refund(pos, "2", R.id.dialog_negative_button);
        // Refunding 2 at the entered price of 12.50 asks the teller to pay back R 12.50.
        assertEquals("Please REFUND R 12.50", text(shown("Refund Issued"), R.id.dialog_info_text));
        refund(pos, "1", R.id.dialog_positive_button);
        assertTrue(shown(pos.getString(R.string.added_to_damages)) != null);
        pos.onBackPressed();
        // Going back closes the till, and closing writes the stock and sales files.
        waitFor(pos::isFinishing);
        Product ceres = (Product) StaticMethods.readJsonList(file("stock.json"), Product.class).get(0);
        assertTrue(ceres.getLogs().toString().contains("refund(2)"));
        // The logs hold refund(2) and damage(-1).
        assertTrue(ceres.getLogs().toString().contains("damage(-1)"));
        SalesList sales = (SalesList) StaticMethods.jsonReadObject(file("sales.json"), SalesList.class);
        // The sales quantity is −2 − 1 = −3, so both the refund and the damage count against
        // sales.
        assertEquals(-3.0, sales.getProductSaleList().get(0).getQuantity(), 0.001);
    }

    @Test
    public void repackBreaksABoxIntoUnits() throws Exception {
        POSActivity pos = unlockedTill();
        action(pos, R.string.repack);
        // The box product is scanned first, then the unit product.
        scanned(pos, "60012");
        tap(shown(pos.getString(R.string.scan_next_item_to_sell)), R.id.dialog_positive_button);
        scanned(pos, "60011");
        answer(shown(pos.getString(R.string.no_items)), "6");
        // Six items per box over 2 boxes gives 12 units.
        answer(shown(pos.getString(R.string.no_boxes)), "2");
        answer(shown(pos.getString(R.string.no_items)), "1");
        assertEquals("Repacked Successfully", toast());
        pos.onBackPressed();
        waitFor(pos::isFinishing);
        List<Object> stock = StaticMethods.readJsonList(file("stock.json"), Product.class);
        Product units = (Product) stock.get(0);
        // Ceres goes from 4 to 4 + 12 = 16.
        assertEquals(16.0, units.getStock(), 0.001);
        // The newest log's cost is spread over 6 units, 8.0 / 6.
        assertEquals(8.0 / 6, units.getLogs().get(units.getLogs().size() - 1).getLogCost(), 0.001);
        // Liqui goes from 9 to 9 − 2 = 7 boxes.
        assertEquals(7.0, ((Product) stock.get(1)).getStock(), 0.001);
    }

    @Test
    public void lookupShowsTheScannedProduct() throws Exception {
        POSActivity pos = unlockedTill();
        action(pos, R.string.search);
        scanned(pos, "60012");
        // A known code opens a dialog titled with the product's name.
        assertTrue(shown("Liqui") != null);
        action(pos, R.string.search);
        scanned(pos, "99999");
        // An unknown code opens the no-product dialog with its not-found text.
        assertEquals(pos.getString(R.string.product_not_found), text(shown(pos.getString(R.string.no_product)), R.id.dialog_info_text));
    }
}
