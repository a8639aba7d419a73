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
        long now = System.currentTimeMillis() / 1000;
        return new JSONObject().put("id", 8).put("c", 2).put("s", now - 60).put("e", now + endsIn).put("i", "")
                .put("q", "Qual organela da célula produz a maior parte da energia?")
                .put("answers", new JSONArray().put("Mitocôndria").put("mitocondria"))
                .put("t", new JSONArray().put("biologia"));
    }

    /** EnigmaActivity with the GAME_INFO extra that HomeActivity.splashEnigma builds. */
    static Activity start(Activity home, JSONObject enigma) {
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

    @Test
    public void rightAnswerWinsAndTheResultOffersVideosContinueAndShare() throws Exception {
        String userId = register("Bia Enigma", "enigma-win@example.com").getJSONObject("playerInfo").getString("userId");
        Activity home = signIn("enigma-win@example.com");
        // The e-mail login carries no push token.
        assertNull(server.getFcmRegistrationToken(userId));

        Activity enigma = start(home, enigma(600));
        assertTrue(shown(enigma) instanceof EnigmaSplashFragment);
        assertTrue(texts(enigma), texts(enigma).matches("(?s)Pergunta\nEnigma!\n.*\n0h (09m 5\\d|10m 00)s\nResponder agora\n.*"));
        // Marking the enigma shown saves the player info: update_player_info carries the push token.
        String deviceToken = ((AndroidApplication) RuntimeEnvironment.getApplication()).deviceToken;
        waitUntil(() -> deviceToken.equals(server.getFcmRegistrationToken(userId)));

        List<String> resumed = new ArrayList<>();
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
        assertTrue(texts(enigma).contains("Qual organela da célula produz a maior parte da energia?"));

        answer(enigma, "núcleo");
        assertTrue(texts(enigma).contains("Resposta incorreta! Continue tentando."));
        // Case, extra spaces and punctuation don't count.
        answer(enigma, "  MITOCÔNDRIA. ");
        assertTrue(texts(enigma).contains("Parabéns! Você acertou a resposta."));

        until(enigma, EnigmaResultFragment.class);
        assertTrue(texts(enigma).startsWith("Acertou a\nresposta!\nVocê garantiu os pontos"));

        click(enigma, R.id.share);
        assertEquals("Joguei \"Ciências da Natureza\" no app G1 Enem e agora tenho 0 pontos.",
                ShareDialog.lastShared.getContentTitle());

        click(enigma, R.id.watch_movies);
        Intent videos = shadowOf(enigma).getNextStartedActivity();
        assertEquals(Watch2Activity.class.getName(), videos.getComponent().getClassName());
        GameInfo videosInfo = (GameInfo) videos.getSerializableExtra("GAME_INFO");
        assertEquals(2, videosInfo.category);
        assertArrayEquals(new String[] {"biologia"}, videosInfo.getAllowedTags());

        click(enigma, R.id.continue_playing);
        assertTrue(enigma.isFinishing());
    }

    @Test
    public void twoMinutesWithoutTheAnswerShowTheTimeoutAndTheAnswer() throws Exception {
        register("Bia Enigma", "enigma-timeout@example.com");
        Activity enigma = start(signIn("enigma-timeout@example.com"), enigma(600));
        click(enigma, R.id.play_now);
        until(enigma, EnigmaQuestionFragment.class);
        // Back is ignored during the game.
        enigma.onBackPressed();
        assertFalse(enigma.isFinishing());

        idle(61000);
        assertTrue(texts(enigma).startsWith("1:00\n"));
        idle(60000);
        assertTrue(texts(enigma).startsWith("0:00\n"));

        until(enigma, EnigmaResultFragment.class);
        String result = texts(enigma);
        assertTrue(result, result.startsWith("Tempo\nesgotado!\nNão foi desta vez."));
        assertTrue(result, result.contains("A resposta correta era:\nMitocôndria\n"));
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
        assertTrue(texts(expired).contains("\n0h 00m 00s\n"));
        click(expired, R.id.play_now);
        AlertDialog dialog = alert();
        assertEquals("Ops! O enigma expirou!", shadowOf(dialog).getTitle().toString());
        assertTrue(message(dialog).startsWith("Fique ligado porque a qualquer momento"));
        assertTrue(shown(expired) instanceof EnigmaSplashFragment);
        assertFalse(expired.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(expired::isFinishing);
    }
}
