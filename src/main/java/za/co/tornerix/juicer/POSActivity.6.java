package za.co.tornerix.juicer;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class POSActivity extends AppCompatActivity
        implements LocationListener, NavigationView.OnNavigationItemSelectedListener {

    Context context;
    private Button nextItemButton;

    private UsbDevice mDevice;

    private SharedPreferences prefs;
    private List<User> userList;
    private int tellerIndex = -10;
    private List<Product> inventory;
    private List<Product> productDatabase;
    private List<Business> outletList;
    private boolean isPartner = true;
    private int outletIndex = -1;

    private Button totalButton;

    private SalesList salesRoll;

    private CustomSlipListViewAdapter slipArrayAdapter;
    private ArrayList<Product> slipList;

    private double amountTendered = 0.0D;

    private double scaleQuantity = 0.0D;

    private void showOutletsDialog(final String barcode) {
        final MyListDialog outletsDialog = new MyListDialog(context, new ArrayList(outletList));
        outletsDialog.setTitle("Select Outlet");
        outletsDialog.useDefaults();
        outletsDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> p, final View view, int pos, long id) {
                final Company selectedOutlet = (Company) p.getAdapter().getItem(pos);
                final String oPrefix = selectedOutlet.getCode() + "_";

                outletsDialog.dismiss();

                int c = 0;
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
                bundle.putBoolean("EXTRA_PARTNER", true);
                launchActivity(0, bundle);
            }
        });

        outletsDialog.show();
    }

    private void saveOutlets() {
        final String SAVE_OUTLETS_FILENAME = "myLogsJuicer: POS: saveOutlets:cloneJsonList";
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
                File stockFile = new File(context.getFilesDir(), prefix + "_stock.json");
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
            pHash = Long.toHexString(Long.parseLong("909" + Math.round(Double.parseDouble(price) * 1000.0))).hashCode() & 0x7FFFFFFF;
            alphanumeric = false;
        } catch (NumberFormatException e) { //for alphanumerics
            pHash = price.hashCode();
        }
        if (scale)
            return "808" + Integer.toString(pHash);
        if (alphanumeric)
            return "707" + Integer.toString(pHash);
        return "909" + Integer.toString(pHash);
    }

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
                deviations.addAll(productList);

                StaticMethods.cloneJsonList(dFile, deviations, "POSActivity:Deviation");
            }
        } catch (NumberFormatException nfe) {
            Toast.makeText(context, getString(R.string.invalid_number), Toast.LENGTH_SHORT).show();
        }

        new PurgeDeviations().execute();
    }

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

    private void completeTransaction(String customer, String paymentMethod) {
        customer = customer.toLowerCase();

        if (prefs.getBoolean("loyalty_enabled", false))
            showLoyaltyDialog(customer, paymentMethod);
        else
            closeSale(customer, paymentMethod);
    }

    private void closeSale(String customer, String paymentMethod) {
        final String TAG = "myLogsJuicer";

        User user = null;
        try {
            user = userList.get(tellerIndex);
        } catch (ArrayIndexOutOfBoundsException e) {
            user = userList.get(userList.size() - 1);
        }

        Date date = new Date();
        final String transactionID = Long.toHexString(date.getTime()) + "l" + prefs.getString("userID", salesRoll.getDeviceID()) + "l" + salesRoll.getDeviceID();

        boolean isCardTransaction = paymentMethod.contentEquals(getString(R.string.card));
        Log.d(TAG, "POS:closeSale:isCardTransaction = " + isCardTransaction);

        String printRoll = prefs.getString("company_name", getString(R.string.app_name))
                + "\n" + getString(R.string.contact) + ":" + prefs.getString("contact", "+27 21 555 0100") + "\n\n******" + getString(R.string.customer_recpt) + "******\n\n";
        double totalAmount = 0.0D;
        for (Product product : slipList) {
            boolean exists = false;
            int c = 0;
            for (Iterator<Product> it = inventory.iterator(); it.hasNext(); c++) {
                Product p = it.next();
                if (product.getBarcode().contentEquals(p.getBarcode())) {
                    totalAmount = StaticMethods.round(totalAmount + product.getPrice() * product.getStock(), 2);
                    printRoll += product.toSlipStringQty(32) + "\n";
                    String batchNo = product.fetchBatchNoWComma();

                    p.sellStock(product.getStock(), customer + ",>" + transactionID + "<," + paymentMethod + "," + user.getName() + batchNo);
                    consumeMaterials(p, customer + ",>" + transactionID + "<,");
                    addItemToSales(product, isCardTransaction);

                    inventory.set(c, p);
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                File dFile = new File(context.getFilesDir(), "deviations.json");
                List<Object> deviations = StaticMethods.readJsonList(dFile, Product.class);
                for (Object object : deviations) {
                    Product p = (Product) object;
                    if (product.getBarcode().contentEquals(p.getBarcode())) {
                        totalAmount += product.getPrice() * product.getStock();
                        printRoll += product.toPrintSlipString(32) + "\n";

                        p.sellStock(product.getStock(), customer + ",>" + transactionID + "<," + user.getName());
                        consumeMaterials(p, customer + ",>" + transactionID + "<,");
                        addItemToSales(product, isCardTransaction);

                        break;
                    }
                }
                StaticMethods.cloneJsonList(dFile, deviations, "POSActivity:completeTransaction");
            }
        }

        for (Product product : slipList)
            user.addTellerSale(product, isCardTransaction);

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
        outletIndex = -1;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("outlet_prefix", "");
        editor.apply();
        if (mDevice != null) {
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

            new Thread(r).start();
        }

        slipList.clear();
        slipArrayAdapter.updateList(slipList);
        nextItemButton.setText(getString(R.string.scan_next_item_to_sell));
        totalButton.setText(R.string.total);

        if (isCardTransaction)
            editor.putFloat("card_pay", prefs.getFloat("card_pay", 0) + (float) totalAmount);
        else
            editor.putFloat("cash_pay", prefs.getFloat("cash_pay", 0) + (float) totalAmount);

        editor.apply();
        setResult(RESULT_OK);
        saveDataThread(true);
    }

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
    }

    private void consumeMaterials(Product product, String customer) {
        String recipe = product.getConsumables();
        for (String s1 : recipe.split(";")) {
            String[] sub = s1.split(":");
            int pos = findProduct(sub[0]);
            Product consumable = null;
            try {
                consumable = inventory.get(pos);
                consumable.sellStock(Double.parseDouble(sub[1]), "cons," + customer);
                consumeMaterials(consumable, customer);
                inventory.set(pos, consumable);
            } catch (ArrayIndexOutOfBoundsException ignore) {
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
            } catch (ArrayIndexOutOfBoundsException ignore) {
            }
        }
        return stockList;
    }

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
}
