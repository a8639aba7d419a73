/*
 * Fills the ranking with registered players whose score and course are saved as their own devices
 * would save them. It then opens the rank screen from the profile hub and checks tab colours, row
 * texts and colours, the player's highlighted row and that the list scrolls to it, and the course
 * tab's filtering. loadedRank waits until the adapter has data and the list has laid out rows,
 * since both arrive after a network call. A player with no course finds the course tab disabled.
 */
package com.selvoro.g1enem.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rank screen, opened from Home's profile button. */
@RunWith(RobolectricTestRunner.class)
public class RankTest extends AppTestSupport {

    /** A registered player with the given score and course, as their own device saved them. */
    static void player(String name, String email, int score, String course) throws Exception {
        JSONObject signup = register(name, email);
        // The playerInfo returned by register is edited in place and saved back, so the score and
        // course come from that save.
        signup.getJSONObject("playerInfo").put("course", course).put("score", score);
        savePlayerInfo(signup);
    }

    static ListView loadedRank(Activity rank) {
        ListView list = (ListView) rank.findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter().getCount() > 0 && list.getChildCount() > 0);
        return list;
    }

    static int colour(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void rankOpensOnGeneralTabWithOwnRowHighlightedAndScrolledTo() throws Exception {
        for (int i = 0; i < 8; i++) {
            // Eight leaders with scores from 1000000 down to 999993; the first two share the
            // player's course, so the course tab later holds 3 rows.
            player("Líder " + i + " de Castro", "rank-" + i + "@example.com", 1000000 - i, i < 2 ? "Oceanografia" : "Direito");
        }
        // A score of 1 places the player below all eight leaders, at index 8 or later.
        player("Júlia Mendes Araújo", "rank-me@example.com", 1, "Oceanografia");
        Activity rank = fromProfile(signIn("rank-me@example.com"), R.id.rank_button);
        ListView list = loadedRank(rank);
        // The selected tab is #cd3531 and the unselected one #D04A38.
        assertEquals(Color.parseColor("#cd3531"), colour(rank.findViewById(R.id.general_button)));
        assertEquals(Color.parseColor("#D04A38"), colour(rank.findViewById(R.id.course_button)));

        View first = list.getAdapter().getView(0, null, list);
        // The row splits the name: the first word on its own line, the rest upper-cased with a
        // trailing space, then the score.
        assertEquals("# 1\nLíder\n0 DE CASTRO \n1000000", texts(first).trim());
        assertEquals(Color.parseColor("#CB3235"), colour(first));
        int mine = -1;
        // Every row is scanned, and the last row naming the player wins.
        for (int i = 0; i < list.getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains("Júlia")) {
                mine = i;
            }
        }
        assertTrue(mine >= 8);
        View row = list.getAdapter().getView(mine, null, list);
        assertEquals("# " + (mine + 1) + "\nJúlia\nMENDES ARAÚJO \n1", texts(row).trim());
        // The player's own row uses #d04a38, the same colour as the unselected tab; parseColor
        // ignores letter case.
        assertEquals(Color.parseColor("#d04a38"), colour(row));
        assertEquals(R.drawable.player_female,
                shadowOf(((ImageView) row.findViewById(R.id.player_image)).getDrawable()).getCreatedFromResId());
        final int own = mine;
        // The list must have scrolled away from the top, with the player's row between the first
        // and last visible positions.
        waitUntil(() -> list.getFirstVisiblePosition() > 0 && list.getFirstVisiblePosition() <= own && own <= list.getLastVisiblePosition());

        click(rank, R.id.course_button);
        // The course tab holds the two leaders who share the course plus the player: 3 rows, with
        // the player at index 2 shown as # 3.
        waitUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals(Color.parseColor("#cd3531"), colour(rank.findViewById(R.id.course_button)));
        assertEquals("# 3\nJúlia\nMENDES ARAÚJO \n1", texts(list.getAdapter().getView(2, null, list)).trim());
    }

    @Test
    public void courseTabIsDisabledWithoutCourse() throws Exception {
        // Sign-up here sends no course, so sign-in stops on SignUp2Activity.
        Util.post(server.getUrl() + "/api/v1/signup", new JSONObject().put("name", "Davi Rocha").put("email", "rank-nc@example.com")
                .put("password", PASSWORD).put("gender", "male").toString());
        Activity signUp2 = signIn("rank-nc@example.com");
        assertEquals(SignUp2Activity.class, signUp2.getClass());
        ((ToggleButton) signUp2.findViewById(R.id.termsToggle)).setChecked(true);
        click(signUp2, R.id.signup_button);

        Activity rank = fromProfile(next(signUp2), R.id.rank_button);
        loadedRank(rank);
        Button course = (Button) rank.findViewById(R.id.course_button);
        assertFalse(course.isEnabled());
        // The disabled tab's text is drawn in semi-transparent white, and General stays selected.
        assertEquals(Color.parseColor("#55FFFFFF"), course.getCurrentTextColor());
        assertEquals(Color.parseColor("#cd3531"), colour(rank.findViewById(R.id.general_button)));
    }
}
