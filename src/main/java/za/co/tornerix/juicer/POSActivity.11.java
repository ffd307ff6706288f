package za.co.tornerix.juicer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class POSActivity extends AppCompatActivity implements LocationListener, NavigationView.OnNavigationItemSelectedListener
{
    private List<Product> inventory;
    private List<Product> productDatabase;
    private List<Business> outletList;
    private List<User> userList;

    Context context;

    private ArrayList<Product> slipList;

    private SharedPreferences prefs;

    private CustomSlipListViewAdapter slipArrayAdapter;
    private ProgressDialog statusDialog;

    //Messages
    private boolean pendingMessages = false;
    private boolean pendingChats = false;

    private int tellerIndex = -10;

    private String userID;

    int threads = 0;

    private class InitialiseTask extends AsyncTask<String, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            checkVersion();
            // The threads counter goes up in onPreExecute and down in onPostExecute, so both
            // changes run on the UI thread.
            threads++;
        }

        @Override
        protected Void doInBackground(String... params)
        {
            // Initialisation and the outlet refresh run off the UI thread. Results are read only
            // in onPostExecute.
            initialise();
            outletList = StaticAndroidMethods.refreshOutlets(POSActivity.this, outletList);
            return null;
        }

        @Override
        public void onPostExecute(Void v)
        {
            threads--;
            try
            {
                // A failure to dismiss is only logged, so the sync checks after it still run.
                statusDialog.dismiss();
            }
            catch(Exception e)
            {
                Log.w("myLogsJuicer", "statusDialogError: " + e.toString());
            }

            // -10 marks the teller as not yet chosen. Only then is the saved index read, and it
            // defaults to the last user in the list.
            if(tellerIndex < 0)
            {
                tellerIndex = prefs.getInt("teller_index", (userList.size() - 1));
            }

            Log.d("myLogsJuicer", "POSActivity:INIT:onPostExecute: userList.size() = " + userList.size());

            // With fewer than two users, no sync, message or announcement runs, and activity 4
            // opens at index 0 instead.
            if(userList.size() < 2)
            {
                Toast.makeText(context, getString(R.string.no_tellers), Toast.LENGTH_SHORT).show();
                Bundle extras = new Bundle();
                extras.putInt("EXTRA_INDEX", 0);
                launchActivity(4, extras);
            }
            else
            {
                long now = new Date().getTime();
                // Sync intervals are randomly jittered around their nominal length
                double dbSyncInterval = StaticMethods.DAY;
                // The database resyncs when the last sync is older than a day jittered by up to
                // half a day either way, so the threshold falls between 12 and 36 hours. It also
                // always resyncs when fewer than 5 products are known, and on first run the
                // default of 0 makes the age exceed any threshold.
                if((now - prefs.getLong("last_sync_db", 0))  > dbSyncInterval + (((double) StaticMethods.DAY) * (0.5 - Math.random())) || productDatabase.size() < 5)
                {
                    String dbString = StaticMethods.toJson(productDatabase, "POSActivity:InitialiseTask:onPostExecute");
                    String syncDBString = "ref&"+StaticMethods.escape(userID)+"&"+ StaticMethods.escape(dbString);
                    sendServerRequest(StaticMethods.serverUrl, syncDBString);
                }

                // The threshold is 12 hours plus 2 hours times (0.5 - random), so it lies between
                // 11 and 13 hours.
                double invSyncInterval = 12.0 * StaticMethods.HOUR;
                if
                        ((now - prefs.getLong("last_sync_inv", 0)) >
                        invSyncInterval + ((2*StaticMethods.HOUR)* (0.5 - Math.random())))
                {
                    new SyncroniseInventoryTask().execute();
                }

                if(pendingMessages)
                    showMessages();

                if(pendingChats)
                    openGroupChat(null);

                showAnnouncement(false);
            }
        }
    }

    private class RefreshNewProductsTask extends AsyncTask<Intent, Void, Intent>
    {
        @Override
        protected void onPreExecute()
        {
            threads++;
        }

        @Override
        protected Intent doInBackground(Intent... params)
        {
            refreshInvAndDBData();

            Intent resultIntent = params[0];
            try
            {
                Bundle resultBundle = resultIntent.getExtras();
                String barcode = resultBundle.getString("EXTRA_CODE", "");

                // Codes of three characters or fewer mean no scanned product, and the intent is
                // passed through unchanged.
                if(barcode.length() > 3)
                {
                    int productInvIndex = resultBundle.getInt("EXTRA_INV_INDEX", -1);

                    // A stored index is used only when it is in range and still points at the same
                    // barcode. Otherwise the product is looked up by barcode again.
                    if((productInvIndex < 0) || (productInvIndex >= inventory.size())
                            || !barcode.contentEquals(inventory.get(productInvIndex).getBarcode()))
                    {
                        productInvIndex = findProduct(barcode);
                    }

                    try
                    {
                        Product p = inventory.get(productInvIndex);
                        p.syncLogQuantities();
                        p.updateTime();
                        inventory.set(productInvIndex, p);
                    }
                    catch(ArrayIndexOutOfBoundsException e)
                    {
                        e.printStackTrace();
                    }

                    resultIntent.putExtra("EXTRA_INV_INDEX", productInvIndex);
                }
            }
            catch(NullPointerException e)
            {
                Log.w("myLogsJuicer", "POS:RefreshNewProductsTask:doInBackground:intent is NULL");
            }

            return resultIntent;
        }

        @Override
        protected void onPostExecute(Intent resultIntent)
        {
            threads--;

            if (statusDialog.isShowing())
                statusDialog.dismiss();

            try
            {
                Bundle resultBundle = resultIntent.getExtras();
                String barcode = resultBundle.getString("EXTRA_CODE", "");

                if(barcode.length() > 3)
                {
                    Product product;
                    try
                    {
                        int invIndex = resultBundle.getInt("EXTRA_INV_INDEX", -1);

                        product = inventory.get(invIndex).clone();
                    }
                    catch(IndexOutOfBoundsException e)
                    {
                        product = inventory.get(findProduct(barcode)).clone();
                    }

                    product.updateTime();

                    List<Product> products = new ArrayList<>();
                    products.add(product);
                    String syncInvString = "syi&"+StaticMethods.escape(userID)+"&"+prefs.getString("sales_code", "")+"&["+ StaticMethods.escape(StaticMethods.toJsonList(products))+"]";
                    sendServerRequest(StaticMethods.serverUrl, syncInvString);
                    // The scanned item is added to the slip only when the scan reported the sales
                    // screen as paused.
                    if(resultBundle.getBoolean("EXTRA_POS_PAUSED", false))
                    {
                        addItemToSlip(barcode, false);
                        slipArrayAdapter.updateList(slipList);
                    }
                }
                else
                {
                    Log.w("myLogsJuicer", "POS:RefreshNewProductsTask:intent NULL");
                }
            }
            catch(NullPointerException e)
            {
                Log.w("myLogsJuicer", "POS:RefreshNewProductsTask:onPostExecute:intent is NULL");
            }
            catch(ArrayIndexOutOfBoundsException e)
            {
                e.printStackTrace();
            }

            showAnnouncement(false);

            if(pendingMessages)
                showLastMessage();

            if(pendingChats)
                openGroupChat(null);
        }
    }

    private class SyncroniseInventoryTask extends AsyncTask<String, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            threads++;
        }

        @Override
        protected Void doInBackground(String... params)
        {
            long reference = prefs.getLong("last_sync_inv", 0);

            // The reference is pushed back two weeks before the last inventory sync, so entries
            // from the 14 days before that sync are sent again as overlap.
            reference = reference - (StaticMethods.WEEK * 2);

            List<Product> changed = new ArrayList<>();

            for (Product p:inventory)
            {
                p.syncLogQuantities();
                changed.add(Product.clone(p, reference));
            }

            List<Product> toSync = new ArrayList<>();
            toSync.addAll(changed);

            String userString = StaticMethods.escape(userID);
            String jsonString = StaticMethods.escape(StaticMethods.toJsonList(toSync));

            // This full-inventory request starts with "**" and sends the list without brackets.
            // The single-product request sends "syi" with the list inside brackets.
            String syncInvString = "**syi&"+userString+"&"+prefs.getString("sales_code", "")+"&"+jsonString;
            sendServerRequest(StaticMethods.serverUrl, syncInvString);

            return null;
        }
        @Override
        protected void onPostExecute(Void v)
        {
            threads--;

            checkVersion();
            showAnnouncement(false);

            if(pendingMessages)
                showLastMessage();

            if(pendingChats)
                openGroupChat(null);
        }
    }
}
