package za.co.tornerix.juicer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;

/**
 * The point-of-sale screen. It builds the current slip, searches products and takes cash, card or
 * mobile payment.
 */
public class POSActivity extends AppCompatActivity implements LocationListener, NavigationView.OnNavigationItemSelectedListener {

    // DATA
    Context context;
    /**
     * Quick search lists inventory, and a partner's text search looks through productDatabase.
     */
    private List<Product> inventory, productDatabase;

    private String displayedDialog = "", currentAction = "";
    /**
     * -10 stands for no teller chosen, and only indexes above -1 are used.
     */
    private int tellerIndex = -10, dialogWidthSubtraction = 2;
    private double amountTendered = 0.0, scaleQuantity = 0.0;
    private SharedPreferences prefs;
    /**
     * Gates the outlet choice, the text search button and the close-and-save button after payment.
     */
    private boolean isPartner = true;
    private List<User> userList;
    private List<Business> outletList;
    /**
     * -1 until a partner chooses an outlet.
     */
    private int outletIndex = -1;

    // VISUALS
    private ArrayList<Product> slipList;
    private CustomSlipListViewAdapter slipArrayAdapter;
    private Button nextItemButton, totalButton;

    public void searchButtonDefaultClick(View view) {
        List<Product> searchProductsList = new ArrayList<>();
        // The dialog opens on an empty copy, and the loader thread fills it once it is done.
        final MyListDialog searchListDialog = new MyListDialog(context, new ArrayList(searchProductsList));

        final Handler handler = new Handler();
        // fills the list off the UI thread, then hands it to the dialog
        Runnable loadRunnable = new Runnable() {
            @Override
            public void run() {
                // An inventory product is added only if its barcode is not listed yet, so repeated
                // barcodes show once.
                for (Product product: inventory) {
                    boolean isPresent = false;
                    for (Product p: searchProductsList)
                        if (p.getBarcode().contentEquals(product.getBarcode())) {
                            isPresent = true;
                            break;
                        }
                    if (!isPresent) {
                        Product toAdd = product.clone(true);
                        Log.d("myLogsJuicer", "POSActivity: searchButtonDefaultClick:adding:" + toAdd.toFullString());
                        // Each search entry carries a stock of 1 so it reads as a single unit.
                        toAdd.setStock(1.0);
                        searchProductsList.add(toAdd);
                    }
                }
                // Deviations are appended without the barcode check, so they can repeat an
                // inventory barcode.
                for (Product p: fetchDeviations()) {
                    Product toAdd = p.clone();
                    toAdd.setStock(1.0);
                    searchProductsList.add(toAdd);
                }
                // The handler was made on the UI thread when the button was clicked, so the list
                // is handed to the adapter back on that thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("myLogsJuicer", "POSActivity: searchButtonDefaultClick:ReadThread: Finished: NotifyDataSetChanged");
                        searchListDialog.getMyListViewAdapter().updateList(searchProductsList);
                    }
                });
            }
        };

        Thread t = new Thread(loadRunnable);
        t.start();

        searchListDialog.setTitle(getString(R.string.sell));
        if (isPartner)
            searchListDialog.setNegativeButton(getString(R.string.search), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String searchStr = searchListDialog.getFilterTextString().toLowerCase();
                    // Searching needs at least three characters, so "ab" only shows a toast.
                    if (searchStr.length() > 2) {
                        // Terms are split on commas, asterisks or whitespace, so "milk,2l" gives
                        // "milk" and "2l".
                        String[] searchTerms = searchListDialog.getFilterTextString().toLowerCase().split("[,*\\s]");
                        Log.d("myLogsJuicer", "POSActivity: searchButtonDefaultClick: searchStr=" + searchStr);
                        List<Object> newList = new ArrayList<>();
                        for (Product product : productDatabase) {
                            int searchHits = 0;
                            for (String t : searchTerms) {
                                if (product.toFullString().toLowerCase().contains(t))
                                    ++searchHits;
                            }
                            // every search term has to match
                            if (searchHits == searchTerms.length) {
                                boolean isPresent = false;
                                // Database hits already in the list from inventory or deviations
                                // are left out by barcode.
                                for (Object p : searchProductsList)
                                    if (product.getBarcode().contentEquals(((Product) p).getBarcode())) {
                                        isPresent = true;
                                        break;
                                    }
                                if (!isPresent) {
                                    newList.add(product.clone(true));
                                }
                            }
                        }
                        searchListDialog.getMyListViewAdapter().addListObj(newList);
                        // When the whole list is still empty, the search button turns into an add
                        // button that opens the product screen.
                        if (searchListDialog.getMyListViewAdapter().getCount() == 0) {
                            searchListDialog.setNegativeButton(R.string.add, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    searchListDialog.dismiss();
                                    Bundle b = new Bundle();
                                    b.putBoolean("EXTRA_POS_PAUSED", true);
                                    launchActivity(3, b);
                                }
                            });
                        }
                    } else
                        Toast.makeText(context, "Not Enough to Search", Toast.LENGTH_SHORT).show();
                }
            });
        searchListDialog.setPositiveButton(getString(R.string.done_string), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchListDialog.dismiss();
                displayedDialog = "";
            }
        });
        searchListDialog.setNeutralButton(getString(R.string.barcode), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchListDialog.dismiss();
                displayedDialog = "";
                final MyInputDialog codeWindow = new MyInputDialog(context, getString(R.string.enter_barcode), getString(R.string.enter_barcode));
                codeWindow.showNumpad();
                codeWindow.useDefaults();
                codeWindow.setPositiveButton(getString(R.string.confirm_string), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String code = codeWindow.getInputString();
                        // A negative findProduct result means the code is unknown, and that code
                        // is carried over to the product screen.
                        if (findProduct(code) > -1) {
                            codeWindow.dismiss();
                            addItemToSlip(code, false);
                        } else {
                            Toast.makeText(context, getString(R.string.product_not_found), Toast.LENGTH_LONG).show();
                            searchListDialog.dismiss();
                            codeWindow.dismiss();
                            Bundle b = new Bundle();
                            b.putBoolean("EXTRA_POS_PAUSED", true);
                            b.putString("EXTRA_CODE", code);
                            launchActivity(3, b);
                        }
                    }
                });
                codeWindow.show();
            }
        });
        searchListDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Product p = (Product) searchListDialog.getMyListViewAdapter().getItem(position);
                final String code = p.getBarcode();
                // A partner has to pick an outlet before selling, and the tapped barcode is passed
                // on to that choice.
                if (isPartner && outletIndex < 0)
                    showOutletsDialog(code);
                else if (p.getPrice() != 0)
                    if (p.getSize().contains("scale")) {
                        final MyInputDialog input = new MyInputDialog(context, getString(R.string.quantity), getString(R.string.enter_quantity));
                        input.showNumpad(true);
                        input.useDefaults();
                        input.setPositiveButton(getString(R.string.confirm_string), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    scaleQuantity = Double.parseDouble(input.getInputString());
                                    input.dismiss();
                                    addItemToSlip(code, false);
                                } catch (NumberFormatException e) {
                                    Toast.makeText(context, getString(R.string.invalid_number), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        input.show();
                    } else
                        addItemToSlip(code, false);
                else {
                    searchListDialog.dismiss();
                    Bundle b = new Bundle();
                    b.putBoolean("EXTRA_POS_PAUSED", true);
                    b.putString("EXTRA_CODE", code);
                    if (isPartner) {
                        // Partners also pass the outlet code plus "_" as a prefix and keep it in
                        // preferences under "outlet_prefix".
                        String prefix = outletList.get(outletIndex).getCode() + "_";
                        b.putString("EXTRA_PREFIX_CODE", prefix);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("outlet_prefix", prefix);
                        edit.apply();
                    }
                    launchActivity(3, b);
                }
            }
        });
        searchListDialog.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                searchListDialog.dismiss();
                Product product = (Product) parent.getItemAtPosition(position);
                // The width passed is 50 minus dialogWidthSubtraction, so 48 by default.
                drawViewProductDialog(product.getBrand(), product.toDialogString(50 - dialogWidthSubtraction), product.getBarcode());
                return false;
            }
        });
        searchListDialog.show();
        // displayedDialog records the open dialog, and both the done and barcode buttons reset it
        // to "".
        displayedDialog = "searchButtonClick";
    }

    public void enterPriceDefaultButton(View view) {
        final MyInputDialog codeWindow = new MyInputDialog(context, getString(R.string.price), getString(R.string.enter_price));
        codeWindow.showNumpad(true);
        codeWindow.useDefaults();
        codeWindow.setPositiveButton(getString(R.string.confirm_string), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before its input is read. An empty entry is rejected, and
                // any other entry is added as a manual sale.
                codeWindow.dismiss();
                String code = codeWindow.getInputString();
                if (code.length() > 0) {
                    currentAction = getString(R.string.manual_sale);
                    addItemToSlip(code, false);
                } else
                    Toast.makeText(context, getString(R.string.invalid_number), Toast.LENGTH_SHORT).show();
            }
        });
        codeWindow.show();
    }

    /**
     * An index out of range shows "Nothing to Remove" instead of throwing.
     */
    public void voidItem(int itemPos) {
        try {
            slipList.remove(itemPos);
            slipArrayAdapter.updateList(slipList);
            // Only the label before the first colon is kept, and a fresh total is appended after
            // it, so "Total: 12.00" keeps "Total".
            String[] totalSplit = totalButton.getText().toString().split("[:]");
            if (slipList.size() > 0)
                totalButton.setText(totalSplit[0] + ": " + StaticMethods.formatRand.format(getTotal()));
            else {
                totalButton.setText(totalSplit[0] + ": " + StaticMethods.formatRand.format(getTotal()));
            }
        } catch (IndexOutOfBoundsException e) {
            Toast.makeText(context, "Nothing to Remove", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes only the first slip line with this barcode. The break also stops the loop from
     * running on after the list changes.
     */
    void voidItem(String barcode) {
        int count = 0;
        for (Product product : slipList) {
            if (product.getBarcode().contentEquals(barcode)) {
                voidItem(count);
                break;
            }
            ++count;
        }
    }

    /**
     * Matches on barcode only.
     */
    boolean slipContains(String barcode) {
        for (Product product : slipList)
            if (product.getBarcode().contentEquals(barcode))
                return true;
        return false;
    }

    public void inventoryButton(View view) {
        // tellerIndex stays negative until a teller is chosen. Level 1 or lower saves and closes
        // straight away, and anyone else goes through fabLock.
        if (tellerIndex > -1 && userList.get(tellerIndex).getLevel() <= 1) {
            setResult(Activity.RESULT_OK);
            Log.d("myLogsJuicer", "POSActivity:inventoryButton:IS ALREADY SUPER:saving");
            saveDataThread(true);
        } else
            fabLock(null);
    }

    /**
     * Payment opens only when the slip has items.
     */
    public void cashButton(View view) {
        if (slipList.size() > 0)
            cashButtonCommit(view);
        else
            Toast.makeText(context, "Sale is Empty", Toast.LENGTH_SHORT).show();
    }

    public void cashButtonCommit(View view) {
        // Cleared so an earlier sale's amount is never reused if this payment is cancelled.
        amountTendered = 0;
        try {
            // The total is read once when the dialog opens, and later edits to the slip are not
            // included.
            final double totalBill = getTotal();
            String cashGiven = getString(R.string.cash_given);

            final MyInputDialog messageDialog = new MyInputDialog(context, getString(R.string.total) + ": " + StaticMethods.formatRand.format(getTotal()), cashGiven);
            messageDialog.showNumpad(true);
            messageDialog.setPositiveButton(getString(R.string.ok_string), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        messageDialog.getInputString();
                        // A non-numeric entry throws NumberFormatException and shows the number
                        // error, with the dialog left open.
                        amountTendered = messageDialog.getInputDouble();
                        double change = amountTendered - totalBill;
                        // Change counts as covered when the customer is at most 0.00001 short, so
                        // rounding in the double sums does not reject an exact payment such as
                        // 10.00 against a total of 9.9999999.
                        if (change > -0.00001) {
                            messageDialog.dismiss();
                            // Change may be a tiny negative within the tolerance, so its absolute
                            // value is shown to avoid a "-0.00".
                            MyPopupDialog changeMessageDialog = new MyPopupDialog(context, getString(R.string.change_noun), getString(R.string.change_noun) + ": " + StaticMethods.formatRand.format(Math.abs(change)));
                            changeMessageDialog.useDefaults();
                            // Only partners get a close button, which saves and returns RESULT_OK.
                            // completeTransaction runs as soon as the popup shows, without waiting
                            // for it to close.
                            if (isPartner)
                                changeMessageDialog.setPositiveButton(R.string.close_string, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        changeMessageDialog.dismiss();
                                        setResult(Activity.RESULT_OK);
                                        saveDataThread(true);
                                    }
                                });
                            changeMessageDialog.show();
                            completeTransaction(StaticMethods.globalTags, getString(R.string.cash));
                        } else {
                            // Tendered minus total is negative here, so 50.00 given on 60.50 shows
                            // -10.50.
                            MyPopupDialog dialog = new MyPopupDialog(context, getString(R.string.short_changed), getString(R.string.short_by) + ": " + StaticMethods.formatRand.format(amountTendered - totalBill));
                            dialog.useDefaults();
                            dialog.show();
                            nextItemButton.setText(getString(R.string.short_by) + ": " + StaticMethods.formatRand.format(amountTendered - totalBill));
                        }
                    } catch (NumberFormatException e) {
                        MyPopupDialog dialog = new MyPopupDialog(context, getString(R.string.number_error), getString(R.string.invalid_number));
                        dialog.useDefaults();
                        dialog.show();
                    }
                }
            });
            messageDialog.setNegativeButton(getString(R.string.cancel_string), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    messageDialog.dismiss();
                }
            });
            messageDialog.show();
        } catch (NumberFormatException e) {
            MyPopupDialog dialog = new MyPopupDialog(context, getString(R.string.number_error), getString(R.string.invalid_number));
            dialog.useDefaults();
            dialog.show();
        }
    }

    /**
     * Takes the amounts directly instead of asking for them.
     */
    public void cashButtonCommit(double amountTendered, double totalBill) {
        double change = amountTendered - totalBill;
        // This overload accepts a shortfall of up to 0.0001, a wider margin than the dialog path.
        if (change > -0.0001) {
            MyPopupDialog changeMessageDialog = new MyPopupDialog(context, getString(R.string.change_noun), getString(R.string.change_noun) + ": " + StaticMethods.formatRand.format(Math.abs(change)));
            changeMessageDialog.useDefaults();
            if (isPartner)
                changeMessageDialog.setPositiveButton(R.string.close_string, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        changeMessageDialog.dismiss();
                        setResult(Activity.RESULT_OK);
                        saveDataThread(true);
                    }
                });
            changeMessageDialog.show();
            completeTransaction(StaticMethods.globalTags, getString(R.string.cash));
        } else {
            // Change is negative in this branch, so the shortfall is shown with a minus sign.
            MyPopupDialog dialog = new MyPopupDialog(context, getString(R.string.short_changed), getString(R.string.short_by) + ": " + StaticMethods.formatRand.format(change));
            dialog.useDefaults();
            dialog.show();
            nextItemButton.setText(getString(R.string.short_by) + ": " + StaticMethods.formatRand.format(change));
        }
    }

    public void cardButton(View view) {
        if (slipList.size() > 0)
            cardButtonCommit(view);
        else
            Toast.makeText(context, "Sale is Empty", Toast.LENGTH_SHORT).show();
    }

    public void cardButtonCommit(View view) {
        // A card payment tenders exactly the total, so the change shown is always 0.
        amountTendered = getTotal();
        final MyPopupDialog cardPayDialog = new MyPopupDialog(context, getString(R.string.total) + ": " + StaticMethods.formatRand.format(getTotal()), getString(R.string.confirm_card_payment));
        cardPayDialog.setNegativeButton(getString(R.string.cancel_string), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cardPayDialog.dismiss();
            }
        });
        cardPayDialog.setPositiveButton(getString(R.string.confirm_string), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cardPayDialog.dismiss();
                final MyPopupDialog changeMessageDialog = new MyPopupDialog(context, getString(R.string.change_noun), getString(R.string.change_noun) + ": " + StaticMethods.formatRand.format(0.0));
                changeMessageDialog.useDefaults();
                if (isPartner)
                    changeMessageDialog.setPositiveButton(R.string.close_string, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            changeMessageDialog.dismiss();
                            setResult(Activity.RESULT_OK);
                            saveDataThread(true);
                        }
                    });
                changeMessageDialog.show();
                completeTransaction(StaticMethods.globalTags, getString(R.string.card));
            }
        });
        cardPayDialog.setNeutralButton(getString(R.string.mobile_payment), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PackageManager pm = getPackageManager();

                // SnapScan is tried before Zapper when both are installed.
                if (StaticAndroidMethods.isAppInstalled("com.fireid.snapscan", pm))
                    //launch SnapScan
                    startNewApplication(getPackageManager(), "com.fireid.snapscan");
                else if (StaticAndroidMethods.isAppInstalled("com.zapper.android", pm))
                    //launch Zapper
                    startNewApplication(getPackageManager(), "com.zapper.android");
                else {
                    Toast.makeText(context, getString(R.string.coming_soon), Toast.LENGTH_SHORT).show();
                    startNewApplication(getPackageManager(), "com.zapper.android");
                }
            }
        });
        cardPayDialog.show();
    }

    public void totalButtonCLick(View view) {
        slipArrayAdapter.updateList(slipList);
    }

    public void multiplyLastItemUnits(View view) {
        // lastPos is the slip size, so the item edited is the one last on the slip when the dialog
        // opened.
        final int lastPos = slipList.size();
        if (lastPos > 0) {
            try {
                final MyInputDialog messageDialog = new MyInputDialog(context, getString(R.string.no_units), getString(R.string.input_no_units));
                // Scale items get the same numpad variant as the scale quantity prompt in search.
                if (slipList.get(lastPos - 1).getSize().contains("scale"))
                    messageDialog.showNumpad(true);
                else
                    messageDialog.showNumpad();
                messageDialog.setPositiveButton(getString(R.string.confirm_string), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            double units = Double.parseDouble(messageDialog.getInputString());
                            Product prod = slipList.get(lastPos - 1);
                            // The entered units replace the line's quantity rather than multiply
                            // it, so entering 3 on a line of 2 gives 3.
                            prod.setStock(units);
                            slipList.set(lastPos - 1, prod);
                            slipArrayAdapter.notifyDataSetChanged();
                            nextItemButton.setText("> " + slipList.get(lastPos - 1).getStock() + " x " + slipList.get(lastPos - 1).toPosString());
                            messageDialog.dismiss();
                        } catch (NumberFormatException e) {
                            MyPopupDialog dialog = new MyPopupDialog(context, getString(R.string.number_error), getString(R.string.invalid_number));
                            dialog.useDefaults();
                            dialog.show();
                        }
                    }
                });
                messageDialog.setNegativeButton(getString(R.string.cancel_string), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        messageDialog.dismiss();
                    }
                });
                messageDialog.show();
            } catch (NumberFormatException e) {
                MyPopupDialog dialog = new MyPopupDialog(context, getString(R.string.number_error), getString(R.string.invalid_number));
                dialog.useDefaults();
                dialog.show();
            }
        } else
            Toast.makeText(context, "Sale is Empty", Toast.LENGTH_SHORT).show();
    }

    public void multiplyUnits(String barcode) {
        // Ends as the index of the first slip line with this barcode.
        int lastPos = 0;
        boolean hasMatch = false;
        for (Product product : slipList) {
            if (barcode.contentEquals(product.getBarcode())) {
                hasMatch = true;
                break;
            }
            ++lastPos;
        }
        // A barcode not yet on the slip is added before the quantity is asked for.
        if (!hasMatch) {
            lastPos = -1;
            addItemToSlip(barcode, false);
        }
        try {
            final int slipIndex = lastPos;
            final MyInputDialog messageDialog = new MyInputDialog(context, getString(R.string.no_units), getString(R.string.input_no_units));
            if (slipList.get(slipIndex).getSize().contains("scale"))
                messageDialog.showNumpad(true);
            else
                messageDialog.showNumpad();
            messageDialog.setPositiveButton(getString(R.string.confirm_string), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        double units = Double.parseDouble(messageDialog.getInputString());
                        Product prod = slipList.get(slipIndex);
                        prod.setStock(units);
                        slipList.set(slipIndex, prod);
                        slipArrayAdapter.notifyDataSetChanged();
                        nextItemButton.setText("> " + slipList.get(slipIndex).getStock() + " x " + slipList.get(slipIndex).toPosString());
                        String totalButtonString = totalButton.getText().toString();
                        // The total label is rebuilt the same way as in voidItem.
                        String[] totalSplit = totalButtonString.split("[:]");
                        totalButton.setText(totalSplit[0] + ": " + StaticMethods.formatRand.format(getTotal()));
                        messageDialog.dismiss();
                    } catch (NumberFormatException e) {
                        MyPopupDialog dialog = new MyPopupDialog(context, getString(R.string.number_error), getString(R.string.invalid_number));
                        dialog.useDefaults();
                        dialog.show();
                    }
                }
            });
            messageDialog.setNegativeButton(getString(R.string.cancel_string), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    messageDialog.dismiss();
                }
            });
            messageDialog.show();
        } catch (NumberFormatException e) {
            MyPopupDialog dialog = new MyPopupDialog(context, getString(R.string.number_error), getString(R.string.invalid_number));
            dialog.useDefaults();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
