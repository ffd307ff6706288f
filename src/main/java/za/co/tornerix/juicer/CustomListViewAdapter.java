/*
 * Turns a mixed list of domain objects into TextView rows for a list widget, choosing text and a
 * coloured circle icon by trying each known type in turn. mItems holds the full set and
 * mFilteredItems the rows shown; getCount, getItem and getPosition all read the filtered list, so
 * filtering narrows the rows while the full set stays intact. The filter keeps items whose
 * toString contains every space- or asterisk-separated word and sorts them with mComparator when
 * sort is true. The update methods replace the full set, show all of it again and notify the
 * widget.
 */
package za.co.tornerix.juicer;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * CustomListViewAdapter
 * use updateList() to update the items
 */

public class CustomListViewAdapter extends ArrayAdapter<Object> {
    /**
     * Full, unfiltered set that every filter pass reads; the constructors and updateListObj keep
     * the caller's list itself, while the typed update methods store a new copy.
     */
    private List<Object> mItems;
    private List<String> strItems;

    private boolean typeString = false;

    /**
     * When true, each filter pass sorts its result with mComparator; otherwise results keep the
     * order of mItems.
     */
    private boolean sort = true;

    /**
     * Subtracted from StaticMethods.SLIP_WIDTH to give the width passed to the slip text methods,
     * so rows are five characters narrower than a slip.
     */
    int SLIP_TRIM = 5;

    private List<Object> mFilteredItems;

    /**
     * The shown list starts as a separate copy so that clearing or refilling it later leaves
     * mItems untouched.
     */
    public CustomListViewAdapter(Context context, int resource, List<Object> items) {
        super(context, resource);
        mItems = items;
        mFilteredItems = new ArrayList<Object>(mItems);
    }
    public CustomListViewAdapter(Context context, int resource, List<Object> items, boolean sort) {
        super(context, resource);
        this.sort = sort;
        mItems = items;
        mFilteredItems = new ArrayList<Object>(mItems);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates or reuses the row and sets its text from
        // getItem(position).toString(); the cast requires the row resource to be a plain TextView.
        TextView textView = (TextView) super.getView(position, convertView, parent);

        /**
         * PRODUCTS
         */

        Product product;
        // Each nested try casts the item to one type, and a ClassCastException, or any exception
        // not caught inside that branch, falls through to the next type. The order is Product,
        // ProductSale, LogEntry, ProductLog, SalesList, User, Company, Question; anything left
        // shows its toString text.
        try {
            product = (Product) getItem(position);
            try {
                // Stock icon on the left: zero stock is red, stock below the ideal level purple,
                // otherwise green; stock 3 with ideal 10 gives purple, and stock 0 gives red
                // whatever the ideal.
                double pstock = product.getStock();
                double idealStock = product.getIdealStock();
                if (pstock == 0) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_red, 0, 0, 0);
                }
                else if (pstock < idealStock) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_purple, 0, 0, 0);
                }
                else {
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_green, 0, 0, 0);
                }
            } catch (IndexOutOfBoundsException e) {
                Log.e("myLogs", "CustomListViewAdapter:getView: No Products" + e);
            }

            String s = product.toSlipStringQty(StaticMethods.SLIP_WIDTH - SLIP_TRIM);

            textView.setText(s);
        } catch (Exception e) {

            /**
             * PRODUCTSALES
             */
            ProductSale productSale;
            try {
                // ProductSale rows get two-line slip text at the trimmed width and no icon of
                // their own.
                productSale = (ProductSale) getItem(position);
                String s = productSale.toSlipStringQty2Lines(StaticMethods.SLIP_WIDTH - SLIP_TRIM);
                textView.setText(s);
            }
            catch (Exception f) {

             /**
             * LOGS
             */
             LogEntry logEntry;
             try {
                logEntry = (LogEntry) getItem(position);
                try {
                    // containsTag returns -1 when the tag is absent, and the first matching test
                    // wins, so stockcount outranks every other tag and an entry tagged both sale
                    // and restock shows purple rather than green.
                    if (logEntry.containsTag("stockcount") > -1) {
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_blue_tick, 0, 0, 0);
                    } else if (logEntry.containsTag("syn") > -1) {
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_yellow_tick_b, 0, 0, 0);
                    } else if (logEntry.containsTag("sale") > -1 && logEntry.containsTag("restock") > -1) {
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_purple, 0, 0, 0);
                    } else if (logEntry.containsTag("sale") > -1) {
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_green, 0, 0, 0);
                    } else if (logEntry.containsTag("restock") > -1) {
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_blue, 0, 0, 0);
                    } else if (logEntry.containsTag("damage") > -1) {
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_red, 0, 0, 0);
                    } else if (logEntry.containsTag("refund") > -1) {
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_orange, 0, 0, 0);
                    } else if (logEntry.containsTag("create") > -1) {
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_purple_tick, 0, 0, 0);
                    } else {
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_grey, 0, 0, 0);
                    }
                    textView.setText(logEntry.toString());
                } catch (IndexOutOfBoundsException ex) {
                    // Errors here are only logged, leaving the text the base adapter set, and no
                    // later type is tried.
                    Log.e("myLogs", "CustomListViewAdapter:getView: No ProductLogs:>" + ex);
                } catch (NullPointerException ex) {
                    Log.e("myLogs", "CustomListViewAdapter:getView: NullPointerException:>" + ex);
                }
            }
            catch (Exception g) {


                /**
                 * PRODUCTLOGS
                 */
            ProductLog productLog;
            try {
                productLog = (ProductLog) getItem(position);
                try {

                    // A product log whose last update is earlier than now minus StaticMethods.DAY
                    // * 30 is red; otherwise the last log's tags pick green for sale or blue for
                    // restock, and any other tag sets no icon. The long literal keeps the
                    // multiplication in long arithmetic.
                    if (productLog.getLastUpdated().before(new Date(new Date().getTime() - StaticMethods.DAY * 30L))) {
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_red, 0, 0, 0);
                    } else if (productLog.fetchLastLog().containsTag("sale") > -1) {
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_green, 0, 0, 0);
                    }
                    else if (productLog.fetchLastLog().containsTag("restock") > -1) {
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_blue, 0, 0, 0);
                    }
                    textView.setText(productLog.toAdapterString());

                } catch (IndexOutOfBoundsException ex) {
                    Log.e("myLogs", "CustomListViewAdapter:getView: No ProductLogs" + ex);
                } catch (NullPointerException ex) {
                    Log.e("myLogs", "CustomListViewAdapter:getView: NullPointerException" + ex);
                }

                /**
                 * SALESLISTS
                 */

            } catch (Exception h) {

                SalesList salesList;
                try {
                    // Status is compared case-insensitively and the icon goes on the right: closed
                    // is green, new purple, any other status red. A null status throws, the later
                    // casts then fail in turn, and the row falls back to toString text.
                    salesList = (SalesList) getItem(position);
                    String status = salesList.getStatus();
                    if (status.toLowerCase().contentEquals("closed")) {
                        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.circle_green, 0);
                    }
                    else if (status.toLowerCase().contentEquals("new")) {
                        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.circle_purple, 0);
                    }
                    else {
                        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.circle_red, 0);
                    }
                    textView.setText(salesList.toListString());

                }
                catch (Exception i) {

                    /**
                     * USERS
                     */

                    User user;
                    try {
                        user = (User) getItem(position);
                        textView.setText(user.toRepListItemStatString());

                    } catch (Exception j) {

                        /**
                         * COMPANIES
                         */
                        Company company;
                        try {
                            company = (Company) getItem(position);
                            textView.setText(company.toAdapterString());
                            Date now = new Date();

                            // Age since the last update picks the right-side icon: under
                            // StaticMethods.WEEK is green, under two WEEKs orange, otherwise grey;
                            // an age of one and a half WEEKs gives orange.
                            if (now.getTime() - company.getLastUpdated().getTime() < StaticMethods.WEEK)
                                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.circle_green, 0);
                            else if (now.getTime() - company.getLastUpdated().getTime() < StaticMethods.WEEK * 2L)
                                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.circle_orange, 0);
                            else
                                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.circle_grey, 0);

                        } catch (Exception k) {


                            /**
                             * QUESTIONS
                             */
                            Question question;
                            try {
                                question = (Question) getItem(position);

                                // The response is lowercased first; exactly "u", or any text
                                // containing "null" or "?", is orange, else a blue tick, so "Yes?"
                                // gives orange. A null response throws NullPointerException, and
                                // the row gets a grey icon with toString text.
                                String responseTrim = question.getResponse().toLowerCase();

                                if (responseTrim.contentEquals("u")
                                        || responseTrim.contains("null")
                                        || responseTrim.contains("?"))
                                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.circle_orange, 0);
                                else
                                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.circle_blue_tick, 0);
                                textView.setText(question.toString());

                            } catch (NullPointerException ex) {
                                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.circle_grey, 0);
                                textView.setText(getItem(position).toString());
                            } catch (Exception l) {
                                // Items matching none of the types, or a Question whose branch
                                // fails in another way, show their toString text.
                                textView.setText(getItem(position).toString());
                            }
                        }
                    }
                }

            }
        }

        }
        }

        return textView;
    }

    @Override
    public int getCount() {
        // The widget sees only the filtered rows, so positions throughout the adapter index
        // mFilteredItems.
        return mFilteredItems.size();
    }

    public int getTotalCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mFilteredItems.get(position);
    }

    public Object getItemOriginal(int position) {
        // Indexes the full set, so its positions differ from getItem's whenever a filter is
        // active.
        return mItems.get(position);
    }

    public Object setItem(int position, Object object) {
        // Replaces the object only in the shown list and returns the previous one; mItems keeps
        // the old object, and the next filter pass is built from it.
        return mFilteredItems.set(position, object);
    }

    @Override
    public int getPosition(Object aItem) {
        // Uses equals on the shown list, giving -1 when the item is filtered out or absent.
        return mFilteredItems.indexOf(aItem);
    }

    /**
     * Returns the live shown list, so changes made through it alter the rows without notifying the
     * widget.
     */
    public List<Object> getFilteredItems() { return mFilteredItems; }

    @Override
    public Filter getFilter() {
        Filter listFilter = new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread after performFiltering; an empty result invalidates the
                // data set instead of only signalling a change.
                mFilteredItems = (ArrayList<Object>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on a worker thread. The constraint, which must not be null, is split on
                // spaces and asterisks, and an item is kept only if its lowercased toString
                // contains every piece, so "red app" keeps "Red Apple Juice". Empty pieces, as
                // from two spaces, match everything.
                List<Object> filteredList = new ArrayList<>();
                for (Object object : mItems) {
                    boolean add = true;
                    for (String filter : constraint.toString().split(" |\\*")) {
                        if (!object.toString().toLowerCase(Locale.getDefault()).contains(filter.toLowerCase(Locale.getDefault()))) {
                            add = false;
                            break;
                        }
                    }
                    // Objects equal to one already kept are skipped, so duplicates in mItems
                    // appear once.
                    if (!filteredList.contains(object) && add) {
                        filteredList.add(object);
                    }
                }
                if(sort)
                    Collections.sort(filteredList, mComparator);

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                filterResults.count = filteredList.size();

                return filterResults;
            }
        };
        return listFilter;
    }

    /**
     * Stores a copy of the given list as the full set and shows all of it; any active filter text
     * is not reapplied.
     */
    public void updateList(List<Product> items) {
        mItems = new ArrayList<>(items);
        mFilteredItems.clear();
        mFilteredItems.addAll(mItems);
        notifyDataSetChanged();
    }

    public void updateCompanyList(List<Company> items) {
        mItems = new ArrayList<>(items);
        mFilteredItems.clear();
        mFilteredItems.addAll(mItems);
        notifyDataSetChanged();
    }

    public void updateBusinessList(List<Business> items) {
        mItems = new ArrayList<>(items);
        mFilteredItems.clear();
        mFilteredItems.addAll(mItems);
        notifyDataSetChanged();
    }

    /**
     * Replaces the items; they may be Product, ProductSale, LogEntry, ProductLog, SalesList, User, Company or Question objects.
     */
    public void updateListObj(List<Object> objList) {
        // Keeps the caller's list itself as the full set, so later changes made through either are
        // shared.
        mItems = objList;
        mFilteredItems.clear();
        mFilteredItems.addAll(mItems);
        notifyDataSetChanged();
    }

    public void addListObj(List<Object> objList) {
        // Appends to both lists without filtering or sorting; when mItems is the caller's list,
        // that list grows too.
        mItems.addAll(objList);
        mFilteredItems.addAll(objList);
        notifyDataSetChanged();
    }

    /**
     * Tries type-specific orders in turn, falling through on any exception, a mixed pair included:
     * Products by adapter text ignoring case, so "apple" comes before "Banana"; ProductSales by
     * slip text; LogEntries by timestamp; ProductLogs by adapter text with case; Companies by last
     * update, oldest first; anything else by toString.
     */
    private final Comparator<Object> mComparator = new Comparator<Object>() {

        @Override
        public int compare(Object item1, Object item2) {
            try {
                String s1 = ((Product) item1).toAdapterString();
                String s2 = ((Product) item2).toAdapterString();
                return s1.toLowerCase(Locale.getDefault()).compareTo(s2.toLowerCase());
            } catch (Exception e) {
                try {
                    String s1 = ((ProductSale) item1).toSlipStringQty2Lines(StaticMethods.SLIP_WIDTH - SLIP_TRIM);
                    String s2 = ((ProductSale) item2).toSlipStringQty2Lines(StaticMethods.SLIP_WIDTH - SLIP_TRIM);
                    return s1.toLowerCase(Locale.getDefault()).compareTo(s2.toLowerCase());
                } catch (Exception f) {
                    try {
                        LogEntry logEntry1 = ((LogEntry) item1);
                        LogEntry logEntry2 = ((LogEntry) item2);
                        return logEntry1.getTimestamp().compareTo(logEntry2.getTimestamp());
                    } catch (Exception g) {
                        try {
                            ProductLog productLog1 = ((ProductLog) item1);
                            ProductLog productLog2 = ((ProductLog) item2);
                            return productLog1.toAdapterString().compareTo(productLog2.toAdapterString());
                        } catch (Exception h) {
                            try {
                                Company c1 = ((Company) item1);
                                Company c2 = ((Company) item2);
                                return c1.getLastUpdated().compareTo(c2.getLastUpdated());
                            } catch (Exception i) {
                                return item1.toString().compareTo(item2.toString());
                            }
                        }
                    }
                }
            }
        }
    };

    public void setSort(boolean sort) {
        this.sort = sort;
    }

    public void dontSort() {
        sort = false;
    }

}
