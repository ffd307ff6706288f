/*
 * Collects a business's name, street, suburb, city, client type and province, checks them and
 * saves them in the "app_storage" shared preferences under keys that start with the stored partner
 * prefix. On start, the address fields are filled from a saved address when the prefix is empty.
 * Otherwise they are filled by reverse-geocoding stored coordinates. The finish button runs
 * createNewCompany. For the second-to-last client type, it first asks for a numeric code checked
 * by elevateToAdmin, and the isAdmin flag that check sets lasts as long as the activity. The
 * activity ends with RESULT_OK after a save and with RESULT_CANCELED from either back path.
 */
package za.co.tornerix.juicer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Holds the form views, the entries shown by both spinners and the values currently selected in
 * them; clientType and province are kept current by the spinner listeners and are read only when
 * the form is saved.
 */
public class BusinessInfo extends AppCompatActivity {
    EditText companyName;
    EditText addressStreet;
    EditText addressSuburb;
    AutoCompleteTextView addressCity;

    private Spinner clientTypeSpinner;
    private Spinner provincesSpinner;
    private String[] clientTypes;
    private String[] provincesArr;
    /**
     * Starts as the first entry of client_array, follows the spinner's selection and is saved
     * as-is under the client_type key.
     */
    String clientType;
    /**
     * Current province text; it becomes the fourth comma-separated part of the saved address.
     */
    String province;
    private String[] provincesArrEnglish;

    private SharedPreferences prefs;
    private Context context;
    /**
     * Set only by the partner code dialog and never reset, so once a correct code is entered,
     * later finish presses in this activity skip the dialog.
     */
    boolean isAdmin=false;
    /**
     * Read once in onCreate and put in front of every per-company key; an empty prefix also means
     * the form is refilled from saved data rather than from location.
     */
    String prefix;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_info);
        context=this;
        prefs = context.getSharedPreferences("app_storage", Context.MODE_MULTI_PROCESS);
        prefix=prefs.getString("partner_prefix","");
        Log.d("myLogs", "BusinessInfo: " + "onCreate: " + "partner_prefix" + "=" + prefix);

        companyName = (EditText) findViewById(R.id.company_name);
        addressStreet = (EditText) findViewById(R.id.user_address_street);
        addressSuburb = (EditText) findViewById(R.id.user_address_suburb);
        addressCity = (AutoCompleteTextView) findViewById(R.id.user_address_city);

        FloatingActionButton fab_finish = (FloatingActionButton) findViewById(R.id.fab_finish);
        fab_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createNewCompany(view);
            }
        });

        FloatingActionButton fab_back = (FloatingActionButton) findViewById(R.id.fab_back);
        fab_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabBack(v);
            }
        });

        //TODO: Create Pop-Up for input dialog
        //TODO: Autofill off if else statement using address fetched with gps.getLatitude and .getLongitude
        if (prefix.length() == 0){
            // With an empty prefix the keys are unprefixed, so the company name and address saved
            // earlier are shown for editing.
            companyName.setText(prefs.getString(prefix+"company_name",""));
            String addressString =prefs.getString(prefix+"address","");
            // The saved address is split on commas or semicolons, and the first three parts go to
            // street, suburb and city; the fourth part, the province, is not restored to the
            // spinner. With fewer than three parts, the fields before the missing one are still
            // set and the exception is only logged.
            String[] arrayCompanyAddress=addressString.split("[,;]");
            try {
                addressStreet.setText(arrayCompanyAddress[0]);
                addressSuburb.setText(arrayCompanyAddress[1]);
                addressCity.setText(arrayCompanyAddress[2]);
            }catch (ArrayIndexOutOfBoundsException ex){
                ex.printStackTrace();
            }
        }else {
            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                // Coordinates are stored as strings and default to 0.0 when absent, so they are
                // parsed before the lookup.
                double latitude = Double.parseDouble(prefs.getString("lat", "0.0"));
                double longitude = Double.parseDouble(prefs.getString("lon", "0.0"));
                // Asks for up to two matches but only the first is used; this call waits for the
                // result while onCreate is still running.
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 2);
                if (addresses.size() > 0) {
                    String roadName = addresses.get(0).getThoroughfare();//Thoroughfare is Road Name
                    String subLocality = addresses.get(0).getSubLocality();
                    String cityName = addresses.get(0).getLocality();
                    addressStreet.setText(roadName);
                    addressSuburb.setText(subLocality);
                    addressCity.setText(cityName);
                } else {
                    Log.w("myLogsJuicer", "BusinessInfo:OnCreate:Address Lookup Failed: addresses.size()=0");
                    Toast.makeText(context, "Unable To Search Location", Toast.LENGTH_SHORT).show();
                    StaticMethods.requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, StaticMethods.REQUEST_ACCESS_FINE_LOCATION);
                }

            } catch (IndexOutOfBoundsException e) {
                Log.d("myLogsJuicer", "BusinessInfo:OnCreate:" + "IndexOutOfBoundsException");
                e.printStackTrace();
                Toast.makeText(context, "Unable To Search Location", Toast.LENGTH_SHORT).show();
                StaticMethods.requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, StaticMethods.REQUEST_ACCESS_FINE_LOCATION);
            } catch (IOException e) {
                Log.d("myLogsJuicer", "BusinessInfo:OnCreate:" + "Exception");
                e.printStackTrace();
                Toast.makeText(context, "Unable To Search Location", Toast.LENGTH_SHORT).show();
                StaticMethods.requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, StaticMethods.REQUEST_ACCESS_FINE_LOCATION);
            }
        }

        // City suggestions come from StaticMethods.CITIES and appear after one typed character.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(BusinessInfo.this, R.layout.list_item_simple,StaticMethods.CITIES);
        addressCity.setAdapter(adapter);
        addressCity.setThreshold(1);

        //CLIENT TYPE SELECTION START
        clientTypeSpinner = (Spinner) findViewById(R.id.client_type);
        clientTypes = getResources().getStringArray(R.array.client_array);
        // Preselecting the first entry keeps clientType non-null before the user picks; position 0
        // is also what createNewCompany rejects as no type chosen.
        clientType=clientTypes[0];
        ArrayAdapter<String> clientAdapter = new ArrayAdapter<>(BusinessInfo.this, R.layout.list_item_simple,clientTypes);
        clientTypeSpinner.setAdapter(clientAdapter);
        clientTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                clientType = clientTypes[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                //TODO: Fix null clientType
            }
        });
        clientTypeSpinner.setSelection(0,true);
        //CLIENT TYPE SELECTION END



        //PROVINCE SELECTION START

        provincesSpinner = (Spinner) findViewById(R.id.user_address_province_spinner);
        provincesArr = getResources().getStringArray(R.array.province_array);
        // As with client type, the first entry is the starting value and is treated as no province
        // chosen when saving.
        province=provincesArr[0];
        ArrayAdapter<String> provinceAdapter = new ArrayAdapter<>(BusinessInfo.this, R.layout.list_item_simple,provincesArr);
        provincesSpinner.setAdapter(provinceAdapter);
        provincesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                province = provincesArr[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                //TODO: Fix null province
            }
        });
        provincesSpinner.setSelection(0,true);

        //PROVINCE SELECTION END


        addressCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                addressCity.setSelection(position);
                // Known city names move the province spinner to a fixed position in
                // province_array; for example, picking Durban selects position 4. That selection
                // fires the province listener, which updates province. A city not listed leaves
                // the province as it was.
                switch (addressCity.getText().toString()) {
                    case "Johannesburg":
                    case "Vereeniging":
                    case "Pretoria":
                        provincesSpinner.setSelection(3);//Gauteng
                        break;
                    case "Cape Town":
                        provincesSpinner.setSelection(9);//Western Cape
                        break;
                    case "Port Elizabeth":
                    case "East London":
                    case "Mthatha":
                    case "Queenstown":
                        provincesSpinner.setSelection(1);//Eastern Cape
                        break;
                    case "Nelspruit":
                        provincesSpinner.setSelection(6);//Mpumalanga
                        break;
                    case "Durban":
                    case "Pietermaritzburg":
                        provincesSpinner.setSelection(4);//KwaZulu-Natal
                        break;
                    case "Polokwane":
                        provincesSpinner.setSelection(5);//Limpopo
                        break;
                    default:
                        break;
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Both back paths report RESULT_CANCELED and write nothing to preferences.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reacts only when a physical keyboard becomes available: it opens the input method
        // picker, then shows a long toast and a popup asking the user to turn the hardware
        // keyboard off.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showInputMethodPicker();
            Toast msg = Toast.makeText(this,"Please turn OFF Hardware/Physical keyboard Settings>General/More>Language & Input",Toast.LENGTH_LONG);
            msg.show();
            MyPopupDialog popupDialog = new MyPopupDialog(BusinessInfo.this, "Disable Keyboard",
                    "Please turn OFF Hardware/Physical keyboard Settings>General/More>Language & Input");
            popupDialog.show();
        }
    }

    public void fabBack(View view){
        setResult(RESULT_CANCELED);
        finish();
    }

    public void createNewCompany(View view) {
        // Partner status comes from the spinner position, not the text: the second-to-last entry
        // of client_array, so with five entries that is position 3.
        boolean isPartner=clientTypeSpinner.getSelectedItemPosition()==(clientTypes.length-2);//TODO: Check for error here
        //TODO: isAdmin and isPartner are being set enough to work but not well
        if (isPartner && !isAdmin){
            final MyInputDialog myPasswordDialog = new MyInputDialog(BusinessInfo.this,getString(R.string.input_password),getString(R.string.input_password));
            myPasswordDialog.useDefaults();
            myPasswordDialog.showNumpad();
            myPasswordDialog.passwordify();
            myPasswordDialog.setPositiveButton(R.string.confirm_string, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After a correct code the dialog closes but the form is not submitted; the
                    // user presses finish again and, with isAdmin now true, reaches validation. A
                    // wrong code closes the dialog, shows a toast and reopens the client type
                    // list.
                    isAdmin=elevateToAdmin(myPasswordDialog.getInputString());//TODO: Allow multiple errors without having to create a new instance of myPasswordDialog
                    if (isAdmin){
                        myPasswordDialog.dismiss();
                    }else {
                        myPasswordDialog.dismiss();
                        Toast.makeText(BusinessInfo.this,"Please Call Us For Partnerships",Toast.LENGTH_SHORT).show();
                        //TODO:reset/simulate button press when show over
                        clientTypeSpinner.performClick();
                    }
                }
            });//TODO: Add utility to ensure this button will not stay in without a dialog to dismiss
            myPasswordDialog.show();
        }else {
            //Fetch entered info
            String businessName = companyName.getText().toString().trim();
            String businessAddressStreet = addressStreet.getText().toString().trim();
            String user_address_suburb = addressSuburb.getText().toString().trim();
            String user_address_city = addressCity.getText().toString().trim();

            // Checks run in a fixed order and stop at the first failure, each with its own
            // message: client type, province, name (at least 2 characters after trimming), then
            // street, suburb and city (at least 3 each). For example, a name of "AB" passes but a
            // street of "AB" fails.
            if (clientTypeSpinner.getSelectedItemPosition() != 0) {
                if (provincesSpinner.getSelectedItemPosition() != 0) {
                    if (businessName.length() > 1) { //Ensure a legitimate company name
                        if (businessAddressStreet.length() > 2) { //Ensure a legitimate address
                            if (user_address_suburb.length() > 2) { //Ensure a legitimate suburb selection
                                if (user_address_city.length() > 2) { //Ensure a legitimate city selection
                                    // The company code is expected to have been stored earlier
                                    // under the same prefix; when it is absent, the literal
                                    // companyCodeError becomes part of the userID.
                                    String companyCode = prefs.getString(prefix+"company_code", "companyCodeError");

                                    //Set preferences with inputted info and company code set here or in registration activity
                                    SharedPreferences.Editor editor = prefs.edit();
                                    // userID joins the escaped name and the company code with a
                                    // hyphen, so a name of Acme and a code of 42 give Acme-42 when
                                    // escaping leaves the name unchanged.
                                    editor.putString(prefix+"userID", StaticMethods.escape(businessName) + "-" + companyCode);
                                    editor.putString(prefix+"client_type", clientType);
                                    editor.putString(prefix+"company_name", StaticMethods.escape(businessName));
                                    // Street, suburb, city and province are joined with commas
                                    // before escaping, which matches the comma split used when
                                    // onCreate reloads an unprefixed address.
                                    editor.putString(prefix+"address", StaticMethods.escape(businessAddressStreet + "," + user_address_suburb + "," + user_address_city + "," + province));
                                    editor.putString(prefix+"user_type", "user");
                                    // isPartner is the only value here written without the prefix,
                                    // so one value is shared by every prefix.
                                    editor.putBoolean("isPartner",isPartner);
                                    // apply writes to disk in the background, while the logs below
                                    // read through the same SharedPreferences object, which
                                    // already holds the new values in memory.
                                    editor.apply();

                                    Log.d("myLogs", "BusinessInfo: " + "createNewCompany: " + "company_code" + "=" + prefs.getString(prefix+"company_code","companyCodeError"));
                                    Log.d("myLogs", "BusinessInfo: " + "createNewCompany: " + "companyName" + "=" + StaticMethods.escape(businessName));
                                    Log.d("myLogs", "BusinessInfo: " + "createNewCompany:1. " + "userID" + "=" + StaticMethods.escape(businessName) + "-" + companyCode);

                                    // Both setResult calls below report RESULT_OK before the
                                    // activity finishes.
                                    Toast.makeText(getApplicationContext(), getString(R.string.thank_you), Toast.LENGTH_SHORT).show();//TODO: put good text for success business registration
                                    Intent resultIntent = new Intent();
                                    resultIntent.putExtra("result", RESULT_OK);
                                    setResult(RESULT_OK, resultIntent);
                                    setResult(RESULT_OK);
                                    finish();

                                } else {
                                    //display messages to prompt user to enter full info. user_address_city
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.invalid_address_city), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                //display messages to prompt user to enter full info. user_address_suburb
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.invalid_address_suburb), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            //display messages to prompt user to enter full info. user_address_street
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.invalid_address_street), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        //display messages to prompt user to enter full info. business name
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.invalid_company_name), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    //display messages to prompt user to enter full info. province
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_select_province), Toast.LENGTH_SHORT).show();
                    // A missing province or client type also opens that spinner's list so the user
                    // can choose straight away.
                    provincesSpinner.performClick();
                }
            } else {
                //prompt user to select full info. client type
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_select_business_type), Toast.LENGTH_SHORT).show();
                clientTypeSpinner.performClick();
            }
        }
    }

    /**
     * Returns true if the password is correct and false if it is not
     * @param password the entered password
     * */
    private boolean elevateToAdmin(String password) {
        // The entered text is turned into its String.hashCode written in decimal and compared with
        // a fixed value; the input itself is neither stored nor logged.
        boolean isAdmin=false;
        String encryptedPassword=Integer.toString(password.hashCode());
        isAdmin="1541312".contentEquals(encryptedPassword);
        return isAdmin;
    }
}
