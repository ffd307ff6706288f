package za.co.tornerix.juicer;

import static org.robolectric.Shadows.shadowOf;
import static za.co.tornerix.juicer.TestSupport.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PosExploreTest {
    static void dump(String step) {
        idle();
        System.out.println("== " + step + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            TextView t = d.findViewById(R.id.dialog_title);
            TextView m = d.findViewById(R.id.dialog_info_text);
            StringBuilder b = new StringBuilder();
            for (int id : new int[]{R.id.dialog_positive_button, R.id.dialog_negative_button, R.id.dialog_neutral_button, R.id.dialog_extra_button}) {
                Button x = d.findViewById(id);
                if (x != null && x.getVisibility() == 0) b.append("[").append(x.getText()).append("]");
            }
            ListView l = d.findViewById(R.id.dialog_listview);
            System.out.println("DIALOG " + d.getClass().getSimpleName() + " title=" + (t == null ? null : t.getText()) + " msg=" + (m == null ? null : m.getText()) + " buttons=" + b + " list=" + (l == null || l.getAdapter() == null ? null : l.getAdapter().getCount()));
        }
    }

    @Test
    public void explore() throws Exception {
        POSActivity pos = PosTest.openTill();
        PosTest.unlock("1111");
        dump("unlocked");
        pos.scanButtonClick(pos.findViewById(R.id.button_scanned_item));
        Intent scan = started(pos);
        System.out.println("STARTED " + scan);
        shadowOf(pos).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "60011"));
        dump("scanned");
        Dialog outlets = PosTest.shown("Select Outlet");
        tapItem((ListView) outlets.findViewById(R.id.dialog_listview), 0);
        dump("outlet chosen");
        Dialog batch = ShadowDialog.getLatestDialog();
        type(batch, "B7");
        tap(batch, R.id.dialog_positive_button);
        dump("batch");
        dump("after batch");
        System.out.println("NEXT=" + ((Button) pos.findViewById(R.id.button_scanned_item)).getText() + " TOTAL=" + ((Button) pos.findViewById(R.id.button_total)).getText() + " SLIP=" + ((ListView) pos.findViewById(R.id.slip_list_view)).getAdapter().getCount());
        pos.cashButton(pos.findViewById(R.id.pay_cash_button));
        dump("cash");
        Dialog cash = ShadowDialog.getLatestDialog();
        type(cash, "20");
        tap(cash, R.id.dialog_positive_button);
        dump("paid");
        System.out.println("FINISHING " + pos.isFinishing() + " " + StaticMethods.readFromFile(file("sales.json")));
    }
}
