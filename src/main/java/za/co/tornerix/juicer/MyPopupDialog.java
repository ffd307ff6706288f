package za.co.tornerix.juicer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Specialist Case Popup Dialog Class.
 *
 * Custom popup design.
 */
public class MyPopupDialog extends Dialog {

    private TextView titleTextView;
    private TextView messageTextView;

    /**
     * Set up custom popup GUI.
     *
     * @param context       View.
     */
    public MyPopupDialog(Context context) {

        // requestWindowFeature must come before setContentView. With the window title off, the
        // layout's own title view is used.
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_view);

        // This constructor leaves titleTextView unset. setTitle looks the view up itself, so it
        // works after any constructor.
        messageTextView = findViewById(R.id.dialog_info_text);

        // This shows the positive button with a dismiss-only listener. A later setPositiveButton
        // replaces that listener.
        useDefaults(); //set defaults
    }

    /**
     * Set up custom popup GUI
     *
     * @param context       View.
     * @param title         Title of dialog.
     * @param message       Message string of dialog.
     */
    public MyPopupDialog(Context context, String title, String message) {

        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_view);

        titleTextView = findViewById(R.id.dialog_title);
        titleTextView.setText(title);

        messageTextView = findViewById(R.id.dialog_info_text);
        messageTextView.setText(message);

        useDefaults(); //set defaults
    }

    /**
     * Set up custom popup GUI with string resources.
     *
     * @param context       View.
     * @param title         Title of dialog.
     * @param message       Message string resource of dialog.
     */
    public MyPopupDialog(Context context, int title, int message) {

        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_view);

        titleTextView = findViewById(R.id.dialog_title);
        titleTextView.setText(context.getString(title));

        messageTextView = findViewById(R.id.dialog_info_text);
        messageTextView.setText(context.getString(message));

        useDefaults();
    }

    /**
     * Align text to left of view
     */
    public void alignLeft() {
        // Every constructor sets messageTextView, so alignment works whichever constructor ran.
        // Gravity.LEFT is absolute and is not mirrored for right-to-left layouts.
        messageTextView.setGravity(Gravity.LEFT);
    }

    /**
     * Align text to right of view,
     */
    public void alignRight() {
        messageTextView.setGravity(Gravity.RIGHT);
    }

    /**
     * Set title of the popup.
     *
     * @param title         Title of dialog.
     */
    public void setTitle(String title) {
        titleTextView = findViewById(R.id.dialog_title);
        titleTextView.setText(title);
    }

    /**
     * Set the message/body of the popup.
     *
     * @param message       Message string of dialog.
     */
    public void setMessage(String message) {
        messageTextView = findViewById(R.id.dialog_info_text);
        messageTextView.setText(message);
    }

    /**
     * Find the common links of the panel text.
     * i.e. URLs, emails, phone numbers.
     * -----
     * WEB_URLS = 1;
     * EMAIL_ADDRESSES = 2;
     * PHONE_NUMBERS = 4;
     * MAP_ADDRESSES = 8;
     * ALL = 15;
     */
    public void linkify() {
        // Linkify scans only the text present now. A later setMessage replaces the text and its
        // links, so call this after the final message is set.
        TextView messageText = findViewById(R.id.dialog_info_text);
        Linkify.addLinks(messageText, Linkify.ALL);
    }

    /**
     * Find the chosen links of the panel text.
     * i.e. URLs, emails, phone numbers.
     * -----
     * WEB_URLS = 1;
     * EMAIL_ADDRESSES = 2;
     * PHONE_NUMBERS = 4;
     * MAP_ADDRESSES = 8;
     * ALL = 15;
     *
     * @param mask      The required Linkify selection.
     */
    public void linkify(int mask) {
        // Combine Linkify flags with bitwise OR, for example Linkify.WEB_URLS |
        // Linkify.EMAIL_ADDRESSES. A mask of 0 adds no links.
        TextView messageText = findViewById(R.id.dialog_info_text);
        Linkify.addLinks(messageText, mask);
    }

    /**
     * Positive Button set.
     *
     * @param text              Positive Button Text.
     * @param clickListener     Positive Button onClick.
     */
    public void setPositiveButton(String text, View.OnClickListener clickListener) {
        // This replaces the dismiss-only listener from useDefaults, so the new listener must call
        // dismiss() itself if the dialog should close.
        Button button = findViewById(R.id.dialog_positive_button);
        button.setText(text);
        button.setOnClickListener(clickListener);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * Positive Button set with string resources.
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
        Button button = findViewById(R.id.dialog_negative_button);
        button.setText(text);
        button.setOnClickListener(clickListener);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * Negative Button set with string resources.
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
        Button button = findViewById(R.id.dialog_neutral_button);
        button.setText(text);
        button.setOnClickListener(clickListener);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * Neutral Button set with string resources.
     *
     * @param text              Neutral Button Text.
     * @param clickListener     Neutral Button onClick.
     */
    public void setNeutralButton(int text, View.OnClickListener clickListener) {
        setNeutralButton(getContext().getString(text), clickListener);
    }

    /**
     * Extra Button set.
     *
     * @param text              Extra Button Text.
     * @param clickListener     Extra Button onClick.
     */
    public void setExtraButton(String text, View.OnClickListener clickListener) {
        // Like the other buttons, the extra button is made visible here when its text and listener
        // are set.
        Button button = findViewById(R.id.dialog_extra_button);
        button.setText(text);
        button.setOnClickListener(clickListener);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * Extra Button set with string resources.
     *
     * @param text              Extra Button Text.
     * @param clickListener     Extra Button onClick.
     */
    public void setExtraButton(int text, View.OnClickListener clickListener) {
        setExtraButton(getContext().getString(text), clickListener);
    }

    /**
     * Set the dialog icon with the passed integer.
     *
     * @param context       View.
     * @param icon          Integer to be used as icon.
     */
    public void setIcon(Context context, int icon) {
        ImageView iconView = findViewById(R.id.dialog_icon);
        // ContextCompat.getDrawable throws Resources.NotFoundException when icon is not a drawable
        // resource id.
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
        ImageView iconView = findViewById(R.id.dialog_icon);
        iconView.setImageDrawable(d);
    }

    /**
     * Setup OK button and onClick listener to dismiss the dialog as default.
     */
    public void useDefaults() {
        // Calling this again after setPositiveButton keeps that button text but swaps its listener
        // back to a plain dismiss.
        Button btn = findViewById(R.id.dialog_positive_button);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
