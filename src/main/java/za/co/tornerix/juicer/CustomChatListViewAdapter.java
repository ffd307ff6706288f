/*
 * Shows each item's toString in a list, newest last in the data but first on screen, with a
 * coloured icon chosen by the item's first letter or a highlight tag. The full data stays in
 * mItems while getCount, getItem and getPosition read mFilteredItems. The filter replaces
 * mFilteredItems with the items that contain every search term, without duplicates and sorted by
 * text. updateList swaps in new data and drops any active filter.
 */
package za.co.tornerix.juicer;

import android.content.Context;
import android.view.Gravity;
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

public class CustomChatListViewAdapter extends ArrayAdapter<Object> {
    private List<Object> mItems;
    // Items currently shown, as narrowed down by the filter.
    private List<Object> mFilteredItems;
    /**
     * Orders by toString text, so any items can be sorted without implementing Comparable.
     */
    private final Comparator<Object> mComparator;
    private String highlightTag;
    private boolean typeString = false;

    public CustomChatListViewAdapter(Context context, int resource, List<Object> items, String highlightTag) {
        // The base adapter gets no list; the overridden count and item methods supply the data
        // from mFilteredItems.
        super(context, resource);
        this.highlightTag = highlightTag;
        this.mItems = items;
        // A separate copy, so filtering and updateList do not change the caller's list.
        this.mFilteredItems = new ArrayList<>(mItems);
        this.mComparator = new Comparator<Object>() {
            public int compare(Object left, Object right) {
                return left.toString().compareTo(right.toString());
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) super.getView(position, convertView, parent);
        try {
            // Items are shown in reverse order
            String item = getItem(getCount() - position - 1).toString();
            textView.setGravity(Gravity.START);
            // Checked first, so highlighted items get the right-hand tick and end alignment even
            // if a letter rule would also match.
            if (item.contains(highlightTag)) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.circle_blue_tick, 0);
                textView.setGravity(Gravity.END);
            } else if (item.matches("(?s)#?[a-d,A-D].*") || item.contains("#B")) {
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_purple, 0, 0, 0);
            } else if (item.matches("(?s)#?[e-j,E-J].*")) {
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_green, 0, 0, 0);
            } else if (item.matches("(?s)#?[k-o,K-O].*")) {
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_blue, 0, 0, 0);
            } else if (item.matches("(?s)#?[p-s,P-S].*")) {
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_grey, 0, 0, 0);
            } else if (item.matches("(?s)#?[t-z,T-Z].*")) {
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_orange, 0, 0, 0);
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_red, 0, 0, 0);
            }
            textView.setText(item);
        } catch (NullPointerException e) {
            //do nothing/nil representation since there are no values to list with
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
    public int getPosition(Object item) {
        return mFilteredItems.indexOf(item);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint,
                                          Filter.FilterResults results) {
                mFilteredItems = (ArrayList<Object>) results.values;
                // An empty result invalidates the list, while a non-empty one only refreshes it.
                if (results.count > 0) {
                    CustomChatListViewAdapter.this.notifyDataSetChanged();
                } else {
                    CustomChatListViewAdapter.this.notifyDataSetInvalidated();
                }
            }

            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                List<Object> filteredItem = new ArrayList<Object>();
                for (Object item : mItems) {
                    // Calling .toString() assumes that one will limit the objects within
                    // this adapter to objects which implement minimally the toString() method
                    // or else one would need to evaluate the check otherwise.
                    boolean contains = true;
                    // Terms are split on single spaces or '*', so "ab*cd" needs both "ab" and
                    // "cd"; an empty term from a double space matches every item.
                    for (String t : constraint.toString().split(" |\\*")) {
                        if (!item.toString()
                                .toLowerCase(Locale.getDefault())
                                .contains(t.toLowerCase(Locale.getDefault()))) {
                            // case insensitive match is implemented with a simple
                            // sequential search, which is not the most efficient
                            // method for searching a list of strings; individual
                            // requirements may result in a different solution.
                            contains = false;
                            break;
                        }
                    }
                    // Duplicates are removed by equals as well as by the filter match.
                    if (!filteredItem.contains(item) && contains) {
                        filteredItem.add(item);
                    }
                }
                // Sorted ascending here, so getView's reversal shows the greatest text first.
                Collections.sort(filteredItem, mComparator);
                Filter.FilterResults filterResults = new Filter.FilterResults();
                filterResults.values = filteredItem;
                filterResults.count = filteredItem.size();
                return filterResults;
            }
        };
    }

    void updateList(List<Object> items){
        mItems=items;
        // Shows all new items at once, dropping any filter that was active.
        mFilteredItems.clear();
        mFilteredItems.addAll(mItems);
        notifyDataSetChanged();
    }
}
