/*
 * Adds, edits or restocks one product in a point-of-sale stock list. Barcode, admin, restock and
 * paused flags come from the launching intent. onCreate reads preferences and extras, and
 * initialiseThread then loads the outlet stock, main stock, product database, deviation list and
 * suppliers on a worker thread before filling the form on the UI thread. The confirm button copies
 * the form into selectedProduct and places it in the outlet stock, main stock or product database,
 * depending on where it was found; saveDataThread then writes the lists to JSON files and returns
 * the barcode and list index. The noThreads counter is shared by the worker threads and
 * AsyncTasks, and it decides whether the activity closes at once or after a delay.
 */
package za.co.tornerix.juicer;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class AddProduct extends AppCompatActivity {

    /**
     * localTags is the tag string passed with every price, cost and stock change and put into the
     * Created log entry. prefix names the outlet and is prepended to the outlet stock file name.
     */
    String localTags, barcode, prefix;
    EditText barcodeText, brandText, descripText, sizeText, quantityText, sellingText, costText;
    private List<Product> inventory;
    private List<Product> productDatabase;
    private List<Product> clientStock;
    private List<Supplier> supplierList;
    boolean outletStocking = false;
    /**
     * These flags record where initialise found the launch barcode. At most one of them is set,
     * because each later search runs only while productIndex is still negative.
     */
    boolean inDB = false, inInventory = false, inOutletInventory = false;
    /**
     * isAdmin unlocks the barcode, brand, description and size fields and lets edits to a database
     * product be written back to the database. isDeviation marks a barcode found only in
     * deviations.json.
     */
    private boolean isAdmin = false, isPartner = false, isDeviation = false;
    /**
     * productIndex is the matched product's position in the list it came from, or -1; after
     * confirm it is the position in the list the product was placed in. noThreads counts the
     * loader thread, the save thread and the AsyncTasks still running: it is raised before each
     * starts and lowered when each ends.
     */
    int productIndex = -1, noThreads = 0;

    private ProgressDialog statusDialog;

    private SharedPreferences prefs;
    Context context;

    /**
     * restocking makes the quantity field add to stock instead of replacing it. salePaused is only
     * read from the launch intent and handed back in the result.
     */
    private boolean restocking, salePaused;
    /**
     * selectedProduct is the product being edited; the form is copied into it on confirm, and this
     * same object is stored in the lists.
     */
    Product selectedProduct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_product);

        FloatingActionButton fabCancel = (FloatingActionButton) findViewById(R.id.fab_cancel);
        fabCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelButton(view);
            }
        });

        FloatingActionButton fabConfirm = (FloatingActionButton) findViewById(R.id.fab_confirm);
        fabConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addProductConfirm(view);
            }
        });

        // context is kept in a field so the inner runnables and AsyncTasks can build toasts,
        // dialogs and file paths.
        context = this;
        statusDialog = new ProgressDialog(context);

        prefs = getSharedPreferences("app_storage", Context.MODE_MULTI_PROCESS);
        // Tags default to the stored company code, or to StaticMethods.globalTags when none is
        // stored.
        localTags = prefs.getString("company_code", StaticMethods.globalTags);

        Bundle extras = getIntent().getExtras();
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        isPartner = prefs.getBoolean("isPartner", false);
        // An empty outlet prefix means no outlet; every outlet check in this class tests
        // prefix.length() > 0.
        prefix = prefs.getString("outlet_prefix", "");
        try {
            // When extras are present, outlet stocking is on unless the sale was paused, for a
            // partner with an outlet chosen (only then is the outlet's stock loaded). The paused
            // flag is returned unchanged in the result intent.
            salePaused = extras.getBoolean("EXTRA_POS_PAUSED", false);
            outletStocking = !salePaused && isPartner && prefix.length() > 0;
        } catch (NullPointerException npe) {
            outletStocking = prefix.length() > 0;
            extras = new Bundle();
        }
        // Outlet tags put the outlet before the company code: prefix "a_b" becomes "a;pb" followed
        // by the code, and prefix "a" becomes "a;p" followed by the code.
        if (isPartner && outletStocking) {
            if (prefix.contains("_"))
                localTags = prefix.replace("_", ";p") + prefs.getString("company_code", StaticMethods.globalTags);
            else
                localTags = prefix + ";p" + prefs.getString("company_code", StaticMethods.globalTags);
        }

        toolbar.setTitle(getString(R.string.add_product));
        isAdmin = extras.getBoolean("EXTRA_ADMIN", false);
        barcode = extras.getString("EXTRA_CODE", "");
        // A barcode of one character or fewer counts as absent here and in the main stock,
        // database and deviation searches, so such a launch opens an empty form.
        if (barcode.length() > 1)
            toolbar.setTitle(getString(R.string.edit_product));
        restocking = extras.getBoolean("EXTRA_RESTOCK", false);
        if (restocking)
            toolbar.setTitle(getString(R.string.restock));

        setSupportActionBar(toolbar);

        barcodeText = (EditText) findViewById(R.id.barcode_edit);
        brandText = (EditText) findViewById(R.id.brand_edit);
        descripText = (EditText) findViewById(R.id.description_edit);
        sizeText = (EditText) findViewById(R.id.size_edit);
        quantityText = (EditText) findViewById(R.id.quantity_edit);
        sellingText = (EditText) findViewById(R.id.selling_edit);
        costText = (EditText) findViewById(R.id.cost_edit);
        try {
            barcodeText.setText(barcode);
        } catch (Exception ex) {
            Toast.makeText(context, "AddProduct:OnCreate:barcodeText Exception:" + ex, Toast.LENGTH_LONG).show();
        }
        // Loading starts only after the EditTexts are bound, because the UI step posted by the
        // loader writes into them.
        initialiseThread();
    }

    /**
     * Shows the input method picker and a popup asking the user to turn the physical keyboard off.
     * This happens only when the device reports a keyboard, the keyboard is not hidden and the
     * scannerNoted preference is false.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isHardwareKeyboardAvailable()) {
            if (!prefs.getBoolean("scannerNoted", false)) { // If user hasn't viewed warning OnStart
                if (getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showInputMethodPicker();

                    MyPopupDialog popupAlert = new MyPopupDialog(context, "Disable Keyboard", "Please turn OFF Hardware/Physical keyboard Settings>General/More>Language & Input");
                    popupAlert.show();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("scannerNoted", false);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Any keyboard type other than KEYBOARD_NOKEYS counts, so a device with a hardware keyboard
     * returns true even while that keyboard is hidden; onResume checks hardKeyboardHidden
     * separately.
     */
    private boolean isHardwareKeyboardAvailable() {
        // Get Configuration object to retrieve the needed configuration information.
        Configuration contextConfig = getResources().getConfiguration();

        if (contextConfig.keyboard != Configuration.KEYBOARD_NOKEYS) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs on the worker thread and only loads data. It fills clientStock, inventory,
     * productDatabase and supplierList, then sets selectedProduct, productIndex and the location
     * flags for the launch barcode. The searches go outlet stock, main stock, product database,
     * deviations, each running only if the earlier ones found nothing. Storage that is not
     * readable or writable leads to a permission request instead, and the lists keep their null
     * start values.
     */
    private void initialise() {
        if (StaticMethods.isExternalStorageReadable(context)) {
            if (StaticMethods.isExternalStorageWritable(context)) {
                try { // Always handle security exceptions
                    // The outlet stock is loaded for any partner with a prefix, even when
                    // outletStocking is off because the sale was paused. A match here still sets
                    // productIndex as a position in clientStock.
                    if (isPartner && prefix.length() > 0) {
                        clientStock = new ArrayList<>();
                        clientStock = StaticAndroidMethods.retrieveInventory(this, clientStock, prefix);
                        for (int i = 0; i < clientStock.size(); i++) {
                            if (clientStock.get(i).getBarcode().contentEquals(barcode)) {
                                productIndex = i;
                                selectedProduct = clientStock.get(i);
                                inOutletInventory = true;
                                break;
                            }
                        }
                    }
                    // The main stock is loaded on every launch, because saveData writes it back on
                    // every confirm.
                    inventory = new ArrayList<>();
                    inventory = StaticAndroidMethods.retrieveInventory(this, inventory);
                    if (barcode.length() > 1 && productIndex < 0) {
                        for (int i = 0; i < inventory.size(); i++) {
                            if (inventory.get(i).getBarcode().contentEquals(barcode)) {
                                productIndex = i;
                                // An outlet gets its own copy, without the main stock and logs.
                                selectedProduct = outletStocking ? inventory.get(i).clone(true) : inventory.get(i);
                                inInventory = true;
                                break;
                            }
                        }
                    }


                    // productDatabase is built only here, from the valid entries of
                    // inventory_db.json, so it stays null when no barcode was given or a stock
                    // list already matched. count advances only for valid products, which makes
                    // productIndex the match's position in productDatabase. With several matches
                    // the last one wins, because the loop does not stop.
                    if (barcode.length() > 1 && productIndex < 0) {
                        productDatabase = new ArrayList<>();
                        int count = 0;
                        File file = new File(context.getFilesDir(), "inventory_db.json");
                        List<Object> productList = StaticMethods.readJsonList(file, Product.class);
                        for (Product product : (List<Product>) (List) productList) {
                            if (product.productIsValid()) {
                                productDatabase.add(product);
                                if (product.getBarcode().contentEquals(barcode)) {
                                    productIndex = 0;
                                    selectedProduct = product;
                                    // Remove logs and supplier information
                                    selectedProduct.purgeLogs();
                                    selectedProduct.purgeSuppliers();
                                    productIndex = count;
                                    inDB = true;
                                }
                                count++;
                            }
                        }
                    }

                    // Deviations are searched last. A match sets isDeviation and selectedProduct
                    // but leaves productIndex at -1, so the form treats the product as new with
                    // some fields prefilled. The last matching entry wins.
                    if (barcode.length() > 1 && productIndex < 0) {
                        File file = new File(context.getFilesDir(), "deviations.json");
                        List<Object> productList = StaticMethods.readJsonList(file, Product.class);
                        for (Product product : (List<Product>) (List) productList) {
                            if (barcode.contentEquals(product.getBarcode())) {
                                isDeviation = true;
                                selectedProduct = product;
                            }
                        }
                    }

                    // Suppliers are de-duplicated by name with semicolons removed, and the first
                    // entry is kept: "Fresh;" and "Fresh" load as one supplier named "Fresh".
                    // Entries without a name are dropped, and kept ones have their logs purged.
                    supplierList = new ArrayList<>();
                    File file2 = new File(context.getFilesDir(), "client_suppliers.json");
                    List<Object> tempSupList = StaticMethods.readJsonList(file2, Supplier.class);
                    for (Supplier sup : (List<Supplier>) (List) tempSupList) {
                        if (sup != null && sup.getName() != null) {
                            boolean isDuplicate = false;
                            for (Supplier sup2 : supplierList) {
                                if (sup.getName().replace(";", "").contentEquals(sup2.getName().replace(";", "")))
                                    isDuplicate = true;
                            }
                            if (!isDuplicate) {
                                sup.purgeLogs();
                                sup.setName(sup.getName().replace(";", ""));
                                supplierList.add(sup);
                            }
                        }
                    }

                } catch (SecurityException securityEx) {
                    // A SecurityException requests both storage permissions. Other exceptions are
                    // only printed, and whatever had loaded by then stays in the fields.
                    StaticMethods.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, StaticMethods.REQUEST_WRITE_STORAGE);
                    StaticMethods.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, StaticMethods.REQUEST_READ_STORAGE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                StaticMethods.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, StaticMethods.REQUEST_WRITE_STORAGE);
            }
        } else {
            StaticMethods.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, StaticMethods.REQUEST_READ_STORAGE);
        }
    }

    /**
     * Shows a non-cancelable progress dialog, runs initialise on a new thread and posts the form
     * update back through this Handler. The Handler is created on the calling thread, so this
     * method must be called from the UI thread.
     */
    private void initialiseThread() {
        statusDialog.setCancelable(false);
        statusDialog.setTitle(getString(R.string.initialising));
        statusDialog.setMessage(getString(R.string.reading_data_from_file));
        statusDialog.show();

        final Handler handler = new Handler();
        Runnable initialiseRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    initialise();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Balances the increment made just before the loader thread started.
                        noThreads--;
                        if (productIndex < 0) {  // If True, NEW or DEVIATION
                            boolean suggestDeviation = false;
                            // A deviation prefills only brand, the stock hint, price and cost.
                            // Description and size stay empty and editable; brand is locked for
                            // non-admins.
                            if (isDeviation) {
                                suggestDeviation = true;
                                isDeviation = true;
                                brandText.setText(StaticMethods.unescape(selectedProduct.getBrand()));
                                brandText.setEnabled(isAdmin);

                                try {  //  Try write Stock Details with new inputs
                                    String stockStr = selectedProduct.fetchStockStr();
                                    if (restocking)
                                        quantityText.setHint(getString(R.string.stock) + " (" + stockStr + ") " + getString(R.string.enter_restock));
                                    else
                                        quantityText.setHint(getString(R.string.stock) + " (" + stockStr + ") " + getString(R.string.enter_stock));
                                } catch (Exception ex) {
                                    Toast.makeText(context, "AddProduct:OnCreate:quantityText Exception:" + ex, Toast.LENGTH_LONG).show();
                                }

                                // A zero price leaves both price and cost blank, so the user has
                                // to type them.
                                if (selectedProduct.getPrice() != 0.0) { // deals with selling and cost setting
                                    try {
                                        sellingText.setText(StaticMethods.formatRand.format(selectedProduct.getPrice()));
                                    } catch (Exception ex) {
                                        Toast.makeText(context, "AddProduct:OnCreate:sellingText Exception:" + ex, Toast.LENGTH_LONG).show();
                                    }
                                    try {
                                        costText.setText(StaticMethods.formatRand.format(selectedProduct.getCost()));
                                    } catch (Exception ex) {
                                        Toast.makeText(context, "AddProduct:OnCreate:costText Exception:" + ex, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            // Without a deviation match, selectedProduct is set to a fresh
                            // Product, so confirm and PurgeLogs always have an object to work on.
                            if (!suggestDeviation) { //new product
                                Toast.makeText(context, getString(R.string.new_product), Toast.LENGTH_SHORT).show();
                                selectedProduct = new Product();
                            }
                            // When the launch supplied a barcode, only admins may change it. With
                            // no barcode the field stays editable, so a code can be typed or left
                            // empty to be generated on confirm.
                            if (barcode.length() > 1)
                                barcodeText.setEnabled(isAdmin);

                        } else {  // OR Existing Product
                            Toast.makeText(context, getString(R.string.edit_product), Toast.LENGTH_SHORT).show();
                            barcodeText.setEnabled(isAdmin);

                            // An existing product shows its stored fields, and they are editable
                            // only by admins.
                            brandText.setText(StaticMethods.unescape(selectedProduct.getBrand()));
                            brandText.setEnabled(isAdmin);
                            descripText.setText(StaticMethods.unescape(selectedProduct.getDescription()));
                            descripText.setEnabled(isAdmin);
                            sizeText.setText(selectedProduct.getSize());
                            sizeText.setEnabled(isAdmin);

                            try { //EXISTING PRODUCT
                                String stockStr = selectedProduct.fetchStockStr();
                                if (restocking)
                                    quantityText.setHint(getString(R.string.enter_restock_quantity) + " (" + stockStr + ") " + getString(R.string.stock));
                                else
                                    quantityText.setHint(getString(R.string.enter_stock) + " (" + stockStr + ") " + getString(R.string.stock));
                            } catch (Exception ex) {
                                Toast.makeText(context, "AddProduct:OnCreate:quantityText Exception:" + ex, Toast.LENGTH_LONG).show();
                            }

                            if (selectedProduct.getPrice() != 0.0) {
                                try {
                                    sellingText.setText(StaticMethods.formatDecimal.format(selectedProduct.getPrice()));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                try {
                                    costText.setText(StaticMethods.formatDecimal.format(selectedProduct.getCost()));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                        // A failed dismiss is only logged, so the purge tasks below still start.
                        try {
                            statusDialog.dismiss();
                        } catch (Exception ex) {
                            Log.w("myLogsJuicer", "statusDialogError: " + ex.toString());
                        }
                        // Both tasks start only after selectedProduct is set, because PurgeLogs
                        // works on it. Their onPreExecute runs inside execute on this UI thread,
                        // so noThreads rises at once.
                        new PurgeDeviations().execute();
                        new PurgeLogs().execute();
                    }
                });
            }
        };
        // Counted before the thread starts, so the UI step's decrement always has a matching
        // increment.
        noThreads++;
        new Thread(initialiseRunnable).start();
    }

    /**
     * Purges and re-syncs selectedProduct's logs off the UI thread, then rewrites the quantity
     * hint so it shows the stock after the sync.
     */
    private class PurgeLogs extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            noThreads++;
        }

        @Override
        protected Void doInBackground(String... voids) {
            selectedProduct.purgeLogs();
            selectedProduct.syncLogQuantities();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            noThreads--;
            // One wording is used here for new, deviation and existing products, and it replaces
            // the hints set by initialiseThread.
            if (restocking)
                quantityText.setHint(getString(R.string.stock) + " (" + selectedProduct.fetchStockStr() + ") " + getString(R.string.enter_restock));
            else
                quantityText.setHint(getString(R.string.stock) + " (" + selectedProduct.fetchStockStr() + ") " + getString(R.string.enter_stock));
        }
    }

    /**
     * Writes each loaded list back to its JSON file in app storage, reusing one raw list that is
     * cleared between files. The outlet stock goes to prefix + "stock.json" for a partner with a
     * prefix, and the main stock goes to stock.json. The database goes to inventory_db.json and
     * the suppliers to client_suppliers.json.
     */
    private void saveData() {
        List dataObjectList = new ArrayList<>();
        if (isPartner && prefix.length() > 0) {
            dataObjectList.addAll(clientStock);
            StaticMethods.cloneJsonList(new File(context.getFilesDir(), prefix + "stock.json"), dataObjectList, "AddProd:saveData:clientStock:pre=" + prefix);
        }
        File file = new File(context.getFilesDir(), "stock.json");
        dataObjectList.clear();
        dataObjectList.addAll(inventory);
        StaticMethods.cloneJsonList(file, dataObjectList, "AddProd:saveData:stock");

        // An empty or unloaded database is not written, so the file already on disk is left as it
        // was rather than emptied.
        if (productDatabase != null && productDatabase.size() > 0) { // save current Database to file
            dataObjectList.clear();
            dataObjectList.addAll(productDatabase);
            StaticMethods.cloneJsonList(new File(context.getFilesDir(), "inventory_db.json"), dataObjectList, "AddProd:saveData:database");
        }

        dataObjectList.clear();
        dataObjectList.addAll(supplierList);
        StaticMethods.cloneJsonList(new File(context.getFilesDir(), "client_suppliers.json"), dataObjectList, "AddProd:saveData:suppliers");
    }

    /**
     * Saves on a new thread behind the progress dialog. When closeOnComplete is true it sets the
     * notify_orders preference and finishes with RESULT_OK, carrying the barcode, the paused flag
     * and productIndex. With false only saveData runs, and the dialog, counter and activity are
     * left as they are.
     */
    private void saveDataThread(final boolean closeOnComplete) {
        statusDialog.setTitle(getString(R.string.saving_string));
        statusDialog.setMessage(getString(R.string.saving_string));
        statusDialog.show();

        final Handler handler = new Handler();
        Runnable saveRunnable = new Runnable() {
            @Override
            public void run() {
                saveData();
                if (closeOnComplete) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("notify_orders", true);
                    editor.apply();
                    // Lowers this save's own count. A non-zero remainder means a task such as
                    // RemoveDeviation or a purge is still counted, for example 2 before and 1
                    // after. In that case the close runs after 1500 ms and does not check the
                    // counter again.
                    noThreads--;
                    if (noThreads == 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    statusDialog.dismiss();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                Toast.makeText(context, getString(R.string.saved_string), Toast.LENGTH_SHORT).show();
                                Intent resultIntent = new Intent();
                                // EXTRA_INV_INDEX is the position in clientStock when outlet
                                // stocking is on, and the position in inventory otherwise.
                                resultIntent.putExtra("EXTRA_CODE", selectedProduct.getBarcode());
                                resultIntent.putExtra("EXTRA_POS_PAUSED", salePaused);
                                resultIntent.putExtra("EXTRA_INV_INDEX", productIndex);
                                setResult(RESULT_OK, resultIntent);
                                Log.d("myLogsJuicer", "AddProduct:saveDataThread:POST runnable: DONE");
                                finish();
                            }
                        });
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    statusDialog.dismiss();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                Toast.makeText(context, getString(R.string.saved_string), Toast.LENGTH_SHORT).show();
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra("EXTRA_CODE", selectedProduct.getBarcode());
                                resultIntent.putExtra("EXTRA_POS_PAUSED", salePaused);
                                resultIntent.putExtra("EXTRA_INV_INDEX", productIndex);
                                setResult(RESULT_OK, resultIntent);
                                Log.d("myLogsJuicer", "AddProduct:saveDataThread:POST DELAYED runnable: DONE");
                                finish();
                            }
                        }, 1500);
                    }
                }
            }
        };
        noThreads++;
        new Thread(saveRunnable).start();
    }


    /**
     * Validates the form, copies it into selectedProduct, places the product in the right list and
     * starts the save. Each failed parse shows its own toast and returns without saving. A selling
     * price must be typed and cost must parse as a number; quantity may be left empty to keep the
     * current stock.
     */
    public void addProductConfirm(View view) {
        try {
            if (sellingText.getText().toString().length() > 0) { // check valid product details
                String newBarcode;
                // An empty barcode field gets a code generated from the selling price text, and
                // the code is shown in the field, so the product has a barcode before it is
                // stored.
                if (barcodeText.getText().toString().length() < 1) {  // Getting Code
                    newBarcode = StaticMethods.generateFinalBarcode(sellingText.getText().toString()); //Only in case barcode is empty
                    barcodeText.setText(newBarcode);
                }
                selectedProduct.setBarcode(barcodeText.getText().toString());

                selectedProduct.setBrand(StaticMethods.capitaliseFirstLetter(brandText.getText().toString().trim()));
                selectedProduct.setDescription(StaticMethods.capitaliseFirstLetter(descripText.getText().toString().trim()));
                selectedProduct.setSize(sizeText.getText().toString().trim().toLowerCase());
                // A size containing an x marks a multi-unit pack: size "6x500ml" with description
                // "Juice" becomes "Juice box". A description that already contains box is left
                // alone.
                if (selectedProduct.getSize().toLowerCase().contains("x") && !selectedProduct.getDescription().toLowerCase().contains("box")) {
                    selectedProduct.setDescription(selectedProduct.getDescription() + " box"); //If size indicates unit quantities, and descript doesnt indicate correct format, add"box"
                }

                try {
                    // A product with no logs first gets a Created entry holding the price and cost
                    // it had before this edit, since the new values are set only below.
                    if (selectedProduct.fetchNoLogs() < 1)
                        selectedProduct.setLastLog(new LogEntry(localTags + ";Created", 0.0, selectedProduct.getPrice(), selectedProduct.getCost()));
                    // Price and cost are then read from the input, for a new product too
                    try {
                        // Commas become dots and "R " is removed before parsing, so "R 12,50"
                        // becomes "12.50" and parses as 12.5.
                        selectedProduct.setPrice(Double.parseDouble(sellingText.getText().toString().replace(",", ".").replace("R ", "").trim()), localTags);
                    } catch (NumberFormatException ex) {
                        Toast.makeText(context, getString(R.string.invalid_price), Toast.LENGTH_LONG).show();
                        // Rethrowing skips the cost parse and reaches the catch below, which
                        // returns.
                        throw ex;
                    }

                    try {
                        selectedProduct.setCost(Double.parseDouble(costText.getText().toString().replace(",", ".").replace("R ", "").trim()), localTags);
                    } catch (NumberFormatException ex) {
                        Toast.makeText(context, getString(R.string.invalid_cost), Toast.LENGTH_LONG).show();
                        // An empty cost field fails here too, so cost is required. The price set
                        // just above stays on selectedProduct, but nothing is saved.
                        throw ex;
                    }
                } catch (NumberFormatException ex) {
                    Log.w("myLogsJuicer", "AddProduct:confirm: NumberFormatException: " + ex);
                    return;
                }

                try {
                    String quantityString = quantityText.getText().toString().replace(",", ".");
                    // An empty quantity leaves the stock untouched. Otherwise restocking passes
                    // the amount to addStock and editing passes it to setStock. Only commas are
                    // converted here; "R " is not stripped.
                    if (quantityString.length() != 0) {
                        try {
                            double quantity = Double.parseDouble(quantityString);
                            if (restocking)
                                selectedProduct.addStock(quantity, localTags);
                            else
                                selectedProduct.setStock(quantity, localTags);

                        } catch (NumberFormatException ex) {
                            Toast.makeText(context, getString(R.string.invalid_quantity), Toast.LENGTH_LONG).show();
                            // Rethrown to the outer catch, which only logs, so an invalid quantity
                            // saves nothing even though price and cost are already set on
                            // selectedProduct.
                            throw ex;
                        }
                    }

                    // Only a product that passes productIsValid(context) is placed in a list and
                    // saved.
                    if (selectedProduct.productIsValid(context)) {
                        try {
                            if (outletStocking) { //YES outlet stocking
                                // Controlling logic
                                if (inOutletInventory) {  // BRANCH 1a
                                    // productIndex here is the position in clientStock found by
                                    // initialise.
                                    clientStock.set(productIndex, selectedProduct); // Set Outlet inventory product to selected Product
                                } else { // BRANCH 1b: add to outlet inventory
                                    // For a product not taken from the database, a deviation is
                                    // removed from deviations.json and given a newly generated
                                    // barcode. A product found in neither stock list is also added
                                    // to the database. A product from the main stock is only
                                    // copied into the outlet stock.
                                    if (!inDB) {  //    New Outlet Product
                                        if (isDeviation) {
                                            // execute receives the deviation's current barcode
                                            // before the next line replaces it, so the task
                                            // removes the entry under the old code. It also raises
                                            // noThreads, which can send saveDataThread down its
                                            // delayed close.
                                            new RemoveDeviation().execute(selectedProduct.getBarcode());
                                            selectedProduct.setBarcode(StaticMethods.generateFinalBarcode(selectedProduct.getBarcode()));
                                            Log.d("myLogs", "myLogs: AddProduct: Added New New Deviation 1:" + selectedProduct);
                                        } else if (!inInventory) {
                                            try {
                                                selectedProduct.updateTime();
                                                // productDatabase exists only when a barcode was
                                                // given at launch and no stock entry matched.
                                                productDatabase.add(selectedProduct);
                                                Log.d("myLogs", "myLogs: AddProduct: Added New Product to DATABASE 1:" + selectedProduct);
                                            } catch (NullPointerException ex) {
                                                Toast.makeText(context, "Error: productDatabase.add(product) 1\nPlease send screenshot", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    } else {  // New Outlet Product from the database
                                        if (isAdmin) { //save change to Database
                                            selectedProduct.updateTime();
                                            // productIndex still holds the database position here.
                                            // It is reassigned to the outlet position just after,
                                            // so this update must come first.
                                            productDatabase.set(productIndex, selectedProduct);
                                        }
                                    }
                                    // The size is read before the add, which makes productIndex
                                    // the new entry's index in clientStock.
                                    productIndex = clientStock.size();
                                    try {
                                        clientStock.add(selectedProduct);
                                    } catch (NullPointerException ex) {
                                        Toast.makeText(context, "Error: clientStock.add(product) \nPlease send screenshot", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } else { //NO outlet stocking

                                // MAIN Controlling logic
                                if (inInventory) { // BRANCH 2a
                                    // productIndex is the main stock position found by initialise,
                                    // so the stored entry is replaced in place.
                                    inventory.set(productIndex, selectedProduct);
                                    Log.d("myLogs", "myLogs: AddProduct: Added New New Deviation 2:" + selectedProduct);
                                } else {
                                    if (inDB) { // BRANCH 2b
                                        // New Product from the database

                                        if (isAdmin) { //save change to Database
                                            selectedProduct.updateTime();
                                            // As in the outlet branch, the database update must
                                            // use productIndex before it becomes the new inventory
                                            // position.
                                            productDatabase.set(productIndex, selectedProduct);
                                        }
                                        productIndex = inventory.size();
                                        inventory.add(selectedProduct);
                                    } else { // BRANCH 2c
                                        //  NEW Product
                                        //  Deviation
                                        //  NULL product

                                        if (isDeviation) {
                                            // As in the outlet branch, the old barcode is handed
                                            // to RemoveDeviation before a new one is generated.
                                            new RemoveDeviation().execute(selectedProduct.getBarcode());
                                            selectedProduct.setBarcode(StaticMethods.generateFinalBarcode(selectedProduct.getBarcode()));
                                            Log.d("myLogs", "myLogs: AddProduct: Added New New Deviation 2:" + selectedProduct);
                                        } else {
                                            try {
                                                // productDatabase is null when no barcode came with
                                                // the launch. The NullPointerException is caught,
                                                // and the product is still added to the main stock
                                                // below.
                                                productDatabase.add(selectedProduct);
                                                Log.d("myLogs", "myLogs: AddProduct: Added New Product to DATABASE 2:" + selectedProduct);
                                            } catch (NullPointerException ex) {
                                                Toast.makeText(context, "Error: productDatabase.add(product) 2\nPlease send screenshot", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                        try {
                                            productIndex = inventory.size();
                                            inventory.add(selectedProduct);
                                        } catch (NullPointerException ex) {
                                            Toast.makeText(context, "Error: inventory.add(product) \nPlease send screenshot", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }
                        } catch (IndexOutOfBoundsException ex) {
                            // An index error is only reported in a toast; the save below still
                            // starts.
                            Toast.makeText(context, "Error Please Send Screenshot:\nFAB Confirm Valid: " + ex, Toast.LENGTH_LONG).show();
                        }
                        // Saves, closes and returns productIndex to the caller.
                        saveDataThread(true);

                    } else {
                        Toast.makeText(context, getString(R.string.invalid_product), Toast.LENGTH_SHORT).show();
                    }
                } catch (NumberFormatException ex) {
                    Log.w("myLogsJuicer", "AddProduct:confirm: NumberFormatException: " + ex);
                }
            } else {
                Toast.makeText(context, getString(R.string.invalid_price), Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            // Any other failure is shown with its full stack trace in a long toast.
            StringWriter errors = new StringWriter();
            PrintWriter pw = new PrintWriter(errors);
            ex.printStackTrace(pw);
            Toast.makeText(context, "Error Please Send Screenshot: FAB Confirm Error:" + errors.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Closes without saving, so every list loaded in memory is dropped.
     */
    public void cancelButton(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }


    /**
     * Lists selectedProduct's log entries in a dialog titled with toShortString().
     */
    public void logsButton(View view) {
        List<LogEntry> logs = selectedProduct.getLogs();
        List<Object> list = new ArrayList<>();
        list.addAll(logs);

        MyListDialog mld = new MyListDialog(context, list);
        mld.setTitle(selectedProduct.toShortString());
        mld.useDefaults();
        mld.show();
    }

    /**
     * Returns false when rawCode appears in the consumables string, or recursively in the
     * consumables of any listed item found in the main stock. Items are split on semicolons and
     * matching uses contains, so a code that is a substring of another entry also fails. Example:
     * rawCode A with consumables "B;C", where B's consumables are "A", gives false at the second
     * level.
     */
    boolean passCircularReferenceTest(String rawCode, String consumableInventoryStr) { //inv called rawProduct and recursive calls
        if (!consumableInventoryStr.contains(rawCode)) {
            String[] consProdArray = consumableInventoryStr.split(";"); //return product list cd into array
            for (String cItem : consProdArray) {
                // Entries of one character or fewer, and codes absent from inventory, give -1 and
                // are skipped.
                int consItemIndex = findProduct(cItem);
                if (consItemIndex > -1) {
                    // ItemIndex of consumable Inventory item in main inventory
                    if (!passCircularReferenceTest(rawCode, inventory.get(consItemIndex).getConsumables()))
                        return false;
                }
            }
            return true;
        } else
            return false;

    }

    /**
     * Linear search of the main stock. Returns the first index whose barcode equals the given one,
     * or -1 for a null, one-character or unknown code.
     */
    private int findProduct(String barcode) {
        if (barcode != null && barcode.length() > 1) {
            int inventoryIndex = 0;
            for (Product product : inventory) {
                if (product.getBarcode().contentEquals(barcode))
                    return inventoryIndex;
                else
                    inventoryIndex++;
            }
        }
        return -1;
    }

    /**
     * Repeats the keyboard prompt whenever a delivered configuration change reports the hardware
     * keyboard as not hidden. This picker and toast appear whatever the scannerNoted preference
     * holds.
     */
    @Override
    public void onConfigurationChanged(Configuration overrideConfig) {
        super.onConfigurationChanged(overrideConfig);
        if (overrideConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showInputMethodPicker();
            Toast.makeText(this, "Please turn OFF Hardware/Physical keyboard Settings>General/More>Language & Input", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes the first deviations.json entry with the given barcode on a background thread and
     * writes the list back. It is counted in noThreads from onPreExecute to onPostExecute, so a
     * save can see it is still running.
     */
    private class RemoveDeviation extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            noThreads++;
        }

        @Override
        protected Void doInBackground(String... devBarcodes) {
            String devBarcode = devBarcodes[0];
            File file = new File(context.getFilesDir(), "deviations.json");
            List<Object> productList = StaticMethods.readJsonList(file, Product.class);
            int count = 0;
            for (Product product : (List<Product>) (List) productList) {
                if (devBarcode.contentEquals(product.getBarcode())) {
                    // The removal inside the for-each is followed at once by break, so the
                    // iterator is never advanced after the list changes.
                    productList.remove(count);
                    break;
                }
                count++;
            }
            // The file is rewritten even when no entry matched.
            StaticMethods.cloneJsonList(file, productList, "AddProd:RemoveDeviation:doInbackground");
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            noThreads--;
        }
    }

    /**
     * Rewrites deviations.json, keeping only entries whose barcode is not in the main stock and
     * has not already been kept. A repeated barcode is dropped only when the later entry passes
     * productIsValid(). For example, with X already kept, a later valid X is dropped while an
     * invalid X is kept as a second entry.
     */
    private class PurgeDeviations extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            noThreads++;
        }

        @Override
        protected Void doInBackground(String... devBarcodes) {
            boolean devProdInUse, devProdIsDuplicate;
            List<Product> purgedProductList = new ArrayList<>();

            File file = new File(context.getFilesDir(), "deviations.json");
            List deviationList = StaticMethods.readJsonList(file, Product.class);

            for (Product tempDevProd : (List<Product>) deviationList) {

                // Check deviation list compared with inventory
                devProdInUse = false;
                for (Product inProduct : inventory) {
                    if (tempDevProd.getBarcode().contentEquals(inProduct.getBarcode())) {
                        devProdInUse = true;
                        break;
                    }
                }

                devProdIsDuplicate = false;
                if (!devProdInUse) {    // Check deviation list for duplicate entries
                    for (Product dp : purgedProductList) {
                        if (tempDevProd.getBarcode().contentEquals(dp.getBarcode())) {
                            if (tempDevProd.productIsValid())
                                devProdIsDuplicate = true;
                            break;
                        }
                    }
                } else {
                    devProdIsDuplicate = true;
                }
                if (!devProdInUse && !devProdIsDuplicate) {  // No duplicates and devProd is unique
                    purgedProductList.add(tempDevProd);
                }
            }
            // The list read from the file is refilled rather than replaced, and then written back
            // in one call.
            deviationList.clear();
            deviationList.addAll(purgedProductList);
            StaticMethods.cloneJsonList(file, deviationList, "AddProd:purgeDeviations:doInbackground");
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            noThreads--;
        }
    }
}
