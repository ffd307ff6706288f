/*
 * Holds a user's login details, level, contact-derived id, open tables, outlet entries, running
 * teller sales and tips, plus strings for syncing and display. Passwords are kept as the decimal
 * String.hashCode of the text when set through the two-argument constructor or setPasswordHash,
 * and equals compares the name and that stored string. addTellerSale merges teller sales per
 * barcode, and the stats strings sum them while skipping the gratuity code, which is tallied
 * separately in gratuity. toSyncString and fromSyncString encode the name, a scaled level and the
 * password with '&' separators.
 */
package za.co.tornerix.juicer;

import com.fasterxml.jackson.annotation.JsonSetter;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Class responsible for managing and recording users and associate
 * transactions
 *
 */
public class User implements Serializable {

    private String name;
    private String password;
    private String id;
    private String contact;
    /**
     * Defaults to 10 in both constructors; sync strings carry it as (level + 10) * 13.
     */
    private int level;
    private int compat = 2;
    private double gratuity = 0.0;

    private List<ProductSale> tellerSales;
    private List<Integer> openTables;
    private List<String> stores;

    /**
     * Starts at the epoch, Date(0), until set.
     */
    private  Date lastUpdated;
    /**
     * Two slots, set to 0.0 in the constructors because a new Double array holds nulls.
     */
    private Double [] location;

    public User() {
        name = "";
        password = "";
        id = "";
        contact = "";
        level = 10;
        tellerSales = new ArrayList<>();
        openTables = new ArrayList<>();
        stores = new ArrayList<>();
        lastUpdated = new Date(0);
        location = new Double [2];
        location[0] = location[1] = 0.0;
    }

    /**
     * The password is hashed at once, e.g. "abc" is stored as "96354", its String.hashCode; a null
     * password throws NullPointerException.
     */
    public User(String name, String password) {
        this.name = name;
        this.password = Integer.toString(password.hashCode());
        id = "";
        contact = "";
        level = 10;
        tellerSales = new ArrayList<>();
        openTables = new ArrayList<>();
        stores = new ArrayList<>();
        lastUpdated = new Date(0);
        location = new Double [2];
        location[0] = location[1] = 0.0;
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    public String getId() {
        return id;
    }

    public String getContact() {
        return contact;
    }

    public List<Integer> getOpenTables() {
        return openTables;
    }

    public int getCompat() {
        return compat;
    }

    public String getPassword() {
        return password;
    }

    public List<ProductSale> getTellerSales() {
        return tellerSales;
    }

    public List<String> getStores() {
        return stores;
    }

    /**
     * Splits each stored entry on a comma or semicolon and keeps the second and third parts, so
     * "code;date;name" becomes "date;name". An entry with fewer than three parts throws
     * ArrayIndexOutOfBoundsException, and a name that holds either separator is cut short.
     */
    public List<String> fetchFormattedStores() {
        List<String> stores = new ArrayList<>();
        for (String store : this.stores) {
            String [] sa = store.split("[,;]");
            stores.add(sa[1] + ';' + sa[2]);
        }

        return stores;
    }

    public double getGratuity(){return gratuity;}

    public Date getLastUpdated(){return  lastUpdated;}

    public Double[] getLocation(){return location;}

    public void setName(String name) {
        this.name = name;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setOpenTables(List<Integer> openTables) {
        this.openTables = openTables;
    }

    public void setCompat(int compat) {
        this.compat = compat;
    }

    /**
     * Stores the text as given, with no hashing; equals only matches a user whose stored string is
     * identical.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public void setPasswordHash(String password) {this.password = Integer.toString(password.hashCode()); }

    public void setId(String id) {
        this.id = id;
    }

    public void setContact(String contact) {
        this.contact = contact;
        // The id is derived from the number: "+" becomes "00", a leading "1" keeps leading zeros,
        // the value is parsed as a long and written in hex, and that hex text's hashCode, masked
        // to non-negative, is written in hex again. E.g. "12" gives 112, hex "70", hash 1753 and
        // id "6d9". Any other non-digit, or a number beyond the long range, throws
        // NumberFormatException.
        this.id = Long.toHexString(Long.toHexString(Long.parseLong("1" + contact.replace("+", "00"))).
                hashCode() & 0x7fffffff);
    }

    // A saved file lists the id before the contact, so a user read back keeps the id it was
    // saved with; only an empty one is derived from the contact.
    @JsonSetter("contact")
    private void readContact(String contact) {
        if (id.isEmpty())
            setContact(contact);
        else
            this.contact = contact;
    }

    public void setTellerSales(List<ProductSale> tellerSales) {
        this.tellerSales = tellerSales;
    }

    public void setStores(List<String> stores) {
        this.stores = stores;
    }

    public void setGratuity(double gratuity){this.gratuity =gratuity; }

    public void setLocation(Double [] location){this.location =location;}

    public void setLastUpdated(Date date) { lastUpdated = date; }

    /**
     * Adds a table number only if it is not already open, so this method never adds a duplicate.
     */
    public void openTable(int tableNo) {
        boolean fnd = false;
        for (int no : openTables) {
            if (no == tableNo) {
                fnd = true;
                break;
            }
        }

        if (!fnd)
            openTables.add(tableNo);
    }

    public void closeTable(int tableNo) {
        int i = 0;
        for (int no : openTables) {
            if (no == tableNo) {
                // i is an int, so remove(i) removes by position rather than by value; the break
                // ends the loop right after, before the iterator can detect the change.
                openTables.remove(i);
                break;
            }
            i++;
        }
    }

    /**
     * Returns the table's position in openTables, or -1 when it is not open.
     */
    public int containsTable(int tableNo) {
        int i = 0;
        for (int no : openTables) {
            if (no == tableNo)
                return i;
            i++;
        }
        return -1;
    }

    /**
     * Finds an existing sale with the product's barcode and lets it record the product as cash or
     * card; a new ProductSale is started from the product only when none matches.
     */
    public void addTellerSale(Product product, boolean card) {
        boolean found = false;
        int pos = 0;
        for (ProductSale psale : tellerSales) {
            if (product.getBarcode().contentEquals(psale.getBarcode())) {
                psale.addSale(product, card);
                tellerSales.set(pos, psale);
                found = true;
                break;
            }
            pos++;
        }

        if (!found) {
            tellerSales.add(new ProductSale(product, card));
        }
    }

    /**
     * Adds a business to the users outlet list, replacing an existing entry
     * with the same code. Entries are stored as 'code;date;name'.
     *
     * @param outlet  Business to add
     */
    public void addOutlet(Business outlet) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        String code = outlet.getCode();
        boolean found = false;
        int i = 0;
        for (String cd : stores) {
            // The match is by substring, so an entry whose date or name contains the code text
            // also counts and is replaced; only the first match is changed.
            if (cd.contains(code)) {
                String cde = code + ';' + df.format(outlet.getLastUpdated()) + ';' + outlet.getName();
                stores.set(i, cde);
                found = true;
                break;
            }
            i++;
        }
        if (!found) {
            String cde = code + ';' + df.format(outlet.getLastUpdated()) + ';' + outlet.getName();
            stores.add(cde);
        }
    }

    public void addGratuity(double tip){
        this.gratuity = gratuity + tip;
    }

    /**
     * Resets the tip total to zero; resetAll does this too and also drops the teller sales.
     */
    public void cashInGratuity(){this.gratuity = 0;}

    public void resetTellerSales() {
        tellerSales = new ArrayList<>();
    }

    public void resetAll() {
        tellerSales = new ArrayList<>();
        gratuity = 0;
    }

    @Override
    public boolean equals(Object obj) {
        try {
            // A non-User argument fails the cast and gives false; two users match on the same name
            // and the same stored password string, whatever their level or id.
            User user = (User) obj;
            return user.getName().contentEquals(name) &&
                    user.getPassword().contentEquals(password);
        } catch (ClassCastException cse) {
            return false;
        }

    }

    @Override
    public String toString() {
        return name + " [" + level + "]";
    }

    public String toSyncString() {
        // The level is scaled, e.g. level 10 becomes (10 + 10) * 13 = 260, and fromSyncString
        // decodes it; a name that contains '&' would shift the fields.
        return name + '&' + (level + 10) * 13 + '&' + password;
    }

    public String getOutletsString() {
        // Appends '>' after each outlet entry, so a non-empty result always ends in '>', and no
        // outlets give an empty string.
        StringBuilder strBuilder = new StringBuilder();
        for (String dev : stores) {
            strBuilder.append(dev);
            strBuilder.append('>');
        }
        return strBuilder.toString();
    }

    public User fromSyncString(String src) {
        System.out.println("myLogsJuicer: User: fromSyncString: src="+src);
        // The -1 limit keeps trailing empty fields, so an empty password still yields three parts;
        // 260 decodes as 260 / 13 - 10 = 10. Fewer than three fields or a non-numeric level
        // throws.
        String sa [] = src.split("&", -1);
        name = sa[0];
        level = Integer.parseInt(sa[1]) / 13 - 10;
        password = sa[2];
        return this;
    }

    public String toRepListItemString() {
        return name + " [" + level + "]";
    }

    public String toListItemString() {
        return name + " [" + level + "]";
    }

    public String toRepListItemStatString() {
        double sales = 0;
        double cost = 0;
        double qty = 0;

        // The four stats strings share this loop: entries with the gratuity code are skipped,
        // quantity counts getQuantity only and not getQuantityCard, and sales and cost come from
        // each ProductSale's totals.
        for (ProductSale ps: tellerSales) {
            if (!ps.getBarcode().contentEquals(StaticMethods.gratuityCode)) {
                qty += ps.getQuantity();
                sales += ps.getTotalSales();
                cost += ps.getTotalCost();
            }
        }

        // Shows only the first word of the name, then the number of outlets and the sales total.
        return name.split(" ")[0] + ":\tStores(" + stores.size() + "): \tSales("
                + StaticMethods.formatRand.format(sales) + ")";
    }

    public String toListItemStatString() {
        double sales = 0;
        double cost = 0;
        double qty = 0;

        for (ProductSale ps: tellerSales) {
            if (!ps.getBarcode().contentEquals(StaticMethods.gratuityCode)) {
                qty += ps.getQuantity();
                sales += ps.getTotalSales();
                cost += ps.getTotalCost();
            }
        }

        // Tips come from the gratuity field, not from the skipped gratuity sales.
        return name + ":\tSales(" + StaticMethods.formatRand.format(sales) + ")\tTip ("+
                StaticMethods.formatRand.format(this.getGratuity()) + ")";
    }

    public String toRepStatsString() {
        double sales = 0;
        double cost = 0;
        double qty = 0;

        for (ProductSale ps: tellerSales) {
            if (!ps.getBarcode().contentEquals(StaticMethods.gratuityCode)) {
                qty += ps.getQuantity();
                sales += ps.getTotalSales();
                cost += ps.getTotalCost();
            }
        }

        // Profit is sales minus cost from the loop above, with each amount formatted through
        // StaticMethods.formatRand; qty prints as a double, e.g. 3.0.
        return "Qty (" + qty + ")" + "\tProfit ("
                + StaticMethods.formatRand.format(sales - cost) + ")" +
                "\nStores: " + stores.size() + "\nSales: "
                + StaticMethods.formatRand.format(sales) + "\tCost: "
                + StaticMethods.formatRand.format(cost);
    }

    public String toStatsString() {

        double sales = 0;
        double cost = 0;
        double qty = 0;

        for (ProductSale ps: tellerSales) {
            if (!ps.getBarcode().contentEquals(StaticMethods.gratuityCode)) {
                qty += ps.getQuantity();
                sales += ps.getTotalSales();
                cost += ps.getTotalCost();
            }
        }

        // Like toRepStatsString, but reports tips where that method reports the outlet count.
        return "Qty (" + qty + ")\tProfit ("
                + StaticMethods.formatRand.format(sales - cost) + ")\nTips: "
                + StaticMethods.formatRand.format(getGratuity())+
                "\nSales: "+ StaticMethods.formatRand.format(sales) + "\tCost: "
                + StaticMethods.formatRand.format(cost);
    }
}
