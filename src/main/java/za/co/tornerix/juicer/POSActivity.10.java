package za.co.tornerix.juicer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class POSActivity extends AppCompatActivity implements LocationListener, NavigationView.OnNavigationItemSelectedListener {

    private List<Product> inventory;
    private List<User> userList;
    private String userID;
    View mRootView;
    private SalesList salesRoll;
    private Location presentLocation;
    private boolean changesMade = false;
    private LocationManager locationManager;
    private List<Product> productDatabase;
    private SharedPreferences prefs;
    private String displayedDialog = "";
    private List<ArrayList<Product>> tableTabs;
    private List<Business> outletList;
    private String announcement;
    private boolean isPartner = true;
    /**
     * -1 means no outlet is selected. It is set back to -1 before the activity finishes after a
     * save.
     */
    private int outletIndex = -1;
    Context context;
    /**
     * The number of saves and background tasks still running. A save that closes the activity
     * checks it.
     */
    int threads = 0;
    /**
     * Four "&"-separated counts, appended to the location report unless they contain "0&0&".
     */
    String statsPack = "0&0&0&0";


    /**
     * Saves every in-memory list to its file in the app's files directory on a background thread.
     * Lists that are empty are not written, so the file from the last save stays as it is. When
     * closeActivity is set, the activity finishes only after this save has finished.
     */
    private void saveDataThread(final boolean closeActivity){
        // Created on the calling thread, so the finish runnables below run on that thread's looper
        // and not on the worker thread.
        final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            public void run() {
                boolean ext_readable = POSActivity.isExternalStorageReadable();
                if(ext_readable) {
                    boolean ext_writeable = POSActivity.isExternalStorageWritable();
                    if(ext_writeable) {
                        try {
                            SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("announcement", announcement);
                            editor.apply();
                            // A null database is replaced with an empty synchronized list so later
                            // code can iterate it, and nothing is written for it.
                            if(productDatabase==null){
                                productDatabase = Collections.synchronizedList(new ArrayList<Product>());
                                Log.e("myLogsJuicer", "POS:SaveDataThread: Database==null");
                            }else if(productDatabase.size()>0) {
                                File database_file = new File(context.getFilesDir(), "inventory_db.json");
                                // Written from a copy so the list can change on other threads
                                // while the file is being written.
                                StaticMethods.cloneJsonList(database_file, new ArrayList<>(productDatabase), "POSActivity:saveDataThread:runnable:database");
                            }

                            if(inventory==null){
                                inventory = Collections.synchronizedList(new ArrayList<Product>());
                                Log.e("myLogsJuicer", "POS:SaveDataThread: Inventory==null");
                                // Toasts must be shown from the UI thread
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, getString(R.string.no_stock), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }else if(inventory.size()>0) {
                                File inv_file = new File(context.getFilesDir(), "stock.json");
                                List<Object> objectsList = new ArrayList<>();
                                for (Product item : inventory) {
                                    // Quantities are synced into each product before it is
                                    // written, so the file holds the synced values.
                                    item.syncLogQuantities();
                                    objectsList.add(item);
                                }
                                StaticMethods.cloneJsonList(inv_file, objectsList, "POSActivity:saveDataThread:runnable:stock");
                            }
                            if (salesRoll != null) {
                                File roll_file = new File(context.getFilesDir(), "sales.json");
                                StaticMethods.jsonClone(roll_file, salesRoll);
                            }
                            if (userList.size() > 0){
                                File user_db_file = new File(context.getFilesDir(), "ubin.dat");
                                List<Object> objectsList = new ArrayList<>();
                                objectsList.addAll(userList);
                                StaticMethods.cloneJsonList(user_db_file, objectsList, "POSActivity:saveDataThread:runnable:" + user_db_file.getName());
                            }
                            if(tableTabs!=null && tableTabs.size()>0) {
                                File table_file = new File(context.getFilesDir(), "table_tabs.json");
                                StaticMethods.cloneJsonListofLists(table_file, tableTabs, "POSActivity:saveDataThread:runnable:" + table_file.getName());
                            }
                            // Outlets are written only for partners, and only if the list has been
                            // loaded.
                            if(isPartner && outletList !=null) {
                                File outlets_file = new File(context.getFilesDir(), "outlets.json");
                                StaticMethods.cloneJsonList(outlets_file, new ArrayList<>(outletList), "POSActivity:saveDataThread:runnable:" + outlets_file.getName());
                            }

                            // Cleared only after every write above has succeeded, because an
                            // exception jumps past this line.
                            changesMade = false;
                            Log.d("myLogsJuicer", "POS:Thread: Save...COMPLETE");
                            threads--;
                            // threads counts every running save and task. If this was the last
                            // one, finish now. Otherwise wait 4000 ms so the others can complete.
                            // Both paths clear the selected outlet (index -1, empty prefix) before
                            // finishing.
                            if(closeActivity && threads==0) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        outletIndex = -1;
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString("outlet_prefix", "");
                                        editor.apply();
                                        finish();
                                    }
                                });
                            }else if(closeActivity){
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        outletIndex = -1;
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString("outlet_prefix", "");
                                        editor.apply();
                                        finish();
                                    }
                                }, 4000);

                            }


                        } catch (SecurityException er) {
                            Log.e("myLogsJuicer", "Security Exception:" + er.toString());
                            // Request code 100 asks for write access and 101 asks for read access.
                            // Neither save is retried here.
                            makeRequest();
                        } catch (Exception er) {
                            Log.e("myLogsJuicer", "POSActivity:SaveData: Exception:" + er.toString());
                            er.printStackTrace();
                        }
                    }else{
                        //Ask for permission
                        StaticMethods.requestPermission(POSActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 100);
                    }
                }else{
                    //Ask for permission
                    StaticMethods.requestPermission(POSActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, 101);
                }
            }
        };
        // Counted before the thread starts, so a save running at the same time cannot see zero too
        // early.
        threads++;
        new Thread(runnable).start();
    }

    /**
     * Restock and Edit both open activity 3 with the product's barcode. Restock also sets
     * EXTRA_RESTOCK. Every button clears displayedDialog when it dismisses the dialog.
     */
    private void drawViewProductDialog(String productName, String productPrice, final String barcode){
        final MyPopupDialog messageAlertDialog = new  MyPopupDialog(context);
        messageAlertDialog.setTitle(productName);
        messageAlertDialog.setMessage(productPrice);
        messageAlertDialog.alignLeft();
        messageAlertDialog.setPositiveButton(getString(R.string.restock), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                messageAlertDialog.dismiss();
                displayedDialog = "";
                Bundle extras = new Bundle();
                extras.putBoolean("EXTRA_RESTOCK", true);
                extras.putString("EXTRA_CODE", barcode);
                launchActivity(3, extras);

            }
        });
        messageAlertDialog.setNeutralButton(getString(R.string.edit), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d("myLogs", "POSActivity: drawViewProductDialog: outlet_prefix=" + prefs.getString("outlet_prefix", ""));
                Log.d("myLogs", "POSActivity: drawViewProductDialog: outletIndex=" + outletIndex);
                messageAlertDialog.dismiss();
                displayedDialog = "";
                Bundle extras = new Bundle();
                extras.putString("EXTRA_CODE", barcode);
                launchActivity(3, extras);
            }
        });
        messageAlertDialog.setNegativeButton(getString(R.string.done_string), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                messageAlertDialog.dismiss();
                displayedDialog = "";
            }
        });
        messageAlertDialog.show();
    }

    private boolean isHardwareKeyboardAvailable() {
        Configuration config = getResources().getConfiguration();
        return config.keyboard != Configuration.KEYBOARD_NOKEYS;
    }

    /**
     * Treats a gap of more than 100 px between the root height and the visible frame as an open
     * soft keyboard. For example, a 1920 px root with a 1200 px visible frame gives 720, so it
     * counts as visible.
     */
    private boolean isKeyboardVisible() {
        Rect r = new Rect();
        mRootView.getWindowVisibleDisplayFrame(r);
        int heightDiff = mRootView.getRootView().getHeight() - (r.bottom - r.top);
        // if more than 100 pixels, its probably a keyboard
        return heightDiff > 100;
    }


    protected void showKeyboard() {
        // Returns early when the keyboard is already visible, because the toggle below would hide
        // it.
        if (isKeyboardVisible()) {
            return;
        }
        InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getCurrentFocus() == null) {
            // TOGGLE IS ONLY A LAST RESORT!
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                    InputMethodManager.HIDE_IMPLICIT_ONLY);
            // the problem with that one is that it works ONLY if
            // the kbd is hidden, else it will hide it...
        } else {
            imm.showSoftInput(getCurrentFocus(), InputMethodManager.SHOW_FORCED);
        }
    }

    protected void hideKeyboard() {
        if (!isKeyboardVisible()) {
            StaticMethods.hideSoftKeyboard(this);
            return;
        }
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        View currentFocus = getCurrentFocus();
        if (currentFocus == null) {
            // the problem with toggle is that it hides ONLY if it was already
            // shown, otherwise it shows the keyboard
            if (imm.isAcceptingText()) {
                // TOGGLE IS ONLY A LAST RESORT!
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        } else {
            // Setting the same text again resets the input method state before the hide request.
            if (currentFocus instanceof EditText) {
                // reset the IME, the soft kbd changes its mind sometimes
                EditText ef = (EditText)currentFocus;
                ef.setText(ef.getText().toString());
            }
            imm.hideSoftInputFromInputMethod(currentFocus.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    void startNewApplication(PackageManager manager, String source) {

        // Null when the package is not installed or has no launch activity.
        Intent intent = manager.getLaunchIntentForPackage(source);
        // Not installed: search the store instead
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://search?q=snapscan zapper"));

        }
        startActivity(intent);
    }

    public void toggleNavBar(View view){
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        // mRootView must be a DrawerLayout, otherwise this cast throws ClassCastException.
        DrawerLayout drawer = (DrawerLayout) mRootView;
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // Open it
        drawer.openDrawer(GravityCompat.START, true);

    }



    /**
     * Returns the last known coarse location and also starts updates. It stores the result in
     * presentLocation and in the "lat" and "lon" prefs. It can return null, for example when the
     * provider has no fix yet or location services are off.
     */
    private Location getLastKnownLocation() {
        Location location = null;

        try {
            boolean networkIsEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean passiveIsEnabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
            // With both the network and passive providers off, the user is only shown an alert,
            // and the location stays null.
            if (networkIsEnabled == false && passiveIsEnabled == false) {
                // Show an alert to ask the user to enable location services
                final MyPopupDialog alert = new MyPopupDialog(context, getString(R.string.enable_location), getString(R.string.enable_location_services));
                alert.useDefaults();
                alert.show();

            } else {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(android.location.Criteria.ACCURACY_COARSE);
                criteria.setPowerRequirement(android.location.Criteria.POWER_LOW);
                // Passing true restricts the choice to enabled providers. It can still return
                // null, and getLastKnownLocation then throws, which leads to the fallback below.
                String provider = locationManager.getBestProvider(criteria, true);
                try {
                    location = locationManager.getLastKnownLocation(provider);

                    // At most one update per hour (3,600,000 ms) and per 10 m of movement. Each
                    // update sends a report to the server through onLocationChanged.
                    locationManager.requestLocationUpdates(provider, 3600000, 10, this);
                    if (!networkIsEnabled) {
                        Toast.makeText(getApplicationContext(), getString(R.string.enable_wifi_for_accurate_location), Toast.LENGTH_SHORT).show();
                    }
                } catch (NullPointerException er) {
                    // Fall back to an empty location
                    location = new Location("");
                    location.setLatitude(0.0d);
                    location.setLongitude(0.0d);
                    location.setAltitude(0.0d);
                    location.setAccuracy(0.0f);
                    location.setBearing(0.0f);
                    location.setSpeed(0.0f);
                } catch (IllegalArgumentException er) {
                    // Fall back to an empty location
                    location = new Location("");
                    location.setLatitude(0.0d);
                    location.setLongitude(0.0d);
                    location.setAltitude(0.0d);
                    location.setAccuracy(0.0f);
                    location.setBearing(0.0f);
                    location.setSpeed(0.0f);
                }

            }
        } catch (NullPointerException er) {
            er.printStackTrace();
        } catch (SecurityException e) {
            // Location access was refused: request the permission
            if (ContextCompat.checkSelfPermission(POSActivity.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(POSActivity.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(POSActivity.this);

                    // Chain together various setter methods to set the dialog characteristics
                    builder.setMessage(R.string.permission_location_rationale)
                            .setTitle(R.string.permission_required);
                    // Add action buttons
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(POSActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                    103);
                        }


                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();

                } else {

                    ActivityCompat.requestPermissions(POSActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            103);
                }

            } else {
                // The permission is already granted but access was still refused, so with both
                // providers off it asks again, otherwise it retries the lookup.
                boolean networkIsEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                boolean passiveIsEnabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
                if (networkIsEnabled == false && passiveIsEnabled == false) {
                    ActivityCompat.requestPermissions(POSActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            103);
                } else {

                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(android.location.Criteria.ACCURACY_COARSE);
                    criteria.setPowerRequirement(android.location.Criteria.POWER_LOW);
                    String provider = locationManager.getBestProvider(criteria, true);
                    try {
                        location = locationManager.getLastKnownLocation(provider);

                    } catch (NullPointerException er) {
                        // Do nothing
                    }
                    locationManager.requestLocationUpdates(provider, 3600000, 10, this);
                    if (!networkIsEnabled) {
                        Toast.makeText(getApplicationContext(), "Enable WiFi for More Accurate Location", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        }
        // A null location throws in the block below, which is caught, so the saved lat and lon
        // keep their previous values.
        presentLocation = location;
        try {
            SharedPreferences.Editor editor = prefs.edit();
                editor.putString("lat", Double.toString(presentLocation.getLatitude()));
                editor.putString("lon", Double.toString(presentLocation.getLongitude()));
            editor.apply();
        }catch (NullPointerException er){
            Log.w("myUbiqLogs", er.toString());
        }
        return location;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);

        // Only codes 104 and 110 are handled here. Any other code does nothing.
        switch (requestCode) {
            case 104: {
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try{
                        presentLocation = getLastKnownLocation();
                        Toast.makeText(getApplicationContext(), getString(R.string.thank_you), Toast.LENGTH_SHORT).show();
                    }catch (SecurityException er){
                        Toast.makeText(getApplicationContext(), getString(R.string.could_not_access_gps_location), Toast.LENGTH_SHORT).show();
                    }
                } else {

                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.could_not_access_location),
                            Toast.LENGTH_SHORT).show();
                    // A refused location permission ends this screen with result code -1.
                    setResult(-1);
                    Log.w("myLogsJuicer", "POSActivity: RequestPermission Denied");
                    finish();
                }
                break;
            }
            case 110: {
                // Shows one toast for each permission in the request.
                for (int request_param : grantResults) {
                    if (request_param == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(getApplicationContext(), getString(R.string.thank_you), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.permissions_limited), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Toast.makeText(getApplicationContext(), getString(R.string.location_disabled),
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onProviderEnabled(String provider) {
        Toast.makeText(getApplicationContext(), getString(R.string.location_enabled),
                Toast.LENGTH_LONG).show();

    }

    @Override
    public void onLocationChanged(Location location) {
        presentLocation = location;
        SharedPreferences.Editor editor = prefs.edit();
            editor.putString("lat", Double.toString(presentLocation.getLatitude()));
            editor.putString("lon", Double.toString(presentLocation.getLongitude()));
        editor.apply();

        // Builds the report "pen&user&lat&lon&version". apply() updates the in-memory prefs at
        // once, so the values just stored are the ones read back here.
        String url = "pen&" + StaticMethods.escape(userID) + "&" + prefs.getString("lat", "0.0") + "&" + prefs.getString("lon", "0.0")+"&"+StaticMethods.currentVersion;
        // The stats are appended only when they do not contain "0&0&". The default "0&0&0&0" is
        // left out, while "5&2&0&1" gives "...&version&5&2&0&1".
        if(!statsPack.contains("0&0&")) url = url+"&"+statsPack;
        sendServerRequest(StaticMethods.serverUrl, url);

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    private void checkVersion() {

    }

    /**
     * Rewrites deviations.json so it keeps only products whose barcode is not in the inventory. A
     * later entry with a barcode already kept is dropped only if it is valid; an invalid one is
     * kept as well.
     */
    private class PurgeDeviations extends AsyncTask<String, Void, Void> {
        protected void onPreExecute(){
            threads++;
        }

        protected Void doInBackground(String... urls) {
            List<Product> purgedList = new ArrayList<>();
            File deviationsFile = new File(context.getFilesDir(), "deviations.json");
            List deviationsList = StaticMethods.readJsonList(deviationsFile, Product.class);
            // An unchecked cast; every element is assumed to have been read as a Product.
            for(Product deviant : (List<Product>) deviationsList) {
                boolean isPresent = false;
                // Reads inventory from the background thread while the UI thread may change it.
                for (Product item : inventory) {
                    if (deviant.getBarcode().contentEquals(item.getBarcode())){
                        isPresent = true;
                        break;
                    }
                }
                // if not in inventory... then check purged list for duplicates
                if(!isPresent){
                    for (Product item : purgedList) {
                        if (deviant.getBarcode().contentEquals(item.getBarcode())){
                            if(deviant.productIsValid()){
                                isPresent = true;
                                break;
                            }
                        }
                    }

                    if(!isPresent){
                        purgedList.add(deviant);
                    }
                }
            }
            // update product files
            deviationsList.clear();
            deviationsList.addAll(purgedList);
            StaticMethods.cloneJsonList(deviationsFile, deviationsList, "POSActivity:PurgeDeviations:doInbackground");
            return null;
        }

        protected void onPostExecute(Void dataString) {
            threads--;
        }

    }

    private class DataComm extends AsyncTask<String, Void, String> {
        protected void onPreExecute(){
            threads++;
        }
        /**
         * urls[0] is the server address and urls[1] is the request body. It returns "Error" if
         * sending throws.
         */
        protected String doInBackground(String... urls) {
            String retString = "Error";

            try {
                try {
                    // Send data
                    retString = StaticMethods.sendPost(urls[0], urls[1]);
                }
                catch(final SecurityException er){
                    // Toasts must be shown from the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Data Comm Error!" + er, Toast.LENGTH_LONG).show();
                        }
                    });
                    // Request code 102. The request is not retried after this.
                    StaticMethods.requestPermission(POSActivity.this, Manifest.permission.INTERNET, 102);
                }
            }
            catch(final Exception er) {
                Log.e("myLogsJuicer", "doInBackground Exception: "+er.toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Data Comm Exception!\n" + er.toString(), Toast.LENGTH_LONG).show();
                    }
                });
            }

            return retString;
        }

        protected void onPostExecute(String dataString) {
            threads--;
            // An empty reply is handled the same way as a failed one.
            if(dataString.isEmpty()) dataString = "Error";
            processServerResultThread(dataString);
        }

    }

    // ##################################### ASYNC TASKS ###################################################

    /**
     * Refreshes the stats off the UI thread.
     */
    private class RefreshStatsTask extends AsyncTask<Long, Void, Void> {
        protected void onPreExecute(){
            threads++;
        }
        protected Void doInBackground(Long... startTimes) {
            // Only the first start time is used; calling with no arguments throws
            // ArrayIndexOutOfBoundsException.
            refreshStats(startTimes[0]);
            return null;
        }
        /**
         * onPreExecute and onPostExecute run on the UI thread, so threads is only changed there by
         * these tasks.
         */
        protected void onPostExecute(Void v){
            threads--;
        }
    }
}
