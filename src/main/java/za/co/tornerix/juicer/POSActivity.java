package za.co.tornerix.juicer;
import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class POSActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, LocationListener {

    private boolean changesMade = false;
    private boolean connected = false;
    private boolean online = false;
    private boolean pendingAnnouncement = false, pendingMessages = false, pendingChats = false;
    private boolean waitingForResult = false;

    private boolean announcementWindow = false, groupMessageWindow = false, messagesWindow = false;
    private boolean scannerHardware = false;
    private boolean alreadyRunning = false;
    private boolean isPartner = true;
    private boolean isDistributor = false;

    String batchNo = "D";
    private String currentAction = "";
    private String displayedDialog = "";
    private String currentImagePath = "";
    private int dialogWidthSubtraction = 2;
    private String announcement;
    private Button nextItemButton, totalButton;
    private ImageView connectionImage;
    private ProgressDialog statusDialog;
    private ListView slipListView;
    private String userID;
    private int tellerIndex = -10;
    private List<User> userList;
    private ArrayList<Product> slipList;
    private int notificationIndex = 0;
    private List<Product> inventory, productDatabase;
    int threads = 0;
    private LocationManager locationManager;
    private Location presentLocation;
    private CustomSlipListViewAdapter slipArrayAdapter;
    private int selectedTable = -1;
    private int noTables;
    Context context;
    private SharedPreferences prefs;
    View mRootView;
    NavigationView navigationView;
    TextView companyNameText;
    MyInputDialog lockDialog;
    boolean statTotals = true;
    private int outletIndex = -1;
    private double amountTendered = 0.0;
    private double scaleQuantity = 0.0;
    private SalesList salesRoll;
    private List<Business> outletList;
    private List<ArrayList<Product>> tableTabs;
    /**
     * statsPack holds four numbers joined by "&".
     */
    String statsStrings = "sale;restock;stockcount", statsPack = "0&0&0&0";
    List<Double> statsPackList = new ArrayList<>();
    private NotificationManager notificationManager;
    private int syncCounter = 0;
    UsbDeviceConnection connection;

    private UsbDevice mDevice;
    private UsbManager mUsbManager;
    private static final String ACTION_USB_PERMISSION = "za.co.tornerix.ubiqpos.USB_PERMISSION";
    private PendingIntent mPermissionIntent;

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)
                    || UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)
                    || UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
                // This locks on the receiver object, not the activity.
                synchronized (this) {
                    mDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // The print test runs only once access is granted and the intent carries a
                        // device.
                        if (mDevice != null)
                            printTestButtonClick(null);
                        else
                            Log.w("myLogsJuicer", "mDevice is NULL");
                    } else {
                        Log.w("myLogsJuicer", "permission denied for device " + String.valueOf(mDevice));
                        // Ask again until the user grants access
                        mUsbManager.requestPermission(mDevice, mPermissionIntent);
                    }
                }
            }
        }
    };

    private final BroadcastReceiver mUsbDetachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A detach closes the connection only when the intent names a device.
            if ((UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)
                    || UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action))
                    && intent.getParcelableExtra(UsbManager.EXTRA_DEVICE) != null) {
                closeConnection(context);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws when the content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_pos);

        context = this;
        prefs = getSharedPreferences("app_storage", MODE_MULTI_PROCESS);
        statusDialog = new ProgressDialog(context);
        notificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mRootView = findViewById(R.id.drawer_layout);

        userID = prefs.getString("userID", "none");
        // A userID without "-" is rebuilt as the escaped company name, "-" and the company code,
        // then stored. If both prefs are missing it becomes "none-companyCodeError". That value
        // has a "-" but is still caught by the check in the branch below.
        if (!userID.contains("-")) {
            userID = StaticMethods.escape(prefs.getString("company_name", "none")) + "-" + prefs.getString("company_code", "companyCodeError");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("userID", userID);
            editor.apply();
        }

        StaticMethods.globalTags = prefs.getString("company_code", "0");

        announcement = prefs.getString("announcement", getString(R.string.no_new_announcements) + "&" + getString(R.string.announcement));

        // The user type is reset to "user" on every create.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("user_type", "user");
        editor.apply();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //noinspection ConstantConditions
        FloatingActionButton searchFab = findViewById(R.id.fab_search);
        searchFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchButtonDefaultClick(view);
            }
        });

        FloatingActionButton manualFab = findViewById(R.id.fab_manual_price);
        manualFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                manualButton(view);
            }
        });

        DrawerLayout drawer = (DrawerLayout) mRootView;
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View header=navigationView.getHeaderView(0);
        TextView contactTV = header.findViewById(R.id.textView_contact);
        contactTV.setText(StaticMethods.devContact + " [v" + StaticMethods.currentVersion + "]");

        companyNameText = findViewById(R.id.company_name_text_view);
        companyNameText.setText(StaticMethods.unescape(prefs.getString("company_name", "")));

        connectionImage = findViewById(R.id.connection_image_view);
        nextItemButton = findViewById(R.id.button_scanned_item);
        totalButton = findViewById(R.id.button_total);

        slipListView = findViewById(R.id.slip_list_view);
        // These lists are wrapped so single calls are synchronized. Iterating them still needs a
        // lock on the list itself.
        userList = Collections.synchronizedList(new ArrayList<User>());
        slipList = new ArrayList<>();
        inventory = Collections.synchronizedList(new ArrayList<Product>());
        productDatabase = Collections.synchronizedList(new ArrayList<Product>());
        salesRoll = new SalesList();

        setUpTypeSpecificStuff(prefs.getString("client_type", ""));

        slipArrayAdapter = new CustomSlipListViewAdapter(this, R.layout.product_list_item, slipList);

        slipArrayAdapter.showPrice();
        slipArrayAdapter.showMultiLine();
        slipListView.setAdapter(slipArrayAdapter);
        slipListView.setClickable(true);
        slipListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int positionToModify, long id) {
                // The adapter position is not trusted as a slipList index. It is remapped to the
                // first slipList entry with the same barcode, so duplicate barcodes always resolve
                // to the first one.
                final String pcode = ((Product) a.getItemAtPosition(positionToModify)).getBarcode();
                for (int i = 0; i < slipList.size(); i++) {
                    if (slipList.get(i).getBarcode().equals(pcode)) {
                        positionToModify = i;
                        break;
                    }
                }

                final Product viewingProduct = slipList.get(positionToModify);
                // The width passed to toDialogString is 50 minus dialogWidthSubtraction, which
                // gives 48 with the default of 2.
                final MyPopupDialog slipItemDialog = new MyPopupDialog(context, viewingProduct.getBrand(), viewingProduct.toDialogString(50 - dialogWidthSubtraction));
                slipItemDialog.alignLeft();
                slipItemDialog.useDefaults();
                slipItemDialog.setNegativeButton("X", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        slipItemDialog.dismiss();
                        multiplyUnits(pcode);
                    }
                });
                // This copies the resolved index into a final variable so the button listeners
                // below can use it.
                final int pos = positionToModify;
                slipItemDialog.setPositiveButton(getString(R.string.remove_string), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        voidItem(pos);
                        slipItemDialog.dismiss();
                    }
                });
                slipItemDialog.setNeutralButton(getString(R.string.discount), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        slipItemDialog.dismiss();
                        final MyInputDialog codeWindow = new MyInputDialog(context, getString(R.string.discount), getString(R.string.enter_price));
                        codeWindow.showNumpad(true);
                        codeWindow.useDefaults();
                        codeWindow.setPositiveButton(getString(R.string.confirm_string), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    viewingProduct.setPrice(Double.parseDouble(codeWindow.getInputString()));
                                    slipList.set(pos, viewingProduct);
                                    slipArrayAdapter.updateList(slipList);
                                    String displayText = totalButton.getText().toString();
                                    // The total label has the form "label: amount". Everything
                                    // before the first colon is kept and the amount is recomputed,
                                    // so "Total: 10.00" keeps "Total".
                                    String[] tokens = displayText.split("[:]");
                                    totalButton.setText(tokens[0] + ": " + StaticMethods.formatRand.format(getTotal()));
                                    codeWindow.dismiss();
                                } catch (NumberFormatException nfe) {
                                    Toast.makeText(context, getString(R.string.invalid_number), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        codeWindow.show();
                    }
                });
                slipItemDialog.show();
            }
        });
        slipListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {

                String pcode = ((Product) adapterView.getItemAtPosition(position)).getBarcode();
                for (int i = 0; i < slipList.size(); i++) {
                    if (slipList.get(i).getBarcode().equals(pcode)) {
                        position = i;
                        break;
                    }
                }
                Product selectedProduct = slipList.get(position);
                // A long press opens the read-only product view for the same barcode-resolved
                // entry. Returning true stops the tap handler from also firing.
                drawViewProductDialog(selectedProduct.getBrand(), selectedProduct.toDialogString(50 - dialogWidthSubtraction), selectedProduct.getBarcode());
                return true;
            }
        });
        slipArrayAdapter.updateList(slipList);

        if (StaticMethods.isLocationEnabled(context)) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            try {
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Criteria crta = new Criteria();
                // String.valueOf turns a null provider into the text "null" rather than a null
                // reference.
                String provider = String.valueOf(locationManager.getBestProvider(crta, true));
                try {
                    // Updates come at most every 30 * 60 * 1000 = 1,800,000 ms (30 minutes) and
                    // after at least 100 metres of movement.
                    locationManager.requestLocationUpdates(provider, 30 * 60 * 1000, 100, this);
                } catch (SecurityException secSe) {
                    StaticMethods.requestPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION, 103);
                    presentLocation = getLastKnownLocation();
                }
            } catch (NullPointerException npe) {
                Log.w("myLogsJuicer", "POSActivity: onCreate:presentLocation=null:" + npe);
                Toast.makeText(context, "Waiting for Location...", Toast.LENGTH_SHORT).show();
            }
        }else
            StaticMethods.requestPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION, 103);

        // If the language changed, recreate() builds a new instance that runs onCreate again, so
        // the rest of setup is skipped in this pass.
        boolean languageChanged = StaticMethods.changeLang(context, prefs.getString("lang", "en"));

        if (languageChanged)
            recreate();
        else {
            Bundle extras = getIntent().getExtras();
            boolean nullExtras = extras == null;
            try {
                // With no extras, getInt on null throws, and the outlet index falls back to the
                // stored preference.
                outletIndex = extras.getInt("outlet_index", -1);
            } catch (NullPointerException npe) {
                outletIndex = prefs.getInt("outlet_index", -1);
            }

            Log.d("myLogsJuicer", "POSActivity: onCreate:userID=" + userID);
            // These markers come from the defaults used when building userID. They mean no usable
            // company is set, so another activity is launched instead.
            if (userID.contains("none") || userID.contains("companyCodeError") || userID.length() < 2) {
                launchActivity(0, extras);
            } else if (isPartner && !nullExtras && outletIndex < 0) {
                manualButton(null);
            } else if (savedInstanceState != null && tellerIndex > -1) {
                List<Object> usersList = StaticMethods.readJsonList(new File(context.getFilesDir(), "ubin.dat"), User.class);
                User adminUser = new User();
                adminUser.setName("Admin");
                adminUser.setLevel(-1);
                adminUser.setPassword("1541312");

                // Admin goes in first. Users read from the file replace any entry with the same
                // name, otherwise they are appended.
                userList.add(adminUser);
                boolean testCustomerFound = false;
                for (Object item : usersList) {
                    int index = 0;
                    boolean userUpdated = false;
                    for (User user : userList) {
                        if (user.getName().contentEquals(((User) item).getName())) {
                            userList.set(index, (User) item);
                            userUpdated = true;
                            break;
                        } else
                            index++;
                    }
                    if (!userUpdated) {
                        userList.add((User) item);
                        // The test flag is set only by an appended user whose name contains
                        // "test", ignoring case. Otherwise a default Test user is added.
                        if (((User) item).getName().toLowerCase().contains("test"))
                            testCustomerFound = true;
                    }
                }

                if (!testCustomerFound)
                    userList.add(new User("Test", "1234"));

                // Without a stored teller index, the last user in the list is used, which is the
                // user added last.
                validatePin(userList.get(prefs.getInt("teller_index", userList.size() - 1)).getPassword());
                try {
                    // A saved slip list of the wrong type is only logged, and the current slip
                    // stays in place.
                    slipList = (ArrayList<Product>) savedInstanceState.getSerializable("slip_list");
                    if (slipList.size() > 0) {
                        slipArrayAdapter.updateList(slipList);
                        totalButton.setText(getString(R.string.total) + ": " + StaticMethods.formatRand.format(getTotal()));
                    }
                } catch (ClassCastException cce) {
                    cce.printStackTrace();
                }
                displayedDialog = savedInstanceState.getString("displayed_dialog", displayedDialog);
                if (displayedDialog.length() > 1) {
                    int dialogType = -1;
                    // These names must match the strings stored in displayedDialog, or no dialog
                    // is reopened.
                    switch (displayedDialog) {
                        case "showCashUpDialog":
                            dialogType = 0;
                            break;
                        case "showAnnouncement":
                            dialogType = 1;
                            break;
                        case "showLastMessage":
                            dialogType = 2;
                            break;
                        case "showMessages":
                            dialogType = 3;
                            break;
                        case "showClearSalesDialog":
                            dialogType = 4;
                            break;
                        case "openGroupChat":
                            dialogType = 5;
                            break;
                    }
                    switch (dialogType) {
                        case 0:
                            showCashUpDialog(null);
                            break;
                        case 1:
                            showAnnouncement(true);
                            break;
                        case 2:
                            showLastMessage();
                            break;
                        case 3:
                            showMessages();
                            break;
                        case 4:
                            showClearSalesDialog(null);
                            break;
                        case 5:
                            openGroupChat(null);
                            break;
                    }
                }
            } else {
                boolean canRead = isExternalStorageReadable();
                if (canRead) {
                    boolean canWrite = isExternalStorageWritable();
                    if (canWrite) {
                        // The task runs in the background. The outlet and teller indices below are
                        // set on the main thread straight after it starts.
                        new InitialiseTask().execute();
                        if (isPartner) {
                            try {
                                outletIndex = extras.getInt("outlet_index", -1);
                                tellerIndex = extras.getInt("teller_index", -1);
                            } catch (NullPointerException npe) {
                                outletIndex = prefs.getInt("outlet_index", -1);
                                tellerIndex = prefs.getInt("teller_index", -1);
                            }
                        }
                        // The status dialog is shown after the lock, and stays until something
                        // dismisses it.
                        fabLock(null);
                        statusDialog.setTitle(getString(R.string.wait_string));
                        statusDialog.setMessage(getString(R.string.initialising));
                        statusDialog.setIndeterminate(true);
                        statusDialog.show();
                    } else {
                        // Request codes 100 and 101 tell the write and read storage results apart.
                        Toast.makeText(context, "Cant WRITE to External Storage", Toast.LENGTH_LONG).show();
                        StaticMethods.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 100);
                    }
                } else {
                    Toast.makeText(context, "Cant READ to External Storage", Toast.LENGTH_LONG).show();
                    StaticMethods.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, 101);
                }
            }
        }
    }

    /**
     * Counts running stats refreshes in threads. onPreExecute and onPostExecute run on the main
     * thread, so the counter changes only there.
     */
    private class RefreshStatsTask extends AsyncTask<Long, Void, Void> {

        @Override
        protected void onPreExecute() {
            threads++;
        }

        @Override
        protected Void doInBackground(Long... whens) {
            refreshStats(whens[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            threads--;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!isFinishing()) {
            // The request is segments of fields joined by "&". This first "pen" segment carries
            // the escaped userID, the stored lat and lon (default "0.0") and the app version.
            String request = "pen" + "&" + StaticMethods.escape(userID)  + "&" + prefs.getString("lat", "0.0") + "&" + prefs.getString("lon", "0.0") + "&" + StaticMethods.currentVersion;
            long now = new Date().getTime();
            // statsPack is appended only when it no longer contains "0&0&", so the default
            // "0&0&0&0" is never sent.
            if (!statsPack.contains("0&0&"))
                request += "&" + statsPack;
            if (salesRoll == null)
                salesRoll = new SalesList();
            salesRoll.setDeviceID(prefs.getString("sales_code", ""));
            // A second "pen" segment is appended with the escaped sales device ID in place of
            // userID. It is added directly after the previous text.
            request += "pen" + "&" + StaticMethods.escape(salesRoll.getDeviceID()) + "&" + prefs.getString("lat", "0.0") + "&" + prefs.getString("lon", "0.0") + "&" + StaticMethods.currentVersion;
            // The sales roll is synced only when it changed at least one StaticMethods.MINUTE
            // after the last recorded sync. With no "last_sync_sales" stored, the baseline is 0.
            if (salesRoll.getLastUpdated() - prefs.getLong("last_sync_sales", 0L) >= StaticMethods.MINUTE) {
                // The "**syn" segment also needs a device ID longer than two characters. The stats
                // refresh below runs whenever the time condition holds, whatever the ID.
                if (salesRoll.getDeviceID().length() > 2)
                    request += "**syn" + "&" + StaticMethods.escape(userID) + "&" + prefs.getString("sales_code", "") + "&" + StaticMethods.escape(StaticMethods.toJson(salesRoll, "POSActivity:onResume: timeDifference >= StaticMethods.MINUTE"));

                new RefreshStatsTask().execute(now);
            }
            sendServerRequest(StaticMethods.serverUrl, request);

            // These flags were written in onPause and are read back here to reopen pending
            // windows.
            pendingChats = prefs.getBoolean("pendingChats", false);
            pendingAnnouncement = prefs.getBoolean("pendingAnnouncement", false);
            pendingMessages = prefs.getBoolean("pendingMessages", false);
            if (pendingMessages)
                showMessages();
            if (pendingChats)
                openGroupChat(null);
            showAnnouncement(false);

            scannerHardware = isHardwareKeyboardAvailable();
            // The keyboard warning and input picker appear at most once, and only while a hardware
            // keyboard is exposed.
            if (scannerHardware && !prefs.getBoolean("scannerNoted", false)) {
                if (getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showInputMethodPicker();
                    MyPopupDialog warnDialog = new MyPopupDialog(context, "Disable Keyboard", "Please turn OFF Hardware/Physical keyboard Settings>General/More>Language & Input");
                    warnDialog.show();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("scannerNoted", true);
                    editor.apply();
                }
            }

            presentLocation = getLastKnownLocation();
            checkOrders();
        }

        // This runs even when the activity is finishing.
        createConn(context);
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pendingMessages", pendingMessages);
        editor.putBoolean("pendingAnnouncement", pendingAnnouncement);
        editor.putBoolean("pendingChats", pendingChats);
        editor.apply();

        // Both receivers are unregistered on every pause. unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, so each resume must
        // leave both registered.
        unregisterReceiver(mUsbReceiver);
        unregisterReceiver(mUsbDetachReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These three values are what onCreate reads back from savedInstanceState.
        savedInstanceState.putSerializable("slip_list", slipList);
        savedInstanceState.putInt("teller_index", tellerIndex);
        savedInstanceState.putString("displayed_dialog", displayedDialog);
    }

    @Override
    protected void onDestroy() {
        SharedPreferences.Editor editor = prefs.edit();
        // The outlet prefix is cleared whenever this activity is destroyed.
        editor.putString("outlet_prefix", "");
        editor.apply();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The group chat flag is cleared on any back press, even one that only closes the drawer.
        if (groupMessageWindow) {
            groupMessageWindow = false;
        }
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // super.onBackPressed is not called, so this method does not finish the activity
            // itself. Leaving is handed to saveDataThread(true).
            setResult(RESULT_CANCELED);
            saveDataThread(true);
        }
    }

}
