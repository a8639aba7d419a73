/*
 * Edits the player's profile. Asset files supply university long and short names, a
 * state-to-cities JSON map and course names, which feed an autocomplete field and four spinners.
 * Each spinner is wrapped in NothingSelectedSpinnerAdapter, and the code treats position 0 as a
 * hint row, so list index i is shown at position i+1. Saved values in the application's playerInfo
 * are preselected. Picking a state rebuilds the city list and restores the saved city if it
 * appears there. Submit reads the widgets back, writes all six fields into playerInfo when any of
 * them changed, saves through DB.savePlayerInfo and closes with a slide animation.
 */
package com.selvoro.g1enem.app;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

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

public class UserDataActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String TAG = "USER_DATA";

    private AndroidApplication mApplication;
    private Tracker mTracker;
    /**
     * Long university names, one per line of the asset, in file order. Index i here matches index
     * i of mUniversitiesBoth.
     */
    private String[] mUniversities;
    /**
     * Entries shown in the autocomplete, each built as "long name - short name", which is what the
     * field holds after the user picks a suggestion.
     */
    private String[] mUniversitiesBoth;
    /**
     * Maps each state name to a JSON array of its city names. It stays null if the asset cannot be
     * read or parsed.
     */
    private JSONObject mCitiesPerState = null;
    AutoCompleteTextView actv = null;
    private Spinner mStateSpinner = null;
    private Spinner mCitySpinner = null;
    private Spinner mAgeSpinner = null;
    private Spinner mCourseSpinner = null;
    /**
     * Set only from playerInfo in onCreate, with no widget changing it, so submit writes the
     * stored gender back unchanged.
     */
    private String mGender = "male";
    private boolean startingUp = true;

    @Override
    public void onResume() {
        super.onResume();
        // The screen name is set first so that the screen-view hit sent next carries it.
        mTracker.setScreenName("DadosPessoais");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        startingUp = false;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_data);

        mApplication = (AndroidApplication)getApplication();
        mTracker = mApplication.getDefaultTracker();

        AssetManager am = this.getAssets();
        Typeface vagRounded = Typeface.createFromAsset(am, "Fonts/VAGRoundedBold.otf");
        Typeface varela = Typeface.createFromAsset(am, "Fonts/VarelaRoundRegular.otf");
        TextView title = (TextView) this.findViewById(R.id.title);
        title.setTypeface(vagRounded);

        String name = mApplication.playerInfo.optString("name");
        TextView userName = (TextView) this.findViewById(R.id.user_name);
        userName.setTypeface(varela);
        userName.setText(name);

        // A pt-BR collator orders accented names by Portuguese rules rather than raw character
        // codes. Every sorted list on this screen uses it.
        final Collator myCollator = Collator.getInstance(new Locale("pt", "BR"));

        // Universities names
        ArrayList<String> universities = new ArrayList<>();
        try {
            // One university per line. On an IOException the lines read so far are kept.
            final InputStream inputStream = am.open("unilong_brazil.txt");
            BufferedReader in = new BufferedReader( new InputStreamReader( inputStream, "UTF-8"));
            String line = in.readLine();
            while( line != null ) {
                universities.add(line);
                line = in.readLine();
            }
            in.close();
        } catch (IOException e) {
            String info = DB.stackTraceToString(e);
            android.util.Log.e(TAG, "IOException " + e + " " + info);
        }
        mUniversities = universities.toArray(new String[universities.size()]);

        // Universities short names
        ArrayList<String> universitiesShort = new ArrayList<>();
        try {
            final InputStream inputStream = am.open("uni_brazil.txt");
            BufferedReader in = new BufferedReader( new InputStreamReader( inputStream, "UTF-8"));
            String line = in.readLine();
            while( line != null ) {
                universitiesShort.add(line);
                line = in.readLine();
            }
            in.close();
        } catch (IOException e) {
            String info = DB.stackTraceToString(e);
            android.util.Log.e(TAG, "IOException " + e + " " + info);
        }
        String[] universitiesShortStr = universitiesShort.toArray(new String[universitiesShort.size()]);

        mUniversitiesBoth = new String[mUniversities.length];
        for( int i = 0; i < mUniversities.length; i++ ) {
            mUniversitiesBoth[i] = mUniversities[i] + " - " + universitiesShortStr[i];
        }

        actv = (AutoCompleteTextView) findViewById(R.id.universityACTV);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>( this, R.layout.autocomplete_simple_item, R.id.item, mUniversitiesBoth );
        actv.setAdapter( adapter );
        actv.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position,
                                    long id) {
                // Hides the soft keyboard after a suggestion is picked, using the focused view's
                // window token.
                View view = getCurrentFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } );
        actv.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    View view = getCurrentFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // Returning false leaves the editor action to its default handling after the
                // keyboard is hidden.
                return false;
            }
        });


        TextView university_label = (TextView) this.findViewById(R.id.university_label);
        university_label.setTypeface(varela);
        String uni = mApplication.playerInfo.optString("university");
        // The stored value is a long name. If it is found, the combined entry is shown; otherwise,
        // for example free text the user typed, it is shown as stored.
        if( uni.length() > 0 ) {
            int uniIndex = (Arrays.asList(mUniversities)).indexOf(uni);
            if( uniIndex != -1 ) {
                actv.setText( mUniversitiesBoth[uniIndex] );
            } else {
                actv.setText( uni );
            }
        }

        try {
            InputStream is = am.open("cities_brazil.json");
            // available() is taken as the whole asset size, and readFully fills the buffer.
            int size = is.available();
            byte[] buffer = new byte[size];

            IOUtils.readFully(is, buffer);
            String json = new String(buffer, "UTF-8");
            is.close();
            // Top-level keys are state names, and each value is an array of city names.
            mCitiesPerState = new JSONObject(json);
        } catch (IOException e) {
            String info = DB.stackTraceToString(e);
            android.util.Log.e(TAG, "IOException " + e + " " + info);
        } catch (JSONException e) {
            String info = DB.stackTraceToString(e);
            android.util.Log.e(TAG, "JSONException " + e + " " + info);
        }

        // Depends on the cities JSON having loaded, since mCitiesPerState is dereferenced here.
        String[] myStateNames = new String[mCitiesPerState.length()];
        Iterator<String> myIter = mCitiesPerState.keys();
        int index = 0;
        while( myIter.hasNext() ) {
            myStateNames[index++] = myIter.next();
        }
        // Once sorted, spinner position p maps to myStateNames[p-1] because of the hint row.
        Arrays.sort( myStateNames, myCollator );
        ArrayAdapter<String> states_data = new ArrayAdapter<String>( this, R.layout.spinner_simple_item, myStateNames );
        mStateSpinner = (Spinner) this.findViewById( R.id.state_spinner );
        mStateSpinner.setAdapter( new NothingSelectedSpinnerAdapter(
                states_data,
                R.layout.spinner_empty_row_nothing_selected,
                this));
        TextView state_label = (TextView) this.findViewById(R.id.state_label);
        state_label.setTypeface(varela);


        // Until a state is picked, the city list holds a single empty entry.
        String[] myCityNames = {""};
        ArrayAdapter<String> city_data = new ArrayAdapter<String>( this, R.layout.spinner_simple_item, myCityNames );
        mCitySpinner = (Spinner) this.findViewById( R.id.city_spinner );
        mCitySpinner.setAdapter( new NothingSelectedSpinnerAdapter(
                city_data,
                R.layout.spinner_empty_row_nothing_selected,
                this));
        TextView city_label = (TextView) this.findViewById(R.id.city_label);
        city_label.setTypeface(varela);

        String state = mApplication.playerInfo.optString("state");
        if( state.length() > 0 ) {
            int myStateIndex = -1;
            for( int i = 0; i < myStateNames.length; i++ ) {
                if( state.equals(myStateNames[i]) ) {
                    myStateIndex = i;
                    break;
                }
            }
            if( myStateIndex > -1 ) {
                // The +1 skips the hint row, so a state at index 4 is selected as position 5. A
                // Spinner reports selection changes on a later layout pass, so the listener
                // attached below also sees this initial selection and loads the cities.
                mStateSpinner.setSelection( myStateIndex+1 );
            }
        }
        mStateSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Position 0 is the hint row. Choosing it leaves the current city list in
                        // place.
                        if( position != 0 ) {
                            try {
                                String myState = myStateNames[position-1]; // Compensate the Hint
                                // Throws JSONException when the state has no array under that key.
                                // The catch below then keeps the previous city adapter.
                                JSONArray myCitiesArray = mCitiesPerState.getJSONArray(myState);
                                String[] myCitiesList = new String[myCitiesArray.length()];
                                for( int i = 0; i < myCitiesArray.length(); i++ ) {
                                    myCitiesList[i] = (String) myCitiesArray.get(i);
                                }
                                Arrays.sort( myCitiesList, myCollator );
                                ArrayAdapter<String> city_data = new ArrayAdapter<String>(UserDataActivity.this, R.layout.spinner_simple_item, myCitiesList);
                                // Replacing the adapter drops any city chosen for the previous
                                // state.
                                mCitySpinner.setAdapter(new NothingSelectedSpinnerAdapter(
                                        city_data,
                                        R.layout.spinner_empty_row_nothing_selected,
                                        UserDataActivity.this));

                                // Runs on every state selection, so the saved city is reselected
                                // whenever it appears in the new state's list.
                                String city = mApplication.playerInfo.optString("city");
                                if (city.length() > 0) {
                                    int myCityIndex = -1;
                                    for( int i = 0; i < myCitiesList.length; i++ ) {
                                        if( city.equals( myCitiesList[i] ) ) {
                                            myCityIndex = i;
                                            break;
                                        }
                                    }
                                    if( myCityIndex > -1 ) {
                                        mCitySpinner.setSelection( myCityIndex+1 );
                                    }
                                }

                            } catch (JSONException e) {
                                String info = DB.stackTraceToString(e);
                                android.util.Log.e(TAG, "JSONException " + e + " " + info);
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                }
        );

        String age = mApplication.playerInfo.optString("age");
        // Ages 13 to 117 inclusive, 105 entries, where myAges[i] is 13+i. A saved age of "20"
        // gives index 7 and is selected at position 8.
        String[] myAges = new String[117-13+1];
        int myAgeIndex = -1;
        int k = 13;
        for( int i = 0; i < (117-13+1); i++ ) {
            myAges[i] = ""+k;
            // Every age string is distinct, so at most one entry can match even without a break.
            if( age.equals(myAges[i]) ) {
                myAgeIndex = i;
            }
            k++;
        }
        ArrayAdapter<String> ages_data = new ArrayAdapter<String>( this, R.layout.spinner_simple_item, myAges );
        mAgeSpinner = (Spinner) this.findViewById( R.id.age_spinner );
        mAgeSpinner.setAdapter( new NothingSelectedSpinnerAdapter(
                ages_data,
                R.layout.spinner_empty_row_nothing_selected,
                this));
        if( myAgeIndex != -1 ) {
            mAgeSpinner.setSelection( myAgeIndex+1 );
        }
        TextView age_label = (TextView) this.findViewById(R.id.age_label);
        age_label.setTypeface(varela);

        ArrayList<String> courses = new ArrayList<>();
        try {
            final InputStream inputStream = am.open("courses_brazil.txt");
            BufferedReader in = new BufferedReader( new InputStreamReader( inputStream, "UTF-8"));
            String line = in.readLine();
            while( line != null ) {
                courses.add(line);
                line = in.readLine();
            }
            in.close();
        } catch (IOException e) {
            String info = DB.stackTraceToString(e);
            android.util.Log.e(TAG, "IOException " + e + " " + info);
        }
        String[] myCourseNames = courses.toArray(new String[courses.size()]);
        // Sorted before matching, so the saved course is looked up at its sorted index.
        Arrays.sort( myCourseNames, myCollator );
        ArrayAdapter<String> course_data = new ArrayAdapter<String>( this, R.layout.spinner_simple_item, myCourseNames );
        mCourseSpinner = (Spinner) this.findViewById( R.id.course_spinner );
        mCourseSpinner.setAdapter( new NothingSelectedSpinnerAdapter(
                course_data,
                R.layout.spinner_empty_row_nothing_selected,
                this));
        String course = mApplication.playerInfo.optString("course");
        if( course.length() > 0 ) {
            int myCourseIndex = -1;
            for( int i = 0; i < myCourseNames.length; i++ ) {
                if( course.equals(myCourseNames[i]) ) {
                    myCourseIndex = i;
                    break;
                }
            }
            if( myCourseIndex > -1 ) {
                mCourseSpinner.setSelection( myCourseIndex+1 );
            }
        }
        TextView course_label = (TextView) this.findViewById(R.id.course_label);
        course_label.setTypeface(varela);




        // optString returns an empty string when the key is missing.
        mGender = mApplication.playerInfo.optString("gender");

        Button submit = (Button) this.findViewById(R.id.submit);
        submit.setTypeface(varela);
        submit.setOnClickListener(this);

        ImageButton back_button = (ImageButton)this.findViewById(R.id.back_button);
        back_button.setOnClickListener( this );
    }

    @Override
    public void onBackPressed() {
        this.finish();
        // Called right after finish, so the slide animation applies to leaving this screen.
        this.overridePendingTransition(R.animator.slide_in_left,R.animator.slide_out_right);
    }

    @Override
    public void onClick(View v) {
        switch( v.getId() ) {
            case R.id.back_button:
                this.onBackPressed();
                break;
            case R.id.submit:

                // Snapshot of the stored values, each an empty string when missing, for the change
                // check below.
                String prevGender = mApplication.playerInfo.optString("gender");
                String prevUniversity = mApplication.playerInfo.optString("university");
                String prevState = mApplication.playerInfo.optString("state");
                String prevCity = mApplication.playerInfo.optString("city");
                String prevCourse = mApplication.playerInfo.optString("course");
                String prevAge = mApplication.playerInfo.optString("age");

                String myGender = mGender;
                if( myGender == null ) {
                    myGender = "";
                }

                String myUniversity = actv.getText().toString();
                // Get back the full name
                if( myUniversity != null ) {
                    // A picked suggestion is mapped back to its long name. Text that matches no
                    // combined entry, such as a partly typed name, is kept exactly as typed.
                    int uniIndex = (Arrays.asList(mUniversitiesBoth)).indexOf(myUniversity);
                    if( uniIndex != -1 ) {
                        myUniversity = mUniversities[uniIndex];
                    }
                }
                if( myUniversity == null ) {
                    myUniversity = "";
                }

                // A null selection is stored as an empty string, like every other field below.
                String myState = (String) mStateSpinner.getSelectedItem();
                if( myState == null ) {
                    myState = "";
                }
                String myCity = (String) mCitySpinner.getSelectedItem();
                if( myCity == null ) {
                    myCity = "";
                }

                String myCourse = (String) mCourseSpinner.getSelectedItem();
                if( myCourse == null ) {
                    myCourse = "";
                }

                String myAge = (String) mAgeSpinner.getSelectedItem();
                if( myAge == null ) {
                    myAge = "";
                }

                // Fields are written only when at least one differs from the stored value, and
                // then all six are written together.
                if( !prevGender.equals( myGender ) ||
                        !prevUniversity.equals( myUniversity ) ||
                        !prevState.equals( myState ) ||
                        !prevCity.equals( myCity ) ||
                        !prevCourse.equals( myCourse ) ||
                        !prevAge.equals( myAge )
                    ) {
                    try {
                        mApplication.playerInfo.put("gender", myGender);
                        mApplication.playerInfo.put("university", myUniversity);
                        mApplication.playerInfo.put("state", myState);
                        mApplication.playerInfo.put("city", myCity);
                        mApplication.playerInfo.put("course", myCourse);
                        mApplication.playerInfo.put("age", myAge);
                    } catch (JSONException e) {
                        String info = DB.stackTraceToString(e);
                        android.util.Log.e(TAG, "IOException " + e + " " + info);
                    }
                }

                // Saves on every submit, even when nothing changed.
                DB.savePlayerInfo( this, mApplication );

                // Leaves through the same path as the back button, so the slide animation is the
                // same.
                this.onBackPressed();
                break;
        }
    }

}
