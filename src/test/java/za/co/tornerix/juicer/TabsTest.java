/*
 * Drives ManagerActivity's Outlets tab (page 1) and Inventory tab (page 2) against the backend,
 * with stock and teller files seeded in the app's files directory. Outlets appear only after
 * another registration names the company as its referrer, so referredOutlet posts raw "new" and
 * "pen" records to the server before a tab opens. Inventory tests hand long-press and scan intents
 * to AddProduct or back as results by hand, because each activity is built separately. Every wait
 * polls, because list adapters fill from replies that arrive on other threads.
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
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The Outlets and Inventory tabs, from the launcher, with the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    /**
     * Set by start and read by list and the tests; each call to start replaces it with a new
     * activity.
     */
    private ManagerActivity activity;

    @Before
    public void grant() {
        // Grants storage and camera permissions before each test, so the manager needs no runtime
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    private void start(int tab) {
        // Builds and fully sets up a new ManagerActivity, then switches its pager to the tab; idle
        // runs the work that the switch posts.
        activity = Robolectric.buildActivity(ManagerActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(tab);
        idle();
    }

    private ListView list(int id) {
        return activity.findViewById(id);
    }

    static Product product(String barcode, String brand, double stock) {
        // Every product shares one description and size and gets price 12.5 and cost 8.0, which
        // later assertions rely on, such as the "R 12.50" price text.
        Product product = new Product(barcode, brand, "Orange juice", "500ml");
        product.setPrice(12.5, "test");
        product.setCost(8.0, "test");
        product.setStock(stock, "test");
        return product;
    }

    static void saveStock(String file, Product... products) {
        // Copies the products into a List<Object>, the list type cloneJsonList takes.
        List<Object> list = new ArrayList<>();
        for (Product product : products) {
            list.add(product);
        }
        StaticMethods.cloneJsonList(file(file), list, "test");
    }

    /** Another device registers a shop with this company's code as its referral code, and reports in. */
    private static String referredOutlet(String company, String name) {
        // The hex of nanoTime gives each outlet a user and code that no earlier test has used.
        String code = Long.toHexString(System.nanoTime());
        String user = name + "-" + code;
        // The fields follow the backend's register order: user, name, code, email, address,
        // contact person, number, type, and referral code last. The referral code is the part of
        // the company's user id after its last '-', so "Distro-1a2b" refers with "1a2b", which is
        // what outlets() matches.
        StaticMethods.sendPost(StaticMethods.serverUrl, "new&" + user + "&" + name + "&" + code
                + "&none&1 Main Rd,Town,Cape Town,Western Cape&Sue&0831112222&Spaza&" + company.substring(company.lastIndexOf('-') + 1));
        // A heartbeat at -30.5, 20.25 gives the outlet a location, the one the navigate test
        // expects in its maps link.
        StaticMethods.sendPost(StaticMethods.serverUrl, "pen&" + user + "&-30.5&20.25&1.32");
        return code;
    }

    private ListView outletsAfterRefresh(String company, String outlet) throws Exception {
        referredOutlet(company, outlet);
        start(1);
        final ListView outlets = list(R.id.outlet_list_view);
        // Exactly one outlet means the list came from the referred registration alone.
        waitFor(() -> outlets.getAdapter().getCount() == 1);
        return outlets;
    }

    @Test
    public void outletsListFillsSearchesAndRefreshes() throws Exception {
        // A registered company gets only its first reply, so the count below cannot change on a
        // later refresh.
        String company = registered("Distro");
        final ListView outlets = outletsAfterRefresh(company, "Corner Shop");
        ((EditText) activity.findViewById(R.id.search_outlet_text_view)).setText("zzz");
        // A search that matches no outlet name must empty the adapter.
        waitFor(() -> outlets.getAdapter().getCount() == 0);
        ((EditText) activity.findViewById(R.id.search_outlet_text_view)).setText("Corner");
        waitFor(() -> outlets.getAdapter().getCount() == 1);
        referredOutlet(company, "Second Shop");
        SwipeRefreshLayout layout = (SwipeRefreshLayout) outlets.getParent();
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
        waitFor(() -> StaticMethods.readJsonList(file("rep_outlets.json"), Business.class).size() == 2);
    }

    @Test
    public void shopThatSignsUpFromTheAppIsItsReferrersOutlet() throws Exception {
        String distro = registered("Distro");
        String code = prefs().getString("company_code", "");
        // Replaces the prefs with a new shop's identity, which overwrites the Distro userID and
        // codes read above.
        String shop = company("Corner Shop");
        prefs().edit().putString("name", "Bob & Sue").putString("contact", "0831112222")
                .putString("client_type", "Spaza").putString("promo_code", code).apply();
        start(1);
        // Polls until the backend stops answering the shop's heartbeat with "9", meaning the
        // Outlets tab registered it.
        waitFor(() -> !StaticMethods.sendPost(StaticMethods.serverUrl, "pen&" + shop + "&0.0&0.0&1.32").startsWith("9"));
        // Puts back the Distro identity so the next start lists Distro's outlets.
        prefs().edit().putString("company_name", "Distro").putString("company_code", code)
                .putString("sales_code", code).putString("userID", distro).apply();
        start(1);
        final ListView outlets = list(R.id.outlet_list_view);
        waitFor(() -> outlets.getAdapter().getCount() == 1);
    }

    @Test
    public void outletProfileShowsItsStockAndNavigates() throws Exception {
        String company = registered("Distro");
        String code = referredOutlet(company, "Corner Shop");
        // The stock file is named with the outlet's prefix, its code plus "_", which is where its
        // profile reads the outlet's stock.
        saveStock(code + "_stock.json", product("60011", "Ceres", 4));
        start(1);
        final ListView outlets = list(R.id.outlet_list_view);
        waitFor(() -> outlets.getAdapter().getCount() == 1);
        tapItem(outlets, 0);
        Dialog profile = dialog();
        // Tapping an outlet stores its prefix in prefs before the profile dialog opens.
        assertEquals(code + "_", prefs().getString("outlet_prefix", ""));
        assertEquals(1, ((ListView) profile.findViewById(R.id.dialog_listview)).getAdapter().getCount());
        tap(profile, R.id.navigate_button);
        // The navigate intent writes the outlet's heartbeat location with six decimals.
        assertEquals("http://maps.google.com/maps?daddr=-30.500000,20.250000", started(activity).getDataString());
    }

    @Test
    public void outletSurveyListsTheOutletsQuestions() throws Exception {
        ListView outlets = outletsAfterRefresh(registered("Distro"), "Corner Shop");
        tapItem(outlets, 0);
        tap(dialog(), R.id.survey_button);
        Dialog survey = dialog();
        assertTrue(text(survey, R.id.dialog_title).startsWith("Outlet feedback\nCorner Shop"));
        // The questionnaire the backend attaches to every outlet yields three list items.
        assertEquals(3, ((ListView) survey.findViewById(R.id.dialog_listview)).getAdapter().getCount());
        assertEquals(1, prefs().getInt("survey_index", -1));
    }

    @Test
    public void backupTellersJoinTheTellersFile() throws Exception {
        List<Object> owner = new ArrayList<>();
        owner.add(new User("Owner", "1111"));
        // ubin.dat holds the owner, and ubin.bkp holds a second teller, Sam, who is missing from
        // it.
        StaticMethods.cloneJsonList(file("ubin.dat"), owner, "test");
        List<Object> backup = new ArrayList<>();
        backup.add(new User("Sam", "2222"));
        StaticMethods.cloneJsonList(file("ubin.bkp"), backup, "test");
        start(2);
        // Opening the Inventory tab adds the backup teller to ubin.dat, and the next assert checks
        // that the owner is kept.
        waitFor(() -> StaticMethods.readFromFile(file("ubin.dat")).contains("Sam"));
        assertTrue(StaticMethods.readFromFile(file("ubin.dat")).contains("Owner"));
    }

    @Test
    public void stockListSearchesAndShowsAProduct() throws Exception {
        saveStock("stock.json", product("60011", "Ceres", 4), product("60012", "Liqui", 9));
        start(2);
        final ListView stock = list(R.id.inventory_list_view);
        waitFor(() -> stock.getAdapter().getCount() == 2);
        ((EditText) activity.findViewById(R.id.search_inventory_text_view)).setText("Liqui");
        // Searching by brand narrows the two products to the Liqui one.
        waitFor(() -> stock.getAdapter().getCount() == 1);
        tapItem(stock, 0);
        assertTrue(text(dialog(), android.R.id.message).contains("Price: R 12.50"));
    }

    @Test
    public void longPressEditsTheProductInTheStock() throws Exception {
        saveStock("stock.json", product("60011", "Ceres", 4));
        start(2);
        final ListView stock = list(R.id.inventory_list_view);
        waitFor(() -> stock.getAdapter().getCount() == 1);
        // Calls the long-press listener directly for row 0; a null view is enough for this
        // listener.
        stock.getOnItemLongClickListener().onItemLongClick(stock, null, 0, 0);
        Intent edit = started(activity);
        assertEquals("60011", edit.getStringExtra("EXTRA_CODE"));
        AddProduct add = Robolectric.buildActivity(AddProduct.class, edit).setup().get();
        // The brand field fills after a delay, so the new values are typed only once the product
        // has loaded.
        waitFor(() -> ((EditText) add.findViewById(R.id.brand_edit)).getText().length() > 0);
        ((EditText) add.findViewById(R.id.selling_edit)).setText("15.00");
        ((EditText) add.findViewById(R.id.cost_edit)).setText("9.00");
        ((EditText) add.findViewById(R.id.quantity_edit)).setText("6");
        add.findViewById(R.id.fab_confirm).performClick();
        waitFor(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // The edit's result is handed back by hand, since AddProduct was built apart from the
        // manager.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        // The list item shows stock 6 only after the manager has handled the result.
        waitFor(() -> ((Product) stock.getAdapter().getItem(0)).getStock() == 6.0);
        Product saved = (Product) StaticMethods.readJsonList(file("stock.json"), Product.class).get(0);
        assertEquals(15.0, saved.getPrice(), 0.001);
        assertEquals(6.0, saved.getStock(), 0.001);
    }

    @Test
    public void partnerEditStocksTheChosenOutletOnly() throws Exception {
        saveStock("stock.json", product("60011", "Ceres", 18));
        // As a partner with prefix "ab12_", the edit goes to that outlet's stock file.
        prefs().edit().putBoolean("isPartner", true).putString("outlet_prefix", "ab12_").apply();
        start(2);
        final ListView stock = list(R.id.inventory_list_view);
        waitFor(() -> stock.getAdapter().getCount() == 1);
        stock.getOnItemLongClickListener().onItemLongClick(stock, null, 0, 0);
        AddProduct add = Robolectric.buildActivity(AddProduct.class, started(activity)).setup().get();
        waitFor(() -> ((EditText) add.findViewById(R.id.brand_edit)).getText().length() > 0);
        ((EditText) add.findViewById(R.id.cost_edit)).setText("8.00");
        ((EditText) add.findViewById(R.id.quantity_edit)).setText("5");
        add.findViewById(R.id.fab_confirm).performClick();
        waitFor(add::isFinishing);
        assertEquals(add.getString(R.string.saved_string), toast());
        // The company's own stock keeps its 18 while the outlet's file gets the new 5.
        assertEquals(18.0, ((Product) StaticMethods.readJsonList(file("stock.json"), Product.class).get(0)).getStock(), 0.001);
        assertEquals(5.0, ((Product) StaticMethods.readJsonList(file("ab12_stock.json"), Product.class).get(0)).getStock(), 0.001);
    }

    @Test
    public void scanFromTheInventoryTabShowsTheScannedProduct() throws Exception {
        saveStock("stock.json", product("60011", "Ceres", 4), product("60012", "Liqui", 9));
        start(2);
        final ListView stock = list(R.id.inventory_list_view);
        waitFor(() -> stock.getAdapter().getCount() == 2);
        activity.findViewById(R.id.fab_scan_button).performClick();
        Intent scan = started(activity);
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.getComponent().getClassName());
        // A cancelled scan must leave the list unfiltered.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals(2, stock.getAdapter().getCount());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "60012"));
        waitFor(() -> stock.getAdapter().getCount() == 1);
        assertEquals("Liqui", ((Product) stock.getAdapter().getItem(0)).getBrand());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "77777"));
        // A barcode that matches no product empties the list instead of keeping the last filter.
        waitFor(() -> stock.getAdapter().getCount() == 0);
    }
}
