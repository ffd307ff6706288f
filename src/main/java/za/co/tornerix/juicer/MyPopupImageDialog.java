package za.co.tornerix.juicer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Specialist Case Image Dialog Class.
 *
 * Custom horizontal image popup panel design.
 */
public class MyPopupImageDialog extends Dialog {

    private ImageView imageView;
    private TextView titleTextView;

    /**
     * Init nav click panel.
     *
     * @param context           View.
     */
    public MyPopupImageDialog(Context context) {

        super(context);
        // requestWindowFeature must come before setContentView, since feature requests are
        // rejected once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_image_dialog_view);

        // This constructor leaves titleTextView and imageView unset. Every setter looks its view
        // up by id, so the setters still work afterwards.
        useDefaults(); //set defaults
    }

    /**
     * Init nav click panel.
     *
     * @param context           View.
     * @param title             Panel title.
     */
    public MyPopupImageDialog(Context context, String title) {

        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_image_dialog_view);

        titleTextView = findViewById(R.id.dialog_title);
        titleTextView.setText(title);

        imageView = findViewById(R.id.nav_bar_icon);

        useDefaults(); //set defaults
    }

    /**
     * Init nav click panel.
     *
     * @param context           View.
     * @param title             Panel title.
     * @param image             Icon drawable of dialog.
     */
    public MyPopupImageDialog(Context context, int title, Drawable image) {

        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_image_dialog_view);

        titleTextView = findViewById(R.id.dialog_title);
        // The title id is resolved with getString, which throws Resources.NotFoundException when
        // the id is not a string resource.
        titleTextView.setText(context.getString(title));

        imageView = findViewById(R.id.nav_bar_icon);
        imageView.setImageDrawable(image);

        useDefaults(); //set defaults
    }

    /**
     * Init nav click panel.
     *
     * @param context           View.
     * @param title             Panel title.
     * @param image             Icon drawable of dialog.
     */
    public MyPopupImageDialog(Context context, String title, Drawable image) {

        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_image_dialog_view);

        titleTextView = findViewById(R.id.dialog_title);
        titleTextView.setText(title);

        imageView = findViewById(R.id.nav_bar_icon);
        imageView.setImageDrawable(image);

        useDefaults(); //set defaults
    }

    /**
     * Init nav click panel.
     *
     * @param context           View.
     * @param title             Panel title.
     * @param image             Icon integer of dialog.
     */
    public MyPopupImageDialog(Context context, String title, int image) {

        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_image_dialog_view);

        titleTextView = findViewById(R.id.dialog_title);
        titleTextView.setText(title);

        imageView = findViewById(R.id.nav_bar_icon);
        // The image id is resolved against context, and an unknown drawable id throws
        // Resources.NotFoundException.
        imageView.setImageDrawable(ContextCompat.getDrawable(context, image));

        useDefaults(); //set defaults
    }

    /**
     * Init nav click panel.
     *
     * @param context           View.
     * @param title             Panel title.
     * @param image             Icon bitmap of dialog.
     */
    public MyPopupImageDialog(Context context, int title, Bitmap image) {

        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_image_dialog_view);

        titleTextView = findViewById(R.id.dialog_title);
        titleTextView.setText(context.getString(title));

        imageView = findViewById(R.id.nav_bar_icon);
        imageView.setImageBitmap(image);

        useDefaults(); //set defaults
    }

    /**
     * Init nav click panel.
     *
     * @param context           View.
     * @param title             Panel title.
     * @param image             Icon integer of dialog.
     */
    public MyPopupImageDialog(Context context, int title, int image) {

        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_image_dialog_view);

        titleTextView = findViewById(R.id.dialog_title);
        titleTextView.setText(context.getString(title));

        imageView = findViewById(R.id.nav_bar_icon);
        imageView.setImageDrawable(ContextCompat.getDrawable(context, image));

        useDefaults(); //set defaults
    }

    /**
     * Init nav click panel.
     *
     * @param context           View.
     * @param title             Panel title.
     * @param image             Icon bitmap of dialog.
     */
    public MyPopupImageDialog(Context context, String title, Bitmap image) {

        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_image_dialog_view);

        titleTextView = findViewById(R.id.dialog_title);
        titleTextView.setText(title);

        imageView = findViewById(R.id.nav_bar_icon);
        imageView.setImageBitmap(image);

        useDefaults(); //set defaults
    }

    /**
     * Set nav panel title.
     *
     * @param title             Panel title.
     */
    public void setTitle(String title) {
        titleTextView = findViewById(R.id.dialog_title);
        titleTextView.setText(title);
    }

    /**
     * Set nav panel icon.
     *
     * @param image             Icon drawable of dialog.
     */
    public void setImageView(Drawable image) {
        // nav_bar_icon is the panel image. It is a separate view from dialog_icon, which setIcon
        // changes.
        imageView = findViewById(R.id.nav_bar_icon);
        imageView.setImageDrawable(image);
    }

    /**
     * Set nav panel icon.
     *
     * @param image             Icon bitmap of dialog.
     */
    public void setImageView(Bitmap image) {
        imageView = findViewById(R.id.nav_bar_icon);
        imageView.setImageBitmap(image);
    }

    /**
     * onClick.
     *
     * @param clickListener     Panel onClick.
     */
    public void setImageClickListener(View.OnClickListener clickListener) {
        // The listener goes on the panel image only. Clicking the image does not close the dialog
        // unless the listener calls dismiss().
        imageView = findViewById(R.id.nav_bar_icon);
        imageView.setOnClickListener(clickListener);
    }

    /**
     * Returns the view.
     *
     * @return View.
     */
    public ImageView getImageView(int index) {
        // The view is looked up by id on each call, so it is returned even after the constructor
        // that never stores imageView.
        return findViewById(R.id.nav_bar_icon);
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
        Button button = findViewById(R.id.dialog_negative_button);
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
        Button button = findViewById(R.id.dialog_neutral_button);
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
     * Set the dialog icon.
     *
     * @param context           View.
     * @param icon              Integer of icon asset.
     */
    public void setIcon(Context context, int icon) {
        // This changes dialog_icon, not the nav_bar_icon image set by the constructors or
        // setImageView. An unknown drawable id throws Resources.NotFoundException.
        ImageView iconView = findViewById(R.id.dialog_icon);
        Drawable sv = ContextCompat.getDrawable(context, icon);
        iconView.setImageDrawable(sv);
    }

    /**
     * Setup OK button and onClick listener to dismiss the dialog as default.
     */
    public void useDefaults() {
        // This runs at the end of every constructor, so the positive button starts visible and
        // closes the dialog until setPositiveButton replaces the listener.
        Button btn = findViewById(R.id.dialog_positive_button);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
