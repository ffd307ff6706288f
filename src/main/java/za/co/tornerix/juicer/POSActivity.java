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
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import java.util.Iterator;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.InputType;
import android.app.Dialog;
import android.content.DialogInterface;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Pattern;
import android.app.AlertDialog;
import android.graphics.Rect;
import android.widget.EditText;

/**
 * Implements the drawer item listener and LocationListener, so drawer taps arrive in
 * onNavigationItemSelected and every location update requested with this activity as listener
 * arrives in onLocationChanged.
 */
public class POSActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, LocationListener {

    /**
     * Set when a server reply changes the data; the UI-thread step of processServerResultThread
     * saves only when this is set and threads is zero, and saveDataThread clears it after writing
     * the files.
     */
    private boolean changesMade = false;
    /**
     * True after any server reply that is not an error marker; when online is false but this is
     * true, the connection icon shows the local-connection picture instead of the connected one.
     */
    private boolean connected = false;
    /**
     * Set by reply commands such as 0, 1, tmr, msg, syu, syr and qstnr, and cleared by an error
     * reply. It picks the connected icon and, with fewer than five database products, a "ref"
     * request asking for the catalogue.
     */
    private boolean online = false;
    /**
     * Mirror the pendingAnnouncement, pendingMessages and pendingChats preference keys: the reply
     * handler sets them when new items arrive, onPause writes them, and onResume reads them back
     * so the matching dialog opens on the next return to the screen.
     */
    private boolean pendingAnnouncement = false, pendingMessages = false, pendingChats = false;
    private boolean waitingForResult = false;

    /**
     * groupMessageWindow stops openGroupChat from stacking a second chat dialog and messagesWindow
     * does the same for showMessages; each is cleared when its dialog is dismissed or closed with
     * its done button.
     */
    private boolean announcementWindow = false, groupMessageWindow = false, messagesWindow = false;
    /**
     * Set in onResume from the configuration. When true, every scan opens scannerEventUSB's
     * typed-input dialog instead of the camera scan started through StaticMethods.scanEvent.
     */
    private boolean scannerHardware = false;
    private boolean alreadyRunning = false;
    /**
     * isPartner starts true and no shown code changes it, so the outlet flow is active: selling
     * asks for an outlet first and partner sales go into the outlet's stock file. isDistributor is
     * set from the client type in setUpTypeSpecificStuff; either flag makes a barcode new to the
     * slip ask for a batch number.
     */
    private boolean isPartner = true;
    private boolean isDistributor = false;

    /**
     * Last batch number typed in addItemToSlip's dialog, "D" until one is typed; a cancelled
     * dialog keeps the previous value. Each new slip line stores it as its status.
     */
    String batchNo = "D";
    /**
     * Text of the action in progress, usually a button label or string resource. processScanResult
     * dispatches on it, and the repack flow appends "!"-separated segments to it across several
     * calls, so it must be reset to "" when an action ends.
     */
    private String currentAction = "";
    /**
     * Name of the dialog on screen. onSaveInstanceState saves it and onCreate reopens the matching
     * dialog after a rotation; checkOrders shows its reminder only while it is empty.
     */
    private String displayedDialog = "";
    private String currentImagePath = "";
    /**
     * Subtracted from StaticMethods.SLIP_WIDTH to get the line width passed to toDialogString for
     * product detail dialogs.
     */
    private int dialogWidthSubtraction = 2;
    /**
     * Announcement text in the form "message&title", with "&r" added once it has been shown.
     * showAnnouncement uses it as the fallback for the preference, and saveDataThread writes it
     * back to the "announcement" key.
     */
    private String announcement;
    private Button nextItemButton, totalButton;
    private ImageView connectionImage;
    private ProgressDialog statusDialog;
    private ListView slipListView;
    private String userID;
    /**
     * Index into userList of the logged-in teller. validatePin sets it to -10 on a failed PIN, and
     * checks use "> -1", so any negative value means nobody is logged in.
     */
    private int tellerIndex = -10;
    /**
     * Tellers loaded from ubin.dat. Their level decides access, with lower numbers meaning more
     * rights, as every "<= LEVEL_SUPER" or "<= LEVEL_OWNER" check shows.
     */
    private List<User> userList;
    // VISUALS
    private ArrayList<Product> slipList;
    private int notificationIndex = 0;
    /**
     * inventory is the stock sold from (stock.json); productDatabase is the wider catalogue
     * (inventory_db.json) that findProduct falls back to, appending a found product to inventory.
     * Worker threads read and replace both lists.
     */
    private List<Product> inventory, productDatabase;
    /**
     * Count of background jobs in flight, raised when a task or thread starts and lowered when it
     * ends. saveDataThread finishes the activity at once only when the count is back to zero, else
     * after a delay.
     */
    int threads = 0;
    private LocationManager locationManager;
    private Location presentLocation;
    private CustomSlipListViewAdapter slipArrayAdapter;
    private int selectedTable = -1;
    private int noTables;
    // DATA
    Context context;
    /**
     * All settings, queues, inboxes and sync times live in the "app_storage" preferences; most
     * methods read and write keys in it directly.
     */
    private SharedPreferences prefs;
    View mRootView;
    NavigationView navigationView;
    TextView companyNameText;
    /**
     * The PIN dialog built by fabLock; kept in a field so its own button handlers can read the
     * entry, clear it and dismiss it.
     */
    MyInputDialog lockDialog;
    /**
     * Chooses how per-product stats combine in initialise and refreshStats: true sums them, false
     * keeps a running average weighted 0.8 old to 0.2 new.
     */
    boolean statTotals = true;
    /**
     * Index into outletList of the outlet being sold to, -1 when none. A partner sale with a
     * negative index first opens the outlet chooser; closeSale and the save-and-finish path reset
     * it to -1.
     */
    private int outletIndex = -1;
    /**
     * Cash typed in cashButtonCommit, or the bill total for a card sale; closeSale prints it on
     * the receipt under the payment method and prints tendered minus total as change.
     */
    private double amountTendered = 0.0;
    /**
     * Weight or count typed for a scale item. The next add to the slip uses it instead of one unit
     * and then sets it back to 0, so 0 means "add one unit".
     */
    private double scaleQuantity = 0.0;
    /**
     * Running sales for this device, saved as sales.json and sent to the server in "syn" requests;
     * clearing the sales or closing the till empties it.
     */
    private SalesList salesRoll;
    /**
     * Outlets loaded by InitialiseTask through refreshOutlets. showOutletsDialog lists them and
     * casts each to Company, and a partner registration result appends a new entry.
     */
    private List<Business> outletList;
    private List<ArrayList<Product>> tableTabs;
    /**
     * statsStrings names the stat tags, split on ';', ':' or ','; statsPack is the stats text
     * appended to "pen" requests. Requests add it only once it no longer contains "0&0&", which
     * the initial value does, so nothing is sent before the first count.
     */
    String statsStrings = "sale;restock;stockcount", statsPack = "0&0&0&0";
    /**
     * Per-tag stat values in the order of statsStrings, built by initialise and refreshStats.
     */
    List<Double> statsPackList = new ArrayList<>();
    /**
     * Used by the reply handler to post notifications for new messages and chats.
     */
    private NotificationManager notificationManager;
    private int syncCounter = 0;
    /**
     * Connection opened by printToPrinter for each print; closeConnection closes it.
     */
    UsbDeviceConnection connection;

    /**
     * USB device from the last attach or permission broadcast; closeSale and the cash-up send
     * action print only when it is set.
     */
    private UsbDevice mDevice;
    //BEGIN USB PRINTER//*******************************************************************************************************************************************************
    private UsbManager mUsbManager;
    /**
     * Private broadcast action carried by the permission PendingIntent; createConn registers
     * mUsbReceiver for the same literal text, so the two must stay equal.
     */
    private static final String ACTION_USB_PERMISSION = "za.co.tornerix.ubiqpos.USB_PERMISSION";
    /**
     * Broadcast that UsbManager.requestPermission sends back with the user's answer in
     * EXTRA_PERMISSION_GRANTED.
     */
    private PendingIntent mPermissionIntent;

    /**
     * Receives USB attach broadcasts and the reply to a permission request. A granted reply prints
     * a test slip at once; attach broadcasts carry no granted flag, so they take the else branch
     * and ask for permission.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)
                    || UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)
                    || UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
                // Broadcasts are handled one at a time under the receiver's own lock while mDevice
                // is replaced.
                synchronized (this) {
                    // mDevice is replaced on every matched broadcast, and becomes null when the
                    // intent carries no device extra.
                    mDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (mDevice != null)
                            printTestButtonClick(null);
                        else
                            Log.w("myLogsJuicer", "mDevice is NULL");
                    } else {
                        Log.w("myLogsJuicer", "permission denied for device " + String.valueOf(mDevice));
                        // An attached device is asked for access; a refusal is not asked again
                        if (!ACTION_USB_PERMISSION.equals(action) && mDevice != null)
                            mUsbManager.requestPermission(mDevice, mPermissionIntent);
                    }
                }
            }
        }
    };

    /**
     * Closes the print connection when a device is detached; createConn registers it for
     * ACTION_USB_DEVICE_DETACHED only, so the accessory test in the condition does not arise from
     * that registration.
     */
    private final BroadcastReceiver mUsbDetachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)
                    || UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action))
                    && intent.getParcelableExtra(UsbManager.EXTRA_DEVICE) != null) {
                // Only the connection is closed; mDevice keeps the old device, so closeSale may
                // still try to print and printToPrinter catches the failure.
                closeConnection(context);
            }
        }
    };

    /**
     * Builds the screen, loads identity and settings, wires the slip list and buttons, asks for
     * location, then takes one start path: the setup screen when the userID is not valid, the
     * manual-sale choice for a partner opened with extras but no outlet, a restore of a saved
     * session, or a full load through InitialiseTask behind the lock dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title and fullscreen window features must be requested before setContentView;
        // requesting a feature after content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_pos);

        context = this;
        // MODE_MULTI_PROCESS makes getSharedPreferences reload the file when another process has
        // written it.
        prefs = getSharedPreferences("app_storage", MODE_MULTI_PROCESS);
        statusDialog = new ProgressDialog(context);
        notificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mRootView = findViewById(R.id.drawer_layout);

        // A userID without a dash is rebuilt as the escaped company name, a dash and the company
        // code, then saved. A missing code leaves "companyCodeError" in the ID, which the
        // start-path check below sends to the setup screen.
        userID = prefs.getString("userID", "none");
        if (!userID.contains("-")) {
            userID = StaticMethods.escape(prefs.getString("company_name", "none")) + "-" + prefs.getString("company_code", "companyCodeError");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("userID", userID);
            editor.apply();
        }

        // globalTags holds the company code; it starts the tag of every stock log, price change
        // and sale written later.
        StaticMethods.globalTags = prefs.getString("company_code", "0");

        // Default is the no-announcements text and the announcement title joined by '&', the same
        // "message&title" shape the server's "ann" command produces.
        announcement = prefs.getString("announcement", getString(R.string.no_new_announcements) + "&" + getString(R.string.announcement));

        SharedPreferences.Editor editor = prefs.edit();
        // Each start resets the access type to plain "user"; elevatePrivileges raises it again for
        // a higher-level teller.
        editor.putString("user_type", "user");
        editor.apply();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //noinspection ConstantConditions
        FloatingActionButton searchFab = findViewById(R.id.fab_search);
        // The search button opens the sell list; setUpTypeSpecificStuff later swaps its icon for
        // partners but keeps this listener.
        searchFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchButtonDefaultClick(view);
            }
        });

        FloatingActionButton manualFab = findViewById(R.id.fab_manual_price);
        // This listener is replaced by setUpTypeSpecificStuff below, which gives partners the
        // outlets dialog and everyone else the price entry.
        manualFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                manualButton(view);
            }
        });

        DrawerLayout drawer = (DrawerLayout) mRootView;
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle links the toolbar's menu icon to the drawer and syncState draws the icon for
        // the drawer's current state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View header=navigationView.getHeaderView(0);
        TextView contactTV = header.findViewById(R.id.textView_contact);
        // Drawer header shows the contact text followed by the app version in brackets.
        contactTV.setText(StaticMethods.devContact + " [v" + StaticMethods.currentVersion + "]");

        companyNameText = findViewById(R.id.company_name_text_view);
        companyNameText.setText(StaticMethods.unescape(prefs.getString("company_name", "")));

        connectionImage = findViewById(R.id.connection_image_view);
        nextItemButton = findViewById(R.id.button_scanned_item);
        totalButton = findViewById(R.id.button_total);

        slipListView = findViewById(R.id.slip_list_view);
        // userList, inventory and productDatabase are synchronized because InitialiseTask,
        // refreshDataThread and the reply handler fill or read them off the UI thread.
        userList = Collections.synchronizedList(new ArrayList<User>());
        slipList = new ArrayList<>();
        inventory = Collections.synchronizedList(new ArrayList<Product>());
        productDatabase = Collections.synchronizedList(new ArrayList<Product>());
        salesRoll = new SalesList();

        // Must run after the buttons are found, since it replaces their icons and listeners by
        // client type.
        setUpTypeSpecificStuff(prefs.getString("client_type", ""));

        slipArrayAdapter = new CustomSlipListViewAdapter(this, R.layout.product_list_item, slipList);

        // The slip adapter shows prices and multi-line rows; updateList is called after every slip
        // change to redraw it.
        slipArrayAdapter.showPrice();
        slipArrayAdapter.showMultiLine();
        slipListView.setAdapter(slipArrayAdapter);
        slipListView.setClickable(true);
        slipListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int positionToModify, long id) {
                // The tapped row's barcode is looked up in slipList, and the first line with that
                // barcode is the one the dialog edits.
                final String pcode = ((Product) a.getItemAtPosition(positionToModify)).getBarcode();
                for (int i = 0; i < slipList.size(); i++) {
                    if (slipList.get(i).getBarcode().equals(pcode)) {
                        positionToModify = i;
                        break;
                    }
                }

                final Product viewingProduct = slipList.get(positionToModify);
                // The dialog offers three actions: X asks for a unit count, Remove voids the line
                // and Discount sets a new unit price.
                final MyPopupDialog slipItemDialog = new MyPopupDialog(context, viewingProduct.getBrand(), viewingProduct.toDialogString(StaticMethods.SLIP_WIDTH - dialogWidthSubtraction));
                slipItemDialog.alignLeft();
                slipItemDialog.useDefaults();
                slipItemDialog.setNegativeButton("X", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        slipItemDialog.dismiss();
                        // multiplyUnits finds the line again by barcode, so the count dialog edits
                        // the same line even if the slip changed.
                        multiplyUnits(pcode);
                    }
                });
                // pos is the slipList index found above, captured for the remove and discount
                // handlers.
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
                                    // The typed price replaces the unit price on the slip's
                                    // product object; a value that is not a number keeps the
                                    // dialog open and shows a toast.
                                    viewingProduct.setPrice(Double.parseDouble(codeWindow.getInputString()));
                                    slipList.set(pos, viewingProduct);
                                    slipArrayAdapter.updateList(slipList);
                                    String displayText = totalButton.getText().toString();
                                    // The label before the first ':' is kept, so a prefix such as
                                    // an outlet name survives; e.g. "Total: R10.00" becomes
                                    // "Total: " followed by the new formatted total.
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
                drawViewProductDialog(selectedProduct.getBrand(), selectedProduct.toDialogString(StaticMethods.SLIP_WIDTH - dialogWidthSubtraction), selectedProduct.getBarcode());
                return true;
            }
        });
        slipArrayAdapter.updateList(slipList);

        // With location on, updates are asked from the best enabled provider no more often than
        // every 30 minutes (30*60*1000 ms) or 100 metres. Without the permission the request
        // throws SecurityException, which asks for the permission and falls back to the last known
        // location.
        if (StaticMethods.isLocationEnabled(context)) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            try {
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                String provider = String.valueOf(locationManager.getBestProvider(criteria, true));
                try {
                    locationManager.requestLocationUpdates(provider, 30 * 60 * 1000, 100, this);
                } catch (SecurityException secSe) {
                    StaticMethods.requestPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION, StaticMethods.REQUEST_ACCESS_COARSE_LOCATION);
                    presentLocation = getLastKnownLocation();
                }
            } catch (NullPointerException npe) {
                // A null LocationManager or a failure while getting the provider lands here; the
                // location stays unset and the user is told to wait.
                Log.w("myLogsJuicer", "POSActivity: onCreate:presentLocation=null:" + npe);
                Toast.makeText(context, "Waiting for Location...", Toast.LENGTH_SHORT).show();
            }
        }else
            StaticMethods.requestPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION, StaticMethods.REQUEST_ACCESS_COARSE_LOCATION);

        // changeLang returns true when the locale had to change. The activity is then recreated
        // and the new instance runs the rest of the start-up, so nothing below runs twice.
        boolean languageChanged = StaticMethods.changeLang(context, prefs.getString("lang", "en"));

        if (languageChanged)
            recreate();
        else {
            Bundle extras = getIntent().getExtras();
            boolean nullExtras = extras == null;
            // getExtras returns null when the activity was started without extras; the
            // NullPointerException then takes the outlet index saved in preferences.
            try {
                outletIndex = extras.getInt("outlet_index", -1);
            } catch (NullPointerException npe) {
                outletIndex = prefs.getInt("outlet_index", -1);
            }

            Log.d("myLogsJuicer", "POSActivity: onCreate:userID=" + userID);
            // The teller survives a rotation, so a restored session skips the lock dialog.
            if (savedInstanceState != null) {
                tellerIndex = savedInstanceState.getInt("teller_index", tellerIndex);
            }
            // The userID holds "none" or "companyCodeError" until the company is registered, and a
            // one-character ID is also rejected, so the setup screen opens first.
            if (userID.contains("none") || userID.contains("companyCodeError") || userID.length() < 2) {
                launchActivity(StaticMethods.USER_INFO, extras);
            } else if (isPartner && !nullExtras && outletIndex < 0) {
                manualButton(null);
            } else if (savedInstanceState != null && tellerIndex > -1) {
                // Restored session: tellers are rebuilt from ubin.dat over a built-in admin entry,
                // matching by name, so a file user named "Admin" replaces it.
                List<Object> usersList = StaticMethods.readJsonList(new File(context.getFilesDir(), "ubin.dat"), User.class);
                User adminUser = new User();
                adminUser.setName("Admin");
                adminUser.setLevel(StaticMethods.LEVEL_ADMIN);
                adminUser.setPassword("1541312");

                userList.add(adminUser);
                boolean testCustomerFound = false;
                for (Object item : usersList) {
                    // index counts list positions until a name match, so userList.set replaces
                    // that exact entry.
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
                        if (((User) item).getName().toLowerCase().contains("test"))
                            testCustomerFound = true;
                    }
                }

                // A test teller is appended when no newly added file teller has "test" in its
                // name; a file entry that replaced an existing name is not checked.
                if (!testCustomerFound)
                    userList.add(new User("Test", "1234"));

                // The saved teller stays logged in; the stock is read again in the background.
                tellerIndex = Math.min(tellerIndex, userList.size() - 1);
                // Stock and database are reloaded on a worker thread; the slip below comes from
                // the saved bundle, not from those lists.
                refreshDataThread();
                try {
                    // The slip saved by onSaveInstanceState comes back as a Serializable; a
                    // ClassCastException leaves the empty slip built above.
                    slipList = (ArrayList<Product>) savedInstanceState.getSerializable("slip_list");
                    if (slipList.size() > 0) {
                        slipArrayAdapter.updateList(slipList);
                        totalButton.setText(getString(R.string.total) + ": " + StaticMethods.formatRand.format(getTotal()));
                    }
                } catch (ClassCastException cce) {
                    cce.printStackTrace();
                }
                // The saved dialog name is mapped to a number and then to the call that reopens
                // it. Names not listed, such as "orderDialog" or "searchButtonClick", reopen
                // nothing.
                displayedDialog = savedInstanceState.getString("displayed_dialog", displayedDialog);
                if (displayedDialog.length() > 1) {
                    int dialogType = -1;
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
                // Fresh start: storage must be readable and then writable before InitialiseTask
                // loads the files; otherwise the missing storage permission is requested and
                // nothing is loaded.
                boolean canRead = isExternalStorageReadable();
                if (canRead) {
                    boolean canWrite = isExternalStorageWritable();
                    if (canWrite) {
                        new InitialiseTask().execute();
                        // For partners the outlet and teller indexes come from the extras, or from
                        // preferences when the extras are null.
                        if (isPartner) {
                            try {
                                outletIndex = extras.getInt("outlet_index", -1);
                                tellerIndex = extras.getInt("teller_index", -1);
                            } catch (NullPointerException npe) {
                                outletIndex = prefs.getInt("outlet_index", -1);
                                tellerIndex = prefs.getInt("teller_index", -1);
                            }
                        }
                        // fabLock runs before the status dialog is shown, so the lock dialog opens
                        // first and the status dialog covers it until InitialiseTask dismisses it.
                        fabLock(null);
                        statusDialog.setTitle(getString(R.string.wait_string));
                        statusDialog.setMessage(getString(R.string.initialising));
                        statusDialog.setIndeterminate(true);
                        statusDialog.show();
                    } else {
                        Toast.makeText(context, "Cant WRITE to External Storage", Toast.LENGTH_LONG).show();
                        StaticMethods.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, StaticMethods.REQUEST_WRITE_STORAGE);
                    }
                } else {
                    Toast.makeText(context, "Cant READ to External Storage", Toast.LENGTH_LONG).show();
                    StaticMethods.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, StaticMethods.REQUEST_READ_STORAGE);
                }
            }
        }
    }

    /**
     * Recounts the stats pack on a worker thread for the timestamp given to execute; the threads
     * counter covers the run.
     */
    private class RefreshStatsTask extends AsyncTask<Long, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, so the count rises before any save
            // can read it.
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

    /**
     * On each return to the screen: sends a status ("pen") request, adds the sales roll when it
     * changed a minute or more after the last sales sync, opens pending messages and chats, checks
     * announcements and the hardware keyboard, refreshes the location and may show the order
     * reminder. The USB receivers are registered on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!isFinishing()) {
            // Request fields are joined by '&' in a fixed order: command, escaped user ID,
            // latitude, longitude, app version, then the stats pack when it holds real counts.
            String request = "pen" + "&" + StaticMethods.escape(userID)  + "&" + prefs.getString("lat", "0.0") + "&" + prefs.getString("lon", "0.0") + "&" + StaticMethods.currentVersion;
            long now = new Date().getTime();
            if (!statsPack.contains("0&0&"))
                request += "&" + statsPack;
            if (salesRoll == null)
                salesRoll = new SalesList();
            // sales_code identifies this device's roll; it is set before the roll is serialised
            // into the request.
            salesRoll.setDeviceID(prefs.getString("sales_code", ""));
            request += "pen" + "&" + StaticMethods.escape(salesRoll.getDeviceID()) + "&" + prefs.getString("lat", "0.0") + "&" + prefs.getString("lon", "0.0") + "&" + StaticMethods.currentVersion;
            // The roll is sent when its lastUpdated is at least StaticMethods.MINUTE past
            // last_sync_sales, which the "syr" reply sets; e.g. a roll changed at 10:05 with a
            // sync stamp of 10:03 qualifies. The stats refresh runs on the same condition.
            if (salesRoll.getLastUpdated() - prefs.getLong("last_sync_sales", 0L) >= StaticMethods.MINUTE) {
                // A device ID of two characters or fewer counts as unset, so no "syn" command is
                // added. Commands in one request are separated by "**", the same separator the
                // reply parser splits on.
                if (salesRoll.getDeviceID().length() > 2)
                    request += "**syn" + "&" + StaticMethods.escape(userID) + "&" + prefs.getString("sales_code", "") + "&" + StaticMethods.escape(StaticMethods.toJson(salesRoll, "POSActivity:onResume: timeDifference >= StaticMethods.MINUTE"));

                new RefreshStatsTask().execute(now);
            }
            sendServerRequest(StaticMethods.serverUrl, request);

            // The flags are read back from preferences because the reply handler may have stored
            // them while the screen was paused.
            pendingChats = prefs.getBoolean("pendingChats", false);
            pendingAnnouncement = prefs.getBoolean("pendingAnnouncement", false);
            pendingMessages = prefs.getBoolean("pendingMessages", false);
            if (pendingMessages)
                showMessages();
            if (pendingChats)
                openGroupChat(null);
            showAnnouncement(false);

            scannerHardware = isHardwareKeyboardAvailable();
            // The warning runs once per install: scannerNoted is saved after the first warning,
            // and only when the physical keyboard is currently shown.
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

            // Refreshes the position and saves latitude and longitude to preferences for the next
            // requests.
            presentLocation = getLastKnownLocation();
            checkOrders();
        }

        // Receivers are registered here and unregistered in onPause, so they are active only while
        // the screen is in front.
        createConn(context);
    }

    /**
     * Saves the three pending flags so onResume or a new instance can pick them up, and drops the
     * USB receivers that createConn registered in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pendingMessages", pendingMessages);
        editor.putBoolean("pendingAnnouncement", pendingAnnouncement);
        editor.putBoolean("pendingChats", pendingChats);
        editor.apply();

        unregisterReceiver(mUsbReceiver);
        unregisterReceiver(mUsbDetachReceiver);
    }

    /**
     * Saves the slip, teller and open dialog name; onCreate reads these same keys to resume the
     * sale without asking for the PIN again.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("slip_list", slipList);
        savedInstanceState.putInt("teller_index", tellerIndex);
        savedInstanceState.putString("displayed_dialog", displayedDialog);
    }

    /**
     * Clears the saved outlet prefix so later product edits are not routed to an outlet's stock
     * after this screen is gone.
     */
    @Override
    protected void onDestroy() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("outlet_prefix", "");
        editor.apply();
        // A closed till no longer answers location changes
        if (locationManager != null) locationManager.removeUpdates(this);
        super.onDestroy();
    }

    /**
     * Back first closes the drawer when it is open; otherwise the result is RESULT_CANCELED and
     * saveDataThread saves everything and then finishes the screen.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (groupMessageWindow) {
            groupMessageWindow = false;
        }
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            setResult(RESULT_CANCELED);
            saveDataThread(true);
        }
    }


    /**
     * Handles drawer items. Teller management, announcements and cash-up are gated by teller level
     * and ask for a PIN when the logged-in teller is not high enough; after any choice the drawer
     * closes and the keyboard is hidden.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_add_teller) {
            // Adding tellers needs level LEVEL_TELLER or better; an eligible logged-in teller
            // skips the PIN.
            if (tellerIndex > -1 && userList.get(tellerIndex).getLevel() <= StaticMethods.LEVEL_TELLER) {
                Bundle bundle = new Bundle();
                bundle.putInt("EXTRA_INDEX", tellerIndex);
                launchActivity(StaticMethods.TELL_ACT, bundle);
            } else {
                final MyInputDialog inputDialog = new MyInputDialog(context,
                        getString(R.string.input_password), getString(R.string.input_password));
                inputDialog.useDefaults();
                inputDialog.showNumpad();
                inputDialog.passwordify();
                inputDialog.setCancelable(true);
                inputDialog.setPositiveButton(getString(R.string.confirm_string), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String inputStr = inputDialog.getInputString();
                        // validatePin also switches tellerIndex to the matching teller, or to -10
                        // on no match, so a PIN typed here changes who is logged in.
                        int tellerLocation = validatePin(inputStr);
                        if (tellerLocation > -1) {
                            if (userList != null && userList.get(tellerLocation).getLevel() > StaticMethods.LEVEL_TELLER) {
                                Toast.makeText(context, getString(R.string.function_unavailable), Toast.LENGTH_LONG).show();
                            } else {
                                inputDialog.dismiss();
                                Bundle bundle = new Bundle();
                                bundle.putInt("EXTRA_INDEX", tellerLocation);
                                launchActivity(StaticMethods.TELL_ACT, bundle);
                            }
                        } else {
                            Toast.makeText(context, getString(R.string.password_incorrect), Toast.LENGTH_LONG).show();
                            inputDialog.clearInput();
                        }
                    }
                });

                inputDialog.setNegativeButton(getString(R.string.close_string), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        inputDialog.dismiss();
                    }
                });
                inputDialog.show();
            }

        } else if (id == R.id.nav_inventory) {
            inventoryButton(findViewById(R.id.nav_inventory));
        } else if (id == R.id.nav_cashup) {
            showCashUpDialog(null);
        } else if (id == R.id.nav_announcements) {
            //this should only be accessible to the super teller or high-up

            //Note when adding to the request parameters anything, be sure the empty param
            // still has a delimiter, so when parsed on the server, the passes can always still come in order.
            String penRequest = "pen&" + StaticMethods.escape(userID) + "&" + prefs.getString("lat", "0.0")
                    + "&" + prefs.getString("lon", "0.0") + "&" + StaticMethods.currentVersion;
            // A stats pack still holding "0&0&" has no real counts and is left off the request.
            if (!statsPack.contains("0&0&")) {
                penRequest += "&" + statsPack;
            }
            sendServerRequest(StaticMethods.serverUrl, penRequest);
            // Supervisors and above see the announcement directly; others must type a supervisor
            // PIN.
            if (tellerIndex > -1 && userList.get(tellerIndex).getLevel() <= StaticMethods.LEVEL_SUPER) {
                showAnnouncement(true);
            } else {
                final MyInputDialog inputDialog = new MyInputDialog(context,
                        getString(R.string.input_password), getString(R.string.input_super_password));
                inputDialog.useDefaults();
                inputDialog.showNumpad();
                inputDialog.passwordify();
                inputDialog.setCancelable(true);
                inputDialog.setPositiveButton(getString(R.string.confirm_string), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String inputStr = inputDialog.getInputString();
                        int activeIndex = validatePin(inputStr);
                        if (activeIndex > -1) {
                            if (userList.get(activeIndex).getLevel() <= StaticMethods.LEVEL_SUPER) //if high clearance user
                            {
                                inputDialog.dismiss();
                                showAnnouncement(true);
                            } else {
                                Toast.makeText(context, getString(R.string.warning_not_super), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(context, getString(R.string.password_incorrect), Toast.LENGTH_LONG).show();
                            inputDialog.clearInput();
                        }
                    }
                });
                inputDialog.show();
            }
        } else if (id == R.id.nav_help) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://drive.google.com/open?id=1bnVtYqzWmDgFTT1WlHAf_zKeHx5k471b"));
            // Opens the help document in whatever app handles the view intent.
            startActivity(myIntent);
        } else if (id == R.id.nav_chat) {
            this.openGroupChat(null);
        } else if (id == R.id.nav_lang) {
            SharedPreferences.Editor editor = prefs.edit();
            // The language toggles between "en" and "xh"; the new code is saved even when
            // changeLang reports no change, and recreate runs only when it does.
            String lang = prefs.getString("lang", "en");
            boolean selfChange = false;
            if (lang.contains("en")) {
                selfChange = StaticMethods.changeLang(context, "xh");
                editor.putString("lang", "xh");
                Toast.makeText(context, "Xhosa", Toast.LENGTH_SHORT).show();
            } else if (lang.contains("xh")) {
                selfChange = StaticMethods.changeLang(context, "en");
                editor.putString("lang", "en");
                Toast.makeText(context, "English", Toast.LENGTH_SHORT).show();
            }
            editor.apply();
            if (selfChange) {
                recreate();
            }
        } else if (id == R.id.nav_autofocus) {
            // The flag lives in StaticMethods for the process only; it is not saved, so it resets
            // when the process restarts.
            StaticMethods.autoFocusEnabled = !StaticMethods.autoFocusEnabled;
            if (StaticMethods.autoFocusEnabled) {
                Toast.makeText(context, "Auto Focus ON", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "Auto Focus OFF", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Any other drawer item only shows a coming-soon toast.
            Toast.makeText(context, getString(R.string.coming_soon), Toast.LENGTH_LONG).show();
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        hideKeyboard();
        return true;
    }

    /**
     * Runs on InitialiseTask's worker thread. It merges tellers from ubin.dat, the catalogue from
     * inventory_db.json and stock from stock.json into the in-memory lists, builds the stats pack,
     * loads the sales roll, and sends the roll when it changed a minute or more after the last
     * sync. Products are matched by barcode, so a second run does not duplicate them.
     */
    @SuppressWarnings({"unchecked", "ConstantConditions"})
    private void initialise() {
        try {
            Log.d("myLogsJuicer", "POSActivity:INIT: READING Data..");
            File file = new File(context.getFilesDir(), "ubin.dat");

            List<Object> tellers = StaticMethods.readJsonList(file, User.class);
            Boolean exists;
            boolean testPresent = false;
            for (Object tellerObject : tellers) {
                User teller = (User) tellerObject;
                exists = false;
                for (User exUser : userList) {
                    // File tellers are matched on password: one whose password equals an already
                    // loaded teller's is skipped, whatever its name.
                    if (exUser.getPassword().equals(teller.getPassword())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    userList.add(teller);
                    if (teller.getName().toLowerCase().contains("test")) {
                        testPresent = true;
                    }
                    Log.d("myLogsJuicer", "POSActivity:INIT: userList.adding:>" + teller.toString());
                }
            }
            // A teller named "Test" is appended when no teller added in this pass has "test" in
            // its name.
            if (!testPresent) {
                userList.add(new User("Test", "1234"));
            }

            Log.d("myLogsJuicer", "POSActivity:INIT: userList.size()=" + userList.size());
            file = new File(context.getFilesDir(), "inventory_db.json");
            Log.d("myLogsJuicer", "POSActivity:INIT: READING file:" + file.getAbsolutePath());
            List<Object> inventoryObj = StaticMethods.readJsonList(file, Product.class);

            for (Object item : inventoryObj) {
                Product pro = (Product) item;
                boolean found = false;
                int i = 0;
                for (Product checkPro : productDatabase) {
                    // Products are matched by barcode; a file entry replaces the loaded one only
                    // when its lastUpdated is later, and i tracks the position to replace.
                    if (!pro.getBarcode().contentEquals(checkPro.getBarcode())) {
                        i++;
                        continue;
                    }
                    found = true;
                    if (pro.getLastUpdated().compareTo(checkPro.getLastUpdated()) > 0) {
                        productDatabase.set(i, pro);//replace newer data
                    }
                    break;
                }
                // New catalogue entries must pass productIsValid and have their logs cleared
                // before they are added; a clearLogs failure is logged and the product still
                // added.
                if (!found && pro.productIsValid()) {
                    try {
                        pro.clearLogs();
                    } catch (Exception e) {
                        Log.e("myLogsJuicer", "Main:clearLogs: Exception:" + e);
                    }
                    productDatabase.add(pro);
                }
            }
            Log.d("myLogsJuicer", "POSActivity:INIT: productDatabase.size()=" + productDatabase.size());
            file = new File(context.getFilesDir(), "stock.json");
            Log.d("myLogsJuicer", "POSActivity:INIT: READING file:" + file.getAbsolutePath());

            List<Object> stockObj = StaticMethods.readJsonList(file, Product.class);
            double totalStockValue = 0, stockCons=0;
            long monthAgo = new Date().getTime() - StaticMethods.MONTH;

            // Each stock product is trimmed (suppliers, old logs), its log quantities synced, and
            // for recipe items its stock and cost recomputed from the products loaded before it.
            for (Object prodO : stockObj) {

                Product pro = (Product) prodO;
                int i = 0;
                boolean found = false;
                for (Product checkPro : inventory) {

                    if (!pro.getBarcode().contentEquals(checkPro.getBarcode())) {
                        i++;
                        continue;
                    }
                    found = true;
                    if (pro.getLastUpdated().compareTo(checkPro.getLastUpdated()) > 0) // new version
                    {
                        inventory.set(i, pro);//replace newer data
                    }
                    break;
                }
                if (!found && pro.productIsValid()) {
                    pro.purgeSuppliers();
                    pro.purgeLogs();
                    pro.syncLogQuantities();
                    // Recipe items are computed against the inventory loaded so far, so the
                    // ingredients read earlier from stock.json are what the computation sees.
                    if(pro.hasConsumables()){
                        stockCons = pro.getStock();
                        stockCons = StaticAndroidMethods.computeStockFromCons(pro, inventory);
                        // Recomputed stock is used only when it differs from the stored stock and
                        // lies from 0 up to under 1E7 (ten million); e.g. a recipe result of -2 or
                        // 2E7 keeps the stored value.
                        if(stockCons!=pro.getStock() && stockCons>=0 && stockCons<1E7){
                            pro.setCost(StaticAndroidMethods.computeCostFromCons(pro, inventory), StaticMethods.globalTags);
                            pro.syncStock(stockCons, StaticMethods.globalTags);
                        }
                    }
                    // Stats cover the month before now (now minus StaticMethods.MONTH), one value
                    // per tag in statsStrings.
                    List<Double> prodPack = StaticMethods.getStats(pro.getLogs(), monthAgo, statsStrings);
                    // The first product sets the values; later ones are summed or blended. E.g.
                    // totals 10 and 20 give 30, while averages give 0.8*10 + 0.2*20 = 12.
                    if (statsPackList.size() == 0) {
                        statsPackList.addAll(prodPack);
                    } else {
                        for (i = 0; i < statsPackList.size(); i++) {
                            if (statTotals) {
                                statsPackList.set(i, statsPackList.get(i) + prodPack.get(i));
                            } else//averages
                            {
                                statsPackList.set(i, 0.8 * statsPackList.get(i) + 0.2 * prodPack.get(i));
                            }
                        }
                    }

                    inventory.add(pro);
                    // totalStockValue sums stock counts, not money.
                    totalStockValue += pro.getStock();
                } else if (!pro.productIsValid()) {
                    Log.e("myLogsJuicer", "POSActivty:initialise: Client: INVALID: " + pro.toLineString());
                } else {
                    Log.e("myLogsJuicer", "Client: Duplicate: " + pro.toLineString());
                }
            }
            Log.d("myLogsJuicer", "POSActivity:INIT: inventory.size()=" + inventory.size());
            StringBuilder statSB = new StringBuilder();

            // E.g. with one product showing sale 4, restock 0, stockcount 1 and stock 6, statsPack
            // becomes "products:1;sale:4.0;restock:0.0;stockcount:1.0;;stock:6.0".
            String[] tags = statsStrings.split("[;:,]");

            for (int n = 0; n < statsPackList.size(); n++) {
                statSB.append(tags[n]).append(":").append(Double.toString(statsPackList.get(n))).append(";");
            }

            statsPack = "products:" + inventory.size() + ";"
                    + statSB.toString() + ";stock:" + totalStockValue;// Note: (arrays must be same length).


            file = new File(context.getFilesDir(), "sales.json");
            salesRoll = (SalesList) StaticMethods.jsonReadObject(file, SalesList.class);

            // A null roll from the file starts a new empty roll, so later code can rely on
            // salesRoll being set.
            if (salesRoll == null) {
                salesRoll = new SalesList();
            }
            salesRoll.setDeviceID(prefs.getString("sales_code", ""));

            Log.d("myLogsJuicer", "POSActivity:Updating Server");
            String serverTxt = "";

            long timeDiff = salesRoll.getLastUpdated() -
                    prefs.getLong("last_sync_sales", 0);
            // The roll is sent only when it changed at least StaticMethods.MINUTE after
            // last_sync_sales; a shorter gap leaves serverTxt empty and nothing is sent.
            if (timeDiff >= StaticMethods.MINUTE) {
                Log.d("myLogsJuicer", "POSActivity:initialise: appending command:syn");
                serverTxt = "syn&" + StaticMethods.escape(userID) + "&" + prefs.getString("sales_code", "") + "&"
                        + StaticMethods.escape(StaticMethods.toJson(salesRoll, "POSActivity:INIT:"));//json escaped

            }
            if (serverTxt.length() > 1) {
                sendServerRequest(StaticMethods.serverUrl, serverTxt);
            }
            Log.d("myLogsJuicer", "POSActivity:INIT: COMPLETE");

        } catch (final SecurityException ex) {
            // A SecurityException asks for both storage permissions and then for the combined
            // storage-and-internet request.
            StaticMethods.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, StaticMethods.REQUEST_WRITE_STORAGE);
            StaticMethods.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, StaticMethods.REQUEST_READ_STORAGE);
            makeRequest();
        }
    }

    /**
     * Offers a suggested stock order from StaticAndroidMethods.generateOrders when there are more
     * than one stock product, no dialog is recorded as open, reminders are on, and six hours have
     * passed since the last reminder. Send writes a CSV to the external files directory and shares
     * it.
     */
    private void checkOrders() {
        final Date dateNow = new Date();
        long timeNow = dateNow.getTime();
        // show at most once every six hours
        if (inventory.size() > 1 && displayedDialog.length() == 0
                && prefs.getBoolean("notify_orders", true)
                && timeNow >= prefs.getLong("notify_orders_time", 0) + StaticMethods.HOUR * 6) {
            // Only a non-empty order list opens the dialog and restarts the six-hour wait.
            final List<Product> orders = StaticAndroidMethods.generateOrders(inventory);
            if (orders.size() > 0) {
                ArrayList<Object> siList = new ArrayList<>(orders);
                double total = 0;
                // The total is cost times the quantity each order line carries in its stock field;
                // e.g. cost 12.50 and quantity 4 add 50.
                for (Product order : orders) {
                    total += order.getCost() * order.getStock();
                }
                final MyInfoListDialog orderDialog = new MyInfoListDialog(context, siList);
                orderDialog.setTitle(getString(R.string.order_total) + ": " + StaticMethods.formatRand.format(total));
                orderDialog.setMessage(getString(R.string.consider_ordering));
                final double finalTotal = total;
                orderDialog.setPositiveButton(getString(R.string.send), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        File dir = StaticAndroidMethods.getExternalFilesDir(context);
                        File orderFile = new File(dir, "stock_order.csv");
                        StringBuilder sb = new StringBuilder();
                        // The CSV is the header row, one line per order, then the company name and
                        // order total as a footer.
                        sb.append(Product.csvHeaders()).append("\n");
                        for (Product order : orders) {
                            sb.append(order.toCSV());
                        }
                        sb.append("\n").append(prefs.getString("company_name", "My Co.")).append("("
                        ).append(getString(R.string.order_total)).append(": ")
                                .append(StaticMethods.formatRand.format(finalTotal)).append(")\n");

                        StaticMethods.writeToFile(sb.toString(), orderFile);
                        StaticAndroidMethods.sendFile(context, orderFile, getString(R.string.order_string)
                                + ":" + StaticMethods.getNiceDateOnly(dateNow));
                        orderDialog.dismiss();
                    }
                });

                // Don't-show turns the reminders off permanently by saving notify_orders as false.
                orderDialog.setNeutralButton(getString(R.string.dont_show), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        orderDialog.dismiss();
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("notify_orders", false);
                        editor.apply();
                        Toast.makeText(context, "Order Notifications: OFF", Toast.LENGTH_SHORT).show();
                    }
                });

                orderDialog.setNegativeButton(getString(R.string.cancel_string), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        orderDialog.dismiss();
                    }
                });

                orderDialog.show();
                displayedDialog = "orderDialog";
                SharedPreferences.Editor editor = prefs.edit();
                // Saving the time here starts the next six-hour wait.
                editor.putLong("notify_orders_time", timeNow);
                editor.apply();
            }

        }
    }

    /**
     * Sets the user_type preference from the logged-in teller's level and shows the autofocus item
     * for admins. When tellerIndex points past the list, tellers are first reloaded from ubin.dat
     * and merged by name.
     */
    void elevatePrivileges() {
        if (tellerIndex >= userList.size()) {
            File file = new File(context.getFilesDir(), "ubin.dat");
            List<Object> tellers = StaticMethods.readJsonList(file, User.class);
            boolean testPresent = false;
            for (Object tellerObject : tellers) {
                User teller = (User) tellerObject;
                Boolean exists = false;
                int i = 0;
                for (User exUser : userList) {
                    if (exUser.getName().contentEquals(teller.getName())) {
                        exists = true;
                        userList.set(i, teller);//replace newer data
                        break;
                    }
                    i++;
                }
                if (!exists) {
                    userList.add(teller);
                    if (teller.getName().toLowerCase().contains("test")) {
                        testPresent = true;
                    }
                    Log.d("myLogsJuicer", "POSActivity:INIT: userList.adding:>" + teller.toString());
                }
            }
            if (!testPresent) {
                userList.add(new User("Test", "1234"));
            }
            if (userList.size() < 1) {
                User newUser = new User();
                newUser.setName("Admin");
                newUser.setLevel(StaticMethods.LEVEL_ADMIN);
                newUser.setPassword("1541312");// Default password.
                userList.add(newUser);
                tellerIndex = 0; // this is a reset maneuver
                List<Object> toFile = new ArrayList<>();
                toFile.addAll(userList);
                StaticMethods.cloneJsonList(file, toFile, "MainAct:elevatePrivileges:refreshing teller file");
            }
        }
        // Levels nest: each test runs only when the one before passed, and each apply overwrites
        // the type, so an admin ends as "admin", an owner as "owner" and a supervisor as "super".
        if (userList.get(tellerIndex).getLevel() <= StaticMethods.LEVEL_SUPER) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("user_type", "super");
            editor.apply();
            if (userList.get(tellerIndex).getLevel() <= StaticMethods.LEVEL_OWNER) {
                editor.putString("user_type", "owner");
                editor.apply();
                if (userList.get(tellerIndex).getLevel() <= StaticMethods.LEVEL_ADMIN) {
                    editor.putString("user_type", "admin");
                    editor.apply();
                    NavigationView navV = (NavigationView) findViewById(R.id.nav_view);
                    Menu menu = navV.getMenu();
                    MenuItem menuItem = menu.findItem(R.id.nav_autofocus);
                    menuItem.setVisible(true);
                }
            }
        }
    }

    /**
     * Chains name, PIN and PIN-confirmation dialogs to add a teller. With one user in the list the
     * new user is an owner and the dialog reopens for the next user; with two, a supervisor;
     * otherwise a teller, where first_time changes only the title.
     */
    public void addUserDialog(View view) {

        final MyInputDialog userDialog = new MyInputDialog(context, R.string.create_new_user, R.string.name);
        userDialog.useDefaults();
        int type = 2;

        if (userList.size() == 1) {
            type = -1;
            userDialog.setTitle(getString(R.string.add_owner));

            // While adding the owner, closing the dialog saves and finishes the screen.
            userDialog.setNegativeButton(R.string.close_string, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    userDialog.dismiss();
                    saveDataThread(true);
                }
            });

        } else if (userList.size() == 2) {
            type = 0;
            userDialog.setTitle(getString(R.string.add_supervisor));
        } else if (prefs.getBoolean("first_time", true)) {
            type = 1;
            userDialog.setTitle(getString(R.string.add_rep));
        } else {
            userDialog.setTitle(getString(R.string.add_user));
        }
        final int userLevel = type;

        userDialog.setPositiveButton(R.string.confirm_string, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String name = userDialog.getInputString();
                userDialog.dismiss();

                final MyInputDialog passWordDialog = new MyInputDialog(context, R.string.new_string, R.string.input_password);
                passWordDialog.setTitle(userDialog.getTitleString());
                passWordDialog.useDefaults();
                passWordDialog.showNumpad();
                passWordDialog.passwordify();
                passWordDialog.setPositiveButton(R.string.confirm_string, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final String passStr = passWordDialog.getInputString();
                        passWordDialog.dismiss();

                        final MyInputDialog passWordConfirmDialog = new MyInputDialog(context, R.string.confirm_string, R.string.input_password);
                        passWordConfirmDialog.useDefaults();
                        passWordConfirmDialog.showNumpad();
                        passWordConfirmDialog.passwordify();
                        passWordConfirmDialog.setPositiveButton(R.string.confirm_string, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                String confPassStr = passWordConfirmDialog.getInputString();

                                // Both PIN entries must match exactly; a mismatch keeps the
                                // confirm dialog open with a toast.
                                if (passStr.contentEquals(confPassStr)) {
                                    passWordConfirmDialog.dismiss();
                                    Toast.makeText(context, getString(R.string.thank_you), Toast.LENGTH_SHORT).show();

                                    User user = new User(name, passStr);

                                    // type -1 gives LEVEL_OWNER, 0 gives LEVEL_SUPER, and 1 or 2
                                    // gives LEVEL_TELLER.
                                    if (userLevel == -1) {
                                        user.setLevel(StaticMethods.LEVEL_OWNER);//next user must be a supervisor
                                    } else if (userLevel == 0) {
                                        user.setLevel(StaticMethods.LEVEL_SUPER);
                                    } else {
                                        user.setLevel(StaticMethods.LEVEL_TELLER);
                                    }
                                    // The new teller becomes the logged-in one: its index is the
                                    // list size before it is added.
                                    tellerIndex = userList.size();
                                    userList.add(user);
                                    // After an owner the dialog chains to the next user, who gets
                                    // the supervisor role because the list has now grown to two.
                                    if (userLevel == -1) addUserDialog(v);
                                    saveDataThread(false);
                                    // Refreshes user_type and the admin menu for the newly
                                    // logged-in teller.
                                    elevatePrivileges();//refresh
                                } else {
                                    Toast.makeText(context, getString(R.string.password_incorrect), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        passWordConfirmDialog.show();
                    }
                });

                passWordDialog.show();

            }
        });

        userDialog.show();
    }

    /**
     * Unchecked cast; the list type comes from the assignment target, so a wrong element type
     * fails later when an element is used, not here.
     */
    @SuppressWarnings("unchecked")
    public static <T extends List<?>> T castToList(Object o) {
        return (T) o;
    }

    /**
     * Adjusts the two floating buttons for the client type. The distributor type is the
     * third-from-last entry of R.array.client_array; e.g. with five entries it is index 2.
     */
    private void setUpTypeSpecificStuff(String userType) {
        //User type based mods
        String[] clientArray = getResources().getStringArray(R.array.client_array);
        isDistributor = userType.contentEquals(clientArray[clientArray.length - 3]);
        FloatingActionButton fabSearch = (FloatingActionButton) findViewById(R.id.fab_search);
        FloatingActionButton fabManualPrice = (FloatingActionButton) findViewById(R.id.fab_manual_price);
        if (isPartner) {

            // Partners get an outlets button in place of manual price, and the search button shows
            // a different icon.
            fabManualPrice.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_business_black_24dp));
            ((TextView) findViewById(R.id.fab_manual_price_label)).setText(R.string.outlets);
            fabManualPrice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showOutletsDialog("");
                }
            });
            fabSearch.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.rand_blck_cal));
        } else {
            fabManualPrice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enterPriceDefaultButton(view);
                }
            });
        }
    }


    /**
     * Recomputes statsPack from the whole inventory over the month before now, with the same tags,
     * summing or averaging, and the same "products:N;tag:value;;stock:S" shape as initialise.
     */
    private void refreshStats(long now) {
        double totalStock=0.0;
        statsPackList.clear();
        for (Product product: inventory) {
            List<Double> stats = StaticMethods.getStats(product.getLogs(), now-StaticMethods.MONTH, statsStrings);
            if (statsPackList.size()==0) statsPackList.addAll(stats);
            else {
                for (int i=0;i<statsPackList.size();i++) {
                    if (statTotals) statsPackList.set(i, statsPackList.get(i)+stats.get(i));
                    else statsPackList.set(i, (statsPackList.get(i)*.8)+(stats.get(i)*.2));
                }
            }
            totalStock = totalStock + product.getStock();
        }
        StringBuilder allStats = new StringBuilder();
        String[] statsNames = statsStrings.split("[;:,]");
        for (int i =0;i<statsPackList.size();i++) {
            allStats.append(statsNames[i])
                    .append(":")
                    .append(Double.toString(statsPackList.get(i)))
                    .append(";");
        }
        statsPack = "products:"+inventory.size()+";"
                +allStats.toString()
                +";stock:"+totalStock;
    }

    /**
     * Replaces both lists with the refreshed copies from StaticAndroidMethods; a SecurityException
     * requests the storage permissions.
     */
    private void refreshInvAndDBData() {
        try {
            inventory = StaticAndroidMethods.retrieveInventory(this, inventory);
            productDatabase = StaticAndroidMethods.refreshDataBase(this, productDatabase);
        } catch (SecurityException e) {
            StaticMethods.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, StaticMethods.REQUEST_WRITE_STORAGE);
            StaticMethods.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, StaticMethods.REQUEST_READ_STORAGE);
            makeRequest();
        }
    }

    // Reloads inventory and database in the background, then refreshes messages on the UI thread
    private void refreshDataThread() {
        final Handler handler = new Handler();
        Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {
                threads++;
                refreshInvAndDBData();
                threads--;
                // Dialogs must be shown on the UI thread, so the follow-up is posted through the
                // Handler created on the thread that called refreshDataThread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showAnnouncement(false);
                        if (pendingMessages) showLastMessage();
                        if (pendingChats) openGroupChat(null);
                    }
                });
            }
        };
        new Thread(refreshRunnable).start();
    }

    /**
     * Writable only when the state is MEDIA_MOUNTED; the read check below also accepts
     * MEDIA_MOUNTED_READ_ONLY.
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /* Checks if external storage is available to at least read */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    protected void makeRequest() {
        // Requests external write and internet together under the REQUEST_WRITE_STORAGE code.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.INTERNET},
                StaticMethods.REQUEST_WRITE_STORAGE);
    }

    /**
     * Scanner in keyboard mode: a numpad dialog collects the typed code, newlines from the
     * scanner's Enter are stripped, and a non-empty code goes to processScanResult with the
     * current action.
     */
    void scannerEventUSB(){
        final MyInputDialog scanInputDialog = new MyInputDialog(context, getString(R.string.scan), getString(R.string.scan_next_item_to_sell));
        scanInputDialog.showNumpad();
        scanInputDialog.setPositiveButton(getString(R.string.done_string), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = scanInputDialog.getInputString().replace("\n", "");
                if (code.length()>0) processScanResult(code, currentAction);
                scanInputDialog.dismiss();
            }
        });
        scanInputDialog.show();
        hideKeyboard();
    }

    public void printTestButtonClick(View view) {
        // Prints a short identification slip: app name and version, the server URL up to its first
        // ':', and the contact text.
        printToPrinter( "***Android: Printer***"+
                "\n"+"__"+getString(R.string.app_name)+" "+StaticMethods.currentVersion+"__"
                +"\n"+StaticMethods.serverUrl.split(":")[0]
                +"\n"+StaticMethods.devContact
                +"\n"
        );
    }

    //Creating a connection to USB
    public void createConn(Context view){
        // Gets the USB service, builds the permission PendingIntent and registers both receivers;
        // onResume calls it each time, pairing with the two unregister calls in onPause.
        mUsbManager = (UsbManager) view.getSystemService(Context.USB_SERVICE);

        if (mUsbManager == null)
            Toast.makeText(view, "mUsbManager is NULL", Toast.LENGTH_SHORT).show();

        // The intent's action text must equal ACTION_USB_PERMISSION so that mUsbReceiver receives
        // the permission answer.
        mPermissionIntent = PendingIntent.getBroadcast(view, 0, new Intent(
                "za.co.tornerix.ubiqpos.USB_PERMISSION"), 0);
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction("za.co.tornerix.ubiqpos.USB_PERMISSION");
        view.registerReceiver(mUsbReceiver, filter);

        IntentFilter detachedFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        view.registerReceiver(mUsbDetachReceiver, detachedFilter);

    }


    //Print your data to the USB device USING BULKTRANSFER
    public void printToPrinter(String printdata)
    {
        // Sends the text to the first bulk OUT endpoint of interface 0, with three line feeds
        // added after it. The transfer waits up to 10000 ms, and any exception is printed and the
        // print dropped.
        try {
            final String printdata1 = printdata + "\n\n\n";

            // Without permission only a warning is logged; closeConnection still runs below.
            if (mUsbManager.hasPermission(mDevice) == true) {

                UsbInterface ui = mDevice.getInterface(0);

                for (int i = 0; i < ui.getEndpointCount(); i++) {
                    final UsbEndpoint mEndpointBulkOut = ui.getEndpoint(i);
                    if (mEndpointBulkOut.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                            && mEndpointBulkOut.getDirection() == UsbConstants.USB_DIR_OUT) {
                        connection = mUsbManager.openDevice(mDevice);
                        // Claiming with force true detaches a kernel driver that holds the
                        // interface, so the bulk transfer can use it.
                        connection.claimInterface(ui, true);

                        connection.bulkTransfer(mEndpointBulkOut, printdata1.getBytes(), printdata1.getBytes().length, 10000);

                        connection.releaseInterface(ui);
                        break;
                    }
                }
            } else {
                Log.w("myLogsJuicer:", "USB Device access denied");
            }
            // Closes the connection opened above, or the last one opened when this print opened
            // none.
            closeConnection(context);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Does nothing when no connection was ever opened; otherwise it closes the stored one.
     */
    public void closeConnection(Context view) {
        if (connection != null) {
            connection.close();
        }
    }
    //END USB PRINTER//*********************************************************************************************************************************************************************************************************


    //Begin lock system
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // When a configuration change reports the hardware keyboard as shown, the input method
        // picker opens and both a toast and a dialog ask the user to turn the physical keyboard
        // off.
        super.onConfigurationChanged(newConfig);

        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showInputMethodPicker();
            Toast.makeText(this, "Please turn OFF Hardware/Physical keyboard Settings>General/More>Language & Input", Toast.LENGTH_LONG).show();
            MyPopupDialog keyboardDialog = new MyPopupDialog(context, "Disable Keyboard","Please turn OFF Hardware/Physical keyboard Settings>General/More>Language & Input");
            keyboardDialog.show();
        }

    }

        /**
         * Locks the till behind a PIN dialog that cannot be cancelled. A valid PIN sets
         * tellerIndex, saves it, shows the teller's name beside the company, and for supervisors
         * shows the announcement and last message; admins also get the autofocus item. Close
         * finishes the screen with RESULT_CANCELED.
         */
        public void fabLock(View view) {
        Log.d("myLogsJuicer", "POSActivity fabLock: START");

        lockDialog = new MyInputDialog(context, getString(R.string.locked_string), getString(R.string.input_password));
        lockDialog.showNumpad();
        lockDialog.passwordify();
        lockDialog.setCancelable(false);
        lockDialog.setPositiveButton(getString(R.string.confirm_string), new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                try {
                    String pinString = lockDialog.getInputString();
                    // A wrong PIN clears the entry and leaves the dialog up, with tellerIndex now
                    // -10.
                    if (validatePin(pinString) > -1) {
                        lockDialog.dismiss();
                        displayedDialog = "";
                        SharedPreferences.Editor editor = prefs.edit();
                        // The teller index is saved so a partner start without extras can restore
                        // it.
                        editor.putInt("teller_index", tellerIndex);
                        editor.apply();
                        companyNameText.setText(prefs.getString("company_name","")+": "+userList.get(tellerIndex).getName());
                        if (userList.get(tellerIndex).getLevel() <= StaticMethods.LEVEL_SUPER) {
                            showAnnouncement(false);
                            if (pendingMessages) showLastMessage();
                            if (userList.get(tellerIndex).getLevel() <= StaticMethods.LEVEL_ADMIN) {
                                NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
                                MenuItem visibilityMenu = navigationView.getMenu().findItem(R.id.nav_autofocus);
                                visibilityMenu.setVisible(true);
                            }
                        }
                    } else lockDialog.clearInput();
                }
                catch (NumberFormatException e) {
                    MyPopupDialog mpd = new MyPopupDialog(context, getString(R.string.number_error), getString(R.string.invalid_number));
                    mpd.useDefaults();
                    mpd.show();
                }

            }
        });
        lockDialog.setNegativeButton(getString(R.string.close_string), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lockDialog.dismiss();
                displayedDialog="";
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        MenuItem visibilityMenu = navigationView.getMenu().findItem(R.id.nav_autofocus);
        // Autofocus is hidden on every lock and shown again only for an admin unlock.
        visibilityMenu.setVisible(false);
        displayedDialog = "";
        // If the loading dialog is up, it is hidden and shown again after the lock dialog so it
        // stays on top until loading ends.
        if (statusDialog.isShowing()) {
            statusDialog.hide();
            lockDialog.show();
            statusDialog.show();
        }
        else lockDialog.show();
        StaticMethods.hideSoftKeyboard(this);
        hideKeyboard();
    }

    /**
     * Asks for confirmation, then sets RESULT_CANCELED on the parent activity when there is one,
     * else on this one, and saves before finishing.
     */
    public void fabQuit(View view) {
        final MyPopupDialog mpd = new MyPopupDialog(context, getString(R.string.close_string), getString(R.string.are_you_sure_string));
        mpd.useDefaults();
        mpd.setPositiveButton(getString(R.string.close_string), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpd.dismiss();
                if (getParent()==null) setResult(RESULT_CANCELED);
                else getParent().setResult(RESULT_CANCELED);
                saveDataThread(true);
            }
        });
        mpd.show();
    }

    //BUTTON CLICK GUI Methods



    public void scanButtonClick(View view) {
        // The button's label is the action. Restock and refund first offer scan, a typed barcode
        // (restock only) or search; any other label starts a scan straight away. A scan result
        // comes back later through onActivityResult and uses currentAction.
        currentAction = ((Button) view).getText().toString();
        Log.d("myLogsJuicer", "myLogsJuicer: POSaCTIVITY: scanButtonClick: currentAction=" + currentAction);
        if (currentAction.contentEquals(getString(R.string.restock))) {
            final MyPopupDialog mpd = new MyPopupDialog(context, getString(R.string.restock), getString(R.string.scan_or_search_item));
            mpd.useDefaults();
            mpd.setPositiveButton(getString(R.string.scan), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mpd.dismiss();
                    // A hardware scanner types into a dialog; otherwise the camera scan returns
                    // through SCAN_ACT.
                    if (scannerHardware) scannerEventUSB();
                    else StaticMethods.scanEvent(POSActivity.this, prefs.getBoolean("scanner_default", true));
                }
            });
            mpd.setNegativeButton(getString(R.string.barcode), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mpd.dismiss();
                    final MyInputDialog codeWindow1 = new MyInputDialog(context, getString(R.string.restock), getString(R.string.enter_barcode));
                    codeWindow1.showNumpad();
                    codeWindow1.useDefaults();
                    codeWindow1.setPositiveButton(getString(R.string.confirm_string), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String code = codeWindow1.getInputString();
                            codeWindow1.dismiss();
                            processScanResult(code, getString(R.string.restock));
                        }
                    });
                    codeWindow1.show();
                }
            });
            mpd.setNeutralButton(getString(R.string.search), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mpd.dismiss();
                    // The search list holds stock plus the custom items from deviations.json.
                    List<Product> localList = new ArrayList<>();
                    localList.addAll(inventory);
                    localList.addAll(fetchDeviations());
                    final MyListDialog searchListDialog = new MyListDialog(context, (ArrayList) localList);
                    searchListDialog.setTitle(getString(R.string.search));
                    searchListDialog.useDefaults();
                    searchListDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            String barcode = ((Product) (parent.getAdapter().getItem(position))).getBarcode();
                            searchListDialog.dismiss();
                            processScanResult(barcode, getString(R.string.restock));

                        }
                    });
                    searchListDialog.show();
                }
            });
            mpd.show();
        }
        else if (currentAction.contentEquals(getString(R.string.refund))) {
            final MyPopupDialog mpd = new MyPopupDialog(context, getString(R.string.refund), getString(R.string.scan_or_search_refund_item));
            mpd.useDefaults();
            mpd.setPositiveButton(getString(R.string.scan), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mpd.dismiss();
                    if (scannerHardware) scannerEventUSB();
                    else StaticMethods.scanEvent(POSActivity.this, prefs.getBoolean("scanner_default", true));
                }
            });
            mpd.setNeutralButton(getString(R.string.search), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mpd.dismiss();
                    List<Product> localList = new ArrayList<>();
                    localList.addAll(inventory);
                    localList.addAll(fetchDeviations());
                    final MyListDialog searchListDialog = new MyListDialog(context, (ArrayList) localList);
                    searchListDialog.setTitle(getString(R.string.search));
                    searchListDialog.useDefaults();
                    searchListDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            String barcode = ((Product) (parent.getItemAtPosition(position))).getBarcode();
                            searchListDialog.dismiss();
                            processScanResult(barcode, getString(R.string.refund));

                        }
                    });
                    searchListDialog.show();
                    displayedDialog = "";
                }
            });
            mpd.show();
        }
        else {
            Log.d("myLogs", "POSActivity: scanButtonClick: " +
                    "LaunchingScanEVENT\tcurrentAction=" + currentAction);
            if (scannerHardware) scannerEventUSB();
            else StaticMethods.scanEvent(POSActivity.this, prefs.getBoolean("scanner_default", true));
        }
    }



    public void manualButton(View view) {
        // Manual sale offers three ways in: a typed barcode, where an unknown code opens the
        // product editor with the code filled in; a search list; or a typed price that
        // addItemToSlip turns into a custom item.
        currentAction = getString(R.string.manual_sale);
        final MyPopupDialog myPopupDialog = new MyPopupDialog(context, getString(R.string.choose), getString(R.string.choose_manual_option));
        myPopupDialog.setNegativeButton(getString(R.string.barcode), new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                myPopupDialog.dismiss();
                final MyInputDialog codeWindow = new MyInputDialog(context, getString(R.string.enter_barcode), getString(R.string.enter_barcode));
                codeWindow.showNumpad();
                codeWindow.useDefaults();
                codeWindow.setPositiveButton(getString(R.string.confirm_string), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String code = codeWindow.getInputString();
                        // findProduct also pulls a database-only product into inventory, so the
                        // add below finds it in stock.
                        if (findProduct(code) > -1) {
                            codeWindow.dismiss();
                            addItemToSlip(code, false);
                        } else {
                            Toast.makeText(context, getString(R.string.product_not_found), Toast.LENGTH_LONG).show();
                            codeWindow.dismiss();
                            Bundle extras = new Bundle();
                            extras.putBoolean("EXTRA_POS_PAUSED", true);
                            extras.putString("EXTRA_CODE", code);
                            launchActivity(StaticMethods.EDIT_PRO_ACT, extras);

                        }
                    }
                });
                codeWindow.show();
            }

        });
        myPopupDialog.setNeutralButton(getString(R.string.search), new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                myPopupDialog.dismiss();
                List<Product> localList = new ArrayList<>();
                localList.addAll(inventory);
                localList.addAll(fetchDeviations());
                final MyListDialog searchListDialog = new MyListDialog(context, (ArrayList) localList);
                searchListDialog.setTitle(getString(R.string.search));
                searchListDialog.useDefaults();
                searchListDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The search list stays open, so several items can be added in a row.
                        Product product = (Product) (parent.getAdapter().getItem(position));
                        addItemToSlip(product.getBarcode(), false);
                    }
                });
                searchListDialog.show();
            }
        });
        myPopupDialog.setPositiveButton(getString(R.string.price), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myPopupDialog.dismiss();
                final MyInputDialog textEntry = new MyInputDialog(context, getString(R.string.price), getString(R.string.enter_price));
                textEntry.showNumpad(true);
                textEntry.useDefaults();
                textEntry.setPositiveButton(getString(R.string.confirm_string), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        textEntry.dismiss();
                        String strVal = textEntry.getInputString();
                        // The price text is passed as the code; addItemToSlipCommit turns it into
                        // a custom item when nothing matches it.
                        if (strVal.length() > 0)
                            addItemToSlip(strVal, false);
                        else Toast.makeText(context, getString(R.string.invalid_number), Toast.LENGTH_SHORT).show();
                    }
                });
                textEntry.show();
            }
        });
        myPopupDialog.show();
    }

    //End Button click menu system code


    public void searchButtonDefaultClick(View view) {
        // Opens the sell list at once and fills it on a worker thread with one clone per stock
        // barcode at quantity 1, plus the custom items. Partners also get a search button that
        // adds matching catalogue products. A tap adds the item, asking for an outlet, a weight
        // for scale items, or opening the editor when it has no price.
        List<Product> searchProductsList = new ArrayList<>();
        // The dialog starts empty; the filled list reaches its adapter through the handler when
        // loading ends.
        final MyListDialog searchListDialog = new MyListDialog(context, new ArrayList(searchProductsList));

        final Handler handler = new Handler();
        // fills the list off the UI thread, then hands it to the dialog
        Runnable loadRunnable = new Runnable() {
            @Override
            public void run() {
                // Stock entries with a barcode already listed are skipped, so each stock product
                // shows once.
                for (Product product: inventory) {
                    boolean isPresent = false;
                    for (Product p: searchProductsList)
                        if (p.getBarcode().contentEquals(product.getBarcode())) {
                            isPresent = true;
                            break;
                        }
                    if (!isPresent) {
                        Product toAdd = product.clone(true);
                        Log.d("myLogsJuicer", "POSActivity: searchButtonDefaultClick:adding:" + toAdd.toFullString());
                        toAdd.setStock(1.0);
                        searchProductsList.add(toAdd);
                    }
                }
                // Custom items are appended without a duplicate check.
                for (Product p: fetchDeviations()) {
                    Product toAdd = p.clone();
                    toAdd.setStock(1.0);
                    searchProductsList.add(toAdd);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("myLogsJuicer", "POSActivity: searchButtonDefaultClick:ReadThread: Finished: NotifyDataSetChanged");
                        searchListDialog.getMyListViewAdapter().updateList(searchProductsList);
                    }
                });
            }
        };

        Thread t = new Thread(loadRunnable);
        t.start();

        searchListDialog.setTitle(getString(R.string.sell));
        if (isPartner)
            searchListDialog.setNegativeButton(getString(R.string.search), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String searchStr = searchListDialog.getFilterTextString().toLowerCase();
                    // Needs at least three characters. Terms are split on commas, '*' or
                    // whitespace, so "coke 2l" gives "coke" and "2l", and a product's full text
                    // must contain both to match.
                    if (searchStr.length() > 2) {
                        String[] searchTerms = searchListDialog.getFilterTextString().toLowerCase().split("[,*\\s]");
                        Log.d("myLogsJuicer", "POSActivity: searchButtonDefaultClick: searchStr=" + searchStr);
                        List<Object> newList = new ArrayList<>();
                        for (Product product : productDatabase) {
                            int searchHits = 0;
                            for (String t : searchTerms) {
                                if (product.toFullString().toLowerCase().contains(t))
                                    ++searchHits;
                            }
                            // every search term has to match
                            if (searchHits == searchTerms.length) {
                                // Catalogue products already in the sell list are skipped.
                                boolean isPresent = false;
                                for (Object p : searchProductsList)
                                    if (product.getBarcode().contentEquals(((Product) p).getBarcode())) {
                                        isPresent = true;
                                        break;
                                    }
                                if (!isPresent) {
                                    newList.add(product.clone(true));
                                }
                            }
                        }
                        searchListDialog.getMyListViewAdapter().addListObj(newList);
                        // When the list is still empty after the search, the negative button
                        // becomes Add and opens the product editor.
                        if (searchListDialog.getMyListViewAdapter().getCount() == 0) {
                            searchListDialog.setNegativeButton(R.string.add, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    searchListDialog.dismiss();
                                    Bundle b = new Bundle();
                                    b.putBoolean("EXTRA_POS_PAUSED", true);
                                    launchActivity(StaticMethods.EDIT_PRO_ACT, b);
                                }
                            });
                        }
                    } else
                        Toast.makeText(context, "Not Enough to Search", Toast.LENGTH_SHORT).show();
                }
            });
        searchListDialog.setPositiveButton(getString(R.string.done_string), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchListDialog.dismiss();
                displayedDialog = "";
            }
        });
        searchListDialog.setNeutralButton(getString(R.string.barcode), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchListDialog.dismiss();
                displayedDialog = "";
                final MyInputDialog codeWindow = new MyInputDialog(context, getString(R.string.enter_barcode), getString(R.string.enter_barcode));
                codeWindow.showNumpad();
                codeWindow.useDefaults();
                codeWindow.setPositiveButton(getString(R.string.confirm_string), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String code = codeWindow.getInputString();
                        if (findProduct(code) > -1) {
                            codeWindow.dismiss();
                            addItemToSlip(code, false);
                        } else {
                            Toast.makeText(context, getString(R.string.product_not_found), Toast.LENGTH_LONG).show();
                            searchListDialog.dismiss();
                            codeWindow.dismiss();
                            Bundle b = new Bundle();
                            b.putBoolean("EXTRA_POS_PAUSED", true);
                            b.putString("EXTRA_CODE", code);
                            launchActivity(StaticMethods.EDIT_PRO_ACT, b);
                        }
                    }
                });
                codeWindow.show();
            }
        });
        searchListDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Product p = (Product) searchListDialog.getMyListViewAdapter().getItem(position);
                final String code = p.getBarcode();
                // A partner without an outlet picks one first; showOutletsDialog then adds the
                // item.
                if (isPartner && outletIndex < 0)
                    showOutletsDialog(code);
                else if (p.getPrice() != 0)
                    if (p.getSize().contains("scale")) {
                        final MyInputDialog input = new MyInputDialog(context, getString(R.string.quantity), getString(R.string.enter_quantity));
                        input.showNumpad(true);
                        input.useDefaults();
                        input.setPositiveButton(getString(R.string.confirm_string), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    // The typed weight is kept in scaleQuantity for the add that
                                    // follows; text that is not a number keeps the dialog open.
                                    scaleQuantity = Double.parseDouble(input.getInputString());
                                    input.dismiss();
                                    addItemToSlip(code, false);
                                } catch (NumberFormatException e) {
                                    Toast.makeText(context, getString(R.string.invalid_number), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        input.show();
                    } else
                        addItemToSlip(code, false);
                else {
                    searchListDialog.dismiss();
                    Bundle b = new Bundle();
                    b.putBoolean("EXTRA_POS_PAUSED", true);
                    b.putString("EXTRA_CODE", code);
                    if (isPartner) {
                        // For partners the outlet's code plus "_" is passed to the editor and
                        // saved as outlet_prefix, so the edit goes to that outlet's stock.
                        String prefix = outletList.get(outletIndex).getCode() + "_";
                        b.putString("EXTRA_PREFIX_CODE", prefix);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("outlet_prefix", prefix);
                        edit.apply();
                    }
                    launchActivity(StaticMethods.EDIT_PRO_ACT, b);
                }
            }
        });
        searchListDialog.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                searchListDialog.dismiss();
                Product product = (Product) parent.getItemAtPosition(position);
                drawViewProductDialog(product.getBrand(), product.toDialogString(StaticMethods.SLIP_WIDTH - dialogWidthSubtraction), product.getBarcode());
                // Returning false leaves the press unconsumed, so the click listener may also run.
                return false;
            }
        });
        searchListDialog.show();
        displayedDialog = "searchButtonClick";
    }

    /**
     * Non-partner manual button: a typed price is added as a manual-sale custom item; an empty
     * entry only shows a toast.
     */
    public void enterPriceDefaultButton(View view) {
        final MyInputDialog codeWindow = new MyInputDialog(context, getString(R.string.price), getString(R.string.enter_price));
        codeWindow.showNumpad(true);
        codeWindow.useDefaults();
        codeWindow.setPositiveButton(getString(R.string.confirm_string), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                codeWindow.dismiss();
                String code = codeWindow.getInputString();
                if (code.length() > 0) {
                    currentAction = getString(R.string.manual_sale);
                    addItemToSlip(code, false);
                } else
                    Toast.makeText(context, getString(R.string.invalid_number), Toast.LENGTH_SHORT).show();
            }
        });
        codeWindow.show();
    }

    /**
     * Removes one slip line and redraws the total, keeping the label before the first ':'. An
     * index outside the slip shows "Nothing to Remove".
     */
    public void voidItem(int itemPos) {
        try {
            slipList.remove(itemPos);
            slipArrayAdapter.updateList(slipList);
            String[] totalSplit = totalButton.getText().toString().split("[:]");
            if (slipList.size() > 0)
                totalButton.setText(totalSplit[0] + ": " + StaticMethods.formatRand.format(getTotal()));
            else {
                totalButton.setText(totalSplit[0] + ": " + StaticMethods.formatRand.format(getTotal()));
            }
        } catch (IndexOutOfBoundsException e) {
            Toast.makeText(context, "Nothing to Remove", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes the first line with the barcode; the loop stops right after the removal, so the
     * iteration never continues over the changed list.
     */
    void voidItem(String barcode) {
        int count = 0;
        for (Product product : slipList) {
            if (product.getBarcode().contentEquals(barcode)) {
                voidItem(count);
                break;
            }
            ++count;
        }
    }

    boolean slipContains(String barcode) {
        for (Product product : slipList)
            if (product.getBarcode().contentEquals(barcode))
                return true;
        return false;
    }

    public void inventoryButton(View view) {
        // Supervisors and above leave for the back office with RESULT_OK, and data is saved before
        // the screen finishes. Anyone else gets the lock dialog.
        if (tellerIndex > -1 && userList.get(tellerIndex).getLevel() <= StaticMethods.LEVEL_SUPER) {
            setResult(Activity.RESULT_OK);
            // Started from the launcher, no caller opens the back office: open it here.
            if (getCallingActivity() == null) startActivity(new Intent(context, ManagerActivity.class).putExtra("EXTRA_TELLER", userList.get(tellerIndex).getName()));
            Log.d("myLogsJuicer", "POSActivity:inventoryButton:IS ALREADY SUPER:saving");
            saveDataThread(true);
        } else
            fabLock(null);
    }

    /**
     * Cash and card both refuse an empty slip with a toast.
     */
    public void cashButton(View view) {
        if (slipList.size() > 0)
            cashButtonCommit(view);
        else
            Toast.makeText(context, "Sale is Empty", Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks for cash tendered. Change is tendered minus total, and anything above -0.00001 counts
     * as paid, so a rounding remainder does not block the sale. E.g. total 47.50 with 50 tendered
     * gives change 2.50; 40 tendered shows "short by" -7.50.
     */
    public void cashButtonCommit(View view) {
        amountTendered = 0;
        try {
            final double totalBill = getTotal();
            String cashGiven = getString(R.string.cash_given);

            final MyInputDialog messageDialog = new MyInputDialog(context, getString(R.string.total) + ": " + StaticMethods.formatRand.format(getTotal()), cashGiven);
            messageDialog.showNumpad(true);
            messageDialog.setPositiveButton(getString(R.string.ok_string), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        messageDialog.getInputString();
                        amountTendered = messageDialog.getInputDouble();
                        double change = amountTendered - totalBill;
                        if (change > -0.00001) {
                            messageDialog.dismiss();
                            MyPopupDialog changeMessageDialog = new MyPopupDialog(context, getString(R.string.change_noun), getString(R.string.change_noun) + ": " + StaticMethods.formatRand.format(Math.abs(change)));
                            changeMessageDialog.useDefaults();
                            // For partners, closing the change dialog saves and finishes with
                            // RESULT_OK; others stay on the till.
                            if (isPartner)
                                changeMessageDialog.setPositiveButton(R.string.close_string, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        changeMessageDialog.dismiss();
                                        setResult(Activity.RESULT_OK);
                                        saveDataThread(true);
                                    }
                                });
                            changeMessageDialog.show();
                            // The sale is completed as soon as the change is shown, not when the
                            // change dialog closes.
                            completeTransaction(StaticMethods.globalTags, getString(R.string.cash));
                        } else {
                            MyPopupDialog dialog = new MyPopupDialog(context, getString(R.string.short_changed), getString(R.string.short_by) + ": " + StaticMethods.formatRand.format(amountTendered - totalBill));
                            dialog.useDefaults();
                            dialog.show();
                            nextItemButton.setText(getString(R.string.short_by) + ": " + StaticMethods.formatRand.format(amountTendered - totalBill));
                        }
                    } catch (NumberFormatException e) {
                        MyPopupDialog dialog = new MyPopupDialog(context, getString(R.string.number_error), getString(R.string.invalid_number));
                        dialog.useDefaults();
                        dialog.show();
                    }
                }
            });
            messageDialog.setNegativeButton(getString(R.string.cancel_string), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    messageDialog.dismiss();
                }
            });
            messageDialog.show();
        } catch (NumberFormatException e) {
            MyPopupDialog dialog = new MyPopupDialog(context, getString(R.string.number_error), getString(R.string.invalid_number));
            dialog.useDefaults();
            dialog.show();
        }
    }

    /**
     * Same change test for amounts worked out elsewhere, with a tolerance of -0.0001; the short
     * message shows the negative difference.
     */
    public void cashButtonCommit(double amountTendered, double totalBill) {
        double change = amountTendered - totalBill;
        if (change > -0.0001) {
            MyPopupDialog changeMessageDialog = new MyPopupDialog(context, getString(R.string.change_noun), getString(R.string.change_noun) + ": " + StaticMethods.formatRand.format(Math.abs(change)));
            changeMessageDialog.useDefaults();
            if (isPartner)
                changeMessageDialog.setPositiveButton(R.string.close_string, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        changeMessageDialog.dismiss();
                        setResult(Activity.RESULT_OK);
                        saveDataThread(true);
                    }
                });
            changeMessageDialog.show();
            completeTransaction(StaticMethods.globalTags, getString(R.string.cash));
        } else {
            MyPopupDialog dialog = new MyPopupDialog(context, getString(R.string.short_changed), getString(R.string.short_by) + ": " + StaticMethods.formatRand.format(change));
            dialog.useDefaults();
            dialog.show();
            nextItemButton.setText(getString(R.string.short_by) + ": " + StaticMethods.formatRand.format(change));
        }
    }

    public void cardButton(View view) {
        if (slipList.size() > 0)
            cardButtonCommit(view);
        else
            Toast.makeText(context, "Sale is Empty", Toast.LENGTH_SHORT).show();
    }

    /**
     * A card sale takes the total as the amount tendered, so the change shown is 0. The neutral
     * button opens the first installed of two mobile payment apps, or a store search when neither
     * is there.
     */
    public void cardButtonCommit(View view) {
        amountTendered = getTotal();
        final MyPopupDialog cardPayDialog = new MyPopupDialog(context, getString(R.string.total) + ": " + StaticMethods.formatRand.format(getTotal()), getString(R.string.confirm_card_payment));
        cardPayDialog.setNegativeButton(getString(R.string.cancel_string), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cardPayDialog.dismiss();
            }
        });
        cardPayDialog.setPositiveButton(getString(R.string.confirm_string), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cardPayDialog.dismiss();
                final MyPopupDialog changeMessageDialog = new MyPopupDialog(context, getString(R.string.change_noun), getString(R.string.change_noun) + ": " + StaticMethods.formatRand.format(0.0));
                changeMessageDialog.useDefaults();
                if (isPartner)
                    changeMessageDialog.setPositiveButton(R.string.close_string, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            changeMessageDialog.dismiss();
                            setResult(Activity.RESULT_OK);
                            saveDataThread(true);
                        }
                    });
                changeMessageDialog.show();
                completeTransaction(StaticMethods.globalTags, getString(R.string.card));
            }
        });
        cardPayDialog.setNeutralButton(getString(R.string.mobile_payment), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PackageManager pm = getPackageManager();

                if (StaticAndroidMethods.isAppInstalled("com.fireid.snapscan", pm))
                    //launch SnapScan
                    startNewApplication(getPackageManager(), "com.fireid.snapscan");
                else if (StaticAndroidMethods.isAppInstalled("com.zapper.android", pm))
                    //launch Zapper
                    startNewApplication(getPackageManager(), "com.zapper.android");
                else {
                    Toast.makeText(context, getString(R.string.coming_soon), Toast.LENGTH_SHORT).show();
                    // With neither app installed, startNewApplication finds no launch intent and
                    // opens the store search.
                    startNewApplication(getPackageManager(), "com.zapper.android");
                }
            }
        });
        cardPayDialog.show();
    }

    /**
     * Redraws the slip list only; the total text is not recomputed here.
     */
    public void totalButtonCLick(View view) {
        slipArrayAdapter.updateList(slipList);
    }

    public void multiplyLastItemUnits(View view) {
        // lastPos is the slip size, so the line edited is lastPos - 1; the index is fixed when the
        // dialog opens.
        final int lastPos = slipList.size();
        if (lastPos > 0) {
            try {
                final MyInputDialog messageDialog = new MyInputDialog(context, getString(R.string.no_units), getString(R.string.input_no_units));
                if (slipList.get(lastPos - 1).getSize().contains("scale"))
                    messageDialog.showNumpad(true);
                else
                    messageDialog.showNumpad();
                messageDialog.setPositiveButton(getString(R.string.confirm_string), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            double units = Double.parseDouble(messageDialog.getInputString());
                            Product prod = slipList.get(lastPos - 1);
                            prod.setStock(units);
                            slipList.set(lastPos - 1, prod);
                            slipArrayAdapter.notifyDataSetChanged();
                            nextItemButton.setText("> " + slipList.get(lastPos - 1).getStock() + " x " + slipList.get(lastPos - 1).toPosString());
                            messageDialog.dismiss();
                        } catch (NumberFormatException e) {
                            MyPopupDialog dialog = new MyPopupDialog(context, getString(R.string.number_error), getString(R.string.invalid_number));
                            dialog.useDefaults();
                            dialog.show();
                        }
                    }
                });
                messageDialog.setNegativeButton(getString(R.string.cancel_string), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        messageDialog.dismiss();
                    }
                });
                messageDialog.show();
            } catch (NumberFormatException e) {
                MyPopupDialog dialog = new MyPopupDialog(context, getString(R.string.number_error), getString(R.string.invalid_number));
                dialog.useDefaults();
                dialog.show();
            }
        } else
            Toast.makeText(context, "Sale is Empty", Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks for a unit count for the line with this barcode, adding the product first when the slip
     * lacks it, then redraws the line and the total. Text that is not a number keeps the dialog
     * open with an error.
     */
    public void multiplyUnits(String barcode) {
        // Ends as the index of the first slip line with this barcode, or of the line added next.
        int lastPos = 0;
        boolean hasMatch = false;
        for (Product product : slipList) {
            if (barcode.contentEquals(product.getBarcode())) {
                hasMatch = true;
                break;
            }
            ++lastPos;
        }
        // With no match, lastPos equals the old slip size, the index addItemToSlip appends at.
        // When that add goes through a dialog first, such as the batch number, no line is there
        // yet and get throws, which the final catch prints.
        if (!hasMatch) {
            addItemToSlip(barcode, false);
        }
        try {
            final int slipIndex = lastPos;
            final MyInputDialog messageDialog = new MyInputDialog(context, getString(R.string.no_units), getString(R.string.input_no_units));
            if (slipList.get(slipIndex).getSize().contains("scale"))
                messageDialog.showNumpad(true);
            else
                messageDialog.showNumpad();
            messageDialog.setPositiveButton(getString(R.string.confirm_string), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        double units = Double.parseDouble(messageDialog.getInputString());
                        Product prod = slipList.get(slipIndex);
                        prod.setStock(units);
                        slipList.set(slipIndex, prod);
                        slipArrayAdapter.notifyDataSetChanged();
                        nextItemButton.setText("> " + slipList.get(slipIndex).getStock() + " x " + slipList.get(slipIndex).toPosString());
                        String totalButtonString = totalButton.getText().toString();
                        String[] totalSplit = totalButtonString.split("[:]");
                        totalButton.setText(totalSplit[0] + ": " + StaticMethods.formatRand.format(getTotal()));
                        messageDialog.dismiss();
                    } catch (NumberFormatException e) {
                        MyPopupDialog dialog = new MyPopupDialog(context, getString(R.string.number_error), getString(R.string.invalid_number));
                        dialog.useDefaults();
                        dialog.show();
                    }
                }
            });
            messageDialog.setNegativeButton(getString(R.string.cancel_string), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    messageDialog.dismiss();
                }
            });
            messageDialog.show();
        } catch (NumberFormatException e) {
            MyPopupDialog dialog = new MyPopupDialog(context, getString(R.string.number_error), getString(R.string.invalid_number));
            dialog.useDefaults();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void multiplyLastItem(double quantity) {
        int indexOfLastItem = slipList.size() - 1;
        Product lastItem = slipList.get(indexOfLastItem);
        lastItem.setStock(quantity);
        slipList.set(indexOfLastItem, lastItem);
        slipArrayAdapter.notifyDataSetChanged();
        nextItemButton.setText("> " + slipList.get(indexOfLastItem).getStock() + " x " + slipList.get(indexOfLastItem).toPosString());
    }

    /**
     * Sum of unit price times quantity over the slip; e.g. 2 x 12.00 and 0.5 x 80.00 give 64.00.
     * An empty slip gives 0.
     */
    private double getTotal() {
        double total = 0;
        for (Product slipItem : slipList) {
            total += (slipItem.getPrice() * slipItem.getStock());
        }
        return total;
    }

    private double getTotalProfit(List<Object> list) {
        double totalProfit = 0;
        try {
            for (Product slipItem : (List<Product>) (Object) list) {
                totalProfit += ((slipItem.getPrice() - slipItem.getCost()) * slipItem.getStock());
            }
            return totalProfit;
        } catch (Exception e) {
            try {
                totalProfit = 0;
                for (ProductSale productSale : (List<ProductSale>) (Object) list) {
                    totalProfit += productSale.getTotalSales() - productSale.getTotalCost();
                }
                return totalProfit;
            } catch (Exception e2) {
                Toast.makeText(context, "Exception getting total:" + e, Toast.LENGTH_LONG).show();
                return 0.0d;
            }
        }
    }
    /**
     * Dispatches a scanned or typed code by action text: selling actions add it to the slip, cash
     * and card start payment, search shows the product, restock opens the editor, refund asks for
     * a count, a price and whether the item is damaged, and the repack actions collect codes and
     * counts into currentAction across several calls.
     */
    private void processScanResult(String barcode, String action) {
        Log.d("myLogsJuicer","myLogsJuicer: POSACTIVITY: processScanResult: barcode = "+barcode+"\nAction = "+action+"\tcurrentAction = "+currentAction);
        // The ">" test catches action texts such as the ">..." label the next-item button shows
        // after an add.
        if (action.contentEquals(getString(R.string.scan_next_item_to_sell)) || action.contains(">")) {
            addItemToSlip(barcode, false);
        } else if (action.contentEquals(getString(R.string.manual_sale))) {
            addItemToSlip(barcode, false);
            currentAction = "";
        } else if (action.contentEquals(getString(R.string.cash))) {
            cashButton(null);
            currentAction = "";
        } else if (action.contentEquals(getString(R.string.card))) {
            cardButton(null);
            currentAction = "";
        } else if (action.contentEquals(getString(R.string.search))) {
            MyPopupDialog prodInfoDiag;
            int prodIndex = findProduct(barcode);
            if (prodIndex > -1) {
                prodInfoDiag = new MyPopupDialog(context, inventory.get(prodIndex).getBrand(),
                        inventory.get(prodIndex).toDialogString(StaticMethods.SLIP_WIDTH - dialogWidthSubtraction)
                );
            } else {
                prodInfoDiag = new MyPopupDialog(context, getString(R.string.no_product), getString(R.string.product_not_found));
            }
            prodInfoDiag.useDefaults();
            prodInfoDiag.alignLeft();
            prodInfoDiag.show();
            currentAction = "";
        } else if (action.contentEquals(getString(R.string.repack))) {
            // Repack starts by appending "!" and the first barcode to currentAction, then asks for
            // the second product by scan or search.
            currentAction += "!" + barcode;
            final MyPopupDialog messageDialog = new MyPopupDialog(context,
                    getString(R.string.scan_next_item_to_sell),
                    getString(R.string.scan_or_search_single_item));
            messageDialog.setPositiveButton(getString(R.string.scan), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    messageDialog.dismiss();
                    if (scannerHardware) {
                        scannerEventUSB();
                    } else {
                        StaticMethods.scanEvent(POSActivity.this, prefs.getBoolean("scanner_default", true));
                    }
                }
            });
            messageDialog.setNeutralButton(getString(R.string.search), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    messageDialog.dismiss();

                    final List<Product> searchList = new ArrayList<>();
                    searchList.addAll(inventory);
                    searchList.addAll(fetchDeviations());
                    final MyListDialog searchListDialog = new MyListDialog(context, new ArrayList<Object>(searchList));
                    searchListDialog.setTitle(getString(R.string.search));
                    searchListDialog.useDefaults();
                    searchListDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            String clickedBarcode = ((Product) parent.getItemAtPosition(position)).getBarcode();

                            for (int i = 0; i < searchList.size(); i++) {
                                if (searchList.get(i).getBarcode().equals(clickedBarcode)) {
                                    searchListDialog.dismiss();
                                    // The search pick re-enters with currentAction, so the repack
                                    // segments keep growing.
                                    processScanResult(clickedBarcode, currentAction);
                                    break;
                                }
                            }
                        }
                    });
                    searchListDialog.show();
                }
            });
            messageDialog.show();
        } else if (action.contentEquals(getString(R.string.restock))) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("EXTRA_POS_PAUSED", true);
            bundle.putBoolean("EXTRA_RESTOCK", true);
            bundle.putString("EXTRA_CODE", barcode);
            launchActivity(StaticMethods.EDIT_PRO_ACT, bundle);
            currentAction = "";
        } else if (action.contentEquals(getString(R.string.refund))) {
            // Refunds need the product in stock or the catalogue; findProduct may append a
            // catalogue product to inventory.
            final int refIndex = findProduct(barcode);
            if (refIndex > -1) {
                final MyInputDialog damQuantDiag = new MyInputDialog(context, getString(R.string.no_items), getString(R.string.enter_no_items));
                damQuantDiag.showNumpad();
                damQuantDiag.setPositiveButton(getString(R.string.confirm_string), new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // The item count must be a whole number; the price that follows may
                            // have decimals.
                            final int numberOfRef = Integer.parseInt(damQuantDiag.getInputString());
                            damQuantDiag.dismiss();
                            final MyInputDialog damPriceDiag = new MyInputDialog(context, getString(R.string.enter_price), getString(R.string.enter_selling_price_on_slip));
                            damPriceDiag.showNumpad();
                            damPriceDiag.setPositiveButton(getString(R.string.confirm_string), new View.OnClickListener() {
                                public void onClick(View v) {
                                    try {
                                        final double price = Double.parseDouble(damPriceDiag.getInputString());
                                        damPriceDiag.dismiss();
                                        final MyPopupDialog damQuestDiag = new MyPopupDialog(context,
                                                getString(R.string.refund_or_damages),
                                                getString(R.string.is_item_damaged));
                                        damQuestDiag.useDefaults();
                                        damQuestDiag.setPositiveButton(getString(R.string.yes_string), new View.OnClickListener() {
                                            public void onClick(View v) {
                                                damQuestDiag.dismiss();
                                                int index = -1;
                                                double originalCost = 0;
                                                //fetch original product if it exists
                                                int position = 0;
                                                // The refund is booked against the product's entry
                                                // in the sales roll, with unit cost taken as total
                                                // cost / quantity, e.g. cost 60 over 4 sold gives
                                                // 15.
                                                for (ProductSale item : salesRoll.getProductSaleList()) {
                                                    if (item.getBarcode().contentEquals(barcode)) {
                                                        originalCost = (item.getTotalCost() / item.getQuantity());
                                                        index = position;
                                                        break;
                                                    }
                                                    position++;
                                                }
                                                if (index > -1) {
                                                    salesRoll.get(index).removeSale(
                                                            numberOfRef, price, originalCost,
                                                            false);
                                                }else {
                                                    // Without a roll entry, a sale of negative quantity
                                                    // at the refund price is added instead.
                                                    Product product = inventory.get(refIndex).clone();
                                                    product.setStock(-numberOfRef);
                                                    product.setPrice(price, StaticMethods.globalTags);
                                                    salesRoll.add(new ProductSale(product, false));
                                                }

                                                // Damaged items are not returned to stock; only a
                                                // log line with a negative count is written, e.g. 2
                                                // damaged log "damage(-2)".
                                                Product p = inventory.get(refIndex);
                                                LogEntry logEntry = new LogEntry(
                                                        StaticMethods.globalTags + ",damage(" + -numberOfRef + ")",
                                                        p.getStock(), p.getPrice(), p.getCost());
                                                p.addLog(logEntry);
                                                inventory.set(refIndex, p);
                                                MyPopupDialog reportRefundDiag = new MyPopupDialog(context, getString(R.string.added_to_damages),
                                                        inventory.get(refIndex).getDescription() + ": " + getString(R.string.added_to_damages) +
                                                                "\n" + getString(R.string.issue_refund) + ": " + StaticMethods.formatRand.format(price)
                                                );
                                                reportRefundDiag.useDefaults();
                                                reportRefundDiag.show();
                                            }
                                        });
                                        damQuestDiag.setNegativeButton(getString(R.string.no_string), new View.OnClickListener() {

                                            public void onClick(View v) {
                                                damQuestDiag.dismiss();
                                                int index = -1;
                                                double originalCost = 0;
                                                //fetch original product if it exists
                                                int position = 0;
                                                for (ProductSale item : salesRoll.getProductSaleList()) {
                                                    if (item.getBarcode().contentEquals(barcode)) {
                                                        originalCost = (item.getTotalCost() / item.getQuantity());
                                                        index = position;
                                                        break;
                                                    }
                                                    position++;
                                                }
                                                if (index > -1) {
                                                    salesRoll.get(index).removeSale(
                                                            numberOfRef, price, originalCost,
                                                            false);
                                                }else {
                                                    Product product = inventory.get(refIndex).clone();
                                                    product.setStock(-numberOfRef);
                                                    product.setPrice(price, StaticMethods.globalTags);
                                                    salesRoll.add(new ProductSale(product, false));
                                                }

                                                Product p = inventory.get(refIndex);
                                                // Refunded items go back into stock, e.g. stock 5
                                                // plus 2 refunded gives 7, logged as "refund(2)".
                                                p.setStock(p.getStock() + numberOfRef);
                                                LogEntry logEntry = new LogEntry(StaticMethods.globalTags + ",refund(" + numberOfRef + ")", p.getStock(),
                                                        p.getPrice(), p.getCost());
                                                p.addLog(logEntry);
                                                inventory.set(refIndex, p);
                                                MyPopupDialog reportRefundDiag = new MyPopupDialog(context, "Refund Issued",
                                                        "Please REFUND " + StaticMethods.formatRand.format(price)
                                                );
                                                reportRefundDiag.useDefaults();
                                                reportRefundDiag.show();
                                            }
                                        });
                                        damQuestDiag.show();
                                    } catch (NumberFormatException ex) {
                                        Toast.makeText(context, getString(R.string.invalid_number), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            damPriceDiag.show();
                        } catch (NumberFormatException ex) {
                            Toast.makeText(context, getString(R.string.invalid_number), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                damQuantDiag.show();
            } else {
                Toast.makeText(context, getString(R.string.product_not_found), Toast.LENGTH_SHORT).show();
            }
            currentAction = "";
        } else if (action.contains("REPACK")) {
            // currentAction holds the repack steps as "!"-separated segments: the repack action,
            // the barcode of the pack being broken up, the barcode of the target product, then the
            // two typed quantities: items in a box, then boxes. Segments 3 and 4 are appended only
            // after Integer.parseInt accepted them, so they parse here.
            String subaction[] = currentAction.split("!");
            // With five segments, "<repack>!111!222!6!2" gives p1 for 111, p2 for 222, totalQty 6
            // and requiredQty 2.
            if (subaction.length > 4) {
                int p1 = findProduct(subaction[1]), p2 = findProduct(subaction[2]),
                        requiredQty = Integer.parseInt(subaction[4]), totalQty = Integer.parseInt(subaction[3]);
                repackage(p1, p2, requiredQty, totalQty);
                currentAction = "";
            } else if (subaction.length == 3) {
                // With three segments the item count has just been typed; it is appended and the
                // box count is asked next.
                currentAction += "!" + barcode;
                final MyInputDialog inputDialog = new MyInputDialog(context, getString(R.string.no_boxes), getString(R.string.enter_no_boxes));
                inputDialog.showNumpad();
                inputDialog.setPositiveButton(getString(R.string.ok_string), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            String re = inputDialog.getInputString();
                            // parseInt only checks the text; the text itself is passed on and
                            // appended as a segment.
                            Integer.parseInt(re);
                            inputDialog.dismiss();
                            processScanResult(re, currentAction);
                        } catch (NumberFormatException ex) {
                            Toast.makeText(context, getString(R.string.invalid_number), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                inputDialog.show();
            } else {
                // Otherwise the code just scanned or typed is appended as the next segment and the
                // count of items in a box is asked for.
                currentAction += "!" + barcode;
                final MyInputDialog inputDialog = new MyInputDialog(context, getString(R.string.no_items), getString(R.string.enter_no_items_in_box));
                inputDialog.showNumpad();
                inputDialog.setPositiveButton(getString(R.string.ok_string), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            String re = inputDialog.getInputString();
                            Integer.parseInt(re);
                            inputDialog.dismiss();
                            processScanResult(re, currentAction);
                        } catch (NumberFormatException ex) {
                            Toast.makeText(context, getString(R.string.invalid_number), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                inputDialog.show();
            }
        }
    }

    /**
     * Moves stock from one product to another through Product.repackStock, tagging the logs with
     * the company code and the teller's name; an index of -1 on either side does nothing.
     */
    private void repackage(int prod1Index, int prod2Index, int qty1NeededToPack, int qty2FinalQty) {
        if (prod1Index > -1 && prod2Index > -1) {
            Product oldBox = inventory.get(prod1Index);
            inventory.get(prod1Index).repackStock(qty1NeededToPack, StaticMethods.globalTags + "," + userList.get(tellerIndex).getName());
            inventory.get(prod2Index).repackStock(oldBox, qty1NeededToPack, qty2FinalQty, StaticMethods.globalTags + "," + userList.get(tellerIndex).getName());
            Toast.makeText(context, "Repacked Successfully", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Front step of every add: a partner without an outlet picks one first, and for distributors
     * or partners a barcode new to the slip asks for a batch number. The add itself happens in
     * addItemToSlipCommit.
     */
    private void addItemToSlip(final String barcode, final boolean next) {
        Log.d("myLogsJuicer","POSActivity: addItemToSlip:START: barcode="+barcode+","+"next="+next);
        try {
            if (isPartner && outletIndex < 0) {
                Log.d("myLogsJuicer","POSActivity: addItemToSlip:isPartner:outletIndex="+outletIndex+","+"barcode="+barcode);
                showOutletsDialog(barcode);
            } else if (isDistributor || isPartner) {
                boolean isNew = true;
                for (Product p : slipList) {
                    if (p.getBarcode().contentEquals(barcode)) {
                        isNew = false;
                    }
                }
                // A barcode already on the slip skips the batch step and reuses the line.
                if (isNew) {
                    final MyInputDialog batchNoDialog = new MyInputDialog(context, "Batch Number", "Input Case Batch Number");
                    batchNoDialog.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                    batchNoDialog.setNegativeButton(getString(R.string.cancel_string), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            batchNoDialog.dismiss();
                            addItemToSlipCommit(barcode, next);
                        }
                    });
                    batchNoDialog.setPositiveButton(getString(R.string.confirm_string), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            batchNo = batchNoDialog.getInputString();
                            batchNoDialog.dismiss();
                            addItemToSlipCommit(barcode, next);
                        }
                    });
                    batchNoDialog.show();
                } else {
                    // item already on the slip: no batch number needed, just add it
                    addItemToSlipCommit(barcode, next);
                }
            }else{
                addItemToSlipCommit(barcode, next);
            }
        } catch (NullPointerException e) {
            // A NullPointerException in these steps falls back to a direct add.
            addItemToSlipCommit(barcode, next);
        }
    }

    /**
     * Adds one unit, or scaleQuantity, of the code to the slip, trying in turn an existing slip
     * line, stock, a custom item in deviations.json, a new custom item for manual sales, a
     * catalogue product priced on the spot, and finally the product editor. Returns whether
     * anything was found.
     */
    private boolean addItemToSlipCommit(final String barcode, boolean next) {
        boolean isItemFound = false;
        if (barcode != null && barcode.length() > 0) {
            // The code is tried both as given and as generateBarcode's form, so a typed price such
            // as "12.50" finds the custom item made from it.
            String fixedBarcode = generateBarcode(barcode);
            int index = 0;
            for (Product sp : slipList) {
                if (sp.getBarcode().contentEquals(barcode) || sp.getBarcode().contentEquals(fixedBarcode)) {
                    isItemFound = true;
                    // A typed scale quantity is used once and then reset to 0.
                    if (scaleQuantity == 0) {
                        sp.setStock(sp.getStock() + 1);
                        Toast.makeText(context, "Added 1 More", Toast.LENGTH_SHORT).show();
                    } else {
                        sp.setStock(sp.getStock() + scaleQuantity);
                        scaleQuantity = 0;
                    }
                    slipList.set(index, sp);
                    nextItemButton.setText(">" + sp.toPosString());
                    slipArrayAdapter.updateList(slipList);
                    break;
                }
                index++;
            }
            if (!isItemFound) {
                for (Product inv : inventory) {
                    if (inv.getBarcode().contentEquals(barcode) || inv.getBarcode().contentEquals(fixedBarcode)) {
                        isItemFound = true;
                        Product slipObj = inv.clone(true);
                        if (scaleQuantity == 0) {
                            slipObj.setStock(1);
                        } else {
                            slipObj.setStock(scaleQuantity);
                            scaleQuantity = 0;
                        }
                        // The batch number is stored as the new line's status.
                        slipObj.setStatus(batchNo);
                        slipList.add(slipObj);
                        nextItemButton.setText(">" + inv.toPosString());
                        slipArrayAdapter.updateList(slipList);
                        break;
                    }
                }
            }
            if (!isItemFound) {
                isItemFound = addDeviationToSlip(barcode);
                slipArrayAdapter.updateList(slipList);
            }
            if (!isItemFound) {
                // Only a manual sale creates a custom item: addDeviation writes it to
                // deviations.json, addDeviationToSlip reads it back into the slip, and
                // PurgeDeviations then drops entries that are now in stock or duplicated.
                if (currentAction.contentEquals(getString(R.string.manual_sale))) {
                    addDeviation(barcode);
                    isItemFound = addDeviationToSlip(barcode);
                    new PurgeDeviations().execute();
                    slipArrayAdapter.updateList(slipList);
                    if(isPartner && outletIndex>-1) totalButton.setText("[" + getString(R.string.sale).toUpperCase() + "] " +outletList.get(outletIndex).getName() + " > " + getString(R.string.total) + ": " + StaticMethods.formatRand.format(getTotal()));
                    else totalButton.setText(getString(R.string.total) + ": " + StaticMethods.formatRand.format(getTotal()));
                } else {
                    // Otherwise the add fails; an empty database gets a hint to update it, and
                    // next is cleared so no new scan starts.
                    if (productDatabase.size() == 0)
                        Toast.makeText(context, getString(R.string.update_database), Toast.LENGTH_LONG).show();
                    next = false;
                }
            } else {
                // The total label is plain for a non-distributor that is not a partner or has no
                // outlet; otherwise it shows "[SALE] outlet > Total: ..." with the outlet's name.
                if(!isDistributor && (!isPartner || outletIndex<=-1)) totalButton.setText(getString(R.string.total) + ": " + StaticMethods.formatRand.format(getTotal()));
                else totalButton.setText("[" + getString(R.string.sale).toUpperCase() + "] " +outletList.get(outletIndex).getName() + " > " + getString(R.string.total) + ": " + StaticMethods.formatRand.format(getTotal()));

            }
            // next starts another scan with the "scan next item" action, for continuous scanning.
            if (next) {
                Button nextButt = new Button(context);
                nextButt.setText(getString(R.string.scan_next_item_to_sell));
                scanButtonClick(nextButt);
            }
        }
        // A catalogue product not in stock is priced on the spot: the typed price is used as both
        // price and cost, a clone goes into inventory and one unit onto the slip.
        if (!isItemFound) {
            for (Product product : productDatabase) {
                if (barcode.equals(product.getBarcode())) {
                    isItemFound = true;
                    final Product tempProd = product;
                    final MyInputDialog tempPriceDialog = new MyInputDialog(context, tempProd.toLineString(), getString(R.string.enter_price));
                    tempPriceDialog.setPositiveButton(R.string.confirm_string, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            tempPriceDialog.dismiss();
                            Product p = tempProd.clone(true);
                            p.setPrice(tempPriceDialog.getInputDouble());
                            p.setCost(tempPriceDialog.getInputDouble());
                            inventory.add(p.clone());
                            p.setStock(1);
                            p.setStatus(batchNo);
                            slipList.add(p);
                            nextItemButton.setText(">" + p.toPosString());
                            slipArrayAdapter.updateList(slipList);
                        }
                    });
                    tempPriceDialog.show();
                    break;
                }
            }
            // Found nowhere: the product editor opens with the code, and RefreshNewProductsTask
            // adds the item to the slip when the returned extras carry EXTRA_POS_PAUSED.
            if (!isItemFound) {
                Toast.makeText(context, getString(R.string.item_not_found), Toast.LENGTH_LONG).show();
                Bundle bundle = new Bundle();
                bundle.putBoolean("EXTRA_POS_PAUSED", true);
                bundle.putString("EXTRA_CODE", barcode);
                bundle.putBoolean("EXTRA_POS_PAUSED", true);
                launchActivity(StaticMethods.EDIT_PRO_ACT, bundle);
                return isItemFound;
            }
            if (next) {
                Button nextButt = new Button(context);
                nextButt.setText(getString(R.string.scan_next_item_to_sell));
                scanButtonClick(nextButt);
            }
            return isItemFound;
        }
        return isItemFound;
    }

    /**
     * Lists the outlets. Picking one sets outletIndex and saves its code plus "_" as
     * outlet_prefix; with a barcode that item is then added, and with none (empty or containing
     * "none") the outlet's profile and stock are shown for selling. New opens the registration
     * screen for a partner customer and saves the barcode under EXTRA_OUT_CODE.
     */
    private void showOutletsDialog(final String barcode) {
        final MyListDialog outletsDialog = new MyListDialog(context, new ArrayList(outletList));
        outletsDialog.setTitle("Select Outlet");
        outletsDialog.useDefaults();
        outletsDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> p, final View view, int pos, long id) {
                // List items are cast to Company, so outletList entries must be Company objects
                // for this to work.
                final Company selectedOutlet = (Company) p.getAdapter().getItem(pos);
                final String oPrefix = selectedOutlet.getCode() + "_";

                outletsDialog.dismiss();

                int c = 0;
                // The index is found by code in outletList, since the tapped position belongs to
                // the dialog's adapter.
                for (Iterator<Business> it = outletList.iterator(); it.hasNext(); c++) {
                    Company outlet = (Company) it.next();
                    if (outlet.getCode().contentEquals(selectedOutlet.getCode())) {
                        outletIndex = c;
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("outlet_prefix", oPrefix);
                        editor.apply();
                        break;
                    }
                }

                if (barcode.length() > 0 && !barcode.contains("none"))
                    addItemToSlip(barcode, false);
                else {
                    ArrayList<Object> arr = new ArrayList<>();
                    // Stock saved under that outlet's prefix is loaded for the profile list.
                    List<Object> objects = StaticAndroidMethods.refreshInventoryObjs(POSActivity.this, arr, oPrefix);
                    final MyInfoListDialog outletProfileDialog = new MyInfoListDialog(context, objects);
                    outletProfileDialog.setTitle(selectedOutlet.getName());
                    outletProfileDialog.setMessage(selectedOutlet.toDetailString());
                    outletProfileDialog.linkify();
                    outletProfileDialog.setPositiveButton(getString(R.string.sell), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            outletProfileDialog.dismiss();
                            totalButton.setText("[" + getString(R.string.sale).toUpperCase() + "] " + selectedOutlet.getName() + " > " + getString(R.string.total) + ": " + StaticMethods.formatRand.format(getTotal()));
                            // the view that was tapped in the outlet list, not this button
                            searchButtonDefaultClick(view);
                        }
                    });
                    outletProfileDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> p, View view, int pos, long id) {
                            Product product = (Product) p.getAdapter().getItem(pos);
                            String code = product.getBarcode();
                            // Picking a profile item relabels the total with the outlet's name and
                            // adds the item.
                            totalButton.setText("[" + getString(R.string.sale).toUpperCase() + "] " + selectedOutlet.getName() + " > " + getString(R.string.total) + ": " + StaticMethods.formatRand.format(getTotal()));
                            addItemToSlip(code, false);
                        }
                    });
                    outletProfileDialog.show();
                }
            }
        });

        outletsDialog.setNegativeButton(R.string.new_string, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                outletsDialog.dismiss();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("EXTRA_OUT_CODE", barcode);
                editor.apply();

                Bundle bundle = new Bundle();
                // The partner flag makes the setup screen write the new customer under the
                // "partner_" prefix and return it as an outlet.
                bundle.putBoolean("EXTRA_PARTNER", true);
                launchActivity(StaticMethods.USER_INFO, bundle);
            }
        });

        outletsDialog.show();
    }

    private void saveOutlets() {
        final String SAVE_OUTLETS_FILENAME = "myLogsJuicer: POS: saveOutlets:cloneJsonList";
        // Writes outletList to outlets.json, replacing the file's list.
        File outletsFile = new File(context.getFilesDir(), "outlets.json");
        StaticMethods.cloneJsonList(outletsFile, new ArrayList<Object>(outletList), SAVE_OUTLETS_FILENAME);
    }

    private void saveStock(String prefix, List<Object> objects) {
        final String SAVE_STOCK_FILENAME = "myLogsJuicer: POS: saveStock:cloneJsonList";
        File stockFile = new File(context.getFilesDir(), prefix + "stock.json");
        StaticMethods.cloneJsonList(stockFile, objects, SAVE_STOCK_FILENAME);
    }

    private void switchButtonsToStock() {
        final String prefix = prefs.getString("outlet_prefix", "");
        final Button cardButt = (Button) findViewById(R.id.pay_card_button);
        final Button cashButt = (Button) findViewById(R.id.pay_cash_button);

        cardButt.setText(R.string.save_string);
        cardButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String SAVE_STOCK_FILENAME = "myLogsJuicer: POS:showOutletsDialog:cardButtonClick: SAVE_STOCK";
                File stockFile = new File(context.getFilesDir(), prefix + "stock.json");
                StaticMethods.cloneJsonList(stockFile, new ArrayList<Object>(slipList), SAVE_STOCK_FILENAME);
                slipList.clear();
                slipArrayAdapter.updateList(slipList);
                nextItemButton.setText(getString(R.string.scan_next_item_to_sell));
                totalButton.setText(getString(R.string.start));
                outletIndex = -1;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("outlet_prefix", "");
                editor.apply();

                cardButt.setText(R.string.card);
                cardButt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cardButton(view);
                    }
                });

                cashButt.setText(R.string.cash);
                cashButt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cashButton(view);
                    }
                });
            }
        });

        cashButt.setText(R.string.clear);
        cashButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slipList.clear();
                slipArrayAdapter.updateList(slipList);
                nextItemButton.setText(getString(R.string.scan_next_item_to_sell));
                totalButton.setText(getString(R.string.start));
                outletIndex = -1;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("outlet_prefix", "");
                editor.apply();

                cardButt.setText(R.string.card);
                cardButt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cardButton(view);
                    }
                });

                cashButt.setText(R.string.cash);
                cashButt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cashButton(view);
                    }
                });
            }
        });
    }

    /**
     * Reads custom items from deviations.json, keeping the valid ones after trimming suppliers and
     * logs; a trim failure is logged and the item is kept.
     */
    private List<Product> fetchDeviations() {
        final String TAG = "myLogsJuicer";
        List<Product> dList = new ArrayList<>();
        File dFile = new File(context.getFilesDir(), "deviations.json");
        List<Object> deviations = StaticMethods.readJsonList(dFile, Product.class);
        for (Object object : deviations) {
            Product p = (Product) object;
            if (p.productIsValid()) {
                try {
                    p.purgeSuppliers();
                } catch (Exception e) {
                    Log.e(TAG, "Main:purgeSuppliers: Exception:" + e);
                }
                try {
                    p.purgeLogs();
                } catch (Exception e) {
                    Log.e(TAG, "Main:purgeLogs: Exception:" + e);
                }
                dList.add(p);
            }
        }
        return dList;
    }

    /**
     * Derives a barcode from a price; prices in "/kg" get a scale barcode.
     *
     * @return barcode
     */
    static String generateBarcode(String price) {
        boolean scale = false;
        // A scale price such as "10/kg" becomes "80810.808", and one with decimals such as
        // "10.5/kg" becomes "80810.5808", before hashing.
        if (price.contains("/kg")) {
            price = "808" + price.split("/kg")[0];
            if (price.contains("."))
                price += "808";
            else
                price += ".808";
            scale = true;
        }
        boolean alphanumeric = true;
        int pHash;
        try {
            // A numeric price is scaled to thousandths, prefixed with "909", read as a long,
            // written in hex, and its hash masked to a non-negative int. E.g. "12.50" gives 12500,
            // then "90912500", then the hash of that number's hex text. The same price always
            // gives the same code.
            pHash = Long.toHexString(Long.parseLong("909" + Math.round(Double.parseDouble(price) * 1000.0))).hashCode() & 0x7FFFFFFF;
            alphanumeric = false;
        } catch (NumberFormatException e) { //for alphanumerics
            // Text that is not a number, or a number too large for a long, uses its own string
            // hash without the mask and gets the "707" prefix.
            pHash = price.hashCode();
        }
        if (scale)
            return "808" + Integer.toString(pHash);
        if (alphanumeric)
            return "707" + Integer.toString(pHash);
        return "909" + Integer.toString(pHash);
    }

    /**
     * Adds a custom item for a typed value to deviations.json unless one already has this code or
     * the same price. "/kg" values make a scale item priced per kg; digit strings without a point
     * that have eight or more characters, or five or more starting with 0, become a barcode item
     * without a price; anything else is a priced custom item.
     */
    private void addDeviation(String price) {
        final String TAG = "myLogsJuicer";
        try {
            boolean scale = false;
            if (price.contains("/kg"))
                scale = true;

            String bc = generateBarcode(price);
            boolean exists = false;
            boolean similarPrice = false;
            List<Product> productList = new ArrayList<>();
            File dFile = new File(context.getFilesDir(), "deviations.json");
            List<Object> deviations = StaticMethods.readJsonList(dFile, Product.class);
            for (Object object : deviations) {
                Product p = (Product) object;
                if (p.productIsValid()) {
                    try {
                        p.purgeSuppliers();
                    } catch (Exception e) {
                        Log.e(TAG, "POS:addDeviation:purgeSuppliers: Exception:" + e);
                    }
                    try {
                        p.purgeLogs();
                    } catch (Exception e) {
                        Log.e(TAG, "POS:addDeviation:purgeLogs: Exception:" + e);
                    }
                    // The first match stops further checks, but every valid item is still kept for
                    // rewriting the file; a price that is not a number makes the price check log a
                    // parse error.
                    if (!exists && !similarPrice) {
                        try {
                            if (p.getBarcode().contentEquals(price) || p.getBarcode().contentEquals(bc))
                                exists = true;
                            else if (p.getPrice() == Double.parseDouble(price))
                                similarPrice = true;
                        } catch (NumberFormatException nfe) {
                            Log.e(TAG, "POS:addDeviation:NumberParsingException:" + nfe);
                        }
                    }
                    productList.add(p);
                }
            }
            if (!exists && !similarPrice) {
                Product product = new Product();

                if (scale) {
                    // The scale item's price is the number before "/kg", and its cost is set equal
                    // to the price.
                    Double p = Double.parseDouble(price.split("/kg")[0]);
                    product.setPrice(p);
                    product.setBarcode(bc);
                    product.setCost(product.getPrice());
                    product.setBrand(prefs.getString("company_name", "Unknown Brand"));
                    product.setDescription("Custom Item");
                    product.setSize("scale: R/kg");
                } else if (price.length() >= 5 && !price.contains(".") && (price.length() >= 8 || price.startsWith("0"))) {
                    product.setBarcode(price);
                    product.setBrand(prefs.getString("company_name", "Unknown Brand"));
                    product.setDescription("Custom Barcode Item");
                    product.setSize("unknown");
                } else {
                    product.setPrice(Double.parseDouble(price));
                    product.setBarcode(bc);
                    product.setCost(product.getPrice());
                    product.setBrand(prefs.getString("company_name", "Unknown Brand"));
                    product.setDescription("Custom Item");
                    product.setSize("size");
                }

                productList.add(product);
                // The file is rewritten with the valid items read plus the new one, so invalid
                // entries are dropped from it.
                deviations = new ArrayList<Object>(productList);

                StaticMethods.cloneJsonList(dFile, deviations, "POSActivity:Deviation");
            }
        } catch (NumberFormatException nfe) {
            Toast.makeText(context, getString(R.string.invalid_number), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks up a custom item by the code as given or by its generated form and adds one unit, or
     * the scale quantity, to the slip. Codes containing '.' or shorter than seven characters are
     * treated as prices; longer codes without a point are used as they are.
     */
    private boolean addDeviationToSlip(String barcode) {
        final String TAG = "myLogsJuicer";
        boolean contains = false;
        String bc = "";

        try {
            if (barcode.contains(".") || barcode.length() < 7)
                bc = generateBarcode(barcode);
            else
                bc = barcode;
        } catch (NumberFormatException nfe) {
            Toast.makeText(context, getString(R.string.invalid_number), Toast.LENGTH_SHORT).show();
            return false;
        }

        try {
            File file = new File(context.getFilesDir(), "deviations.json");
            List<Object> deviations = StaticMethods.readJsonList(file, Product.class);

            for (Object obj : deviations) {
                Product product = (Product) obj;
                if ((product.getBarcode().contentEquals(barcode) || product.getBarcode().contentEquals(bc)) && product.productIsValid()) {
                    try {
                        product.purgeSuppliers();
                    } catch (Exception e) {
                        Log.e(TAG, "POS:addDeviationToSlip:purgeSuppliers: Exception:" + e);
                    }
                    try {
                        product.purgeLogs();
                    } catch (Exception e) {
                        Log.e(TAG, "POS:addDeviationToSlip:purgeLogs: Exception:" + e);
                    }
                    Product p = product.clone(true);
                    if (p.getSize().contains("scale")) {
                        // A scale item takes scaleQuantity, which is 0 unless a weight was typed
                        // first.
                        p.setStock(scaleQuantity);
                        scaleQuantity = 0.0D;
                    } else
                        p.setStock(1);
                    slipList.add(p);
                    nextItemButton.setText(">" + p.toPosString());
                    slipArrayAdapter.updateList(slipList);
                    contains = true;
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "POS:addDeviationToSlip: Exception:" + e);
        }
        return contains;
    }

    /**
     * Lower-cases the customer tag, then runs the loyalty steps when loyalty_enabled is set, else
     * closes the sale directly. Callers pass the company code as the tag.
     */
    private void completeTransaction(String customer, String paymentMethod) {
        customer = customer.toLowerCase();

        if (prefs.getBoolean("loyalty_enabled", false))
            showLoyaltyDialog(customer, paymentMethod);
        else
            closeSale(customer, paymentMethod);
    }

    /**
     * Books the slip: each line is sold out of stock or out of the custom items file, its recipe
     * consumables are taken, and it is added to the sales roll and the teller's totals. Partner
     * outlet sales also add the lines to that outlet's stock file. It then prints when a printer
     * is known, clears the slip, adds the total to the running cash or card sum, and saves and
     * finishes with RESULT_OK.
     */
    private void closeSale(String customer, String paymentMethod) {
        final String TAG = "myLogsJuicer";

        User user = null;
        try {
            user = userList.get(tellerIndex);
        } catch (ArrayIndexOutOfBoundsException e) {
            user = userList.get(userList.size() - 1);
        }

        Date date = new Date();
        // The transaction ID is the time in hex, "l", the saved userID (or the device ID when
        // unset), "l", the device ID; e.g. 255 ms, "Shop-A7" and "D1" give "fflShop-A7lD1".
        final String transactionID = Long.toHexString(date.getTime()) + "l" + prefs.getString("userID", salesRoll.getDeviceID()) + "l" + salesRoll.getDeviceID();

        boolean isCardTransaction = paymentMethod.contentEquals(getString(R.string.card));
        Log.d(TAG, "POS:closeSale:isCardTransaction = " + isCardTransaction);

        // Receipt header: company name, the contact number from preferences, and a
        // customer-receipt banner.
        String printRoll = prefs.getString("company_name", getString(R.string.app_name))
                + "\n" + getString(R.string.contact) + ":" + prefs.getString("contact", "+27 21 555 0100") + "\n\n******" + getString(R.string.customer_recpt) + "******\n\n";
        double totalAmount = 0.0D;
        for (Product product : slipList) {
            boolean exists = false;
            int c = 0;
            for (Iterator<Product> it = inventory.iterator(); it.hasNext(); c++) {
                Product p = it.next();
                if (product.getBarcode().contentEquals(p.getBarcode())) {
                    // Stock lines are rounded to two decimals as they are summed; custom-item
                    // lines below are added unrounded.
                    totalAmount = StaticMethods.round(totalAmount + product.getPrice() * product.getStock(), 2);
                    printRoll += product.toSlipStringQty(StaticMethods.PRINT_SLIP_WIDTH) + "\n";
                    String batchNo = product.fetchBatchNoWComma();

                    // The stock log tag is "customer,>transactionID<,payment,teller" plus the
                    // line's batch text.
                    p.sellStock(product.getStock(), customer + ",>" + transactionID + "<," + paymentMethod + "," + user.getName() + batchNo);
                    consumeMaterials(p, customer + ",>" + transactionID + "<,");
                    addItemToSales(product, isCardTransaction);

                    inventory.set(c, p);
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                // Lines not in stock are looked up in deviations.json, and the file is rewritten
                // after each such line so its stock change is kept.
                File dFile = new File(context.getFilesDir(), "deviations.json");
                List<Object> deviations = StaticMethods.readJsonList(dFile, Product.class);
                for (Object object : deviations) {
                    Product p = (Product) object;
                    if (product.getBarcode().contentEquals(p.getBarcode())) {
                        totalAmount += product.getPrice() * product.getStock();
                        printRoll += product.toPrintSlipString(StaticMethods.PRINT_SLIP_WIDTH) + "\n";

                        p.sellStock(product.getStock(), customer + ",>" + transactionID + "<," + user.getName());
                        consumeMaterials(p, customer + ",>" + transactionID + "<,");
                        addItemToSales(product, isCardTransaction);

                        break;
                    }
                }
                StaticMethods.cloneJsonList(dFile, deviations, "POSActivity:completeTransaction");
            }
        }

        // Every slip line is also added to the teller's own sales totals.
        for (Product product : slipList)
            user.addTellerSale(product, isCardTransaction);

        // Partner sale: the outlet's stock file is loaded by its escaped code prefix; existing
        // lines gain the sold quantity and take the sale price as cost, and new lines are cloned
        // in. The log tag starts with the prefix with "_" turned into ";", e.g. "A7_" gives "A7;".
        if (isPartner && outletIndex > -1) {
            final String code = StaticMethods.escape(outletList.get(outletIndex).getCode()) + "_";
            List<Object> stock = StaticAndroidMethods.refreshInventoryObjs(POSActivity.this, new ArrayList<Object>(), code);
            for (Product product : slipList) {
                boolean exists = false;
                int c = 0;
                for (Iterator<Object> it = stock.iterator(); it.hasNext(); c++) {
                    Product p = (Product) it.next();
                    if (product.getBarcode().contentEquals(p.getBarcode())) {
                        p.addStock(product.getStock(), code.replace("_", ";") + customer + ",>" + transactionID + "<,");
                        p.setCost(product.getPrice());
                        stock.set(c, p);
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    Product p = product.clone(true);
                    p.setCost(product.getPrice());
                    p.addStock(product.getStock(), code.replace("_", ";") + customer + ",>" + transactionID + "<,");
                    stock.add(p);
                }
            }

            final String SAVE_STOCK_FILENAME = "myLogsJuicer: POS:showOutletsDialog:cardButtonClick: SAVE_STOCK";
            File stockFile = new File(context.getFilesDir(), code + "stock.json");
            StaticMethods.cloneJsonList(stockFile, stock, SAVE_STOCK_FILENAME);
        }
        // The outlet choice is reset after every sale, so the next partner sale asks again.
        outletIndex = -1;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("outlet_prefix", "");
        editor.apply();
        if (mDevice != null) {
            // The printed footer adds total, amount tendered under the payment method's name,
            // change, time and ID, padded to 24 columns; e.g. total 47.50 with 50 tendered prints
            // change 2.50.
            printRoll = printRoll + "\n" + StaticMethods.toSlipString("Total", StaticMethods.formatRand.format(totalAmount), 24) + "\n"
                    + StaticMethods.toSlipString(paymentMethod, StaticMethods.formatRand.format(amountTendered), 24) + "\n"
                    + StaticMethods.toSlipString("Change", StaticMethods.formatRand.format((amountTendered - totalAmount)), 24) + "\n\n"
                    + "Time: " + StaticMethods.getNiceDateString(date) + "\nTRID: " + transactionID;

            final String finalPrintRoll = printRoll;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    printToPrinter(finalPrintRoll);
                }
            };

            // printToPrinter waits on the USB transfer, so it runs on its own thread.
            new Thread(r).start();
        }

        slipList.clear();
        slipArrayAdapter.updateList(slipList);
        nextItemButton.setText(getString(R.string.scan_next_item_to_sell));
        totalButton.setText(R.string.total);

        // Running cash and card totals are stored as floats; closing the till exports them and
        // resets both to 0.
        if (isCardTransaction)
            editor.putFloat("card_pay", prefs.getFloat("card_pay", 0) + (float) totalAmount);
        else
            editor.putFloat("cash_pay", prefs.getFloat("cash_pay", 0) + (float) totalAmount);

        editor.apply();
        setResult(RESULT_OK);
        saveDataThread(true);
    }

    /**
     * Adds the line to the roll entry with the same barcode, or starts a new entry; lastUpdated is
     * set to now, so the next resume or start sends the roll.
     */
    private void addItemToSales(Product product, boolean isCardTransaction) {
        final String TAG = "myLogsJuicer";
        boolean found = false;
        int c = 0;
        for (ProductSale ps : salesRoll.getProductSaleList()) {
            if (product.getBarcode().contentEquals(ps.getBarcode())) {
                ps.addSale(product.getStock(), product.getPrice(), product.getCost(), isCardTransaction);
                salesRoll.set(c, ps);
                found = true;
                break;
            }
            c++;
        }
        if (!found) {
            Log.d(TAG, "POS:addItemToSales:Product Not Found");
            salesRoll.add(new ProductSale(product, isCardTransaction));
            Log.d(TAG, "POS:addItemToSales:Added:" + product.toFullString());
        }
        salesRoll.setLastUpdated(new Date().getTime());
    }

    /**
     * Recipe text is "barcode:quantity" pairs joined by ';'. Each ingredient found in stock sells
     * that quantity tagged "cons,", then its own recipe is consumed in turn; e.g. "111:2;222:0.5"
     * takes 2 of 111 and 0.5 of 222 per call. An empty recipe or an unknown code gives index -1
     * and is skipped by the catch.
     */
    private void consumeMaterials(Product product, String customer) {
        String recipe = product.getConsumables();
        for (String s1 : recipe.split(";")) {
            String[] sub = s1.split(":");
            int pos = findProduct(sub[0]);
            Product consumable = null;
            try {
                consumable = inventory.get(pos);
                // An entry without ":quantity" throws an array index exception, which the same
                // catch skips.
                consumable.sellStock(Double.parseDouble(sub[1]), "cons," + customer);
                consumeMaterials(consumable, customer);
                inventory.set(pos, consumable);
            } catch (IndexOutOfBoundsException ignore) {
            }
        }
    }

    /**
     * Parses raw materials list and subtracts amounts from given {@code stockList}
     *
     * @param product   The {@code Product} to parse for consumable raw materials
     * @param tag       The transaction tag for logger
     * @param stockList The stock to take the raw materials from
     * @return updated {@code stockList}
     */
    static List<Product> consumeMaterials(Product product, String tag, List<Product> stockList) {
        String recipe = product.getConsumables();
        for (String s1 : recipe.split(";")) {
            String[] sub = s1.split(":");
            int pos = -1;
            // Codes of one character or less are not looked up, leaving pos at -1 so the get below
            // throws and the entry is skipped.
            if (sub[0] != null && sub[0].length() > 1) {
                int c = 0;
                for (Product product1 : stockList) {
                    if (product1.getBarcode().contentEquals(sub[0])) {
                        pos = c;
                        break;
                    }
                    c++;
                }
            }
            Product consumable = null;
            try {
                consumable = stockList.get(pos);
                consumable.sellStock(Double.parseDouble(sub[1]), "cons," + tag);
                stockList = consumeMaterials(consumable, tag, stockList);

                stockList.set(pos, consumable);
            } catch (IndexOutOfBoundsException ignore) {
            }
        }
        return stockList;
    }

    /**
     * Returns the stock index for a barcode of two or more characters, or -1 for shorter or
     * unknown codes. A lookup can grow inventory, because a database-only product is appended to
     * it.
     */
    private int findProduct(String barcode) {
        if (barcode != null && barcode.length() > 1) {
            int c = 0;
            for (Iterator<Product> it = inventory.iterator(); it.hasNext(); c++) {
                Product product = it.next();
                if (product.getBarcode().contentEquals(barcode)) {
                    return c;
                }
            }
            // a product found in the database is appended, so its index is the old inventory size
            for (Product product : productDatabase) {
                if (product.getBarcode().contentEquals(barcode)) {
                    inventory.add(product);
                    return c;
                }
            }
        }
        return -1;
    }

    /**
     * Compares each teller's stored password with the decimal String.hashCode of the typed PIN;
     * e.g. "1234" is compared with "1509442". The first match becomes the logged-in teller; no
     * match sets tellerIndex to -10, logging the teller out.
     */
    private int validatePin(String pin) {
        for (int c = 0; c < userList.size(); c++) {
            User user = userList.get(c);
            if (user.getPassword().contentEquals(Integer.toString(pin.hashCode()))) {
                tellerIndex = c;
                return tellerIndex;
            }
        }
        tellerIndex = -10;
        return tellerIndex;
    }


    /**
     * Asks whether the customer is in the loyalty scheme; yes and join both go to the number
     * entry, and dismiss closes the sale without loyalty.
     */
    private void showLoyaltyDialog(final String tags, final String paymentMethod) {
        final MyPopupDialog askLoyaltyDiag = new MyPopupDialog(context,
                getString(R.string.loyalty_reward), getString(R.string.ask_customer_if_loyal));
        askLoyaltyDiag.setIcon(context, R.drawable.ic_loyalty_24dp);
        View.OnClickListener confirmListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoyaltyInputDialog(askLoyaltyDiag, tags, paymentMethod);
            }
        };
        askLoyaltyDiag.setPositiveButton(getString(R.string.yes_string), confirmListener);
        askLoyaltyDiag.setNeutralButton(getString(R.string.join), confirmListener);
        askLoyaltyDiag.setNegativeButton(getString(R.string.dismiss), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askLoyaltyDiag.dismiss();
                closeSale(tags, paymentMethod);
            }
        });
        askLoyaltyDiag.show();
    }

    /**
     * Finds or adds the customer by contact number in customers.json, records a visit with the
     * slip total and the sold barcodes, and saves the file. A reward is offered on every third
     * visit or above 100 points, and a welcome scratch card when the visit count reads 0; each
     * path ends in closeSale with the customer's ID added to the tag.
     */
    private void showLoyaltyInputDialog(final Dialog parentDialog, final String tags, final String paymentMethod) {
        final File file = new File(context.getFilesDir(), "customers.json");
        final List custObjectList = StaticMethods.readJsonList(file, Customer.class);
        final List customers = new ArrayList<>();
        for (Object o : custObjectList) {
            customers.add((Customer) o);
        }
        final MyInputDialog customerDialog = new MyInputDialog(context,
                getString(R.string.loyalty_reward), getString(R.string.input_contact));
        customerDialog.showNumpad();
        customerDialog.setPositiveButton(getString(R.string.confirm_string), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputString = customerDialog.getInputString();
                Customer customer = new Customer(inputString);
                int length = inputString.length();
                // Ten characters is the minimum for a contact number; shorter input shows a toast
                // and keeps the dialog open.
                if (length >= 10) { // number valid
                    parentDialog.dismiss();
                    // Generate list of sold barcodes
                    StringBuilder salesBuilder = new StringBuilder();
                    // Sold barcodes are recorded as "code;code;" with the visit.
                    for (Product p : slipList) {
                        salesBuilder.append(p.getBarcode()).append(";");
                    }
                    boolean userFound = false;
                    int index = 0;
                    // Find customer object
                    for (Object object : customers) {
                        Customer custObject = (Customer) object;
                        if (custObject.getUserID().contentEquals(customer.getUserID())) {
                            userFound = true;
                            break;
                        }
                        index++;
                    }
                    // customerIndex is captured for the redeem handlers, which write the customer
                    // back at that position.
                    int customerIndex;
                    if (userFound) {
                        customerIndex = index;
                        customer = (Customer) customers.get(customerIndex);
                        customer.addVisit(getTotal(), salesBuilder.toString());
                        customers.set(index, customer);
                    } else {
                        customerIndex = customers.size();
                        customer.addVisit(getTotal(), salesBuilder.toString());
                        customers.add(customer);
                    }
                    custObjectList.clear();
                    custObjectList.addAll(customers);
                    StaticMethods.cloneJsonList(file, custObjectList, "POSActivity:completeTransaction:customerDialog");
                    customerDialog.dismiss();
                    // E.g. visits 3, 6 or 9 qualify, as does more than 100 points; a count of 0 is
                    // excluded from the visit test.
                    if ((customer.getVisits() != 0 && customer.getVisits() % 3 == 0) ||
                            customer.getPoints() > 100.0) { // We have a winner
                        final MyPopupDialog rewardAchievedDialog = new MyPopupDialog(POSActivity.this.context,
                                getString(R.string.reward_reached)+"!", customer.toDetailString());
                        rewardAchievedDialog.setIcon(POSActivity.this.context, R.drawable.success_blue);
                        final Customer finalCustObject = customer;
                        rewardAchievedDialog.setPositiveButton(getString(R.string.redeem), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                rewardAchievedDialog.dismiss();
                                // Redeem points
                                finalCustObject.redeem();
                                // The redeemed customer replaces its entry and the file is saved
                                // before the sale closes.
                                custObjectList.set(customerIndex, finalCustObject);
                                StaticMethods.cloneJsonList(file, custObjectList, "POSActivity:completeTransaction:rewardAchieved");
                                closeSale(tags+","+finalCustObject.getUserID(), paymentMethod);
                            }
                        });
                        rewardAchievedDialog.setNeutralButton(getString(R.string.title_activity_scratch), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                rewardAchievedDialog.dismiss();
                                Bundle extras = new Bundle();
                                extras.putString("EXTRA_CONTACT", finalCustObject.getContact());
                                launchActivity(StaticMethods.SCRATCH_ACT, extras);
                                closeSale(tags+","+finalCustObject.getUserID(), paymentMethod);
                            }
                        });
                        // The messaging share button is offered only to tellers at LEVEL_TELLER or
                        // better.
                        if (userList.get(tellerIndex).getLevel() <= StaticMethods.LEVEL_TELLER) {
                            rewardAchievedDialog.setNegativeButton(getString(R.string.whatsapp), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    rewardAchievedDialog.dismiss();
                                    // Don't redeem
                                    sendWhatsApp(finalCustObject.getContact(),
                                            prefs.getString("company_name", "eTill") + "\n\n*Scratch and Win* click the link:\n" +
                                                    "http://pos-vendor.example/scratch");
                                    closeSale(tags+","+finalCustObject.getUserID(), paymentMethod);
                                }
                            });
                        }
                        rewardAchievedDialog.show();
                    } else if (userList.get(tellerIndex).getLevel() <= StaticMethods.LEVEL_TELLER && customer.getVisits() == 0) { // welcome rewards dialog
                        final MyPopupDialog rewardAchievedDialog = new MyPopupDialog(POSActivity.this.context,
                                getString(R.string.welcome_new_customer) + "!", getString(R.string.complementary_scratch_to_win));
                        rewardAchievedDialog.setIcon(POSActivity.this.context, R.drawable.ic_loyalty_gold_24dp);
                        final Customer finalCustObject = customer;
                        rewardAchievedDialog.setPositiveButton(getString(R.string.yes_string), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                rewardAchievedDialog.dismiss();
                                // Redeem points
                                Bundle extras = new Bundle();
                                extras.putString("EXTRA_CONTACT", finalCustObject.getContact());
                                launchActivity(StaticMethods.SCRATCH_ACT, extras);
                                finalCustObject.redeem();
                                custObjectList.set(customerIndex, finalCustObject);
                                StaticMethods.cloneJsonList(file, custObjectList, "POSActivity:completeTransaction:rewardAchieved");
                                closeSale(tags+","+finalCustObject.getUserID(), paymentMethod);
                            }
                        });
                        rewardAchievedDialog.setNeutralButton(getString(R.string.whatsapp), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                rewardAchievedDialog.dismiss();
                                sendWhatsApp(finalCustObject.getContact(),
                                        prefs.getString("company_name", "eTill") + "\n\n*Scratch and Win* click the link:\n" +
                                                "http://pos-vendor.example/scratch");
                                closeSale(tags+","+finalCustObject.getUserID(), paymentMethod);
                            }
                        });
                        rewardAchievedDialog.setNegativeButton(getString(R.string.no_string), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                rewardAchievedDialog.dismiss();
                                closeSale(tags+","+finalCustObject.getUserID(), paymentMethod);
                            }
                        });
                        rewardAchievedDialog.show();
                    } else { // No rewards
                        closeSale(tags+","+customer.getUserID(), paymentMethod);
                    }
                } else {
                    Toast.makeText(context, getString(R.string.invalid_number), Toast.LENGTH_SHORT).show();
                }
            }
        });
        customerDialog.setNegativeButton(getString(R.string.cancel_string), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customerDialog.dismiss();
            }
        });
        customerDialog.show();
    }

    /**
     * Shows the last 30 group-chat packs, newest first, from the gr_chat_inbox preference, and
     * lets a logged-in teller send a "grp" request. Packs are separated by "##" and their fields
     * by '&', starting with message and sender; a pack whose sixth field is true and holds "!!u"
     * can be accepted or rejected, which rewrites it to "!!a" or "!!r" in the stored inbox.
     */
    public void openGroupChat(View v) {
        if (!this.isFinishing() && !groupMessageWindow && tellerIndex > -1) {
            String inbox = prefs.getString("gr_chat_inbox", "");
            String[] messagePacks = inbox.split("##");
            String inboxCopy = "";
            List messageList = new ArrayList<String>();
            // The pack shown at each list position, newest first (-1 for one sent from here)
            final List<Integer> packIndex = new ArrayList<>();
            // Keep last 30 chats
            for (int i = messagePacks.length - 1; i > -1 && i > messagePacks.length - 31; i-- ) {
                String messagePack = messagePacks[i];
                String[] msgPiece = messagePack.split("&");
                try {
                    messageList.add("#" + StaticMethods.unescape(msgPiece[1]) + "\n" + StaticMethods.unescape(msgPiece[0]));
                    packIndex.add(i);
                    inboxCopy = inboxCopy+ messagePack +"##";
                } catch (IndexOutOfBoundsException e) { }
            }
            final MyChatDialog messageDiag = new MyChatDialog(context, messageList, this.userList.get(tellerIndex).getName());
            messageDiag.setCancelable(true);
            messageDiag.setTitle(prefs.getString("gr_chat_title", getString(R.string.group_chat)));
            messageDiag.setSendMessageButtonListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String message = messageDiag.getMessageText();

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("gr_chat_sent", "user");
                    editor.apply();
                    // Request: grp, escaped user ID, teller name, message, then the gr_tag
                    // preference, "local" when unset.
                    String messageRequest = "grp&" + StaticMethods.escape(userID) + "&"
                            + StaticMethods.escape(userList.get(tellerIndex).getName()) + "&"
                            + StaticMethods.escape(message) + "&" + prefs.getString("gr_tag", "local");
                    sendServerRequest(StaticMethods.serverUrl, messageRequest);
                    // The sent message is shown at once, without waiting for the server to echo
                    // it.
                    messageList.add(0, "#" + userList.get(tellerIndex).getName() + "\n" + message);
                    packIndex.add(0, -1);
                    messageDiag.updateMessages(messageList);
                    messageDiag.clearText();
                }
            });
            messageDiag.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The chat adapter draws the rows in reverse order
                    final int pack = packIndex.get(packIndex.size() - 1 - position);
                    if (pack < 0) {
                        return;
                    }
                    // The tapped pack is split again to show its sender as title and its text as
                    // message.
                    String[] msgPiece = messagePacks[pack].split("&");
                    final MyPopupDialog popupDialog = new MyPopupDialog(POSActivity.this.context,
                            StaticMethods.unescape(msgPiece[1]),
                            StaticMethods.unescape(msgPiece[0]));
                    popupDialog.linkify();
                    popupDialog.setPositiveButton(getString(R.string.done_string),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    popupDialog.dismiss();
                                    groupMessageWindow = false;
                                    displayedDialog = "";
                                }
                            });
                    try {
                        // Action messages
                        boolean actionable = Boolean.parseBoolean(msgPiece[5]);
                        if (actionable && messagePacks[pack].contains("!!u")) {
                            popupDialog.setNegativeButton(getString(R.string.reject_string),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            popupDialog.dismiss();
                                            displayedDialog = "";
                                            // The pack is changed in the array that all rows
                                            // share, then the inbox is rebuilt with "##" after
                                            // every pack and saved.
                                            messagePacks[pack] = messagePacks[pack].replace("!!u", "!!r");
                                            String tempInbox = "";
                                            for (String m : messagePacks) {
                                                tempInbox = tempInbox+ m +"##";
                                            }
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("gr_chat_inbox", tempInbox);
                                            editor.apply();
                                            pendingMessages = true;
                                            Toast.makeText(POSActivity.this.context,
                                                    getString(R.string.confirmed_string),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                            popupDialog.setNeutralButton(getString(R.string.later_string),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            popupDialog.dismiss();
                                            groupMessageWindow = false;
                                            displayedDialog = "";
                                        }
                                    });
                            popupDialog.setPositiveButton(getString(R.string.accept_string),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            popupDialog.dismiss();
                                            messagePacks[pack] = messagePacks[pack].replace("!!u", "!!a");
                                            String tempInbox = "";
                                            for (String m : messagePacks) {
                                                tempInbox = tempInbox+ m +"##";
                                            }
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("gr_chat_inbox", tempInbox);
                                            editor.apply();
                                            pendingMessages = true;
                                            groupMessageWindow = false;
                                            displayedDialog = "";
                                            Toast.makeText(POSActivity.this.context,
                                                    getString(R.string.confirmed_string),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        //We're good...
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    popupDialog.show();
                }
            });
            messageDiag.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Dismissal clears the dialog name only if it still names the chat, so a later
                    // dialog's name is kept.
                    if (displayedDialog.contentEquals("openGroupChat")) {
                        displayedDialog = "";
                    }
                    groupMessageWindow = false;
                }
            });
            messageDiag.show();
            groupMessageWindow = true;
            navigationView.getMenu().findItem(R.id.nav_chat).setIcon(R.drawable.group_chat);
            navigationView.getMenu().findItem(R.id.nav_chat).setChecked(false);
            displayedDialog = "openGroupChat";
            pendingChats = false;
        }
    }


    /**
     * Shows the stored announcement "message&title[&r]" when the message is longer than one
     * character. A user call shows it every time; an automatic call shows it only when
     * pendingAnnouncement is set and there is no third "r" piece. Either way the pending flag is
     * then cleared and saved.
     */
    private void showAnnouncement(boolean userCall) {
        if (!this.isFinishing()) {
            String ann = prefs.getString("announcement", announcement);
            String[] annPieces = ann.split("&");
            if (annPieces[0].length() > 1) {
                if (userCall) {
                    final MyPopupDialog myPopupDialog = new MyPopupDialog(POSActivity.this.context);
                    myPopupDialog.setPositiveButton(getString(R.string.done_string),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    myPopupDialog.dismiss();
                                    announcementWindow = false;
                                    displayedDialog = "";
                                }
                            });
                    myPopupDialog.setCancelable(false);
                    try {
                        myPopupDialog.setTitle(annPieces[1]);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        myPopupDialog.setTitle(getResources().getString(R.string.announcements));
                        // No title piece: rebuild with the default title
                        annPieces = new String[]{annPieces[0], getResources().getString(R.string.announcements)};
                    }
                    myPopupDialog.setMessage(annPieces[0]);
                    myPopupDialog.show();
                    pendingAnnouncement = false;
                    announcementWindow = true;
                    // After showing, the field becomes "message&title&r"; saveDataThread writes it
                    // to the preference, which is what stops the automatic path repeating it.
                    announcement = annPieces[0] + "&" + annPieces[1] + "&r";
                } else if (pendingAnnouncement && annPieces.length < 3) {
                    MyPopupDialog dialog = new MyPopupDialog(POSActivity.this.context);
                    dialog.useDefaults();
                    dialog.setCancelable(false);
                    try {
                        dialog.setTitle(annPieces[1]);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        dialog.setTitle(getResources().getString(R.string.announcements));
                        // No title piece: rebuild with the default title
                        annPieces = new String[]{annPieces[0], getResources().getString(R.string.announcements)};
                    }
                    dialog.setMessage(annPieces[0]);
                    dialog.show();
                    pendingAnnouncement = false;
                    announcementWindow = true;
                    announcement = annPieces[0] + "&" + annPieces[1] + "&r";
                }
            }

            pendingAnnouncement = false;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("pendingAnnouncement", pendingAnnouncement);
            editor.apply();

        }
    }

    /**
     * Lists the last 30 messages from the "messages" preference, newest first, showing each pack's
     * second field. Tapping one shows it and, for an actionable pack holding "!!u", offers accept,
     * wait or reject, which rewrite the flag and save the inbox. Opening the list clears the
     * pending flag.
     */
    private void showMessages() {
        if (!this.isFinishing() && !this.messagesWindow) {
            String inbox = prefs.getString("messages", "");
            String[] messagePacks = inbox.split("##");
            String inboxCopy = "";
            List<Object> messageList = new ArrayList<>();
            // The pack shown at each list position, newest first
            final List<Integer> packIndex = new ArrayList<>();
            // Keep last 30 chats
            for (int i = messagePacks.length - 1; i > -1 && i > messagePacks.length - 31; i-- ) {
                String messagePack = messagePacks[i];
                String[] msgPiece = messagePack.split("&");
                try {
                    messageList.add(msgPiece[1]);
                    packIndex.add(i);
                    inboxCopy = inboxCopy+ messagePack +"##";
                } catch (IndexOutOfBoundsException e) { }
            }
            final MyListDialog messageDiag = new MyListDialog(POSActivity.this.context, messageList);
            messageDiag.setCancelable(false);
            messageDiag.setPositiveButton(getString(R.string.done_string),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            messageDiag.dismiss();
                            messagesWindow = false;
                        }
                    });
            messageDiag.setTitle(getString(R.string.messages));
            messageDiag.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // packIndex maps the list position back to the pack, since packs were
                    // collected newest first.
                    final int pack = packIndex.get(position);
                    String[] msgPiece = messagePacks[pack].split("&");
                    final MyPopupDialog popupDialog = new MyPopupDialog(POSActivity.this.context,
                            msgPiece[1],
                            msgPiece[0]);
                    popupDialog.useDefaults();
                    try {
                        // Action messages
                        boolean actionable = Boolean.parseBoolean(msgPiece[5]);
                        if (actionable && messagePacks[pack].contains("!!u")) {
                            popupDialog.setNegativeButton(getString(R.string.reject_string),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            popupDialog.dismiss();
                                            messagePacks[pack] = messagePacks[pack].replace("!!u", "!!r");
                                            String tempInbox = "";
                                            for (String m : messagePacks) {
                                                tempInbox = tempInbox + m + "##";
                                            }
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("messages", tempInbox);
                                            editor.apply();
                                            pendingMessages = true;
                                            Toast.makeText(POSActivity.this.context,
                                                    getString(R.string.confirmed_string),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                            popupDialog.setNeutralButton(getString(R.string.wait_string),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            popupDialog.dismiss();
                                        }
                                    });
                            popupDialog.setPositiveButton(getString(R.string.accept_string),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            popupDialog.dismiss();
                                            messagePacks[pack] = messagePacks[pack].replace("!!u", "!!a");
                                            String tempInbox = "";
                                            for (String m : messagePacks) {
                                                tempInbox = tempInbox + m + "##";
                                            }
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("messages", tempInbox);
                                            editor.apply();
                                            pendingMessages = true;
                                            Toast.makeText(POSActivity.this.context,
                                                    getString(R.string.confirmed_string),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        //We're good...
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    popupDialog.show();
                    messagesWindow = true;
                }
            });
            messageDiag.show();
            pendingMessages = false;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("pendingMessages", pendingMessages);
            editor.apply();
        }
    }

    //**********************************  START FUNCTIONS  ************************************************

    private void showLastMessage(){
        // Shows only the newest pack of the "messages" preference. An empty preference gives one
        // empty pack whose missing title field throws, which the outer catch logs.
        if (!isFinishing()){
            try{
                final String messages = prefs.getString("messages","");
                final String[] messagePacks = messages.split("##");
                final String[] messageParts = messagePacks[messagePacks.length-1].split("&");

                final MyPopupDialog popupDialog = new MyPopupDialog(context);
                popupDialog.setTitle(messageParts[1]);
                popupDialog.setMessage(messageParts[0]);
                popupDialog.useDefaults();
                popupDialog.show();
                try{
                    // Accept and reject are added only for a pack whose sixth field is true and
                    // still holds "!!u"; a pack with fewer fields throws and shows without them.
                    if (Boolean.parseBoolean(messageParts[5]) && messagePacks[messagePacks.length-1].contains("!!u")){ // CLICKABLE
                        popupDialog.setNegativeButton(getString(R.string.reject_string), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                popupDialog.dismiss();
                                messagePacks[messagePacks.length-1] = messagePacks[messagePacks.length-1].replace("!!u", "!!r");

                                String messagesUpdate = "";
                                for (String item: messagePacks) {
                                    messagesUpdate += item + "##";
                                }
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("messages", messagesUpdate);
                                editor.apply();
                                pendingMessages = true;

                                Toast.makeText(context, getString(R.string.confirmed_string), Toast.LENGTH_SHORT).show();
                            }
                        });

                        popupDialog.setNeutralButton(getString(R.string.wait_string), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                popupDialog.dismiss();
                            }
                        });
                        popupDialog.setPositiveButton(getString(R.string.accept_string), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                popupDialog.dismiss();
                                messagePacks[messagePacks.length-1] = messagePacks[messagePacks.length-1].replace("!!u", "!!a");

                                String messagesUpdate = "";
                                for (String item: messagePacks) {
                                    messagesUpdate += item + "##";
                                }
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("messages", messagesUpdate);
                                editor.apply();
                                pendingMessages = true;

                                Toast.makeText(context, getString(R.string.confirmed_string), Toast.LENGTH_SHORT).show();

                            }
                        });

                    }
                }catch (ArrayIndexOutOfBoundsException e){
                    // message without the clickable flag
                }catch (Exception e){
                    e.printStackTrace();
                }

                pendingMessages = false;
            }catch (Exception e){
                Log.e("myLogsJuicer", "POS: showLastMessage: ERROR: " + e);
            }

        }
    }

    /**
     * For supervisors and above: lists the product sales with the total in the title and offers a
     * summary with a close-till action, or sending the sales as CSV. Opening also sends the roll
     * to the server. Others type a supervisor PIN first, which logs that teller in.
     */
    public void showCashUpDialog(View view){
        if(tellerIndex > -1 && userList.get(tellerIndex).getLevel() <= StaticMethods.LEVEL_SUPER){

            final ArrayList<ProductSale> productSales = new ArrayList<>(salesRoll.getProductSaleList());
            final double salesAmount = salesRoll.getTotalSales();
            final double salesCostAmount = salesRoll.getTotalSalesCost();
            final MyListDialog myListDialog = new MyListDialog(context, new ArrayList<Object>(productSales));
            myListDialog.useDefaults();
            myListDialog.setTitle(getString(R.string.cash_up)+" (" + StaticMethods.formatRand.format(salesAmount) + ")");

            myListDialog.setCancelable(true);

            myListDialog.setPositiveButton(getString(R.string.summary), new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    final MyPopupDialog summaryDialog = new MyPopupDialog(context);
                    summaryDialog.alignLeft();
                    summaryDialog.setTitle(getString(R.string.sales_summary));
                    String summary = context.getString(R.string.total_sales)+" :" + StaticMethods.formatRand.format(salesAmount) + "\n";
                    // Profit is total sales minus total cost of sales.
                    summary += context.getString(R.string.total_profit)+" :" + StaticMethods.formatRand.format(salesAmount - salesCostAmount) + "\n";
                    summary += "\n";
                    summary += context.getString(R.string.cash_sales)+" :" + StaticMethods.formatRand.format(salesRoll.fetchTotalCashSales())+"\n";
                    summary += context.getString(R.string.cash_cost_of_sales)+" :" + StaticMethods.formatRand.format(salesRoll.fetchTotalCashCost())+"\n";
                    summary += "\n";
                    summary += context.getString(R.string.card_sales)+" :"+StaticMethods.formatRand.format(salesRoll.fetchTotalCardSales())+"\n";
                    summary += context.getString(R.string.card_cost_of_sales)+" :"+StaticMethods.formatRand.format(salesRoll.fetchTotalCardCost())+"\n";
                    summary += "\n";
                    summary += context.getString(R.string.best_profit)+" :" + "\n";
                    summary += salesRoll.bestProfit().toSlipStringQty2LinesProfit(30) + " profit\n";
                    summary += "\n";
                    summary += context.getString(R.string.best_seller)+" :" + "\n";
                    summary += salesRoll.bestSeller().toSlipStringQty2Lines(30) + "\n";
                    summaryDialog.setMessage(summary);

                    summaryDialog.setPositiveButton(getString(R.string.close_till), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Close-till appends this export to the CSV of that name in the
                            // external files directory, after a line of stars, so an earlier
                            // export in the same file is kept.
                            String date = StaticMethods.getNiceDateString(new Date());
                            String filename = "Sales_" + date + "_" + prefs.getString("sales_code","") + ".csv";
                            String exportString = date + "\n";
                            exportString += ProductSale.csvHeaders + "\n";

                            for(ProductSale prodItem: salesRoll.getProductSaleList()){
                                exportString += prodItem.toCSV() + "\n";
                            }
                            exportString += "\n" + getString(R.string.cash_payment) +
                                    "," + StaticMethods.formatRand.format(prefs.getFloat("cash_pay", 0.0f)) + "\n";
                            exportString += getString(R.string.card_payment) +
                                    "," + StaticMethods.formatRand.format(prefs.getFloat("card_pay", 0.0f));

                            File f = new File(StaticAndroidMethods.getExternalFilesDir(context),filename);
                            String oldExport = StaticMethods.readFromFile(f);
                            oldExport += "\n***************************************\n" + exportString;
                            StaticMethods.writeToFile(oldExport,f);

                            // Close the till and report it before clearing the sales
                            salesRoll.setStatus("closed_" + date);
                            sendServerRequest(StaticMethods.serverUrl,"syn&" +
                                    StaticMethods.escape(userID) + "&" + prefs.getString("sales_code","") + "&" +
                                    StaticMethods.escape(StaticMethods.toJson(salesRoll,"POSActivity:CloseTill:syn"))
                            );

                            salesRoll.clear();
                            summaryDialog.dismiss();
                            myListDialog.dismiss();
                            displayedDialog = "";

                            // The running cash and card totals restart at 0 for the next till.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putFloat("card_pay", 0.0f);
                            editor.putFloat("cash_pay", 0.0f);
                            editor.apply();
                        }
                    });
                    summaryDialog.setNegativeButton(getString(R.string.cancel_string), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            summaryDialog.dismiss();
                        }
                    });
                    summaryDialog.show();
                }
            });
            myListDialog.setNegativeButton(getString(R.string.cancel_string), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    myListDialog.dismiss();

                    displayedDialog = "";
                }
            });
            // Writes Sales.csv with each sale as CSV and slip text, syncs the roll, prints it when
            // a printer is known, then shares the file. A share that returns RESULT_OK under
            // EXPORT_ACT then offers to clear the sales.
            myListDialog.setNeutralButton(getString(R.string.send), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    myListDialog.dismiss();
                    displayedDialog = "";

                    StringBuilder message = new StringBuilder(StaticMethods.getNiceDateString(new Date()));
                    message.append("\n");
                    message.append(ProductSale.csvHeaders);
                    message.append("\n");
                    for(ProductSale prodItem: salesRoll.getProductSaleList()){
                        message.append(prodItem.toCSV());
                        message.append("\n");
                        message.append(prodItem.toSlipString(StaticMethods.PRINT_SLIP_WIDTH));
                        message.append("\n");
                    }
                    String payments = "\n" + getString(R.string.cash_payment) + "," + StaticMethods.formatRand.format(prefs.getFloat("cash_pay", 0.0f)) + "\n";
                    payments += getString(R.string.card_payment) + "," + StaticMethods.formatRand.format(prefs.getFloat("card_pay", 0.0f));
                    message.append(payments);

                    File exportFile = new File(StaticAndroidMethods.getExternalFilesDir(context),"Sales.csv");
                    StaticMethods.writeToFile(message.toString(), exportFile);

                    sendServerRequest(StaticMethods.serverUrl,"syn&" +
                            StaticMethods.escape(userID) + "&" + prefs.getString("sales_code","") + "&" +
                            StaticMethods.escape(StaticMethods.toJson(salesRoll, "POSActivity:showCashUpDialog:send CLICK"))
                    );

                    if (mDevice != null){
                        printToPrinter(message.toString());
                    }


                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Sales: "+ StaticMethods.getNiceDateString(new Date()));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "\nSent via Ubiquitous Group: POS");

                    // Without a readable export file the share is not started.
                    if(!exportFile.exists() || !exportFile.canRead()){
                        Toast.makeText(getApplicationContext(), "Error Export File Not Found", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Uri uri = Uri.fromFile(exportFile);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivityForResult(Intent.createChooser(sendIntent, "Export Using.."), StaticMethods.EXPORT_ACT);
                }
            });
            myListDialog.show();
            displayedDialog = "showCashUpDialog";

            hideKeyboard();

            // Update Server
            sendServerRequest(StaticMethods.serverUrl, "syn&" +
                    StaticMethods.escape(userID) + "&" + prefs.getString("sales_code","") + "&" +
                    StaticMethods.escape(StaticMethods.toJson(salesRoll, "POSActivity:showCashUpDialog"))
            );

        }else{

            final MyInputDialog inputDialog = new MyInputDialog(context, getString(R.string.input_password),getString(R.string.input_super_password));
            inputDialog.useDefaults();
            inputDialog.showNumpad();
            inputDialog.passwordify();

            inputDialog.setCancelable(true);

            inputDialog.setPositiveButton(getString(R.string.confirm_string), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        String newPin = inputDialog.getInputString();
                        int i = validatePin(newPin);
                        if(i > -1){
                            if (userList.get(i).getLevel() <= StaticMethods.LEVEL_SUPER){
                                inputDialog.dismiss();
                                // The dialog reopens with the new teller, who now passes the level
                                // check.
                                showCashUpDialog(view);
                                // Update Server
                                sendServerRequest(StaticMethods.serverUrl, "syn&" +
                                        StaticMethods.escape(userID) + "&" + prefs.getString("sales_code","") + "&" +
                                        StaticMethods.escape(StaticMethods.toJson(salesRoll, "POSActivity:showCashUpDialog:confirm CLICK"))
                                );
                            }else{
                                Toast.makeText(context, getString(R.string.warning_not_super), Toast.LENGTH_LONG).show();
                            }
                        }else{
                            inputDialog.clearInput();
                            Toast.makeText(context, getString(R.string.password_incorrect), Toast.LENGTH_LONG).show();
                        }
                    }catch (NumberFormatException e) {
                        MyPopupDialog errorDialog = new MyPopupDialog(context, getString(R.string.number_error),getString(R.string.invalid_number));
                        errorDialog.useDefaults();
                        errorDialog.show();
                    }

                }
            });
            inputDialog.show();

        }

    }

    /**
     * Asks before emptying the sales roll; the dialog cannot be cancelled and only a clear button
     * is set here.
     */
    public void showClearSalesDialog(View view){
        final MyPopupDialog messageDialog = new MyPopupDialog(context,getString(R.string.clear),getString(R.string.clear_sales_log));
        messageDialog.setCancelable(false);
        messageDialog.setPositiveButton(getString(R.string.clear), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                salesRoll.clear();
                messageDialog.dismiss();
                displayedDialog = "";
            }
        });
        messageDialog.show();
        displayedDialog = "showClearSalesDialog";
    }

    /**
     * Sends the message to the given server url in the background; messages of three
     * characters or fewer are not sent.
     */
    public void sendServerRequest(final String tag, final String message) {
        if (message.length() > 3){
            // Each request runs in its own DataComm task, whose reply goes to
            // processServerResultThread.
            new DataComm().execute(tag,message);
        }
    }

    /*
    *****************************************  Sharing  ************************
     */

    protected void sendWhatsApp(String number, String message){
        // Sharing needs LEVEL_TELLER or better; others see a coming-soon toast.
        if (userList.get(tellerIndex).getLevel() <= StaticMethods.LEVEL_TELLER){
            StaticAndroidMethods.sendWhatsApp(this, number, message);
        }else{
            Toast.makeText(context, getString(R.string.coming_soon), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps an activity code to its screen: setup, the URL-launched screens, the teller adder (a
     * dialog, not a screen) and the product editor; any other code shows a toast.
     */
    public void launchActivity(int activityCode, Bundle extras) {
        Log.d("myLogsJuicer", "POSActivity:launchActivity: CLICKED: WITH EXTRAS");

        Intent i;
        switch (activityCode) {
            case StaticMethods.USER_INFO:
                // A new customer is written under its own prefix, so the device keeps its company
                boolean partner = extras != null && extras.getBoolean("EXTRA_PARTNER", false);
                prefs.edit().putString("partner_prefix", partner ? "partner_" : "").apply();
                i = new Intent(context, WelcomeActivity.class);
                if (extras != null) {
                    i.putExtras(extras);
                }
                startActivityForResult(i, StaticMethods.USER_INFO);
                break;
            case StaticMethods.MAIN_ACT:
                StaticMethods.launchActivityUrl(this, activityCode, extras);
                break;
            case StaticMethods.TELL_ACT:
                Log.d("myLogsJuicer", "POSActivity:launchActivity: TELL_ACT");
                // Teller management here is the in-app add-user dialog; the bundle's EXTRA_INDEX
                // is not read.
                addUserDialog(null);
                break;
            case StaticMethods.SCRATCH_ACT:
                StaticMethods.launchActivityUrl(this, activityCode, extras);
                break;
            case StaticMethods.EDIT_PRO_ACT:
                i = new Intent(context, AddProduct.class);
                i.putExtras(extras);
                startActivityForResult(i, StaticMethods.EDIT_PRO_ACT);
                break;
            default:
                Toast.makeText(context, "No Launcher for ActivityCode:" + activityCode, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        waitingForResult = true;
        switch (requestCode) {
            case StaticMethods.USER_INFO:
                // A partner result builds a Business from the returned company code, name and
                // contact, then saves outlets.json.
                if (resultCode == RESULT_OK && data != null && data.getBooleanExtra("EXTRA_PARTNER", false)) {
                    Business customer = new Business();
                    customer.setCode(data.getStringExtra("company_code"));
                    customer.setName(data.getStringExtra("name"));
                    customer.setContact(data.getStringExtra("contact"));
                    outletList.add(customer);
                    saveOutlets();
                } else if (resultCode == RESULT_OK) {
                    recreate();
                }
                break;
            case StaticMethods.TELL_ACT:
                // Tellers are reloaded from ubin.dat and merged by name; when only one user
                // remains there are no tellers to sell with, and the screen closes.
                for (User tempUser: (List<User>) (List) StaticMethods.readJsonList(new File(context.getFilesDir(),"ubin.dat"),User.class)){
                    boolean existingDataFound = false;
                    int iTeller = 0;
                    for (User teller: userList) {
                        if (teller.getName().contentEquals(tempUser.getName())){
                            userList.set(iTeller, tempUser);
                            existingDataFound = true;
                            break;
                        }
                        iTeller++;
                    }
                    if (!existingDataFound){
                        userList.add(tempUser);
                    }
                }

                if (userList.size() == 1){
                    Toast.makeText(getApplicationContext(),getString(R.string.no_tellers), Toast.LENGTH_SHORT).show();
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            case StaticMethods.EDIT_PRO_ACT:
                if (resultCode == RESULT_OK) {
                    Log.d("myLogs", "POS:onActivityResult: EDIT_PRO_ACT:>RESULT_OK");
                    statusDialog.setTitle(getString(R.string.wait_string));
                    statusDialog.setMessage(getString(R.string.updating));
                    statusDialog.setIndeterminate(true);
                    statusDialog.show();

                    // Loading runs in RefreshNewProductsTask behind the wait dialog; the break in
                    // each branch keeps EDIT_PRO_ACT from falling into SCAN_ACT.
                    new RefreshNewProductsTask().execute(data);
                    break;
                } else {
                    Log.d("myLogs", "POS:onActivityResult: EDIT_PRO_ACT:>RESULT_CANCELED");
                    break;
                }
            case StaticMethods.SCAN_ACT:

                Log.d("myLogsJuicer","myLogsJuicer: POSACTIVITY: onActivityResult=SCAN_ACT: ");
                if (data != null && resultCode != RESULT_CANCELED && data.getStringExtra("SCAN_RESULT") != null && data.getStringExtra("SCAN_RESULT").length() > 0) {
                    String scanResult = data.getStringExtra("SCAN_RESULT");

                    // A result shaped "sync>code>tellers>type>name>address", split on '>',
                    // replaces this device's company and tellers; anything else is a product code,
                    // cut at the first '&' and trimmed.
                    final String[] details = scanResult.split(">");
                    if (details.length > 2 && details[0].contentEquals("sync")){
                        // Only owners and above may sync; others are warned and the till locks.
                        if (userList.get(tellerIndex).getLevel() <= StaticMethods.LEVEL_OWNER){
                            final String testCode = details[1];
                            Log.d("myLogsJuicer", "POSActivity: onActivityResult: code_obf = " + testCode + "=>encrypted");

                            String teller_names_pins_images = details[2];
                            final List<User> tempUserList = new ArrayList<>();
                            // Tellers in the sync text are separated by '#', each parsed by
                            // User.fromSyncString.
                            for (String userString: teller_names_pins_images.split("#")){
                                tempUserList.add(new User().fromSyncString(userString));
                            }

                            final MyInfoListDialog myWarningDialog = new MyInfoListDialog(context, new ArrayList<Object>(tempUserList));
                            myWarningDialog.setTitle(getString(R.string.warning));
                            myWarningDialog.setMessage(getString(R.string.erase_teller_data));
                            myWarningDialog.setPositiveButton(getString(R.string.confirm_string), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    myWarningDialog.dismiss();

                                    SharedPreferences.Editor editor = prefs.edit();
                                    // Missing trailing fields throw after the earlier puts, and
                                    // the catch still applies what was set.
                                    try{
                                        editor.putString("company_code", testCode);
                                        editor.putString("userID", testCode);
                                        editor.putString("user_type", "user");
                                        editor.putString("sales_code", StaticMethods.generateSalesCode(testCode,50));
                                        editor.putString("client_type",details[3]);
                                        editor.putString("company_name",details[4]);
                                        editor.putString("address",details[5]);
                                        editor.apply();
                                    }catch (IndexOutOfBoundsException e){
                                        editor.apply();
                                    }

                                    Toast.makeText(context,getString(R.string.sync_success),Toast.LENGTH_LONG).show();

                                    // The synced tellers replace the list entirely and are saved
                                    // to ubin.dat.
                                    userList.clear();
                                    for (User user: tempUserList){
                                        userList.add(user);
                                    }

                                    // Save UserList
                                    saveDataThread(false);
                                }
                            });
                            myWarningDialog.setNegativeButton(getString(R.string.cancel_string), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    myWarningDialog.dismiss();
                                }
                            });
                            myWarningDialog.show();

                        }else {
                            Toast.makeText(context, getString(R.string.warning_not_owner), Toast.LENGTH_LONG).show();
                            fabLock(null); // Lock it
                        }
                    }else {
                        String barcode = scanResult.split("&")[0].trim();

                        Log.d("myLogsJuicer", "myLogsJuicer: POSACTIVITY: onActivityResult: currentAction=" + currentAction + "\tbarcode=" + barcode);
                        processScanResult(barcode,currentAction);
                    }
                } else {
                    Toast.makeText(context, getString(R.string.no_scan_data), Toast.LENGTH_SHORT).show();
                }

                break;

            case StaticMethods.EXPORT_ACT:
                if (resultCode == RESULT_OK) {
                    this.showClearSalesDialog(null);
                }
                break;

            default:
                Toast.makeText(context, "Unknown Activity Source", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Parses a server reply on a worker thread. An error marker ("Nothing", "Error" or an HTML
     * page) queues the "current" request text in the offline preference, and any other reply
     * clears that queue. The reply is split into commands, each command into '&' fields, and each
     * command updates preferences or lists; a posted UI step then saves when something changed and
     * no other job runs, and sets the connection icon.
     */
    private void processServerResultThread(final String result) {
        final Handler handler = new Handler();


        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                threads++;
                String currentSync = prefs.getString("current", "");
                if (result.contains("Nothing") || result.contains("Error") || result.contains("!doctype html")) {
                    online = false;
                    connected = false;
                    String offline = prefs.getString("offline","");
                    // Queue entries are joined as "&&request&timestamp". For example, an empty
                    // queue and current "abc" become "&&abc&" followed by the date text.
                    offline += "&&" + currentSync + "&"+ new Date().toString();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("offline",offline);
                    editor.putString("current", "");
                    editor.apply();
                }else{
                    connected = true;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("offline","");
                    editor.putString("current", "");
                    editor.apply();
                }

                Pattern twoStar, oneAMP;
                // E.g. "msg&Hi&Boss**ann&Closed early&Notice" splits into "msg&Hi&Boss" and
                // "ann&Closed early&Notice"; a run of two or more '&' also separates commands.
                twoStar = Pattern.compile("\\*\\*|&&+");
                oneAMP = Pattern.compile("&");

                String[] baseArray = twoStar.split(result);

                for (String item : baseArray) {
                    String[] args = oneAMP.split(item);

                    // Field 0, the command name, is left escaped; the fields after it are
                    // unescaped in place.
                    for (int i = 1; i < args.length; i++) {
                        args[i] = StaticMethods.unescape(args[i]);
                    }

                    String messageBody;
                    switch (args[0]) {
                        case "UAE":
                            break;
                        // These commands only mark the server as online.
                        case "0":
                        case "1":
                        case "tmr":
                            online = true;
                            break;
                        case "msg":
                        case "MSG":
                            online = true;
                            try {
                                // msg: a title shorter than three characters, or no title at all,
                                // is replaced by the default message title.
                                if (args[2].length() < 3) {
                                    args[2] = getString(R.string.message);
                                }
                            } catch (ArrayIndexOutOfBoundsException e) {
                                args = new String[]{args[0], args[1], getString(R.string.message)};
                            }
                            messageBody = prefs.getString("messages", "");
                            // A message not yet found in the inbox is appended as the command
                            // without its four-character "msg&" or "MSG&" prefix plus "u##",
                            // marked pending and notified under id 1.
                            if (!messageBody.contains(args[1])) {
                                messageBody += item.substring(4) + "u##";
                                pendingMessages = true;
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("messages", messageBody);
                                editor.putBoolean("pendingMessages", pendingMessages);
                                editor.apply();
                                StaticAndroidMethods.showNotification(context, args[2], args[1], 1, notificationManager, "pos");
                            }
                            try {
                                try {
                                    // Field 4, when present and numeric, raises latestVersion if
                                    // it is higher; e.g. "2.3" replaces a stored "2.1".
                                    if (Double.valueOf(Double.parseDouble(args[4])) > Double.parseDouble(prefs.getString("latestVersion", StaticMethods.currentVersion))) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString("latestVersion", args[4]);
                                        editor.apply();
                                    }
                                } catch (NumberFormatException e) {
                                    Log.e("myLogs", "POSActivity:onpostexcecute:MSG:Number Error" + e.toString());
                                }
                            } catch (ArrayIndexOutOfBoundsException e) {
                                Log.e("myLogs", "POSActivity:onpostexcecute:MSG:Error No Version Given:" + e.toString());
                            }
                            break;
                        case "grp":
                        case "GRP":
                            try {
                                if (args[2].length() < 3) {
                                    args[2] = getString(R.string.group_chat);
                                }
                            } catch (ArrayIndexOutOfBoundsException e) {
                                args = new String[]{args[0], args[1], getString(R.string.group_chat)};
                            }
                            messageBody = prefs.getString("gr_chat_inbox", "");
                            // grp: same steps as msg, into gr_chat_inbox, with notification id 2
                            // and the unread chat icon.
                            if (!messageBody.contains(args[1])) {
                                messageBody += item.substring(4) + "u##";
                                pendingChats = true;
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("gr_chat_inbox", messageBody);
                                editor.putBoolean("pendingChats", pendingChats);
                                editor.apply();
                                StaticAndroidMethods.showNotification(context, args[2], args[1], 2, R.drawable.group_chat_unread, notificationManager, "pos");
                            }
                            try {
                                try {
                                    if (Double.valueOf(Double.parseDouble(args[4])) > Double.parseDouble(prefs.getString("latestVersion", StaticMethods.currentVersion))) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString("latestVersion", args[4]);
                                        editor.apply();
                                    }
                                } catch (NumberFormatException e) {
                                    Log.e("myLogs", "POSActivity:onpostexcecute:GRP:Number Error" + e.toString());
                                }
                            } catch (ArrayIndexOutOfBoundsException e) {
                                Log.e("myLogs", "POSActivity:onpostexcecute:GRP:Error No Version Given:" + e.toString());
                            }
                            break;
                        case "ann":
                        case "ANN":
                            // ann: a message over one character not already in the announcement
                            // replaces it as "message&title", with "Announcement" when no title is
                            // given; field 3 may raise latestVersion.
                            if (args[1].length() > 1 && !announcement.contains(args[1])) {
                                try {
                                    announcement = args[1] + "&" + args[2];
                                } catch (ArrayIndexOutOfBoundsException e) {
                                    announcement = args[1] + "&Announcement";
                                }
                                // Comparing with the stored preference keeps a repeat of the same
                                // announcement from setting the pending flag again.
                                if (!announcement.contentEquals(prefs.getString("announcement", announcement))) {
                                    changesMade = true;
                                    pendingAnnouncement = true;
                                    SharedPreferences.Editor editor = prefs.edit();
                                    try {
                                        editor.putString("announcement", announcement);
                                        editor.putBoolean("pendingAnnouncement", pendingAnnouncement);
                                        if (Double.parseDouble(args[3]) > Double.parseDouble(prefs.getString("latestVersion", StaticMethods.currentVersion))) {

                                            editor.putString("latestVersion", args[3]);
                                        }
                                        editor.apply();
                                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                                        editor.apply();
                                        Log.e("myLogs", "POSActivity:onpostexcecute:ANN:Error No Version Given:" + e.toString());
                                    }

                                }
                            }
                            break;
                        // Command "9" asks for registration: company details from preferences are
                        // sent back as a "new" request, every field escaped.
                        case "9":
                            //New User
                            String newUserRequest = "";

                            String companyName = prefs.getString("company_name","none");
                            String pname = prefs.getString("name", "none");
                            String companyCode = prefs.getString("company_code", "");
                            String cnt = prefs.getString("contact","none");
                            String email = prefs.getString("email","none");
                            String type = prefs.getString("client_type", "");
                            String address = prefs.getString("address", "Unknown");
                            String promo = prefs.getString("promo_code", "");
                            newUserRequest = "new&" + StaticMethods.escape(
                                    userID) + "&" + StaticMethods.escape(companyName) + "&" + StaticMethods.escape(companyCode) + "&" + StaticMethods.escape(email)
                                    + "&" + StaticMethods.escape(address) + "&" + StaticMethods.escape(pname) + "&" + StaticMethods.escape(cnt) + "&" + StaticMethods.escape(type)
                                    + "&" + StaticMethods.escape(promo);
                            sendServerRequest(StaticMethods.serverUrl, newUserRequest);
                            break;
                        case "tms": {
                            // tms: the sync time is recorded first, then field 2, a JSON list of
                            // product logs, is merged into the database by barcode with the newer
                            // lastUpdated winning. A missing field 2 skips the merge but keeps the
                            // recorded time.
                            try {
                                //Record the DB sync time
                                long now = new Date().getTime();
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putLong("last_sync_db", now);
                                editor.apply();

                                List<Object> productLogs = StaticMethods.parseJsonList(ProductLog.class, args[2]);
                                List barcodeList = StaticAndroidMethods.toBarcodeList(productDatabase);

                                for (Object o : productLogs) {
                                    ProductLog productLog = (ProductLog) o;
                                    Product logProduct = new Product(productLog);
                                    String id = logProduct.getBarcode();
                                    int index = -1;
                                    boolean found = false;
                                    // index counts up to the matching barcode and is then used as
                                    // the database position.
                                    for (Object temp : barcodeList) {
                                        index++;
                                        if (id.contentEquals((String) temp)) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found && logProduct.productIsValid()) {
                                        productDatabase.add(logProduct);
                                        changesMade = true;
                                    }else if (logProduct.productIsValid()) {
                                        Product storedProduct = productDatabase.get(index);
                                        Date logDate = logProduct.getLastUpdated();
                                        Date storeDate = storedProduct.getLastUpdated();

                                        if (logDate.after(storeDate)) {
                                            storedProduct.updateFields(logProduct);
                                            productDatabase.set(index, storedProduct);
                                            changesMade = true;
                                            System.out.println("Updated FIELDS " + storedProduct.toLineString());
                                        }
                                    }
                                }
                            }catch (ArrayIndexOutOfBoundsException e){}
                            long date;
                            List<ProductLog> response = new ArrayList<>();
                            try {
                                // Field 1 is a time: epoch milliseconds, or a date in one of three
                                // text formats (with 'T' and zone, with a space and zone, with a
                                // space and no zone); 0 when none parses.
                                date = Long.parseLong(args[1]);
                            }catch (NumberFormatException e){
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
                                try {
                                    Date parsedDate = formatter.parse(args[1]);
                                    date = parsedDate.getTime();
                                } catch (ParseException e1) {
                                    try {
                                        formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.ENGLISH);
                                        Date parsedDate = formatter.parse(args[1]);
                                        date = parsedDate.getTime();
                                    } catch (ParseException e2) {
                                        Log.e("myLogsJuicer","TMR2 Error Parsing Time: "+args[1]+"\n"+e1);
                                        try {
                                            formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
                                            Date parsedDate = formatter.parse(args[1]);
                                            date = parsedDate.getTime();
                                        } catch (ParseException e4) {
                                            Log.e("myLogsJuicer","TMR2 Error Parsing Time: "+args[1]+"\n"+e1);
                                            date = 0;
                                        }
                                    }catch (IllegalArgumentException e2){
                                        Log.e("myLogsJuicer","TMR2 Error Parsing Time: "+args[1]+"\n"+e1);
                                        date = 0;
                                    }
                                }
                            }catch (Exception e){
                                Log.e("myLogsJuicer","TMR2 Error Parsing Time: "+args[1]+"\n"+e);
                                Toast.makeText(getApplicationContext(),"TMR2 Error Parsing Time: "+args[1]+"\n"+e, Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                                date = 0;
                            }

                            // Each stock product's ProductLog for that time is sent back in a
                            // "tmr" request when it holds more than one log.
                            for (Product p : inventory) {
                                ProductLog log = new ProductLog(p, date);
                                if (log.getNoLogs() > 1) {
                                    try {
                                        log.purgeLogs();
                                    }catch (NullPointerException e){
                                        Log.e("myLogsJuicer", "POS:TRM3 Error:purgeLogs: Exception:"+e );
                                    }
                                    response.add(log);
                                }
                            }
                            StringBuilder newRequest = new StringBuilder();
                            // An empty response sends nothing, since sendServerRequest drops
                            // requests of three characters or less.
                            if (response.size() > 0) {
                                newRequest.append("tmr&" + StaticMethods.escape(userID) + "&" + StaticMethods.escape(StaticMethods.toJson(response, "POSActivity: PostExcecute:Sending TMR")));
                            }

                            sendServerRequest(StaticMethods.serverUrl, newRequest.toString());
                            break;
                        }
                        case "syu": {
                            //Sync inventory
                            online = true;
                            String jsonString = args[1];
                            List<Object> objectList;
                            try {
                                objectList = StaticMethods.parseJsonList(Product.class, jsonString);
                                List<Product> temp = Collections.synchronizedList(new ArrayList<>(inventory));
                                for (Object product : objectList) {
                                    Product serverProduct = (Product) product;
                                    int index;
                                    Product inventoryProduct;
                                    try {
                                        String barcode = serverProduct.getBarcode();
                                        index = -1;
                                        int ctr = 0;
                                        for (Product prod : temp) {
                                            if (prod.getBarcode().contentEquals(barcode)) {
                                                index = ctr;
                                                break;
                                            }
                                            ctr++;
                                        }
                                        // A database match is appended, and ctr, left at the
                                        // copy's size by the full scan above, is its new index.
                                        if(index<0) {
                                            for (Product prod : productDatabase) {
                                                if(prod.getBarcode().contentEquals(barcode)){
                                                    temp.add(prod);
                                                    index = ctr;
                                                    break;
                                                }
                                            }
                                        }
                                        // An unknown barcode leaves index at -1, so get() throws and the product is added below
                                        inventoryProduct = temp.get(index);
                                        inventoryProduct.mergeLogs(serverProduct.getLogs());
                                    }catch(ArrayIndexOutOfBoundsException e){
                                        // An unknown product's log quantities are synced before it
                                        // joins stock, and clearLogs runs before it joins the
                                        // database.
                                        index = temp.size();
                                        serverProduct.syncLogQuantities();
                                        temp.add(serverProduct);
                                        serverProduct.clearLogs();
                                        productDatabase.add(serverProduct);
                                        inventoryProduct = temp.get(index);
                                        String message = "POS:Activity::syu:Added to DB and Inventory:\n" + serverProduct;
                                        Log.w("myLogsJuicer",message);
                                    }
                                    temp.set(index, inventoryProduct);
                                }
                                inventory = temp;
                                changesMade = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putLong("last_sync_inv",new Date().getTime());
                            editor.apply();
                            break;
                        }
                        case "syr":
                            //Sync sales reports
                            online = true;
                            long now = new Date().getTime();
                            String devicesIDs ="";
                            List<Object> objectList = StaticMethods.parseJsonList(SalesList.class, args[1]);
                            for (Object object : objectList){
                                SalesList roll = (SalesList) object;
                                File file = new File(context.getFilesDir(),"sales-"+roll.getDeviceID()+".json");
                                if (!isInsideDir(context.getFilesDir(), file)) {
                                    Log.e("myLogsJuicer", "POS:Activity::syr:Invalid device ID: " + roll.getDeviceID());
                                    continue;
                                }
                                // IDs are prepended, so rolls A then B give "B;A;".
                                devicesIDs = roll.getDeviceID()+";"+devicesIDs;
                                SalesList old = (SalesList) StaticMethods.jsonReadObject(file,SalesList.class);
                                try {
                                    // Equal status, or a status without "lose", writes no CSV; a
                                    // NullPointerException while comparing skips only the CSV, and
                                    // the roll is still saved.
                                    if (old.getStatus().contentEquals(roll.getStatus()) || !roll.getStatus().contains("lose")) {
                                        //Noop unless the status changed to closed
                                    }else {
                                        //Write to file
                                        String fileName = "";
                                        String body = "";
                                        String date = StaticMethods.getNiceDateOnly(new Date(roll.getLastUpdated()));
                                        fileName = "Sales_"+date+"_"+roll.getDeviceID()+".csv";
                                        body = date+"\n"+ProductSale.csvHeaders+"\n";
                                        for(Object saleItem : roll.getProductSaleList()){
                                            ProductSale sale = (ProductSale) saleItem;
                                            body += sale.toCSV() + "\n";
                                        }
                                        try {
                                            File outputDir = StaticAndroidMethods.getExternalFilesDir(context);
                                            File outputFile = new File(outputDir,fileName);
                                            if (isInsideDir(outputDir, outputFile)) {
                                                StaticMethods.writeToFile(body, outputFile);
                                            }
                                        }catch(NullPointerException ignored){}
                                    }
                                }catch(NullPointerException ignored){}
                                StaticMethods.jsonClone(file,roll);
                                changesMade = true;
                            }
                            //Save Retrieved ID s
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putLong("last_sync_sales",now);
                            editor.putString("devicesIDs" ,devicesIDs);
                            editor.apply();
                            // The local roll's lastUpdated is also set to now, so it is not resent
                            // until it changes again at least a minute after this sync.
                            salesRoll.setLastUpdated(new Date().getTime());

                            break;
                        case "qstnr": {
                            online = true;
                            // qstnr: field 1 is written as-is to questionares.json.
                            File file = new File(context.getFilesDir(),"questionares.json");
                            StaticMethods.writeToFile(args[1],file);
                            break;
                        }
                        default:
                            Log.e("myLogsJuicer", "Unknown Response: >" + args[0] + "<");
                            break;
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // threads is lowered on the UI thread after the reply is applied; the save
                        // runs only when this was the last job, so it does not start while other
                        // replies are still merging.
                        threads--;
                        if (changesMade) {
                            if (!isFinishing()) {
                                if (threads==0) {
                                    saveDataThread(false);
                                    try {
                                        statusDialog.dismiss();
                                    } catch (Exception e) {
                                        Log.w("myLogsJuicer", "statusDialogError: " + e.toString());
                                    }
                                }
                            }
                        }

                        if (online) {
                            connectionImage.setImageResource(R.drawable.ic_connected);
                            // With fewer than five database products, the database is sent in a
                            // "ref" request to ask for the catalogue.
                            if (productDatabase.size() < 5) {
                                String newRequest = "ref&" + StaticMethods.escape(userID) + "&"
                                        + StaticMethods.escape(StaticMethods.toJson(productDatabase, "POSActivity:processingThread:productDatabase.size()<5")) + "&";
                                sendServerRequest(StaticMethods.serverUrl, newRequest);
                            }
                        } else if (connected) {
                            connectionImage.setImageResource(R.drawable.ic_connected_local);
                            if (productDatabase.size() < 5) {
                                String newRequest = "ref&" + StaticMethods.escape(userID) + "&"
                                        + StaticMethods.escape(StaticMethods.toJson(productDatabase, "POSActivity:processingThread:productDatabase.size()<5")) + "&";
                                sendServerRequest(StaticMethods.serverUrl, newRequest);
                            }
                        } else {
                            connectionImage.setImageResource(R.drawable.ic_disconnected);
                        }
                    }
                });
            }
        };
        new Thread(runnable).start();
    }

    /**
     * True when the file's canonical path starts with the base's canonical path plus a separator.
     * E.g. device ID "/../../x" gives "sales-/../../x.json", which resolves beside the files
     * directory and fails; an IOException counts as outside.
     */
    private static boolean isInsideDir(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    void checkLocale(){
        Configuration cfg = getResources().getConfiguration();
        cfg.setLocale(new Locale("en", "ZA"));
    }


    /**
     * Saves the announcement, database, stock, sales roll, tellers, table tabs and outlets on a
     * worker thread, each only when present and non-empty. With closeActivity, the outlet choice
     * is cleared and the screen finishes at once when no other job runs, else after 4000 ms.
     * Without storage access the permission is requested instead.
     */
    private void saveDataThread(final boolean closeActivity){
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
                            if(productDatabase==null){
                                productDatabase = Collections.synchronizedList(new ArrayList<Product>());
                                Log.e("myLogsJuicer", "POS:SaveDataThread: Database==null");
                            }else if(productDatabase.size()>0) {
                                File database_file = new File(context.getFilesDir(), "inventory_db.json");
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
                                    // Log quantities are synced into each product before it is
                                    // written.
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
                            if(isPartner && outletList !=null) {
                                File outlets_file = new File(context.getFilesDir(), "outlets.json");
                                StaticMethods.cloneJsonList(outlets_file, new ArrayList<>(outletList), "POSActivity:saveDataThread:runnable:" + outlets_file.getName());
                            }

                            // changesMade is cleared once everything is written.
                            changesMade = false;
                            Log.d("myLogsJuicer", "POS:Thread: Save...COMPLETE");
                            threads--;
                            // threads was raised when this save started, so zero here means no
                            // other job is running.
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
                                // With jobs still running, the finish is posted 4000 ms later and
                                // runs then without checking the count again.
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
                            makeRequest();
                        } catch (Exception er) {
                            Log.e("myLogsJuicer", "POSActivity:SaveData: Exception:" + er.toString());
                            er.printStackTrace();
                        }
                    }else{
                        //Ask for permission
                        StaticMethods.requestPermission(POSActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, StaticMethods.REQUEST_WRITE_STORAGE);
                    }
                }else{
                    //Ask for permission
                    StaticMethods.requestPermission(POSActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, StaticMethods.REQUEST_READ_STORAGE);
                }
            }
        };
        // Raised on the calling thread before the worker starts, so a reply handler that checks
        // the count already sees this save.
        threads++;
        new Thread(runnable).start();
    }

    /**
     * Shows a product's details with Restock (editor in restock mode), Edit (editor without
     * EXTRA_POS_PAUSED, so the result does not add to the slip) and Done.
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
                launchActivity(StaticMethods.EDIT_PRO_ACT, extras);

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
                launchActivity(StaticMethods.EDIT_PRO_ACT, extras);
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
        // Any reported keyboard type other than none counts as a hardware keyboard.
        return config.keyboard != Configuration.KEYBOARD_NOKEYS;
    }

    private boolean isKeyboardVisible() {
        Rect r = new Rect();
        mRootView.getWindowVisibleDisplayFrame(r);
        // E.g. a root view 1920 tall with a visible frame of 1100 gives 820, above the 100 limit.
        int heightDiff = mRootView.getRootView().getHeight() - (r.bottom - r.top);
        // if more than 100 pixels, its probably a keyboard
        return heightDiff > 100;
    }


    protected void showKeyboard() {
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

    /**
     * When no soft keyboard seems visible it still calls StaticMethods.hideSoftKeyboard; otherwise
     * it hides it from the focused view, or toggles it when nothing has focus and input is
     * accepted.
     */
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
            if (currentFocus instanceof EditText) {
                // reset the IME, the soft kbd changes its mind sometimes
                EditText ef = (EditText)currentFocus;
                ef.setText(ef.getText().toString());
            }
            imm.hideSoftInputFromInputMethod(currentFocus.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Opens an installed app by package name, or a store search when the package has no launch
     * intent.
     */
    void startNewApplication(PackageManager manager, String source) {

        Intent intent = manager.getLaunchIntentForPackage(source);
        // Not installed: search the store instead
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://search?q=snapscan zapper"));

        }
        startActivity(intent);
    }

    /**
     * Builds a fresh drawer toggle, replaces the drawer listener with it, and opens the drawer
     * with animation.
     */
    public void toggleNavBar(View view){
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        DrawerLayout drawer = (DrawerLayout) mRootView;
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // Open it
        drawer.openDrawer(GravityCompat.START, true);

    }



    /**
     * Returns the last known coarse, low-power location and subscribes for updates every
     * StaticMethods.HOUR or 10 metres, saving latitude and longitude as text. With network and
     * passive providers both off, it only asks the user to enable location. A provider failure
     * yields an empty location at 0,0; a missing permission is requested, with an explanation
     * first when the platform asks for one.
     */
    private Location getLastKnownLocation() {
        Location location = null;

        try {
            boolean networkIsEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean passiveIsEnabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
            if (networkIsEnabled == false && passiveIsEnabled == false) {
                // Show an alert to ask the user to enable location services
                final MyPopupDialog alert = new MyPopupDialog(context, getString(R.string.enable_location), getString(R.string.enable_location_services));
                alert.useDefaults();
                alert.show();

            } else {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(android.location.Criteria.ACCURACY_COARSE);
                criteria.setPowerRequirement(android.location.Criteria.POWER_LOW);
                // getBestProvider takes only enabled providers and may return null.
                String provider = locationManager.getBestProvider(criteria, true);
                try {
                    location = locationManager.getLastKnownLocation(provider);

                    locationManager.requestLocationUpdates(provider, StaticMethods.HOUR, 10, this);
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
                                    StaticMethods.REQUEST_ACCESS_COARSE_LOCATION);
                        }


                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();

                } else {

                    ActivityCompat.requestPermissions(POSActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            StaticMethods.REQUEST_ACCESS_COARSE_LOCATION);
                }

            } else {
                // Permission already granted: the lookup and subscription are retried here.
                boolean networkIsEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                boolean passiveIsEnabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
                if (networkIsEnabled == false && passiveIsEnabled == false) {
                    ActivityCompat.requestPermissions(POSActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            StaticMethods.REQUEST_ACCESS_COARSE_LOCATION);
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
                    locationManager.requestLocationUpdates(provider, StaticMethods.HOUR, 10, this);
                    if (!networkIsEnabled) {
                        Toast.makeText(getApplicationContext(), "Enable WiFi for More Accurate Location", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        }
        // A null location leaves the saved coordinates unchanged; the exception is only logged.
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

        // Only the coarse location and all-permissions requests are handled here. Any other code
        // does nothing.
        switch (requestCode) {
            case StaticMethods.REQUEST_ACCESS_COARSE_LOCATION: {
                // Granted: the location is read again; refused: the screen closes.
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
                    // A refused location permission ends this screen with RESULT_OK.
                    setResult(RESULT_OK);
                    Log.w("myLogsJuicer", "POSActivity: RequestPermission Denied");
                    finish();
                }
                break;
            }
            case StaticMethods.REQUEST_ALL_RELEVANT_PERMISSIONS: {
                // One toast per permission in the result.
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

    /**
     * Saves the new position and reports it in a "pen" request, adding the stats when they hold
     * real counts.
     */
    @Override
    public void onLocationChanged(Location location) {
        presentLocation = location;
        SharedPreferences.Editor editor = prefs.edit();
            editor.putString("lat", Double.toString(presentLocation.getLatitude()));
            editor.putString("lon", Double.toString(presentLocation.getLongitude()));
        editor.apply();

        String url = "pen&" + StaticMethods.escape(userID) + "&" + prefs.getString("lat", "0.0") + "&" + prefs.getString("lon", "0.0")+"&"+StaticMethods.currentVersion;
        if(!statsPack.contains("0&0&")) url = url+"&"+statsPack;
        sendServerRequest(StaticMethods.serverUrl, url);

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    private void checkVersion() {

    }

    /**
     * Rewrites deviations.json without items whose barcode is now in stock, and without repeats of
     * a barcode already kept when the repeat itself is valid.
     */
    private class PurgeDeviations extends AsyncTask<String, Void, Void> {
        protected void onPreExecute(){
            threads++;
        }

        protected Void doInBackground(String... urls) {
            List<Product> purgedList = new ArrayList<>();
            File deviationsFile = new File(context.getFilesDir(), "deviations.json");
            List deviationsList = StaticMethods.readJsonList(deviationsFile, Product.class);
            for(Product deviant : (List<Product>) deviationsList) {
                boolean isPresent = false;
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

    /**
     * Posts urls[1] to urls[0] on a worker thread; a failure returns "Error", which the reply
     * handler treats as offline. A SecurityException also requests the internet permission.
     */
    private class DataComm extends AsyncTask<String, Void, String> {
        protected void onPreExecute(){
            threads++;
        }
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
                    StaticMethods.requestPermission(POSActivity.this, Manifest.permission.INTERNET, StaticMethods.REQUEST_INTERNET);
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
            // An empty reply is also treated as "Error".
            if(dataString.isEmpty()) dataString = "Error";
            processServerResultThread(dataString);
        }

    }

    /**
     * Loads all files in the background (initialise, then outlets). On the UI thread it then
     * dismisses the wait dialog, restores the teller, and either asks for tellers when fewer than
     * two exist or schedules syncs and shows pending messages.
     */
    private class InitialiseTask extends AsyncTask<String, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            checkVersion();
            threads++;
        }

        @Override
        protected Void doInBackground(String... params)
        {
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
                statusDialog.dismiss();
            }
            catch(Exception e)
            {
                Log.w("myLogsJuicer", "statusDialogError: " + e.toString());
            }

            if(tellerIndex < 0)
            {
                // With no teller chosen, the saved teller_index is used, or the last user when
                // none is saved.
                tellerIndex = prefs.getInt("teller_index", (userList.size() - 1));
            }

            Log.d("myLogsJuicer", "POSActivity:INIT:onPostExecute: userList.size() = " + userList.size());

            // Fewer than two users opens the add-user dialog first.
            if(userList.size() < 2)
            {
                Toast.makeText(context, getString(R.string.no_tellers), Toast.LENGTH_SHORT).show();
                Bundle extras = new Bundle();
                extras.putInt("EXTRA_INDEX", 0);
                launchActivity(StaticMethods.TELL_ACT, extras);
            }
            else
            {
                long now = new Date().getTime();
                // Sync intervals are randomly jittered around their nominal length
                double dbSyncInterval = StaticMethods.DAY;
                // A database refresh is sent after more than a day plus a random offset within
                // half a day either way, i.e. somewhere from 12 to 36 hours, or whenever fewer
                // than five products are known.
                if((now - prefs.getLong("last_sync_db", 0))  > dbSyncInterval + (((double) StaticMethods.DAY) * (0.5 - Math.random())) || productDatabase.size() < 5)
                {
                    String dbString = StaticMethods.toJson(productDatabase, "POSActivity:InitialiseTask:onPostExecute");
                    String syncDBString = "ref&"+StaticMethods.escape(userID)+"&"+ StaticMethods.escape(dbString);
                    sendServerRequest(StaticMethods.serverUrl, syncDBString);
                }

                // Stock sync after 12 hours plus 2 hours times (0.5 - random), i.e. between 11 and
                // 13 hours.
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

    /**
     * After the product editor saves: reloads stock and database in the background, finds the
     * edited product by the returned EXTRA_INV_INDEX (checked against the barcode) or by barcode,
     * and syncs its logs and time. On the UI thread it sends the product in a "syi" request and,
     * when the edit started from a sale, adds it to the slip.
     */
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

                // Codes of three characters or fewer are treated as no product.
                if(barcode.length() > 3)
                {
                    int productInvIndex = resultBundle.getInt("EXTRA_INV_INDEX", -1);

                    // The returned index is trusted only when it is in range and holds the same
                    // barcode; otherwise findProduct searches, which may append the product from
                    // the database.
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

                    // The index actually used is written back into the intent for onPostExecute.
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
                    // Request: syi, escaped user ID, sales code, then the escaped product JSON
                    // inside square brackets.
                    String syncInvString = "syi&"+StaticMethods.escape(userID)+"&"+prefs.getString("sales_code", "")+"&["+ StaticMethods.escape(StaticMethods.toJsonList(new ArrayList<Object>(products)))+"]";
                    sendServerRequest(StaticMethods.serverUrl, syncInvString);
                    // Only an edit that started from a sale adds the product to the slip.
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

    /**
     * Sends the whole inventory as a "syi" request, each product passed through Product.clone(p,
     * reference) with reference set to the last stock sync minus two weeks; with no sync recorded,
     * reference is negative.
     */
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
            String jsonString = StaticMethods.escape(StaticMethods.toJsonList(new ArrayList<Object>(toSync)));

            // The request starts with the "**" command separator.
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
