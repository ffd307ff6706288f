/*
 * Holds one business record: contact details, address, type, free-form tags, dates and a code
 * derived from the contact number. Most setters update lastUpdated only when a value that was
 * already set changes, so the first fill does not count as an edit. Tags are matched loosely by
 * containsTag, which addTag and fetchTagStr both use. The class renders itself as display text,
 * search text and an '&'-separated code string, and fromCodeString reads that code string back.
 */
package za.co.tornerix.juicer;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Company implements Serializable {

    private String code;
    private String name;
    private String contact;
    private String email;
    private String type;
    private String address;
    /**
     * Default stats value, given as three zero counts each followed by '&'.
     */
    private String statspack="0&0&0&";
    private String locgroup="local";
    /**
     * -1 means unrated; setRating counts a change as an update only once a rating exists.
     */
    private int rating = -1;
    private boolean expired = false;
    private List<String> tags;
    private Date lastUpdated;
    private Date creationDate;
    private Date renewalDate;
    private Double[] location;


    public Company() {
        name="";
        contact="";
        email="";
        address="";
        statspack="0&0&0&";
        locgroup="local";
        type="unknowntype";
        // Two coordinates, both 0.0 until set; setLocation treats 0.0 as not yet set.
        location = new Double[2];
        location[0] = 0.0;
        location[1] = 0.0;
        tags = new ArrayList<>();
        lastUpdated = new Date();
        // creationDate and renewalDate start as the same Date object as lastUpdated; the setters
        // replace these references and do not mutate the object.
        creationDate = lastUpdated;
        renewalDate=creationDate;
    }

    public Company(String name, String contact) {
        this.name = name;
        this.contact = contact;
        email="";
        address="";
        statspack="0&0&0&";
        locgroup="local";
        type="unknowntype";
        location = new Double[2];
        location[0] = 0.0;
        location[1] = 0.0;
        tags = new ArrayList<>();
        lastUpdated = new Date();
        creationDate = lastUpdated;
        renewalDate=creationDate;
        // The code comes from the contact: '+' becomes "00" and a leading "1" keeps leading zeros
        // significant before parsing as a long. Then the hex string's hashCode is masked
        // non-negative and written as hex. Example: "+12" gives 10012, hex "271c", hash 1544023,
        // code "178f57". Non-digit contacts throw NumberFormatException.
        code = Long.toHexString(Long.toHexString(Long.parseLong("1"+contact.replace("+", "00"))).hashCode() & 0x7fffffff);
    }

    public Company(String name, String contact, String address) {
        this.name = name;
        this.contact = contact;
        email="";
        this.address = address;
        statspack="0&0&0&";
        locgroup="local";
        type="unknowntype";
        location = new Double[2];
        location[0] = 0.0;
        location[1] = 0.0;
        tags = new ArrayList<>();
        lastUpdated = new Date();
        creationDate = lastUpdated;
        renewalDate=creationDate;
        code = Long.toHexString(Long.toHexString(Long.parseLong("1"+contact.replace("+", "00"))).hashCode() & 0x7fffffff);
    }

    public void fromCodeString(String codeStr) {
        // Fields must be in toCodeString's order, and at least seven '&'-separated parts are
        // needed or indexing throws.
        String[] data = codeStr.split("[&]");
        this.setName(data[0]);
        this.setContact(data[1]);
        // Run after setContact so the code matches the new contact.
        this.updateID();
        this.setType(data[2]);
        this.setAddress(data[3]);
        this.addTag(data[4]); // Owner
        this.addTag(data[5]); // Comment
        // Parses the Date.toString text that toCodeString writes, in any time zone.
        try {
            this.setCreationDate(new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(data[6]));
        } catch (ParseException e) {
            // Turns a bad date into an unchecked exception, so a malformed code string fails the
            // whole call.
            throw new IllegalArgumentException(e);
        }
    }

    public String getCode() {
        return this.code;
    }

    public String getName() {
        return this.name;
    }

    public String getType() {
        return this.type;
    }

    public String getContact() {
        return this.contact;
    }

    public String getEmail() {
        return this.email;
    }

    public String getAddress() {
        return this.address;
    }

    public String getStatspack() {
        return this.statspack;
    }

    public String getLocgroup() {
        return this.locgroup;
    }

    public int getRating() {
        return this.rating;
    }

    public List<String> getTags() {
        return this.tags;
    }

    public String fetchTagsStr() {
        // Each tag is followed by ';', so tags a and b give "a;b;".
        StringBuilder tagStr = new StringBuilder();
        for(String str:this.tags) {
            tagStr.append(str).append(";");
        }
        return StaticMethods.unescape(tagStr.toString());
    }

    public Double[] getLocation() {
        return this.location;
    }

    public Date getLastUpdated() {
        return this.lastUpdated;
    }

    public Date getCreationDate() {
        return this.creationDate;
    }

    public Date getRenewalDate() {
        return this.renewalDate;
    }

    public boolean isExpired() {
        return this.expired;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        // The update time changes only when the old value was non-empty and differs; contact,
        // email and address use the same rule.
        if ((this.name.length()>0) && !this.name.contentEquals(name))
            this.lastUpdated = new Date();
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setContact(String contact) {
        if ((this.contact.length()>0) && !this.contact.contentEquals(contact))
            this.lastUpdated = new Date();
        this.contact = contact;
    }

    public void setEmail(String email) {
        if ((this.email.length()>0) && !this.email.contentEquals(email))
            this.lastUpdated = new Date();
        this.email = email;
    }

    public void setAddress(String address) {
        if ((this.address.length()>0) && !this.address.contentEquals(address))
            this.lastUpdated = new Date();
        this.address = address;
    }

    public void setStatspack(String statspack) {
        this.statspack = statspack;
    }

    public void setRating(int rating) {
        // A rating change counts as an update only if a rating was already set.
        if ((this.rating>-1) && (this.rating != rating))
            this.lastUpdated = new Date();
        this.rating = rating;
    }

    public void setExpired(boolean expired) {this.expired = expired;}

    public void setLocgroup(String locgroup) {this.locgroup = locgroup;}

    public void setTags(List<String> tags) {

        // Only a change in the number of tags counts as an update, not a change in their content.
        if ((this.tags.size()>0) && (this.tags.size() != tags.size()))
            this.lastUpdated = new Date();
        this.tags = tags;
    }

    public void addTag(String tag) {
        // A tag is added only when containsTag finds no match. Its ';' and ',' become spaces so it
        // stays one entry in fetchTagsStr's ';' list and in containsTag's split.
        if (containsTag(tag) < 0) {
            if (this.containsTag(tag)<0)
                this.tags.add(tag.replace(";", " ").replace(",", " "));
            else
                tags.set(this.containsTag(tag),tag.replace(";", " ").replace(",", " "));
            this.lastUpdated = new Date();
        }
    }

    /**
     * lastUpdated is refreshed even when every tag matched an existing one and nothing was added.
     */
    public void addTags(String[] tags) {for (String tag:tags) addTag(tag);this.lastUpdated=new Date();}

    public int containsTag(String tag) {
        // The query is split on ',' and ';' and compared case-insensitively. The first tag where
        // either text contains the other wins; for example, query "comment" matches tag "Comment
        // x" at index 0.
        String[] search = tag.toLowerCase().split("[,;]");
        for(String searchStr:search) {
            searchStr = searchStr.trim();
            if (searchStr.length() > 0) {
                int index=0;
                for (String check : tags) {
                    check = check.toLowerCase().trim();
                    if (check.length()>0)
                        if (searchStr.contains(check) || check.contains(searchStr))
                            return index;
                    // Incremented for empty tags too, so the index stays aligned with the list.
                    index++;
                }
            }
        }
        return -1;
    }

    public String fetchTagStr(String tag) {
        // A miss gives -1, which get rejects with IndexOutOfBoundsException, so the method returns
        // null.
        int index=containsTag(tag);
        try {
            return this.tags.get(index);
        } catch (IndexOutOfBoundsException e){
            return null;
        }
    }

    public void setLocation(Double[] location) {
        // Counts as an update only when both old coordinates are non-zero and both new coordinates
        // differ.
        if ((this.location[0] != 0.0) && (this.location[1] != 0.0) &&
                (!this.location[0].equals(location[0]) && !this.location[1].equals(location[1])))
            this.lastUpdated = new Date();
        this.location = location;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public void setRenewalDate(Date renewalDate) {
        this.renewalDate=renewalDate;
    }

    public void updateID() {code = Long.toHexString(Long.toHexString(Long.parseLong("1"+contact.replace("+", "00"))).hashCode() & 0x7fffffff);}

    public String fetchBusinessID() {return StaticMethods.escape(this.getName())+"-"+this.getCode();}

    private String fetchShortAddress() {
        // Keeps the first two ',' or ';' parts, so "1 Main St, Town, Region" gives "1 Main St,
        // Town"; with one part, only that part is kept.
        String[] address = this.address.split("[,;]");
        try {return StaticMethods.unescape(address[0]+","+address[1]);}
        catch (IndexOutOfBoundsException e) {return StaticMethods.unescape(address[0]);}
    }

    @Override
    public String toString() {
        return (StaticMethods.unescape("Name: " + name + "\nID: " + code + "\nType: " + type + "\nAddress: " + address + "\n# Stats: "+statspack+"\t"+fetchTagsStr() + "\nUpdated: " + StaticMethods.getNiceDateString(lastUpdated)));
    }

    public String toCodeString() {
        // Inverse of fromCodeString; the fields must not contain '&' or they would shift on
        // parsing. creationDate is written in Date.toString form.
        return name + "&" + contact + "&" + type + "&" + address + "&" +fetchTagStr("Owner") + "&" +fetchTagStr("Comment") + "&" + creationDate;
    }

    public String toSearchString() { // id is auto included as a search item
        return StaticMethods.unescape(name + code + type + address + location[0] + location[1] + fetchTagsStr() + StaticMethods.getNiceDateString(lastUpdated));
    }

    /**
     * Short two-line form: the unescaped name, then the update time.
     */
    public String toAdapterString() {
        return StaticMethods.unescape(name) + "\nUpdated: " + StaticMethods.getNiceDateString(lastUpdated);
    }

    public String toDetailString() {
        return type + "\n" + StaticMethods.unescape(fetchShortAddress()) + "\nUpdated: " + StaticMethods.getNiceDateString(lastUpdated) + "\n" + fetchTagsStr().replace(";", "\n");
    }

}
