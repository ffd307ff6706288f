package za.co.tornerix.juicer;

import android.Manifest;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;

public class POSActivity extends AppCompatActivity implements LocationListener, NavigationView.OnNavigationItemSelectedListener {
    private List<User> userList;
    private List<Product> inventory;
    private List<Product> productDatabase;
    private SharedPreferences prefs;
    TextView companyNameText;
    MyInputDialog lockDialog;
    private ProgressDialog statusDialog;
    private boolean pendingMessages=false, pendingChats=false;
    Context context;
    private String displayedDialog = "";
    private boolean scannerHardware=false;
    private String currentAction = "";
    private int tellerIndex=-10;
    int threads = 0;

    boolean statTotals = true;
    String statsStrings = "sale;restock;stockcount";
    String statsPack="0&0&0&0";
    List<Double> statsPackList = new ArrayList<>();


    private void refreshStats(long now) {
        double totalStock=0.0;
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
        String[] statsNames = statsStrings.split("");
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

    private void refreshInvAndDBData() {
        try {
            inventory = StaticAndroidMethods.retrieveInventory(this, inventory);
            productDatabase = StaticAndroidMethods.refreshDataBase(this, productDatabase);
        } catch (SecurityException e) {
            StaticMethods.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 100);
            StaticMethods.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, 101);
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
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.INTERNET},
                100);
    }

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
        printToPrinter( "***Android: Printer***"+
                "\n"+"__"+getString(R.string.app_name)+" "+StaticMethods.currentVersion+"__"
                +"\n"+StaticMethods.serverUrl.split(":")[0]
                +"\n"+StaticMethods.devContact
                +"\n"
        );
    }




    //BEGIN USB PRINTER//*******************************************************************************************************************************************************
    private UsbManager mUsbManager;

    UsbDeviceConnection connection;
    private UsbDevice mDevice;
    private PendingIntent mPermissionIntent;

    //Creating a connection to USB
    public void createConn(Context view){
        mUsbManager = (UsbManager) view.getSystemService(Context.USB_SERVICE);

        if (mUsbManager == null)
            Toast.makeText(view, "mUsbManager is NULL", Toast.LENGTH_SHORT).show();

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
        try {
            final String printdata1 = printdata + "\n\n\n";

            if (mUsbManager.hasPermission(mDevice) == true) {

                UsbInterface ui = mDevice.getInterface(0);

                for (int i = 0; i < ui.getEndpointCount(); i++) {
                    final UsbEndpoint mEndpointBulkOut = ui.getEndpoint(i);
                    if (mEndpointBulkOut.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                            && mEndpointBulkOut.getDirection() == UsbConstants.USB_DIR_OUT) {
                        connection = mUsbManager.openDevice(mDevice);
                        connection.claimInterface(ui, true);

                        connection.bulkTransfer(mEndpointBulkOut, printdata1.getBytes(), printdata1.getBytes().length, 10000);
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                byte[] bytes = StaticMethods.extendByteArr(printdata1.getBytes(), new byte[]{});
                                bytes = StaticMethods.extendByteArr(bytes, new byte[]{});
                                connection.bulkTransfer(mEndpointBulkOut, bytes, bytes.length, 100000);
                            }
                        });
                        thread.start();

                        connection.releaseInterface(ui);
                        break;
                    }
                }
            } else {
                Log.w("myLogsJuicer:", "USB Device access denied");
            }
            closeConnection(context);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    public void closeConnection(Context view) {
        if (mDevice != null) {
            connection.close();
        }
    }
    //END USB PRINTER//*********************************************************************************************************************************************************************************************************


    //Begin lock system
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showInputMethodPicker();
            Toast.makeText(this, "Please turn OFF Hardware/Physical keyboard Settings>General/More>Language & Input", Toast.LENGTH_LONG).show();
            MyPopupDialog nk = new MyPopupDialog(context, "Disable Keyboard","Please turn OFF Hardware/Physical keyboard Settings>General/More>Language & Input");
            nk.show();
        }

    }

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
                    if (validatePin(pinString) > -1) {
                        lockDialog.dismiss();
                        displayedDialog = "";
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("teller_index", tellerIndex);
                        editor.apply();
                        companyNameText.setText(prefs.getString("company_name","")+": "+userList.get(tellerIndex).getName());
                        if (userList.get(tellerIndex).getLevel() <= 1) {
                            showAnnouncement(false);
                            if (pendingMessages) showLastMessage();
                            if (userList.get(tellerIndex).getLevel() <= -1) {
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
                setResult(0);
                finish();
            }
        });
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        MenuItem visibilityMenu = navigationView.getMenu().findItem(R.id.nav_autofocus);
        visibilityMenu.setVisible(false);
        displayedDialog = "";
        if (statusDialog.isShowing()) {
            statusDialog.hide();
            lockDialog.show();
            statusDialog.show();
        }
        else lockDialog.show();
        StaticMethods.hideSoftKeyboard(this);
        hideKeyboard();
    }

    public void fabQuit(View view) {
        final MyPopupDialog mpd = new MyPopupDialog(context, getString(R.string.close_string), getString(R.string.are_you_sure_string));
        mpd.useDefaults();
        mpd.setPositiveButton(getString(R.string.close_string), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpd.dismiss();
                if (getParent()==null) setResult(RESULT_CANCELED);
                else getParent().setResult(RESULT_CANCELED);
                saveDataThread(false);
            }
        });
        mpd.show();
    }

    //BUTTON CLICK GUI Methods



    public void scanButtonClick(View view) {
        currentAction = ((Button) view).getText().toString();
        Log.d("myLogsJuicer", "myLogsJuicer: POSaCTIVITY: scanButtonClick: currentAction=" + currentAction);
        if (currentAction.contentEquals(getString(R.string.restock))) {
            final MyPopupDialog mpd = new MyPopupDialog(context, getString(R.string.restock), getString(R.string.scan_or_search_item));
            mpd.useDefaults();
            mpd.setPositiveButton(getString(R.string.scan), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mpd.dismiss();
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
                        if (findProduct(code) > -1) {
                            codeWindow.dismiss();
                            addItemToSlip(code, false);
                        } else {
                            Toast.makeText(context, getString(R.string.product_not_found), Toast.LENGTH_LONG).show();
                            codeWindow.dismiss();
                            Bundle extras = new Bundle();
                            extras.putBoolean("EXTRA_POS_PAUSED", true);
                            extras.putString("EXTRA_CODE", code);
                            launchActivity(3, extras);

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

}
