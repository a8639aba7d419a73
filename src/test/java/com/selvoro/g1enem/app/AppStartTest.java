package com.selvoro.g1enem.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the manifest's launcher shows the sponsor splash, which goes on to the login screen.
 * Also the README's start command: it prints the login screen's texts and writes its picture to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTestSupport {

    @Test
    public void startReachesLoginScreen() throws Exception {
        Activity splash = launch();
        assertEquals(AdvertisementActivity.class, splash.getClass());
        AndroidApplication app = (AndroidApplication) splash.getApplication();
        assertNotNull(app.playerInfo);
        assertEquals("0", app.badgeStats.getString("id"));
        assertTrue(new File(app.getFilesDir(), "questions.json").exists());
        assertTrue(app.badges.length() > 0);

        Activity login = next(splash);
        assertEquals(LoginActivity.class, login.getClass());
        String texts = texts(login);
        assertTrue(texts, texts.contains("Para cada questão"));

        View root = login.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + login.getClass().getSimpleName() + "\n" + texts);
    }
}
