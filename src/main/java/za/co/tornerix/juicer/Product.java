/*
 * Models one stock item: its identity text, stock level, price, cost, currency, suppliers,
 * consumables text and a running list of LogEntry records. The logging mutators (setStock and
 * setPrice and setCost with a staff argument, syncStock, addStock, sellStock and both repackStock
 * overloads) change a value and then append a tagged LogEntry; setStock, setPrice and setCost can
 * instead amend the last entry inside a ten-minute window. Most setters stamp lastUpdated when a
 * value really changes. The clone and copyFrom variants copy chosen subsets, mergeLogs rebuilds
 * price, cost and stock from the merged logs, and the rest parses CSV input and builds fixed-width
 * text lines.
 */
package za.co.tornerix.juicer;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.widget.Toast;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Implements Cloneable, but every clone overload builds its copy through a constructor and setters
 * instead of calling Object.clone.
 */
public class Product implements Serializable, Cloneable {

    private String barcode;
    private String brand;
    private String description;
    private String size;
    /**
     * A double, so fractional quantities such as 2.5 are kept; sellStock and repackStock subtract
     * with no floor, so it can go below zero.
     */
    private double stock;
    private double price;
    private double cost;
    private String currency;
    private double idealStock;
    private int leadTime;
    /**
     * Starts as D; addStock sets U and reset sets D again. fetchBatchNoWComma treats any value of
     * two or more characters as text to append.
     */
    private String status;
    /**
     * Entries separated by semicolons, each keyed by the text before its first colon, as
     * addConsumable splits them.
     */
    private String consumables;
    private List<String> suppliers;
    /**
     * The last element is the one setStock, setPrice and setCost may amend, and the one
     * syncLogQuantities reads price, cost and stock from.
     */
    private List<LogEntry> logs;
    private Date lastUpdated;
    /**
     * The quoted prefix is literal text, so 12.5 formats as R12.50; setCurrency rebuilds the
     * pattern around the new currency.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("'R'#0.00");
    /**
     * Drops trailing zeros and keeps at most three decimals: 3.0 prints as 3 and 1.23456 as 1.235.
     */
    private DecimalFormat stockDecimalFormat = new DecimalFormat("#0.###");

    /**
     * Every constructor starts from the same defaults: zero stock, price, cost and ideal stock,
     * currency R, lead time 1, status D, blank consumables, empty supplier and log lists.
     */
    public Product() {
        this.barcode = "";
        this.brand = "";
        this.description = "";
        this.size = "";
        this.stock = 0;
        this.price = 0;
        this.cost = 0;
        this.currency = "R";
        this.idealStock = 0;
        this.leadTime = 1;
        this.status = "D";
        this.consumables = "";
        this.lastUpdated = new Date();
        this.suppliers = new ArrayList<>();
        this.logs = new ArrayList<>();
        decimalFormat = new DecimalFormat("'" + currency + "'#0.00");
    }

    /**
     * decimalFormat is not rebuilt here, but its field initialiser already uses R, which matches
     * the currency set below.
     */
    public Product(String barcode, String brand, String description, String size) {
        this.barcode = barcode;
        this.brand = brand;
        this.description = description;
        this.size = size;
        this.stock = 0;
        this.price = 0;
        this.cost = 0;
        this.currency = "R";
        this.idealStock = 0;
        this.leadTime = 1;
        this.status = "D";
        this.consumables = "";
        this.lastUpdated = new Date();
        this.suppliers = new ArrayList<>();
        this.logs = new ArrayList<>();
    }

    public Product(String barcode, String brand, String description, String size, double stock) {
        this.barcode = barcode;
        this.brand = brand;
        this.description = description;
        this.size = size;
        this.stock = stock;
        this.price = 0;
        this.cost = 0;
        this.currency = "R";
        this.idealStock = 0;
        this.leadTime = 1;
        this.status = "D";
        this.consumables = "";
        this.lastUpdated = new Date();
        this.suppliers = new ArrayList<>();
        this.logs = new ArrayList<>();
    }

    /**
     * Identity text and lastUpdated come from the log record; stock, price and cost stay at zero.
     */
    public Product(ProductLog log) {
        this.barcode = log.getBarcode();
        this.brand = log.getBrand();
        this.description = log.getDescription();
        this.size = log.getSize();
        this.stock = 0;
        this.price = 0;
        this.cost = 0;
        this.currency = "R";
        this.idealStock = 0;
        this.leadTime = 1;
        this.status = "D";
        this.consumables = "";
        this.lastUpdated = log.getLastUpdated();
        this.suppliers = new ArrayList<>();
        this.logs = new ArrayList<>();
        decimalFormat = new DecimalFormat("'" + currency + "'#0.00");
    }

    /**
     * The only constructor whose currency comes from its argument; decimalFormat is rebuilt so
     * prices print with that currency.
     */
    public Product(ProductSale sale) {
        this.barcode = sale.getBarcode();
        this.brand = sale.getBrand();
        this.description = sale.getDescription();
        this.size = sale.getSize();
        this.stock = 0;
        this.price = 0;
        this.cost = 0;
        this.currency = sale.getCurrency();
        this.idealStock = 0;
        this.leadTime = 1;
        this.status = "D";
        this.consumables = "";
        this.lastUpdated = new Date();
        this.suppliers = new ArrayList<>();
        this.logs = new ArrayList<>();
        decimalFormat = new DecimalFormat("'" + currency + "'#0.00");
    }

    @Override
    public Product clone(){
         // The log list is a new list holding the same LogEntry objects. The suppliers list is
         // passed on as the same reference, so a supplier added to either product appears in both.
         Product product = new Product(barcode, brand, description, size);
         product.setPrice(price);
         product.setCost(cost);
         product.setCurrency(currency);
         product.setStatus(status);
         product.setConsumables(consumables);
         product.setStock(stock);
         product.setSuppliers(getSuppliers());
         product.setIdealStock(idealStock);
         product.setLeadTime(leadTime);
         List<LogEntry> logList = new ArrayList<>();
         logList.addAll(getLogs());
         product.setLogs(logList);
         // Must run last: setCurrency and setStatus stamp lastUpdated with the current time when
         // the copied value differs from the default, and this restores the source time.
         product.setLastUpdated(lastUpdated);
         return product;
    }
    /**
     * The flag is not read; only the overload matters. Ideal stock and lead time also stay at the
     * constructor defaults of 0 and 1.
     */
    public Product clone(boolean t){
        //copy without stock, suppliers or logs
        Product product = new Product(barcode, brand, description, size);
        product.setPrice(price);
        product.setCost(cost);
        product.setCurrency(currency);
        product.setStatus(status);
        product.setConsumables(consumables);
        product.setLastUpdated(lastUpdated);
        return product;
    }

    /**
     * Neither flag is read; ideal stock and lead time also stay at their defaults.
     */
    public Product clone(boolean t, boolean f){
        //copy without price, cost, stock, suppliers or logs
        Product product = new Product(barcode, brand, description, size);
        product.setCurrency(currency);
        product.setStatus(status);
        product.setConsumables(consumables);
        product.setLastUpdated(lastUpdated);
        return product;
    }
    /**
     * Starts from clone(true), so price, cost, currency, status and consumables carry over, then
     * adds stock and the source's own suppliers list by reference.
     */
    public static Product clone(Product product, long lastSynced){
        //copy keeping only logs from lastSynced onwards
        Product clone = product.clone(true);
        clone.setStock(product.getStock());
        clone.setSuppliers(product.getSuppliers());
        List<LogEntry> logList = new ArrayList<>();
        for(LogEntry log : product.getLogs()){
            try{
                // The test is inclusive, so a log stamped exactly at lastSynced is kept, unlike
                // the strict test in fetchLogsSince. An entry with a null timestamp throws inside
                // the try and is skipped.
                if(log!=null && log.getTimestamp().getTime() >= lastSynced){
                    logList.add(log);
                }
            } catch (NullPointerException npe){

            }
        }
        // Gives the copy at least one log, so fetchLastLog on it does not return null; the
        // placeholder carries zero stock, price and cost.
        if(logList.size()==0){
            logList.add(new LogEntry("Created", 0,0,0));
        }
        clone.setLogs(logList);
        // As in clone(), the source time is restored after the setters may have stamped the
        // current time.
        clone.setLastUpdated(product.getLastUpdated());
        return clone;
    }

    /**
     * This product's brand, description, size, currency and status must be non-null, because those
     * setters call length() on the current value. setConsumables keeps the old text when the
     * source's is blank or contains the barcode. The logs and suppliers lists become shared with
     * the source, not copied.
     */
    public void copyFrom(Product product){
        setBarcode(product.barcode);
        setBrand(product.brand);
        setDescription(product.description);
        setSize(product.size);
        setStock(product.stock);
        setIdealStock(product.idealStock);
        setLeadTime(product.leadTime);
        setPrice(product.price);
        setCost(product.cost);
        setCurrency(product.currency);
        setStatus(product.status);
        setConsumables(product.consumables);
        setLogs(product.logs);
        setSuppliers(product.suppliers);
        // Runs last so the change stamps from setBrand and the other setters are replaced by the
        // source time.
        setLastUpdated(product.lastUpdated);
    }
    /**
     * The rsync flag is not read. This product keeps its own log list while its suppliers list
     * becomes the source's list.
     */
    public void copyFrom(Product product, boolean rsync){
        //copy everything except the logs
        setBarcode(product.barcode);
        setBrand(product.brand);
        setDescription(product.description);
        setSize(product.size);
        setStock(product.stock);
        setIdealStock(product.idealStock);
        setLeadTime(product.leadTime);
        setPrice(product.price);
        setCost(product.cost);
        setCurrency(product.currency);
        setStatus(product.status);
        setConsumables(product.consumables);
        setSuppliers(product.suppliers);
        setLastUpdated(product.lastUpdated);
    }


    /**
     * Expects eleven values: barcode, brand, description, size, stock, price, cost, status, ideal
     * stock, lead time, consumables. A shorter array stops at the first missing index and returns
     * with the earlier fields already overwritten; four values set only the text fields. A
     * non-numeric number throws NumberFormatException to the caller. Fields are assigned directly,
     * so setter checks do not apply.
     */
    public Product fromArray(String[] array) {
        try {
            barcode = array[0];
            brand = array[1];
            description = array[2];
            size = array[3];
            stock = Double.parseDouble(array[4]);
            price = Double.parseDouble(array[5]);
            cost = Double.parseDouble(array[6]);
            status = array[7];
            idealStock = Double.parseDouble(array[8]);
            leadTime = Integer.parseInt(array[9]);
            consumables = array[10];
            lastUpdated = new Date();
            return this;
        } catch (IndexOutOfBoundsException ioobe) {
            return this;
        }

    }

    public Product fromCSVLine(String line) {
        // A limit of -1 keeps trailing empty fields, so a line ending in a comma still yields
        // eleven values with empty consumables. Column order and the partial-read behaviour match
        // fromArray.
        String[] subStrs = line.split(",", -1);
        try {
            barcode = subStrs[0];
            brand = subStrs[1];
            description = subStrs[2];
            size = subStrs[3];
            stock = Double.parseDouble(subStrs[4]);
            price = Double.parseDouble(subStrs[5]);
            cost = Double.parseDouble(subStrs[6]);
            status = subStrs[7];
            idealStock = Double.parseDouble(subStrs[8]);
            leadTime = Integer.parseInt(subStrs[9]);
            consumables = subStrs[10];
            lastUpdated = new Date();
            return this;
        } catch (IndexOutOfBoundsException ioobe) {
            return this;

        }
    }

    /**
     * Writes the eight columns named by csvHeaders, joined without quoting; suppliers use the
     * fetchSuppliersString form such as A;B;. Status, ideal stock, lead time and consumables are
     * not written.
     */
    public String toCSV() {
        return barcode + "," + brand + "," + description + "," + size + "," +
                stock + "," + price + "," + cost + "," + fetchSuppliersString();
    }

    /**
     * Copies only descriptive text and the timestamp; barcode, quantities, prices, suppliers and
     * logs are untouched. Direct assignment skips the setters' change stamps and consumables
     * checks, so a blank value is taken as is.
     */
    public void updateFields(Product newProduct) {
        brand = newProduct.getBrand();
        description = newProduct.getDescription();
        size = newProduct.getSize();
        consumables = newProduct.getConsumables();
        lastUpdated = newProduct.getLastUpdated();
    }

    /**
     * Same as the Product overload, except that consumables are left unchanged.
     */
    public void updateFields(ProductLog productLog){
        brand = productLog.getBrand();
        description = productLog.getDescription();
        size = productLog.getSize();
        lastUpdated = productLog.getLastUpdated();
    }

    public void updateTime() {
        lastUpdated = new Date();
    }

    //=======================Getters
    public String getBarcode() {
        return barcode;
    }

    public String getBrand() {
        return brand;
    }

    public String getDescription() {
        return description;
    }

    public String getSize() {
        return size;
    }

    public double getStock() {
        return stock;
    }
    /**
     * Formats with stockDecimalFormat, so a stock of 2.50 shows as 2.5.
     */
    public String fetchStockStr(){
        return stockDecimalFormat.format(stock);
    }

    public double getPrice() {
        return price;
    }

    public double getCost() {
        return cost;
    }

    public String getCurrency() {
        return currency;
    }

    public double getIdealStock() {
        return idealStock;
    }

    public int getLeadTime() {
        return leadTime;
    }

    public String getStatus() {
        return status;
    }
    /**
     * Returns a comma and the status when status has two or more characters, so B12 gives ,B12.
     * The one-letter codes D and U, and null, give an empty string.
     */
    public String fetchBatchNoWComma(){
        String useStatus = "";
        if(status != null){
            if(status.length() >= 2){
                useStatus = ","+ status;
            }
        }
        return  useStatus;
    }

    public String getConsumables() {
        return consumables;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public List<String> getSuppliers() {
        return suppliers;
    }

    /**
     * Each name is followed by a semicolon, so [A, B] gives A;B; and an empty list gives an empty
     * string. toCSV, toFullString and toSearchString embed this form.
     */
    public String fetchSuppliersString() {
        String result = "";
        for(String supplier : suppliers){
            result +=supplier +";";
        }
        return result;
    }
    /**
     * Copies the names into a new array of the same length, so writing to the array leaves the
     * list alone.
     */
    public String[] fetchSuppliersArr(){
        String[] arr = new String[suppliers.size()];
        for(int i = 0; i< suppliers.size(); i++){
            arr[i] = suppliers.get(i);
        }
        return arr;
    }

    public List<LogEntry> getLogs() {
        return logs;
    }

    /**
     * Returns null instead of throwing when there are no logs.
     */
    public LogEntry fetchLastLog() {
        try {
            return logs.get(logs.size() - 1);
        } catch (IndexOutOfBoundsException ioobe) {
            return null;
        }
    }

    public int fetchNoLogs() {
        return logs.size();
    }

    /**
     * Keeps entries strictly newer than millis, in list order. A null entry or timestamp throws
     * NullPointerException here, whereas the static clone skips such entries.
     */
    public List<LogEntry> fetchLogsSince(long millis) {
        List<LogEntry> logList = new ArrayList<>();
        for (LogEntry log : logs) {
            if (log.getTimestamp().getTime() > millis) {
                logList.add(log);
            }
        }
        return logList;
    }

    /**
     * Sums the quantities in "sale(-qty)" tags on logs strictly newer than millis. Other tags that
     * hold "sale", such as a teller named Rosalee, are skipped.
     */
    public double countSalesSince(long millis) {
        double salesTotal = 0;
        for (LogEntry log : logs) {
            if (log.getTimestamp().getTime() > millis) {
                List<Integer> tagIndexes;
                // Indexes come from LogEntry.containsTags. The index > -1 check below drops any
                // negative value it returns.
                tagIndexes = log.containsTags("sale");
                if (tagIndexes.size() > 0) {
                    for (int index : tagIndexes) {
                        if (index > -1) {
                            String saleTag = log.getTag(index);
                            // Picks tags in the form sellStock writes. For sale(-2.0), start is 4
                            // and end is 9, so substring(6, 9) yields 2.0.
                            if (saleTag.length() > 5 && saleTag.contains("(-")) {
                                int start = saleTag.indexOf("(");
                                int end = saleTag.indexOf(")");

                                //skip the "(-" in front of the quantity
                                String sale = saleTag.substring(start + 2, end);
                                // Quantities add as positive numbers, so sales of 2 and 1.5 after
                                // millis total 3.5.
                                salesTotal = salesTotal + Double.parseDouble(sale);
                            }
                        }

                    }
                }
            }
        }
        return salesTotal;
    }


    //=======================Setters

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    /**
     * A change is stamped only when the current brand has more than one character, so filling in a
     * new product's empty brand leaves lastUpdated alone. A null current brand throws.
     */
    public void setBrand(String newBrand) {
        if(brand.length() > 1 && !brand.contentEquals(newBrand)){
            lastUpdated = new Date();
        }
        brand = newBrand;

    }

    /**
     * Same stamping rule as setBrand, applied to the description.
     */
    public void setDescription(String newDescription) {
        if(description.length() > 1 && !description.contentEquals(newDescription)){
            lastUpdated = new Date();
        }
        description = newDescription;
    }

    /**
     * Same stamping rule as setBrand, applied to the size.
     */
    public void setSize(String newSize) {
        if(size.length() > 1 && !size.contentEquals(newSize)) {
            lastUpdated = new Date();
        }
         size = newSize;

    }

    /**
     * Plain assignment with no log and no timestamp, so clone and copyFrom can copy stock without
     * writing log entries.
     */
    public void setStock(double stock) {
        this.stock = stock;
    }
    /**
     * Does nothing when the value is unchanged. If the last log is under ten minutes old and
     * containsTag reports no stockcount tag, that entry is amended with the new stock, tag and
     * time; otherwise a new entry is added. A second count in the same window therefore adds a new
     * entry, because the amended log now carries the tag.
     */
    public void setStock(double newStock, String newStaff) {
        if(stock!=newStock) {
            stock = newStock;
            int size = logs.size();
            if(size > 0) {
                LogEntry lastLog = logs.get(size - 1);
                if (new Date().getTime() - lastLog.getTimestamp().getTime() < StaticMethods.MINUTE * 10 && lastLog.containsTag("stockcount") < 0) {
                    lastLog.setStock(newStock);
                    // The leading semicolon separates tags, and double concatenation writes 12 as
                    // stockcount(12.0).
                    lastLog.addTag(";stockcount(" + stock + ")");
                    lastLog.setTimestamp(new Date());
                    // lastLog is the object already held in the list, so this set keeps the
                    // amended entry in the same position.
                    logs.set((size - 1), lastLog);
                    Log.d("myLogs", "myLogs: Product: APPENDED StockCount Log");
                } else {
                    logs.add(new LogEntry(newStaff + ";stockcount(" + stock + ")", this.stock, price, cost));
                    Log.d("myLogs", "myLogs: Product: Added New StockCount Log(" + stock + ")");
                }
            } else {
                logs.add(new LogEntry(newStaff + ";stockcount(" + stock + ")", this.stock, price, cost));
                Log.w("myLogs", "myLogs: Product: ZERO LOGS Added New StockCount Log");
            }
            lastUpdated = new Date();
        }
    }

    /**
     * Unlike setStock, the entry records the stock from before the change, with the new value only
     * inside the tag: going from 5 to 8 logs stock 5.0 with sync(8.0). Both branches add the same
     * entry, and the empty case only prints a warning. An existing entry is never amended.
     */
    public void syncStock(double newStock, String newStaff) {
        if(stock!=newStock) {
            if(logs.size() > 0) {
                logs.add(new LogEntry(newStaff + ";sync(" + newStock + ")", stock, price, cost));
            } else {
                logs.add(new LogEntry(newStaff + ";sync(" + newStock + ")", stock, price, cost));
                System.out.println("myLogsUbiq: SYNC Warning: NO LOGS = 0");
            }
            stock = newStock;
            lastUpdated = new Date();
        }
    }

    /**
     * Always appends a new entry with the stock after the addition: 4 plus 2.5 logs stock 6.5 and
     * restock(2.5). The null-last-log check only decides whether a warning is written. Also sets
     * status to U.
     */
    public void addStock(double qty, String newStaff) {
        stock += qty;
        int logSize = 0;
        try {
            logSize = logs.size();
            if (logSize > 0) {
                LogEntry log = logs.get(logSize - 1);
                if (log == null) {
                    logSize = 0;
                }
            }
        } catch (NullPointerException npe) {

        }
        if (logSize > 0) { //not new creation log
            logs.add(new LogEntry(newStaff + ";restock(" + qty + ")", stock, price, cost));
        } else {
            logs.add(new LogEntry(newStaff + ";restock(" + qty + ")", stock, price, cost));
            Log.w("myLogs", "myLogs: Product: ZERO LOGS Added New RESTOCK Log");
        }
        status = "U";
        lastUpdated = new Date();
    }

    /**
     * Appends a sale(-qty) entry holding the reduced stock; countSalesSince reads these tags back.
     * Stock may go negative, so selling 3 from 2 leaves -1.
     */
    public void sellStock(double qty, String newStaff) {
        stock -= qty;
        int logSize = 0;
        try {
            logSize = logs.size();
            if (logSize > 0) {
                LogEntry log = logs.get(logSize - 1);
                if (log == null) {
                    logSize = 0;
                }
            }
        } catch (NullPointerException npe){

        }
        // Both branches add the same entry; logSize is never negative, so one of them always runs.
        if(logSize > 0) { //not new creation log
            logs.add(new LogEntry(newStaff + ";sale(-" + qty + ")", stock, price, cost));
        } else if(logSize == 0){ //zero log added
            logs.add(new LogEntry(newStaff + ";sale(-" + qty + ")", stock, price, cost));
        }
        lastUpdated = new Date();
    }

    /**
     * Removes qty used up by repacking and logs it under a repack(-qty) tag with the reduced
     * stock.
     */
    public void repackStock(double qty, String newStaff) {
        stock -= qty;
        int logSize = 0;
        try {
            logSize = logs.size();
            if (logSize > 0) {
                LogEntry log = logs.get(logSize - 1);
                if (log == null) {
                    logSize = 0;
                }
            }
        } catch (NullPointerException npe){

        }
        if(logSize > 0) { //not new creation log
            logs.add(new LogEntry(newStaff + ";repack(-" + qty + ")", stock, price, cost));
        } else if(logSize == 0){ //zero log added
            logs.add(new LogEntry(newStaff + ";repack(-" + qty + ")", stock, price, cost));
        }
        lastUpdated = new Date();
    }

    /**
     * Adds packs times units, so 3 packs of 6 add 18; the product is computed in int. With earlier
     * logs, the entry's cost is the repacked product's cost per unit, 12.00 / 6 = 2.00, while this
     * product's cost field is not changed. A unitsPerPack of 0 gives an infinite or NaN logged
     * cost rather than an exception.
     */
    public void repackStock(Product repackedProduct, int newPacks, int unitsPerPack, String newStaff) {
        int qty = newPacks * unitsPerPack;
        stock += qty;
        int logSize = 0;
        try {
            logSize = logs.size();
            if (logSize > 0) {
                LogEntry log = logs.get(logSize - 1);
                if (log == null) {
                    logSize = 0;
                }
            }
        } catch (NullPointerException npe){

        }
        if(logSize > 0) { //not new creation log
            logs.add(new LogEntry(newStaff + ";repack(" + qty + ")",
                    stock, price, repackedProduct.getCost()/unitsPerPack));
        } else if(logSize == 0){ //zero log added
            logs.add(new LogEntry(newStaff + ";repack(" + qty + ")", stock, price, cost));
        }
        lastUpdated = new Date();
    }

    /**
     * Always assigns and stamps lastUpdated, but logs only when the price really changes. A last
     * entry older than ten minutes is followed by a new reprice entry; otherwise that entry is
     * amended with the tag, new price and current time, so quick edits collapse into one entry. An
     * entry exactly ten minutes old is still amended.
     */
    public void setPrice(double newPrice, String newStaff) {
        double oldPrice = price;
        price = newPrice;
        int logSize = 0;
        try {
            logSize = logs.size();
            if (logSize > 0) {
                LogEntry log = logs.get(logSize - 1);
                if (log == null) {
                    logSize = 0;
                }
            }
        } catch (NullPointerException npe){

        }

        if (logSize > 0 && oldPrice != price) { //not new creation log
            LogEntry lastLog = logs.get(logSize-1);
            if (new Date().getTime() - lastLog.getTimestamp().getTime() > StaticMethods.MINUTE*10) {
                logs.add(new LogEntry(newStaff + ";reprice", stock, price, cost));
                Log.d("myLogs", "myLogs: Product: Added New reprice Log(" + price + ")");
            } else {
                lastLog.addTag(";reprice");
                lastLog.setLogPrice(price);
                lastLog.setTimestamp(new Date());
                logs.set((logSize - 1), lastLog);
                Log.d("myLogs", "myLogs: Product: Appended New reprice Log(" + price + ")");
            }
        } else if(oldPrice != price){ //zero log added
            logs.add(new LogEntry(newStaff + ";reprice", stock, price, cost));
        }
        lastUpdated = new Date();
    }
    /**
     * Plain assignment with no log and no timestamp; the clone methods use it.
     */
    public void setPrice(double newPrice) {
        price = newPrice;
    }

    /**
     * Applies the setPrice logging rule to cost, using a recost tag and setting the logged cost in
     * place of the price.
     */
    public void setCost(double newCost, String newStaff) {
        double oldCost = cost;
        cost = newCost;
        int logSize = logs.size();
        if (logSize > 0 && oldCost != cost) { //not new creation log
            LogEntry lastLog = logs.get(logSize - 1);

            if (new Date().getTime() - lastLog.getTimestamp().getTime() > StaticMethods.MINUTE*10) {
                logs.add(new LogEntry(newStaff + ";recost", stock, price, cost));
            } else {
                lastLog.addTag(";recost");
                lastLog.setLogCost(cost);
                lastLog.setTimestamp(new Date());
                logs.set((logSize - 1), lastLog);
            }
        } else if(oldCost != cost){ //zero log added
            logs.add(new LogEntry(newStaff + ";recost", stock, price, cost));
        }
        lastUpdated = new Date();
    }
    public void setCost(double newCost) {
        cost = newCost;
    }

    /**
     * Stamps lastUpdated only when a non-empty currency changes, then rebuilds decimalFormat, so
     * USD makes 12.5 print as USD12.50.
     */
    public void setCurrency(String newCurrency) {
        if(currency.length() > 0  && !currency.contentEquals(newCurrency)){
            lastUpdated = new Date();
        }
        currency = newCurrency;
        decimalFormat = new DecimalFormat("'" + currency + "'#0.00");
    }

    /**
     * An ideal stock of 0 counts as unset, so the first real value does not stamp lastUpdated,
     * while later changes do.
     */
    public void setIdealStock(double newIdealStock) {
        if(idealStock > 0 && idealStock != newIdealStock){
            lastUpdated = new Date();
        }
        idealStock = newIdealStock;

    }

    /**
     * Lead time starts at 1, so any change from a positive value stamps lastUpdated.
     */
    public void setLeadTime(int newLeadTime) {
        if(leadTime > 0 && leadTime != newLeadTime){
            lastUpdated = new Date();
        }
        leadTime = newLeadTime;
    }

    /**
     * A null current status throws on length(); the constructors always start with D.
     */
    public void setStatus(String newStatus) {
        if(status.length() > 0 && !status.contentEquals(newStatus)){
            lastUpdated = new Date();
        }
        status = newStatus;
    }

    /**
     * Takes only a non-blank value that does not contain this product's barcode. A blank value
     * keeps the current text, so this cannot clear consumables, and a value that contains the
     * barcode is rejected with a printed message. lastUpdated is not stamped.
     */
    public void setConsumables(String newConsumables) {
        if(!newConsumables.trim().isEmpty() && !newConsumables.contains(barcode)){
            consumables = newConsumables;
        } else if(!newConsumables.trim().isEmpty() && newConsumables.contains(barcode)){
            System.out.println("myLogsUbiq: Product: setConsumables: ERROR: recursive consumption:" + getConsumables() + "<" + newConsumables + ":for: >"+barcode);
        }
    }

    /**
     * Replaces the entry whose key matches the new one, otherwise appends it. Adding 222:3 to
     * 111:2;222:1; gives 111:2;222:3;.
     */
    public void addConsumable(String newConsumable) {
        StringBuilder updatedConsumables = new StringBuilder();
        boolean newConsumableAdded = false;
        String[] consumablesArray = consumables.split(";");
        for (String consumable : consumablesArray) {
            // Entries containing this product's barcode are left out of the rebuilt text. Blank
            // pieces are skipped too, while a trailing semicolon yields no piece at all because
            // split drops trailing empty strings.
            if(!consumable.trim().isEmpty() && !consumable.contains(barcode)) {
                if (newConsumable.split(":")[0].contentEquals(consumable.split(":")[0])) {
                    updatedConsumables.append(newConsumable + ";");
                    newConsumableAdded = true;
                } else {
                    updatedConsumables.append(consumable + ";");
                }
            } else if(!consumables.trim().isEmpty() && consumable.contains(barcode)){
                System.out.println("myLogsUbiq: Product: addConsumable: ERROR: recursive consumption:" + getConsumables() + "<" + newConsumable +"for: >"+barcode);
            }
        }
        // A new key goes on the end without a trailing semicolon, so adding 333:1 to 111:2; gives
        // 111:2;333:1.
        if(!newConsumableAdded) {
            updatedConsumables.append(newConsumable);
        }
        consumables = updatedConsumables.toString();
    }

    /**
     * Matches by substring, so removing 11 also drops an entry such as 111:2. Kept entries each
     * gain a semicolon, so an empty consumables string becomes a lone semicolon.
     */
    public boolean removeConsumable(String removeBarcode) {
        StringBuilder updatedConsumables = new StringBuilder();
        boolean consumableRemoved = false;
        String[] consumablesArray = consumables.split(";");
        for (String consumable : consumablesArray) {
            if(consumable.contains(removeBarcode)){
                consumableRemoved = true;
            }else {
                updatedConsumables.append(consumable).append(";");
            }
        }
        consumables = updatedConsumables.toString();
        return consumableRemoved;
    }

    /**
     * Ignores semicolons before measuring, so a lone semicolon left by removeConsumable counts as
     * none; the remaining text must be longer than one character.
     */
    public boolean hasConsumables() {
        return (consumables.replace(";", "").trim().length() > 1);
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * Stores the given list itself, not a copy, so later changes to either side show in both.
     */
    public void setSuppliers(List<String> suppliers) {
        this.suppliers = suppliers;
    }

    /**
     * Skips a null supplier or one named with the text null, and adds a name only if an identical
     * one is not already present. lastUpdated is stamped even when the name was a duplicate.
     */
    public void addSupplier(Supplier newSupplier) {
        if(newSupplier!=null &&!newSupplier.getName().contentEquals("null")){
            boolean supplierAdded = false;
            for (String supplier : suppliers) {
                if (supplier.contentEquals(newSupplier.getName())) {
                    supplierAdded = true;
                }
            }
            if (!supplierAdded) {
                suppliers.add(newSupplier.getName());
            }
            lastUpdated = new Date();
        }
    }

    /**
     * Replaces the whole supplier list with the names split on semicolons or commas, keeping the
     * first of any exact duplicates: A;B;A gives [A, B]. Input must hold more than one character
     * besides separators, or the current list is kept.
     */
    public void addSupplier(String newSuppliersList) {
        List<String> supplierList = new ArrayList<>();
        // Each replace works in a single pass, so a;;;b still keeps an empty name after splitting.
        String doctoredSuppliersList = newSuppliersList.replace(";;", ";").replace(",,", ",");

        if (doctoredSuppliersList!=null && !doctoredSuppliersList.contentEquals("null") && doctoredSuppliersList.replace(";", "").replace(",", "").length()>1) {
            String[] supplierNames = doctoredSuppliersList.split(";|,");
            boolean supplierAdded;
            for(String newSupplier : supplierNames){
                supplierAdded = false;
                for (String supplier : supplierList) {
                    if (supplier.contentEquals(newSupplier)) {
                        supplierAdded = true;
                    }
                }
                if(!supplierAdded){
                    supplierList.add(newSupplier);
                }
            }
            suppliers = supplierList;
            lastUpdated = new Date();
        }
    }

    /**
     * Merges names one at a time, with the same exact-match duplicate test as addSupplier.
     * lastUpdated is stamped even for an empty input list.
     */
    public void addSuppliers(List<Supplier> newSuppliers) {
        boolean supplierAdded;
        for (Supplier newSupplier : newSuppliers) {
            supplierAdded = false;
            for (String supplier : suppliers) {
                if (supplier.contentEquals(newSupplier.getName())) {
                    supplierAdded = true;
                }
            }
            if (!supplierAdded) {
                suppliers.add(newSupplier.getName());
            }
        }
        lastUpdated = new Date();
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public void setLogs(List<LogEntry> logs) {
        this.logs = logs;
    }

    public void addLog(LogEntry log) {
        logs.add(log);
    }

    public void addLogs(List<LogEntry> newLogs) {
        logs.addAll(newLogs);
    }

    /**
     * Replaces the last entry; on an empty list the index is -1, so the exception path appends
     * instead.
     */
    public void setLastLog(LogEntry logEntry) {
        try {
            logs.set(logs.size() - 1, logEntry);
        } catch (IndexOutOfBoundsException ioobe) {
            logs.add(logEntry);
        }
    }

    /**
     * Takes the list returned by StaticMethods.syncLogQuantities, then copies price, cost and
     * stock from its last entry. An empty result makes fetchLastLog return null, so the reads that
     * follow throw. Returns true when the entry count changed.
     */
    public boolean syncLogQuantities() {
        int preSyncLogsSize = logs.size();
        logs = StaticMethods.syncLogQuantities(logs);
        LogEntry log = fetchLastLog();
        price = log.getLogPrice();
        cost = log.getLogCost();
        stock = log.getStock();
        return logs.size() != preSyncLogsSize;
    }

    /**
     * Keeps identity text, price, cost and consumables, but zeroes stock, sets status D, cuts the
     * logs down to one entry and empties the suppliers.
     */
    public void reset() {
        status = "D";
        stock = 0;
        clearLogs();
        clearSuppliers();
        lastUpdated = new Date();
    }

    /**
     * Keeps only the first entry, refreshed to the current price and cost. With no logs, the index
     * error instead starts a new list holding a Created entry with zero stock.
     */
    public void clearLogs() {

        try {
            LogEntry initialLog = logs.get(0);
            initialLog.setLogPrice(price);
            initialLog.setLogCost(cost);
            logs.clear();
            addLog(initialLog);
        } catch (IndexOutOfBoundsException ioobe) {
            logs = new ArrayList<>();
            addLog(new LogEntry("Created", 0, price, cost));
        }
    }

    public void clearSuppliers() {
        suppliers = new ArrayList<>();
    }


    /**
     * Order matters: the imported logs are appended, purged, then sorted by LogEntry's natural
     * order, and only then does syncLogQuantities read the last entry for price, cost and stock.
     */
    public void mergeLogs(List<LogEntry> importedLogs) {
        addLogs(importedLogs);
        purgeLogs();
        Collections.sort(logs);
        syncLogQuantities();
    }

    public void purgeLogs() {
        logs = StaticMethods.purgeLogs(logs);
    }

    public void purgeSuppliers(){
        List<String> newSuppliers = new ArrayList<>();
        for(String supplier : suppliers){
            // Keeps non-null entries other than the text "null", in their original order, less
            // any name that overlaps one already kept.
            if(supplier != null && !supplier.contentEquals("null")){
                boolean overlaps = false;
                for (String newSupplier : newSuppliers) {
                    // Overlap is by substring in either direction: with A Foods kept first, a
                    // later Foods or A Foods Ltd is dropped.
                    if (supplier.contains(newSupplier) || newSupplier.contains(supplier)) {
                        overlaps = true;
                        break;
                    }
                }
                if (!overlaps) newSuppliers.add(supplier);
            }
        }
        suppliers = newSuppliers;
    }

    /**
     * Long.parseLong(...) / 2 > 0 holds only for values of 2 and up, so a barcode such as 0001
     * fails. A barcode with letters, or one beyond the long range, throws NumberFormatException
     * and is reported as invalid.
     */
    public boolean productIsValid() {
        boolean isValid = false;

        try {
            if (getBarcode().length() > 3 &&
                    Long.parseLong(getBarcode()) / 2 > 0 &&
                    getBrand().length() > 1 &&
                    getDescription().length() > 3 &&
                    getSize().length() > 1) {
                isValid = true;
            }
        } catch (NumberFormatException nfe) {
            isValid = false;
        }
        return isValid;
    }

    /**
     * Runs the same checks in the same order and shows a long Toast for the first check that
     * fails. Toast.makeText needs a thread with a Looper, usually the main thread.
     */
    public boolean productIsValid(Context context) {
        boolean isValid = false;

        Resources res = context.getResources();
        try {
            if (getBarcode().length() > 3 &&
                    Long.parseLong(getBarcode()) / 2 > 0) {
                isValid = true;
                if (getBrand().length() > 1) {
                    if (getDescription().length() > 3) {
                        if (getSize().length() > 1) {
                            isValid = true;
                        } else {
                            isValid = false;
                            Toast.makeText(context, res.getString(R.string.invalid_size), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        isValid = false;
                        Toast.makeText(context, res.getString(R.string.invalid_description), Toast.LENGTH_LONG).show();
                    }
                } else {
                    isValid = false;
                    Toast.makeText(context, res.getString(R.string.invalid_brand), Toast.LENGTH_LONG).show();
                }
            } else {
                isValid = false;
                Toast.makeText(context, res.getString(R.string.invalid_barcode), Toast.LENGTH_LONG).show();
            }
        } catch (NumberFormatException nfe) {
            isValid = false;
            Toast.makeText(context, res.getString(R.string.invalid_barcode_not_number), Toast.LENGTH_LONG).show();
        }
        return isValid;
    }

    @Override
    public String toString() {
        // Stock prints through stockDecimalFormat, so a stock of 2.0 shows as 2 x size, followed
        // by the barcode between angle brackets and the status.
        return brand + " " + description + "\n" + stockDecimalFormat.format(stock) + " x " + size + "\n>" + barcode+"<\n"+status;
    }

    public String toAdapterString() {
        return brand + " " + description + "\n" + stockDecimalFormat.format(stock) + " x " + size;
    }
    /**
     * With lineSize 20, name Brand Desc is padded with spaces to 20 characters. The second line, 2
     * x 1L, gets three dots and then .@ R5.00 ea, reaching exactly 20 characters.
     */
    public String toAdapterListItem(int lineSize) {

        String topRight = brand + " " + description;
        String bottomRight = ".@ " +decimalFormat.format(price)+" ea";
        topRight = truncateString(topRight, "", lineSize, " ");
        String bottomLeft = stockDecimalFormat.format(stock) + " x " + size;
        bottomLeft = truncateString(bottomLeft, bottomRight, lineSize, ".");


        return topRight+"\n"+bottomLeft;
    }

    /**
     * Dots fill the gap until the name part reaches lineSize minus the price width. Nothing is
     * truncated, so a longer name is kept whole and the line runs past lineSize.
     */
    public String toSlipString(int lineSize){
        String slipString = brand + " " + description + " "+ size;
        String price = currency + " " + decimalFormat.format(this.price);
        for (int j = slipString.length(); j < (lineSize - (price.length())); j++) {
            slipString += ".";
        }
        slipString += ""+ price;

        return slipString;
    }

    public String toSlipStringQty(int lineSize){
        return toSlipStringQty2Lines(lineSize);
    }

    /**
     * Uses a local formatter fixed to R, which hides the field, so setCurrency has no effect here.
     * With stock above 1 it prints the line total, price times stock; otherwise the unit price.
     */
    public String toSlipStringQtybkp(int lineSize) {
        DecimalFormat decimalFormat = new DecimalFormat("'R'#0.00");
        String slipString = brand + " " + description + "\n" + stockDecimalFormat.format(stock) + " x " + size;
        int strLength = slipString.length();
        String price;

        if (stock > 1) {
            price = " " + currency + decimalFormat.format(this.price * stock);
            if(strLength + price.length() > lineSize) {
                slipString = slipString.substring(0, lineSize - price.length() - 3);
            }
            for (int j = strLength; j < (lineSize - (price.length())); j++) {
                slipString += ".";
            }
            slipString += "" + price;
        } else {
            price = " " + currency + " " + decimalFormat.format(this.price);
            if(strLength + price.length() > lineSize) {
                slipString = slipString.substring(0, lineSize - price.length() - 3);
            }
            for (int j = strLength; j < (lineSize - (price.length())); j++) {
                slipString += ".";
            }
            slipString += "" + price;

        }

        return slipString;
    }
    /**
     * When mainString plus appendStr exceeds lineSize, mainString is cut to lineSize - appSize - 3
     * characters and no filler is added, because the loop starts at the original length; otherwise
     * filler pads the gap. With lineSize 30, a 25-character main and an 11-character append, the
     * result is 16 + 11 = 27 characters. lineSize must be at least appSize + 3 or substring
     * throws.
     */
    public String truncateString (String mainString, String appendStr, int lineSize, String filler){
        String truncatedStr = mainString;
        int filSize = mainString.length();
        int appSize = appendStr.length();

        if (filSize + appSize > lineSize) {
            truncatedStr = mainString.substring(0, lineSize - appSize - 3);
        }
        for (int j = filSize; j < (lineSize - appSize); j++) {
            truncatedStr += filler;
        }
        truncatedStr += appendStr;

        return truncatedStr;
    }

    /**
     * Like toAdapterListItem but ends with the line total: price 5 and stock 2 give .R10.00 after
     * the dots.
     */
    public String toSlipStringQty2Lines(int lineSize) {
        String topRight = brand + " " + description;
        String bottomRight = "." + decimalFormat.format(price * stock);
        topRight = truncateString(topRight, "", lineSize, " ");
        String bottomLeft = stockDecimalFormat.format(stock) + " x " + size;
        bottomLeft = truncateString(bottomLeft, bottomRight, lineSize, ".");
        return topRight+"\n"+bottomLeft;
    }

    public String toPrintSlipString(int lineSize) {
        String slipString = brand + " " + description + "\n" + size;
        // The length counts both lines and the newline, so the dots after the size line pad by the
        // combined length. A stock above 1 shows the count and the total; a stock of 1 or less
        // shows the unit price.
        int strLength = slipString.length();
        String price;

        if (stock > 1) {
            price = "  x" + stockDecimalFormat.format(stock) + " " + currency + decimalFormat.format(this.price * stock);
            if(strLength + price.length() > lineSize) {
                slipString = slipString.substring(0, lineSize - price.length() - 3);
            }
            for (int j = strLength; j < (lineSize - (price.length())); j++) {
                slipString += ".";
            }
            slipString += "" + price;
        } else {
            price = " " + currency + " " + decimalFormat.format(this.price);
            if(strLength + price.length() > lineSize) {
                slipString = slipString.substring(0, lineSize - price.length() - 3);
            }
            for (int j = strLength; j < (lineSize - (price.length())); j++) {
                slipString += ".";
            }
            slipString += "" + price;

        }

        return slipString;
    }

    public String toLineString() {
        return brand + " " + description + " " + size + " Code: >" + barcode + "<";
    }

    public String toNameSortString() {
        return brand + description + size;
    }

    public String toSizeSortString() {
        return size + brand + description;
    }

    /**
     * Margin as a fraction of cost: price 15 and cost 10 give 0.5. A cost of 0 gives infinity, or
     * NaN if price is also 0, since double division does not throw.
     */
    public double toMarginPSortString() {
        double margin = (price - cost) / cost;
        return margin;
    }

    public double toPriceSortString() {
        return price;
    }

    public double toCostSortString() {
        return cost;
    }

    public String toPosString() {
        return size + " " + brand + " " + description;
    }

    public String toShortString() {
        // Builds its own formatter from the current currency, so price 5, stock 2 and currency R
        // end in x2 R10.00.
        DecimalFormat decimalFormat = new DecimalFormat("'" + currency + "'#0.00");

        return brand + " " + description + " " + size +
                "  x" + stockDecimalFormat.format(stock) + " " + decimalFormat.format(price * stock);
    }
    public String toDialogString(int lineSize) {
        return toSlipStringQty2Lines(lineSize)+"\n"+"Code: " + barcode;
    }

    public String toFullString() {
        // Prints stock as a raw double, so 3 appears as 3.0, unlike the formatted forms.
        return brand + " " + description + "\n" + stock + " x " + size + "\nCode: " + barcode + "\n" + fetchSuppliersString();
    }

    public String toSearchString() {
        // Joins the fields without separators and lower-cases them, so a match may span the
        // boundary between two fields.
        return (brand + description + size + barcode + fetchSuppliersString()).toLowerCase();
    }

    public int intHash() {
        // Math.abs leaves Integer.MIN_VALUE negative, the one hash that stays below zero.
        return Math.abs((brand + description + size).hashCode());
    }

    String stringHash() {
        // Prefixes 90 to the decimal hash, so a hash of 12345 gives 9012345.
        return "90" + intHash();
    }

    public static String csvHeaders(){
        // The column order matches what toCSV writes.
        return "Barcode,Brand,Description,Size,Quantity,Price,Cost,Suppliers";
    }

}
