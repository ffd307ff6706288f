package za.co.tornerix.juicer;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the sales screen; multi-step actions such as repack keep their progress in currentAction
 * between dialog callbacks.
 */
public class POSActivity extends AppCompatActivity implements LocationListener,
        NavigationView.OnNavigationItemSelectedListener {
    Context context;
    private List<Product> inventory;
    private SalesList salesRoll;
    private List<User> userList;
    private List<Product> productDatabase;
    private ArrayList<Product> slipList;
    private Button nextItemButton, totalButton;
    private CustomSlipListViewAdapter slipArrayAdapter;
    private SharedPreferences prefs;
    private String currentAction = "";
    /**
     * tellerIndex must hold a valid userList index before repackage runs.
     */
    private int tellerIndex = -10, dialogWidthSubtraction = 2;
    private double scaleQuantity = 0;
    private List<Business> outletList;
    private boolean isPartner = true, isDistributor = false;
    private int outletIndex = -1;
    /**
     * This batch number is stamped on new slip lines and stays until another one is confirmed.
     */
    String batchNo = "D";


    private void multiplyLastItem(double quantity) {
        int indexOfLastItem = slipList.size() - 1;
        // The slip must not be empty. The quantity replaces the stock of the last line rather than
        // adding to it.
        Product lastItem = slipList.get(indexOfLastItem);
        lastItem.setStock(quantity);
        slipList.set(indexOfLastItem, lastItem);
        slipArrayAdapter.notifyDataSetChanged();
        nextItemButton.setText("> " + slipList.get(indexOfLastItem).getStock() + " x " + slipList.get(indexOfLastItem).toPosString());
    }

    private double getTotal() {
        double total = 0;
        // Stock on a slip line is its quantity, e.g. 2 × 10.50 plus 1.5 × 20 gives 51.
        for (Product slipItem : slipList) {
            total += (slipItem.getPrice() * slipItem.getStock());
        }
        return total;
    }

    private double getTotalProfit(List<Object> list) {
        double totalProfit = 0;
        try {
            // Generic casts are unchecked, so a list of ProductSale fails with ClassCastException
            // inside this loop rather than at the cast. That sends it to the ProductSale branch
            // below.
            for (Product slipItem : (List<Product>) (Object) list) {
                // Profit per line is (price - cost) × stock, e.g. price 12, cost 8 and stock 3
                // give 12. An empty list returns 0.
                totalProfit += ((slipItem.getPrice() - slipItem.getCost()) * slipItem.getStock());
            }
            return totalProfit;
        } catch (Exception e) {
            try {
                // Reset so any sum gathered before the cast failed is not counted twice.
                totalProfit = 0;
                for (ProductSale productSale : (List<ProductSale>) (Object) list) {
                    totalProfit += productSale.getTotalSales() - productSale.getTotalCost();
                }
                return totalProfit;
            } catch (Exception e2) {
                Toast.makeText(context, "Exception getting total:" + e, Toast.LENGTH_LONG).show();
                return 0.0d;
            }
        }
    }

    private boolean scannerHardware = false;
    private void processScanResult(String barcode, String action) {
        Log.d("myLogsJuicer","myLogsJuicer: POSACTIVITY: processScanResult: barcode = "+barcode+"\nAction = "+action+"\tcurrentAction = "+currentAction);
        // Labels on nextItemButton start with ">", so an action carrying that label also adds to
        // the slip.
        if (action.contentEquals(getString(R.string.scan_next_item_to_sell)) || action.contains(">")) {
            addItemToSlip(barcode, false);
        } else if (action.contentEquals(getString(R.string.manual_sale))) {
            addItemToSlip(barcode, false);
            currentAction = "";
        } else if (action.contentEquals(getString(R.string.cash))) {
            cashButton(null);
            currentAction = "";
        } else if (action.contentEquals(getString(R.string.card))) {
            cardButton(null);
            currentAction = "";
        } else if (action.contentEquals(getString(R.string.search))) {
            MyPopupDialog prodInfoDiag;
            int prodIndex = findProduct(barcode);
            if (prodIndex > -1) {
                // The dialog width is 50 minus dialogWidthSubtraction, which gives 48 with the
                // default of 2.
                prodInfoDiag = new MyPopupDialog(context, inventory.get(prodIndex).getBrand(),
                        inventory.get(prodIndex).toDialogString((50 - dialogWidthSubtraction))
                );
            } else {
                prodInfoDiag = new MyPopupDialog(context, getString(R.string.no_product), getString(R.string.product_not_found));
            }
            prodInfoDiag.useDefaults();
            prodInfoDiag.alignLeft();
            prodInfoDiag.show();
            currentAction = "";
        } else if (action.contentEquals(getString(R.string.repack))) {
            // This starts the repack chain; the scanned barcode becomes segment 1 of
            // currentAction.
            currentAction += "!" + barcode;
            final MyPopupDialog messageDialog = new MyPopupDialog(context,
                    getString(R.string.scan_next_item_to_sell),
                    getString(R.string.scan_or_search_single_item));
            messageDialog.setPositiveButton(getString(R.string.scan), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    messageDialog.dismiss();
                    if (scannerHardware) {
                        scannerEventUSB();
                    } else {
                        StaticMethods.scanEvent(POSActivity.this, prefs.getBoolean("scanner_default", true));
                    }
                }
            });
            messageDialog.setNeutralButton(getString(R.string.search), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    messageDialog.dismiss();

                    final List<Product> searchList = new ArrayList<>();
                    searchList.addAll(inventory);
                    // Deviations are offered for search alongside inventory.
                    searchList.addAll(fetchDeviations());
                    final MyListDialog searchListDialog = new MyListDialog(context, searchList);
                    searchListDialog.setTitle(getString(R.string.search));
                    searchListDialog.useDefaults();
                    searchListDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            String clickedBarcode = ((Product) parent.getItemAtPosition(position)).getBarcode();

                            for (int i = 0; i < searchList.size(); i++) {
                                if (searchList.get(i).getBarcode().equals(clickedBarcode)) {
                                    searchListDialog.dismiss();
                                    // Re-entering with currentAction as the action makes the
                                    // picked product continue the repack chain rather than being
                                    // sold.
                                    processScanResult(clickedBarcode, currentAction);
                                    break;
                                }
                            }
                        }
                    });
                    searchListDialog.show();
                }
            });
            messageDialog.show();
        } else if (action.contentEquals(getString(R.string.restock))) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("EXTRA_POS_PAUSED", true);
            bundle.putBoolean("EXTRA_RESTOCK", true);
            bundle.putString("EXTRA_CODE", barcode);
            launchActivity(3, bundle);
            currentAction = "";
        } else if (action.contentEquals(getString(R.string.refund))) {
            final int refIndex = findProduct(barcode);
            if (refIndex > -1) {
                final MyInputDialog damQuantDiag = new MyInputDialog(context, getString(R.string.no_items), getString(R.string.enter_no_items));
                damQuantDiag.showNumpad();
                damQuantDiag.setPositiveButton(getString(R.string.confirm_string), new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // The count must be a whole number; a bad entry leaves this dialog
                            // open and shows a toast.
                            final int numberOfRef = Integer.parseInt(damQuantDiag.getInputString());
                            damQuantDiag.dismiss();
                            final MyInputDialog damPriceDiag = new MyInputDialog(context, getString(R.string.enter_price), getString(R.string.enter_selling_price_on_slip));
                            damPriceDiag.showNumpad();
                            damPriceDiag.setPositiveButton(getString(R.string.confirm_string), new View.OnClickListener() {
                                public void onClick(View v) {
                                    try {
                                        final double price = Double.parseDouble(damPriceDiag.getInputString());
                                        damPriceDiag.dismiss();
                                        final MyPopupDialog damQuestDiag = new MyPopupDialog(context,
                                                getString(R.string.refund_or_damages),
                                                getString(R.string.is_item_damaged));
                                        damQuestDiag.useDefaults();
                                        damQuestDiag.setPositiveButton(getString(R.string.yes_string), new View.OnClickListener() {
                                            public void onClick(View v) {
                                                damQuestDiag.dismiss();
                                                int index = -1;
                                                double originalCost = 0;
                                                //fetch original product if it exists
                                                int position = 0;
                                                // When this barcode already has a sale line, the
                                                // return is reversed against it using that line's
                                                // unit cost.
                                                for (ProductSale item : salesRoll.getProductSaleList()) {
                                                    if (item.getBarcode().contentEquals(barcode)) {
                                                        // This is the unit cost of the earlier sale, e.g.
                                                        // total cost 30 over 3 units gives 10.
                                                        originalCost = (item.getTotalCost() / item.getQuantity());
                                                        index = position;
                                                        break;
                                                    }
                                                    position++;
                                                }
                                                if (index > -1) {
                                                    salesRoll.get(index).removeSale(
                                                            numberOfRef, price, originalCost,
                                                            false);
                                                }else {
                                                    Product product = inventory.get(refIndex).clone();
                                                    // With no sale line yet, one is added with negative
                                                    // stock so it counts as a return at the entered
                                                    // price.
                                                    product.setStock(-numberOfRef);
                                                    product.setPrice(price, StaticMethods.globalTags);
                                                    salesRoll.add(new ProductSale(product, false));
                                                }

                                                Product p = inventory.get(refIndex);
                                                LogEntry logEntry = new LogEntry(
                                                        StaticMethods.globalTags + ",damage(" + -numberOfRef + ")",
                                                        p.getStock(), p.getPrice(), p.getCost());
                                                p.addLog(logEntry);
                                                inventory.set(refIndex, p);
                                                MyPopupDialog reportRefundDiag = new MyPopupDialog(context, getString(R.string.added_to_damages),
                                                        inventory.get(refIndex).getDescription() + ": " + getString(R.string.added_to_damages) +
                                                                "\n" + getString(R.string.issue_refund) + ": " + StaticMethods.formatRand.format(price)
                                                );
                                                reportRefundDiag.useDefaults();
                                                reportRefundDiag.show();
                                            }
                                        });
                                        damQuestDiag.setNegativeButton(getString(R.string.no_string), new View.OnClickListener() {

                                            public void onClick(View v) {
                                                damQuestDiag.dismiss();
                                                int index = -1;
                                                double originalCost = 0;
                                                //fetch original product if it exists
                                                int position = 0;
                                                for (ProductSale item : salesRoll.getProductSaleList()) {
                                                    if (item.getBarcode().contentEquals(barcode)) {
                                                        originalCost = (item.getTotalCost() / item.getQuantity());
                                                        index = position;
                                                        break;
                                                    }
                                                    position++;
                                                }
                                                if (index > -1) {
                                                    salesRoll.get(index).removeSale(
                                                            numberOfRef, price, originalCost,
                                                            false);
                                                }else {
                                                    Product product = inventory.get(refIndex).clone();
                                                    product.setStock(-numberOfRef);
                                                    product.setPrice(price, StaticMethods.globalTags);
                                                    salesRoll.add(new ProductSale(product, false));
                                                }

                                                Product p = inventory.get(refIndex);
                                                // Only a refund returns the units to stock; the
                                                // damages path above logs them without changing
                                                // stock.
                                                p.setStock(p.getStock() + numberOfRef);
                                                LogEntry logEntry = new LogEntry(StaticMethods.globalTags + ",refund(" + numberOfRef + ")", p.getStock(),
                                                        p.getPrice(), p.getCost());
                                                p.addLog(logEntry);
                                                inventory.set(refIndex, p);
                                                MyPopupDialog reportRefundDiag = new MyPopupDialog(context, "Refund Issued",
                                                        "Please REFUND " + StaticMethods.formatRand.format(price)
                                                );
                                                reportRefundDiag.useDefaults();
                                                reportRefundDiag.show();
                                            }
                                        });
                                        damQuestDiag.show();
                                    } catch (NumberFormatException ex) {
                                        Toast.makeText(context, getString(R.string.invalid_number), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            damPriceDiag.show();
                        } catch (NumberFormatException ex) {
                            Toast.makeText(context, getString(R.string.invalid_number), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                damQuantDiag.show();
            } else {
                Toast.makeText(context, getString(R.string.product_not_found), Toast.LENGTH_SHORT).show();
            }
            // This reset happens right away; the dialogs above run later and never read
            // currentAction.
            currentAction = "";
        } else if (action.contains("REPACK")) {
            // currentAction holds the repack steps as "!"-separated segments: the repack action,
            // the barcode of the pack being broken up, the barcode of the target product, then the
            // two typed quantities. Segments 3 and 4 are appended only after Integer.parseInt
            // accepted them, so they parse here.
            String subaction[] = currentAction.split("!");
            // repackage runs only once more than four segments exist. With exactly three, the box
            // count is asked next; otherwise another segment is appended and a count is asked for.
            if (subaction.length > 4) {
                int p1 = findProduct(subaction[1]), p2 = findProduct(subaction[2]),
                        requiredQty = Integer.parseInt(subaction[3]), totalQty = Integer.parseInt(subaction[4]);
                repackage(p1, p2, requiredQty, totalQty);
                currentAction = "";
            } else if (subaction.length == 3) {
                currentAction += "!" + barcode;
                final MyInputDialog inputDialog = new MyInputDialog(context, getString(R.string.no_boxes), getString(R.string.enter_no_boxes));
                inputDialog.showNumpad();
                inputDialog.setPositiveButton(getString(R.string.ok_string), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            String re = inputDialog.getInputString();
                            Integer.parseInt(re);
                            inputDialog.dismiss();
                            processScanResult(re, currentAction);
                        } catch (NumberFormatException ex) {
                            Toast.makeText(context, getString(R.string.invalid_number), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                inputDialog.show();
            } else {
                currentAction += "!" + barcode;
                final MyInputDialog inputDialog = new MyInputDialog(context, getString(R.string.no_items), getString(R.string.enter_no_items_in_box));
                inputDialog.showNumpad();
                inputDialog.setPositiveButton(getString(R.string.ok_string), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            String re = inputDialog.getInputString();
                            Integer.parseInt(re);
                            inputDialog.dismiss();
                            processScanResult(re, currentAction);
                        } catch (NumberFormatException ex) {
                            Toast.makeText(context, getString(R.string.invalid_number), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                inputDialog.show();
            }
        }
    }

    private void repackage(int prod1Index, int prod2Index, int qty1NeededToPack, int qty2FinalQty) {
        if (prod1Index > -1 && prod2Index > -1) {
            // oldBox is the same object as this list entry, so the second repackStock call sees it
            // after the first call has run.
            Product oldBox = inventory.get(prod1Index);
            // tellerIndex starts at -10, so a teller must be selected before repacking or
            // userList.get throws.
            inventory.get(prod1Index).repackStock(qty1NeededToPack, StaticMethods.globalTags + "," + userList.get(tellerIndex).getName());
            inventory.get(prod2Index).repackStock(oldBox, qty1NeededToPack, qty2FinalQty, StaticMethods.globalTags + "," + userList.get(tellerIndex).getName());
            Toast.makeText(context, "Repacked Successfully", Toast.LENGTH_LONG).show();
        }
    }

    private void addItemToSlip(final String barcode, final boolean next) {
        Log.d("myLogsJuicer","POSActivity: addItemToSlip:START: barcode="+barcode+","+"next="+next);
        try {
            // A partner must pick an outlet first. The outlet dialog gets the barcode and nothing
            // is added here.
            if (isPartner && outletIndex < 0) {
                Log.d("myLogsJuicer","POSActivity: addItemToSlip:isPartner:outletIndex="+outletIndex+","+"barcode="+barcode);
                showOutletsDialog(barcode);
            } else if (isDistributor || isPartner) {
                boolean isNew = true;
                for (Product p : slipList) {
                    if (p.getBarcode().contentEquals(barcode)) {
                        isNew = false;
                    }
                }
                // Only a new slip line asks for a batch number; cancelling keeps the previous
                // batchNo.
                if (isNew) {
                    final MyInputDialog batchNoDialog = new MyInputDialog(context, "Batch Number", "Input Case Batch Number");
                    batchNoDialog.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                    batchNoDialog.setNegativeButton(getString(R.string.cancel_string), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            batchNoDialog.dismiss();
                            addItemToSlipCommit(barcode, next);
                        }
                    });
                    batchNoDialog.setPositiveButton(getString(R.string.confirm_string), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            batchNo = batchNoDialog.getInputString();
                            batchNoDialog.dismiss();
                            addItemToSlipCommit(barcode, next);
                        }
                    });
                    batchNoDialog.show();
                } else {
                    // item already on the slip: no batch number needed, just add it
                    addItemToSlipCommit(barcode, next);
                }
            }else{
                addItemToSlipCommit(barcode, next);
            }
        } catch (NullPointerException e) {
            addItemToSlipCommit(barcode, next);
        }
    }

    private boolean addItemToSlipCommit(final String barcode, boolean next) {
        boolean isItemFound = false;
        if (barcode != null && barcode.length() > 0) {
            String fixedBarcode = generateBarcode(barcode);
            int index = 0;
            for (Product sp : slipList) {
                // The barcode matches either as scanned or in the form generateBarcode produces.
                if (sp.getBarcode().contentEquals(barcode) || sp.getBarcode().contentEquals(fixedBarcode)) {
                    isItemFound = true;
                    // A scaleQuantity of 0 means no weighed quantity is pending, so one unit is
                    // added. A pending quantity is used once and then cleared.
                    if (scaleQuantity == 0) {
                        sp.setStock(sp.getStock() + 1);
                        // Duration 0 is Toast.LENGTH_SHORT.
                        Toast.makeText(context, "Added 1 More", 0).show();
                    } else {
                        sp.setStock(sp.getStock() + scaleQuantity);
                        scaleQuantity = 0;
                    }
                    slipList.set(index, sp);
                    nextItemButton.setText(">" + sp.toPosString());
                    slipArrayAdapter.updateList(slipList);
                    break;
                }
                index++;
            }
            // Lookup order is slip, inventory, deviations, a new deviation during a manual sale,
            // productDatabase with a price prompt, and finally activity 3.
            if (!isItemFound) {
                for (Product inv : inventory) {
                    if (inv.getBarcode().contentEquals(barcode) || inv.getBarcode().contentEquals(fixedBarcode)) {
                        isItemFound = true;
                        Product slipObj = inv.clone(true);
                        if (scaleQuantity == 0) {
                            slipObj.setStock(1);
                        } else {
                            slipObj.setStock(scaleQuantity);
                            scaleQuantity = 0;
                        }
                        // New slip lines carry the current batch number as their status; existing
                        // lines keep theirs.
                        slipObj.setStatus(batchNo);
                        slipList.add(slipObj);
                        nextItemButton.setText(">" + inv.toPosString());
                        slipArrayAdapter.updateList(slipList);
                        break;
                    }
                }
            }
            if (!isItemFound) {
                isItemFound = addDeviationToSlip(barcode);
                slipArrayAdapter.updateList(slipList);
            }
            if (!isItemFound) {
                if (currentAction.contentEquals(getString(R.string.manual_sale))) {
                    addDeviation(barcode);
                    isItemFound = addDeviationToSlip(barcode);
                    slipArrayAdapter.updateList(slipList);
                    if(isPartner && outletIndex>-1) totalButton.setText("[" + getString(R.string.sale).toUpperCase() + "] " +outletList.get(outletIndex).getName() + " > " + getString(R.string.total) + ": " + StaticMethods.formatRand.format(getTotal()));
                    else totalButton.setText(getString(R.string.total) + ": " + StaticMethods.formatRand.format(getTotal()));
                } else {
                    if (productDatabase.size() == 0)
                        Toast.makeText(context, getString(R.string.update_database), Toast.LENGTH_LONG).show();
                    // No follow-up scan prompt is shown when nothing was found.
                    next = false;
                }
            } else {
                // The label carries the outlet name when selling as a distributor, or as a partner
                // with an outlet chosen.
                if(!isDistributor && (!isPartner || outletIndex<=-1)) totalButton.setText(getString(R.string.total) + ": " + StaticMethods.formatRand.format(getTotal()));
                else totalButton.setText("[" + getString(R.string.sale).toUpperCase() + "] " +outletList.get(outletIndex).getName() + " > " + getString(R.string.total) + ": " + StaticMethods.formatRand.format(getTotal()));

            }
            if (next) {
                Button nextButt = new Button(context);
                nextButt.setText(getString(R.string.scan_next_item_to_sell));
                scanButtonClick(nextButt);
            }
        }
        if (!isItemFound) {
            for (Product product : productDatabase) {
                if (barcode.equals(product.getBarcode())) {
                    isItemFound = true;
                    final Product tempProd = product;
                    final MyInputDialog tempPriceDialog = new MyInputDialog(context, tempProd.toLineString(), getString(R.string.enter_price));
                    tempPriceDialog.setPositiveButton(R.string.confirm_string, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            tempPriceDialog.dismiss();
                            Product p = tempProd.clone(true);
                            // The typed price also becomes the cost, so this line adds zero to
                            // getTotalProfit.
                            p.setPrice(tempPriceDialog.getInputDouble());
                            p.setCost(tempPriceDialog.getInputDouble());
                            // The product is added to inventory before the slip copy's stock is
                            // set to 1.
                            inventory.add(p.clone());
                            p.setStock(1);
                            p.setStatus(batchNo);
                            slipList.add(p);
                            nextItemButton.setText(">" + p.toPosString());
                            slipArrayAdapter.updateList(slipList);
                        }
                    });
                    tempPriceDialog.show();
                    break;
                }
            }
            if (!isItemFound) {
                Toast.makeText(context, getString(R.string.item_not_found), Toast.LENGTH_LONG).show();
                // When nothing matched, the barcode goes to activity 3 with the POS marked paused.
                Bundle bundle = new Bundle();
                bundle.putBoolean("EXTRA_POS_PAUSED", true);
                bundle.putString("EXTRA_CODE", barcode);
                bundle.putBoolean("EXTRA_POS_PAUSED", true);
                launchActivity(3, bundle);
                return isItemFound;
            }
            if (next) {
                Button nextButt = new Button(context);
                nextButt.setText(getString(R.string.scan_next_item_to_sell));
                scanButtonClick(nextButt);
            }
            return isItemFound;
        }
        return isItemFound;
    }

}
