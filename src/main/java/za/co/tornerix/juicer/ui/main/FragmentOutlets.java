/*
 * Shows a rep's outlets in a filterable list, keeps them in step with a server and opens an
 * actions dialog for a chosen outlet. onCreateView wires the views and starts InitialiseTask,
 * which builds a "pen" and "stso" request batch and passes it to sendServerRequest.
 * sendServerRequest splits the batch and runs a DataComm task per piece, and each reply goes to
 * processServerResultThread. That method parses the reply on a worker thread, merges "outstat"
 * outlets into outletList and saves them, then on the main thread refreshes the adapter and may
 * open the dialog for a stored outlet. The threads counter, the online flag, outletList and the
 * "current", "offline", "outlet_prefix" and "outlet_id" preferences are shared along this path.
 */
package za.co.tornerix.juicer.ui.main;

import android.Manifest;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import za.co.tornerix.juicer.Business;
import za.co.tornerix.juicer.Company;
import za.co.tornerix.juicer.CustomListViewAdapter;
import za.co.tornerix.juicer.MyActionsDialog;
import za.co.tornerix.juicer.MyInputDialog;
import za.co.tornerix.juicer.MyListDialog;
import za.co.tornerix.juicer.MyPopupDialog;
import za.co.tornerix.juicer.Product;
import za.co.tornerix.juicer.Questionare;
import za.co.tornerix.juicer.R;
import za.co.tornerix.juicer.StaticAndroidMethods;
import za.co.tornerix.juicer.StaticMethods;
import za.co.tornerix.juicer.User;

/**
 * Lists the rep's outlets, syncs them with the server and shows outlet actions.
 */
public class FragmentOutlets extends Fragment {

    /**
     * Holds the section index read in onCreate; this fragment only sets it.
     */
    private PageViewModel pageViewModel;
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Stores the index in the fragment's arguments so it survives recreation; onCreate reads it
     * back, and uses 2 when there are no arguments.
     */
    public static FragmentOutlets newInstance(int index) {
        FragmentOutlets fragment = new FragmentOutlets();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, index);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Taken from the host activity in onCreate and used for dialogs, toasts, preferences and
     * files.
     */
    private Context context;
    private NavigationView navigationView;

    private SharedPreferences prefs;
    private List<User> userList;

    /**
     * The full outlet list, which is merged on a worker thread and read on the main thread; the
     * adapter holds its own copies, so rows and indexes here can differ from filtered adapter
     * positions.
     */
    private List<Business> outletList;
    private List<Product> outletStock;
    /**
     * Outlet rows are Business objects; the adapter gets a fresh copy of outletList through
     * updateBusinessList after each load or merge.
     */
    private ListView outletListView;
    private ImageButton searchOutletGPSButton;
    private ImageButton searchOutletButton;
    private EditText searchOutletTextView;
    private CustomListViewAdapter outletArrayAdapter;
    private MyActionsDialog outletProfileDialog;
    private MyInputDialog lockDialog;
    private ProgressDialog statusDialog;
    private NotificationManager notificationManager;

    private SwipeRefreshLayout swipeRefreshLayout;
    private View root;

    private String userID;

    private boolean
            isStocking = false,
            isOrdering = false,
            pictureOnly = false,
            online = false;

    private int
            tellerIndex = -10;

    /**
     * Index into outletList of the outlet whose dialog is open; -1 means none, and dismissing the
     * dialog resets it to -1.
     */
    private int
            outletIndex = -1;

    private String
            localTags;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageViewModel = ViewModelProviders.of(this).get(PageViewModel.class);
        // Default section when the fragment was created without arguments.
        int sectionNumber = 2;
        if (getArguments() != null) {
            sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
        }
        pageViewModel.setIndex(sectionNumber);

        context = getActivity();
        // All shared state of this screen (user, location, sales details, pending requests,
        // selected outlet) lives in the "app_storage" preferences.
        prefs = context.getSharedPreferences("app_storage", Context.MODE_MULTI_PROCESS);

        // Synchronized wrappers, because processServerResultThread adds and replaces outlets on
        // its own thread while the UI reads the same list.
        userList = Collections.synchronizedList(new ArrayList<User>());
        outletList = Collections.synchronizedList(new ArrayList<Business>());
        outletStock = new ArrayList<>();
        // "none" stands in for the user ID when none has been stored, and is sent to the server as
        // is.
        userID = prefs.getString("userID", "none");

        // Shown from creation until InitialiseTask finishes or postThreadCleanUp runs, whichever
        // comes first.
        statusDialog = new ProgressDialog(context);
        statusDialog.setTitle(getString(R.string.wait_string));
        statusDialog.setMessage(getString(R.string.initialising));
        statusDialog.setIndeterminate(true);
        statusDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_outlets, container, false);

        searchOutletButton = root.findViewById(R.id.search_outlet_clear_button);
        swipeRefreshLayout = root.findViewById(R.id.swipe_to_refresh_layout);
        // Pulling down re-sends a request batch like initialise's, so refresh and first load share
        // the same reply handling.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);

                StringBuilder serverRequest = new StringBuilder();

                // Each record is a command word and "&"-separated fields ending in "**"; missing
                // coordinates go out as "0.0".
                serverRequest.append("pen&").append(StaticMethods.escape(userID)).append("&")
                        .append(prefs.getString("lat", "0.0")).append("&")
                        .append(prefs.getString("lon", "0.0")).append("&")
                        .append(StaticMethods.currentVersion).append("**");

                // The "stso" record carries the escaped user ID, the sales code, location,
                // version, and the sales name and contact, with placeholder text when those are
                // unset.
                serverRequest.append("stso&").append(StaticMethods.escape(userID)).append("&")
                        .append(prefs.getString("sales_code", "")).append("&")
                        .append(prefs.getString("lat", "0.0")).append("&")
                        .append(prefs.getString("lon", "0.0")).append("&")
                        .append(StaticMethods.currentVersion).append("&")
                        .append(prefs.getString("sales_name", "no name")).append("&")
                        .append(prefs.getString("sales_contact", "no contact")).append("**");

                sendServerRequest(StaticMethods.serverUrl, serverRequest.toString());
            }
        });

        outletListView = root.findViewById(R.id.outlet_list_view);
        searchOutletTextView = root.findViewById(R.id.search_outlet_text_view);
        try {
            // Keeps the keyboard closed when the search box first appears; a null input service or
            // window token is logged and ignored.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchOutletTextView.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }catch (NullPointerException npe){
            Log.w("myLogsJuicer", "FragmentOutlets:scannerEventUSB:NullError");
        }
        outletListView.setTextFilterEnabled(true);

        // The adapter starts with a copy of the still-empty list; rows only appear once
        // updateBusinessList is called after loading or merging.
        outletArrayAdapter = new CustomListViewAdapter(getActivity(), R.layout.product_list_item, new ArrayList<>(outletList));
        // Rows keep outletList's order rather than being re-sorted by the adapter.
        outletArrayAdapter.dontSort();
        outletListView.setAdapter(outletArrayAdapter);
        outletListView.setClickable(true);
        outletListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // The clicked position refers to the filtered adapter, so the loop below looks up
                // the matching outlet in outletList by code and name to get an index that
                // showActionsDialog can use.
                final Company selectedBusiness = (Company) parent.getAdapter().getItem(position);
                // Inventory and preference keys for an outlet use its code plus "_", so code "A12"
                // gives the prefix "A12_".
                final String prefix = selectedBusiness.getCode() + "_";
                // Stays the adapter position if no outlet in outletList matches, and in that case
                // "outlet_prefix" is not written either.
                outletIndex = position;
                int tempPosition = 0;
                for (Business business : outletList) {
                    if (business.getCode().contentEquals(selectedBusiness.getCode()) && business.getName().contentEquals(selectedBusiness.getName())) {
                        outletIndex = tempPosition;
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("outlet_prefix", prefix);
                        editor.apply();
                        break;
                    }
                    tempPosition++;
                }
                showActionsDialog(outletIndex, prefix);
            }
        });

        searchOutletTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters rows on each keystroke; the completion callback does nothing.
                outletArrayAdapter.getFilter().filter(s, new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {

                    }
                });
                // The clear button looks selected only while the search text is non-empty.
                if (s.toString().equalsIgnoreCase("")) {
                    searchOutletButton.setSelected(false);
                } else {
                    searchOutletButton.setSelected(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        FloatingActionButton fab = root.findViewById(R.id.fab_add_outlet);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only shows a toast; no outlet is added.
                Toast.makeText(context, "Coming Soon", Toast.LENGTH_SHORT).show();
            }
        });

        // Starts the first load; its onPreExecute turns on the refresh indicator before the work
        // begins.
        new InitialiseTask().execute();
        return root;
    }

    /**
     * Runs initialise off the main thread, then closes the start-up dialog and shows outletList;
     * the DataComm tasks that initialise starts run separately, so their replies reach the list
     * later through processServerResultThread.
     */
    private class InitialiseTask extends AsyncTask<String, Void, Void> {

        protected void onPreExecute() {
            swipeRefreshLayout.setRefreshing(true);
        }

        protected Void doInBackground(String... actions) {
            // Counted with the network tasks so that postThreadCleanUp only closes the progress UI
            // when little work is left.
            threads++;
            initialise();
            return null;
        }

        public void onPostExecute(Void result) {
            threads--;
            try {
                statusDialog.dismiss();
            } catch (Exception e) {
                Log.w("myLogsJuicer", "statusDialogError: " + e.toString());
            }
            swipeRefreshLayout.setRefreshing(false);
            // Shows whatever outletList holds at this point, which may still be empty if no reply
            // has arrived yet.
            outletArrayAdapter.updateBusinessList(outletList);
            StaticMethods.hideSoftKeyboard(getActivity());
        }
    }

    /**
     * Builds the start-up batch of a "pen" record and a "stso" record and hands it to
     * sendServerRequest; a SecurityException leads to a request for every permission this screen
     * uses.
     */
    private void initialise() {
        try {

            StringBuilder serverRequest = new StringBuilder();

            serverRequest.append("pen&").append(StaticMethods.escape(userID)).append("&")
                    .append(prefs.getString("lat", "0.0")).append("&")
                    .append(prefs.getString("lon", "0.0")).append("&")
                    .append(StaticMethods.currentVersion).append("**");

            serverRequest.append("stso&").append(userID).append("&")
                    .append(prefs.getString("sales_code", ""))
                    .append("&")
                    .append(prefs.getString("lat", "0.0"))
                    .append("&")
                    .append(prefs.getString("lon", "0.0"))
                    .append("&")
                    .append(StaticMethods.currentVersion)
                    .append("&")
                    .append(prefs.getString("sales_name", "no name"))
                    .append("&")
                    .append(prefs.getString("sales_contact", "no contact"))
                    .append("**");

            sendServerRequest(StaticMethods.serverUrl, serverRequest.toString());
        } catch (SecurityException se) {
            requestAllPermissions();
        }
    }

    /**
     * Splits a batch into posts and starts one DataComm task per non-empty piece; strings of three
     * or fewer characters send nothing.
     */
    public void sendServerRequest(String serverUrl, String postParameters) {
        if (postParameters.length() > 3) {
            // Runs of three or more "&" shrink to "&&", so "a&&&&b" becomes "a&&b" and splits into
            // the posts "a" and "b".
            postParameters = postParameters.replaceAll("&&&+", "&&");
            // Only "&&" divides posts; the "**" record ends stay inside the posts.
            String[] posts = Pattern.compile("&&").split(postParameters);
            String lastRequest = posts[posts.length - 1];
            lastRequest = lastRequest.replace("&&", "&");
            posts[posts.length - 1] = lastRequest;

            for (String post : posts) {
                if (!post.contentEquals("") && !post.isEmpty()) {

                    new DataComm().execute(serverUrl, post);
                }
            }
        }
    }

    /**
     * Count of load, post and reply-processing work in progress; it is raised and lowered on both
     * the main and worker threads, and postThreadCleanUp acts once it is at most 1.
     */
    int threads = 0;

    /**
     * Posts one request body (params[1]) to the URL in params[0] and passes the reply text, or
     * "Error" on failure, to processServerResultThread.
     */
    private class DataComm extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            threads++;
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays "Error" when sendPost throws, which sends the reply down the offline path.
            String result = "Error";
            Log.d("myLogsJuicer", "FragmentOutlets:doInBackground Posting: " + params[1]);
            try {
                try {
                    result = StaticMethods.sendPost(params[0], params[1]);
                } catch (final SecurityException se) {
                    // Toasts and dialogs are shown on the main thread
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Data Comm Error!" + se, Toast.LENGTH_LONG).show();
                            StaticMethods.requestPermission(getActivity(), Manifest.permission.INTERNET, StaticMethods.REQUEST_INTERNET);
                        }
                    });
                }
            } catch (final Exception ce) {
                Log.e("myLogsJuicer", "doInBackground Exception: " + ce.toString());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Data Comm Exception!\n" + ce.toString(), Toast.LENGTH_LONG).show();
                    }
                });
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            threads--;
            // An empty reply is treated as "Error", so it is also handled as offline.
            String localResult = result.isEmpty() ? "Error" : result;

            processServerResultThread(localResult);
        }
    }

    /**
     * Writes outletList to "rep_outlets.json" in app storage, and to "rep_outlets.bkp" only when
     * it has more than one outlet, so a list that shrinks to zero or one entry leaves the last
     * backup in place. If either storage check fails, the matching permission is requested and
     * nothing is written.
     */
    private void saveData() {
        if (StaticMethods.isExternalStorageReadable(context)) {
            if (StaticMethods.isExternalStorageWritable(context)) {
                try {
                    if (outletList != null) {
                        File file = new File(context.getFilesDir(), "rep_outlets.json");
                        String tag = "FragmentOutlets:saveDataThread:runnable:" + file.getName();
                        // Writes a copy, so the save does not walk the live list while it may be
                        // changed.
                        StaticMethods.cloneJsonList(file, new ArrayList<>(outletList), tag);
                        Log.d("myLogsJuicer", "FragmentOutlets:Saving...outlets.json: outletList!=null");
                        if (outletList.size() > 1) {
                            file = new File(context.getFilesDir(), "rep_outlets.bkp");
                            tag = "FragmentOutlets:saveDataThread:runnable:" + file.getName();
                            StaticMethods.cloneJsonList(file, new ArrayList<>(outletList), tag);
                            Log.d("myLogsJuicer", "FragmentOutlets:Saving...outlets.bkp: outletList!=null");
                        }
                    }

                } catch (SecurityException se) {
                    Log.e("myLogsJuicer", "FragmentOutlets: Security Exception:" + se.toString());
                    requestAllPermissions();
                } catch (Exception e) {
                    Log.e("myLogsJuicer", "FragmentOutlets:SaveData: Exception:" + e.toString());
                    e.printStackTrace();
                }
            } else {
                StaticMethods.requestPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, StaticMethods.REQUEST_WRITE_STORAGE);
            }
        } else {
            StaticMethods.requestPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, StaticMethods.REQUEST_READ_STORAGE);
        }
    }

    /**
     * Must be called on a thread with a looper, since the Handler made here is how the final step
     * returns to that thread; the parsing itself runs on a new thread. serverRequest collects a
     * follow-up request, which the final step sends.
     */
    private void processServerResultThread(final String result) {
        final Handler handler = new Handler();
        final StringBuilder serverRequest = new StringBuilder();

        Runnable processingResult = new Runnable() {
            public void run() {
                threads++;
                //if we are processing result then we can safely remove current task, assuming it was this
                String request = prefs.getString("current", "");
                Log.d("myLogsJuicer", "FragemntOutlets: Server reply:>" + result);
                Log.d("myLogsJuicer", "FragemntOutlets: Server reply length:>" + result.length());
                // A reply counts as offline if it contains "Nothing", "Error" or an HTML doctype,
                // as an error page would.
                if (result.contains("Nothing") || result.contains("Error") || result.contains("!doctype html")) {
                    online = false;
                    Log.d("myLogsJuicer", "FragemntOutlets: processingRunnable::OFFLINE");
                    String offline = prefs.getString("offline", "");
                    // Appends the failed request and the time to the "offline" queue, so "" plus
                    // current "pen&x" gives "&&pen&x&" followed by the date text.
                    offline = offline + "&&" + request;
                    offline = offline + "&" + new Date().toString();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("offline", offline);
                    editor.putString("current", "");
                    editor.apply();
                } else {
                    online = true;
                    Log.d("myLogsJuicer", "FragemntOutlets: processingRunnable::ONLINE");
                    SharedPreferences.Editor editor = prefs.edit();
                    // A good reply empties both the offline queue and the current request.
                    editor.putString("offline", "");
                    editor.putString("current", "");
                    editor.apply();

                    // Records end at "**" or at two or more "&", and fields are split on single
                    // "&", so "outstat&[...]**9" gives the records "outstat&[...]" and "9", each
                    // with its code in details[0].
                    Pattern positionalParse = Pattern.compile("\\*\\*|&&+");
                    Pattern valueParse = Pattern.compile("&");
                    for (String currentRequestResult : positionalParse.split(result)) {
                        Log.d("myLogsJuicer", "FragemntOutlets: processingRunnable::message = " + currentRequestResult);
                        String[] details = valueParse.split(currentRequestResult);
                        //Check if we have Details
                        if (details.length > 0 && details[0].length() > 0) {
                            // Only the fields after the code are unescaped; the code is matched as
                            // sent.
                            for (int c = 1; c < details.length; c++) {
                                details[c] = StaticMethods.unescape(details[c]);
                            }
                            switch (details[0]) {
                                // Code "9" leads to a "new" registration request built from the
                                // stored profile; it is only sent in the final step, when online
                                // and the reply has no lowercase "error".
                                case "9": {
                                    String companyName = prefs.getString("company_name", "none");
                                    String userName = prefs.getString("name", "none");
                                    String companyCode = prefs.getString("company_code", "");
                                    String contact = prefs.getString("contact", "none");
                                    String email = prefs.getString("email", "none");
                                    String clientType = prefs.getString("client_type", "");
                                    String address = prefs.getString("address", "Unknown");
                                    String promoCode = prefs.getString("promo_code", "");

                                    // Builds a "new" request from the stored profile, each field
                                    // escaped.
                                    serverRequest.append("new&")
                                            .append(StaticMethods.escape(userID)).append("&")
                                            .append(StaticMethods.escape(companyName)).append("&")
                                            .append(StaticMethods.escape(companyCode)).append("&")
                                            .append(StaticMethods.escape(email)).append("&")
                                            .append(StaticMethods.escape(address)).append("&")
                                            .append(StaticMethods.escape(userName)).append("&")
                                            .append(StaticMethods.escape(contact)).append("&")
                                            .append(StaticMethods.escape(clientType)).append("&")
                                            .append(StaticMethods.escape(promoCode));


                                    break;
                                }
                                // These codes are accepted and ignored, which keeps them out of
                                // the "Unknown Response" log.
                                case "0": {
                                    break;
                                }
                                case "1": {
                                    break;
                                }
                                // Merges the JSON outlet list in details[1] into outletList by
                                // business ID, and records the sync time in "last_sync_outlets".
                                case "outstat": {
                                    Log.d("myLogsJuicer", "FragemntOutlets: stores Response: >" + currentRequestResult + "<");
                                    long currentTime = new Date().getTime();
                                    SharedPreferences.Editor edit = prefs.edit();
                                    edit.putLong("last_sync_outlets", currentTime);
                                    edit.apply();
                                    List<Business> fetchedList = (List<Business>) (List) StaticMethods.parseJsonList(Business.class, details[1]);
                                    for (Business business : fetchedList) {
                                        boolean businessExists = false;
                                        int tempIndex = 0;
                                        for (Business mainBusiness : outletList) {
                                            if (mainBusiness.fetchBusinessID().contentEquals(business.fetchBusinessID())) {
                                                // An existing outlet is replaced only if the fetched
                                                // copy was updated later; an older or equal copy
                                                // leaves it unchanged.
                                                if (mainBusiness.getLastUpdated().before(business.getLastUpdated())) {
                                                    outletList.set(tempIndex, business);
                                                }
                                                businessExists = true;
                                                break;
                                            }
                                            tempIndex++;
                                        }
                                        if (!businessExists) {
                                            // Only new outlets get this check: a last-update time
                                            // more than StaticMethods.WEEK ahead of now is divided
                                            // by 1000 before the outlet is added.
                                            if (business.getLastUpdated().getTime() > currentTime + StaticMethods.WEEK) {
                                                business.setLastUpdated(new Date(business.getLastUpdated().getTime() / 1000));
                                            }
                                            outletList.add(business);
                                        }
                                    }
                                    // Saves after every merge, on this worker thread.
                                    saveData();
                                    break;
                                }
                                case "UAE": {
                                    break;
                                }
                                case "tmr": {
                                    break;
                                }
                                default:
                                    Log.e("myLogsJuicer", "Unknown Response: >" + details[0] + "<");
                                    break;
                            }
                        }
                    }
                }


                // Back on the handler's thread: lowers the count raised above, updates the status
                // colour and list, and sends any follow-up request.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        threads--;
                        if (threads <= 1) {
                            postThreadCleanUp();
                        }
                        if (online) {
                            ((TextView) root.findViewById(R.id.copywrite_text)).setTextColor(context.getResources().getColor(R.color.lemon_lime_green));
                            outletArrayAdapter.updateBusinessList(outletList);
                            StaticMethods.hideSoftKeyboard(getActivity());

                            // serverRequest is only filled by a "9" record, so the length check
                            // skips an empty builder.
                            if (!result.contains("error") && serverRequest.length() > 5) {
                                sendServerRequest(StaticMethods.serverUrl, serverRequest.toString());
                            }
                        } else {
                            ((TextView) root.findViewById(R.id.copywrite_text)).setTextColor(context.getResources().getColor(R.color.grey));
                        }
                        // A stored "outlet_id" reopens the dialog for the outlet with that code
                        // after each reply, until dismissing the dialog clears it.
                        String prefix = prefs.getString("outlet_id", "");
                        if (prefix.length() > 1) {
                            for (int counter = 0; counter < outletList.size(); counter++) {
                                if (prefix.contentEquals(outletList.get(counter).getCode())) {
                                    outletIndex = counter;
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("outlet_prefix", outletList.get(counter).getPrefix());
                                    editor.apply();
                                    showActionsDialog(outletIndex, outletList.get(counter).getPrefix());
                                    break;
                                }
                            }
                        }
                    }
                });
            }
        };
        new Thread(processingResult).start();
    }

    /**
     * Closes the progress dialog, stops the refresh spinner and hides the keyboard once at most
     * one unit of work remains.
     */
    private void postThreadCleanUp() {
        if (threads <= 1) {
            try {
                statusDialog.dismiss();
            } catch (Exception e) {
                Log.w("myLogsJuicer", "statusDialogError: " + e.toString());
            }
            swipeRefreshLayout.setRefreshing(false);
            StaticMethods.hideSoftKeyboard(getActivity());
        }
    }

    /**
     * Builds and shows the dialog for outletList[selectedOutletIndex]: details, stock stored under
     * prefixName, survey and navigation buttons, and a price popup for each item.
     */
    private void showActionsDialog(final int selectedOutletIndex, final String prefixName) {

        // Loads the inventory stored for this outlet's prefix; the dialog receives a copy.
        outletStock = StaticAndroidMethods.retrieveInventory(getActivity(), new ArrayList<Product>(), prefixName);
        outletProfileDialog = new MyActionsDialog(context, outletList.get(selectedOutletIndex).getName(), new ArrayList<>(outletStock));
        outletProfileDialog.setMessage(outletList.get(selectedOutletIndex).toDetailString());
        outletProfileDialog.linkify();

        outletProfileDialog.setSurveyButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    SharedPreferences.Editor editor = prefs.edit();
                    // Stores the ID of the outlet's first survey question. A null questionnaire is
                    // logged and opens nothing; an empty question list shows a toast and an empty
                    // feedback dialog.
                    editor.putInt("survey_index", outletList.get(selectedOutletIndex).getQuestionare().getQuestions().get(0).getSid());
                    editor.apply();
                } catch (NullPointerException npe) {
                    Log.w("myLogsJuicer", "SurveyActivity:outletProfileDialog:setSurveyButton: CLICKED: Null Pointer on SurveyID");
                    return;
                } catch (IndexOutOfBoundsException iobe) {
                    Log.w("myLogsJuicer", "SurveyActivity:outletProfileDialog:setSurveyButton: CLICKED: No Surveys");
                    Toast.makeText(context, "No Surveys for Outlet, Please Select a Survey", Toast.LENGTH_SHORT).show();
                }
                showUpdateFeedback(selectedOutletIndex);
            }
        });

        try {
            final Double[] eventLocation;
            // The navigate button is only added when the latitude is non-zero; a failure reading
            // the location is printed and the dialog still opens.
            eventLocation = outletList.get(selectedOutletIndex).getLocation();
            if (eventLocation[0] != 0) {
                // Let other people navigate to the outlet
                outletProfileDialog.setNavigateButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(context, "Navigating to Outlet", Toast.LENGTH_LONG).show();
                        // Locale.ENGLISH keeps "." as the decimal mark, so -26.2, 28.0 becomes
                        // "daddr=-26.200000,28.000000".
                        String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f",
                                eventLocation[0], eventLocation[1]);
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                        startActivity(intent);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        outletProfileDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clears "outlet_id" so replies stop reopening this dialog, and saves the prefix
                // and index of the outlet last shown.
                outletProfileDialog.dismiss();
                outletStock.clear();
                outletIndex = -1;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("outlet_id", "");
                editor.putString("outlet_prefix", prefixName);
                editor.putInt("outlet_index", selectedOutletIndex);
                editor.apply();
            }
        });
        outletProfileDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Product foundAsset = (Product) parent.getAdapter().getItem(position);
                // Shows price and cost in Rand format, followed by the supplier list.
                String contents = foundAsset.toAdapterString() + "\n" + getString(R.string.price) + ": " + StaticMethods.formatRand.format(foundAsset.getPrice()) + "\t => " + getString(R.string.cost) + ": " + StaticMethods.formatRand.format(foundAsset.getCost());
                contents = contents + "\nSuppliers: " + foundAsset.fetchSuppliersString();
                MyPopupDialog popupDialog = new MyPopupDialog(context,
                        foundAsset.getBrand(), contents);
                popupDialog.useDefaults();
                popupDialog.alignLeft();
                popupDialog.show();
            }
        });
        outletProfileDialog.show();
    }

    /**
     * Opens a list dialog of the outlet's survey questions, titled with the questionnaire title
     * and the outlet name; the list is a copy, so the dialog does not change the outlet's own
     * questions.
     */
    void showUpdateFeedback(final int selectedOutletIndex) {
        final Business currentOutlet = outletList.get(selectedOutletIndex);
        final Questionare currentOutletQuestionare = currentOutlet.getQuestionare();

        Log.d("myLogsJuicer", "SurveyActivity: currentOutletQuestionare: >" + currentOutletQuestionare.toString());

        ArrayList questions = new ArrayList<>(currentOutletQuestionare.getQuestions());
        final MyListDialog feedbackDialog = new MyListDialog(context, questions, false);
        feedbackDialog.setTitle(currentOutletQuestionare.getTitle() + "\n" + currentOutlet.getName());
        feedbackDialog.useDefaults();
        feedbackDialog.setIcon(context, R.drawable.app_icon);
        feedbackDialog.notifyDataSetChanged();
        feedbackDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                feedbackDialog.dismiss();
            }
        });
        feedbackDialog.show();
    }

    /**
     * Requests storage, network, camera and location permissions at once.
     */
    protected void requestAllPermissions() {
        // The user's answer goes to the host activity under REQUEST_ALL_RELEVANT_PERMISSIONS, not
        // to this fragment.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, StaticMethods.REQUEST_ALL_RELEVANT_PERMISSIONS);
    }
}
