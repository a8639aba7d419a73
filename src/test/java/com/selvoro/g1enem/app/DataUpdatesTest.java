/*
 * Raises the server's questions, videos or terms version above 1, then checks the app's files
 * directory and the server's records after login. The first test leaves an unsent challenge queued
 * on the device, then expects sign-in to download newer questions and videos and resend that
 * challenge. The second expects newer terms to be fetched on the login screen and shown after
 * sign-in until the player accepts them, with the accepted version stored in the player info on
 * the server. The file and version helpers read the files directly and fall back to an empty
 * string or zero.
 */
package com.selvoro.g1enem.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import gameserver.GameServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Data updates (DB.checkDataUpdates from the login and home screens) and accepting updated terms
 * (ConfigTextTermsActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class DataUpdatesTest extends AppTestSupport {

    /**
     * Runs after each test, putting the server's static versions back to 1 so a later test sees no
     * update it did not ask for.
     */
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
            // A file the app has not written yet reads as empty, so waitUntil can keep polling
            // until it appears.
            return "";
        }
    }

    static int version(String name) {
        try {
            return new JSONObject(file(name)).optInt("version");
        } catch (JSONException e) {
            // A missing or unparsable file gives 0, below any version the tests set.
            return 0;
        }
    }

    @Test
    public void newerVersionsAreFetchedAndPendingGamesResent() throws Exception {
        GameServer.setQuestionsVersion(2);
        GameServer.setVideosVersion(2);
        JSONObject gil = register("Gil Sete", "gil@example.org");
        JSONObject hugo = register("Hugo Sete", "hugo@example.org");
        // Gil's device kept a challenge to Hugo that it could not send.
        Context context = RuntimeEnvironment.getApplication();
        DB.saveGameForLater(context, challengeRequest(gil, "Hugo Sete", 1));
        // Version 1 before sign-in means that reaching 2 below shows the login flow replaced the
        // file.
        assertEquals(1, version("questions.json"));

        signIn(loginScreen(), "gil@example.org");
        waitUntil(() -> version("questions.json") == 2 && version("videos.json") == 2
                && context.getSharedPreferences(DB.PREF, 0).getStringSet(DB.CHALLENGES_PENDING_SENDING, null).isEmpty());
        assertTrue(file("questions.json").contains("Qual é a fórmula química da água?"));
        String hugos = Util.post(server.getUrl() + "/api/v1/data_version?token=" + hugo.getString("token"), "");
        // Hugo's data_version reports one challenge, which can only have come from Gil's resent
        // game.
        assertEquals(1, new JSONObject(hugos).getInt("challenges"));
    }

    @Test
    public void updatedTermsAreShownOnHomeAndAccepted() throws Exception {
        GameServer.setTermsVersion(2);
        register("Iara Sete", "iara@example.org");
        // The login screen fetches newer terms before sign-in and fills them into html/empty_terms.html.
        Activity login = loginScreen();
        waitUntil(() -> file("terms.html").contains("jogar de forma justa"));
        assertTrue(file("terms.html").contains("<h1>Termos de uso</h1>\n<p>Ao usar o aplicativo"));
        Activity home = signIn(login, "iara@example.org");

        Activity terms = next(home);
        assertEquals(ConfigTextTermsActivity.class, terms.getClass());
        assertTrue(shadowOf(ScreensTest.webView(terms)).getLastLoadedUrl().endsWith("/files/terms.html"));
        // Back leaves the terms screen open; only its accept button finishes it.
        terms.onBackPressed();
        assertFalse(terms.isFinishing());
        click(terms, R.id.button);
        assertTrue(terms.isFinishing());

        // The server-side login shows version 2 stored under lta once the acceptance has been
        // saved.
        waitUntil(() -> serverLogin("iara@example.org").optJSONObject("playerInfo").optInt("lta") == 2);
    }
}
