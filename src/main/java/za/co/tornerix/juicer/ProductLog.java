/*
 * Keeps one product's brand, description, barcode and size, a stock figure, a list of supplier
 * names and a list of LogEntry records. It can be built blank, from a Product (optionally keeping
 * only recent logs), from a ProductSale or from explicit strings. The supplier methods keep that
 * list and lastUpdated in step. syncLogQuantities hands the logs to StaticMethods for purging and
 * syncing and then takes stock from the last entry. intHash and stringHash derive an identifier
 * from brand, description and size.
 */
package za.co.tornerix.juicer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProductLog implements Serializable, Cloneable
{
    private String brand, description, barcode, size;
    private double stock;
    private Date lastUpdated;
    private List<String> suppliers;
    private List<LogEntry> logs;

    /**
     * Blank record with empty strings, stock 0, the current time, no suppliers and one zeroed
     * "Created" entry, so fetchLastLog has an entry to return from the start.
     */
    public ProductLog()
    {
        brand = "";
        description = "";
        barcode = "";
        size = "";
        stock = 0;
        lastUpdated = new Date();
        suppliers = new ArrayList<>();
        logs = new ArrayList<>();
        logs.add(new LogEntry("Created", 0, 0, 0));
    }

    /**
     * Copies the identity fields, lastUpdated, suppliers and logs from the product. Stock starts
     * at 0 whatever the product holds, and no "Created" entry is added.
     */
    public ProductLog(Product product)
    {
        this.barcode = product.getBarcode();
        this.brand = product.getBrand();
        this.description = product.getDescription();
        this.size = product.getSize();
        this.lastUpdated = product.getLastUpdated();
        stock = 0;
        suppliers = product.getSuppliers();
        logs = product.getLogs();
    }

    /**
     * Keeps only log entries stamped at or after dateLimit, in epoch milliseconds as
     * Date.getTime() returns them. Example: with dateLimit 1000, entries at 900, 1000 and 1500
     * leave the last two.
     */
    public ProductLog(Product product, long dateLimit)
    {
        this.barcode = product.getBarcode();
        this.brand = product.getBrand();
        this.description = product.getDescription();
        this.size = product.getSize();
        stock = 0;
        suppliers = product.getSuppliers();
        logs = new ArrayList<>();
        for(LogEntry log: product.getLogs())
        {
            // Null entries are skipped, and an entry whose timestamp lookup throws
            // NullPointerException is dropped by the empty catch.
            if(log!=null)
            {
                try
                {
                    if (log.getTimestamp().getTime() >= dateLimit)
                    {
                        logs.add(log);
                    }
                }catch(NullPointerException e)
                {

                }
            }
        }

        // When the filter keeps nothing, a zeroed "Created" entry is added, so the list is never
        // empty after this constructor.
        if(logs.size() == 0)
        {
            logs.add(new LogEntry("Created", 0, 0, 0));
        }

        this.lastUpdated = product.getLastUpdated();
    }

    /**
     * Takes only the identity fields of a sale. Logs start empty here, so fetchLastLog returns
     * null until addLog is called.
     */
    public ProductLog(ProductSale product)
    {
        this.barcode = product.getBarcode();
        this.brand = product.getBrand();
        this.description = product.getDescription();
        this.size = product.getSize();
        this.lastUpdated = new Date();
        stock = 0;
        suppliers = new ArrayList<>();
        logs = new ArrayList<>();
    }

    public ProductLog(String barcode, String brand, String description, String size)
    {
        this.barcode = barcode;
        this.brand = brand;
        this.description = description;
        this.size = size;
        stock = 0;
        lastUpdated = new Date();
        suppliers = new ArrayList<>();
        logs = new ArrayList<>();
        logs.add(new LogEntry("Created", 0, 0, 0));
    }

    /**
     * Copies brand, description, size and lastUpdated only. Barcode, stock, suppliers and logs
     * stay as they are.
     */
    void updateFields(ProductLog anotherLog)
    {
        this.brand = anotherLog.getBrand();
        this.description = anotherLog.getDescription();
        this.size = anotherLog.getSize();
        this.lastUpdated = anotherLog.getLastUpdated();
    }

    void updateFields(Product anotherProduct)
    {
        this.brand = anotherProduct.getBrand();
        this.description = anotherProduct.getDescription();
        this.size = anotherProduct.getSize();
        this.lastUpdated = anotherProduct.getLastUpdated();
    }

    public String getBarcode()
    {
        return barcode;
    }

    public String getBrand()
    {
        return brand;
    }

    public String getDescription()
    {
        return description;
    }

    public String getSize()
    {
        return size;
    }

    public double getStock()
    {
        return stock;
    }

    public Date getLastUpdated()
    {
        return lastUpdated;
    }

    public List<String> getSuppliers()
    {
        return suppliers;
    }

    /**
     * Each name is followed by '-', so ["A","B"] gives "A-B-" and an empty list gives "".
     * setSuppliersString splits on '-', and String.split drops trailing empty parts, so that text
     * reads back as ["A","B"].
     */
    public String getSuppliersString()
    {
        String str = "";
        for (String supplier: suppliers)
        {
            str+=supplier+"-";
        }
        return str;
    }

    public List<LogEntry> getLogs()
    {
        return logs;
    }

    public int getNoLogs()
    {
        return logs.size();
    }

    public int fetchNoLogs()
    {
        return logs.size();
    }

    /**
     * Returns null instead of throwing when the list is empty.
     */
    public LogEntry fetchLastLog()
    {
        try
        {
            LogEntry log = logs.get(logs.size()-1);

            return log;
        }catch(IndexOutOfBoundsException e)
        {

        }
        return null;
    }

    public void setBarcode(String barcode)
    {
        this.barcode = barcode;
    }

    public void setBrand(String brand)
    {
        this.brand = brand;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setSize(String size)
    {
        this.size = size;
    }

    public void setStock(double stock)
    {
        this.stock = stock;
    }

    public void setLastUpdated(Date lastUpdated)
    {
        this.lastUpdated = lastUpdated;
    }

    /**
     * lastUpdated is refreshed only when the current list is non-empty and the sizes differ.
     * Replacing 2 names with 3 refreshes it; replacing 0 with 3, or 2 with 2 different names, does
     * not.
     */
    public void setSuppliers(List<String> suppliers)
    {
        if((this.suppliers.size()>0) && (this.suppliers.size()!=suppliers.size()))
        {
            lastUpdated = new Date();
        }
        this.suppliers = suppliers;
    }

    /**
     * Clears the current list in place, then adds each part split on comma, semicolon, dot or
     * hyphen, so "A,B;C.D-E" gives five names. An empty string yields one empty name, and two
     * separators in a row leave an empty name between them.
     */
    public void setSuppliersString(String suppliers)
    {
        this.suppliers.clear();
        String[] splitSuppliers = suppliers.split("\\,|\\;|,|;|\\.|\\-|-");
        for(String sup: splitSuppliers)
        {
            this.suppliers.add(sup);
        }
    }

    /**
     * Null and the text "null" are ignored. An exact duplicate is not added again, but lastUpdated
     * is still refreshed whether or not the name was new.
     */
    public void addSupplier(String supplier)
    {
        if(supplier == null || supplier.contentEquals("null"))return;

        boolean found = false;
        for(String sup: suppliers)
        {
            if(sup.contentEquals(supplier))
            {
                found = true;
                break;
            }
        }
        if(!found)
        {
            suppliers.add(supplier);
        }
        lastUpdated = new Date();
    }

    /**
     * Matches on each Supplier's name by exact text. lastUpdated is refreshed even when nothing
     * new is added or the given list is empty.
     */
    public void addSuppliers(List<Supplier> suppliers)
    {
        for(Supplier supplier: suppliers) {
            boolean found = false;
            for (String sup : this.suppliers) {
                if (sup.contentEquals(supplier.getName())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                this.suppliers.add(supplier.getName());
            }
        }

        lastUpdated = new Date();
    }

    public void setLogs(List<LogEntry> logs)
    {
        this.logs = logs;
    }

    public void addLog(LogEntry log)
    {
        logs.add(log);
    }

    public void addLogs(List<LogEntry> trasactionLogs)
    {
        for(LogEntry transactionLog: trasactionLogs)
        {
            logs.add(transactionLog);
        }
    }

    /**
     * Replaces the newest entry. On an empty list the IndexOutOfBoundsException is swallowed and
     * nothing is added; a null list only prints a message.
     */
    public void setLastLog(LogEntry log)
    {
        try
        {
            logs.set(logs.size() - 1, log);
        }catch (IndexOutOfBoundsException e)
        {

        }catch (NullPointerException f)
        {
            System.out.println("NullPointerException setLastLog()");
        }
    }

    /**
     * Barcode, brand and description need at least 4 characters and size at least 3, so size "1L"
     * fails while "500ml" passes.
     */
    public boolean productIsValid()
    {
        return  (getBarcode().length()>3) && (getBrand().length()>3) &&
                (getDescription().length()>3) && (getSize().length()>2) ;
    }

    /**
     * Order matters: the logs are purged, the purged list goes through
     * StaticMethods.syncLogQuantities, and stock is read from the last entry of the list that call
     * returns.
     */
    void syncLogQuantities()
    {
        purgeLogs();

        logs = StaticMethods.syncLogQuantities(logs);

        stock = fetchLastLog().getStock();

    }

    public void purgeLogs()
    {
        logs = StaticMethods.purgeLogs(logs);
    }

    public void purgeSuppliers()
    {
        // A new list is built and assigned at the end, so the list object held before the call is
        // left unchanged.
        List<String> purgeSuppliers = new ArrayList<>();
        for(String sup1: suppliers)
        {
            // Entries that are null or the text "null" are dropped from the result, and so is a
            // name that overlaps one already kept.
            if((sup1 ==null) || (sup1.contentEquals("null")))continue;
            boolean overlaps = false;
            for(String sup2: purgeSuppliers)
            {
                // The overlap test is a substring match in either direction, and the first name
                // seen wins. ["Coca Cola","Coca","Pep"] keeps "Coca Cola" and "Pep", while
                // ["Coca","Coca Cola"] keeps only "Coca".
                if (sup1.contains(sup2) || sup2.contains(sup1))
                {
                    overlaps = true;
                    break;
                }
            }
            if (!overlaps) purgeSuppliers.add(sup1);
        }
        suppliers = purgeSuppliers;
    }

    @Override
    public String toString()
    {
        String logStr = "ProductLog.toStr: LogStr:>";
        for(LogEntry log: logs)
        {
            logStr+=log.toString();
        }
        return brand + " " + description + "\t"+stock +" x "+size +"\t>"+ barcode +"<\n"+logStr;
    }

    public String toAdapterString()
    {
        return brand + " " + description + ": "+size;
    }


    /**
     * The fields are joined with no separator before hashing, so brand "AB" with description "C"
     * hashes like "A" with "BC". Math.abs turns negative hash codes positive.
     */
    int intHash()
    {
        int code =0;
        code = Math.abs((brand + description + size).hashCode());
        return code;
    }

    /**
     * Prefixes "90" to the decimal form of intHash, so 12345 becomes "9012345".
     */
    String stringHash()
    {
        String code = "90";
        code += intHash();

        return code;
    }
}
