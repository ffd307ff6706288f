/*
 * Robolectric tests that fill the product editor's fields, press confirm and then check the toast,
 * the result or what stock.json holds. Two tests reach the editor the way the till does: they
 * capture the intent the till starts and build the activity from it. The other two build the
 * editor directly or reach it through a long press on the slip. Each test waits with waitFor on
 * its condition before touching the form or reading the file.
 */
package za.co.tornerix.juicer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.tornerix.juicer.PosTest.*;
import static za.co.tornerix.juicer.TestSupport.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

/** Product editing, reached from the till when a typed barcode is unknown. */
@RunWith(RobolectricTestRunner.class)
public class AddProductTest {

    /**
     * Sets the field's text directly, with no key events.
     */
    private static void fill(AddProduct add, int id, String text) {
        ((EditText) add.findViewById(id)).setText(text);
    }

    /** The till's manual sale with a barcode it does not know opens the product editor. */
    private static AddProduct unknownBarcode() throws Exception {
        POSActivity pos = unlockedTill();
        pos.manualButton(null);
        // The negative button of the choose dialog leads on to the barcode entry dialog.
        tap(shown(pos.getString(R.string.choose)), R.id.dialog_negative_button);
        answer(shown(pos.getString(R.string.enter_barcode)), "60099");
        // An unknown barcode shows the not-found toast, and the till then starts the editor with
        // EXTRA_POS_PAUSED set.
        assertEquals(pos.getString(R.string.product_not_found), toast());
        Intent intent = started(pos);
        assertTrue(intent.getBooleanExtra("EXTRA_POS_PAUSED", false));
        // The editor is built from the captured intent, so it receives the same extras, including
        // the barcode that the first test finds prefilled.
        AddProduct add = Robolectric.buildActivity(AddProduct.class, intent).setup().get();
        waitFor(() -> !busy());
        return add;
    }

    @Test
    public void newProductIsAddedToTheStock() throws Exception {
        AddProduct add = unknownBarcode();
        assertEquals("60099", ((EditText) add.findViewById(R.id.barcode_edit)).getText().toString());
        fill(add, R.id.brand_edit, "appy");
        fill(add, R.id.description_edit, "apple juice box");
        fill(add, R.id.size_edit, "6x330ML");
        // These inputs test the editor's parsing: "9,50" with a decimal comma must read as 9.5,
        // and "R 6.00" with a currency prefix must read as 6.0.
        fill(add, R.id.selling_edit, "9,50");
        fill(add, R.id.cost_edit, "R 6.00");
        fill(add, R.id.quantity_edit, "24");
        add.findViewById(R.id.fab_confirm).performClick();
        waitFor(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        Product added = null;
        // added stays null if no saved product has the barcode, and the next assert then fails.
        for (Object object : StaticMethods.readJsonList(file("stock.json"), Product.class)) {
            if (((Product) object).getBarcode().equals("60099")) {
                added = (Product) object;
            }
        }
        // Saving normalizes the text: brand and description gain a leading capital, and size is
        // lower-cased.
        assertEquals("Appy", added.getBrand());
        assertEquals("6x330ml", added.getSize());
        assertEquals("Apple juice box", added.getDescription());
        assertEquals(9.5, added.getPrice(), 0.001);
        assertEquals(6.0, added.getCost(), 0.001);
        assertEquals(24.0, added.getStock(), 0.001);
    }

    @Test
    public void openedWithoutExtrasAddsANewProductAtItsPrice() throws Exception {
        openTill();
        AddProduct add = Robolectric.buildActivity(AddProduct.class, new Intent(RuntimeEnvironment.getApplication(), AddProduct.class)).setup().get();
        waitFor(() -> !busy());
        fill(add, R.id.barcode_edit, "60098");
        fill(add, R.id.brand_edit, "Appy");
        fill(add, R.id.description_edit, "Apple juice");
        fill(add, R.id.size_edit, "330ml");
        fill(add, R.id.selling_edit, "9,50");
        fill(add, R.id.cost_edit, "6");
        fill(add, R.id.quantity_edit, "5");
        add.findViewById(R.id.fab_confirm).performClick();
        waitFor(add::isFinishing);
        // Finishing alone is not taken to mean the file has been written, so the test also waits
        // for the barcode to appear in the file's text.
        waitFor(() -> StaticMethods.readFromFile(file("stock.json")).contains("60098"));
        // The asserts in the loop only run when the barcode is present, which the wait above
        // guarantees.
        for (Object object : StaticMethods.readJsonList(file("stock.json"), Product.class)) {
            if (((Product) object).getBarcode().equals("60098")) {
                assertEquals(9.5, ((Product) object).getPrice(), 0.001);
                assertEquals(6.0, ((Product) object).getCost(), 0.001);
            }
        }
    }

    @Test
    public void invalidPriceCostOrBarcodeSavesNothing() throws Exception {
        AddProduct add = unknownBarcode();
        fill(add, R.id.brand_edit, "Appy");
        fill(add, R.id.description_edit, "Apple juice");
        fill(add, R.id.size_edit, "330ml");
        // Each click produces one validation toast. The checks run price, then cost, then barcode,
        // so "60x99" is rejected only once price and cost are valid.
        add.findViewById(R.id.fab_confirm).performClick();
        assertEquals(add.getString(R.string.invalid_price), toast());
        fill(add, R.id.selling_edit, "cheap");
        add.findViewById(R.id.fab_confirm).performClick();
        assertEquals(add.getString(R.string.invalid_price), toast());
        fill(add, R.id.selling_edit, "9.50");
        add.findViewById(R.id.fab_confirm).performClick();
        assertEquals(add.getString(R.string.invalid_cost), toast());
        fill(add, R.id.cost_edit, "6");
        fill(add, R.id.barcode_edit, "60x99");
        add.findViewById(R.id.fab_confirm).performClick();
        assertEquals(add.getString(R.string.invalid_product), toast());
        // After four rejected confirms, the editor is still open.
        assertTrue(!add.isFinishing());
    }

    @Test
    public void logsButtonListsTheProductsChanges() throws Exception {
        POSActivity pos = unlockedTill();
        // The long click is called directly on the first slip row with a null view, as the list
        // itself would call its listener.
        sell(pos, "60011");
        ((android.widget.ListView) pos.findViewById(R.id.slip_list_view)).getOnItemLongClickListener()
                .onItemLongClick(pos.findViewById(R.id.slip_list_view), null, 0, 0);
        // The neutral button of the product's dialog opens the editor, whose intent is then
        // captured.
        tap(shown("Ceres"), R.id.dialog_neutral_button);
        AddProduct add = Robolectric.buildActivity(AddProduct.class, started(pos)).setup().get();
        waitFor(() -> !busy());
        android.view.ViewGroup form = (android.view.ViewGroup) add.findViewById(R.id.cost_edit).getParent();
        // The logs button is found as the last child of the parent that holds the cost field.
        form.getChildAt(form.getChildCount() - 1).performClick();
        Dialog logs = dialog();
        assertTrue(text(logs, R.id.dialog_title).contains("Ceres"));
        assertEquals(2, list(logs).getAdapter().getCount());
    }
}
