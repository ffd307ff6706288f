package za.co.tornerix.juicer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Specialist Case List Alert Dialog Class.
 * Custom list dialog with search-filtered functions.
 */
public class MyListDialog extends Dialog {

    private ListView myListView;
    private EditText filterText;
    private ImageButton clearSearchButton;

    private CustomListViewAdapter myListViewAdapter;

    /**
     * Set up the search list with defaults.
     *
     * @param context       View.
     * @param items         Items to be shown in the list.
     */
    public MyListDialog(Context context, List<Object> items) {

        // requestWindowFeature must run before setContentView, because Android rejects window
        // feature requests once content has been added. The window title is turned off, so the
        // layout's own dialog_title view serves as the title.
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_list_view);

        clearSearchButton = (ImageButton) findViewById(R.id.dialog_search_button);
        clearSearchButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged, which refilters with an empty query and
                // so brings back the full list.
                filterText.setText("");
                clearSearchButton.setSelected(false);
            }
        });

        // The adapter is built before the watcher is attached, so the first keystroke finds it in
        // place.
        myListViewAdapter = new CustomListViewAdapter(context, R.layout.product_list_item, items);
        filterText = (EditText) findViewById(R.id.dialog_search_text);
        filterText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                myListViewAdapter.getFilter().filter(s);
                // The clear button's selected state follows the query: selected while there is any
                // text, unselected when the field is empty.
                if (s.length() > 0) {
                    clearSearchButton.setSelected(true);
                } else {
                    clearSearchButton.setSelected(false);
                }
                myListViewAdapter.notifyDataSetChanged();
            }
        });

        // Hide the keyboard
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The catch covers a null InputMethodManager. The failure is only logged, and the dialog
        // is still built.
        try {
            imm.hideSoftInputFromWindow(filterText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        } catch (NullPointerException e) {
            Log.d("myLogsUbiq", "MyListDialog:scannerEventUSB:NullError");
        }

        myListView = (ListView) findViewById(R.id.dialog_listview);

        myListView.setAdapter(myListViewAdapter);
    }

    /**
     * Set up the search list with defaults, and list sorting.
     *
     * @param context       View.
     * @param items         Items to be shown in the list.
     * @param sort          Set the list sort.
     */
    public MyListDialog(Context context, final List<Object> items, boolean sort) {

        // This is the same setup as the two-argument constructor, except that the adapter is built
        // last so the optional sort runs before the adapter receives the list.
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_list_view);

        clearSearchButton = (ImageButton) findViewById(R.id.dialog_search_button);
        clearSearchButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterText.setText("");
                clearSearchButton.setSelected(false);
            }
        });

        filterText = (EditText) findViewById(R.id.dialog_search_text);
        // The watcher reads myListViewAdapter when the text changes, not now. Assigning the
        // adapter at the end of this constructor works because no text is set before then.
        filterText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                myListViewAdapter.getFilter().filter(s);
                if (s.length() > 0) {
                    clearSearchButton.setSelected(true);
                } else {
                    clearSearchButton.setSelected(false);
                }
                myListViewAdapter.notifyDataSetChanged();
            }
        });

        // Hide the keyboard
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            imm.hideSoftInputFromWindow(filterText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        } catch (NullPointerException e) {
            Log.d("myLogsUbiq", "MyListDialog:scannerEventUSB:NullError");
        }

        myListView = (ListView) findViewById(R.id.dialog_listview);

        // The sort is in place, so the caller's list is reordered and stays reordered after the
        // dialog closes.
        if (sort) {
            // User wants the list to be sorted
            Collections.sort(items, new Comparator<Object>() {
                @Override
                public int compare(Object r1, Object r2) {
                    // Ordering uses toString() with String.compareTo, which is case-sensitive:
                    // "Banana" sorts before "apple" because uppercase letters have lower code
                    // points. A null element throws a NullPointerException here. Collections.sort
                    // is stable, so items with equal strings keep their relative order.
                    return r1.toString().compareTo(r2.toString());
                }
            });
        }

        myListViewAdapter = new CustomListViewAdapter(context, R.layout.product_list_item, items, sort);
        myListView.setAdapter(myListViewAdapter);
    }

    /**
     * Set the title.
     *
     * @param title The string to be used as the title.
     */
    public void setTitle(String title) {
        // A String argument resolves to this overload and writes into the layout's title view. A
        // CharSequence that is not a String goes to the inherited Dialog.setTitle instead, which
        // does not touch this view.
        TextView stringView = (TextView) findViewById(R.id.dialog_title);
        stringView.setText(title);
    }

    /**
     * Set the title with a string resource.
     *
     * @param title The string to be used as the title.
     */
    @Override
    public void setTitle(int title) {
        TextView stringView = (TextView) findViewById(R.id.dialog_title);
        // getString throws Resources.NotFoundException for an id that is not a string resource.
        stringView.setText(getContext().getString(title));
    }

    /**
     * Set the search hint with the passed string.
     *
     * @param hint  The string to be used as the search hint.
     */
    public void setSearchHint(String hint) {
        // The hint goes on the search EditText and shows only while the field is empty.
        TextView stringView = (TextView) findViewById(R.id.dialog_search_text);
        stringView.setHint(hint);
    }

    /**
     * Hide searc bar.
     * Do not permit a user to search.
     */
    public void hideSearchButton() {
        // Only the clear button is hidden. The search field stays visible and still filters
        // through the watcher added in the constructor.
        ImageButton imageButton = (ImageButton) findViewById(R.id.dialog_search_button);
        imageButton.setVisibility(View.GONE);

        filterText = (EditText) findViewById(R.id.dialog_search_text);
        filterText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

    }

    /**
     * Get the search text box content.
     * Return current contents of the search text box.
     *
     * @return  Return the current contents of the filter text on the search bar.
     */
    public String getSearchText() {
        // This re-reads the field by id and returns the same text as getFilterTextString.
        filterText = (EditText) findViewById(R.id.dialog_search_text);
        return filterText.getText().toString();
    }

    /**
     * Positive Button set.
     *
     * @param text              Positive Button Text.
     * @param clickListener     Positive Button onClick.
     */
    public void setPositiveButton(String text, View.OnClickListener clickListener) {
        // The listener replaces any earlier one, including the dismiss-only listener from
        // useDefaults. It must call dismiss() itself if the dialog should close.
        Button button = (Button) findViewById(R.id.dialog_positive_button);
        button.setText(text);
        button.setOnClickListener(clickListener);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * Positive Button set.
     *
     * @param text              Positive Button Text.
     * @param clickListener     Positive Button onClick.
     */
    public void setPositiveButton(int text, View.OnClickListener clickListener) {
        setPositiveButton(getContext().getString(text), clickListener);
    }

    /**
     * Negative Button set.
     *
     * @param text              Negative Button Text.
     * @param clickListener     Negative Button onClick.
     */
    public void setNegativeButton(String text, View.OnClickListener clickListener) {
        Button button = (Button) findViewById(R.id.dialog_negative_button);
        button.setText(text);
        button.setOnClickListener(clickListener);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * Negative Button set.
     *
     * @param text              Negative Button Text.
     * @param clickListener     Negative Button onClick.
     */
    public void setNegativeButton(int text, View.OnClickListener clickListener) {
        setNegativeButton(getContext().getString(text), clickListener);
    }

    /**
     * Neutral Button set.
     *
     * @param text              Neutral Button Text.
     * @param clickListener     Neutral Button onClick.
     */
    public void setNeutralButton(String text, View.OnClickListener clickListener) {
        Button button = (Button) findViewById(R.id.dialog_neutral_button);
        button.setText(text);
        button.setOnClickListener(clickListener);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * Neutral Button set.
     *
     * @param text              Neutral Button Text.
     * @param clickListener     Neutral Button onClick.
     */
    public void setNeutralButton(int text, View.OnClickListener clickListener) {
        setNeutralButton(getContext().getString(text), clickListener);
    }

    /**
     * Set the dialog icon with the passed integer.
     *
     * @param context       View.
     * @param icon          Integer to be used as icon.
     */
    public void setIcon(Context context, int icon) {
        ImageView iconView = (ImageView) findViewById(R.id.dialog_icon);
        Drawable sv = ContextCompat.getDrawable(context, icon);
        iconView.setImageDrawable(sv);
    }

    /**
     * Set the dialog icon with the passed drawable.
     *
     * @param context       View.
     * @param d             drawable to be used as icon.
     */
    public void setDrawable(Context context, Drawable d) {
        ImageView iconView = (ImageView) findViewById(R.id.dialog_icon);
        iconView.setImageDrawable(d);
    }

    /**
     * Setup OK button and onClick listener to dismiss the dialog as default.
     */
    public void useDefaults() {
        // This keeps the positive button's current text and replaces its click listener with one
        // that only dismisses. Calling it after setPositiveButton discards that listener.
        Button button = (Button) findViewById(R.id.dialog_positive_button);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Click listener for single item click listener (OnItemClickListener).
     *
     * @param listener      Implements interface.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        // Positions refer to the rows the adapter currently shows, which may be filtered, not to
        // indexes in the list passed to the constructor.
        myListView.setOnItemClickListener(listener);
    }

    /**
     * Click listener for long item click listener (OnLongItemClickListener).
     *
     * @param listener      Implements interface.
     */
    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        myListView.setOnItemLongClickListener(listener);
    }

    /**
     * Set a new ListViewAdapter for the ListView.
     *
     * @param newListViewAdapter    Singel ListViewAdapter.
     */
    public void setListViewAdapter(final ArrayAdapter newListViewAdapter) {
        // Each call adds another watcher, and earlier ones stay attached, so the constructor's
        // adapter also keeps filtering on every keystroke. myListViewAdapter is not replaced, so
        // notifyDataSetChanged() and getFilteredList() still act on the constructor's adapter.
        filterText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                newListViewAdapter.getFilter().filter(s);
                if (s.length() > 0) {
                    clearSearchButton.setSelected(true);
                } else {
                    clearSearchButton.setSelected(false);
                }
                newListViewAdapter.notifyDataSetChanged();
            }
        });

        myListView.setAdapter(newListViewAdapter);
    }

    /**
     * Set a new ListViewAdapter for the ListView.
     *
     * @param newListViewAdapter    Singel ListViewAdapter.
     */
    public void setListViewAdapter(final CustomListViewAdapter newListViewAdapter) {
        // As with the ArrayAdapter overload, watchers accumulate. The new adapter becomes the one
        // that notifyDataSetChanged() and getFilteredList() act on.
        myListViewAdapter = newListViewAdapter;
        filterText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                newListViewAdapter.getFilter().filter(s);
                if (s.length() > 0) {
                    clearSearchButton.setSelected(true);
                } else {
                    clearSearchButton.setSelected(false);
                }
                newListViewAdapter.notifyDataSetChanged();
            }
        });

        myListView.setAdapter(newListViewAdapter);
    }

    /**
     * Notify ListView that ListViewAdaptor has data changed..
     */
    public void notifyDataSetChanged() {
        // This acts on the constructor's adapter, or on the last CustomListViewAdapter installed.
        myListViewAdapter.notifyDataSetChanged();
    }

    /**
     * Get contents of filter string.
     *
     * @return              String in filter text field.
     */
    public String getFilterTextString() {
        return filterText.getText().toString();
    }

    /**
     * GETTERS.
     */

    /**
     * Get positive button of dialog.
     *
     * @return Button for dialog.
     */
    public Button getPositiveButton() { return (Button) findViewById(R.id.dialog_positive_button); }

    /**
     * Get negative button of dialog.
     *
     * @return Button for dialog.
     */
    public Button getNegativeButton() { return (Button) findViewById(R.id.dialog_negative_button); }

    /**
     * Get neutral button of dialog.
     *
     * @return Button for dialog.
     */
    public Button getNeutralButton() { return (Button) findViewById(R.id.dialog_neutral_button); }

    /**
     * Get image button of search bar.
     *
     * @return Image Button.
     */
    public ImageButton getClearSearchButtonButton() {
        return clearSearchButton;
    }

    /**
     * Get search text field.
     *
     * @return EditText for filterText.
     */
    public EditText getFilterText() {
        return filterText;
    }

    /**
     * Get the ListView.
     *
     * @return ListView of the dialog.
     */
    public ListView getListView() {
        return myListView;
    }

    /**
     * Get ListViewAdapter.
     *
     * @return CustomListViewAdapter.
     */
    public CustomListViewAdapter getMyListViewAdapter() {
        return myListViewAdapter;
    }

    /**
     * Get the filtered ListViewItems from the ListViewAdaptor.
     *
     * @return      List<Objects> of the new filter set.
     */
    public List<Object> getFilteredList() {
        // The content depends on the last filter applied to the current CustomListViewAdapter.
        return myListViewAdapter.getFilteredItems();
    }

    /**
     * Get checked ListView items.
     *
     * @return SparseBoolean array of items checked.
     */
    public SparseBooleanArray getCheckedItems() {
        // Positions index the ListView's current rows. ListView returns null here when its choice
        // mode is none, so a choice mode must be set for checks to be tracked.
        return myListView.getCheckedItemPositions();
    }
}
