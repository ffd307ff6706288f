package za.co.tornerix.juicer;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class POSActivity extends AppCompatActivity
        implements LocationListener, NavigationView.OnNavigationItemSelectedListener {

    private SharedPreferences prefs;
    Context context;
    private List<User> userList;
    private SalesList salesRoll;
    private String userID;
    private List<Product> inventory, productDatabase;
    private String displayedDialog = "";
    private int tellerIndex = -10;
    private boolean isPartner = true, isDistributor=false;
    boolean statTotals = true;//true: values are fixed total achieved in that time period, not average
    String statsStrings = "sale;restock;stockcount", statsPack = "0&0&0&0";//Note: arrays must be same length.
    List<Double> statsPackList = new ArrayList<>();

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_add_teller) {
            if (tellerIndex > -1 && userList.get(tellerIndex).getLevel() <= 2) {
                Bundle bundle = new Bundle();
                bundle.putInt("EXTRA_INDEX", tellerIndex);
                launchActivity(4, bundle);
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
                        int tellerLocation = validatePin(inputStr);
                        if (tellerLocation > -1) {
                            if (userList != null && userList.get(tellerLocation).getLevel() > 2) {
                                Toast.makeText(context, getString(R.string.function_unavailable), Toast.LENGTH_LONG).show();
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putInt("EXTRA_INDEX", tellerIndex);
                                launchActivity(4, bundle);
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
            String pan = "pen&" + StaticMethods.escape(userID) + "&" + prefs.getString("lat", "0.0")
                    + "&" + prefs.getString("lon", "0.0") + "&" + StaticMethods.currentVersion;
            if (!statsPack.contains("0&0&")) {
                pan += "&" + statsPack;
            }
            sendServerRequest(StaticMethods.serverUrl, pan);
            if (tellerIndex > -1 && userList.get(tellerIndex).getLevel() <= 1) {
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
                            if (userList.get(activeIndex).getLevel() <= 1) //if high clearance user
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
            startActivity(myIntent);
        } else if (id == R.id.nav_chat) {
            this.openGroupChat(null);
        } else if (id == R.id.nav_lang) {
            SharedPreferences.Editor editor = prefs.edit();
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
            StaticMethods.autoFocusEnabled = !StaticMethods.autoFocusEnabled;
            if (StaticMethods.autoFocusEnabled) {
                Toast.makeText(context, "Auto Focus ON", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "Auto Focus OFF", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, getString(R.string.coming_soon), Toast.LENGTH_LONG).show();
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        hideKeyboard();
        return true;
    }

    @SuppressWarnings({"unchecked", "ConstantConditions"})
    private void initialise() {
        try {
            Log.d("myLogsJuicer", "POSActivity:INIT: READING Data..");
            File file = new File(context.getFilesDir(), "ubin.dat");

            List<Object> tellers = StaticMethods.readJsonList(file, User.class);
            Boolean exists;
            boolean testPresent = false;
            for (Object usert : tellers) {
                User teller = (User) usert;
                exists = false;
                for (User exUser : userList) {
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
            if (!testPresent) {
                userList.add(new User("Test", "1234"));
            }

            Log.d("myLogsJuicer", "POSActivity:INIT: userList.size()=" + userList.size());
            file = new File(context.getFilesDir(), "inventory_db.json");
            Log.d("myLogsJuicer", "POSActivity:INIT: READING file:" + file.getAbsolutePath());
            List<Object> inventoryObj = StaticMethods.readJsonList(file, Product.class);

            for (Object invo : inventoryObj) {
                Product pro = (Product) invo;
                boolean found = false;
                int i = 0;
                for (Product checkPro : productDatabase) {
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
                    if(pro.hasConsumables()){
                        stockCons = pro.getStock();
                        stockCons = StaticAndroidMethods.computeStockFromCons(pro, inventory);
                        if(stockCons!=pro.getStock() && stockCons>=0 && stockCons<1E7){
                            pro.setCost(StaticAndroidMethods.computeCostFromCons(pro, inventory), StaticMethods.globalTags);
                            pro.syncStock(stockCons, StaticMethods.globalTags);
                        }
                    }
                    List<Double> prodPack = StaticMethods.getStats(pro.getLogs(), monthAgo, statsStrings);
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
                    totalStockValue += pro.getStock();
                } else if (!pro.productIsValid()) {
                    Log.e("myLogsJuicer", "POSActivty:initialise: Client: INVALID: " + pro.toLineString());
                } else {
                    Log.e("myLogsJuicer", "Client: Duplicate: " + pro.toLineString());
                }
            }
            Log.d("myLogsJuicer", "POSActivity:INIT: inventory.size()=" + inventory.size());
            StringBuilder statSB = new StringBuilder();

            String[] tags = statsStrings.split("[;:,]");

            for (int n = 0; n < statsPackList.size(); n++) {
                statSB.append(tags[n]).append(":").append(Double.toString(statsPackList.get(n))).append(";");
            }

            statsPack = "products:" + inventory.size() + ";"
                    + statSB.toString() + ";stock:" + totalStockValue;// Note: (arrays must be same length).


            file = new File(context.getFilesDir(), "sales.json");
            salesRoll = (SalesList) StaticMethods.jsonReadObject(file, SalesList.class);

            if (salesRoll == null) {
                salesRoll = new SalesList();
            }
            salesRoll.setDeviceID(prefs.getString("sales_code", ""));

            Log.d("myLogsJuicer", "POSActivity:Updating Server");
            String serverTxt = "";

            long timeDiff = salesRoll.getLastUpdated() -
                    prefs.getLong("last_sync_sales", 0);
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
            StaticMethods.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 100);
            StaticMethods.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, 101);
            makeRequest();
        }
    }

    private void checkOrders() {
        final Date dateNow = new Date();
        long timeNow = dateNow.getTime();
        // show at most once every six hours
        if (inventory.size() > 1 && displayedDialog.length() == 0
                && prefs.getBoolean("notify_orders", true)
                && timeNow >= prefs.getLong("notify_orders_time", 0) + StaticMethods.HOUR * 6) {
            final List<Product> orders = StaticAndroidMethods.generateOrders(inventory);
            if (orders.size() > 0) {
                ArrayList<Object> siList = new ArrayList<>(orders);
                double total = 0;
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
                        File filet = new File(dir, "stock_order.csv");
                        StringBuilder sb = new StringBuilder();
                        sb.append(Product.csvHeaders()).append("\n");
                        for (Product order : orders) {
                            sb.append(order.toCSV());
                        }
                        sb.append("\n").append(prefs.getString("company_name", "My Co.")).append("("
                        ).append(getString(R.string.order_total)).append(": ")
                                .append(StaticMethods.formatRand.format(finalTotal)).append(")\n");

                        StaticMethods.writeToFile(sb.toString(), filet);
                        StaticAndroidMethods.sendFile(context, filet, getString(R.string.order_string)
                                + ":" + StaticMethods.getNiceDateOnly(dateNow));
                        orderDialog.dismiss();
                    }
                });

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
                editor.putLong("notify_orders_time", timeNow);
                editor.apply();
            }

        }
    }

    void elevatePrivileges() {
        if (tellerIndex >= userList.size()) {
            File file = new File(context.getFilesDir(), "ubin.dat");
            List<Object> tellers = StaticMethods.readJsonList(file, User.class);
            boolean testPresent = false;
            for (Object usert : tellers) {
                User teller = (User) usert;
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
                newUser.setLevel(-1);
                newUser.setPassword("1541312");// Default password.
                userList.add(newUser);
                tellerIndex = 0; // this is a reset maneuver
                List<Object> toFile = new ArrayList<>();
                toFile.addAll(userList);
                StaticMethods.cloneJsonList(file, toFile, "MainAct:elevatePrivileges:refreshing teller file");
            }
        }
        if (userList.get(tellerIndex).getLevel() <= 1) {
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("user_type", "super");
            editor.apply();
            if (userList.get(tellerIndex).getLevel() <= 0) {
                editor.putString("user_type", "owner");
                editor.apply();
                if (userList.get(tellerIndex).getLevel() <= -1) {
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

    public void addUserDialog(View view) {

        final MyInputDialog userDialog = new MyInputDialog(context, R.string.create_new_user, R.string.name);
        userDialog.useDefaults();
        int type = 2;

        if (userList.size() == 1) {
            type = -1;
            userDialog.setTitle(getString(R.string.add_owner));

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

                                if (passStr.contentEquals(confPassStr)) {
                                    passWordConfirmDialog.dismiss();
                                    Toast.makeText(context, getString(R.string.thank_you), Toast.LENGTH_SHORT).show();

                                    User user = new User(name, passStr);

                                    if (userLevel == -1) {
                                        user.setLevel(0);//next user must be a supervisor
                                        addUserDialog(v);
                                    } else if (userLevel == 0) {
                                        user.setLevel(1);
                                    } else {
                                        user.setLevel(2);
                                    }
                                    tellerIndex = userList.size();
                                    userList.add(user);
                                    saveDataThread(false);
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

    @SuppressWarnings("unchecked")
    public static <T extends List<?>> T castToList(Object o) {
        return (T) o;
    }

    private void setUpTypeSpecificStuff(String userType) {
        //User type based mods
        String[] clientArray = getResources().getStringArray(R.array.client_array);
        isDistributor = userType.contentEquals(clientArray[clientArray.length - 3]);
        FloatingActionButton fabSearch = (FloatingActionButton) findViewById(R.id.fab_search);
        FloatingActionButton fabManualPrice = (FloatingActionButton) findViewById(R.id.fab_manual_price);
        if (isPartner) {

            fabManualPrice.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_business_black_24dp));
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
}
