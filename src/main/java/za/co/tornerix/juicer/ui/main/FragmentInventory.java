/*
 * Shows the stock list as one page of a tabbed screen. It loads users and products from JSON files
 * in app storage on a background task, and lets the user search the list, view an item, edit it or
 * scan. onCreate prepares the shared lists and preferences and shows a progress dialog.
 * onCreateView wires the list, search box and scan button, then starts InitialiseTask, which runs
 * initialise off the main thread and afterwards hands the inventory to the adapter and dismisses
 * the dialog. The same task reruns on pull-to-refresh and after an edit returns RESULT_OK, and it
 * merges file contents into the existing lists rather than clearing them.
 */
package za.co.tornerix.juicer.ui.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import za.co.tornerix.juicer.AddProduct;
import za.co.tornerix.juicer.CustomListViewAdapter;
import za.co.tornerix.juicer.MyInputDialog;
import za.co.tornerix.juicer.Product;
import za.co.tornerix.juicer.R;
import za.co.tornerix.juicer.StaticMethods;
import za.co.tornerix.juicer.User;

public class FragmentInventory extends Fragment {
    private PageViewModel pageViewModel;
    private Context context;
    private SharedPreferences prefs;
    private NotificationManager notificationManager;

    private ProgressDialog statusDialog;
    private SwipeRefreshLayout swipeRefreshLayout;

    private MyInputDialog lockDialog;

    /**
     * Users merged from ubin.dat, and from ubin.bkp when fewer than two result, kept unique by
     * password. The list is synchronized because the background task fills it.
     */
    private List<User> userList;
    private String userID;
    private int tellerIndex=-10;
    private int inventoryIndex=-1;
    int threads = 0;

    /**
     * Products kept unique by barcode, written by initialise on the background thread and read on
     * the main thread in onPostExecute, hence the synchronized wrapper.
     */
    private List<Product> inventory;
    private CustomListViewAdapter inventoryArrayAdapter;
    private ListView inventoryListView;

    private ImageButton searchInventoryButton;
    private EditText searchInventoryTextView;

    private String localTags;

    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * The index travels in the arguments Bundle so onCreate can read it back and pass it to the
     * PageViewModel.
     */
    public static FragmentInventory newInstance(int index) {
        FragmentInventory fragment = new FragmentInventory();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, index);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageViewModel = ViewModelProviders.of(this).get(PageViewModel.class);
        // With no arguments the page index falls back to 2.
        int index = 2;
        if (getArguments() != null) {
            index = getArguments().getInt(ARG_SECTION_NUMBER);
        }
        pageViewModel.setIndex(index);

        context = getActivity();
        prefs = context.getSharedPreferences("app_storage", Context.MODE_MULTI_PROCESS);

        userList = Collections.synchronizedList(new ArrayList<User>());
        inventory = Collections.synchronizedList(new ArrayList<Product>());
        userID = prefs.getString("userID","none");
        // The dialog stays up until an InitialiseTask finishes; later runs dismiss it again, which
        // is why that dismiss call sits in a try block.
        statusDialog = new ProgressDialog(context);
        statusDialog.setTitle(getString(R.string.wait_string));
        statusDialog.setMessage(getString(R.string.initialising));
        statusDialog.setIndeterminate(true);
        statusDialog.show();
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_inventory, container, false);

        //find views
        searchInventoryButton = (ImageButton) root.findViewById(R.id.search_inventory_clear_button);
        swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_to_refresh_layout);
        // Pull-to-refresh starts another full merge pass; onPreExecute sets the spinner again, and
        // onPostExecute clears it.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                new InitialiseTask().execute();
            }
        });
        inventoryListView = (ListView) root.findViewById(R.id.inventory_list_view);
        searchInventoryTextView = (EditText) root.findViewById(R.id.search_inventory_text_view);
        try {
            // Hides the soft keyboard so it does not open over the list; a null window token or
            // service is caught and only logged.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchInventoryTextView.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }catch(NullPointerException npe){
            Log.w("myLogsJuicer","FragmentInventory:scannerEventUSB:NullError");
        }


        /*************List View Adaptor****************/
        inventoryListView.setTextFilterEnabled(true);
        // The adapter gets its own copy of the inventory, so later edits to inventory appear only
        // when onPostExecute calls updateList.
        inventoryArrayAdapter = new CustomListViewAdapter(context, R.layout.product_list_item, new ArrayList<Object>(inventory));
        inventoryArrayAdapter.dontSort();
        inventoryListView.setAdapter(inventoryArrayAdapter);
        inventoryListView.setClickable(true);
        inventoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The dialog text is the adapter string, then the price and cost through
                // StaticMethods.formatRand joined by a tab and arrow, then the suppliers on a new
                // line; the brand becomes the title.
                Product product = (Product) parent.getAdapter().getItem(position);
                String productString = product.toAdapterString() + "\n" + getString(R.string.price) + ": " + StaticMethods.formatRand.format(product.getPrice()) + "\t => " +
                        getString(R.string.cost) + ": " + StaticMethods.formatRand.format(product.getCost());
                productString +="\nSuppliers: " + product.fetchSuppliersString();
                drawViewProductDialog(product.getBrand(),  productString, product.getBarcode(), getActivity());
            }
        });
        // A long press opens AddProduct for editing by barcode with EXTRA_RESTOCK false. Returning
        // true consumes the press so the item click dialog does not also open.
        inventoryListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    String barcode = ((Product) parent.getAdapter().getItem(position)).getBarcode();
                    Bundle extras = new Bundle();
                    extras.putString("EXTRA_CODE", barcode);
                    extras.putBoolean("EXTRA_RESTOCK", false);
                    Intent addProduct = new Intent(context, AddProduct.class);
                    try {
                        addProduct.putExtras(extras);
                    } catch (NullPointerException npe) {
                    }
                    // EDIT_PRO_ACT lets onActivityResult recognise this screen's result and reload
                    // the list.
                    startActivityForResult(addProduct, StaticMethods.EDIT_PRO_ACT);
                }catch (Exception e){
                    Log.e("myLogsUbiq","MainActivity:setOnItemClickListener: Exception:"+e);
                }
                return true;
            }
        });

        //***********************Binders****************************
        searchInventoryTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering runs through the adapter's own Filter, which publishes its results to
                // the list by itself, so the completion listener has nothing to do.
                inventoryArrayAdapter.getFilter().filter(s, new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                    }
                });
                // The clear button is shown as selected whenever the box holds text. Typing "a"
                // selects it, and deleting back to "" deselects it.
                if(s.toString().equalsIgnoreCase(""))
                    searchInventoryButton.setSelected(false);
                else
                    searchInventoryButton.setSelected(true);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });//searchinventoryText change listener end

        FloatingActionButton fab = (FloatingActionButton) root.findViewById(R.id.fab_scan_button);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scanButtonClick(view);
            }
        });

        // The first load starts here, not in onCreate, because the task touches swipeRefreshLayout
        // and the adapter, which exist only after the views are found.
        new InitialiseTask().execute();
        return root;
    }//End Of OnCreateView

    /**
     * Shows a single-button dialog built on the fragment's context; the button only dismisses it.
     */
    private void drawViewProductDialog(String title, String message, String barcode, Activity activity){
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(getString(R.string.done_string), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void scanButtonClick(View v){
        // The scanner_default preference defaults to true when it has never been saved.
        StaticMethods.scanEvent(getActivity(), prefs.getBoolean("scanner_default",true));
    }

    // Grabbing and Creating may need to be split into two functions
    private void initialise(){
        try {
            //READ USER FILE
            Log.d("myLogsJuicer", "FragmentInventory:INIT: READING Data..");
            List<Object> userObjList = StaticMethods.readJsonList(new File(context.getFilesDir(), "ubin.dat"), User.class);
            Iterator<Object> uIterator = userObjList.iterator();
            while (uIterator.hasNext()) {
                User a = (User) uIterator.next();
                boolean found = false;
                for (User u : userList) {
                    // Password equality decides duplicates. With a list holding a user with "1234"
                    // and a file holding "1234" and "5678", only the "5678" user is added.
                    if (u.getPassword().equals(a.getPassword())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    userList.add(a);
                    Log.d("myLogsJuicer", "FragmentInventory:INIT: userList.adding:>" + a.toString());
                }
            }
            Log.d("myLogsJuicer", "FragmentInventory:INIT: userList.size()=" + userList.size());

            // The backup file is read only when fewer than two users are known after the main
            // file.
            if (userList.size() < 2) {
                List<Object> userBUObjList =  StaticMethods.readJsonList(new File(context.getFilesDir(), "ubin.bkp"),User.class);
                Iterator<Object> uIteratorBU = userBUObjList.iterator();
                while (uIteratorBU.hasNext()) {
                    User a = (User) uIteratorBU.next();
                    boolean found = false;
                    for (User u : userList) {
                        if (u.getPassword().equals(a.getPassword())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        userList.add(a);
                        Log.d("myLogsJuicer", "FragmentInventory:INIT: userList.adding:>" + a.toString());
                    }
                }
                // After the backup raises the count above one, the merged list is written over
                // ubin.dat.
                if (userList.size() > 1) {
                    StaticMethods.cloneJsonList(new File(context.getFilesDir(), "ubin.dat"), new ArrayList<Object>(userList), "AddTellerActivity:confirm:ubin");
                }
            }

            //READ INVENTORY INVENTORY
            List<Product> inventoryList;
            File inventoryFile = new File(context.getFilesDir(), "stock.json");
            Log.d("myLogsJuicer", "POSActivity:INIT: READING file:" + inventoryFile.getAbsolutePath());
            // The double cast turns the List<Object> from readJsonList into a List<Product>
            // without copying; every element is assumed to be a Product.
            inventoryList = (List<Product>) (List) StaticMethods.readJsonList(inventoryFile, Product.class);
            for (Product p : inventoryList) {
                int index = 0;
                boolean found = false;
                // index counts the position of the match so that set can replace it in place.
                for (Product product : inventory) {
                    if (p.getBarcode().contentEquals(product.getBarcode())) {
                        found = true;
                        // The file's copy wins only when its lastUpdated compares strictly
                        // greater. With equal timestamps the copy already held stays.
                        if (p.getLastUpdated().compareTo(product.getLastUpdated()) > 0)
                            inventory.set(index, p);
                        break;
                    }
                    index++;
                }
                // A barcode not yet held is added only when productIsValid passes, after its logs
                // are cleared. If clearLogs throws, the error is logged and the product is still
                // added.
                if (!found && p.productIsValid()) {
                    try {
                        p.clearLogs();
                    }catch (Exception e){
                        Log.e("myLogsJuicer","Main:clearLogs: Exception:"+e);
                    }
                    inventory.add(p);
                }
            }//endloop
            Log.d("myLogsJuicer", "FragmentInventory:INIT: inventory.size()=" + inventory.size());
        }catch(SecurityException se){
            // A SecurityException while reading storage leads to a request for every permission
            // the app uses.
            requestAllPermissions();
        }
    }

    protected void requestAllPermissions(){
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // The request goes through the host activity, so its result arrives there under
        // REQUEST_ALL_RELEVANT_PERMISSIONS.
        ActivityCompat.requestPermissions(getActivity(), permissions, StaticMethods.REQUEST_ALL_RELEVANT_PERMISSIONS);
    }

    /** An edit saved from the long press is read back, as a pull-to-refresh does. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == StaticMethods.EDIT_PRO_ACT && resultCode == Activity.RESULT_OK) new InitialiseTask().execute();
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and touch the views; doInBackground
     * does only the file reading and merging.
     */
    private class InitialiseTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected Void doInBackground(String... params) {
            // threads goes up when a run starts its work and down when it posts back, counting
            // runs in flight.
            threads++;
            initialise();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            threads--;
            try {statusDialog.dismiss();}catch (Exception e){
                Log.w("myLogsJuicer","statusDialogError: "+e.toString());
            }
            swipeRefreshLayout.setRefreshing(false);
            // The adapter gets the live synchronized inventory, including products merged on
            // earlier runs.
            inventoryArrayAdapter.updateList(inventory);
            StaticMethods.hideSoftKeyboard(getActivity());
        }
    }



}
