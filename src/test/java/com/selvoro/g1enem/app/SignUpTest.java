/*
 * Drives the e-mail sign-up flow from the app's start through SignUp1Activity and SignUp2Activity,
 * then checks the screens and the server. The static helpers build on each other: signUpScreen
 * reaches the form through the login screen, and signUp fills and submits it, returning the
 * profile screen. refusal turns an error dialog into a "title|message" string for one assertion.
 * storedInfo polls the server until the profile arrives, and profileOf flattens it for a single
 * equality check.
 */
package com.selvoro.g1enem.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.webkit.WebView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

/**
 * Sign up by e-mail (SignUp1Activity) and complete the profile (SignUp2Activity), from the app's
 * start.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends AppTestSupport {

    /** Clicks the button and returns the dialog that shows, as "title|message", then closes it. */
    static String refusal(Activity activity, int button) {
        click(activity, button);
        AlertDialog alert = alert();
        // AlertDialog has no public getter for its title, so the title is read through its
        // Robolectric shadow.
        String shown = ((ShadowAlertDialog) Shadow.extract(alert)).getTitle() + "|" + message(alert);
        // Closes the dialog before returning, because the tests go on filling and clicking the
        // same screen after each refusal.
        alert.dismiss();
        return shown;
    }

    /** Waits for the profile form's update_player_info to reach the server; returns what it stored. */
    static JSONObject storedInfo(String email) {
        // Polls until playerInfo holds "lta", the terms version that profileOf reads last. The
        // info is then fetched again after the wait instead of reusing the polled copy.
        waitUntil(() -> serverLogin(email).optJSONObject("playerInfo").has("lta"));
        return serverLogin(email).optJSONObject("playerInfo");
    }

    /** The profile form's fields in stored player info, with the accepted terms version, "|" between. */
    static String profileOf(JSONObject info) throws JSONException {
        // getString and getInt throw JSONException when a key is missing, so a partly stored
        // profile fails the test. Fields left blank come back as empty strings, for example
        // "Faculdade do Bairro|||||1".
        return info.getString("university") + "|" + info.getString("state") + "|" + info.getString("city") + "|"
                + info.getString("age") + "|" + info.getString("course") + "|" + info.getInt("lta");
    }

    /** From the app's start to SignUp1Activity, through the login screen's e-mail slider. */
    static Activity signUpScreen() {
        Activity login = loginScreen();
        // The first click opens the e-mail slider, which holds the sign-up link that the second
        // click follows.
        click(login, R.id.email_button);
        click(login, R.id.email_signup);
        return next(login);
    }

    /** Signs a new player up through SignUp1Activity; returns the next screen. */
    static Activity signUp(String email) {
        Activity signUp = signUpScreen();
        fill(signUp, R.id.name, "Ana Souza");
        fill(signUp, R.id.email, email);
        fill(signUp, R.id.password, PASSWORD);
        click(signUp, R.id.signup_button);
        return next(signUp);
    }

    /**
     * Starts at 1 because entry 0 is the spinner's placeholder; the state adapter has null there
     * and shows "Estado". An absent item fails the test with the item as its message. With the
     * ages starting at "13" in entry 1, "19" gives 7.
     */
    static int position(SpinnerAdapter adapter, String item) {
        for (int i = 1; i < adapter.getCount(); i++) {
            if (item.equals(adapter.getItem(i))) {
                return i;
            }
        }
        throw new AssertionError(item);
    }

    @Test
    public void signUpByEmail() throws Exception {
        // Creates an existing account so the server's duplicate e-mail check can fire at the last
        // refusal.
        register("Outra", "taken@exemplo.com.br");
        Activity signUp = signUpScreen();
        assertEquals(SignUp1Activity.class, signUp.getClass());

        // The form checks its fields in order: name, then e-mail, then password, and only then the
        // server. A one-letter name is refused as a missing name.
        fill(signUp, R.id.name, "A");
        assertEquals("Faltou o nome|Por favor digite seu nome.", refusal(signUp, R.id.signup_button));
        fill(signUp, R.id.name, "Ana Souza");
        fill(signUp, R.id.email, "ana@");
        assertEquals("Problema no e-mail|Por favor digite um e-mail válido.", refusal(signUp, R.id.signup_button));
        fill(signUp, R.id.email, "taken@exemplo.com.br");
        assertEquals("Faltou a senha|Por favor digite sua senha.", refusal(signUp, R.id.signup_button));
        fill(signUp, R.id.password, PASSWORD);
        assertEquals("Problema no cadastro!|Este e-mail já está cadastrado.", refusal(signUp, R.id.signup_button));

        fill(signUp, R.id.email, "signup@exemplo.com.br");
        click(signUp, R.id.signup_button);
        Activity profile = next(signUp);
        assertEquals(SignUp2Activity.class, profile.getClass());
        AndroidApplication app = (AndroidApplication) profile.getApplication();
        assertEquals("Ana Souza", app.playerInfo.getString("name"));
        assertEquals("success", serverLogin("signup@exemplo.com.br").getString("status"));
    }

    @Test
    public void completeProfile() throws Exception {
        Activity profile = signUp("profile@exemplo.com.br");

        AutoCompleteTextView university = profile.findViewById(R.id.universityACTV);
        ListAdapter universities = university.getAdapter();
        // Sixteen universities are listed before anything is typed. Typing "unicamp" filters them
        // down to one entry, and waitUntil is needed because AutoCompleteTextView filters
        // asynchronously.
        assertEquals(16, universities.getCount());
        assertEquals("Universidade de São Paulo - USP", universities.getItem(0));
        university.requestFocus();
        // Robolectric's Activity.getCurrentFocus() answers only what a test sets.
        shadowOf(profile).setCurrentFocus(university);
        university.setText("unicamp");
        waitUntil(() -> universities.getCount() == 1);
        // Robolectric's window never has focus, which the view needs to open its list by itself.
        university.showDropDown();
        ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        // Position 0 is the only entry left after filtering. Picking it replaces the typed text
        // with the full name.
        list.performItemClick(null, 0, 0);
        assertEquals("Universidade Estadual de Campinas - UNICAMP", university.getText().toString());

        Spinner state = profile.findViewById(R.id.stateSpinner);
        Spinner city = profile.findViewById(R.id.citySpinner);
        assertNull(state.getAdapter().getItem(0));
        assertEquals("Estado", ((TextView) state.getSelectedView()).getText().toString());
        assertEquals("Bahia", state.getAdapter().getItem(1));
        state.setSelection(position(state.getAdapter(), "São Paulo"));
        // The city list is refilled only after a state is chosen, so the test waits for it to grow
        // past two entries.
        waitUntil(() -> city.getAdapter().getCount() > 2);
        assertEquals("Campinas", city.getAdapter().getItem(1));
        city.setSelection(position(city.getAdapter(), "Campinas"));

        Spinner age = profile.findViewById(R.id.ageSpinner);
        // 106 entries are the placeholder plus the ages 13 to 117, which is 105 values.
        assertEquals(106, age.getAdapter().getCount());
        assertEquals("13", age.getAdapter().getItem(1));
        assertEquals("117", age.getAdapter().getItem(105));
        age.setSelection(position(age.getAdapter(), "19"));
        Spinner course = profile.findViewById(R.id.courseSpinner);
        assertEquals("Administração", course.getAdapter().getItem(1));
        course.setSelection(position(course.getAdapter(), "Medicina"));

        click(profile, R.id.terms_button);
        Activity terms = next(profile);
        assertEquals(ConfigTextActivity.class, terms.getClass());
        String page = shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl();
        // The terms open as a local HTML file copied into the app's files directory, not a remote
        // page.
        assertEquals("file://" + new File(terms.getFilesDir(), "terms.html").getAbsolutePath(), page);
        assertTrue(new File(terms.getFilesDir(), "terms.html").exists());
        click(terms, R.id.back_button);
        assertTrue(terms.isFinishing());

        // Sending the form before the terms toggle is on is refused with this dialog.
        assertEquals("Atenção!|Para continuar é preciso aceitar os termos de uso.",
                refusal(profile, R.id.signup_button));
        // A single click turns the toggle on, which accepts the terms.
        profile.findViewById(R.id.termsToggle).performClick();
        click(profile, R.id.signup_button);
        assertEquals(HomeActivity.class, next(profile).getClass());

        JSONObject info = storedInfo("profile@exemplo.com.br");
        // The stored university drops the " - UNICAMP" suffix shown in the field. The terms
        // version stored is 1.
        assertEquals("Universidade Estadual de Campinas|São Paulo|Campinas|19|Medicina|1", profileOf(info));
    }

    @Test
    public void profileLeftBlankIsStoredEmpty() throws Exception {
        Activity profile = signUp("blank@exemplo.com.br");
        ((TextView) profile.findViewById(R.id.universityACTV)).setText("Faculdade do Bairro");
        profile.findViewById(R.id.termsToggle).performClick();
        click(profile, R.id.signup_button);
        assertEquals(HomeActivity.class, next(profile).getClass());

        JSONObject info = storedInfo("blank@exemplo.com.br");
        assertEquals("Faculdade do Bairro|||||1", profileOf(info));
    }
}
