package com.selvoro.g1enem.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import gameserver.GameServer;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * What the tests share: one stand-in game server for the whole run (Constants.SERVER_URL is
 * read once per class loader), the app started from the manifest's launcher, the next screen an
 * activity started, and waiting for the app's background requests while the main looper runs.
 */
// The game's and the enigma's screens time themselves with System.nanoTime/currentTimeMillis:
// instrumenting them puts that on Robolectric's clock, so a test moves the clock on instead of
// waiting out the timers. One config for all, so all share one Robolectric sandbox.
@Config(instrumentedPackages = {"com.selvoro.g1enem.app.GameQuestionFragment",
        "com.selvoro.g1enem.app.GameMessageFragment", "com.selvoro.g1enem.app.GameResultFragment",
        "com.selvoro.g1enem.app.EnigmaQuestionFragment"})
public abstract class AppTestSupport {

    static GameServer server;

    static {
        // Hosts other than this machine (ads, Graph pictures) go to a closed local port, so the
        // app's own failure paths run and nothing leaves the machine.
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", "9");
        }
        System.setProperty("http.nonProxyHosts", "localhost|127.*");
        try {
            server = GameServer.start(0);
            // A test class with another Robolectric config would run in another class loader with
            // its own server: this loader's Constants is bound to this one before that can happen.
            if (!Constants.SERVER_URL.equals(server.getUrl())) {
                throw new IllegalStateException("Constants.SERVER_URL was read before the server started");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void sounds() {
        // Robolectric's MediaPlayer only prepares media it is told about: here, the app's res/raw.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    static final String PASSWORD = "senha123";

    /**
     * Registers a player on the stand-in server, as another device would, with a completed
     * profile; returns the server's sign-up answer (token, playerInfo).
     */
    static JSONObject register(String name, String email) throws JSONException {
        JSONObject signup = new JSONObject(Util.post(server.getUrl() + "/api/v1/signup", new JSONObject()
                .put("name", name).put("email", email).put("password", PASSWORD).put("gender", "female").toString()));
        signup.getJSONObject("playerInfo").put("university", "Universidade de São Paulo")
                .put("state", "São Paulo").put("city", "Santos").put("age", "18").put("course", "Medicina");
        savePlayerInfo(signup);
        return signup;
    }

    /** Stores the player info of a sign-up answer on the server, as the player's own device saves it. */
    static void savePlayerInfo(JSONObject signup) throws JSONException {
        Util.post(server.getUrl() + "/api/v1/update_player_info", new JSONObject().put("token", signup.getString("token"))
                .put("playerInfo", signup.getJSONObject("playerInfo")).toString());
    }

    /** What the stand-in server holds for the player, through its own login. */
    static JSONObject serverLogin(String email) {
        try {
            return new JSONObject(Util.post(server.getUrl() + "/api/v1/login",
                    new JSONObject().put("email", email).put("password", PASSWORD).toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Another player's challenge to the named one (gameType 2, five questions of the category,
     * all answered wrong), as the sender's device sends it to save_game when its game ends.
     */
    static JSONObject challengeRequest(JSONObject sender, String receiverName, int category) throws Exception {
        JSONArray bank = new JSONObject(new String(GameServer.class.getResourceAsStream("gameserver-data.json").readAllBytes(), "UTF-8"))
                .getJSONObject("questions").getJSONArray("questions");
        JSONArray questions = new JSONArray();
        JSONArray answers = new JSONArray();
        for (int i = 0; i < bank.length() && questions.length() < 5; i++) {
            JSONObject q = bank.getJSONObject(i);
            if (q.getInt("category") == category) {
                questions.put(new JSONObject(q.toString()).put("version", 1).put("answers", new JSONArray()));
                answers.put(new JSONObject().put("answer", q.getInt("correct") % 4 + 1).put("score", 0).put("time", 1.0));
            }
        }
        JSONObject info = sender.getJSONObject("playerInfo");
        JSONObject game = new JSONObject().put("version", 2).put("gameType", 2).put("category", category)
                .put("questions", questions).put("userId", info.getString("userId")).put("fbid", "")
                .put("name", info.getString("name")).put("gender", "female").put("answers", answers)
                .put("score", 0).put("date", "1700000000000");
        return new JSONObject().put("token", sender.getString("token")).put("performance", -1).put("game", game)
                .put("opFbid", "").put("opName", receiverName);
    }

    /** Sends that challenge to the stand-in server; returns the request. */
    static JSONObject challenge(JSONObject sender, String receiverName, int category) throws Exception {
        JSONObject request = challengeRequest(sender, receiverName, category);
        assertTrue(Util.post(server.getUrl() + "/api/v1/save_game", request.toString()).contains("success"));
        return request;
    }

    /** Home's profile button, then one of the profile screen's buttons; returns the screen it opens. */
    static Activity fromProfile(Activity home, int button) {
        click(home, R.id.profile_button);
        Activity profile = next(home);
        click(profile, button);
        return next(profile);
    }

    /** Signs a registered player in through the app's own screens, from its start; returns Home. */
    static Activity signIn(String email) {
        return signIn(loginScreen(), email);
    }

    /** The login screen, reached from the app's start. */
    static Activity loginScreen() {
        return next(launch());
    }

    /** Signs a registered player in from the login screen, through the e-mail login; returns Home. */
    static Activity signIn(Activity login, String email) {
        Activity emailLogin = emailLogin(login);
        fill(emailLogin, R.id.email, email);
        fill(emailLogin, R.id.password, PASSWORD);
        click(emailLogin, R.id.signup_button);
        return next(emailLogin);
    }

    /** The e-mail login screen, through the login screen's e-mail slider. */
    static Activity emailLogin(Activity login) {
        click(login, R.id.email_button);
        click(login, R.id.email_signin);
        return next(login);
    }

    static void fill(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Starts the launcher activity that the manifest names, as Android starts it. */
    static Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        assertNotNull("the manifest names a launcher", info);
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return start(main);
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the activity to start another one, then starts that one. */
    static Activity next(Activity from) {
        final Intent[] started = new Intent[1];
        // The app's clock runs while it is waiting, so screens that move on by timers (the
        // sponsor splash) do.
        waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, Duration.ofMillis(20));
        return start(started[0]);
    }

    /** Moves the main looper's clock on by that many milliseconds, running what falls due. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper, its clock stopped, until the condition holds, for at most 15 seconds. */
    static void waitUntil(BooleanSupplier condition) {
        waitUntil(condition, Duration.ZERO);
    }

    /** The same, moving the main looper's clock on by the step at each turn. */
    static void waitUntil(BooleanSupplier condition, Duration step) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits for a dialog to show and returns it. */
    static Dialog dialog() {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Sends the activity to the back and brings it to the front again, as leaving the app and coming back does. */
    static void pauseAndResume(Activity activity) {
        // As Android's activity thread does, so that the activity's fragments pause and resume too.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "test"));
    }

    /** The texts of a view tree, one a line. */
    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    static AlertDialog alert() {
        return (AlertDialog) dialog();
    }
}
