/*
 * Runs the till (POSActivity) under Robolectric against the backend at StaticMethods.serverUrl and
 * checks the work it does without being asked. At start-up it syncs sales and builds recipe stock,
 * a later sale is synced when it reopens, a heartbeat updates the connection icon, and a company
 * the backend does not know gets registered. Each test seeds prefs and files through TestSupport
 * and PosTest, opens the till, and polls with waitFor because replies arrive on other threads.
 */
package za.co.tornerix.juicer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.tornerix.juicer.PosTest.*;
import static za.co.tornerix.juicer.TestSupport.*;

import android.content.Context;
import android.location.LocationManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** What the till does with the backend (the stand-in) on its own: start-up, heartbeat, registration. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Returns the resource id that the connection icon's drawable was created from, so tests can
     * compare it with R.drawable ids.
     */
    private static int icon(POSActivity pos) {
        return shadowOf(((ImageView) pos.findViewById(R.id.connection_image_view)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startUpLoadsRecipesAndSyncsTheSales() throws Exception {
        company("Shop");
        List<ProductSale> sales = new ArrayList<>();
        Product sold = TabsTest.product("60011", "Ceres", 1);
        sold.setStock(1);
        sales.add(new ProductSale(sold, false));
        // Leaves an unsynced sale of one Ceres in sales.json, under the company's sales code, for
        // start-up to send.
        StaticMethods.jsonClone(file("sales.json"), new SalesList(prefs().getString("sales_code", ""), sales));
        Product juice = TabsTest.product("60011", "Ceres", 10);
        Product cups = TabsTest.product("60012", "Cups", 30);
        cups.setCost(0.5, "test");
        Product mix = TabsTest.product("60013", "Mix", 0);
        mix.setConsumables("60011:2;60012:1");
        // the inventory itself was synced a moment ago
        prefs().edit().putLong("last_sync_inv", System.currentTimeMillis()).apply();
        POSActivity pos = openTill(juice, cups, mix);
        // last_sync_sales stays 0 until start-up has synced the sales.
        waitFor(() -> prefs().getLong("last_sync_sales", 0) > 0);
        unlock("1111");
        pos.onBackPressed();
        // Pressing back on the unlocked till closes it, and stock.json is read only once it has
        // finished.
        waitFor(pos::isFinishing);
        Product made = (Product) StaticMethods.readJsonList(file("stock.json"), Product.class).get(2);
        assertEquals("60013", made.getBarcode());
        assertEquals(5.0, made.getStock(), 0.001);
        // Mix takes 2 Ceres and 1 cup, so 16.5 is 2 × 8.0 plus 1 × 0.5, and 5.0 is the 10 Ceres
        // divided by the 2 each Mix needs.
        assertEquals(16.5, made.getCost(), 0.001);
    }

    @Test
    public void laterSaleIsSyncedWhenTheTillOpensAgain() throws Exception {
        company("Shop");
        long hourAgo = System.currentTimeMillis() - StaticMethods.HOUR;
        SalesList synced = new SalesList(prefs().getString("sales_code", ""), new ArrayList<ProductSale>());
        // Sales last changed a minute before the sync an hour ago, so the saved roll counts as
        // already synced.
        synced.setLastUpdated(hourAgo - StaticMethods.MINUTE);
        StaticMethods.jsonClone(file("sales.json"), synced);
        prefs().edit().putLong("last_sync_sales", hourAgo).apply();
        POSActivity pos = unlockedTill();
        sell(pos, "60011");
        pos.findViewById(R.id.pay_cash_button).performClick();
        answer(shown("Total"), "20");
        waitFor(pos::isFinishing);
        // Runs the rest of the till's teardown so the location check below sees what it leaves
        // behind.
        till.pause().stop().destroy();
        LocationManager locations = (LocationManager) pos.getSystemService(Context.LOCATION_SERVICE);
        // Once the till is destroyed, no provider may still hold a location request.
        for (String provider : locations.getAllProviders()) {
            assertTrue(provider, shadowOf(locations).getLocationRequests(provider).isEmpty());
        }
        openTill();
        // The reopened till must push the sales sync time past the hour-old mark, which means it
        // sent the later sale.
        waitFor(() -> prefs().getLong("last_sync_sales", 0) > hourAgo);
    }

    @Test
    public void heartbeatAnsweredOnlineShowsConnected() throws Exception {
        company("Shop");
        // Five products are saved because the backend answers a product-database request of fewer
        // than five with a bare "Nothing" when it has nothing to add.
        TabsTest.saveStock("inventory_db.json", TabsTest.product("60011", "Ceres", 0), TabsTest.product("60012", "Liqui", 0),
                TabsTest.product("60013", "Appy", 0), TabsTest.product("60014", "Fanta", 0), TabsTest.product("60015", "Coke", 0));
        POSActivity pos = openTill();
        waitFor(() -> icon(pos) == R.drawable.ic_connected);
    }

    @Test
    public void unknownCompanyRegistersWhenAsked() throws Exception {
        POSActivity pos = openTill();
        String company = prefs().getString("userID", "");
        // The backend's pen reply starts with "9" while it holds no registration for the user, so
        // this polls until the till has registered the company; 1.32 goes in the version field.
        waitFor(() -> !StaticMethods.sendPost(StaticMethods.serverUrl, "pen&" + company + "&0.0&0.0&1.32").startsWith("9"));
        assertFalse(pos.isFinishing());
    }
}
