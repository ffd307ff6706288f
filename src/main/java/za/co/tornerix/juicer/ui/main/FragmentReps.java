/*
 * Shows a searchable list of users, loaded first from two stored JSON files and then refreshed
 * from a server, with dialogs for viewing a user, sharing the app and syncing a business code.
 * onCreate must run before onCreateView, because it sets up the context, preferences, user id and
 * the synchronized userList that the views and tasks use. onCreateView builds the list and buttons
 * and then starts InitialiseTask, which merges stored users and sends an "stsu" request.
 * sendServerRequest breaks a request into DataComm posts. Each reply goes to
 * processServerResultThread, which parses it on a worker thread, merges users, saves them and
 * posts a UI refresh. The shared threads counter decides when the refresh spinner stops.
 */
package za.co.tornerix.juicer.ui.main;

import android.Manifest;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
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

import za.co.tornerix.juicer.CustomListViewAdapter;
import za.co.tornerix.juicer.MyInfoListDialog;
import za.co.tornerix.juicer.MyInputDialog;
import za.co.tornerix.juicer.MyPopupImageDialog;
import za.co.tornerix.juicer.Product;
import za.co.tornerix.juicer.R;
import za.co.tornerix.juicer.SalesList;
import za.co.tornerix.juicer.StaticAndroidMethods;
import za.co.tornerix.juicer.StaticMethods;
import za.co.tornerix.juicer.User;

/**
 * One tab page of the main screen, built through newInstance so that its section index travels in
 * the arguments bundle.
 */
public class FragmentReps extends Fragment {
    /**
     * Bundle key written by newInstance and read back in onCreate.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    private String localTags;

    private EditText searchRepTextView;
    private ImageButton searchRepButton, searchRepGPSButton;
    private CustomListViewAdapter repArrayAdapter;
    private List<Product> repStock, inventory;
    /**
     * Wrapped as a synchronized list in onCreate, because it is filled on the InitialiseTask
     * background thread, changed on reply worker threads and copied into the adapter on the UI
     * thread.
     */
    private List<User> userList;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Created in onCreate; postThreadCleanUp and InitialiseTask.onPostExecute dismiss it and log
     * any exception that dismissal throws.
     */
    private ProgressDialog statusDialog;

    private PageViewModel pageViewModel;

    private MyInputDialog lockDialog;
    /**
     * Collapses runs of three, four or five '&' to "&&", splits on "&&" and starts one DataComm
     * per non-empty piece, so each piece is posted on its own. For example "a&1&&&b&2**" becomes
     * "a&1&&b&2**" and posts "a&1" and "b&2**" separately. Data of three characters or fewer sends
     * nothing.
     */
    public void sendServerRequest(String serverUrl, String data){
        if(data.length()>3) {
            // Split the request string into separate requests
            String ds = data.replace("&&&&&", "&&").replace("&&&&", "&&").replace("&&&", "&&");
            String[] posts = Pattern.compile("&&").split(ds);
            String lastRequest = posts[posts.length - 1];
            lastRequest = lastRequest.replace("&&", "&");
            posts[posts.length - 1] = lastRequest;
            for (String post : posts) {
                // A leading or trailing "&&" leaves an empty piece after the split, and that piece
                // is skipped here.
                if (!post.contentEquals("") && !post.isEmpty()) {
                    // The argument order matters: doInBackground reads the URL from index 0 and
                    // the body from index 1.
                    new DataComm().execute(serverUrl, post );
                }
            }
        }
    }

    /**
     * Posts one request body and passes the reply to processServerResultThread. Its increment and
     * decrement of threads bracket the network call.
     */
    private class DataComm extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            // This count is still above zero when onPostExecute lowers it, because
            // processServerResultThread raises it again before its own cleanup check runs.
            threads++;
        }

        @Override
        protected String doInBackground(String... arg0) {
            // If the post fails, "Error" is returned, and processServerResultThread treats any
            // reply containing "Error" as offline.
            String result = "Error";
            Log.d("myLogsJuicer", "FragmentReps:doInBackground Posting: " + arg0[1]);
            try {
                try {
                    // A SecurityException from the post leaves result as "Error". It shows a toast
                    // and asks for the INTERNET permission, both posted to the main looper because
                    // toasts and permission requests need the UI thread.
                    result = StaticMethods.sendPost(arg0[0], arg0[1]);
                } catch (final SecurityException ignored) {
                    // Toasts and dialogs are shown on the main thread
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Data Comm Error!" + ignored, Toast.LENGTH_LONG).show();
                            StaticMethods.requestPermission(getActivity(), Manifest.permission.INTERNET, StaticMethods.REQUEST_INTERNET);
                        }
                    });
                }
            } catch (final Exception e) {
                // Any other failure is logged and shown as a toast on the main thread. The request
                // is not retried.
                Log.e("myLogsJuicer", "doInBackground Exception: " + e.toString());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Data Comm Exception!\n" + e.toString(), Toast.LENGTH_LONG).show();
                    }
                });
            }
            return result;
        }

        @Override
        protected void onPostExecute(final String response) {
            threads--;
            String localResult = response;
            // An empty reply is turned into "Error" so that it takes the offline path, the same as
            // a failed post.
            if (localResult.isEmpty())
                localResult = "Error";
            processServerResultThread(localResult);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_reps, container, false);

        searchRepButton = root.findViewById(R.id.search_rep_clear_button);
        swipeRefreshLayout = root.findViewById(R.id.swipe_to_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                // Pull-to-refresh sends the same "stsu" request shape as initialise: fields joined
                // by '&' and ending in "**". sendServerRequest posts it as a single piece because
                // it holds no "&&".
                String repsRequest = "stsu&"+userID+"&"
                        +prefs.getString("sales_code","")+"&"
                        +prefs.getString("lat","0.0")+"&"
                        +prefs.getString("lon","0.0")+"&"+StaticMethods.currentVersion+"&"+
                        prefs.getString("sales_name","no name")+"&"+prefs.getString("sales_contact","no contact")+"**";
                sendServerRequest(StaticMethods.serverUrl,repsRequest);
            }
        });

        repListView = root.findViewById(R.id.rep_list_view);
        searchRepTextView = root.findViewById(R.id.search_rep_text_view);
        // Hide the soft keyboard
        try {
            // Any NullPointerException while hiding the keyboard is only logged, so the view still
            // builds.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchRepTextView.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        } catch (NullPointerException ignored) {
            Log.w("myLogsJuicer", "FragmentReps:scannerEventUSB:NullError");
        }
        repListView.setTextFilterEnabled(true);
        // The adapter gets a copy of userList, which is usually still empty at this point. New
        // users only appear when updateListObj hands it a fresh copy.
        repArrayAdapter = new CustomListViewAdapter(getActivity(), R.layout.product_list_item, new ArrayList<Object>(userList));
        repArrayAdapter.dontSort();
        repListView.setAdapter(repArrayAdapter);
        repListView.setClickable(true);
        repListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The user is read from the adapter and not from userList, because while a search
                // filter is active the tapped position refers to the filtered rows.
                final User rep = (User) parent.getAdapter().getItem(position);
                SalesList sl = new SalesList();
                sl.setProductSaleList(rep.getTellerSales());
                sl.setDeviceName(rep.getName());
                sl.setStatus("Active");
                List<String> l;
                // If fetchFormattedStores throws ArrayIndexOutOfBoundsException, the dialog falls
                // back to the raw store list.
                try {
                    l = new ArrayList<>(rep.fetchFormattedStores());
                } catch (ArrayIndexOutOfBoundsException ignored){
                    l = new ArrayList<>(rep.getStores());
                }
                final MyInfoListDialog repDialog = new MyInfoListDialog(context, new ArrayList<Object>(l));
                repDialog.setTitle(rep.getName());
                repDialog.setMessage("Cell: "+rep.getContact()+"\n" + rep.toRepStatsString());
                repDialog.useDefaults();
                // Tapping a store closes the dialog and selects the tab at index 1.
                repDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        repDialog.dismiss();
                        TabLayout tabLayout = getActivity().findViewById(R.id.tab_layout);
                        tabLayout.getTabAt(1).select();
                    }
                });
                try {
                    // The Navigate button is added only when the latitude is non-zero, so the 0.0
                    // defaults mean no button. If reading the location throws, the trace is
                    // printed and the dialog is shown without the button.
                    final Double[] eventLocation = rep.getLocation();
                    if (eventLocation[0] != 0.0) {
                        repDialog.setNeutralButton("Navigate", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Toast.makeText(context, "Navigating to Promoter", Toast.LENGTH_LONG).show();
                                String mapsUrlFormat = "http://maps.google.com/maps?daddr=%f,%f";
                                // Locale.ENGLISH keeps a dot as the decimal separator, so -26.5 is
                                // not written as -26,5 on devices whose locale uses commas, which
                                // would break the URL.
                                String mapsUrl = String.format(Locale.ENGLISH, mapsUrlFormat, eventLocation[0], eventLocation[1]);
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(mapsUrl));
                                startActivity(intent);
                            }
                        });
                    }
                }catch (Exception ignored){
                    ignored.printStackTrace();
                }
                repDialog.show();
            }
        });
        searchRepTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Filtering runs asynchronously inside the adapter, and the completion callback
                // does nothing.
                repArrayAdapter.getFilter().filter(s, new Filter.FilterListener() {

                    @Override
                    public void onFilterComplete(int count) {
                    }
                });
                // The clear button's selected state follows the text: it is selected whenever the
                // search text is not empty.
                if (s.toString().equalsIgnoreCase("")) {
                    searchRepButton.setSelected(false);
                }
                else{
                    searchRepButton.setSelected(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        FloatingActionButton fab = root.findViewById(R.id.fab_share);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareFabButton(view);
            }
        });
        FloatingActionButton fab2 = root.findViewById(R.id.fab_sync);
        fab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                syncButtonClick(view);
            }
        });

        // Started last, because its onPreExecute and onPostExecute use swipeRefreshLayout and
        // repArrayAdapter, which are assigned above.
        new InitialiseTask().execute();
        return root;
    }
    /**
     * Builds a ">"-separated sync string and shows it as an image in a popup. With company_code
     * "c1" and two users the string is "sync>c1>" + u1 + "#" + u2 + "#>" + client_type + ">" +
     * company_name + ">" + address + ">". Here u1 and u2 are each user's toSyncString. The Sync
     * button leads to a dialog for entering a new code.
     */
    public void syncButtonClick(View view){
        final StringBuilder syncCode = new StringBuilder();
        syncCode.append("sync>");
        syncCode.append(prefs.getString("company_code",""));
        syncCode.append(">");
        for (User u:userList) {
            syncCode.append(u.toSyncString());
            syncCode.append("#");
        }
        syncCode.append(">");
        syncCode.append(prefs.getString("client_type","unknown"));
        syncCode.append(">");
        syncCode.append(prefs.getString("company_name","unknown"));
        syncCode.append(">");
        syncCode.append(prefs.getString("address","unknown"));
        syncCode.append(">");

        // The title shows the stored company_code, or the no_code string if none is stored.
        final MyPopupImageDialog myDialog = new MyPopupImageDialog(context,getString(R.string.sync_code)+": "+prefs.getString("company_code",getString(R.string.no_code)), StaticAndroidMethods.encodeAsBitmap(getActivity(), syncCode.toString()));

        myDialog.setNegativeButton(getString(R.string.done_string),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myDialog.dismiss();
                    }
                });
        myDialog.setPositiveButton(getString(R.string.sync),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myDialog.dismiss();

                        final MyInputDialog detailsDialog = new MyInputDialog(context, getString(R.string.sync_business), getString(R.string.input_sync_code));
                        detailsDialog.setInputHint(getString(R.string.current)+
                                ": "+prefs.getString("company_code",getString(R.string.no_code)));
                        detailsDialog.setNegativeButton(getString(R.string.cancel_string),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        detailsDialog.dismiss();
                                    }
                                });
                        detailsDialog.setNeutralButton(getString(R.string.scan),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        detailsDialog.dismiss();
                                        // Scan closes the input dialog and starts a scan, using
                                        // the scanner_default preference, which defaults to true.
                                        StaticMethods.scanEvent(getActivity(),prefs.getBoolean("scanner_default",true));
                                    }
                                });
                        detailsDialog.setPositiveButton(getString(R.string.confirm_string),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        SharedPreferences.Editor sharedPrefEditor = prefs.edit();
                                        String code = detailsDialog.getInputString();
                                        // The input is split on '-'. "shop-42" gives company_name
                                        // "shop", code "42" and userID "shop-42". Plain "42" keeps
                                        // the stored company_name, so userID becomes
                                        // "<company_name>-42". In "a-b-c" only the first two parts
                                        // are used: code "b", userID "a-b".
                                        String nom[] = code.split("[-]");
                                        if (nom.length > 1){
                                            code = nom[1];
                                            // The userID field changes as well as the preference,
                                            // so requests built later in this fragment use the new
                                            // id without a reload.
                                            userID = nom[0]+"-"+nom[1];
                                            sharedPrefEditor.putString("company_name",nom[0]);
                                        }else {
                                            userID = prefs.getString("company_name","none") + "-" + code;
                                        }

                                        sharedPrefEditor.putString("company_code",code);
                                        sharedPrefEditor.putString("userID", userID);
                                        sharedPrefEditor.apply();
                                        detailsDialog.dismiss();
                                    }
                                });
                        detailsDialog.show();
                    }
                });
        myDialog.show();

    }
    /**
     * Asks for a contact number on a numpad, then sends that number a share message naming the
     * stored company_name, or "Sample Business" if none is stored.
     */
    public void shareFabButton(final View view) {
        final MyInputDialog whatsAppDialog = new MyInputDialog(context, getString(R.string.contact), getString(R.string.input_contact));
        whatsAppDialog.useDefaults();
        whatsAppDialog.setIcon(context, R.drawable.app_icon);
        whatsAppDialog.showNumpad();
        whatsAppDialog.setPositiveButton(R.string.share, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StaticAndroidMethods.sendWhatsApp(
                        getActivity(),
                        whatsAppDialog.getInputString(),
                        prefs.getString("company_name", "Sample Business")+" shared the\n\n*Juicer Survey App*\n\n with you!\n\nInstall the App from the Playstore here: https://play.google.com/store/apps/details?id=za.co.tornerix.juicer\n\nAlternatively Download the App Directly from our website\nhttps://downloads.example/juicer.apk");
                whatsAppDialog.dismiss();
            }
        });
        whatsAppDialog.show();
    }

    /**
     * The index goes into the arguments bundle, which the framework keeps when it recreates the
     * fragment. onCreate reads it back and uses 1 if there are no arguments.
     */
    public static FragmentReps newInstance(int index) {
        FragmentReps fragment = new FragmentReps();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, index);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Read from the "userID" preference (default "none") in onCreate and replaced when the sync
     * dialog confirms a code.
     */
    private String userID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pageViewModel = ViewModelProviders.of(this).get(PageViewModel.class);
        int index = 1;
        if (getArguments() != null) {
            index = getArguments().getInt(ARG_SECTION_NUMBER);
        }
        pageViewModel.setIndex(index);

        // The context is the hosting activity, so getActivity must be non-null when onCreate runs.
        // The "app_storage" preferences opened here are shared by every request builder in this
        // fragment.
        context = getActivity();
        prefs = context.getSharedPreferences(
                "app_storage", Context.MODE_MULTI_PROCESS);

        statusDialog = new ProgressDialog(context);
        userID = prefs.getString("userID", "none");

        userList = Collections.synchronizedList(new ArrayList<User>());
        inventory = Collections.synchronizedList(new ArrayList<Product>());

        userID = prefs.getString("userID", "none");

    }

    private Context context;
    /**
     * online is written on a reply worker thread and read in the runnable posted back to the UI
     * thread.
     */
    private boolean isStocking = false, isOrdering = false, pictureOnly = false, online = false;

    /**
     * Runs on InitialiseTask's background thread. It merges stored users into userList and then
     * asks the server for fresh ones.
     */
    private void initialise() {
        try {
            Log.d("myLogsJuicer", "FragmentReps:INIT: READING Data..");

            // ubin.dat is read first and reps.dat, the file saveData writes, second. So when both
            // hold the same user, the ubin.dat copy is the one kept.
            List<Object> stored = StaticMethods.readJsonList(new File(context.getFilesDir(), "ubin.dat"), User.class);
            // The reps saved after the last sync
            stored.addAll(StaticMethods.readJsonList(new File(context.getFilesDir(), "reps.dat"), User.class));

            boolean isDup;

            // A stored user whose password and id match one already in the list is skipped, so
            // a repeated initialise adds no duplicates. Reps from the server share an empty
            // password and differ by id.
            for (User storedUser : (List<User>) (List) stored) {
                isDup = false;
                for (User listedUser : userList) {
                    if (listedUser.getPassword().equals(storedUser.getPassword()) && listedUser.getId().equals(storedUser.getId())) {
                        isDup = true;
                        break;
                    }
                }
                if (!isDup) {
                    userList.add(storedUser);
                    Log.d("myLogsJuicer", "FragmentReps:INIT: userList.adding:>"+storedUser.toString());
                }
            }
            Log.d("myLogsJuicer", "FragmentReps:INIT: userList.size()="+userList.size());

            // The same request as pull-to-refresh, except that userID passes through
            // StaticMethods.escape here.
            String repsRequest = "stsu&"+StaticMethods.escape(userID)+"&" +prefs.getString("sales_code","")+"&" +
                    prefs.getString("lat","0.0")+"&"+prefs.getString("lon","0.0")+"&"+StaticMethods.currentVersion+"&"+
                    prefs.getString("sales_name","no name")+"&"+prefs.getString("sales_contact","no contact")+"**";
            sendServerRequest(StaticMethods.serverUrl,repsRequest);


        } catch (SecurityException ignored) {
            // A SecurityException while reading or sending asks for every permission in
            // requestAllPermissions at once.
            requestAllPermissions();
        }
    }

    private NotificationManager notificationManager;

    // Save data to internal storage for retrieval when application is reloaded
    private void saveData() {
        // External storage is checked before writing, even though the file lives in internal
        // storage. If either check fails, the permission is requested and this save is skipped.
        // The next "usrstat" reply saves again.
        if (!StaticMethods.isExternalStorageReadable(context)) {
            StaticMethods.requestPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, StaticMethods.REQUEST_READ_STORAGE);
            return;
        }
        if (!StaticMethods.isExternalStorageWritable(context)) {
            StaticMethods.requestPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, StaticMethods.REQUEST_WRITE_STORAGE);
            return;
        }
        try {
            // An empty list is never written, so an existing reps.dat is kept when there is
            // nothing to save.
            if (userList!=null && userList.size() > 0) {
                // The list is copied so that writing the file works on a snapshot rather than on
                // the live shared list.
                List<Object> outList = new ArrayList<>(userList);

                File toSave = new File(context.getFilesDir(), "reps.dat");

                StaticMethods.cloneJsonList(toSave, outList, "FragmentReps:saveDataThread:runnable:" + toSave.getName());
            }
        }catch(SecurityException ignored){
            Log.e("myLogsJuicer", "Security Exception:" + ignored.toString());
            requestAllPermissions();
        } catch (Exception e) {
            Log.e("myLogsJuicer", "FragmentReps:SaveData: Exception:" + e.toString());
            e.printStackTrace();
        }
    }
    private ListView repListView;
    private SharedPreferences prefs;
    private int tellerIndex = -10, repIndex = -1;
    /**
     * Called from DataComm.onPostExecute on the UI thread. The reply is parsed on a new thread,
     * and UI changes go back through a Handler created here, bound to the calling thread's looper.
     */
    private void processServerResultThread(final String result) {
        final Handler handler = new Handler();
        // Filled on the worker thread when a "9" message arrives and read in the posted UI
        // runnable, which may send it as a new request.
        final StringBuilder tellerReq = new StringBuilder();
        final Runnable aRunnable = new Runnable() {

            public void run() {
                threads++;
                String current = prefs.getString( "current", "");
                Log.d("myLogsJuicer", "FragemntReps:Server reply:>" + result);
                Log.d("myLogsJuicer", "FragemntReps:Server reply length:>" + result.length());
                // A reply containing "Nothing", "Error" or "!doctype html" counts as offline. The
                // pending "current" value is then added to "offline" with a timestamp, so "" plus
                // current "x" becomes "&&x&<date>", and "current" is cleared.
                if (result.contains("Nothing") || result.contains("Error") || result.contains("!doctype html")) {
                    online = false;
                    Log.d("myLogsJuicer", "FragemntReps:processingRunnable::OFFLINE");

                    String offline = prefs.getString("offline", "") + "&&" + current + "&" + new Date().toString();
                    SharedPreferences.Editor offlineEditor = prefs.edit();
                    offlineEditor.putString("offline",offline);
                    offlineEditor.putString("current","");
                    offlineEditor.apply();
                } else {
                    // Any other reply counts as online and clears both the offline log and the
                    // current value.
                    online = true;
                    Log.d("myLogsJuicer", "FragemntReps:processingRunnable::ONLINE");
                    SharedPreferences.Editor offlineEditor = prefs.edit();
                    offlineEditor.putString("offline","");
                    offlineEditor.putString("current","");
                    offlineEditor.apply();
                    // Messages are split on "**" or on two or more '&', and fields on a single
                    // '&'. "usrstat&[...]**9" gives the messages "usrstat&[...]" and "9". Every
                    // field after the first is unescaped before the switch.
                    Pattern m = Pattern.compile("\\*\\*|&&+");
                    Pattern p = Pattern.compile("&");
                    for (String message : m.split(result)) {
                        Log.d("myLogsJuicer", "FragemntReps:processingRunnable::message = " + message);
                        String[] items = p.split(message);

                        if (items.length > 0 && items[0].length() > 0) {
                            for (int i = 1; i < items.length; i++) {
                                items[i] = StaticMethods.unescape(items[i]);
                            }
                            switch (items[0]) {
                                case "usrstat":
                                    // Before JSON parsing, each '!' in the payload becomes '","'
                                    // and any comma, whitespace and empty "" is removed, so
                                    // a&#x21;b becomes a","b.
                                    if (items[1].contains("!"))
                                        items[1] = items[1].replace("!","\",\"");
                                    items[1] = items[1].replaceAll(",\\s+\"\"","");
                                    Log.d("myLogsJuicer", "stores Response: >"+ items[1]+"<");
                                    // This timestamp is stored as last_sync_repss and also used
                                    // below to check the dates of new users.
                                    final long currentTime = new Date().getTime();
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putLong("last_sync_repss", currentTime);
                                    editor.apply();
                                    List<Object> fetchedList = StaticMethods.parseJsonList(User.class, items[1]);

                                    boolean userExists;
                                    int tempIndex;
                                    User user;
                                    for (Object fetched : fetchedList) {
                                        userExists = false;
                                        tempIndex = 0;

                                        user = (User) fetched;

                                        // Users are matched by id; tempIndex tracks the index of
                                        // the match for the set call.
                                        for (User listedUser : userList) {
                                            // Users are matched by id. A listed user is only
                                            // overwritten when its lastUpdated is earlier. Only
                                            // location, name, contact, stores and lastUpdated are
                                            // copied, so fields such as password and tellerSales
                                            // stay as they were.
                                            if (listedUser.getId().contentEquals(user.getId())) {
                                                userExists = true;
                                                if (listedUser.getLastUpdated().before(user.getLastUpdated())) {
                                                    listedUser.setLocation(user.getLocation());
                                                    listedUser.setName(user.getName());
                                                    listedUser.setContact(user.getContact());
                                                    listedUser.setStores(user.getStores());

                                                    listedUser.setLastUpdated(user.getLastUpdated());
                                                    userList.set(tempIndex, listedUser);
                                                }
                                                break;
                                            }
                                            tempIndex++;
                                        }

                                        if (!userExists) {
                                            // Only for users not already listed: a lastUpdated
                                            // more than StaticMethods.WEEK beyond now is divided
                                            // by 1000. With a current time of 1,700,000,000,000,
                                            // an incoming 1,700,000,000,000,000 becomes
                                            // 1,700,000,000,000.
                                            if (user.getLastUpdated().getTime() > (currentTime + StaticMethods.WEEK)) {
                                                user.setLastUpdated(new Date(user.getLastUpdated().getTime() / 1000));
                                            }
                                            userList.add(user);
                                        }
                                    }
                                    // Runs on the worker thread after each "usrstat" message, so
                                    // every merged list is written to reps.dat.
                                    saveData();
                                    break;
                                case "9":
                                    final String co = prefs.getString("company_name", "none"),
                                            na = prefs.getString("name", "none"),
                                            id = prefs.getString("company_code",""),
                                            ps = prefs.getString("contact", "none"),
                                            em = prefs.getString("email", "none"),
                                            cl = prefs.getString("client_type", ""),
                                            ad = prefs.getString("address", "Unknown"),
                                            pr = prefs.getString("promo_code", "");

                                    // A "9" reply queues a "new&..." registration built from
                                    // stored profile values, each field escaped.
                                    tellerReq.append("new&").append(StaticMethods.escape(userID)).append("&").append(StaticMethods.escape(co)).append("&").append(StaticMethods.escape(id)).append("&").append(StaticMethods.escape(em)).append("&").append(StaticMethods.escape(ad)).append("&").append(StaticMethods.escape(na)).append("&").append(StaticMethods.escape(ps)).append("&").append(StaticMethods.escape(cl)).append("&").append(StaticMethods.escape(pr));
                                    break;
                                // These reply codes are recognised and need no action.
                                case "tmr":
                                case "UAE":
                                case "0":
                                case "1":
                                    break;
                                default:
                                    // Unrecognised codes are only logged and do not stop the
                                    // remaining messages from being processed.
                                    Log.e("myLogsJuicer", "Unknown Response: >" + items[0]+ "<");
                                    break;
                            }
                        }
                    }
                }

                // Runs on the Handler's thread once parsing ends. List and colour changes happen
                // here rather than on the worker thread.
                handler.post(new Runnable() {
                    public void run() {
                        // Pairs with the increment at the start of run. Cleanup runs once at most
                        // one task or reply is still counted.
                        threads--;
                        if (threads <= 1)
                            postThreadCleanUp();

                        if (online) {
                            ((TextView) root.findViewById(R.id.copywrite_text)).setTextColor(context.getResources().getColor(R.color.lemon_lime_green));
                            repArrayAdapter.updateListObj(new ArrayList<Object>(userList));
                            StaticMethods.hideSoftKeyboard(getActivity());
                            if (!result.contains("error") && tellerReq.length()>5){
                                sendServerRequest(StaticMethods.serverUrl,tellerReq.toString());

                            }
                        } else {
                            ((TextView) root.findViewById(R.id.copywrite_text)).setTextColor(context.getResources().getColor(R.color.grey));
                        }
                    }
                });
            }
        };
        Thread thr = new Thread(aRunnable);
        thr.start();
    }
    private View root;
    /**
     * Counts DataComm tasks and reply runnables in progress. It is raised in onPreExecute and at
     * the start of each reply runnable, and lowered in onPostExecute and in the posted UI
     * runnable.
     */
    int threads = 0;

    /**
     * Repeats the caller's threshold so it is safe to call from anywhere. It dismisses the status
     * dialog, stops the refresh spinner and hides the keyboard.
     */
    private void postThreadCleanUp() {
        if (threads <= 1) {
            try {
                statusDialog.dismiss();
            }catch (Exception ex){
                Log.w("myLogsJuicer","statusDialogError: " + ex.toString());
            }
            swipeRefreshLayout.setRefreshing(false);
            StaticMethods.hideSoftKeyboard(getActivity());
        }
    }


    /**
     * Shows the refresh spinner, runs initialise off the UI thread, then shows whatever userList
     * holds once the stored users have been merged.
     */
    private class InitialiseTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected Void doInBackground(String... args) {
            initialise();
            return null;
        }

        @Override
        public void onPostExecute(final Void unused) {

            try {
                statusDialog.dismiss();
            }catch (Exception ex){
                Log.w("myLogsJuicer","statusDialogError: " + ex.toString());
            }
            swipeRefreshLayout.setRefreshing(false);
            // Server replies can arrive after this point, and they refresh the adapter again
            // through processServerResultThread.
            repArrayAdapter.updateListObj(new ArrayList<Object>(userList));
            StaticMethods.hideSoftKeyboard(getActivity());
        }
    }

    /**
     * Asks for storage, internet, camera and both location permissions in one request, with the
     * shared REQUEST_ALL_RELEVANT_PERMISSIONS code.
     */
    protected void requestAllPermissions(){
        ActivityCompat.requestPermissions(this.getActivity(),
                new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.INTERNET,
                        Manifest.permission.CAMERA,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION},
                StaticMethods.REQUEST_ALL_RELEVANT_PERMISSIONS);
    }

}
