package com.selvoro.g1enem.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Fragment;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Answering a received challenge from the history screen (gameType 3) through to its result, on
 * Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class ChallengeTest extends AppTestSupport {

    /**
     * Runs the game on Robolectric's clock until it shows the given screen, clicking the right
     * answer to question i where right[i], a wrong one otherwise, once the buttons are enabled.
     */
    static Fragment playUntil(GameActivity game, Class<? extends Fragment> until, boolean... right) {
        for (int step = 0; step < 1000; step++) {
            Fragment f = GameTest.screen(game);
            if (until.isInstance(f)) {
                return f;
            }
            if (f instanceof GameQuestionFragment && f.getView() != null && f.getView().findViewById(R.id.button1).isEnabled()) {
                GameInfo info = game.getGameInfo();
                int correct = GameTest.correct(info, info.questionIndex);
                assertTrue(f.getView().findViewById(GameTest.BUTTONS[right[info.questionIndex] ? correct - 1 : correct % 4]).performClick());
            }
            idle(100);
        }
        fail("the game did not reach " + until.getSimpleName());
        return null;
    }

    /** Taps the received challenge, the history's first row after its header. */
    static GameActivity tapChallenge(Activity history) {
        ListView list = (ListView) history.findViewById(R.id.listView);
        assertTrue(list.getAdapter().isEnabled(1));
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        return (GameActivity) next(history);
    }

    @Test
    public void answeredChallengeIsSavedWithItsIdAndShownAsFinished() throws Exception {
        JSONObject sender = register("Carla Dias Pinto", "ch-a@example.com");
        register("Bruno Lima Costa", "ch-b@example.com");
        challenge(sender, "Bruno Lima Costa", 1);
        Activity home = signIn("ch-b@example.com");

        click(home, R.id.profile_button);
        Activity profile = next(home);
        click(profile, R.id.history_button);
        Activity history = next(profile);
        waitUntil(() -> ((ListView) history.findViewById(R.id.listView)).getChildCount() > 1);
        GameActivity game = tapChallenge(history);
        assertEquals(GameInfo.GAME_RESPONSE, game.getGameInfo().gameType);
        assertEquals(5, game.getGameInfo().questions.size());

        Fragment result = playUntil(game, GameResultFragment.class, true, false, false, false, false);
        String texts = texts(result.getView());
        int score = game.getGameInfo().playerScore;
        assertTrue(score > 0);
        assertTrue(texts, texts.contains("VOCÊ\n" + score + "\n") && texts.contains("CARLA\n0\n"));

        Fragment last = playUntil(game, GameFinalResultFragment.class);
        assertTrue(texts(last.getView()).contains("Ciências Humanas"));
        click(game, R.id.back_to_home);
        assertTrue(game.isFinishing());

        // The server closes the challenge only for a save_game that carries its challengeId.
        click(profile, R.id.history_button);
        Activity again = next(profile);
        ListView list = (ListView) again.findViewById(R.id.listView);
        waitUntil(() -> list.getChildCount() > 1);
        assertEquals("Jogos antigos\nCarla Dias Pinto\nVocê ganhou", texts(list).trim());
        assertFalse(list.getAdapter().isEnabled(1));
    }
}
