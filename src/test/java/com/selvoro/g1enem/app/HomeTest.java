/*
 * Checks Home after sign-in and the profile hub it opens. The four category buttons each open the
 * same three-option dialog tinted with that category's colours; the challenge badge shows the
 * server's pending count and picks up a new one after a pause and resume; back asks before logging
 * out; Home with no saved token sends the user to login; and the profile hub launches each of its
 * five screens and closes on back. Each test registers its player through the server first, so
 * sign-in lands on Home with real data.
 */
package com.selvoro.g1enem.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Home (category dialog, challenge badge, back, empty token) and the profile hub. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestSupport {

    @Test
    public void categoryButtonsOpenDialogInCategoryColours() throws Exception {
        register("Caio Cores", "cores@example.com");
        Activity home = signIn("cores@example.com");
        // Each row holds the button id, the colour of the dialog's options, and the dialog
        // background colour from the _b variant.
        int[][] categories = {
                {R.id.home_hum_button, R.color.hum_color, R.color.hum_color_b},
                {R.id.home_sci_button, R.color.sci_color, R.color.sci_color_b},
                {R.id.home_lan_button, R.color.lan_color, R.color.lan_color_b},
                {R.id.home_mat_button, R.color.mat_color, R.color.mat_color_b}};
        for (int[] category : categories) {
            click(home, category[0]);
            Dialog dialog = dialog();
            // Every category shows the same option texts; only the colours differ.
            assertEquals("Jogar sozinho\nJogar contra um oponente\nVer vídeos\n", texts(dialog.getWindow().getDecorView()));
            assertEquals(home.getColor(category[2]),
                    ((ColorDrawable) dialog.findViewById(R.id.dialog_background).getBackground()).getColor());
            for (int id : new int[] {R.id.play_solo, R.id.play_random, R.id.watch_movies}) {
                // getCurrent returns the drawable for the current state if the background is a
                // container; the cast requires it to be a GradientDrawable in the end.
                GradientDrawable shape = (GradientDrawable) dialog.findViewById(id).getBackground().getCurrent();
                assertEquals(home.getColor(category[1]), shape.getColor().getDefaultColor());
            }
            // Closing the dialog before the next click means only one category dialog is open at a
            // time.
            dialog.dismiss();
        }
    }

    @Test
    public void challengeCountFromServerShowsOnBadgeWhenHomeResumes() throws Exception {
        register("Rita Desafiada", "rita@example.com");
        JSONObject sender = register("Saulo Desafiante", "saulo@example.com");
        // The challenge is sent before sign-in, so the first count Home reads is 1.
        challenge(sender, "Rita Desafiada", 1);
        Activity home = signIn("rita@example.com");
        TextView badge = (TextView) home.findViewById(R.id.badge_number);
        waitUntil(() -> "1".equals(badge.getText().toString()));

        // A second challenge shows once Home comes back to the front.
        challenge(sender, "Rita Desafiada", 1);
        pauseAndResume(home);
        // The badge moves from 1 to 2 only after the resume, when Home reads the count again.
        waitUntil(() -> "2".equals(badge.getText().toString()));
    }

    @Test
    public void backAsksToLeaveAndSairLogsOut() throws Exception {
        register("Bia Saida", "saida@example.com");
        Activity home = signIn("saida@example.com");
        AndroidApplication app = (AndroidApplication) home.getApplication();

        home.onBackPressed();
        AlertDialog ask = alert();
        assertEquals("Tem certeza que quer sair do aplicativo?", message(ask));
        // Here the positive button is Cancelar: it keeps Home open, starts nothing and leaves the
        // token in place.
        assertEquals("Cancelar", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs anything the click posted before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(home.isFinishing());
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(app.token.length() > 0);

        home.onBackPressed();
        ask = alert();
        assertEquals("Sair", ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The negative button, Sair, starts LoginActivity, finishes Home and empties the token.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(LoginActivity.class, next(home).getClass());
        assertTrue(home.isFinishing());
        assertEquals("", app.token);
    }

    @Test
    public void homeWithoutTokenGoesToLogin() {
        // Newer terms on the device: Home goes to the login screen, not to them.
        RuntimeEnvironment.getApplication().getSharedPreferences(DB.PREF, 0).edit().putInt(DB.TERMS_VERSION, 2).commit();
        // No token has been saved in this test, so Home redirects at once; the stored terms
        // version of 2 must not lead anywhere but login.
        Activity home = start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        assertEquals(LoginActivity.class, next(home).getClass());
        assertTrue(home.isFinishing());
        // Only one activity was started.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void profileHubOpensItsFiveScreensAndGoesBack() throws Exception {
        register("Paulo Perfil", "perfil@example.com");
        Activity home = signIn("perfil@example.com");
        click(home, R.id.profile_button);
        // The hub opens with a slide in from the bottom while Home slides out at the top.
        assertEquals(R.animator.slide_in_bottom, shadowOf(home).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.animator.slide_out_top, shadowOf(home).getPendingTransitionExitAnimationResourceId());
        Activity profile = next(home);
        assertEquals(ProfileActivity.class, profile.getClass());

        Object[][] screens = {
                {R.id.history_button, HistoryActivity.class},
                {R.id.rank_button, RankActivity.class},
                {R.id.badges_button, BadgesActivity.class},
                {R.id.calendar_button, CalendarActivity.class},
                {R.id.configuration_button, ConfigurationActivity.class}};
        for (Object[] screen : screens) {
            // Each button's started activity is taken in turn from the same hub, so no screen has
            // to be closed before the next click.
            click(profile, (Integer) screen[0]);
            assertEquals(screen[1], next(profile).getClass());
        }

        click(profile, R.id.back_button);
        assertTrue(profile.isFinishing());
    }
}
