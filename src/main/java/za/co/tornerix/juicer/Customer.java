/*
 * Holds a customer contact's points, visit count, tags and last update date, and is Serializable
 * with them. The contact constructors derive userID from the contact through
 * StaticMethods.generateIDStr, while the no-argument one fills "none" placeholders. lastUpdate is
 * set at construction and changed only by setLastUpdate. addPoints and the addVisit variants
 * accumulate points and visits, redeem zeroes the points, and the text methods format points to
 * two decimals.
 */
package za.co.tornerix.juicer;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Date;

public class Customer implements Serializable {
    /**
     * userID is derived from contact in the contact constructors but can be replaced through
     * setUserID.
     */
    private String userID,       //generated from contact by generateIDStr()
                   name,
                   contact,
                   tags;
    private double points;
    private Date lastUpdate;
    int visits;

    private DecimalFormat decimalFormat = new DecimalFormat("0.00");

    public Customer() {
        this.userID = "none";
        this.name = "none";
        this.contact = "none";
        this.tags = "";
        this.points = 0;
        this.visits = 0;
        this.lastUpdate = new Date();
    }
    public Customer(String contact) {
        // contact is assigned before generateIDStr, which reads it.
        this.contact = contact;
        this.userID = generateIDStr();
        this.name = "unknown";
        this.tags = "";
        this.points = 0;
        this.visits = 0;
        this.lastUpdate = new Date();
    }
    public Customer(String contact, String tags) {
        this.contact = contact;
        this.tags = tags;
        // tags and contact are both set before the ID is generated from contact.
        this.userID = generateIDStr();
        this.name = "unknown";
        this.points = 0;
        this.visits = 0;
        this.lastUpdate = new Date();
    }

    public String getUserID() {
        return this.userID;
    }
    public String getName() {
        return this.name;
    }
    public String getContact() {
        return this.contact;
    }
    public String getTags() {
        return this.tags;
    }
    public double getPoints() {
        return this.points;
    }
    public int getVisits() {
        return this.visits;
    }
    public Date getLastUpdate() {
        return this.lastUpdate;
    }
    public void setUserID(String ID) {
        this.userID = ID;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setContact(String contact) {
        this.contact = contact;
    }
    public void setTags(String tags) {
        this.tags = tags;
    }
    public void setPoints(double points) {
        this.points = points;
    }
    public void setVisits(int visits) {
        this.visits = visits;
    }
    public void setLastUpdate(Date date) {
        this.lastUpdate = date;
    }
    public void addPoints(double amount) { this.points += amount; }

    public void addVisit() {
        this.visits++;
    }

    public void addVisit(double amount) {
        this.points += amount;
        this.visits++;
    }

    public void addVisit(double amount, String tagsToAdd) {
        this.points += amount;
        this.visits++;
        // Each tag from the ; or , separated text is appended only when neither the whole tag nor
        // its part before ':' already occurs anywhere in tags, so with tags "vip:1" adding "vip:2"
        // is skipped. Tags are appended without a separator, so adding "a;b" to empty tags gives
        // "ab".
        String[] t = tagsToAdd.split("[;,]");
        for(String tag : t) {
            if(!tags.contains(tag)) {
                String[] tt = tag.split("[:]");
                if(!tags.contains(tt[0]))
                    tags += tag;
            }
        }
    }

    /**
     * Clears the points but keeps the visit count.
     */
    public void redeem() {this.points = 0;}

    public String generateIDStr() {
        return StaticMethods.generateIDStr(contact);
    }

    @Override
    public String toString() {
        // For contact "abc", 12.5 points and 3 visits this gives "abc [12.50 pts] [3 visits]" in a
        // locale whose decimal separator is a point.
        return contact + " [" + decimalFormat.format(points) + " pts] [" + visits + " visits]";
    }

    public String toDetailString() {
        return (name + "\n" + contact + "\nVisits: " + visits + "\nPoints: [" + decimalFormat.format(points) + "]");
    }

    public String toDetailStringNoName() {
        return ("Contact: " + contact + "\nVisits: " + visits + "\nPoints: [" + decimalFormat.format(points) + "]");
    }
}
