package za.co.tornerix.juicer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class POSActivity extends AppCompatActivity implements
        LocationListener,
        NavigationView.OnNavigationItemSelectedListener {

    private SharedPreferences prefs;
    private String userID;

    Context context;
    private ProgressDialog statusDialog;

    private boolean pendingMessages = false;
    private boolean waitingForResult = false;
    private String currentAction = "";

    private SalesList salesRoll;
    private String displayedDialog = "";
    private UsbDevice mDevice; // USB DEVICE;

    private List<User> userList;
    private int tellerIndex = -10;

    //**********************************  START FUNCTIONS  ************************************************

    private void showLastMessage(){
        if (!isFinishing()){
            try{
                final String messages = prefs.getString("messages","");
                final String[] messagePacks = messages.split("##");
                final String[] messageParts = messagePacks[messagePacks.length-1].split("&");

                final MyPopupDialog popupDialog = new MyPopupDialog(context);
                popupDialog.setTitle(messageParts[1]);
                popupDialog.setMessage(messageParts[0]);
                popupDialog.useDefaults();
                popupDialog.show();
                try{
                    if (Boolean.parseBoolean(messageParts[5]) && messagePacks[messagePacks.length-1].contains("!!u")){ // CLICKABLE
                        popupDialog.setNegativeButton(getString(R.string.reject_string), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                popupDialog.dismiss();
                                messagePacks[messagePacks.length-1] = messagePacks[messagePacks.length-1].replace("!!u", "!!r");

                                String messagesUpdate = "";
                                for (String item: messagePacks) {
                                    messagesUpdate += item + "##";
                                }
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("messages", messagesUpdate);
                                editor.apply();
                                pendingMessages = true;

                                Toast.makeText(context, getString(R.string.confirmed_string), Toast.LENGTH_SHORT).show();
                            }
                        });

                        popupDialog.setNeutralButton(getString(R.string.wait_string), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                popupDialog.dismiss();
                            }
                        });
                        popupDialog.setPositiveButton(getString(R.string.accept_string), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                popupDialog.dismiss();
                                messagePacks[messagePacks.length-1] = messagePacks[messagePacks.length-1].replace("!!u", "!!a");

                                String messagesUpdate = "";
                                for (String item: messagePacks) {
                                    messagesUpdate += item + "##";
                                }
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("messages", messagesUpdate);
                                editor.apply();
                                pendingMessages = true;

                                Toast.makeText(context, getString(R.string.confirmed_string), Toast.LENGTH_SHORT).show();

                            }
                        });

                    }
                }catch (ArrayIndexOutOfBoundsException e){
                    // message without the clickable flag
                }catch (Exception e){
                    e.printStackTrace();
                }

                pendingMessages = false;
            }catch (Exception e){
                Log.e("myLogsJuicer", "POS: showLastMessage: ERROR: " + e);
            }

        }
    }

    public void showCashUpDialog(View view){
        if(tellerIndex > -1 && userList.get(tellerIndex).getLevel() <= 1){

            final ArrayList<ProductSale> productSales = new ArrayList<>(salesRoll.getProductSaleList());
            final double salesAmount = salesRoll.getTotalSales();
            final double salesCostAmount = salesRoll.getTotalSalesCost();
            final MyListDialog myListDialog = new MyListDialog(context, productSales);
            myListDialog.useDefaults();
            myListDialog.setTitle(getString(R.string.cash_up)+" (" + StaticMethods.formatRand.format(salesAmount) + ")");

            myListDialog.setCancelable(true);

            myListDialog.setPositiveButton(getString(R.string.summary), new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    final MyPopupDialog summaryDialog = new MyPopupDialog(context);
                    summaryDialog.alignLeft();
                    summaryDialog.setTitle(getString(R.string.sales_summary));
                    String summary = context.getString(R.string.total_sales)+" :" + StaticMethods.formatRand.format(salesAmount) + "\n";
                    summary += context.getString(R.string.total_profit)+" :" + StaticMethods.formatRand.format(salesAmount - salesCostAmount) + "\n";
                    summary += "\n";
                    summary += context.getString(R.string.cash_sales)+" :" + StaticMethods.formatRand.format(salesRoll.fetchTotalCashSales())+"\n";
                    summary += context.getString(R.string.cash_cost_of_sales)+" :" + StaticMethods.formatRand.format(salesRoll.fetchTotalCashCost())+"\n";
                    summary += "\n";
                    summary += context.getString(R.string.card_sales)+" :"+StaticMethods.formatRand.format(salesRoll.fetchTotalCardSales())+"\n";
                    summary += context.getString(R.string.card_cost_of_sales)+" :"+StaticMethods.formatRand.format(salesRoll.fetchTotalCardCost())+"\n";
                    summary += "\n";
                    summary += context.getString(R.string.best_profit)+" :" + "\n";
                    summary += salesRoll.bestProfit().toSlipStringQty2LinesProfit(30) + " profit\n";
                    summary += "\n";
                    summary += context.getString(R.string.best_seller)+" :" + "\n";
                    summary += salesRoll.bestSeller().toSlipStringQty2Lines(30) + "\n";
                    summaryDialog.setMessage(summary);

                    summaryDialog.setPositiveButton(getString(R.string.close_till), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            String date = StaticMethods.getNiceDateString(new Date());
                            String filename = "Sales_" + date + "_" + prefs.getString("sales_code","") + ".csv";
                            String exportString = date + "\n";
                            exportString += ProductSale.csvHeaders + "\n";

                            for(ProductSale prodItem: salesRoll.getProductSaleList()){
                                exportString += prodItem.toCSV() + "\n";
                            }
                            exportString += "\n" + getString(R.string.cash_payment) +
                                    "," + StaticMethods.formatRand.format(prefs.getFloat("cash_pay", 0.0f)) + "\n";
                            exportString += getString(R.string.card_payment) +
                                    "," + StaticMethods.formatRand.format(prefs.getFloat("card_pay", 0.0f));

                            File f = new File(StaticAndroidMethods.getExternalFilesDir(context),filename);
                            String oldExport = StaticMethods.readFromFile(f);
                            oldExport += "\n***************************************\n" + exportString;
                            StaticMethods.writeToFile(oldExport,f);

                            // Close the till and report it before clearing the sales
                            salesRoll.setStatus("closed_" + date);
                            sendServerRequest(StaticMethods.serverUrl,"syn&" +
                                    StaticMethods.escape(userID) + "&" + prefs.getString("sales_code","") + "&" +
                                    StaticMethods.escape(StaticMethods.toJson(salesRoll,"POSActivity:CloseTill:syn"))
                            );

                            salesRoll.clear();
                            summaryDialog.dismiss();
                            myListDialog.dismiss();
                            displayedDialog = "";

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putFloat("card_pay", 0.0f);
                            editor.putFloat("cash_pay", 0.0f);
                            editor.apply();
                        }
                    });
                    summaryDialog.setNegativeButton(getString(R.string.cancel_string), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            summaryDialog.dismiss();
                        }
                    });
                    summaryDialog.show();
                }
            });
            myListDialog.setNegativeButton(getString(R.string.cancel_string), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    myListDialog.dismiss();

                    displayedDialog = "";
                }
            });
            myListDialog.setNeutralButton(getString(R.string.send), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    myListDialog.dismiss();
                    displayedDialog = "";

                    StringBuilder message = new StringBuilder(StaticMethods.getNiceDateString(new Date()));
                    message.append("\n");
                    message.append(ProductSale.csvHeaders);
                    message.append("\n");
                    for(ProductSale prodItem: salesRoll.getProductSaleList()){
                        message.append(prodItem.toCSV());
                        message.append("\n");
                        message.append(prodItem.toSlipString(32));
                        message.append("\n");
                    }
                    String payments = "\n" + getString(R.string.cash_payment) + "," + StaticMethods.formatRand.format(prefs.getFloat("cash_pay", 0.0f)) + "\n";
                    payments += getString(R.string.card_payment) + "," + StaticMethods.formatRand.format(prefs.getFloat("card_pay", 0.0f));
                    message.append(payments);
                    message.append(payments);

                    File exportFile = new File(StaticAndroidMethods.getExternalFilesDir(context),"Sales.csv");
                    StaticMethods.writeToFile(message.toString(), exportFile);

                    sendServerRequest(StaticMethods.serverUrl,"syn&" +
                            StaticMethods.escape(userID) + "&" + prefs.getString("sales_code","") + "&" +
                            StaticMethods.escape(StaticMethods.toJson(salesRoll, "POSActivity:showCashUpDialog:send CLICK"))
                    );

                    if (mDevice != null){
                        printToPrinter(message.toString());
                    }


                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Sales: "+ StaticMethods.getNiceDateString(new Date()));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "\nSent via Ubiquitous Group: POS");

                    if(!exportFile.exists() || !exportFile.canRead()){
                        Toast.makeText(getApplicationContext(), "Error Export File Not Found", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Uri uri = Uri.fromFile(exportFile);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivityForResult(Intent.createChooser(sendIntent, "Export Using.."), 5);
                }
            });
            myListDialog.show();
            displayedDialog = "showCashUpDialog";

            hideKeyboard();

            // Update Server
            sendServerRequest(StaticMethods.serverUrl, "syn&" +
                    StaticMethods.escape(userID) + "&" + prefs.getString("sales_code","") + "&" +
                    StaticMethods.escape(StaticMethods.toJson(salesRoll, "POSActivity:showCashUpDialog"))
            );

        }else{

            final MyInputDialog inputDialog = new MyInputDialog(context, getString(R.string.input_password),getString(R.string.input_super_password));
            inputDialog.useDefaults();
            inputDialog.showNumpad();
            inputDialog.passwordify();

            inputDialog.setCancelable(true);

            inputDialog.setPositiveButton(getString(R.string.confirm_string), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        String newPin = inputDialog.getInputString();
                        int i = validatePin(newPin);
                        if(i > -1){
                            if (userList.get(i).getLevel() <= 1){
                                inputDialog.dismiss();
                                showCashUpDialog(view);
                                // Update Server
                                sendServerRequest(StaticMethods.serverUrl, "syn&" +
                                        StaticMethods.escape(userID) + "&" + prefs.getString("sales_code","") + "&" +
                                        StaticMethods.escape(StaticMethods.toJson(salesRoll, "POSActivity:showCashUpDialog:confirm CLICK"))
                                );
                            }else{
                                Toast.makeText(context, getString(R.string.confirm_string), Toast.LENGTH_LONG).show();
                            }
                        }else{
                            inputDialog.clearInput();
                            Toast.makeText(context, getString(R.string.warning_not_super), Toast.LENGTH_LONG).show();
                        }
                    }catch (NumberFormatException e) {
                        MyPopupDialog errorDialog = new MyPopupDialog(context, getString(R.string.number_error),getString(R.string.invalid_number));
                        errorDialog.useDefaults();
                        errorDialog.show();
                    }

                }
            });
            inputDialog.show();

        }

    }

    public void showClearSalesDialog(View view){
        final MyPopupDialog messageDialog = new MyPopupDialog(context,getString(R.string.clear),getString(R.string.clear_sales_log));
        messageDialog.setCancelable(false);
        messageDialog.setPositiveButton(getString(R.string.clear), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                salesRoll.clear();
                messageDialog.dismiss();
                displayedDialog = "";
            }
        });
        messageDialog.show();
        displayedDialog = "showClearSalesDialog";
    }

    /**
     * Sends the message to the given server url in the background; messages of three
     * characters or fewer are not sent.
     */
    public void sendServerRequest(final String tag, final String message) {
        if (message.length() > 3){
            new DataComm().execute(tag,message);
        }
    }

    /*
    *****************************************  Sharing  ************************
     */

    protected void sendWhatsApp(String number, String message){
        if (userList.get(tellerIndex).getLevel() <= 2){
            number = number.replace("+","").replace(" ", "");

            // Local numbers get the country code
            if (number.indexOf("0") == 0) { number = "27" + number.substring(1); }

            String message1 = message + "\n\nSent via eTill";

            try {
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setData(Uri.parse("http://api.whatsapp.com/send?phone=" + number +"&text=" + Uri.encode(message1)));
                startActivity(sendIntent);
            }catch (Exception e){
                e.printStackTrace();
            }

        }else{
            Toast.makeText(context, getString(R.string.coming_soon), Toast.LENGTH_SHORT).show();
        }
    }

    public void launchActivity(int activityCode, Bundle extras) {
        Log.d("myLogsJuicer", "POSActivity:launchActivity: CLICKED: WITH EXTRAS");

        Intent i;
        switch (activityCode) {
            case 9:
                StaticMethods.launchActivityUrl(this, activityCode, extras);
                break;
            case 4:
                Log.d("myLogsJuicer", "POSActivity:launchActivity: TELL_ACT");
                addUserDialog(null);
                break;
            case 7:
                StaticMethods.launchActivityUrl(this, activityCode, extras);
                break;
            case 3:
                i = new Intent(context, AddProduct.class);
                i.putExtras(extras);
                startActivityForResult(i, 3);
                break;
            default:
                Toast.makeText(context, "No Launcher for ActivityCode:" + activityCode, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        waitingForResult = true;
        switch (requestCode) {
            case 4:
                for (User tempUser: (List<User>) (List) StaticMethods.readJsonList(new File(context.getFilesDir(),"ubin.dat"),User.class)){
                    boolean existingDataFound = false;
                    int iTeller = 0;
                    for (User teller: userList) {
                        if (teller.getName().contentEquals(tempUser.getName())){
                            userList.set(iTeller, tempUser);
                            existingDataFound = true;
                            break;
                        }
                        iTeller++;
                    }
                    if (!existingDataFound){
                        userList.add(tempUser);
                    }
                }

                if (userList.size() == 1){
                    Toast.makeText(getApplicationContext(),getString(R.string.no_tellers), Toast.LENGTH_SHORT).show();
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            case 3:
                if (resultCode == RESULT_OK) {
                    Log.d("myLogs", "POS:onActivityResult: EDIT_PRO_ACT:>RESULT_OK");
                    statusDialog.setTitle(getString(R.string.wait_string));
                    statusDialog.setMessage(getString(R.string.updating));
                    statusDialog.setIndeterminate(true);
                    statusDialog.show();

                    new RefreshNewProductsTask().execute(data);
                    break;
                } else {
                    Log.d("myLogs", "POS:onActivityResult: EDIT_PRO_ACT:>RESULT_CANCELED");
                    break;
                }
            case 49374:

                Log.d("myLogsJuicer","myLogsJuicer: POSACTIVITY: onActivityResult=SCAN_ACT: ");
                if (data != null && resultCode != RESULT_CANCELED && data.getStringExtra("SCAN_RESULT") != null && data.getStringExtra("SCAN_RESULT").length() > 0) {
                    String scanResult = data.getStringExtra("SCAN_RESULT");

                    final String[] details = scanResult.split(">");
                    if (details.length > 2 && details[0].contentEquals("sync")){
                        if (userList.get(tellerIndex).getLevel() <= 0){
                            final String testCode = details[1];
                            Log.d("myLogsJuicer", "POSActivity: onActivityResult: code_obf = " + testCode + "=>encrypted");

                            String teller_names_pins_images = details[2];
                            final List<User> tempUserList = new ArrayList<>();
                            for (String userString: teller_names_pins_images.split("#")){
                                tempUserList.add(new User().fromSyncString(userString));
                            }

                            final MyInfoListDialog myWarningDialog = new MyInfoListDialog(context, tempUserList);
                            myWarningDialog.setTitle(getString(R.string.warning));
                            myWarningDialog.setMessage(getString(R.string.erase_teller_data));
                            myWarningDialog.setPositiveButton(getString(R.string.confirm_string), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    myWarningDialog.dismiss();

                                    SharedPreferences.Editor editor = prefs.edit();
                                    try{
                                        editor.putString("company_code", testCode);
                                        editor.putString("userID", testCode);
                                        editor.putString("user_type", "user");
                                        editor.putString("sales_code", StaticMethods.generateSalesCode(testCode,50));
                                        editor.putString("client_type",details[3]);
                                        editor.putString("company_name",details[4]);
                                        editor.putString("address",details[5]);
                                        editor.apply();
                                    }catch (IndexOutOfBoundsException e){
                                        editor.apply();
                                    }

                                    Toast.makeText(context,getString(R.string.sync_success),Toast.LENGTH_LONG).show();

                                    userList.clear();
                                    for (User user: tempUserList){
                                        userList.add(user);
                                    }

                                    // Save UserList
                                    saveDataThread(false);
                                }
                            });
                            myWarningDialog.setNegativeButton(getString(R.string.cancel_string), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    myWarningDialog.dismiss();
                                }
                            });
                            myWarningDialog.show();

                        }else {
                            Toast.makeText(context, getString(R.string.warning_not_owner), Toast.LENGTH_LONG).show();
                            fabLock(null); // Lock it
                        }
                    }else {
                        String barcode = scanResult.split("&")[0].trim();

                        Log.d("myLogsJuicer", "myLogsJuicer: POSACTIVITY: onActivityResult: currentAction=" + currentAction + "\tbarcode=" + barcode);
                        processScanResult(barcode,currentAction);
                    }
                } else {
                    Toast.makeText(context, getString(R.string.no_scan_data), Toast.LENGTH_SHORT).show();
                }

                break;

            case 5:
                if (resultCode == RESULT_OK) {
                    this.showClearSalesDialog(null);
                }
                break;

            default:
                Toast.makeText(context, "Unknown Activity Source", Toast.LENGTH_LONG).show();
        }
    }

}
