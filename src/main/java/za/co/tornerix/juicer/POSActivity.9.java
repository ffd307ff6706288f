package za.co.tornerix.juicer;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.LocationListener;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class POSActivity extends AppCompatActivity implements LocationListener,
        NavigationView.OnNavigationItemSelectedListener {

    private SalesList salesRoll;
    private NotificationManager notificationManager;
    private String userID;
    private String announcement;

    private boolean changesMade=false;
    private boolean connected=false;
    private boolean online=false;

    private List<Product> inventory;
    private List<Product> productDatabase;

    private ImageView connectionImage;
    private ProgressDialog statusDialog;
    private SharedPreferences prefs;
    Context context;
    private boolean pendingAnnouncement = false;
    private boolean pendingMessages = false;
    private boolean pendingChats = false;

    /**
     * This parses a server reply on a worker thread, then posts its UI work back through a
     * Handler. The Handler is bound to the calling thread's Looper, so the caller must run on a
     * Looper thread such as the main thread.
     */
    private void processServerResultThread(final String result) {
        final Handler handler = new Handler();


        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // This counts runs in progress. It is decremented on the handler thread, and
                // saving waits until it returns to zero.
                threads++;
                String currentSync = prefs.getString("current", "");
                // A reply carrying these markers, or an HTML page instead of protocol text, counts
                // as a failed round trip. The pending request is then kept in the offline queue.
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
                // Records are split on "**" or on any run of two or more "&". Single "&" separates
                // fields. For example, "msg&7&Hi**tmr" gives "msg&7&Hi" and "tmr".
                twoStar = Pattern.compile("\\*\\*|&&+");
                oneAMP = Pattern.compile("&");

                String[] baseArray = twoStar.split(result);

                for (String item : baseArray) {
                    String[] args = oneAMP.split(item);

                    // Field 0 is the command code and stays escaped. The other fields are
                    // unescaped before use.
                    for (int i = 1; i < args.length; i++) {
                        args[i] = StaticMethods.unescape(args[i]);
                    }

                    String messageBody;
                    switch (args[0]) {
                        case "UAE":
                            break;
                        case "0":
                        case "1":
                        case "tmr":
                            online = true;
                            break;
                        case "msg":
                        case "MSG":
                            online = true;
                            try {
                                // The title falls back to a default when it is missing or shorter
                                // than 3 characters.
                                if (args[2].length() < 3) {
                                    args[2] = getString(R.string.message);
                                }
                            } catch (ArrayIndexOutOfBoundsException e) {
                                args[2] = getString(R.string.message);
                            }
                            messageBody = prefs.getString("messages", "");
                            // Entries are deduplicated by looking for field 1 anywhere in the
                            // stored text. substring(4) drops the three-letter code and its "&",
                            // and "u##" ends each stored entry.
                            if (!messageBody.contains(args[1])) {
                                // The raw item is stored, so the saved text keeps its escaped
                                // form.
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
                                    // Versions are compared as numbers, and latestVersion only
                                    // ever rises. "1.10" parses as 1.1, which is below "1.9".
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
                                args[2] = getString(R.string.group_chat);
                            }
                            messageBody = prefs.getString("gr_chat_inbox", "");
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
                            if (args[1].length() > 1 && !announcement.contains(args[1])) {
                                try {
                                    // The announcement is kept as "text&title", and the title
                                    // defaults when field 2 is absent.
                                    announcement = args[1] + "&" + args[2];
                                } catch (ArrayIndexOutOfBoundsException e) {
                                    announcement = args[1] + "&Announcement";
                                }
                                // The stored value defaults to the new announcement, so with
                                // nothing stored the comparison is equal and nothing is flagged.
                                // Only a change from a saved announcement sets the flags.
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
                                    } catch (ArrayIndexOutOfBoundsException e) {
                                        editor.apply();
                                        Log.e("myLogs", "POSActivity:onpostexcecute:ANN:Error No Version Given:" + e.toString());
                                    }

                                }
                            }
                            break;
                        case "9":
                            //New User
                            String neweq = "";

                            String companyName = prefs.getString("company_name","none");
                            String pname = prefs.getString("name", "none");
                            String ccod = prefs.getString("company_code", "");
                            String cnt = prefs.getString("contact","none");
                            String ememl = prefs.getString("email","none");
                            String type = prefs.getString("client_type", "");
                            String address = prefs.getString("address", "Unknown");
                            String promo = prefs.getString("promo_code", "");
                            // The server asked this client to register, so the stored profile is
                            // sent back in a "new" request.
                            neweq = "new&" + StaticMethods.escape(
                                    userID) + "&" + StaticMethods.escape(companyName) + "&" + ccod + "&" + ememl
                                    + "&" + StaticMethods.escape(address) + "&" + pname + "&" + cnt + "&" + StaticMethods.escape(type)
                                    + "&" + promo;
                            sendServerRequest(StaticMethods.serverUrl, neweq);
                            break;
                        case "tms": {
                            try {
                                //Record the DB sync time
                                long now = new Date().getTime();
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putLong("last_sync_db", now);
                                editor.apply();

                                // Field 2 holds product logs, and a missing field skips the merge
                                // while the reply below is still sent.
                                List<Object> productLogs = StaticMethods.parseJsonList(ProductLog.class, args[2]);
                                // Positions in this list are used as positions in productDatabase,
                                // so both must share one order. The list is built once and does
                                // not see products added in this loop.
                                List barcodeList = StaticAndroidMethods.toBarcodeList(productDatabase);

                                for (Object o : productLogs) {
                                    ProductLog productLog = (ProductLog) o;
                                    Product logProduct = new Product(productLog);
                                    String id = logProduct.getBarcode();
                                    int index = -1;
                                    boolean found = false;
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
                                        Product test = productDatabase.get(index);
                                        Date logDate = logProduct.getLastUpdated();
                                        Date storeDate = test.getLastUpdated();

                                        // The newer lastUpdated wins, and an equal or older log
                                        // leaves the stored product untouched.
                                        if (logDate.after(storeDate)) {
                                            test.updateFields(logProduct);
                                            productDatabase.set(index, test);
                                            changesMade = true;
                                            System.out.println("Updated FIELDS " + test.toLineString());
                                        }
                                    }
                                }
                            }catch (ArrayIndexOutOfBoundsException e){}
                            long date;
                            List<ProductLog> response = new ArrayList<>();
                            try {
                                // The time arrives either as epoch milliseconds or as one of three
                                // text formats, tried in turn. The last format has no zone and is
                                // read in the device's zone. If none matches, date is 0.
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

                            for (Product p : inventory) {
                                ProductLog log = new ProductLog(p, date);
                                // Only products with more than one log entry are reported back.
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
                            if (response.size() > 0) {
                                newRequest.append("tmr&" + StaticMethods.escape(userID) + "&" + StaticMethods.escape(StaticMethods.toJson(response, "POSActivity: PostExcecute:Sending TMR")));
                            }

                            // The request is sent even when it is empty because no product
                            // qualified.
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
                                // The work is done on a copy, and inventory is replaced only after
                                // every product merges. An exception keeps the old inventory,
                                // though productDatabase may already hold products added here.
                                List<Product> temp = Collections.synchronizedList(new ArrayList<>(inventory));
                                for (Object product : objectList) {
                                    Product product2 = (Product) product;
                                    int index;
                                    Product test;
                                    try {
                                        String barcode = product2.getBarcode();
                                        index = -1;
                                        int ctr = 0;
                                        for (Product prod : temp) {
                                            if (prod.getBarcode().contentEquals(barcode)) {
                                                index = ctr;
                                                break;
                                            }
                                            ctr++;
                                        }
                                        if(index<0) {
                                            for (Product prod : productDatabase) {
                                                if(prod.getBarcode().contentEquals(barcode)){
                                                    temp.add(prod);
                                                    // No break above left ctr equal to the old size of
                                                    // temp, so index now points at the product just
                                                    // appended. For example, with three products in temp
                                                    // it is 2 + 1 = 3.
                                                    index = ctr;
                                                    break;
                                                }
                                            }
                                        }
                                        // An unknown barcode leaves index at -1, so get() throws and the product is added below
                                        test = temp.get(index);
                                        test.mergeLogs(product2.getLogs());
                                    }catch(ArrayIndexOutOfBoundsException e){
                                        // This is a product new to both lists. Its logs are folded
                                        // into quantities, then cleared, and the same object is
                                        // placed in both the inventory copy and productDatabase.
                                        index = temp.size();
                                        product2.syncLogQuantities();
                                        temp.add(product2);
                                        product2.clearLogs();
                                        productDatabase.add(product2);
                                        test = temp.get(index);
                                        String message = "POS:Activity::syu:Added to DB and Inventory:\n" + product2;
                                        Log.w("myLogsJuicer",message);
                                    }
                                    temp.set(index, test);
                                }
                                inventory = temp;
                                changesMade = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The inventory sync time is recorded even when parsing failed.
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
                                // Each device's sales are kept in their own file, named after its
                                // ID. An ID that resolves outside the files directory, for example
                                // one containing "../", is skipped.
                                File file = new File(context.getFilesDir(),"sales-"+roll.getDeviceID()+".json");
                                if (!isInsideDir(context.getFilesDir(), file)) {
                                    Log.e("myLogsJuicer", "POS:Activity::syr:Invalid device ID: " + roll.getDeviceID());
                                    continue;
                                }
                                // IDs are prepended, so devices a then b are saved as "b;a;".
                                devicesIDs = roll.getDeviceID()+";"+devicesIDs;
                                SalesList old = (SalesList) StaticMethods.jsonReadObject(file,SalesList.class);
                                try {
                                    // A CSV is written only when the status changes to one
                                    // containing "lose". A null old record or status lands in the
                                    // catch, so no CSV is written.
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
                                // The stored copy is replaced whether or not a CSV was written.
                                StaticMethods.jsonClone(file,roll);
                                changesMade = true;
                            }
                            //Save Retrieved ID s
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putLong("last_sync_sales",now);
                            editor.putString("devicesIDs" ,devicesIDs);
                            editor.apply();
                            salesRoll.setLastUpdated(new Date().getTime());

                            break;
                        case "qstnr": {
                            online = true;
                            File file = new File(context.getFilesDir(),"questionares.json");
                            // Field 1 is written as received after unescaping, replacing the
                            // previous file.
                            StaticMethods.writeToFile(args[1],file);
                            break;
                        }
                        default:
                            Log.e("myLogsJuicer", "Unknown Response: >" + args[0] + "<");
                            break;
                    }
                }
                // The UI work runs on the handler's thread, and the counter is decremented there.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        threads--;
                        if (changesMade) {
                            if (!isFinishing()) {
                                // Only the last run to finish saves the data and dismisses the
                                // dialog, and only while the activity is not finishing.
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
                            // A database of fewer than 5 products sends it to the server in a
                            // "ref" request, which ends with "&".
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
     * Canonical paths resolve ".." and symbolic links before the prefix test. The separator is
     * appended so that a sibling such as "files2" does not pass for "files", and so the base
     * directory itself does not count as inside. If a path cannot be resolved, the result is
     * false.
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
        // This sets the en-ZA locale on the resources' configuration object.
        cfg.setLocale(new Locale("en", "ZA"));
    }

    /**
     * This is written by worker threads and by the handler thread.
     */
    int threads = 0;


}
