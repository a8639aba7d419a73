/*
 * Drives EnigmaActivity from its splash screen through the background, advertisement, question and
 * result fragments. The activity is started directly with a GameInfo built from a hand-made enigma
 * JSON. The helpers start the activity, read the fragment in its container, wait on Robolectric's
 * clock for a fragment class, type and submit an answer, read the private music player and destroy
 * the activity by reflection. The tests cover a right answer and the result's share, videos and
 * continue buttons, the two-minute timeout, and closing or backgrounding the activity while a
 * screen change is pending. They also cover the splash's three exits and the alert for an expired
 * enigma.
 */
package com.selvoro.g1enem.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.EditText;

import com.facebook.share.widget.ShareDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The enigma (EnigmaActivity and its fragments), started as HomeActivity.splashEnigma starts it:
 * Home's own way there rests on the hidden enigma schedule keys of DB.java.
 * The question's two-minute timer reads System.currentTimeMillis(): instrumenting that one class
 * lets Robolectric's clock drive it.
 */
@RunWith(RobolectricTestRunner.class)
public class EnigmaTest extends AppTestSupport {

    /** An enigma with the keys its fragments read, ending the given seconds from now. */
    static JSONObject enigma(long endsIn) throws JSONException {
        // Times are in whole seconds. The start is a minute ago and the end is endsIn seconds
        // ahead, so enigma(600) counts down from about ten minutes and enigma(-1) has already
        // ended.
        long now = System.currentTimeMillis() / 1000;
        return new JSONObject().put("id", 8).put("c", 2).put("s", now - 60).put("e", now + endsIn).put("i", "")
                .put("q", "Qual organela da célula produz a maior parte da energia?")
                .put("answers", new JSONArray().put("Mitocôndria").put("mitocondria"))
                .put("t", new JSONArray().put("biologia"));
    }

    /** EnigmaActivity with the GAME_INFO extra that HomeActivity.splashEnigma builds. */
    static Activity start(Activity home, JSONObject enigma) {
        // The enigma's c value becomes the GameInfo category, which is why the videos intent later
        // carries category 2.
        GameInfo gameInfo = new GameInfo(5, enigma.optInt("c"), home);
        gameInfo.setEnigma(enigma);
        return start(new Intent(home, EnigmaActivity.class).putExtra("GAME_INFO", gameInfo));
    }

    static Fragment shown(Activity enigma) {
        return enigma.getFragmentManager().findFragmentById(R.id.enigma_fragment_container);
    }

    /** Runs the app's timers until the fragment shows. */
    static void until(Activity enigma, Class<? extends Fragment> target) {
        waitUntil(() -> target.isInstance(shown(enigma)), Duration.ofMillis(20));
    }

    static void answer(Activity enigma, String text) {
        ((EditText) enigma.findViewById(R.id.editText)).setText(text);
        click(enigma, R.id.button);
    }

    static MediaPlayer music(Activity enigma) {
        // Reflection reaches the activity's private player so tests can check whether it plays and
        // whether it was released after destroy.
        return (MediaPlayer) ReflectionHelpers.getField(enigma, "gameMusicPlayer");
    }

    /** Destroys the activity, as Android does once it is closed. */
    static void destroy(Activity enigma) {
        // Runs the framework's destroy step by reflection while timers are still queued, so the
        // tests can see what those timers do on a destroyed activity.
        ReflectionHelpers.callInstanceMethod(Activity.class, enigma, "performDestroy");
    }

    @Test
    public void rightAnswerWinsAndTheResultOffersVideosContinueAndShare() throws Exception {
        String userId = register("Bia Enigma", "enigma-win@example.com").getJSONObject("playerInfo").getString("userId");
        Activity home = signIn("enigma-win@example.com");
        // The e-mail login carries no push token.
        assertNull(server.getFcmRegistrationToken(userId));

        Activity enigma = start(home, enigma(600));
        assertTrue(shown(enigma) instanceof EnigmaSplashFragment);
        // Accepts anything from 0h 09m 50s to 0h 10m 00s, since a few seconds may pass between
        // building the enigma and drawing the splash.
        assertTrue(texts(enigma), texts(enigma).matches("(?s)Pergunta\nEnigma!\n.*\n0h (09m 5\\d|10m 00)s\nResponder agora\n.*"));
        // Marking the enigma shown saves the player info: update_player_info carries the push token.
        String deviceToken = ((AndroidApplication) RuntimeEnvironment.getApplication()).deviceToken;
        // The token was null before the enigma opened, so matching it now shows the save triggered
        // by the splash carried it.
        waitUntil(() -> deviceToken.equals(server.getFcmRegistrationToken(userId)));

        List<String> resumed = new ArrayList<>();
        // Records each fragment resume in order, so the exact path from the play button to the
        // question can be compared below.
        enigma.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager manager, Fragment fragment) {
                resumed.add(fragment.getClass().getSimpleName());
            }
        }, false);
        click(enigma, R.id.play_now);
        until(enigma, EnigmaQuestionFragment.class);
        // No sponsor image arrives, so the sponsor screen goes on by itself.
        assertEquals(Arrays.asList("EnigmaBackgroundFragment", "EnigmaAdvertisementFragment", "EnigmaBackgroundFragment",
                "EnigmaQuestionFragment"), resumed);
        assertTrue(texts(enigma).startsWith("2:00\n"));
        // The question music must be playing again after a pause and resume.
        pauseAndResume(enigma);
        assertTrue(music(enigma).isPlaying());
        assertTrue(texts(enigma).contains("Qual organela da célula produz a maior parte da energia?"));

        // A wrong answer keeps the question on screen with a retry message rather than ending the
        // enigma.
        answer(enigma, "núcleo");
        assertTrue(texts(enigma).contains("Resposta incorreta! Continue tentando."));
        // Case, extra spaces and punctuation don't count.
        answer(enigma, "  MITOCÔNDRIA. ");
        assertTrue(texts(enigma).contains("Parabéns! Você acertou a resposta."));

        // After the right answer the question stays for a while, then the result fragment replaces
        // it.
        until(enigma, EnigmaResultFragment.class);
        assertTrue(texts(enigma).startsWith("Acertou a\nresposta!\nVocê garantiu os pontos"));

        click(enigma, R.id.share);
        assertEquals("Joguei \"Ciências da Natureza\" no app G1 Enem e agora tenho 0 pontos.",
                ShareDialog.lastShared.getContentTitle());

        // The videos button starts Watch2Activity with a GameInfo carrying the enigma's category
        // and its tag list.
        click(enigma, R.id.watch_movies);
        Intent videos = shadowOf(enigma).getNextStartedActivity();
        assertEquals(Watch2Activity.class.getName(), videos.getComponent().getClassName());
        GameInfo videosInfo = (GameInfo) videos.getSerializableExtra("GAME_INFO");
        assertEquals(2, videosInfo.category);
        assertArrayEquals(new String[] {"biologia"}, videosInfo.getAllowedTags());

        click(enigma, R.id.continue_playing);
        assertTrue(enigma.isFinishing());
        // Closed before the result's sound, which then stays silent.
        destroy(enigma);
        // Lets the result's pending sound timer fire after destroy; the test passes as long as
        // nothing throws.
        idle(600);
    }

    @Test
    public void twoMinutesWithoutTheAnswerShowTheTimeoutAndTheAnswer() throws Exception {
        register("Bia Enigma", "enigma-timeout@example.com");
        Activity enigma = start(signIn("enigma-timeout@example.com"), enigma(600));
        click(enigma, R.id.play_now);
        until(enigma, EnigmaQuestionFragment.class);
        // Back is ignored during the game.
        enigma.onBackPressed();
        // The game stays open, showing that the back press was consumed.
        assertFalse(enigma.isFinishing());

        // At 61 s of simulated time the timer reads 1:00, and another 60 s brings it to 0:00,
        // after which the timeout result appears.
        idle(61000);
        assertTrue(texts(enigma).startsWith("1:00\n"));
        idle(60000);
        assertTrue(texts(enigma).startsWith("0:00\n"));

        until(enigma, EnigmaResultFragment.class);
        String result = texts(enigma);
        assertTrue(result, result.startsWith("Tempo\nesgotado!\nNão foi desta vez."));
        assertTrue(result, result.contains("A resposta correta era:\nMitocôndria\n"));
        destroy(enigma);
        idle(600);
    }

    @Test
    public void leavingWhileAScreenWaitsToGoOnCrashesNothing() throws Exception {
        register("Bia Enigma", "enigma-leave@example.com");
        Activity home = signIn("enigma-leave@example.com");
        // Closed within the background screen's half second: the music player is released.
        Activity closed = start(home, enigma(600));
        click(closed, R.id.play_now);
        destroy(closed);
        idle(600);
        // END is the state a MediaPlayer reaches once it has been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music(closed)).getState());

        // Closed within the two seconds the answered question stays.
        Activity answered = start(home, enigma(600));
        click(answered, R.id.play_now);
        until(answered, EnigmaQuestionFragment.class);
        answer(answered, "mitocondria");
        destroy(answered);
        // 2.1 s outlasts the answered question's two-second stay, so the pending screen change
        // runs against the destroyed activity.
        idle(2100);

        // Sent to the back (its state saved) after the right answer: it goes on to the result.
        Activity left = start(home, enigma(600));
        click(left, R.id.play_now);
        until(left, EnigmaQuestionFragment.class);
        answer(left, "mitocondria");
        // Pausing and then saving state by reflection mimics Android sending the activity to the
        // back.
        ReflectionHelpers.callInstanceMethod(Activity.class, left, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, left, "performSaveInstanceState", ClassParameter.from(Bundle.class, new Bundle()));
        // The result's sound, half a second on, finds the activity paused.
        idle(3600);
        // Even with the state already saved, the pending change still reaches the result fragment.
        assertTrue(shown(left) instanceof EnigmaResultFragment);
    }

    @Test
    public void splashClosesOnLaterOnItsXAndOnBackAndRefusesAnExpiredEnigma() throws Exception {
        register("Bia Enigma", "enigma-splash@example.com");
        Activity home = signIn("enigma-splash@example.com");

        Activity later = start(home, enigma(600));
        click(later, R.id.play_later);
        assertTrue(later.isFinishing());

        Activity x = start(home, enigma(600));
        click(x, R.id.big_x_button);
        assertTrue(x.isFinishing());

        Activity back = start(home, enigma(600));
        back.onBackPressed();
        assertTrue(back.isFinishing());

        Activity expired = start(home, enigma(-1));
        // An enigma that has already ended shows a zero countdown.
        assertTrue(texts(expired).contains("\n0h 00m 00s\n"));
        click(expired, R.id.play_now);
        AlertDialog dialog = alert();
        assertEquals("Ops! O enigma expirou!", shadowOf(dialog).getTitle().toString());
        assertTrue(message(dialog).startsWith("Fique ligado porque a qualquer momento"));
        // The refused enigma leaves the splash in place and the activity open until the alert is
        // answered.
        assertTrue(shown(expired) instanceof EnigmaSplashFragment);
        assertFalse(expired.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the alert finishes the activity, possibly through posted work, so the test
        // polls rather than checking at once.
        waitUntil(expired::isFinishing);
    }
}
