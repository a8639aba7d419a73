package com.selvoro.g1enem.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import gameserver.GameServer;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 1 of issue 6: the history screen, opened from Home's profile button, and the pending
 * challenge count it hands to Home's badge. The other players' parts are played through the
 * stand-in server's HTTP API, as their devices would.
 */
@RunWith(RobolectricTestRunner.class)
public class Issue6HistoryTest extends AppTestSupport {

    /** The sender's part of a challenge (gameType 2, as DB.saveGame sends it), all wrong. */
    static JSONObject challenge(JSONObject sender, String receiverName, int category) throws Exception {
        JSONArray bank = new JSONObject(new String(GameServer.class.getResourceAsStream("gameserver-data.json").readAllBytes(), "UTF-8"))
                .getJSONObject("questions").getJSONArray("questions");
        JSONArray questions = new JSONArray();
        JSONArray answers = new JSONArray();
        for (int i = 0; i < bank.length() && questions.length() < 5; i++) {
            JSONObject q = bank.getJSONObject(i);
            if (q.getInt("category") == category) {
                questions.put(new JSONObject(q.toString()).put("version", 1).put("image", "")
                        .put("answers", new JSONArray().put("answer1").put("answer2").put("answer3").put("answer4")));
                answers.put(new JSONObject().put("answer", q.getInt("correct") % 4 + 1).put("score", 0).put("time", 1.0));
            }
        }
        JSONObject info = sender.getJSONObject("playerInfo");
        JSONObject game = new JSONObject().put("version", 2).put("gameType", 2).put("category", category)
                .put("questions", questions).put("userId", info.getString("userId")).put("fbid", "")
                .put("name", info.getString("name")).put("gender", "female").put("answers", answers)
                .put("score", 0).put("date", "1700000000000");
        assertTrue(Util.post(server.getUrl() + "/api/v1/save_game", new JSONObject().put("token", sender.getString("token"))
                .put("performance", -1).put("game", game).put("opFbid", "").put("opName", receiverName).toString()).contains("success"));
        return game;
    }

    /** The receiver's answer (gameType 3) to its oldest pending challenge, with the result it reports. */
    static void answer(JSONObject receiver, JSONObject game, String result) throws Exception {
        JSONArray pending = new JSONObject(new String(new URL(server.getUrl() + "/api/v1/history?token="
                + receiver.getString("token")).openStream().readAllBytes(), "UTF-8")).getJSONArray("challenges");
        JSONObject response = new JSONObject().put("result", result).put("answers", game.getJSONArray("answers"));
        assertTrue(Util.post(server.getUrl() + "/api/v1/save_game", new JSONObject().put("token", receiver.getString("token"))
                .put("challengeId", pending.getJSONObject(pending.length() - 1).getInt("challengeId"))
                .put("game", new JSONObject(game.toString()).put("gameType", 3)).put("response", response).toString()).contains("success"));
    }

    /** Home's profile button, then one of the profile screen's buttons; returns the screen it opens. */
    static Activity open(Activity home, int button) {
        click(home, R.id.profile_button);
        Activity profile = next(home);
        click(profile, button);
        return next(profile);
    }

    /** The history screen with its list loaded (or its empty message shown). */
    static Activity openHistory(Activity home) {
        Activity history = open(home, R.id.history_button);
        ListView list = (ListView) history.findViewById(R.id.listView);
        waitUntil(() -> list.getChildCount() > 0 || history.findViewById(R.id.history_message).getVisibility() == View.VISIBLE);
        return history;
    }

    /** Signs in and waits for Home's own count of pending challenges (DB.checkDataUpdates). */
    static Activity home(String email) {
        // The login screen checks too: its answer is waited for and its mark removed first.
        Activity login = loginScreen();
        SharedPreferences prefs = login.getSharedPreferences(DB.PREF, Context.MODE_PRIVATE);
        waitUntil(() -> prefs.contains("enableSponsorBonus"));
        prefs.edit().remove("enableSponsorBonus").commit();
        Activity home = signIn(login, email);
        waitUntil(() -> prefs.contains("enableSponsorBonus"));
        return home;
    }

    static String badge(Activity home) {
        return ((TextView) home.findViewById(R.id.badge_number)).getText().toString();
    }

    @Test
    public void historyListsActiveAndOldGamesAndCountsPendingChallenges() throws Exception {
        JSONObject me = register("Renata Alves Prado", "i6-hist@example.com");
        JSONObject other = register("Otávio Nunes", "i6-hist-o@example.com");
        answer(me, challenge(other, "Renata Alves Prado", 3), "lost");
        answer(other, challenge(me, "Otávio Nunes", 4), "lost");
        answer(other, challenge(me, "Otávio Nunes", 2), "draw");
        challenge(me, "Otávio Nunes", 1);
        Activity home = home("i6-hist@example.com");
        assertEquals("", badge(home));

        // The challenge arrives after Home has counted: the history screen's count reaches Home.
        challenge(other, "Renata Alves Prado", 1);
        Activity history = openHistory(home);
        ListView list = (ListView) history.findViewById(R.id.listView);
        String[] rows = {
            "Jogos ativos", "Otávio Nunes\nAguardando sua resposta, jogue agora!", "Otávio Nunes\nAguardando resposta do usuário",
            "Jogos antigos", "Otávio Nunes\nDeu empate", "Otávio Nunes\nVocê ganhou", "Otávio Nunes\nVocê perdeu"};
        int[] icons = {0, R.drawable.human, R.drawable.human, 0, R.drawable.nat, R.drawable.maths, R.drawable.lang};
        int[] colours = {0, R.color.hum_color, R.color.hum_color, 0, R.color.sci_color, R.color.mat_color, R.color.lan_color};
        assertEquals(rows.length, list.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(rows[i], texts(row).trim());
            assertEquals(i == 1, list.getAdapter().isEnabled(i));
            if (icons[i] != 0) {
                assertEquals(icons[i], shadowOf(row.findViewById(R.id.category_image).getBackground()).getCreatedFromResId());
                assertEquals(history.getColor(colours[i]), ((ColorDrawable) row.findViewById(R.id.background).getBackground()).getColor());
            }
        }
        assertEquals(View.GONE, history.findViewById(R.id.history_message).getVisibility());
        assertEquals(1, history.getSharedPreferences(DB.PREF, Context.MODE_PRIVATE).getInt("badge", 0));
        assertEquals("1", badge(home));
    }

    @Test
    public void emptyHistoryShowsTheMessage() throws Exception {
        register("Sérgio Tavares", "i6-empty@example.com");
        Activity history = openHistory(signIn("i6-empty@example.com"));
        assertEquals(View.VISIBLE, history.findViewById(R.id.history_message).getVisibility());
        assertEquals(0, ((ListView) history.findViewById(R.id.listView)).getCount());
        assertFalse(texts(history).contains("Jogos"));
    }
}
