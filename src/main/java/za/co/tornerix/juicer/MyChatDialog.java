/*
 * Shows a chat dialog: a list of messages drawn by CustomChatListViewAdapter with a highlight
 * string, plus an input field and a send button. The caller sets the send listener, reads the
 * typed text with getMessageText, clears it with clearText, and replaces the shown messages with
 * updateMessages.
 */
package za.co.tornerix.juicer;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class MyChatDialog extends Dialog
{

    private ListView myListView;
    private ArrayAdapter myListViewAdapter;
    private EditText messageEditText;
    private ImageButton sendMessageButton;
    /**
     * Kept so updateMessages can build new adapters with the same highlight.
     */
    private String highLight;
    private Context context;

    public MyChatDialog(Context context, List<Object> inputStringList, String highLight)
    {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.custom_dialog_chat_view);
        this.context=context;
        this.highLight=highLight;
        this.sendMessageButton=(ImageButton)findViewById(R.id.dialog_send_button);
        this.myListViewAdapter = new CustomChatListViewAdapter(context, R.layout.chat_list_item, inputStringList, highLight);
        this.messageEditText=(EditText)findViewById(R.id.dialog_message_edittext);
        try
        {
            // Hiding the keyboard is best effort; a NullPointerException here, such as from a
            // missing service or edit text, is only logged so the dialog still builds.
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.messageEditText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
        catch(NullPointerException e)
        {
            Log.d("myLogsUbiq","MyChatDialog:Input:NullError");
        }
        this.myListView=(ListView)findViewById(R.id.dialog_messages_listview);
        this.myListView.setAdapter(myListViewAdapter);
    }

    public void setTitle(String title)
    {
        TextView tv= (TextView) findViewById(R.id.dialog_title);
        tv.setText(title);
    }

    public void updateMessages(List<Object> messages)
    {
        // Each call attaches a new adapter instead of editing the current one, so the passed list
        // becomes exactly what is shown.
        this.myListViewAdapter = new CustomChatListViewAdapter(this.context, R.layout.chat_list_item, messages, this.highLight);
        this.myListView.setAdapter(this.myListViewAdapter);
        this.myListViewAdapter.notifyDataSetChanged();
    }

    /**
     * The send button does nothing until a listener is set here.
     */
    public void setSendMessageButtonListener(View.OnClickListener listener)
    {
        this.sendMessageButton.setOnClickListener(listener);
    }

    public String getMessageText()
    {
        return this.messageEditText.getText().toString();
    }

    public void clearText()
    {
        this.messageEditText.setText("");
    }

    public void setIcon(Context context, int pic)
    {
        ImageView iv = (ImageView) findViewById(R.id.dialog_icon);

        iv.setImageDrawable(ContextCompat.getDrawable(context, pic));
    }


    public void setOnItemClickListener(AdapterView.OnItemClickListener itemListener)
    {
        this.myListView.setOnItemClickListener(itemListener);
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener itemListener)
    {
        this.myListView.setOnItemLongClickListener(itemListener);
    }

    /**
     * Exposes the list so callers can act on it directly, for example to scroll it.
     */
    public ListView getListView()
    {
        return this.myListView;
    }

}
