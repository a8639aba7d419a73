/*
 * Walks the profile hub's calendar, configuration and user-data screens after a registered player
 * signs in. The calendar test makes the list build its rows, reads their joined text and clicks
 * news rows with and without a link. The configuration test opens the terms page read from the
 * app's files directory, the about page, the user-data screen and logout. The user-data test
 * changes four spinners and waits until a new server login returns the saved course. select picks
 * a spinner item by its text and lets the main looper settle.
 */
package com.selvoro.g1enem.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The profile hub's screens: calendar and news, configuration with terms, about and logout, and
 * editing the personal data.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTestSupport {

    static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView);
    }

    @Test
    public void calendarListsMonthsAndOpensNewsWithLink() throws Exception {
        register("Davi Sete", "calendar@example.org");
        Activity calendar = fromProfile(signIn("calendar@example.org"), R.id.calendar_button);
        ListView list = (ListView) calendar.findViewById(R.id.listView);
        // The adapter is set only once the calendar data has arrived; populateItems then builds
        // its rows so their text can be read.
        waitUntil(() -> list.getAdapter() != null);
        shadowOf(list).populateItems();
        // August has no news yet: its header stands alone.
        assertEquals("Maio\n13/05\nAbertura das inscrições do Enem\n24/05\nPrazo para pedir isenção da taxa\n"
                + "Agosto\nNovembro\n03/11\nPrimeiro dia de provas: linguagens, redação e ciências humanas\n"
                + "10/11\nSegundo dia de provas: ciências da natureza e matemática\n", texts(list));
        // Month headers are disabled, so tapping one does nothing.
        assertFalse(list.getAdapter().isEnabled(0));

        // A news row without a link opens nothing; one with a link opens it in NewsActivity.
        shadowOf(list).performItemClick(2);
        // Position 2 is the 24/05 news, which has no link, so nothing starts; position 1 is the
        // 13/05 news, whose link opens.
        assertNull(shadowOf(calendar).getNextStartedActivity());
        shadowOf(list).performItemClick(1);
        Intent intent = shadowOf(calendar).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), intent.getComponent().getClassName());
        Activity news = start(intent);
        // The news screen loads the link carried by the clicked row.
        assertEquals("https://www.example.org/enem/inscricoes", shadowOf(webView(news)).getLastLoadedUrl());
        click(news, R.id.back_button);
        assertTrue(news.isFinishing());
    }

    @Test
    public void configurationOpensTermsAboutProfileAndLogsOut() throws Exception {
        register("Eva Sete", "config@example.org");
        Activity config = fromProfile(signIn("config@example.org"), R.id.configuration_button);
        AndroidApplication app = (AndroidApplication) config.getApplication();

        click(config, R.id.terms_button);
        Activity terms = next(config);
        assertEquals(ConfigTextActivity.class, terms.getClass());
        File termsFile = new File(app.getFilesDir(), "terms.html");
        assertTrue(termsFile.exists());
        // The terms screen loads the local terms.html through a file URL.
        assertEquals("file://" + termsFile.getAbsolutePath(), shadowOf(webView(terms)).getLastLoadedUrl());

        // About: the version name, then the questions' and videos' data versions.
        click(config, R.id.about_button);
        Activity about = next(config);
        assertTrue(texts(about).contains("Sobre o Aplicativo"));
        String page = shadowOf(webView(about)).getLastLoadDataWithBaseURL().data;
        // The whole page is the assertion message, so a failure prints what was rendered.
        assertTrue(page, page.contains("Versão 1.0-1.1</p>"));

        click(config, R.id.profile_button);
        assertEquals(UserDataActivity.class, next(config).getClass());

        click(config, R.id.logout_button);
        Intent login = shadowOf(config).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The flags are exactly CLEAR_TASK and NEW_TASK, so login starts a new task with the
        // earlier screens removed.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, login.getFlags());
        // The token is kept as an empty string; with the key removed, the null default would fail
        // this check.
        assertEquals("", app.getSharedPreferences(DB.PREF, 0).getString("token", null));
        // Logging out also removes the e-mail from playerInfo.
        assertFalse(app.playerInfo.has("email"));
    }

    static void select(Spinner spinner, String item) {
        // The position is looked up by the item's text; idling runs the selection callbacks before
        // the next spinner is changed.
        spinner.setSelection(SignUpTest.position(spinner.getAdapter(), item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void userDataShowsPlayerInfoAndSavesChangesOnServer() throws Exception {
        register("Fabi Sete", "data@example.org");
        Activity config = fromProfile(signIn("data@example.org"), R.id.configuration_button);
        click(config, R.id.profile_button);
        Activity data = next(config);
        // Idling lets the screen's posted setup fill the fields before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Fabi Sete", ((TextView) data.findViewById(R.id.user_name)).getText().toString());
        assertEquals("Universidade de São Paulo - USP", ((TextView) data.findViewById(R.id.universityACTV)).getText().toString());
        Spinner state = (Spinner) data.findViewById(R.id.state_spinner);
        Spinner city = (Spinner) data.findViewById(R.id.city_spinner);
        Spinner age = (Spinner) data.findViewById(R.id.age_spinner);
        Spinner course = (Spinner) data.findViewById(R.id.course_spinner);
        // The four selections are checked as one string, so a failure shows all of them.
        assertEquals("São Paulo Santos 18 Medicina", state.getSelectedItem() + " " + city.getSelectedItem() + " "
                + age.getSelectedItem() + " " + course.getSelectedItem());

        select(state, "Rio de Janeiro");
        select(city, "Niterói");
        select(age, "20");
        select(course, "Direito");
        click(data, R.id.submit);
        // Submitting closes the screen at once; the server save completes afterwards.
        assertTrue(data.isFinishing());

        // What the stand-in stored, as a new login reads it.
        waitUntil(() -> serverLogin("data@example.org").optJSONObject("playerInfo").optString("course").equals("Direito"));
        JSONObject stored = serverLogin("data@example.org").getJSONObject("playerInfo");
        // Gender is unchanged, and the university is stored without the " - USP" suffix shown on
        // screen.
        assertEquals("Universidade de São Paulo Rio de Janeiro Niterói 20 female", stored.getString("university") + " "
                + stored.getString("state") + " " + stored.getString("city") + " " + stored.getString("age") + " " + stored.getString("gender"));
    }
}
