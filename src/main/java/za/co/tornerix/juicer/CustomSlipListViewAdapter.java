/*
 * Shows Product objects as TextView rows with a stock icon on the right and one of three text
 * formats chosen by the showingPrice and multiLine flags. mItems holds the full product list and
 * mFilteredItems the rows shown; count, item lookup and position all use the filtered list. The
 * filter keeps products whose toString contains every space- or asterisk-separated word and always
 * sorts them by adapter text, ignoring case. updateList replaces the full list and shows all of it
 * again.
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
import java.util.List;
import java.util.Locale;

/**
 * CustomSlipListViewAdapter
 * use updateList() to update the items
 */

public class CustomSlipListViewAdapter extends ArrayAdapter<Object> {
    private List<Product> mItems;
    private boolean showingPrice = false;

    private boolean multiLine = false;

    private List<Product> mFilteredItems;

    /**
     * Keeps the caller's list as the full set; the shown list starts as a separate copy, so
     * clearing it leaves mItems intact.
     */
    public CustomSlipListViewAdapter(Context context, int resource, List<Product> items) {
        super(context, resource);
        mItems = items;
        mFilteredItems = new ArrayList<Product>(mItems);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) super.getView(position, convertView, parent);

        Product product;

        try {
            product = (Product) getItem(position);

            try {
                // Stock icon on the right: zero stock is red, below the ideal level purple,
                // otherwise green.
                double pstock = product.getStock();
                double idealStock = product.getIdealStock();
                if (pstock == 0) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.circle_red, 0);
                }
                else if (pstock < idealStock) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.circle_purple, 0);
                }
                else {
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.circle_green, 0);
                }
            } catch (IndexOutOfBoundsException e) {
                Log.e("myLogsUbiq", "CustomListViewAdapter:getView: No Products" + e);
            }

            String s;

            // With showingPrice off the row shows the adapter string; with it on, two-line slip
            // text when multiLine is set, else one-line slip text, both at the full slip width.
            if(showingPrice) {
                if(multiLine) {
                    s = product.toSlipStringQty2Lines(StaticMethods.SLIP_WIDTH);
                }
                else {
                    s = product.toSlipStringQty(StaticMethods.SLIP_WIDTH);
                }
            }
            else {
                s = product.toAdapterString();
            }

            textView.setText(s);
        } catch (ClassCastException e) {
            String s = getItem(position).toString();
            textView.setText(s);
        }
        return textView;
    }

    @Override
    public int getCount() {
        return mFilteredItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mFilteredItems.get(position);
    }

    @Override
    public int getPosition(Object aItem) {
        return mFilteredItems.indexOf(aItem);
    }

    /**
     * The flags are read when rows are drawn; these setters do not refresh the list themselves.
     */
    void setShowingPrice(boolean showingPrice) {
        this.showingPrice = showingPrice;
    }
    void setMultiLine(boolean multiLine) {
        this.multiLine = multiLine;
    }

    void showPrice() {
        showingPrice = true;
    }
    void showMultiLine() {
        multiLine = true;
    }

    /**
     * Keeps the given list itself as the full set and shows all of it; any active filter text is
     * not reapplied.
     */
    void updateList(List<Product> items) {
        mItems = items;
        mFilteredItems.clear();
        mFilteredItems.addAll(mItems);
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        Filter listFilter = new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mFilteredItems = (ArrayList<Product>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<Product> filteredList = new ArrayList<>();
                for (Product object : mItems) {
                    boolean add = true;
                    // Every space- or asterisk-separated piece of the constraint must appear in
                    // the product's lowercased toString.
                    for (String filter : constraint.toString().split(" |\\*")) {
                        if (!object.toString().toLowerCase(Locale.getDefault()).contains(filter.toLowerCase(Locale.getDefault()))) {
                            add = false;
                            break;
                        }
                    }
                    if (!filteredList.contains(object) && add) {
                        filteredList.add(object);
                    }
                }
                // Results are always sorted here; no flag turns it off.
                Collections.sort(filteredList, mComparator);

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                filterResults.count = filteredList.size();

                return filterResults;
            }
        };
        return listFilter;
    }

    private final Comparator<Object> mComparator = new Comparator<Object>() {

        @Override
        public int compare(Object item1, Object item2) {
            // Both items must be Products, which the list type ensures; order is by adapter text
            // ignoring case.
            String s1 = ((Product) item1).toAdapterString();
            String s2 = ((Product) item2).toAdapterString();
            return s1.toLowerCase(Locale.getDefault()).compareTo(s2.toLowerCase());
        }
    };
}
