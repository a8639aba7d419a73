/*
 * Registers a player, marks the badge_50 badge as shown in the saved player info, signs in, and
 * adds a disabled badge to the application's badge list. It then opens the badges screen from
 * Home's profile. The test checks three things: the list holds only the enabled badges, titles run
 * in strictly increasing order, and only the "Gabaritou!" row is at full opacity on the unlocked
 * background while every other row is at 0.6 on the locked one.
 */
package com.selvoro.g1enem.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The badges screen, opened from Home's profile button, for a player whose saved player info
 * (restored at login) holds an earned badge.
 */
@RunWith(RobolectricTestRunner.class)
public class BadgesTest extends AppTestSupport {

    @Test
    public void badgesSortedByTitleEarnedOnesUnlocked() throws Exception {
        JSONObject signup = register("Lívia Campos", "badges@example.com");
        // This player-info entry is what later makes the "Gabaritou!" row, whose image is
        // badge_50, show as earned.
        signup.getJSONObject("playerInfo").put("badge-badge_50.png", "shown");
        savePlayerInfo(signup);

        Activity home = signIn("badges@example.com");
        // Badges whose "enabled" is false are not listed.
        JSONArray badges = ((AndroidApplication) home.getApplication()).badges;
        // The count is taken before the disabled badge is appended, so the list count below
        // matches only if that badge is left out.
        int enabled = badges.length();
        badges.put(new JSONObject().put("enabled", false).put("image", "badge_50.png").put("title", "Desligada"));
        Activity screen = fromProfile(home, R.id.badges_button);
        ListView list = (ListView) screen.findViewById(R.id.listView);
        assertEquals(enabled, list.getCount());

        String previous = "";
        int earned = 0;
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String title = texts(row.findViewById(R.id.badge_title)).trim();
            // compareTo must be negative, so two equal titles fail just as titles out of order do.
            assertTrue(previous + " < " + title, previous.compareTo(title) < 0);
            previous = title;
            View image = row.findViewById(R.id.badge_image);
            int background = shadowOf(row.findViewById(R.id.badge_background).getBackground()).getCreatedFromResId();
            if (title.equals("Gabaritou!")) {
                earned++;
                assertEquals(R.drawable.badge_50, shadowOf(image.getBackground()).getCreatedFromResId());
                assertEquals("Acerte todas as questões de uma partida.", texts(row.findViewById(R.id.badge_text)).trim());
                assertEquals(1.0f, image.getAlpha(), 0);
                assertEquals(R.drawable.badgebg_unlocked, background);
            } else {
                assertEquals(0.6f, image.getAlpha(), 0);
                assertEquals(R.drawable.badgebd_locked, background);
            }
        }
        // Exactly one row carried the earned title, so the badge is listed once.
        assertEquals(1, earned);
    }
}
