package za.co.tornerix.juicer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One product record: tags, stock, price and cost, stamped with its creation time. Entries sort by
 * timestamp only.
 */
@SuppressWarnings("ALL")
public class LogEntry implements Serializable, Comparable<LogEntry>
{
    private List<String> tags;
    private double stock;
    private double logPrice;
    private double logCost;
    private Date timestamp;

    public LogEntry()
    {
        this.tags=new ArrayList<String>();
        this.stock=0;
        this.logPrice=0;
        this.logCost=0;
        this.timestamp = new Date();
    }

    //Constructor for created a Log Entry - timestamp set to new Date()
    public LogEntry(List<String> tags, double stock, double logPrice, double logCost)
    {
        // The given list itself is kept, so later changes the caller makes to it show up here.
        this.tags=tags;
        this.stock=stock;
        this.logPrice=logPrice;
        this.logCost=logCost;
        this.timestamp = new Date();
    }

    //Constructor for created a Log Entry - timestamp set to new Date()
    //Set tags using "," or ";" separated tags string.
    public LogEntry(String tags, double stock, double logPrice, double logCost)
    {
        this.tags=new ArrayList<String>();
        // Empty pieces between adjacent separators are kept, and spaces are not trimmed. For
        // example "a,,b" gives "a", "", "b", and "a; b" gives "a", " b". purgeTags trims these and
        // drops the empty ones.
        for(String tag: tags.split(",|;")) this.tags.add(tag);
        this.stock=stock;
        this.logPrice=logPrice;
        this.logCost=logCost;
        this.timestamp = new Date();
    }

    //Get stock value of concerned product
    public double getStock(){ return this.stock; }

    //Get recorded price of concerned product
    public double getLogPrice(){ return this.logPrice; }

    //Get recorded cost of concerned product
    public double getLogCost(){ return this.logCost; }

    //Get current assigned tags list of concerned product
    public List<String> getTags(){ return this.tags; }

    //Return all tags as a single string
    public String fetchTagString()
    {
        String result="";
        // Every tag is followed by ";". For example ["a","b"] gives "a;b;", and an empty list
        // gives "".
        for(String tag: this.tags) result+=tag+";";
        return result;
    }

    //Get tag item at requested index
    public String getTag(int index){ return this.tags.get(index); }

    //Get Date of LogEntry creation
    public Date getTimestamp(){ return this.timestamp; }



    //Set new tags - ";" and "," separators are removed from each tag
    public void setTags(List<String> tags)
    {
        int index=0;
        // This changes the caller's list in place and then keeps that same list, so the list must
        // support set().
        for(String value: tags) tags.set(index++,value.replaceAll("[;,]",""));
        this.tags=tags;
    }

    //Set new stock value for concerned product
    public void setStock(double stock){ this.stock=stock; }

    //Set new price value as recorded in this entry
    public void setLogPrice(double price){ this.logPrice=price; }

    //Set new cost value as recorded in this entry
    public void setLogCost(double cost){ this.logCost=cost; }

    //Set Log Entry Timestamp
    public void setTimestamp(Date date){ this.timestamp=date; }



    //Add a new tag to tag list
    public void addTag(String tag)
    {
        // Separators become spaces here, while setTags deletes them and addTags(List) leaves tags
        // unchanged.
        this.tags.add(tag.replace(";"," ").replace(",", " "));
    }

    //Add new tags to tag list
    public void addTags(List<String> tags)
    {
        this.tags.addAll(tags);
    }

    //Add a new tag set to current tag list
    public void addTags(String tags)
    {
        for(String tag : tags.split("[;,]"))
            this.tags.add(tag);
    }

    //Purge line from duplicates and empty spaces
    public void purgeTags()
    {
        // This also splits on ":". Duplicates are compared ignoring case and surrounding spaces,
        // and the first spelling wins. For example ["Milk; milk ", "bread:"] gives
        // ["Milk","bread"].
        List<String> _tags=new ArrayList<String>();
        for(String entry: this.tags)
            for(String tag : entry.split("[;:,]"))
            {
                boolean found=false;
                for (String value: _tags)
                    if(tag.trim().equalsIgnoreCase(value.trim()))found=true;
                if(!found && tag.replaceAll("[;,:]","").trim().length()>0)
                    _tags.add(tag.trim());
            }
        this.tags=_tags;
    }

    //Return index of first tag found that corresponds with at least
    //an item in the given string
    public int containsTag(String tag)
    {
        // A tag matches when either string contains the other, after lowercasing and trimming.
        // Empty terms and tags are skipped because an empty string is contained in every string.
        // Returns -1 when nothing matches.
        for (String term : tag.toLowerCase().split("[,;]"))
            if(term.trim().length()>0)
            {
                int index=0;
                for (String tTag : this.tags)
                {
                    if (tTag.toLowerCase().trim().length()>0
                            && (term.trim().contains(tTag.toLowerCase().trim())
                                || tTag.toLowerCase().trim().contains(term.trim())))
                        return index;
                    index++;
                }
            }
        return -1;
    }

    //Return indeces of tags found that corresponds with a tag in the given string
    public List<Integer> containsTags(String tag)
    {
        List<Integer> result= new ArrayList<Integer>();
        // There is no empty check here, so an empty term such as the middle of "milk,,bread"
        // matches every tag. An index appears once for each term that matches it.
        for (String term : tag.toLowerCase().split("[,;]"))
        {
            term=term.trim();
            int index=0;
            for (String tag_ : this.tags)
            {
                tag_=tag_.toLowerCase().trim();
                if(term.contains(tag_) || tag_.contains(term))
                    result.add(index);
                index++;
            }
        }
        return result;
    }

    //Override CompateTo for Comparison and Log Entry sorting
    @Override
    public int compareTo(LogEntry o)
    {
        return this.getTimestamp().compareTo(o.getTimestamp());
    }

    //Check Equality of this entry an external entry based on Timestamp and tag
    public boolean isEqualTo(LogEntry o)
    {
        // Timestamps must be equal to the millisecond, and tags must match in the same order and
        // case.
        return ((this.compareTo(o)==0) && (this.fetchTagString().contentEquals(o.fetchTagString())));
    }

    @Override
    public String toString()
    {
        return "Tags: "+this.fetchTagString()+"\nTimestamp:"+this.timestamp.toString()+"\nStock ["+this.stock+"]\nPrice:"+this.logPrice+"\nCost:"+this.logCost;
    }
}
