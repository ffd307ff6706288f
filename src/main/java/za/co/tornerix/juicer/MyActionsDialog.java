/*
 * Shows a title-less dialog with a title, a scrolling info text, an icon, optional action buttons
 * and, when built with data, a list backed by CustomListViewAdapterLemmon. Callers build it with
 * one of the constructors, fill it with setMessage and the set*Button methods, then show it;
 * setMessage also picks the icon from keywords in the message's first line. The list, its click
 * listeners and updateList work only for dialogs made with the data constructor.
 */
package za.co.tornerix.juicer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyActionsDialog extends Dialog
{

    private TextView titleTextView;
    private ListView myListView;
    /**
     * Set only by the list constructor; updateList forwards to it.
     */
    CustomListViewAdapterLemmon myListViewAdapter;

    /**
     * Builds without a title; setTitle can add one later because it looks the title view up again.
     */
    public MyActionsDialog(Context context)
    {
        super(context);

        // requestWindowFeature has to run before setContentView, which is why it comes first in
        // every constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.actions_dialog_view);
        TextView tv = (TextView) findViewById(R.id.dialog_info_text);
        // Lets the info text scroll within its view when the message is long.
        tv.setMovementMethod(new ScrollingMovementMethod());
    }

    public MyActionsDialog(Context context, String title)
    {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.actions_dialog_view);

        this.titleTextView = (TextView) findViewById(R.id.dialog_title);
        this.titleTextView.setText(title);

        TextView tv = (TextView) findViewById(R.id.dialog_info_text);
        tv.setMovementMethod(new ScrollingMovementMethod());

    }

    public MyActionsDialog(Context context, int title)
    {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.actions_dialog_view);

        this.titleTextView = (TextView) findViewById(R.id.dialog_title);
        this.titleTextView.setText(context.getString(title));

        TextView tv = (TextView) findViewById(R.id.dialog_info_text);
        tv.setMovementMethod(new ScrollingMovementMethod());

    }

    public MyActionsDialog(Context context, String title, List<Object> dataArray)
    {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.actions_dialog_view);

        this.titleTextView = (TextView) findViewById(R.id.dialog_title);
        this.titleTextView.setText(title);

        TextView tv = (TextView) findViewById(R.id.dialog_info_text);
        tv.setMovementMethod(new ScrollingMovementMethod());
        this.myListViewAdapter = new CustomListViewAdapterLemmon(context, R.layout.list_item_simple, dataArray);
        this.myListView = (ListView) findViewById(R.id.dialog_listview);
        try
        {
            // Non-string items are sorted in place by toString so the list reads alphabetically,
            // while Strings keep the given order. Only the first item's class is checked, and an
            // empty list makes get(0) throw, which is caught so an empty list is simply shown.
            if (!dataArray.get(0).getClass().equals(String.class))
            {
                Collections.sort(dataArray, new Comparator<Object>()
                {
                    @Override
                    public int compare(Object o1, Object o2)
                    {
                        return o1.toString().compareTo(o2.toString());
                    }
                });
            }
        }
        catch (IndexOutOfBoundsException e) {}
        // The list is sorted before the adapter is attached, so the first draw already shows the
        // sorted order.
        this.myListView.setAdapter(this.myListViewAdapter);
    }

    public void setTitle(String title)
    {
        this.titleTextView = (TextView) findViewById(R.id.dialog_title);
        this.titleTextView.setText(title);
    }

    public void setMessage(String message)
    {
        TextView tv = (TextView) findViewById(R.id.dialog_info_text);
        tv.setText(message);

        // The icon is chosen from the lowercased first line, with keywords checked in order and
        // the first match winning: e.g. Super Spaza matches spaza before super and gets the
        // shop-front icon. With no keyword the icon is left as it was, and a message without a
        // newline is checked whole.
        String lines[] = message.toLowerCase().split("\n");
        String firstLine=lines[0];

        if(firstLine.contains("restaurant")) this.setIcon(this.getContext(), R.drawable.ic_noun_restaurant);
        else if(firstLine.contains("spaza") || firstLine.contains("rette")) this.setIcon(this.getContext(), R.drawable.ic_noun_shop_front);
        else if(firstLine.contains("super")) this.setIcon(this.getContext(), R.drawable.ic_noun_shop_cart);
        else if(firstLine.contains("salon")) this.setIcon(this.getContext(), R.drawable.ic_noun_salon);
        else if(firstLine.contains("grocer")) this.setIcon(this.getContext(), R.drawable.ic_noun_basket);
        else if(firstLine.contains("distribut")) this.setIcon(this.getContext(), R.drawable.ic_noun_distributor);
        else if(firstLine.contains("wholesale") || firstLine.contains("cash")) this.setIcon(this.getContext(), R.drawable.ic_noun_wholesaler);
    }

    /**
     * Adds links only to text already set, so call it after setMessage; a later setMessage
     * replaces the linked text.
     */
    public void linkify()
    {
        TextView tv = (TextView) findViewById(R.id.dialog_info_text);
        Linkify.addLinks(tv, Linkify.PHONE_NUMBERS | Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
    }

    /**
     * type is a Linkify mask such as Linkify.WEB_URLS, or several combined with |.
     */
    public void linkify(int type)
    {
        TextView tv = (TextView) findViewById(R.id.dialog_info_text);
        Linkify.addLinks(tv, type);
    }

    /**
     * Each set*Button attaches the listener and makes its button visible; buttons never set keep
     * the visibility given by the layout.
     */
    public void setSurveyButton(View.OnClickListener listener)
    {
        LinearLayout button = (LinearLayout) findViewById(R.id.survey_button);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }

    public void setStockButton(View.OnClickListener listener)
    {
        LinearLayout button = (LinearLayout) findViewById(R.id.stock_button);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }

    public void setPhotoButton(View.OnClickListener listener)
    {
        LinearLayout button = (LinearLayout) findViewById(R.id.photo_button);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }

    public void setSalesButton(View.OnClickListener listener)
    {
        LinearLayout button = (LinearLayout) findViewById(R.id.sales_button);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }

    public void setOrderButton(View.OnClickListener listener)
    {
        LinearLayout button = (LinearLayout) findViewById(R.id.order_button);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }

    public void setShareButton(View.OnClickListener listener)
    {
        LinearLayout button = (LinearLayout) findViewById(R.id.share_shop_button);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }

    public void setNavigateButton(View.OnClickListener listener)
    {
        LinearLayout button = (LinearLayout) findViewById(R.id.navigate_button);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * GONE also removes the button's space until unhideNavigateButton shows it again.
     */
    public void hideNavigateButton()
    {
        LinearLayout button = (LinearLayout) findViewById(R.id.navigate_button);
        button.setVisibility(View.GONE);
    }

    public void unhideNavigateButton()
    {
        LinearLayout button = (LinearLayout) findViewById(R.id.navigate_button);
        button.setVisibility(View.VISIBLE);
    }

    public void setIcon(Context context, int pic)
    {
        ImageView iv = (ImageView) findViewById(R.id.dialog_icon);

        iv.setImageDrawable(ContextCompat.getDrawable(context, pic));
    }

    /**
     * Sets a ready drawable; the context argument is not used.
     */
    public void setDrawable(Context context, Drawable drawable)
    {
        ImageView iv = (ImageView) findViewById(R.id.dialog_icon);

        iv.setImageDrawable(drawable);
    }

    /**
     * Works only with the list constructor, the only one that sets myListView.
     */
    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener itemListener)
    {
        this.myListView.setOnItemLongClickListener(itemListener);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener itemListener)
    {
        this.myListView.setOnItemClickListener(itemListener);
    }

    /**
     * Works only with the list constructor; the products are handed straight to the adapter.
     */
    public void updateList(List<Product> productInfoList)
    {
        this.myListViewAdapter.updateList(productInfoList);
    }
}
