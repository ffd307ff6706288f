/*
 * Drives the till in the emulated Android runtime to check rules its daily jobs depend on: the
 * stats summary, slip and teller surviving recreation, answering a chat action, USB printer
 * detach, a refused location permission, and outlets parsed without a questionnaire. Each test
 * builds its shop through helpers shared with the other till tests, opens the till, then reads
 * private fields by reflection or reads saved files to check the outcome.
 */
package za.co.tornerix.juicer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.tornerix.juicer.PosTest.*;
import static za.co.tornerix.juicer.TestSupport.*;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The till's rules that its jobs rest on: stats, restore, chat answers, USB detach, permissions, outlets. */
@RunWith(RobolectricTestRunner.class)
public class MendsTest {

    @Test
    public void statsAreNamedAndCountedOnce() throws Exception {
        // An empty sales roll is saved under the current sales code, so the stats show no sales.
        company("Shop");
        StaticMethods.jsonClone(file("sales.json"), new SalesList(prefs().getString("sales_code", ""), new java.util.ArrayList<ProductSale>()));
        POSActivity pos = openTill();
        waitFor(() -> ((String) ReflectionHelpers.getField(pos, "statsPack")).startsWith("products:2;"));
        // The default stock is Ceres 4 and Liqui 9, so stock must read 13.0 and not 26.0. The
        // exact match also fixes the names and the order of every field.
        assertEquals("products:2;sale:0.0;restock:0.0;stockcount:13.0;;stock:13.0", ReflectionHelpers.getField(pos, "statsPack"));
    }

    @Test
    public void startTidiesSuppliersAndCountsATagWithoutAnAmount() throws Exception {
        Product ceres = TabsTest.product("60011", "Ceres", 4);
        ceres.sellStock(1, "Rosalee");
        // Both the null and the repeated name must be dropped when the till loads the stock.
        ceres.setSuppliers(java.util.Arrays.asList("Makro", null, "Makro"));
        POSActivity pos = openTill(ceres, TabsTest.product("60012", "Liqui", 9));
        waitFor(() -> ((String) ReflectionHelpers.getField(pos, "statsPack")).startsWith("products:2;"));
        // The full string is passed as the failure message, so a wrong pack shows itself.
        assertTrue((String) ReflectionHelpers.getField(pos, "statsPack"), ((String) ReflectionHelpers.getField(pos, "statsPack")).startsWith("products:2;sale:2.0;"));
        Product loaded = ((java.util.List<Product>) ReflectionHelpers.getField(pos, "inventory")).get(0);
        // Two entries are reduced to a single "Makro", which shows that null entries and
        // duplicates are both removed.
        assertEquals(java.util.Arrays.asList("Makro"), loaded.getSuppliers());
    }

    @Test
    public void recreatedTillKeepsTheTellerAndTheSlip() throws Exception {
        POSActivity pos = unlockedTill();
        sell(pos, "60011");
        // The shared controller rebuilds the activity, so the new instance is checked rather than
        // the old one.
        POSActivity again = till.recreate().get();
        idle();
        // A recreated till must not ask for the PIN again. showing() names any open dialogs if one
        // is shown.
        assertNull(showing(), shown("Locked"));
        // The line sold before recreation is still on the slip.
        assertEquals(1, slipLines(again));
        waitFor(() -> ((java.util.List<?>) ReflectionHelpers.getField(again, "inventory")).size() == 2);
        again.findViewById(R.id.pay_cash_button).performClick();
        answer(shown("Total"), "20");
        waitFor(again::isFinishing);
        // Ceres started at 4 and one was sold, so 3 remain after the cash sale.
        assertEquals(3.0, ((Product) StaticMethods.readJsonList(file("stock.json"), Product.class).get(0)).getStock(), 0.001);
    }

    @Test
    public void answeringAChatActionKeepsTheChat() throws Exception {
        // The inbox stores records split by "##" with fields split by "&". The second record ends
        // in "!!u", which is the row the test answers.
        prefs().edit().putString("gr_chat_inbox", "Hello team&Sam&1&1.32u##Count the fridge&Boss&2&1.32&x&true&!!u##").apply();
        POSActivity pos = unlockedTill();
        drawer(pos, R.id.nav_chat);
        Dialog chat = shown(pos.getString(R.string.group_chat));
        tapItem((android.widget.ListView) chat.findViewById(R.id.dialog_messages_listview), 1);
        // Answering the action dialog, titled by its sender, must rewrite only that record's
        // trailing marker.
        tap(shown("Boss"), R.id.dialog_positive_button);
        String inbox = prefs().getString("gr_chat_inbox", "");
        // After the answer, the record's ending changes from "!!u" to "!!a".
        assertTrue(inbox, inbox.contains("Count the fridge&Boss&2&1.32&x&true&!!a"));
        chat.dismiss();
        drawer(pos, R.id.nav_chat);
        // Reopening the chat still lists both messages, so answering one did not drop the other.
        assertEquals(2, ((android.widget.ListView) shown(pos.getString(R.string.group_chat)).findViewById(R.id.dialog_messages_listview)).getAdapter().getCount());
    }

    @Test
    public void unpluggingAPrinterThatNeverPrintedIsHarmless() throws Exception {
        POSActivity pos = unlockedTill();
        android.hardware.usb.UsbDevice printer = PosOfficeTest.printer();
        // The permission broadcast uses the till's own action name and grants the device, so the
        // till takes the printer before it is unplugged.
        pos.sendBroadcast(new Intent("za.co.tornerix.ubiqpos.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, printer).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        // The detach arrives with no print ever having been sent, and the till must stay open.
        pos.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, printer));
        idle();
        assertTrue(!pos.isFinishing());
    }

    @Test
    public void refusedLocationEndsTheTill() throws Exception {
        POSActivity pos = unlockedTill();
        // A denied coarse-location result under the till's request code must close the till.
        pos.onRequestPermissionsResult(103, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(pos.getString(R.string.could_not_access_location), toast());
        // The toast is shown before the activity finishes.
        assertTrue(pos.isFinishing());
    }

    @Test
    public void outletWithoutQuestionnaireHasAnEmptySurvey() {
        // The JSON lacks a questionnaire field, so parsing has to leave one in place by default.
        Business outlet = (Business) StaticMethods.parseJsonList(Business.class, "[{\"code\":\"c0de\",\"name\":\"Shop\"}]").get(0);
        // The prefix is the code followed by an underscore: "c0de" gives "c0de_".
        assertEquals("c0de_", outlet.getPrefix());
        // The questionnaire exists and has no questions, so callers can read it without a null
        // check.
        assertTrue(outlet.getQuestionare().getQuestions().isEmpty());
    }
}
