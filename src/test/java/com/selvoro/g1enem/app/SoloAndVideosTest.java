package com.selvoro.g1enem.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The solo game and the videos as Home's category dialog offers them. The solo game's questions
 * (DB.getQuestions) and the videos screen's tag sets (DB.initDatabase) rest on question keys that
 * DB.java hides, so neither screen gets its data here.
 */
@RunWith(RobolectricTestRunner.class)
public class SoloAndVideosTest extends AppTestSupport {

    @Test
    public void soloFindsNoQuestionsAndStaysOnHomeWhileVideosOpenForTheCategory() throws Exception {
        register("Davi Solo", "solo@example.com");
        Activity home = signIn("solo@example.com");
        assertNull(shadowOf(home).getNextStartedActivity());

        click(home, R.id.home_sci_button);
        Dialog dialog = dialog();
        assertTrue(dialog.findViewById(R.id.play_solo).performClick());
        assertFalse(dialog.isShowing());
        assertTrue(ShadowLog.getLogsForTag("Home").stream().anyMatch(log -> log.msg.equals("SOLO GAME - NO QUESTIONS")));
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());

        click(home, R.id.home_sci_button);
        assertTrue(dialog().findViewById(R.id.watch_movies).performClick());
        Intent videos = shadowOf(home).getNextStartedActivity();
        assertEquals(Watch2Activity.class.getName(), videos.getComponent().getClassName());
        GameInfo info = (GameInfo) videos.getSerializableExtra("GAME_INFO");
        assertEquals(2, info.category);
        assertNull(info.getAllowedTags());

        // Without a readable videos file the screen opens with no videos.
        new File(home.getFilesDir(), "videos.json").delete();
        Activity watch = start(videos);
        assertEquals(0, ((ViewGroup) watch.findViewById(R.id.linearLayout)).getChildCount());
    }
}
