package za.co.tornerix.juicer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Point-of-sale screen. Each popup is tracked by a *Window flag so it cannot open twice, and
 * displayedDialog names the dialog on screen.
 */
public class POSActivity extends AppCompatActivity
        implements LocationListener,
        NavigationView.OnNavigationItemSelectedListener {

    private SharedPreferences prefs;
    /**
     * pending* flags mark new content still to be shown. *Window flags are true while that popup
     * is open.
     */
    private boolean pendingAnnouncement = false, pendingMessages = false, pendingChats = false,
            announcementWindow = false, groupMessageWindow = false, messagesWindow = false;
    private String announcement;
    /**
     * Holds the name of the dialog on screen, or "" when none. openGroupChat sets it to
     * "openGroupChat".
     */
    private String displayedDialog = "";
    /**
     * Index into userList of the current teller. -10 means no teller, which openGroupChat rejects
     * with its > -1 check.
     */
    private int tellerIndex = -10;

    NavigationView navigationView;
    Context context;
    private ArrayList<Product> slipList;
    private String userID;


    private List<User> userList;


    /**
     * Asks whether the customer is in the loyalty scheme. Yes and Join lead to the same number
     * prompt, and Dismiss closes the sale with tags unchanged.
     */
    private void showLoyaltyDialog(final String tags, final String paymentMethod) {
        final MyPopupDialog askLoyaltyDiag = new MyPopupDialog(context,
                getString(R.string.loyalty_reward), getString(R.string.ask_customer_if_loyal));
        askLoyaltyDiag.setIcon(context, R.drawable.ic_loyalty_24dp);
        View.OnClickListener confirmListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoyaltyInputDialog(askLoyaltyDiag, tags, paymentMethod);
            }
        };
        askLoyaltyDiag.setPositiveButton(getString(R.string.yes_string), confirmListener);
        // Join shares the Yes listener, because an unknown number is added as a new customer
        // during lookup.
        askLoyaltyDiag.setNeutralButton(getString(R.string.join), confirmListener);
        askLoyaltyDiag.setNegativeButton(getString(R.string.dismiss), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askLoyaltyDiag.dismiss();
                closeSale(tags, paymentMethod);
            }
        });
        askLoyaltyDiag.show();
    }

    /**
     * Reads customers.json, takes the customer's contact number, records this sale as a visit,
     * saves the file, then offers any reward before closing the sale.
     */
    private void showLoyaltyInputDialog(final Dialog parentDialog, final String tags, final String paymentMethod) {
        final File file = new File(context.getFilesDir(), "customers.json");
        // readJsonList returns an untyped list. It is kept so the updated customers can be copied
        // back into it and written out.
        final List custObjectList = StaticMethods.readJsonList(file, Customer.class);
        final List customers = new ArrayList<>();
        for (Object o : custObjectList) {
            customers.add((Customer) o);
        }
        final MyInputDialog customerDialog = new MyInputDialog(context,
                getString(R.string.loyalty_reward), getString(R.string.input_contact));
        customerDialog.showNumpad();
        customerDialog.setPositiveButton(getString(R.string.confirm_string), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputString = customerDialog.getInputString();
                Customer customer = new Customer(inputString);
                int length = inputString.length();
                // Input shorter than 10 characters gets a toast and the dialog stays open for
                // another try. The length counts characters, not digits.
                if (length >= 10) { // number valid
                    // The parent loyalty dialog is dismissed only once a number passes the check.
                    // Cancel leaves it open, so the cashier can still pick Dismiss and close the
                    // sale without loyalty.
                    parentDialog.dismiss();
                    // Generate list of sold barcodes
                    StringBuilder salesBuilder = new StringBuilder();
                    // Sold barcodes are joined with a trailing ";" after each, e.g. "6001;6002;".
                    for (Product p : slipList) {
                        salesBuilder.append(p.getBarcode()).append(";");
                    }
                    boolean userFound = false;
                    int index = 0;
                    // Find customer object
                    for (Object object : customers) {
                        Customer custObject = (Customer) object;
                        if (custObject.getUserID().contentEquals(customer.getUserID())) {
                            userFound = true;
                            break;
                        }
                        index++;
                    }
                    int customerIndex;
                    // customerIndex is assigned exactly once on each branch, so the reward
                    // listeners below can capture it. It is the customer's slot in custObjectList
                    // after the copy-back, or customers.size() before the add for a new customer.
                    if (userFound) {
                        customerIndex = index;
                        customer = (Customer) customers.get(customerIndex);
                        customer.addVisit(getTotal(), salesBuilder.toString());
                        customers.set(index, customer);
                    } else {
                        customerIndex = customers.size();
                        customer.addVisit(getTotal(), salesBuilder.toString());
                        customers.add(customer);
                    }
                    // The visit is written to customers.json here, before any reward dialog opens,
                    // so the visit is kept whichever reward button is pressed.
                    custObjectList.clear();
                    custObjectList.addAll(customers);
                    StaticMethods.cloneJsonList(file, custObjectList, "POSActivity:completeTransaction:customerDialog");
                    customerDialog.dismiss();
                    // A reward is due when the visit count is a nonzero multiple of 3 (3, 6, 9,
                    // ...) or the points exceed 100. The count is read after addVisit, so it
                    // includes this sale.
                    if ((customer.getVisits() != 0 && customer.getVisits() % 3 == 0) ||
                            customer.getPoints() > 100.0) { // We have a winner
                        final MyPopupDialog rewardAchievedDialog = new MyPopupDialog(POSActivity.this.context,
                                getString(R.string.reward_reached)+"!", customer.toDetailString());
                        rewardAchievedDialog.setIcon(POSActivity.this.context, R.drawable.success_blue);
                        final Customer finalCustObject = customer;
                        rewardAchievedDialog.setPositiveButton(getString(R.string.redeem), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                rewardAchievedDialog.dismiss();
                                // Redeem points
                                finalCustObject.redeem();
                                custObjectList.set(customerIndex, finalCustObject);
                                StaticMethods.cloneJsonList(file, custObjectList, "POSActivity:completeTransaction:rewardAchieved");
                                closeSale(tags+","+finalCustObject.getUserID(), paymentMethod);
                            }
                        });
                        // The scratch option launches the activity but does not call redeem,
                        // unlike the Redeem button and the welcome dialog's Yes.
                        rewardAchievedDialog.setNeutralButton(getString(R.string.title_activity_scratch), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                rewardAchievedDialog.dismiss();
                                Bundle extras = new Bundle();
                                extras.putString("EXTRA_CONTACT", finalCustObject.getContact());
                                // closeSale runs straight after the launch and does not wait for
                                // the launched activity to finish.
                                launchActivity(7, extras);
                                closeSale(tags+","+finalCustObject.getUserID(), paymentMethod);
                            }
                        });
                        // userList.get needs tellerIndex to be a valid index here. The default of
                        // -10 would throw. Only tellers with level 2 or below get the WhatsApp
                        // option.
                        if (userList.get(tellerIndex).getLevel() <= 2) {
                            rewardAchievedDialog.setNegativeButton(getString(R.string.whatsapp), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    rewardAchievedDialog.dismiss();
                                    // Don't redeem
                                    sendWhatsApp(finalCustObject.getContact(),
                                            prefs.getString("company_name", "eTill") + "\n\n*Scratch and Win* click the link:\n" +
                                                    "http://pos-vendor.example/scratch");
                                    closeSale(tags+","+finalCustObject.getUserID(), paymentMethod);
                                }
                            });
                        }
                        rewardAchievedDialog.show();
                    } else if (userList.get(tellerIndex).getLevel() <= 2 && customer.getVisits() == 0) { // welcome rewards dialog
                        final MyPopupDialog rewardAchievedDialog = new MyPopupDialog(POSActivity.this.context,
                                getString(R.string.welcome_new_customer) + "!", getString(R.string.complementary_scratch_to_win));
                        rewardAchievedDialog.setIcon(POSActivity.this.context, R.drawable.ic_loyalty_gold_24dp);
                        final Customer finalCustObject = customer;
                        rewardAchievedDialog.setPositiveButton(getString(R.string.yes_string), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                rewardAchievedDialog.dismiss();
                                // Redeem points
                                Bundle extras = new Bundle();
                                extras.putString("EXTRA_CONTACT", finalCustObject.getContact());
                                launchActivity(7, extras);
                                // Here launching the scratch activity also redeems, and saves the
                                // list again before closing the sale.
                                finalCustObject.redeem();
                                custObjectList.set(customerIndex, finalCustObject);
                                StaticMethods.cloneJsonList(file, custObjectList, "POSActivity:completeTransaction:rewardAchieved");
                                closeSale(tags+","+finalCustObject.getUserID(), paymentMethod);
                            }
                        });
                        rewardAchievedDialog.setNeutralButton(getString(R.string.whatsapp), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                rewardAchievedDialog.dismiss();
                                sendWhatsApp(finalCustObject.getContact(),
                                        prefs.getString("company_name", "eTill") + "\n\n*Scratch and Win* click the link:\n" +
                                                "http://pos-vendor.example/scratch");
                                closeSale(tags+","+finalCustObject.getUserID(), paymentMethod);
                            }
                        });
                        rewardAchievedDialog.setNegativeButton(getString(R.string.no_string), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                rewardAchievedDialog.dismiss();
                                closeSale(tags+","+finalCustObject.getUserID(), paymentMethod);
                            }
                        });
                        rewardAchievedDialog.show();
                    } else { // No rewards
                        // Every path past the number check ends in closeSale with ",<userID>"
                        // appended to tags.
                        closeSale(tags+","+customer.getUserID(), paymentMethod);
                    }
                } else {
                    Toast.makeText(context, getString(R.string.invalid_number), Toast.LENGTH_SHORT).show();
                }
            }
        });
        customerDialog.setNegativeButton(getString(R.string.cancel_string), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customerDialog.dismiss();
            }
        });
        customerDialog.show();
    }

    /**
     * Opens the group chat only while the activity is not finishing, no chat window is open, and a
     * teller is selected.
     */
    public void openGroupChat(View v) {
        if (!this.isFinishing() && !groupMessageWindow && tellerIndex > -1) {
            String inbox = prefs.getString("gr_chat_inbox", "");
            // Packs are separated by "##" and fields by "&". Field 0 is the message text and field
            // 1 the header, both stored escaped.
            String[] messagePacks = inbox.split("##");
            String inboxCopy = "";
            List messageList = new ArrayList<String>();
            // Keep last 30 chats
            for (int i = messagePacks.length - 1; i > -1 && i > messagePacks.length - 31; i-- ) {
                String messagePack = messagePacks[i];
                String[] msgPiece = messagePack.split("&");
                // Packs with fewer than two "&" fields are skipped without notice.
                try {
                    messageList.add("#" + StaticMethods.unescape(msgPiece[1]) + "\n" + StaticMethods.unescape(msgPiece[0]));
                    inboxCopy = inboxCopy+ messagePack +"##";
                } catch (IndexOutOfBoundsException e) { }
            }
            final MyChatDialog messageDiag = new MyChatDialog(context, messageList, this.userList.get(tellerIndex).getName());
            messageDiag.setCancelable(true);
            messageDiag.setTitle(prefs.getString("gr_chat_title", getString(R.string.group_chat)));
            messageDiag.setSendMessageButtonListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String message = messageDiag.getMessageText();

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("gr_chat_sent", "user");
                    editor.apply();
                    // Request fields are joined by "&" and escaped so that "&" inside a name or
                    // message cannot split them. The tag falls back to "local".
                    String messageRequest = "grp&" + StaticMethods.escape(userID) + "&"
                            + StaticMethods.escape(userList.get(tellerIndex).getName()) + "&"
                            + StaticMethods.escape(message) + "&" + prefs.getString("gr_tag", "local");
                    sendServerRequest(StaticMethods.serverUrl, messageRequest);
                    // The sent message is added to the displayed list at once, newest first. It is
                    // not written to "gr_chat_inbox" here.
                    messageList.add(0, "#" + userList.get(tellerIndex).getName() + "\n" + message);
                    messageDiag.updateMessages(messageList);
                    messageDiag.clearText();
                }
            });
            messageDiag.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    String[] msgPiece = messagePacks[position].split("&");
                    final MyPopupDialog popupDialog = new MyPopupDialog(POSActivity.this.context,
                            StaticMethods.unescape(msgPiece[1]),
                            StaticMethods.unescape(msgPiece[0]));
                    popupDialog.linkify();
                    popupDialog.setPositiveButton(getString(R.string.done_string),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    popupDialog.dismiss();
                                    groupMessageWindow = false;
                                    displayedDialog = "";
                                }
                            });
                    try {
                        // Action messages
                        boolean actionable = Boolean.parseBoolean(msgPiece[5]);
                        // "!!u" marks an action still unanswered. Accept swaps it for "!!a" and
                        // Reject for "!!r", so the buttons show only until the action is answered.
                        if (actionable && messagePacks[position].contains("!!u")) {
                            popupDialog.setNegativeButton(getString(R.string.reject_string),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            popupDialog.dismiss();
                                            displayedDialog = "";
                                            // The whole inbox string is rebuilt from every pack
                                            // and written back under the same key.
                                            messagePacks[position] = messagePacks[position].replace("!!u", "!!r");
                                            String tempInbox = "";
                                            for (String m : messagePacks) {
                                                tempInbox = tempInbox+ StaticMethods.escape(m) +"##";
                                            }
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("gr_chat_inbox", tempInbox);
                                            editor.apply();
                                            // Setting pendingMessages after an answer flags the
                                            // inbox as changed.
                                            pendingMessages = true;
                                            Toast.makeText(POSActivity.this.context,
                                                    getString(R.string.confirmed_string),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                            popupDialog.setNeutralButton(getString(R.string.later_string),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            popupDialog.dismiss();
                                            groupMessageWindow = false;
                                            displayedDialog = "";
                                        }
                                    });
                            popupDialog.setPositiveButton(getString(R.string.accept_string),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            popupDialog.dismiss();
                                            messagePacks[position] = messagePacks[position].replace("!!u", "!!a");
                                            String tempInbox = "";
                                            for (String m : messagePacks) {
                                                tempInbox = tempInbox+ StaticMethods.escape(m) +"##";
                                            }
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("gr_chat_inbox", tempInbox);
                                            editor.apply();
                                            pendingMessages = true;
                                            groupMessageWindow = false;
                                            displayedDialog = "";
                                            Toast.makeText(POSActivity.this.context,
                                                    getString(R.string.confirmed_string),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        //We're good...
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    popupDialog.show();
                }
            });
            messageDiag.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // displayedDialog is cleared only while it still names this chat, so a name
                    // set by another dialog in the meantime is kept.
                    if (displayedDialog.contentEquals("openGroupChat")) {
                        displayedDialog = "";
                    }
                    groupMessageWindow = false;
                }
            });
            messageDiag.show();
            groupMessageWindow = true;
            // Opening the chat resets the chat menu item's icon and unchecks it, and clears
            // pendingChats.
            navigationView.getMenu().findItem(R.id.nav_chat).setIcon(R.drawable.group_chat);
            navigationView.getMenu().findItem(R.id.nav_chat).setChecked(false);
            displayedDialog = "openGroupChat";
            pendingChats = false;
        }
    }


    /**
     * The announcement is stored as "message&title", with a third "r" piece once read. A user call
     * always shows it. Otherwise it shows only when pending and not yet read.
     */
    private void showAnnouncement(boolean userCall) {
        if (!this.isFinishing()) {
            String ann = prefs.getString("announcement", announcement);
            String[] annPieces = ann.split("&");
            // A message of 0 or 1 characters counts as no announcement.
            if (annPieces[0].length() > 1) {
                if (userCall) {
                    final MyPopupDialog myPopupDialog = new MyPopupDialog(POSActivity.this.context);
                    myPopupDialog.setPositiveButton(getString(R.string.done_string),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    myPopupDialog.dismiss();
                                    announcementWindow = false;
                                    displayedDialog = "";
                                }
                            });
                    myPopupDialog.setCancelable(false);
                    // With no title piece, annPieces is rebuilt with the default title so that
                    // annPieces[1] exists when the read marker is appended below.
                    try {
                        myPopupDialog.setTitle(annPieces[1]);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        myPopupDialog.setTitle(getResources().getString(R.string.announcements));
                        // No title piece: rebuild with the default title
                        annPieces = new String[]{annPieces[0], getResources().getString(R.string.announcements)};
                    }
                    myPopupDialog.setMessage(annPieces[0]);
                    myPopupDialog.show();
                    pendingAnnouncement = false;
                    announcementWindow = true;
                    // The read marker is kept only in the announcement field.
                    announcement = annPieces[0] + "&" + annPieces[1] + "&r";
                } else if (pendingAnnouncement && annPieces.length < 3) {
                    MyPopupDialog dialog = new MyPopupDialog(POSActivity.this.context);
                    dialog.useDefaults();
                    dialog.setCancelable(false);
                    try {
                        dialog.setTitle(annPieces[1]);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        dialog.setTitle(getResources().getString(R.string.announcements));
                        // No title piece: rebuild with the default title
                        annPieces = new String[]{annPieces[0], getResources().getString(R.string.announcements)};
                    }
                    dialog.setMessage(annPieces[0]);
                    dialog.show();
                    pendingAnnouncement = false;
                    announcementWindow = true;
                    announcement = annPieces[0] + "&" + annPieces[1] + "&r";
                }
            }

            // pendingAnnouncement is cleared and saved even when nothing was shown.
            pendingAnnouncement = false;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("pendingAnnouncement", pendingAnnouncement);
            editor.apply();

        }
    }

    /**
     * Shows the "messages" inbox, which has the same "##" and "&" layout as the group chat. The
     * list shows field 1 of each pack, newest first, without unescaping.
     */
    private void showMessages() {
        if (!this.isFinishing() && !this.messagesWindow) {
            String inbox = prefs.getString("messages", "");
            String[] messagePacks = inbox.split("##");
            String inboxCopy = "";
            List<Object> messageList = new ArrayList<>();
            // Keep last 30 chats
            for (int i = messagePacks.length - 1; i > -1 && i > messagePacks.length - 31; i-- ) {
                String messagePack = messagePacks[i];
                String[] msgPiece = messagePack.split("&");
                try {
                    messageList.add(msgPiece[1]);
                    inboxCopy = inboxCopy+ messagePack +"##";
                } catch (IndexOutOfBoundsException e) { }
            }
            final MyListDialog messageDiag = new MyListDialog(POSActivity.this.context, messageList);
            // The list cannot be cancelled. Only Done resets messagesWindow.
            messageDiag.setCancelable(false);
            messageDiag.setPositiveButton(getString(R.string.done_string),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            messageDiag.dismiss();
                            messagesWindow = false;
                        }
                    });
            messageDiag.setTitle(getString(R.string.messages));
            messageDiag.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        final int position, long id) {
                    String[] msgPiece = messagePacks[position].split("&");
                    final MyPopupDialog popupDialog = new MyPopupDialog(POSActivity.this.context,
                            msgPiece[1],
                            msgPiece[0]);
                    popupDialog.useDefaults();
                    try {
                        // Action messages
                        boolean actionable = Boolean.parseBoolean(msgPiece[5]);
                        if (actionable && messagePacks[position].contains("!!u")) {
                            popupDialog.setNegativeButton(getString(R.string.reject_string),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            popupDialog.dismiss();
                                            messagePacks[messagePacks.length - 1] = messagePacks[position].replace("!!u", "!!r");
                                            String tempInbox = "";
                                            for (String m : messagePacks) {
                                                tempInbox = tempInbox + m + "##";
                                            }
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("messages", tempInbox);
                                            editor.apply();
                                            pendingMessages = true;
                                            Toast.makeText(POSActivity.this.context,
                                                    getString(R.string.confirmed_string),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                            // Wait only closes the popup. "!!u" stays, so the action can be
                            // answered later.
                            popupDialog.setNeutralButton(getString(R.string.wait_string),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            popupDialog.dismiss();
                                        }
                                    });
                            popupDialog.setPositiveButton(getString(R.string.accept_string),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            popupDialog.dismiss();
                                            messagePacks[messagePacks.length - 1] = messagePacks[messagePacks.length - 1].replace("!!u", "!!a");
                                            String tempInbox = "";
                                            for (String m : messagePacks) {
                                                tempInbox = tempInbox + m + "##";
                                            }
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("messages", tempInbox);
                                            editor.apply();
                                            pendingMessages = true;
                                            Toast.makeText(POSActivity.this.context,
                                                    getString(R.string.confirmed_string),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        //We're good...
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    popupDialog.show();
                    // messagesWindow is set when an item popup opens and is reset only by the
                    // list's Done button.
                    messagesWindow = true;
                }
            });
            messageDiag.show();
            // pendingMessages is cleared and saved as soon as the list is shown.
            pendingMessages = false;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("pendingMessages", pendingMessages);
            editor.apply();
        }
    }

}
