/*
 * Builds a game history for one signed-in player by playing both sides through the server's HTTP
 * API, then opens the history screen from the profile hub and checks its rows, section headers,
 * icons, colours and which rows can be tapped. answer plays the receiver's move on a challenge,
 * and openHistory waits until the screen shows either list rows or its empty message before a test
 * reads it. The empty-history test also counts threads of Volley's NetworkDispatcher class around
 * a pause and resume, so a resume that started a new request queue would show up as extra threads.
 */
package com.selvoro.g1enem.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The history screen, opened from Home's profile button. The other players' parts are played
 * through the stand-in server's HTTP API, as their devices would.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppTestSupport {

    /** The receiver's answer (gameType 3) to its oldest pending challenge, with the result it reports. */
    static void answer(JSONObject receiver, JSONObject challenge, String result) throws Exception {
        JSONObject game = challenge.getJSONObject("game");
        // The receiver's history is asked for with an empty JSON body, and the last entry of its
        // challenges array is the one answered.
        JSONArray pending = new JSONObject(Util.post(server.getUrl() + "/api/v1/history?token=" + receiver.getString("token"), "{}"))
                .getJSONArray("challenges");
        // The response sends back the challenge's own answers, so the calls differ only in the
        // reported result.
        JSONObject response = new JSONObject().put("result", result).put("answers", game.getJSONArray("answers"));
        // The game is copied through toString before gameType is set to 3, so the caller's
        // challenge object keeps its original gameType; the server's reply must contain success.
        assertTrue(Util.post(server.getUrl() + "/api/v1/save_game", new JSONObject().put("token", receiver.getString("token"))
                .put("challengeId", pending.getJSONObject(pending.length() - 1).getInt("challengeId"))
                .put("game", new JSONObject(game.toString()).put("gameType", 3)).put("response", response).toString()).contains("success"));
    }

    /** The history screen with its list loaded (or its empty message shown). */
    static Activity openHistory(Activity home) {
        Activity history = fromProfile(home, R.id.history_button);
        ListView list = (ListView) history.findViewById(R.id.listView);
        // Either condition ends the wait, so the same helper serves a filled history and an empty
        // one.
        waitUntil(() -> list.getChildCount() > 0 || history.findViewById(R.id.history_message).getVisibility() == View.VISIBLE);
        return history;
    }

    @Test
    public void historyListsActiveAndOldGames() throws Exception {
        JSONObject me = register("Renata Alves Prado", "hist@example.com");
        JSONObject other = register("Otávio Nunes", "hist-o@example.com");
        // Three games are finished: the player answers one and reports lost; the other player
        // answers two, reporting lost (a win from this player's side) and draw. Category numbers
        // map to the icons checked below: 1 human, 2 nat, 3 lang, 4 maths.
        answer(me, challenge(other, "Renata Alves Prado", 3), "lost");
        answer(other, challenge(me, "Otávio Nunes", 4), "lost");
        answer(other, challenge(me, "Otávio Nunes", 2), "draw");
        // Two challenges are left open, one sent by each player, giving the two active rows.
        challenge(me, "Otávio Nunes", 1);
        challenge(other, "Renata Alves Prado", 1);

        Activity history = openHistory(signIn("hist@example.com"));
        ListView list = (ListView) history.findViewById(R.id.listView);
        // Old games are listed in the reverse of the order they were saved: the draw, saved last,
        // comes first and the loss last.
        String[] rows = {
            "Jogos ativos", "Otávio Nunes\nAguardando sua resposta, jogue agora!", "Otávio Nunes\nAguardando resposta do usuário",
            "Jogos antigos", "Otávio Nunes\nDeu empate", "Otávio Nunes\nVocê ganhou", "Otávio Nunes\nVocê perdeu"};
        // A 0 marks the two section headers, which have no icon or colour to check.
        int[] icons = {0, R.drawable.human, R.drawable.human, 0, R.drawable.nat, R.drawable.maths, R.drawable.lang};
        int[] colours = {0, R.color.hum_color, R.color.hum_color, 0, R.color.sci_color, R.color.mat_color, R.color.lan_color};
        assertEquals(rows.length, list.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(rows[i], texts(row).trim());
            // Only the row awaiting this player's reply is enabled; headers, the sent challenge
            // and finished games cannot be tapped.
            assertEquals(i == 1, list.getAdapter().isEnabled(i));
            if (icons[i] != 0) {
                // The icon is matched by the resource id its drawable was created from, not by
                // pixels.
                assertEquals(icons[i], shadowOf(row.findViewById(R.id.category_image).getBackground()).getCreatedFromResId());
                assertEquals(history.getColor(colours[i]), ((ColorDrawable) row.findViewById(R.id.background).getBackground()).getColor());
            }
        }
        // The empty message stays hidden while the list has rows.
        assertEquals(View.GONE, history.findViewById(R.id.history_message).getVisibility());
    }

    @Test
    public void emptyHistoryShowsTheMessage() throws Exception {
        register("Sérgio Tavares", "empty@example.com");
        Activity history = openHistory(signIn("empty@example.com"));
        assertEquals(View.VISIBLE, history.findViewById(R.id.history_message).getVisibility());
        assertEquals(0, ((ListView) history.findViewById(R.id.listView)).getCount());
        // No section header is shown when there is nothing to list.
        assertFalse(texts(history).contains("Jogos"));

        // Each resume asks again, with no new Volley worker threads.
        long threads = volleyThreads();
        pauseAndResume(history);
        assertEquals(threads, volleyThreads());
    }

    static long volleyThreads() {
        // Counts live threads whose class simple name is NetworkDispatcher; each started Volley
        // request queue runs a set of these.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getSimpleName().equals("NetworkDispatcher")).count();
    }
}
