package com.selvoro.g1enem.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import gameserver.GameServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Issue 7, data updates (DB.checkDataUpdates from the login and home screens) and accepting
 * updated terms (ConfigTextTermsActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class Issue7DataUpdatesTest extends AppTestSupport {

    @After
    public void noUpdateForOthers() {
        GameServer.setQuestionsVersion(1);
        GameServer.setVideosVersion(1);
        GameServer.setTermsVersion(1);
    }

    static String file(String name) {
        try {
            File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    static int version(String name) {
        try {
            return new JSONObject(file(name)).optInt("version");
        } catch (JSONException e) {
            return 0;
        }
    }

    /** A challenge (gameType 2) as DB.saveGame sends it, with no questions. */
    static JSONObject challenge(JSONObject from, String to) throws Exception {
        return new JSONObject().put("token", from.getString("token")).put("performance", -1).put("opFbid", "").put("opName", to)
                .put("game", new JSONObject().put("gameType", 2).put("category", 1).put("questions", new JSONArray())
                        .put("name", from.getJSONObject("playerInfo").getString("name")));
    }

    @Test
    public void newerVersionsAreFetchedPendingGamesResentAndChallengesCounted() throws Exception {
        GameServer.setQuestionsVersion(2);
        GameServer.setVideosVersion(2);
        JSONObject gil = register("Gil Sete", "i7gil@example.org");
        JSONObject hugo = register("Hugo Sete", "i7hugo@example.org");
        // Hugo's device challenges Gil; Gil's device kept a challenge to Hugo it could not send.
        Util.post(server.getUrl() + "/api/v1/save_game", challenge(hugo, "Gil Sete").toString());
        Context context = RuntimeEnvironment.getApplication();
        DB.saveGameForLater(context, challenge(gil, "Hugo Sete"));
        assertEquals(1, version("questions.json"));

        Activity home = signIn(loginScreen(), "i7gil@example.org");
        TextView badge = (TextView) home.findViewById(R.id.badge_number);
        waitUntil(() -> version("questions.json") == 2 && version("videos.json") == 2 && "1".equals(badge.getText().toString())
                && context.getSharedPreferences(DB.PREF, 0).getStringSet(DB.CHALLENGES_PENDING_SENDING, null).isEmpty());
        assertTrue(file("questions.json").contains("Qual é a fórmula química da água?"));
        String hugos = Util.post(server.getUrl() + "/api/v1/data_version?token=" + hugo.getString("token"), "");
        assertEquals(1, new JSONObject(hugos).getInt("challenges"));
    }

    @Test
    public void updatedTermsAreShownOnHomeAndAccepted() throws Exception {
        GameServer.setTermsVersion(2);
        register("Iara Sete", "i7iara@example.org");
        // The login screen fetches newer terms before sign-in and fills them into html/empty_terms.html.
        Activity login = loginScreen();
        waitUntil(() -> file("terms.html").contains("jogar de forma justa"));
        assertTrue(file("terms.html").contains("<h1>Termos de uso</h1>\n<p>Ao usar o aplicativo"));
        Activity home = signIn(login, "i7iara@example.org");

        Activity terms = next(home);
        assertEquals(ConfigTextTermsActivity.class, terms.getClass());
        assertTrue(shadowOf(Issue7ScreensTest.webView(terms)).getLastLoadedUrl().endsWith("/files/terms.html"));
        terms.onBackPressed();
        assertFalse(terms.isFinishing());
        click(terms, R.id.button);
        assertTrue(terms.isFinishing());

        String signIn = new JSONObject().put("email", "i7iara@example.org").put("password", PASSWORD).toString();
        waitUntil(() -> Util.post(server.getUrl() + "/api/v1/login", signIn).contains("\"lta\":2"));
    }
}
