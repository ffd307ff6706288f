/*
 * Shows Product rows through toAdapterListItem at five characters under the slip width, on top of
 * the parent adapter's lists, filter and icons; any other item keeps the parent's rendering.
 */
package za.co.tornerix.juicer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * CustomListViewAdapter that shows products as adapter list items
 */


public class CustomListViewAdapterLemmon extends CustomListViewAdapter {

    private int SLIP_TRIM = 5;

    public CustomListViewAdapterLemmon(Context context, int resource, List<Object> items) {
        super(context, resource, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) super.getView(position, convertView, parent);

        /**
         * PRODUCTS
         */

        try {
            Product product = (Product) getItem(position);
            String s = product.toAdapterListItem(StaticMethods.SLIP_WIDTH - SLIP_TRIM);
            textView.setText(s);

        } catch (Exception e) {
            // The returned view is not used; textView already holds the parent's rendering from
            // the first call.
            super.getView(position, convertView, parent);
        }

        return textView;
    }

}
