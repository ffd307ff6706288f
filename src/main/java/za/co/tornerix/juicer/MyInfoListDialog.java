/*
 * Shows a list of objects in a titleless dialog with a search box that filters the list as the
 * user types, plus an optional title, message, icon and up to three buttons. Both constructors
 * inflate the same layout, wire the clear button and the search watcher, may sort the caller's
 * list by toString(), attach a CustomListViewAdapter to the ListView and end with useDefaults().
 * As a result, the positive button starts visible and dismissing until setPositiveButton replaces
 * it. The search watcher and notifyDataSetChanged share the myListViewAdapter field, and the clear
 * button's selected state tracks whether the search text is non-empty.
 */
package za.co.tornerix.juicer;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyInfoListDialog extends Dialog {


    private ListView myListView;

    private EditText filterText;
    private ImageButton clearSearchButton;

    /**
     * Set in both constructors and read by the search watcher on each keystroke, so it must be
     * assigned before any text reaches the search box; setListViewAdapter does not replace it.
     */
    ArrayAdapter myListViewAdapter;


    /**
     * Builds the adapter from the caller's list before any sorting, so the later in-place sort
     * reorders that same list object after the adapter was made; only the first element's class
     * decides whether sorting runs.
     */
    public MyInfoListDialog(Context context, final List<Object> listDumpList) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.custom_dialog_info_list_dialog);

        clearSearchButton = (ImageButton) findViewById(R.id.dialog_search_button);
        // Emptying the text fires onTextChanged with a zero-length sequence, which resets the
        // filter; the explicit setSelected(false) matches what the watcher does.
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterText.setText("");
                clearSearchButton.setSelected(false);
            }
        });

        myListViewAdapter = new CustomListViewAdapter(context, R.layout.list_item_simple, listDumpList);
        filterText = (EditText) findViewById(R.id.dialog_search_text);

        filterText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                // Filters with the whole current text on every change, so typing "ab" filters by
                // "a" and then by "ab"; the clear button shows as selected only while text exists.
                myListViewAdapter.getFilter().filter(charSequence);

                if(charSequence.length()>0) {
                    clearSearchButton.setSelected(true);
                } else {
                    clearSearchButton.setSelected(false);
                }
                myListViewAdapter.notifyDataSetChanged();
            }

            public void afterTextChanged(Editable editable) {

            }
        });

        // Asks the input method to hide the keyboard only if it was shown implicitly; a
        // NullPointerException from the lookup or the call is logged and construction continues.
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(filterText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }catch (NullPointerException e) {
            Log.d("myLogsUbiq","MyLiistDialog:Error:"+e);
        }

        myListView = (ListView) findViewById(R.id.dialog_listview);

        // An empty list makes get(0) throw IndexOutOfBoundsException, which is caught so no sort
        // happens; a list whose first element is a String is left unsorted even if later elements
        // are not Strings.
        try {
            // plain strings keep their order, other objects are sorted by their text
            if(!listDumpList.get(0).getClass().equals(String.class)) {
                Collections.sort(listDumpList, new Comparator<Object>() {
                    @Override
                    public int compare(Object o, Object t1) {
                        // Uses String.compareTo, which is case-sensitive, so "Zed" sorts before
                        // "apple".
                        return o.toString().compareTo(t1.toString());
                    }
                });
            }
        }catch (IndexOutOfBoundsException e) {
        }

        myListView.setAdapter(myListViewAdapter);

        useDefaults();

    }

    /**
     * Same setup as the other constructor, except that the flag decides sorting and the adapter is
     * built after the sort; an empty list sorts here without error.
     */
    public MyInfoListDialog(Context context, List<Object> listDumpList, boolean sort) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.custom_dialog_info_list_dialog);

        clearSearchButton = (ImageButton) findViewById(R.id.dialog_search_button);
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterText.setText("");
                clearSearchButton.setSelected(false);
            }
        });
        filterText = (EditText) findViewById(R.id.dialog_search_text);

        filterText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                myListViewAdapter.getFilter().filter(charSequence);
                if(charSequence.length()>0) {
                    clearSearchButton.setSelected(true);
                } else {
                    clearSearchButton.setSelected(false);
                }
                myListViewAdapter.notifyDataSetChanged();
            }

            public void afterTextChanged(Editable editable) {

            }
        });

        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(filterText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }catch (NullPointerException e) {
            Log.d("myLogsUbiq","MyInfoListDialog:scannerEventUSB:NullError");
        }

        myListView = (ListView) findViewById(R.id.dialog_listview);

        if(sort) {
            Collections.sort(listDumpList, new Comparator<Object>() {
                @Override
                public int compare(Object o, Object t1) {
                    return o.toString().compareTo(t1.toString());
                }
            });
        }

        // Assigned only after the watcher was registered; the watcher reads the field when it
        // runs, so text typed after construction finds it set.
        myListViewAdapter = new CustomListViewAdapter(context,R.layout.list_item_simple,listDumpList);
        myListView.setAdapter(myListViewAdapter);

        useDefaults();

    }

    /**
     * Invalidates the root layout so it redraws with the title, message or button changes made
     * before showing.
     */
    @Override
    public void show() {
        LinearLayout parentLayout = (LinearLayout) findViewById(R.id.parent_layout);
        parentLayout.invalidate();
        super.show();
    }

    /**
     * Declared with a String parameter, so it overloads Dialog's setTitle(CharSequence) and String
     * arguments reach the layout's own title view, since the window title was removed.
     */
    public void setTitle(String title) {
        TextView titleTextView = (TextView) findViewById(R.id.dialog_title);
        titleTextView.setText(title);
    }
    @Override
    public void setTitle(int title) {
        TextView titleTextView = (TextView) findViewById(R.id.dialog_title);
        titleTextView.setText(title);
    }

    public void setMessage(String message) {
        ((TextView) findViewById(R.id.dialog_info_text)).setText(message);
    }
    public void setMessage(int message) {
        ((TextView) findViewById(R.id.dialog_info_text)).setText(message);
    }

    /**
     * Turns URLs, email addresses, phone numbers and map addresses in the current message text
     * into links, so call it after setMessage.
     */
    public void linkify() {
        TextView text = (TextView) findViewById(R.id.dialog_info_text);
        Linkify.addLinks(text, Linkify.ALL);
    }
    public void linkify(int mask) {
        TextView text = (TextView) findViewById(R.id.dialog_info_text);
        Linkify.addLinks(text, mask);
    }

    public void setSearchHint(String hint) {
        TextView search = (TextView) findViewById(R.id.dialog_search_text);
        search.setHint(hint);
    }

    public void setAlignment(int alignment) {
        ((TextView) findViewById(R.id.dialog_info_text)).setGravity(alignment);
    }

    /**
     * Replaces the dismiss listener that useDefaults installed and makes the button visible.
     */
    public void setPositiveButton(String title, final android.view.View.OnClickListener clickListener) {
        Button dialogButton = (Button) findViewById(R.id.dialog_positive_button);
        dialogButton.setText(title);
        dialogButton.setOnClickListener(clickListener);
        dialogButton.setVisibility(View.VISIBLE);

    }
    public void setPositiveButton(int title, final android.view.View.OnClickListener clickListener) {
        setPositiveButton(getContext().getString(title),clickListener);
    }
    public void hidePositiveButton() {
        Button dialogButton = (Button) findViewById(R.id.dialog_positive_button);
        dialogButton.setVisibility(View.GONE);
    }


    public void setNegativeButton(String title,final android.view.View.OnClickListener clickListener) {
        Button dialogButton = (Button) findViewById(R.id.dialog_negative_button);
        dialogButton.setText(title);
        dialogButton.setOnClickListener(clickListener);
        dialogButton.setVisibility(View.VISIBLE);

    }
    public void setNegativeButton(int title, final android.view.View.OnClickListener clickListener) {
        setNegativeButton(getContext().getString(title),clickListener);
    }
    public void hideNegativeButton() {
        Button dialogButton = (Button) findViewById(R.id.dialog_negative_button);
        dialogButton.setVisibility(View.GONE);
    }


    public void setNeutralButton(String title,final android.view.View.OnClickListener clickListener) {
        Button dialogButton = (Button) findViewById(R.id.dialog_neutral_button);
        dialogButton.setText(title);
        dialogButton.setOnClickListener(clickListener);
        dialogButton.setVisibility(View.VISIBLE);

    }
    public void setNeutralButton(int title,final android.view.View.OnClickListener clickListener) {
        setNeutralButton(getContext().getString(title),clickListener);
    }


    public void setIcon(Context context, int resourceId) {
        ((ImageView) findViewById(R.id.dialog_icon)).setImageDrawable(ContextCompat.getDrawable(context,resourceId));
    }


    /**
     * Both constructors call this, so by default the positive button is visible and only
     * dismisses; a later setPositiveButton overrides it, and calling this afterwards restores
     * dismissing.
     */
    public void useDefaults() {
        Button okButton = (Button) findViewById(R.id.dialog_positive_button);
        okButton.setVisibility(View.VISIBLE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        myListView.setOnItemClickListener(listener);
    }
    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        myListView.setOnItemLongClickListener(listener);
    }
    /**
     * Adds a watcher for the new adapter while the constructor's watcher stays attached, so each
     * keystroke filters both adapters; myListViewAdapter still points at the old adapter, which
     * notifyDataSetChanged and getMyListViewAdapter use.
     */
    public void setListViewAdapter(final ArrayAdapter newListViewAdapter) {

        filterText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                newListViewAdapter.getFilter().filter(charSequence);

                if(charSequence.length()>0) {
                    clearSearchButton.setSelected(true);
                } else {
                    clearSearchButton.setSelected(false);
                }
                newListViewAdapter.notifyDataSetChanged();
            }

            public void afterTextChanged(Editable editable) {

            }
        });

        myListView.setAdapter(newListViewAdapter);
    }

    /**
     * Turning off item focus lets a tap reach the list row instead of a focusable child, so the
     * tap toggles that row's check.
     */
    public void setMultiSelection() {
        myListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        myListView.setItemsCanFocus(false);
    }

    /**
     * Clearing the search text first makes the watcher reset the filter, so the refreshed list
     * shows every item rather than the last filtered subset.
     */
    public void notifyDataSetChanged() {
        filterText.setText("");
        clearSearchButton.setSelected(false);
        myListViewAdapter.notifyDataSetChanged();
    }

    public ListView getListView() {
        return myListView;
    }


    public ArrayAdapter getMyListViewAdapter() {
        return myListViewAdapter;
    }

    /**
     * True values mark checked list positions; ListView returns null when the choice mode is none.
     */
    public SparseBooleanArray getCheckedItems() {
        return myListView.getCheckedItemPositions();
    }
}
