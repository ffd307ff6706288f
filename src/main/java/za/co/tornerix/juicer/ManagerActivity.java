/*
 * Runs the manager screen: a tabbed pager plus a navigation drawer whose items toggle the scanner
 * type, open help, start the survey, show and accept sync codes, and switch language. onCreate
 * loads the user list from ubin.dat and finds the teller named in the launching intent, and that
 * teller's index decides who may change the company code. Settings live in the app_storage
 * preferences, where company_name, company_code and userID are written both by the sync-code
 * dialog and by onActivityResult when a sync QR is scanned. The QR this screen shows uses the same
 * '>'-separated format that onActivityResult parses, so one device can take over another's
 * company.
 */
package za.co.tornerix.juicer;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import za.co.tornerix.juicer.ui.main.SectionsPagerAdapter;

public class ManagerActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener
{
    /**
     * Users loaded from ubin.dat in onCreate, wrapped as a synchronized list and read in order
     * when the sync payload is built.
     */
    private List<User> userList;
    private ProgressDialog statusDialog;
    /**
     * Company name and code joined as name-code, e.g. Shop-ABC; cached here and mirrored to the
     * userID preference whenever either sync path changes it.
     */
    private String userID;
    private String localTags;
    private SharedPreferences prefs;
    private Context context;
    /**
     * Index into userList of the user whose name equals the EXTRA_TELLER extra; when several
     * match, the last one wins. It stays at -10 when none matches or the extra is absent, which
     * the sync confirm check (index > -1) treats as no teller, so no code can be saved.
     */
    private int tellerIndex=-10;
    private NotificationManager notificationManager;
    private NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager);

        //Android Standard Extras
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        TabLayout tabs = (TabLayout) findViewById(R.id.tab_layout);
        tabs.setupWithViewPager(viewPager);


        //Nav Bar
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View header=navigationView.getHeaderView(0);
        TextView contactTV=(TextView) header.findViewById(R.id.textView_contact);
        contactTV.setText(StaticMethods.devContact+" [v"+StaticMethods.currentVersion+"]");


        //instantiate instance variables
        this.context=this;
        this.statusDialog = new ProgressDialog(this.context);
        // The same app_storage file is read and written by every drawer action and by
        // onActivityResult below.
        this.prefs =this.getSharedPreferences("app_storage", Context.MODE_MULTI_PROCESS);
        this.notificationManager=(NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.userList= Collections.synchronizedList(new ArrayList<User>());
        // The double cast treats whatever readJsonList returns as a list of User without checking
        // its elements.
        this.userList.addAll((List<User>) (List) StaticMethods.readJsonList(new File(getFilesDir(), "ubin.dat"), User.class));
        // The teller who opened this screen from the till, if any
        for (int i = 0; i < this.userList.size(); i++)
            if (this.userList.get(i).getName().equals(getIntent().getStringExtra("EXTRA_TELLER"))) this.tellerIndex = i;
        // Falls back to none until a sync code has been saved.
        this.userID=this.prefs.getString("userID","none");

        // Keeps the soft keyboard hidden when the screen first appears.
        StaticMethods.hideSoftKeyboard(ManagerActivity.this);
    }

    /** A scanned sync QR re-keys the company; any other code is searched on the Inventory tab. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores cancelled results and results without a SCAN_RESULT extra; this includes the
        // survey started with request code 12 unless its result carries that extra.
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("SCAN_RESULT") == null) return;
        String[] scan = data.getStringExtra("SCAN_RESULT").split(">");
        // The code is split as built in the nav_sync branch, sync>code>users>client type>company
        // name>address>, so scan[1] is the company code and scan[4] the company name; e.g.
        // sync>ABC>u#>shop>Shop>... gives userID Shop-ABC. Anything with fewer than five parts, or
        // not starting with sync, goes to the inventory search.
        if (scan[0].contentEquals("sync") && scan.length > 4)
        {
            this.userID = scan[4] + "-" + scan[1];
            // apply() writes to disk in the background, but reads of prefs in this process see the
            // new values at once.
            this.prefs.edit().putString("company_name", scan[4]).putString("company_code", scan[1]).putString("userID", this.userID).apply();
        }
        else
        {
            ((ViewPager) findViewById(R.id.view_pager)).setCurrentItem(2);
            // Runs the pending page change so the Inventory fragment's search field exists before
            // findViewById looks it up.
            getSupportFragmentManager().executePendingTransactions();
            ((EditText) findViewById(R.id.search_inventory_text_view)).setText(data.getStringExtra("SCAN_RESULT"));
        }
    }

    @Override
    public void onBackPressed()
    {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only with the drawer closed does back ask to leave.
        if (drawer.isDrawerOpen(Gravity.START))
        {
            drawer.closeDrawer(Gravity.START);
        }
        else
        {
            final MyPopupDialog messageDialog = new MyPopupDialog(this.context, this.getString(R.string.close_string), this.getString(R.string.are_you_sure_string));
            messageDialog.setIcon(this.context, R.drawable.app_icon);
            messageDialog.setPositiveButton(this.getString(R.string.close_string), new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    messageDialog.dismiss();
                    // Close ends the screen with RESULT_CANCELED while the survey button ends it
                    // with RESULT_OK, so the caller can tell the two apart by result code.
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
            messageDialog.setNeutralButton(this.getString(R.string.survey), new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    messageDialog.dismiss();
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
            messageDialog.setNegativeButton(this.getString(R.string.cancel_string), new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    messageDialog.dismiss();
                }
            });
            messageDialog.show();
        }
    }

    /**
     * Builds a new drawer toggle on each call, registers it as the drawer listener and opens the
     * drawer with animation; the View argument is not read.
     */
    public void toggleNavBar(View view)
    {
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        drawer.openDrawer(Gravity.START, true);
    }

    /**
     * Briefly shows the drawer: it opens one second after the call and closes three seconds after,
     * so it stays open about two seconds. Both runnables are posted to handlers on the calling
     * thread's looper.
     */
    protected void peekDrawer()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        final DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerToggle.syncState();

        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mDrawerLayout.openDrawer(Gravity.START);
            }
        }, 1 * 1000);
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mDrawerLayout.closeDrawer(Gravity.START);
            }
        }, 3 * 1000);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Every branch falls through to the drawer close and keyboard hide at the end, and the
        // item is always reported as handled.
        if (id == R.id.nav_announcements)
        {
            // No action for announcements
        }
        else if (id == R.id.nav_scanner)
        {
            SharedPreferences.Editor editor=this.prefs.edit();
            // Flips scanner_default, which counts as true when unset, so the first tap stores
            // false.
            editor.putBoolean("scanner_default", !this.prefs.getBoolean("scanner_default", true));
            editor.apply();

            // Reads back the value just applied, since apply updates the in-memory preferences at
            // once; true means the Vision scanner and false Zebra, the same flag later passed to
            // scanEvent.
            if(this.prefs.getBoolean("scanner_default", true)) Toast.makeText(this.context, "Scanner Changed to Vision", Toast.LENGTH_SHORT).show();
            else Toast.makeText(this.context, "Scanner Changed to Zebra", Toast.LENGTH_SHORT).show();
        }
        else if (id == R.id.nav_help)
        {
            // Opens the help guide in whichever app handles web links.
            Intent browserIntent=new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/guide"));
            startActivity(browserIntent);
        }
        else if (id == R.id.nav_survey)
        {
            // Marks the user type before the survey, which is started with task-clearing flags and
            // request code 12, so its result comes back through onActivityResult.
            SharedPreferences.Editor editor=this.prefs.edit();
            editor.putString("user_type", "user");
            editor.apply();

            Intent verifyIntent = new Intent(this.context, SurveyActivity.class);
            verifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            verifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivityForResult(verifyIntent, 12);
        }
        else if (id == R.id.nav_sync)
        {
            // Builds the sync payload: sync>company code>each user's sync string followed by
            // #>client type>company name>address>. A missing code becomes empty and the other
            // missing values become unknown.
            StringBuilder actualMessage = new StringBuilder("sync>".concat(this.prefs.getString("company_code", "").concat(">")));

            for(User user : this.userList)
                actualMessage.append(user.toSyncString()).append("#");
            actualMessage.append(">").append(this.prefs.getString("client_type", "unknown")).append(">").append(this.prefs.getString("company_name", "unknown")).append(">").append(this.prefs.getString("address", "unknown")).append(">");

            // The payload is shown as a QR image, titled with the stored code or the no_code text.
            final MyPopupImageDialog codeDisplayDialog = new MyPopupImageDialog(this.context, (this.getString(R.string.sync_code) + ": " + this.prefs.getString("company_code", this.getString(R.string.no_code))), StaticAndroidMethods.encodeAsBitmap(this, actualMessage.toString()));
            codeDisplayDialog.setNegativeButton(this.getString(R.string.done_string), new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    codeDisplayDialog.dismiss();
                }
            });
            codeDisplayDialog.setPositiveButton(this.getString(R.string.sync), new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    codeDisplayDialog.dismiss();
                    // Sync opens a second dialog where the code can be typed, or read with Scan
                    // from a QR whose result returns through onActivityResult.
                    final MyInputDialog codeDialog = new MyInputDialog(ManagerActivity.this.context, ManagerActivity.this.getString(R.string.sync_business), ManagerActivity.this.getString(R.string.input_sync_code));
                    codeDialog.setInputHint(ManagerActivity.this.getString(R.string.current) + ": " + ManagerActivity.this.prefs.getString("company_code", ManagerActivity.this.getString(R.string.no_code)));
                    codeDialog.setNegativeButton(ManagerActivity.this.getString(R.string.cancel_string), new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            codeDialog.dismiss();
                        }
                    });
                    codeDialog.setNeutralButton(ManagerActivity.this.getString(R.string.scan), new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            codeDialog.dismiss();
                            StaticMethods.scanEvent(ManagerActivity.this,ManagerActivity.this.prefs.getBoolean("scanner_default", true));
                        }
                    });
                    codeDialog.setPositiveButton(ManagerActivity.this.getString(R.string.confirm_string), new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Only a teller found in onCreate whose level is at most LEVEL_SUPER
                            // may save a code; anyone else gets a warning and the dialog stays
                            // open.
                            if ((ManagerActivity.this.tellerIndex > -1) && (ManagerActivity.this.userList.get(ManagerActivity.this.tellerIndex).getLevel() <= StaticMethods.LEVEL_SUPER))
                            {
                                SharedPreferences.Editor editor = ManagerActivity.this.prefs.edit();
                                String input = codeDialog.getInputString();
                                // Input of the form name-code sets both values; e.g. Shop-ABC
                                // stores company_name Shop, company_code ABC and userID Shop-ABC,
                                // and any parts after a second dash are dropped. Input with no
                                // dash keeps the stored company name (none if unset), so ABC gives
                                // none-ABC on a fresh install.
                                String[] inputBreakdown = input.split("[-]");
                                if (inputBreakdown.length > 1)
                                {
                                    input = inputBreakdown[1];
                                    ManagerActivity.this.userID = inputBreakdown[0] + "-" + inputBreakdown[1];
                                    editor.putString("company_name", inputBreakdown[0]);
                                }
                                else ManagerActivity.this.userID = ManagerActivity.this.prefs.getString("company_name", "none") + "-" + input;

                                editor.putString("company_code", input);
                                editor.putString("userID", ManagerActivity.this.userID);
                                editor.apply();
                                // Only a saved code closes the dialog.
                                codeDialog.dismiss();
                            }
                            else Toast.makeText(ManagerActivity.this.context, ManagerActivity.this.getString(R.string.warning_not_super), Toast.LENGTH_SHORT).show();
                        }
                    });
                    codeDialog.show();
                }
            });
            codeDisplayDialog.show();
        }
        else if (id == R.id.nav_area)
        {
            Toast.makeText(this.context, "Comming Soon...", Toast.LENGTH_SHORT).show();
        }
        else if (id == R.id.nav_lang)
        {
            boolean needRefresh = false;
            SharedPreferences.Editor editor=this.prefs.edit();
            String lang=this.prefs.getString("lang", "en");
            // Toggles between English and Xhosa; a stored value containing neither leaves the
            // language unchanged and the apply below writes nothing new.
            if(lang.contains("en"))
            {
                needRefresh=StaticMethods.changeLang(this, "xh");
                editor.putString("lang", "xh");
                Toast.makeText(this.context, "Xhosa", Toast.LENGTH_SHORT).show();
            }
            else if(lang.contains("xh"))
            {
                needRefresh=StaticMethods.changeLang(this, "en");
                editor.putString("lang", "en");
                Toast.makeText(this.context, "English", Toast.LENGTH_SHORT).show();
            }
            editor.apply();
            // The screen is rebuilt in the new language only when changeLang reports that a
            // refresh is needed.
            if(needRefresh) recreate();
        }
        else
        {
            Toast.makeText(this.context, this.getString(R.string.coming_soon), Toast.LENGTH_LONG).show();
        }

        // Runs for every item, so choosing any entry closes the drawer.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        StaticMethods.hideSoftKeyboard(ManagerActivity.this);
        return true;
    }
}
