/*
 * Runs a sign-up screen that either registers a new user or customer from a name, phone number and
 * referral or comment text, or clones an existing company setup from a scanned sync code. onCreate
 * decides between partner mode (new customer, result returned straight to the caller) and normal
 * mode (continues to BusinessInfo), and seeds the teller file with a default Admin when it is
 * empty. Settings live in the shared "app_storage" preferences, and tellers are kept in the JSON
 * file "ubin.dat", which onCreate, saveDataThread and onRequestPermissionsResult all read or
 * write. Scan results arrive through onActivityResult, and a confirmed clone is saved on a
 * background thread before the activity finishes.
 */
package za.co.tornerix.juicer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends AppCompatActivity {
  private SharedPreferences prefs;

  Context context;
  EditText name;
  EditText codeView;
  EditText contact;
  /**
   * Key prefix from "partner_prefix", empty by default; createNewUser writes its preference keys
   * under it, so a partner's customers do not overwrite the device's own unprefixed keys.
   */
  String prefix;

  /**
   * Tellers loaded from "ubin.dat"; replaced by the scanned tellers on a confirmed clone and
   * written back by saveDataThread.
   */
  List<User> userList;
  /**
   * True when the caller passed EXTRA_PARTNER or the stored settings mark this device as a
   * partner; it selects whether createNewUser returns a result or opens BusinessInfo.
   */
  boolean isPartner = false;

  /**
   * Labels shown when a scan fails; their positions matter, because index 0 selects the default
   * scanner and any other index selects the alternative.
   */
  List<Object> scanOptionsList;
  /**
   * Holds the launching intent's extras, or null when there were none; createNewUser adds the new
   * user's fields to it and returns it to the caller.
   */
  private Bundle extraBundles;
  int scanSelection = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_welcome);

    context = this;
    prefs = context.getSharedPreferences("app_storage", MODE_MULTI_PROCESS);
    prefix = prefs.getString("partner_prefix", "");
    Log.d("myLogs", "WelcomeActivity: onCreate:partner_prefix=" + prefix);

    name = (EditText) findViewById(R.id.user_name);
    contact = (EditText) findViewById(R.id.user_contact);
    codeView = (EditText) findViewById(R.id.refer_code);

    FloatingActionButton fabDone = (FloatingActionButton) findViewById(R.id.fab_done);
    fabDone.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        createNewUser(v);
      }
    });
    FloatingActionButton fabLang = (FloatingActionButton) findViewById(R.id.fab_lang);
    fabLang.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        languageFab(v);
      }
    });

    scanOptionsList = new ArrayList<>();
    scanOptionsList.add("1. Scan: Google Vision (Default)");
    scanOptionsList.add("2. Scan: ZeBra Crossing");

    Log.d("myLogs", "WelcomeActivity: onCreate: company_code=" + prefs.getString("company_code", null));
    Log.d("myLogs", "WelcomeActivity: onCreate: old_company_code=" + prefs.getString("old_company_code", null));
    // getExtras returns null when the activity is started without extras, so the getBoolean call
    // below throws and the catch leaves partner mode off.
    extraBundles = getIntent().getExtras();
    try {
      isPartner = extraBundles.getBoolean("EXTRA_PARTNER", false);
    } catch (NullPointerException ignored) {
      isPartner = false;
    }
    String[] clients = getResources().getStringArray(R.array.client_array);
    // Partner mode also switches on when no company code is stored (missing or "none") and the
    // client type equals the second-to-last entry of client_array; the reused comment field then
    // holds customer comments instead of a referral code, and the language button becomes a cancel
    // button.
    if (isPartner || (prefs.getString("company_code", "none").equalsIgnoreCase("none")
        && prefs.getString("client_type", "").contentEquals(clients[clients.length - 2]))) {
      isPartner = true;
      Button scanButton = (Button) findViewById(R.id.clone_button);
      scanButton.setVisibility(View.GONE);
      codeView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
      codeView.setHint(R.string.comments_string);
      name.setHint(R.string.customer_name);
      TextView title = (TextView) findViewById(R.id.new_user_text);
      title.setText(R.string.create_new_customer);
      fabLang = (FloatingActionButton) findViewById(R.id.fab_lang);
      fabLang.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_cross));
      fabLang.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          setResult(RESULT_CANCELED);
          finish();
        }
      });
    }
    try {
      userList = new ArrayList<>();
      File userFile = new File(context.getFilesDir(), "ubin.dat");
      for (Object tmpObj : StaticMethods.readJsonList(userFile, User.class)) {
        userList.add((User) tmpObj);
      }
      // An empty or new teller file gets a single Admin entry, which is written straight back so
      // later reads find it.
      if (userList.size() < 1) {
        User newUser = new User();
        newUser.setName("Admin");
        newUser.setLevel(StaticMethods.LEVEL_ADMIN);
        newUser.setPasswordHash("2486");
        userList.add(newUser);
        List<Object> tmpList = new ArrayList<>();
        tmpList.addAll(userList);
        StaticMethods.cloneJsonList(userFile, tmpList, "Welcome:no tellers");
      }
    } catch (SecurityException se) {
      makeRequest();
    } catch (Exception e) {
      Log.e("myLogs", "WelcomeActivity: Error:" + e.toString());
      e.printStackTrace();
      makeRequest();
    }
  }

  @Override
  public void onBackPressed() {
    setResult(RESULT_CANCELED);
    finish();
  }

  // Hard keyboard can only cause problems...it must be physically turned off
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Only reacts when a hardware keyboard is exposed; it opens the input method picker and shows
    // the same instruction twice, as a toast and as a dialog.
    if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
      // show the keyboard user view
      InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      imm.showInputMethodPicker();
      Toast.makeText(context, "Please turn OFF Hardware/Physical keyboard Settings>General/More>Language & Input",
          Toast.LENGTH_LONG).show();
      MyPopupDialog myPopupDialog = new MyPopupDialog(context, "Disable Keyboard",
          "Please turn OFF Hardware/Physical keyboard Settings>General/More>Language & Input");
      myPopupDialog.show();
    }
  }

  protected void makeRequest() {
    // The request code routes the answer to onRequestPermissionsResult, which checks only the
    // first two grants here.
    ActivityCompat.requestPermissions(this,
        new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
        }, StaticMethods.REQUEST_ALL_RELEVANT_PERMISSIONS);
  }

  public void createNewUser(@SuppressWarnings("unused") View view) {
    String user = name.getText().toString().trim();
    // A South African "+27" prefix becomes a leading 0, so "+27 82 123 4567" becomes "0821234567",
    // 10 characters, which passes the length check below.
    String number = contact.getText().toString().replace("+27", "0").replace(" ", "").trim();
    String referrer = codeView.getText().toString().trim();
    if (user.length() > 2) {
      if (number.length() > 9) {
        // create shortcode
        try {
          // The "1" prefix keeps leading zeros: "0821234567" alone parses to 821234567, the same
          // as "821234567", while "10821234567" stays distinct. The hex text of that number is
          // hashed, the sign bit is masked off and the result is written as hex. Letters or other
          // symbols, or 19 or more digits (the value no longer fits in a long), throw
          // NumberFormatException and show invalid_number.
          String shortCode = Long.toHexString(Long.toHexString(Long.parseLong("1" +
              number.replace(" ", "").replace("+", "00"))).hashCode() & 0x7fffffff);
          SharedPreferences.Editor editor = prefs.edit();
          // Preferences use prefixed keys, but the bundle below uses plain keys, so the caller
          // always reads the same names.
          editor.putString(prefix + "company_code", shortCode);
          editor.putString(prefix + "sales_code", shortCode);
          editor.putString(prefix + "promo_code", StaticMethods.escape(referrer));
          editor.putString(prefix + "name", user);
          editor.putString(prefix + "contact", number);
          editor.putString(prefix + "email", "none");
          editor.putString(prefix + "user_type", "user");
          editor.apply();
          // send back intents
          Intent intent = new Intent();
          // started without extras
          if (extraBundles == null) {
            extraBundles = new Bundle();
          }
          extraBundles.putString("company_code", shortCode);
          extraBundles.putString("sales_code", shortCode);
          extraBundles.putString("promo_code", StaticMethods.escape(referrer));
          extraBundles.putString("name", user);
          extraBundles.putString("contact", number);
          extraBundles.putString("email", "none");
          extraBundles.putString("user_type", "user");
          intent.putExtras(extraBundles);
          // Only partner mode returns the built intent. In normal mode BusinessInfo is opened, and
          // onActivityResult later finishes with RESULT_OK and no data.
          if (isPartner) {
            Toast.makeText(context, getString(R.string.thank_you), Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK, intent);
            finish();
          } else {
            Intent startIntent = new Intent(context, BusinessInfo.class);
            startActivityForResult(startIntent, StaticMethods.COMP_INFO);
            Toast.makeText(context, "Company Info", Toast.LENGTH_SHORT).show();
          }
        } catch (NumberFormatException nfe) {
          Toast.makeText(context, getResources().getString(R.string.invalid_number), Toast.LENGTH_SHORT).show();
        }
      } else {  // too short
        Toast.makeText(context, getResources().getString(R.string.invalid_contact), Toast.LENGTH_SHORT).show();
      }
    } else {  // name is too short
      Toast.makeText(context, getResources().getString(R.string.name_too_short), Toast.LENGTH_SHORT).show();
    }
  }

  public void languageFab(@SuppressWarnings("unused") View view) {
    SharedPreferences.Editor editor = prefs.edit();
    String lang = prefs.getString("lang", "en");
    // Toggles between "en" and "xh"; any other stored value is left unchanged, but the activity is
    // still recreated.
    if (lang.contentEquals("en")) {
      StaticMethods.changeLang(context, "xh");
      editor.putString("lang", "xh");
    } else if (lang.contentEquals("xh")) {
      StaticMethods.changeLang(context, "en");
      editor.putString("lang", "en");
    }
    editor.apply();
    recreate();
  }

  public void scanButtonClick(@SuppressWarnings("unused") View view) {
    // With no saved choice, about 90 percent of calls pick the default scanner, because
    // Math.random() is above 0.1 roughly nine times in ten.
    boolean scanner = prefs.getBoolean("scanner_default", (Math.random() > 0.1));
    StaticMethods.scanEvent(this, scanner);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    Log.d("myLogsUbiq", "WelcomeActivity: onActivityResult: requestCode=" + requestCode + "; resultCode=" + resultCode);
    switch (requestCode) {
      // The BusinessInfo step finished; only a successful result closes this screen, so cancelling
      // there leaves the user on the form.
      case StaticMethods.COMP_INFO: {
        if (resultCode == RESULT_OK) {
          setResult(RESULT_OK);
          finish();
        }
        break;
      }
      case StaticMethods.SCAN_ACT: {
        // A cancelled, missing or empty scan offers the scanner choice; picking an option saves it
        // and starts a new scan straight away.
        if (data == null || resultCode == RESULT_CANCELED
            || (data.getStringExtra("SCAN_RESULT") == null || data.getStringExtra("SCAN_RESULT").length() <= 0)) {
          // Changing settings of scanner....
          MyInfoListDialog myInfoListDialog = new MyInfoListDialog(context, scanOptionsList, false);
          myInfoListDialog.setTitle(R.string.scanning_problems);
          myInfoListDialog.setMessage(R.string.choose_scanner);
          myInfoListDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long arg) {
              myInfoListDialog.dismiss();
              SharedPreferences.Editor editor = prefs.edit();
              switch (index) {
                case 0: {
                  editor.putBoolean("scanner_default", true);
                  editor.apply();
                  scanButtonClick(null);
                  break;
                }
                default: {
                  editor.putBoolean("scanner_default", false);
                  editor.apply();
                  scanButtonClick(null);
                }
              }
            }
          });
          myInfoListDialog.setPositiveButton(R.string.cancel_string, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              myInfoListDialog.dismiss();
            }
          });
          myInfoListDialog.show();
        } else { // result is ok and correct
          // A sync code is split on ">": field 0 is "sync", 1 the company code, 2 the tellers
          // joined by "#", 3 the client type, 4 the company name and 5 the address. Codes with any
          // other first field are ignored.
          String[] cloneString = data.getStringExtra("SCAN_RESULT").split(">");
          if (cloneString[0].contentEquals("sync")) {
            // company code and teller list
            // A short code reads as no tellers, which the try below reports as a bad scan
            final String testCode = cloneString.length > 2 ? cloneString[1] : "";
            final String tellerString = cloneString.length > 2 ? cloneString[2] : "";
            userList = new ArrayList<>();
            final List<Object> otherTellers = new ArrayList<>();
            try {
              for (String aUsrString : tellerString.split("#")) {
                otherTellers.add(new User().fromSyncString(aUsrString));
              }
            } catch (IndexOutOfBoundsException iaobe) {
              // A teller string that cannot be parsed flips the saved scanner choice, so the next
              // scan uses the other scanner.
              SharedPreferences.Editor editor = prefs.edit();
              editor.putBoolean("scanner_default", !prefs.getBoolean("scanner_default", true));
              editor.apply();
              Toast.makeText(context, "Scanned Incorrectly, Please Try Again", Toast.LENGTH_SHORT).show();
              return;
            }
            final MyInfoListDialog myWarningDialog = new MyInfoListDialog(context, otherTellers);
            myWarningDialog.setTitle(getString(R.string.warning));
            myWarningDialog.setMessage(getString(R.string.confirm_clone));
            myWarningDialog.setPositiveButton(getString(R.string.confirm_string), new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                myWarningDialog.dismiss();
                SharedPreferences.Editor editor = prefs.edit();
                try {
                  // Keys are written in order until a field is missing. For a code with five
                  // fields, everything up to company_name is stored, then index 5 throws, and the
                  // catch still applies those earlier puts without the address.
                  editor.putString("company_code", testCode);
                  // The user ID joins the company name and company code, for example "Shop-abc"
                  // for name "Shop" and code "abc".
                  editor.putString("userID", cloneString[4] + "-" + testCode);
                  editor.putString("user_type", "user");
                  editor.putString("sales_code", StaticMethods.generateSalesCode(testCode, 50));
                  editor.putString("client_type", cloneString[3]);
                  editor.putString("company_name", cloneString[4]);
                  editor.putString("address", cloneString[5]);
                  editor.apply();
                } catch (IndexOutOfBoundsException iaobe) {
                  editor.apply();
                  iaobe.printStackTrace();
                }
                userList.clear();
                for (Object tmpObj : otherTellers) {
                  userList.add((User) tmpObj);
                }
                Toast.makeText(context, getString(R.string.sync_success), Toast.LENGTH_LONG).show();
                // The result is set before saving, because saveDataThread finishes the activity
                // when it passes true.
                setResult(RESULT_OK);
                saveDataThread(true);
              }
            });
            myWarningDialog.setNegativeButton(getString(R.string.cancel_string), new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                myWarningDialog.dismiss();
              }
            });
            myWarningDialog.show();
          }
        }
      }
    }
  }

  private void saveDataThread(boolean finishActivity) {
    // The Handler is bound to the calling thread, so finish is posted back to it from the worker
    // thread; this method is meant to be called from the UI thread.
    final Handler handler = new Handler();
    final boolean result = finishActivity;
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        if (StaticMethods.isExternalStorageReadable(context)) {
          if (StaticMethods.isExternalStorageWritable(context)) {
            try {
              // An empty teller list is not written, so the file keeps its old contents, but the
              // activity still finishes.
              if (userList.size() > 0) {
                List<Object> objectList = new ArrayList<>(userList);
                File userFile = new File(context.getFilesDir(), "ubin.dat");
                StaticMethods.cloneJsonList(userFile, objectList,
                    "WELCOMActivity:saveDataThread:runnable:" + userFile.getName());
              }
              if (result) {
                handler.post(new Runnable() {
                  public void run() {
                    finish();
                  }
                });
              } else if (result) {
                handler.postDelayed(new Runnable() {
                  public void run() {
                    finish();
                  }
                }, 1000);
              }
            } catch (SecurityException se) {
              Log.e("myLogsUbiq", "Security Exception:" + se.toString());
              makeRequest();
            } catch (Exception e) {
              Log.e("myLogsUbiq", "WelcomeActivity:SaveData: Exception:" + e.toString());
            }
          } else {
            // When storage is readable but not writable, write access is requested and nothing is
            // saved or finished; a missing read permission is requested only on Jelly Bean or
            // later.
            StaticMethods.requestPermission(WelcomeActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, StaticMethods.REQUEST_WRITE_STORAGE);
          }
        } else {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            StaticMethods.requestPermission(WelcomeActivity.this,
                Manifest.permission.READ_EXTERNAL_STORAGE, StaticMethods.REQUEST_READ_STORAGE);
          }
        }
      }
    };
    new Thread(runnable).start();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         @NonNull String permissions[], @NonNull int[] grantResults) {
    switch (requestCode) {
      case StaticMethods.REQUEST_ALL_RELEVANT_PERMISSIONS: {
        // Checks the first two permissions requested by makeRequest, write storage and internet;
        // any refusal closes the screen.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED
            && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
          Toast.makeText(getApplicationContext(), getString(R.string.thank_you), Toast.LENGTH_SHORT).show();
          // Load up the data lists with Dummy info
          File userFile = new File(context.getFilesDir(), "ubin.dat");
          // Seeds a local list only; userList is not refreshed here, so it keeps whatever onCreate
          // loaded.
          List<Object> tmpList = StaticMethods.readJsonList(userFile, User.class);
          List<Object> objectList = new ArrayList<>();
          for (Object tmpObj : tmpList) {
            objectList.add((User) tmpObj);
          }
          if (objectList.size() < 1) {
            User newUser = new User();
            newUser.setName("Admin");
            newUser.setLevel(StaticMethods.LEVEL_ADMIN);
            newUser.setPasswordHash("2486");
            objectList.add(newUser);
            StaticMethods.cloneJsonList(userFile, new ArrayList<>(objectList), "Welcome:requestPermission:no tellers");
          }
        } else {
          Toast.makeText(context, getResources().getString(R.string.no_permissions), Toast.LENGTH_SHORT).show();
          finish();
        }
        return;
      }
    }
  }
}
