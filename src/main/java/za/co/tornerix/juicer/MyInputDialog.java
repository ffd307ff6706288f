/*
 * Collects typed text in a titleless dialog that holds a main auto-complete field, an optional
 * second field, an optional password and confirmation pair, and an on-screen numpad that starts
 * hidden. Each constructor inflates the same layout and finds the input views. showNumpad routes
 * the keys through onClick, which appends key labels, deletes, or clicks the positive button. The
 * getters read the fields, check that the text is numeric while the numpad is shown, and strip the
 * prefix and suffix set through setPrependString and setAppendString. Button handlers come from
 * the caller or from useDefaults, which no constructor calls, and setPositiveButton also wires the
 * numpad's enter key unless it shows ".".
 */
package za.co.tornerix.juicer;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class MyInputDialog extends Dialog implements View.OnClickListener {

/**
 * Hidden by every constructor; its visibility also switches the String getters into requiring
 * numeric text.
 */
private TableLayout numpadLayout;
private Button enterButton;
private Button backButton;

/**
 * Found and wired only in showNumpad; the label of each digit key is what onClick appends.
 */
private Button n0;
private Button n1;
private Button n2;
private Button n3;
private Button n4;
private Button n5;
private Button n6;
private Button n7;
private Button n8;
private Button n9;

    /**
     * Last values read by the getters; the positive handler from useDefaults also stores the
     * stripped main text here.
     */
    private String inputString = "";
    private String otherInputString = "";
    private AutoCompleteTextView messageTextView;
    private AutoCompleteTextView otherInputView;
    private TextView titleTextView;

    /**
     * Markers removed by the String getters; the length check skips stripping until a setter
     * supplies a non-empty value.
     */
    private String prependString = "";
    private String appendString = "";

    /**
     * Used for string lookups, auto-complete adapters and error toasts.
     */
    Context context;

    /**
     * Leaves titleTextView unset and the input without a hint; setTitle and setInputHint can
     * supply them later.
     */
    public MyInputDialog(Context context) {
        super(context);

        this.context = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.custom_dialog_numpad);

        numpadLayout = (TableLayout) findViewById(R.id.numpad_table_layout);
        numpadLayout.setVisibility(View.GONE);

        messageTextView = (AutoCompleteTextView) findViewById(R.id.dialog_input);
        otherInputView = (AutoCompleteTextView) findViewById(R.id.dialog_input_other);
    }

    /**
     * Resolves title and hint from resources; otherwise the same as the String constructor.
     */
    public MyInputDialog(Context context, int title, int hint) {
        super(context);

        this.context = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.custom_dialog_numpad);

        numpadLayout = (TableLayout) findViewById(R.id.numpad_table_layout);
        numpadLayout.setVisibility(View.GONE);

        titleTextView = (TextView) findViewById(R.id.dialog_title);
        titleTextView.setText(title);

        messageTextView = (AutoCompleteTextView) findViewById(R.id.dialog_input);
        messageTextView.setHint(hint);

        otherInputView = (AutoCompleteTextView) findViewById(R.id.dialog_input_other);
    }

    public MyInputDialog(Context context, String title, String hint) {
        super(context);

        this.context = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.custom_dialog_numpad);

        numpadLayout = (TableLayout) findViewById(R.id.numpad_table_layout);
        numpadLayout.setVisibility(View.GONE);

        titleTextView = (TextView) findViewById(R.id.dialog_title);
        titleTextView.setText(title);

        messageTextView = (AutoCompleteTextView) findViewById(R.id.dialog_input);
        messageTextView.setHint(hint);

        otherInputView = (AutoCompleteTextView) findViewById(R.id.dialog_input_other);
    }


    /**
     * Each key is routed to onClick, including enter, whose listener may replace one set earlier by
     * setPositiveButton.
     */
    public void showNumpad() {
        // The number input type affects the system keyboard only; the numpad keys append their
        // labels whatever the type.
        setInputType(InputType.TYPE_CLASS_NUMBER);
        numpadLayout.setVisibility(View.VISIBLE);
        n0 = (Button) findViewById(R.id.n0);
        n0.setOnClickListener(this);
        n1 = (Button) findViewById(R.id.n1);
        n1.setOnClickListener(this);
        n2 = (Button) findViewById(R.id.n2);
        n2.setOnClickListener(this);
        n3 = (Button) findViewById(R.id.n3);
        n3.setOnClickListener(this);
        n4 = (Button) findViewById(R.id.n4);
        n4.setOnClickListener(this);
        n5 = (Button) findViewById(R.id.n5);
        n5.setOnClickListener(this);
        n6 = (Button) findViewById(R.id.n6);
        n6.setOnClickListener(this);
        n7 = (Button) findViewById(R.id.n7);
        n7.setOnClickListener(this);
        n8 = (Button) findViewById(R.id.n8);
        n8.setOnClickListener(this);
        n9 = (Button) findViewById(R.id.n9);
        n9.setOnClickListener(this);
        backButton = (Button) findViewById(R.id.nBack);
        backButton.setOnClickListener(this);
        enterButton = (Button) findViewById(R.id.enter_button);
        enterButton.setOnClickListener(this);
    }
    /**
     * Relabels the enter key as ".", so pressing it fails onClick's enter check and falls through
     * to the append branch, typing a decimal point; setPositiveButton then leaves this key alone.
     */
    public void showNumpad(boolean numberWithDecimal) {
        setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
        numpadLayout.setVisibility(View.VISIBLE);
        n0 = (Button) findViewById(R.id.n0);
        n0.setOnClickListener(this);
        n1 = (Button) findViewById(R.id.n1);
        n1.setOnClickListener(this);
        n2 = (Button) findViewById(R.id.n2);
        n2.setOnClickListener(this);
        n3 = (Button) findViewById(R.id.n3);
        n3.setOnClickListener(this);
        n4 = (Button) findViewById(R.id.n4);
        n4.setOnClickListener(this);
        n5 = (Button) findViewById(R.id.n5);
        n5.setOnClickListener(this);
        n6 = (Button) findViewById(R.id.n6);
        n6.setOnClickListener(this);
        n7 = (Button) findViewById(R.id.n7);
        n7.setOnClickListener(this);
        n8 = (Button) findViewById(R.id.n8);
        n8.setOnClickListener(this);
        n9 = (Button) findViewById(R.id.n9);
        n9.setOnClickListener(this);
        backButton = (Button) findViewById(R.id.nBack);
        backButton.setOnClickListener(this);
        enterButton = (Button) findViewById(R.id.enter_button);
        enterButton.setText(".");
        enterButton.setOnClickListener(this);
    }

    /**
     * The transformation masks the typed characters.
     */
    public void passwordify() {
        messageTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        messageTextView.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    @Override
    public void onClick(View view) {
        // Any exception from key handling, such as casting a view that is not a Button, is shown
        // as a toast instead of propagating.
        try {
            // Sends a delete key press to the main field, removing the character before the cursor
            // as a backspace would.
            if (view.getId() == R.id.nBack) {
                messageTextView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            } else if (view.getId() == R.id.enter_button && enterButton.getText().toString().contentEquals(context.getString(R.string.enter_string))) {
                // Reached only while the enter key carries the enter_string label, so enter runs
                // whatever handler the positive button has.
                Button dialogButton = (Button) findViewById(R.id.dialog_positive_button);
                // callOnClick runs the listener directly without click feedback; older platforms
                // use performClick instead.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    dialogButton.callOnClick();
                } else {
                    dialogButton.performClick();
                }
            } else if (view.getId() != R.id.dialog_positive_button) {
                // Digit and "." keys append their label at the end of the text, not at the cursor
                // position.
                messageTextView.append(((Button) view).getText().toString());
            }
        } catch (Exception e) {
            Toast.makeText(context,"onClick:Exception:"+e.toString(),Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Looks up the title view each time, so it also works after the plain constructor.
     */
    public void setTitle(String title) {
        titleTextView = (TextView) findViewById(R.id.dialog_title);
        titleTextView.setText(title);
    }

    /**
     * Looks the title view up, as the plain constructor leaves titleTextView unset.
     */
    public String getTitle() {
        titleTextView = (TextView) findViewById(R.id.dialog_title);
        return titleTextView.getText().toString();
    }

    public String getTitleString() {
        titleTextView = (TextView) findViewById(R.id.dialog_title);
        return titleTextView.getText().toString();
    }

    public void setInputHint(String hint) {
        messageTextView = (AutoCompleteTextView) findViewById(R.id.dialog_input);
        messageTextView.setHint(hint);
    }

    /**
     * Suggestions come from the given list and appear after one typed character; each call
     * installs a new adapter over the old one.
     */
    public void setAutoCompleteHints(List<String> autoCompleteHints) {

        messageTextView = (AutoCompleteTextView) findViewById(R.id.dialog_input);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                (context,android.R.layout.select_dialog_item,autoCompleteHints);

        messageTextView.setThreshold(1);//will start working from first character
        messageTextView.setAdapter(adapter);//setting the adapter data into the AutoCompleteTextView
    }

    /**
     * showNumpad calls this with a numeric type; a later call replaces that type.
     */
    public void setInputType(int type) {

        messageTextView = (AutoCompleteTextView) findViewById(R.id.dialog_input);

        messageTextView.setInputType(type);
    }

    /**
     * The second field is cleared only while visible, so text in a hidden second field is kept.
     */
    public void clearInput() {
        messageTextView = (AutoCompleteTextView) findViewById(R.id.dialog_input);
        messageTextView.setText("");

        otherInputView = (AutoCompleteTextView) findViewById(R.id.dialog_input_other);
        if (otherInputView.getVisibility() == View.VISIBLE) {
            otherInputView.setText("");
        }
    }

    /**
     * Each setOther method and clearOtherInput also make the second field visible.
     */
    public void setOtherInputHint(String hint) {
        otherInputView = (AutoCompleteTextView) findViewById(R.id.dialog_input_other);
        otherInputView.setVisibility(View.VISIBLE);
        otherInputView.setHint(hint);
    }

    public void setOtherAutoCompleteHints(List<String> autoCompleteHints) {

        otherInputView = (AutoCompleteTextView) findViewById(R.id.dialog_input_other);
        otherInputView.setVisibility(View.VISIBLE);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                (context,android.R.layout.select_dialog_item,autoCompleteHints);

        otherInputView.setThreshold(1);//will start working from first character
        otherInputView.setAdapter(adapter);//setting the adapter data into the AutoCompleteTextView
    }

    public void setOtherInputType(int type) {

        otherInputView = (AutoCompleteTextView) findViewById(R.id.dialog_input_other);
        otherInputView.setVisibility(View.VISIBLE);
        otherInputView.setInputType(type);
    }

    public void clearOtherInput() {
        otherInputView = (AutoCompleteTextView) findViewById(R.id.dialog_input_other);
        otherInputView.setVisibility(View.VISIBLE);
        otherInputView.setText("");
    }

    /**
     * The argument is applied as a packed color value and is not resolved as a resource.
     */
    public void setBackgroundColor(int colorResource) {
        LinearLayout parentLayout = (LinearLayout) findViewById(R.id.dialog_parent_layout);
        parentLayout.setBackgroundColor(colorResource);
    }

    public EditText getMessageTextView() {
        return messageTextView;
    }
    /**
     * With the numpad visible, raw text that does not parse as a double yields "". This check runs
     * before the prefix and suffix are stripped. The prefix strip keeps what follows its first
     * occurrence: prepend "R", "R12" gives "12". The suffix step keeps text up to its last
     * occurrence: append "kg", "5kg x" gives "5". Text without them is kept whole. Newlines are
     * removed last.
     */
    public String getInputString() {

        inputString = messageTextView.getText().toString();

        // A lone "." or an empty field also fails to parse, so they return "", and so does
        // prefixed text such as "R12", because this check runs before stripping.
        if(numpadLayout.getVisibility() == View.VISIBLE) {
            try {
                Double.parseDouble(inputString);
            }catch (NumberFormatException e) {
                return "";
            }
        }

        if(prependString.length() > 0 && inputString.contains(prependString)) {
            inputString = inputString.substring(inputString.indexOf(prependString)+prependString.length());
        }
        if(appendString.length() > 0 && inputString.contains(appendString)) {
            inputString = inputString.substring(0,inputString.lastIndexOf(appendString));
        }

        return inputString.replace("\n","");
    }

    /**
     * Turns commas into dots, removes every R or r and trims before parsing, so "R 12,50" becomes
     * "12.50" and returns 12.5. Empty or other unparseable text throws NumberFormatException, and
     * the prefix and suffix settings are not applied.
     */
    public double getInputDouble() {
        inputString = messageTextView.getText().toString().replace(",",".").replaceAll("[Rr]","").trim();
        return Double.parseDouble(inputString);
    }
    /**
     * Uses the same cleanup, so "12,5" becomes "12.5", which parseInt rejects with
     * NumberFormatException.
     */
    public int getInputInt() {
        inputString = messageTextView.getText().toString().replace(",",".").replaceAll("[Rr]","").trim();
        return Integer.parseInt(inputString);
    }

    public EditText getOtherMessageTextView() {
        return otherInputView;
    }
    /**
     * Mirrors getInputString for the second field; the numeric check follows the numpad's
     * visibility even though numpad keys type only into the main field.
     */
    public String getOtherInputString() {

        otherInputString = otherInputView.getText().toString();
        if(numpadLayout.getVisibility() == View.VISIBLE) {
            try {
                Double.parseDouble(otherInputString);
            }catch (NumberFormatException e) {
                return "";
            }
        }
        if(prependString.length() > 0 && otherInputString.contains(prependString)) {
            otherInputString = otherInputString.substring(otherInputString.indexOf(prependString)+prependString.length());
        }
        if(appendString.length() > 0 && otherInputString.contains(appendString)) {
            otherInputString = otherInputString.substring(0,otherInputString.lastIndexOf(appendString));
        }

        return otherInputString.replace("\n","");
    }

    public double getOtherInputDouble() {
        otherInputString = otherInputView.getText().toString().replace(",",".").replaceAll("[Rr]","").trim();
        return Double.parseDouble(otherInputString);
    }
    public int getOtherInputInt() {
        otherInputString = otherInputView.getText().toString().replace(",",".").replaceAll("[Rr]","").trim();
        return Integer.parseInt(otherInputString);
    }

    /**
     * getPassString reads both fields whether or not this was called.
     */
    public void showPasswordFields() {
        EditText passField = (EditText) findViewById(R.id.dialog_input_pass);
        passField.setVisibility(View.VISIBLE);
        EditText passConfField = (EditText) findViewById(R.id.dialog_input_pass_conf);
        passConfField.setVisibility(View.VISIBLE);

    }

    public void clearPasswordFields() {
        EditText passField = (EditText) findViewById(R.id.dialog_input_pass);
        passField.setText("");
        EditText passConfField = (EditText) findViewById(R.id.dialog_input_pass_conf);
        passConfField.setText("");

    }

    /**
     * Compares the two fields after removing newlines and returns the first on a match, otherwise
     * null; two empty fields count as a match and return an empty string.
     */
    public String getPassString() {
        EditText passField = (EditText) findViewById(R.id.dialog_input_pass);
        String firstPass = passField.getText().toString().replace("\n","");

        EditText passConfField = (EditText) findViewById(R.id.dialog_input_pass_conf);
        String secondPass = passConfField.getText().toString().replace("\n","");

        if(firstPass.contentEquals(secondPass)) {
            return firstPass;
        } else {
            return null;
        }
    }


    /**
     * Also hands this listener to the numpad's enter key unless it shows ".", so enter then calls
     * the handler directly instead of going through onClick; calling showNumpad afterwards routes
     * enter back through onClick.
     */
    public void setPositiveButton(String title, final android.view.View.OnClickListener clickListener) {
        Button dialogButton = (Button) findViewById(R.id.dialog_positive_button);
        dialogButton.setText(title);
        dialogButton.setOnClickListener(clickListener);
        dialogButton.setVisibility(View.VISIBLE);

        enterButton = (Button) findViewById(R.id.enter_button);
        if(!enterButton.getText().toString().contentEquals(".")) {
            enterButton.setOnClickListener(clickListener);
        }

    }
    public void setPositiveButton(int title, final android.view.View.OnClickListener clickListener) {
        setPositiveButton(getContext().getString(title),clickListener);
    }
    /**
     * GONE takes the button out of the layout, so the other buttons take its space.
     */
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

    public void hideNeutralButton() {
        Button dialogButton = (Button) findViewById(R.id.dialog_neutral_button);
        dialogButton.setVisibility(View.GONE);
    }


    /**
     * A fourth button slot, shown and wired the same way as the others.
     */
    public void setExtraButton(String title,final android.view.View.OnClickListener clickListener) {
        Button dialogButton = (Button) findViewById(R.id.dialog_extra_button);
        dialogButton.setText(title);
        dialogButton.setOnClickListener(clickListener);
        dialogButton.setVisibility(View.VISIBLE);
    }
    public void setExtraButton(int title,final android.view.View.OnClickListener clickListener) {
        setExtraButton(getContext().getString(title),clickListener);
    }
    public void hideExtraButton() {
        Button dialogButton = (Button) findViewById(R.id.dialog_extra_button);
        dialogButton.setVisibility(View.GONE);
    }

    public void setIcon(Context context, int resourceId) {
        ((ImageView) findViewById(R.id.dialog_icon)).setImageDrawable(ContextCompat.getDrawable(context,resourceId));
    }


    /**
     * Only the String getters use the prefix, stripping everything up to its first occurrence; the
     * numeric getters ignore it.
     */
    void setPrependString(String prependString) {
        this.prependString = prependString;
    }

    void setAppendString(String appendString) {
        this.appendString = appendString;
    }

    /**
     * Shows the positive and negative buttons and replaces any listeners set on them earlier; the
     * numpad's enter key is not rewired here.
     */
    public void useDefaults() {

        Button dialogButton = (Button) findViewById(R.id.dialog_positive_button);
        dialogButton.setVisibility(View.VISIBLE);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reading through getInputString applies the numeric check and stripping, so
                // rejected numpad text stores "".
                inputString = getInputString();
                dismiss();
            }
        });

        dialogButton = (Button) findViewById(R.id.dialog_negative_button);
        dialogButton.setVisibility(View.VISIBLE);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }
}
