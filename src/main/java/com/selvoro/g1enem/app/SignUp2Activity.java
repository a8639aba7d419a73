/*
 * Collects optional profile details after sign-up. onCreate loads university, city-per-state and
 * course lists from bundled assets, fills an autocomplete field and four spinners, and makes the
 * city choices depend on the selected state. When sign-up is pressed with the terms toggle on, the
 * chosen values and the stored terms version go into the application's playerInfo, are saved
 * through DB.savePlayerInfo, and the home screen replaces this one. The back key is ignored here.
 */
package com.selvoro.g1enem.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUp2Activity extends AppCompatActivity implements View.OnClickListener {

    private Tracker mTracker;

    public static final String TAG = "SIGNUP2";
    /**
     * Maps each state name to a JSON array of its city names, parsed once in onCreate and read on
     * every state selection.
     */
    private JSONObject mCitiesPerState = null;
    AutoCompleteTextView actv = null;
    private Spinner mStateSpinner = null;
    private Spinner mCitySpinner = null;
    private Spinner mAgeSpinner = null;
    private Spinner mCourseSpinner = null;
    private ToggleButton mTermsToggle = null;
    private Button mTermsButton = null;
    private Button mSignUpButton = null;
    /**
     * Long university names in asset file order; index i matches index i of mUniversitiesBoth.
     */
    private String[] mUniversities;
    /**
     * Display strings "long - short" built by index from the two university files; these are what
     * the autocomplete offers.
     */
    private String[] mUniversitiesBoth;

    @Override
    public void onResume() {
        super.onResume();

        mTracker.setScreenName("Registro2");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        // back navigation is disabled on this screen
    }

    public void onClick(View v) {
        // The terms button only shows the terms text and keeps this screen open underneath.
        if (v == mTermsButton) {
            startActivity(new Intent(this, ConfigTextActivity.class));
            overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
        } else if (v == mSignUpButton) {
            if (mTermsToggle.isChecked()) {
                // Text that exactly equals one of the suggestions is turned back into the long
                // name at the same index, so choosing "X - Y" stores X; typed text that matches no
                // suggestion is stored as typed.
                String university = actv.getText().toString();
                if (university != null) {
                    int idx = Arrays.asList(mUniversitiesBoth).indexOf(university);
                    if (idx != -1) {
                        university = mUniversities[idx];
                    }
                }
                if (university == null) university = "";

                // Each spinner value falls back to an empty string when nothing is selected, so
                // playerInfo always gets all five keys.
                String state = (String) mStateSpinner.getSelectedItem();
                if (state == null) state = "";
                String city = (String) mCitySpinner.getSelectedItem();
                if (city == null) city = "";
                String age = (String) mAgeSpinner.getSelectedItem();
                if (age == null) age = "";
                String course = (String) mCourseSpinner.getSelectedItem();
                if (course == null) course = "";

                SharedPreferences sharedPref = getSharedPreferences(
                        "com.selvoro.g1enem.app.prefs", Context.MODE_PRIVATE);
                // The accepted terms version is taken from the preferences and defaults to 1 when
                // it was never stored.
                int lta = sharedPref.getInt("termsVersion", 1);

                // A JSONException on one put skips the remaining puts, but the save and navigation
                // below still run.
                try {
                    AndroidApplication application = (AndroidApplication) getApplication();
                    application.playerInfo.put("university", university);
                    application.playerInfo.put("state", state);
                    application.playerInfo.put("city", city);
                    application.playerInfo.put("age", age);
                    application.playerInfo.put("course", course);
                    application.playerInfo.put("lta", lta);
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException " + e);
                }

                DB.savePlayerInfo(SignUp2Activity.this, (AndroidApplication) getApplication());

                // The plain slide animations are used here, unlike the other transitions on this
                // screen.
                startActivity(new Intent(this, HomeActivity.class));
                overridePendingTransition(R.animator.slide_in_right_plain, R.animator.slide_out_left_plain);
                finish();
            } else {
                // Without the toggle checked nothing is stored; the dialog only asks the user to
                // accept the terms.
                new AlertDialog.Builder(this)
                        .setTitle("Atenção!")
                        .setMessage("Para continuar é preciso aceitar os termos de uso.")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up2);

        // use the application's tracker instance
        mTracker = ((AndroidApplication) getApplication()).getDefaultTracker();

        AssetManager am = getAssets();

        Typeface headerTypeface = Typeface.createFromAsset(am, "Fonts/VAGRoundedBold.otf");

        TextView label = findViewById(R.id.headerTitle);
        label.setTypeface(headerTypeface);

        // A pt-BR collator makes states, cities and courses sort in Portuguese alphabetical order,
        // treating accented letters by that language's rules rather than by raw character codes.
        final Collator collator = Collator.getInstance(new Locale("pt", "BR"));

        // Each line of the long-name file is one university; the list is not sorted because its
        // positions must stay paired with the short-name file.
        ArrayList<String> list = new ArrayList<String>();
        try {
            InputStream is = am.open("unilong_brazil.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String str;
            str = reader.readLine();
            while (str != null) {
                list.add(str);
                str = reader.readLine();
            }
            reader.close();
        } catch (IOException e) {
            String stackTrace = DB.stackTraceToString(e);
            Log.e(TAG, "IOException " + e + " " + stackTrace);
        }
        // If the asset could not be read, this array holds whatever lines were read before the
        // failure, possibly none.
        mUniversities = list.toArray(new String[list.size()]);

        ArrayList<String> unis = new ArrayList<String>();
        try {
            InputStream is = am.open("uni_brazil.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String str;
            str = reader.readLine();
            while (str != null) {
                unis.add(str);
                str = reader.readLine();
            }
            reader.close();
        } catch (IOException e) {
            String stackTrace = DB.stackTraceToString(e);
            Log.e(TAG, "IOException " + e + " " + stackTrace);
        }

        String[] uniArray = unis.toArray(new String[unis.size()]);
        mUniversitiesBoth = new String[mUniversities.length];
        // Pairs line i of each file; with long name "X" at 0 and short name "Y" at 0, entry 0
        // becomes "X - Y". The loop length follows the long-name list.
        for (int i = 0; i < mUniversities.length; i++) {
            mUniversitiesBoth[i] = mUniversities[i] + " - " + uniArray[i];
        }

        actv = findViewById(R.id.universityACTV);
        // The adapter filters mUniversitiesBoth as the user types and uses the custom item
        // layout's text view.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.autocomplete_simple_item,
                R.id.item, mUniversitiesBoth);
        actv.setAdapter(adapter);

        // hide the keyboard once a university is picked or input is done
        actv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hides the keyboard of whatever view has focus once a suggestion is picked.
                View v = SignUp2Activity.this.getCurrentFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        actv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    View _v = SignUp2Activity.this.getCurrentFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(_v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // Returning false after hiding the keyboard lets the default handling of the done
                // action still run.
                return false;
            }
        });

        try {
            // read complete file
            InputStream is = am.open("cities_brazil.json");
            // The whole asset is read in one go, with available() taken as its full length and
            // readFully filling the buffer to that size.
            int size = is.available();
            byte[] buffer = new byte[size];
            IOUtils.readFully(is, buffer);
            String json = new String(buffer, "UTF-8");
            is.close();
            // converting to JSON
            mCitiesPerState = new JSONObject(json);
        } catch (IOException e) {
            String stackTrace = DB.stackTraceToString(e);
            Log.e(TAG, "IOException " + e + " " + stackTrace);
        } catch (JSONException e) {
            String stackTrace = DB.stackTraceToString(e);
            Log.e(TAG, "JSONException " + e + " " + stackTrace);
        }

        // The state names are the top-level keys of the city map, copied into an array so they can
        // be sorted.
        final String[] states = new String[mCitiesPerState.length()];
        Iterator<String> keys = mCitiesPerState.keys();
        int i = 0;
        while (keys.hasNext()) {
            states[i] = keys.next();
            i++;
        }

        Arrays.sort(states, collator);

        ArrayAdapter<String> sAdapter = new ArrayAdapter<String>(this, R.layout.spinner_simple_item, states);
        mStateSpinner = findViewById(R.id.stateSpinner);
        // The wrapping adapter puts a placeholder row at position 0 ahead of the sorted states, so
        // the spinner starts with no state chosen.
        mStateSpinner.setAdapter(new NothingSelectedSpinnerAdapter(
                sAdapter, R.layout.spinner_state_row_nothing_selected, this));

        // default value
        final String[] cities = new String[1];
        // Until a state is chosen, the city spinner offers only one empty entry after its
        // placeholder.
        cities[0] = "";
        ArrayAdapter<String> cAdapter = new ArrayAdapter<String>(this, R.layout.spinner_simple_item, cities);
        mCitySpinner = findViewById(R.id.citySpinner);
        mCitySpinner.setAdapter(new NothingSelectedSpinnerAdapter(
                cAdapter, R.layout.spinner_city_row_nothing_selected, this));

        /* attach listener */
        mStateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Position 0 is the placeholder row and changes nothing; position p maps to
                // states[p - 1], so position 1 is the first sorted state.
                if (position != 0) {
                    try {
                        String state = states[position - 1];
                        JSONArray ja = mCitiesPerState.getJSONArray(state);
                        String[] _cities = new String[ja.length()];
                        for (int k = 0; k < ja.length(); k++) {
                            _cities[k] = (String) ja.get(k);
                        }
                        // Each selection builds a new sorted city list and a new adapter, so a
                        // city picked before is cleared whenever the state changes.
                        Arrays.sort(_cities, collator);

                        ArrayAdapter<String> _cAdapter = new ArrayAdapter<String>(SignUp2Activity.this,
                                R.layout.spinner_simple_item, _cities);
                        mCitySpinner.setAdapter(new NothingSelectedSpinnerAdapter(
                                _cAdapter, R.layout.spinner_city_row_nothing_selected, SignUp2Activity.this));
                    } catch (JSONException e) {
                        String stackTrace = DB.stackTraceToString(e);
                        Log.e(TAG, "JSONException " + e + " " + stackTrace);
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Ages 13 to 117 fill exactly 105 slots: k = 13 goes to index 0 and k = 117 to index 104.
        String[] ages = new String[105];
        for (int k = 13; k <= 117; k++) {
            ages[k - 13] = "" + k;
        }
        ArrayAdapter<String> aAdapter = new ArrayAdapter<String>(this, R.layout.spinner_simple_item, ages);
        mAgeSpinner = findViewById(R.id.ageSpinner);
        mAgeSpinner.setAdapter(new NothingSelectedSpinnerAdapter(
                aAdapter, R.layout.spinner_age_row_nothing_selected, this));

        list = new ArrayList<String>();
        try {
            InputStream is = am.open("courses_brazil.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String str;
            str = reader.readLine();
            while (str != null) {
                list.add(str);
                str = reader.readLine();
            }

            reader.close();
        } catch (IOException e) {
            String stackTrace = DB.stackTraceToString(e);
            Log.e(TAG, "IOException " + e + " " + stackTrace);
        }
        // Unlike the university file, courses are sorted, since no other list depends on their
        // order.
        String[] courses = list.toArray(new String[list.size()]);
        Arrays.sort(courses, collator);

        ArrayAdapter<String> courseAdapter = new ArrayAdapter<String>(this, R.layout.spinner_simple_item, courses);
        mCourseSpinner = findViewById(R.id.courseSpinner);
        mCourseSpinner.setAdapter(new NothingSelectedSpinnerAdapter(
                courseAdapter, R.layout.spinner_course_row_nothing_selected, this));

        // These fields are what onClick compares the clicked view against, so they must be
        // assigned before any click can arrive.
        mTermsToggle = (ToggleButton) findViewById(R.id.termsToggle);
        mTermsButton = (Button) findViewById(R.id.terms_button);
        mTermsButton.setOnClickListener(this);
        mSignUpButton = (Button) findViewById(R.id.signup_button);
        mSignUpButton.setOnClickListener(this);
    }
}
