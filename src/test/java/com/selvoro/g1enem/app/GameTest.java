/*
 * Plays random-opponent games end to end, from Home's category dialog through GameActivity's
 * search, message, question, result and final screens, advancing Robolectric's clock instead of
 * waiting in real time. The static helpers build on one another. randomGame signs in and opens the
 * game, and search waits for the server's questions. question waits until the answer buttons come
 * on, until and reveal move time within and past a question, and recreate swaps in the new
 * activity through Robolectric's controller. The tests check scores, timers, opponent marks, that
 * recreation never counts an answer twice, the back-press dialog, what the server recorded through
 * rankScore and historyHas, and the alert shown when no game is available.
 */
package com.selvoro.g1enem.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

import gameserver.GameServer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The random-opponent game (gameType 4), from Home's category dialog to the final screen, on
 * Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest extends AppTestSupport {

    /**
     * The correct field is 1-based, so BUTTONS[correct - 1] is the right button and
     * BUTTONS[correct % 4] a wrong one; for example, correct 4 picks index 3 as right and index 0
     * as wrong.
     */
    static final int[] BUTTONS = {R.id.button1, R.id.button2, R.id.button3, R.id.button4};
    /**
     * These are the marks on the opponent's chosen button, indexed by the recorded answer minus
     * one.
     */
    static final int[] OPPONENT_MARKS = {R.id.buttonRight1, R.id.buttonRight2, R.id.buttonRight3, R.id.buttonRight4};

    /** Moves the game's clock on in steps of 10 ms until the condition holds (at most a minute). */
    static void play(BooleanSupplier condition) {
        // 6000 steps of 10 ms give 60 s of simulated time. The loop stops as soon as the condition
        // holds, and the assert fails the test if it never does.
        for (int i = 0; i < 6000 && !condition.getAsBoolean(); i++) {
            idle(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static Fragment screen(GameActivity game) {
        return game.getFragmentManager().findFragmentById(R.id.game_fragment_container);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** From the app's start: signs in, taps the category on Home and the random opponent in its dialog. */
    static GameActivity randomGame(String name, String email, int category) throws Exception {
        register(name, email);
        Activity home = signIn(email);
        click(home, category);
        // The category click opens a dialog, and its play_random button is what starts the
        // random-opponent game.
        assertTrue(dialog().findViewById(R.id.play_random).performClick());
        return (GameActivity) next(home);
    }

    /** Waits on the search screen, its avatar names cycling, for the server's game (a new one after keep playing). */
    static void search(GameActivity game) {
        // The current list is kept so the wait below ends only when a different list object
        // replaces it; != compares identity, so even a new list with the same content ends the
        // wait.
        ArrayList<Map> before = game.getGameInfo().questions;
        play(() -> screen(game) instanceof GameSearchFragment);
        assertTrue(texts(game).contains("Buscando oponente"));
        Set<String> names = avatars(game);
        idle(1000);
        // A second later the switcher must show a different set of names, proving that the names
        // cycle.
        assertNotEquals(names, avatars(game));
        waitUntil(() -> game.getGameInfo().questions != before);
    }

    /** The names on the search screen's switcher; all of them avatars'. */
    static Set<String> avatars(GameActivity game) {
        TextSwitcher switcher = (TextSwitcher) game.findViewById(R.id.text_switcher);
        Set<String> names = new HashSet<>();
        for (int i = 0; i < switcher.getChildCount(); i++) {
            names.add(((TextView) switcher.getChildAt(i)).getText().toString());
        }
        // Empty switcher children are dropped so an unfilled view does not fail the name check.
        names.remove("");
        assertTrue(names.toString(), names.size() > 0
                && Arrays.asList(((GameSearchFragment) screen(game)).mAvatarNames).containsAll(names));
        return names;
    }

    /** The next question's view, once its buttons come on: 2 s into the screen, 0.7 s of question time. */
    static View question(GameActivity game) {
        play(() -> screen(game) instanceof GameQuestionFragment && game.findViewById(R.id.button1).isEnabled());
        return screen(game).getView();
    }

    /** Moves on to that many seconds of question time, from when the buttons came on. */
    static void until(double seconds) {
        // question() returns 0.7 s into question time, so subtracting 700 ms lands on the target;
        // until(1.5) idles 800 ms, and until(10) idles 9.3 s.
        idle((long) (seconds * 1000) - 700);
    }

    /** Waits until the question is over: both answers in, or its time out. */
    static void reveal(GameActivity game, int index) {
        // questionIndex passes index only when that question has ended.
        play(() -> game.getGameInfo().questionIndex > index);
    }

    static int correct(GameInfo info, int index) {
        return ((Number) info.questions.get(index).get("correct")).intValue();
    }

    static ActivityController<?> controller(Activity activity) {
        // The shadow's controller field is private; after a recreation its get() returns the new
        // activity instance.
        return ReflectionHelpers.getField(shadowOf(activity), "controller");
    }

    /** Recreates the activity, as a configuration change does; returns the new one. */
    static GameActivity recreate(GameActivity game) {
        game.recreate();
        // The brief idle lets the recreation finish before the new instance is taken from the
        // controller.
        idle(10);
        return (GameActivity) controller(game).get();
    }

    @Test
    public void recreatedScreensCountEachAnswerOnce() throws Exception {
        GameActivity game = randomGame("Rui Roda", "rui@example.com", R.id.home_sci_button);
        AndroidApplication app = (AndroidApplication) game.getApplication();
        search(game);
        String tag = "tag-" + ((ArrayList<?>) game.getGameInfo().questions.get(0).get("tags")).get(0);
        // Seeds the first question's tag with 500 so that averaging the tags a second time would
        // change the value checked later.
        app.playerInfo.put(tag, 500);

        // Answered before the opponent (6.5 s): the recreated question keeps its buttons off.
        assertTrue(question(game).findViewById(BUTTONS[correct(game.getGameInfo(), 0) - 1]).performClick());
        int player = game.getGameInfo().playerScore;
        // The player is taken before recreation, since the new question screen makes its own.
        MediaPlayer timeout = ReflectionHelpers.getField(screen(game), "timeoutIndicatorPlayer");
        GameActivity second = recreate(game);
        // The old question's timeout sound goes with it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(timeout).getState());
        idle(100);
        // Every answer button stays disabled because the answer had already been given before the
        // recreation.
        for (int id : BUTTONS) {
            assertFalse(second.findViewById(id).isEnabled());
        }
        reveal(second, 0);
        // An unchanged score after the reveal shows the earlier answer was not counted again by
        // the new screen.
        assertEquals(player, second.getGameInfo().playerScore);
        assertTrue(question(second).findViewById(BUTTONS[correct(second.getGameInfo(), 1) % 4]).performClick());
        reveal(second, 1);

        // Recreated after the opponent's answer (9.2 s): its score counts once.
        question(second);
        // By this point the opponent's answer is already in, so a double count would show up in
        // opponentScore after recreation.
        until(10);
        int opponent = second.getGameInfo().opponentScore;
        GameActivity third = recreate(second);
        idle(100);
        assertEquals(opponent, third.getGameInfo().opponentScore);
        for (int i = 2; i < 5; i++) {
            assertTrue(question(third).findViewById(BUTTONS[correct(third.getGameInfo(), i) - 1]).performClick());
            reveal(third, i);
        }

        // The recreated result does not average the tags again.
        play(() -> screen(third) instanceof GameResultFragment);
        int tagPerformance = app.playerInfo.getInt(tag);
        GameActivity fourth = recreate(third);
        // The tag value read before and after recreating the result screen must match.
        assertEquals(tagPerformance, app.playerInfo.getInt(tag));

        // The video tip's player resumes with the screen.
        fourth.getSharedPreferences("com.selvoro.g1enem.app.prefs", Activity.MODE_PRIVATE).edit().putInt("gamesWithoutRecommendation", 5).commit();
        play(() -> screen(fourth) instanceof GameFinalResultFragment);
        pauseAndResume(fourth);
        assertTrue(shadowOf((WebView) fourth.findViewById(R.id.webView)).wasOnResumeCalled());
    }

    @Test
    public void timerMadeInCodeAndAdColourThatDoesNotParse() {
        // A TimerView created from a Context alone, not inflated from a layout, must keep the
        // background colour it is given.
        TimerView timer = new TimerView(RuntimeEnvironment.getApplication());
        timer.setBackgroundColor(Color.RED);
        assertEquals(Color.RED, timer.getBackgroundColor());
        // A proxy ad whose every method returns "#zz" gives a colour string that cannot be parsed,
        // and GameInfo.getColor answers -1 for it.
        NativeCustomTemplateAd ad = (NativeCustomTemplateAd) Proxy.newProxyInstance(GameTest.class.getClassLoader(),
                new Class<?>[] {NativeCustomTemplateAd.class}, (proxy, method, args) -> "#zz");
        assertEquals(-1, GameInfo.getColor(ad, "firstColor"));
    }

    /** A random game recreated as soon as its search screen shows, before the server's answer comes; returns the new one. */
    static GameActivity searchRecreated(String name, String email) throws Exception {
        GameActivity game = randomGame(name, email, R.id.home_hum_button);
        game.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager manager, Fragment fragment) {
                if (fragment instanceof GameSearchFragment) {
                    // The recreation is posted at the front of the main queue, ahead of other
                    // pending messages, rather than run inside the resume callback.
                    new Handler(Looper.getMainLooper()).postAtFrontOfQueue(() -> controller(game).recreate());
                }
            }
        }, false);
        // The wait ends once the controller holds an activity other than the one first started.
        play(() -> controller(game).get() != game);
        return (GameActivity) controller(game).get();
    }

    @Test
    public void searchRecreatedBeforeTheAnswerGoesOnOnce() throws Exception {
        GameActivity game = searchRecreated("Lia Gira", "lia@example.com");
        question(game);
        // Index 0 on the first question shows the game started only once after the recreation.
        assertEquals(0, game.getGameInfo().questionIndex);
    }

    @Test
    public void searchRecreatedBeforeNoGameSaysSoOnce() throws Exception {
        GameServer.setRandomGamesOpen(false);
        try {
            GameActivity game = searchRecreated("Ivo Gira", "ivo@example.com");
            assertEquals("Tente novamente mais tarde", message(alert()));
            // After a short idle the game is still open, so dismissal is left to the single alert.
            idle(100);
            assertFalse(game.isFinishing());
        } finally {
            GameServer.setRandomGamesOpen(true);
        }
    }

    @Test
    public void randomGameFromSearchToFinalScreen() throws Exception {
        GameActivity game = randomGame("Gina Jogadora", "gina@example.com", R.id.home_sci_button);
        AndroidApplication app = (AndroidApplication) game.getApplication();
        search(game);
        // Back on the search screen after leaving the app, the search music plays again.
        pauseAndResume(game);
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(game, "searchGameMusicPlayer")).isPlaying());
        assertFalse(((MediaPlayer) ReflectionHelpers.getField(game, "gameMusicPlayer")).isPlaying());
        GameInfo info = game.getGameInfo();
        assertEquals(5, info.questions.size());

        // Five right answers; the third one late, under the bomb; the last one counts double.
        double[] seconds = {1.5, 3.5, 21.5, 2.5, 4.5};
        int player = 0;
        int opponent = 0;
        for (int i = 0; i < 5; i++) {
            String number = (i + 1) + "ª Pergunta";
            play(() -> texts(game).contains(number));
            View view = question(game);
            assertEquals(info.questions.get(i).get("question"), text(view, R.id.question));
            until(seconds[i]);
            if (i == 2) {
                assertEquals(View.VISIBLE, view.findViewById(R.id.clock_header).getVisibility());
                assertNotNull(view.findViewById(R.id.bomb_image).getBackground());
                // The bomb shows elapsed time over 25 s, so 21.5 / 25 gives 0.86.
                assertEquals(21.5f / 25, ((BombAnimation) view.findViewById(R.id.bomb_timer)).getBombPerformance(), 0.01f);
            }
            assertTrue(view.findViewById(BUTTONS[correct(info, i) - 1]).performClick());
            // Each right answer scores 5 plus 25 minus the whole seconds taken, doubled on the
            // fifth question. That gives 29, 27, 9, 28 and (5 + 25 - 4) * 2 = 52, a total of 145.
            player += (5 + 25 - (int) seconds[i]) * (i == 4 ? 2 : 1);
            assertEquals("" + player, text(view, R.id.playerScore));
            // The side bar shows the score over 180, the most a game can give (four answers at 30
            // plus a doubled 60); 145 gives about 0.806.
            assertEquals(player / 180f, ((SideBar) view.findViewById(R.id.leftSideBar)).getSideBarPerformance(), 0.001f);

            // The opponent's recorded answer comes at its recorded time.
            Map<String, String> recorded = info.opponentAnswers.get(i);
            // If the opponent's recorded time comes after the player's click, its score must not
            // have moved yet.
            if (Double.parseDouble(recorded.get("time")) > seconds[i]) {
                assertEquals("" + opponent, text(view, R.id.opponentScore));
            }
            reveal(game, i);
            opponent += Integer.parseInt(recorded.get("score"));
            assertEquals("" + opponent, text(view, R.id.opponentScore));
            int choice = Integer.parseInt(recorded.get("answer"));
            // Only a positive recorded answer has a button mark to check.
            if (choice > 0) {
                assertEquals(View.VISIBLE, view.findViewById(OPPONENT_MARKS[choice - 1]).getVisibility());
            }
        }

        play(() -> screen(game) instanceof GameResultFragment);
        View result = screen(game).getView();
        assertEquals("" + player, text(result, R.id.player_score));
        assertEquals("" + opponent, text(result, R.id.opponent_score));
        assertEquals(player / 180f, ((PerformanceCircle) result.findViewById(R.id.player_performance)).mPerformance, 0.001f);
        assertEquals(opponent / 180f, ((PerformanceCircle) result.findViewById(R.id.opponent_performance)).mPerformance, 0.001f);
        int score = app.playerInfo.getInt("score");
        assertTrue(score > 0);

        // What reached the server: the player's new score (savePlayerInfo) and the game (saveGame).
        String outcome = player > opponent ? "won" : player < opponent ? "lost" : "draw";
        // Both server records are written asynchronously, so the test polls until the rank score
        // matches and the history entry appears.
        waitUntil(() -> rankScore("Gina Jogadora") == score && historyHas(app.token, info.opponentFullName, outcome));

        // All answers right earns the badge_50 badge, which the final screen shows.
        play(() -> screen(game) instanceof GameFinalResultFragment);
        View last = screen(game).getView();
        assertTrue(texts(last), texts(last).contains("para a coleção"));
        assertEquals("Gabaritou!", text(last, R.id.badge_title));
        assertEquals("shown", app.playerInfo.getString("badge-badge_50.png"));

        ShareDialog.lastShared = null;
        assertTrue(last.findViewById(R.id.share).performClick());
        // The shared link is the app URL, not game-specific content.
        assertEquals("http://news-host.example/app", ShareDialog.lastShared.getContentUrl().toString());

        assertTrue(last.findViewById(R.id.keep_playing).performClick());
        search(game);
        // Backing out during the new search finishes the activity with no confirmation dialog.
        game.onBackPressed();
        assertTrue(game.isFinishing());
    }

    static int rankScore(String name) {
        try {
            JSONArray rank = new JSONObject(Util.post(server.getUrl() + "/api/v1/rank", "{}")).getJSONArray("rank");
            for (int i = 0; i < rank.length(); i++) {
                // Each rank entry is an array whose first element is an array starting with the
                // player's name, and whose second element is the score.
                if (rank.getJSONArray(i).getJSONArray(0).getString(0).equals(name)) {
                    return rank.getJSONArray(i).getInt(1);
                }
            }
            // Returns -1 when the name is absent, so the waitUntil in the caller keeps polling.
            return -1;
        } catch (Exception e) {
            // A failed request or unexpected JSON fails the test instead of looking like a missing
            // entry.
            throw new IllegalStateException(e);
        }
    }

    static boolean historyHas(String token, String opponent, String result) {
        try {
            JSONArray history = new JSONObject(Util.post(server.getUrl() + "/api/v1/history?token=" + token, "{}"))
                    .getJSONArray("history");
            for (int i = 0; i < history.length(); i++) {
                JSONObject item = history.getJSONObject(i);
                // An entry matches only when both the opponent's name and the outcome agree.
                if (item.getString("name").equals(opponent) && item.getString("result").equals(result)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void unansweredQuestionTimesOutThenBackToHome() throws Exception {
        GameActivity game = randomGame("Tito Tempo", "tito@example.com", R.id.home_mat_button);
        AndroidApplication app = (AndroidApplication) game.getApplication();
        search(game);
        GameInfo info = game.getGameInfo();

        View view = question(game);
        reveal(game, 0);
        // A timed-out question shows the skull header instead of the clock and records the answer
        // as "0".
        assertEquals(View.VISIBLE, view.findViewById(R.id.skull_header).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.clock_header).getVisibility());
        assertEquals("0", text(view, R.id.playerScore));
        assertEquals("0", info.playerAnswers.get(0).get("answer"));
        for (int i = 1; i < 5; i++) {
            // Index correct % 4 always picks a wrong button, so the score stays 0 for the whole
            // game.
            assertTrue(question(game).findViewById(BUTTONS[correct(info, i) % 4]).performClick());
            reveal(game, i);
        }
        assertEquals(0, info.playerScore);

        // Not every answer right: no badge, the final screen shows the category's performance.
        play(() -> screen(game) instanceof GameFinalResultFragment);
        View last = screen(game).getView();
        assertEquals("Matemática", text(last, R.id.message_text_view));
        // The performance text is perf4 divided by 10 with integer division, so 375 would show
        // 37%.
        assertTrue(text(last, R.id.performance_textview).contains(app.playerInfo.getInt("perf4") / 10 + "%"));
        assertTrue(last.findViewById(R.id.back_to_home).performClick());
        assertTrue(game.isFinishing());
    }

    @Test
    public void backDuringPlayAsksVoltarOrFicar() throws Exception {
        GameActivity game = randomGame("Vera Volta", "vera@example.com", R.id.home_lan_button);
        search(game);
        play(() -> screen(game) instanceof GameMessageFragment);

        game.onBackPressed();
        AlertDialog ask = alert();
        assertEquals("Quer voltar para a tela das áreas do conhecimento?", message(ask));
        assertEquals("Ficar", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Ficar is the positive button; choosing it keeps the game going on to the question.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        question(game);
        assertFalse(game.isFinishing());

        game.onBackPressed();
        ask = alert();
        assertEquals("Voltar", ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // After the Voltar click, a short idle lets the activity reach finishing.
        idle(10);
        assertTrue(game.isFinishing());
    }

    @Test
    public void noGameFromServerSaysSoAndGoesBack() throws Exception {
        // Random games are closed on the server, and the finally block reopens them so other tests
        // can still get a game.
        GameServer.setRandomGamesOpen(false);
        try {
            GameActivity game = randomGame("Nina Nada", "nina@example.com", R.id.home_hum_button);
            play(() -> screen(game) instanceof GameSearchFragment);
            AlertDialog none = alert();
            assertEquals("Nenhum jogo disponível", shadowOf(none).getTitle().toString());
            assertEquals("Tente novamente mais tarde", message(none));
            // Dismissing the no-game alert finishes the activity after a short idle.
            none.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(10);
            assertTrue(game.isFinishing());
        } finally {
            GameServer.setRandomGamesOpen(true);
        }
    }
}
