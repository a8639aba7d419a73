/*
 * Manages the quiz game's local data and its exchange with the server. All methods are static and
 * share one Volley queue, the preferences file PREF guarded by preferencesLock, and fields of the
 * application object. initDatabase must run first: it creates the queue, copies bundled questions,
 * images, videos and terms into app storage when they are missing, seeds preference defaults and
 * loads player state. getQuestions picks the five questions of a round from questions.json, while
 * savePlayerInfo and saveGame save state locally and post it to the server, keeping failed game
 * messages of two game types in preferences for a later retry. checkDataUpdates compares local and
 * server versions, retries pending games and starts downloads that replace questions.json or
 * enigma.json only after their images have arrived, while a group of helpers derives keys from
 * fixed tables, the app signature and the token to encrypt or decrypt data exchanged with the
 * server.
 */
package com.selvoro.g1enem.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and no instance state. Every method takes the Context and
 * AndroidApplication it works on. The shared pieces are the request queue, the preferences file
 * named by PREF and preferencesLock.
 */
public class DB {

    public static final String TAG = "";
    /**
     * Name of the single preferences file that each method here touching preferences opens, always
     * in MODE_PRIVATE. The keys below live in it, as do token, badge, answeredIds,
     * answeredIdsRepeated and enableSponsorBonus.
     */
    public static final String PREF = "com.selvoro.g1enem.app.prefs";
    /**
     * Key of the integer version of the terms file on disk. It is set to 1 when the bundled terms
     * are copied and replaced by the downloaded version in updateTerms. Both checkDataUpdates and
     * checkForTerms read it with a default of 1.
     */
    public static final String TERMS_VERSION = "termsVersion";
    /**
     * Counters seeded to 0 on first start. initDatabase reads them with -1 as the default, which
     * tells a missing key apart from a stored 0.
     */
    public static final String GAMES_WITHOUT_RECOMMENDATION = "gamesWithoutRecommendation";
    public static final String GAMES_WITHOUT_ADS = "gamesWithoutAds";
    public static final String PLAYER_INFO = "playerInfo";
    /**
     * Player state written on first start, with the four perf entries starting at -1. saveGame
     * reads perf followed by the game's category number, so categories 1 to 4 find a value and any
     * other number makes getInt throw, and the game is then not sent. lastModified is overwritten
     * with a millisecond timestamp on every local save.
     */
    public static final String DEFAULT_PLAYER_INFO = "{\"userId\": 0, \"gender\": \"male\", \"perf1\": -1, \"perf2\": -1, " +
        "\"perf3\": -1, \"perf4\": -1, \"score\": 0, \"lastModified\": \"\", \"fbid\": \"\", \"course\": \"\"}";
    public static final String BADGE_STATS = "badgeStats";
    /**
     * Starting badge statistics. They are parsed into application.badgeStats at start and written
     * back together with the player info.
     */
    public static final String DEFAULT_BADGE_STATS = "{\"id\": 0}";
    /**
     * String-set key holding game messages whose upload failed. Each entry is a whole JSON message
     * as text, so an entry is removed only by an exactly equal string.
     */
    public static final String CHALLENGES_PENDING_SENDING = "challengesPendingSending";

    /**
     * Monitor taken around each editor edit-and-apply block in this class, so writes from the main
     * thread and from background tasks in this process do not interleave. Reads of the preferences
     * happen outside it.
     */
    public static final Object preferencesLock = new Object();

    /**
     * Renders the exception's stack trace into a String through a PrintWriter over a StringWriter;
     * flushing before toString makes sure no buffered text is lost. Most callers here drop the
     * returned text, so those failures pass without output. savePlayerInfo is the one caller that
     * hands the text to Log.e.
     */
    public static String stackTraceToString(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    // The app's one Volley queue, set up with the application; the screens add to it too.
    static RequestQueue mQueue;

    /**
     * Answers whether file resolves inside filesDir/images. Both paths are made canonical, which
     * resolves '..' segments and symbolic links, and the base gets a trailing separator, so a
     * sibling such as images2/a.png fails the prefix test. Example: an image name of
     * ../questions.json resolves to filesDir/questions.json, which does not start with
     * filesDir/images/, so that download is skipped. An IOException while resolving counts as
     * outside.
     */
    private static boolean isInImagesDir(String filesDir, File file) {
        try {
            String base = new File(filesDir, "images").getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies one asset into app storage by writing a .tmp sibling first and then renaming it over
     * the target. The target therefore holds either its old content or a complete copy. On an
     * IOException the target stays as it was and a partial .tmp file may remain, which the next
     * install overwrites. The result of renameTo is not checked. The to argument is appended after
     * a slash, so callers passing /images/x produce a doubled slash, which File accepts.
     */
    private static void installFile(Context context, AssetManager assets, String from, String to) {
        final String filesDir = context.getFilesDir().getAbsolutePath();
        File toFile = new File(filesDir + "/" + to);
        File toFileTmp = new File(filesDir + "/" + to + ".tmp");

        try {
            FileOutputStream fos = new FileOutputStream(toFileTmp);
            InputStream assetIS = assets.open(from);
            byte[] buffer = new byte[1024];
            int byteCount;
            // read returns -1 at the end of the stream, which ends the loop after the last chunk
            // is written.
            while ((byteCount = assetIS.read(buffer)) > 0) {
                fos.write(buffer, 0, byteCount);
            }
            assetIS.close();
            fos.close();
            // Renaming only after both streams are closed publishes the finished copy in one step.
            toFileTmp.renameTo(toFile);
            return;
        } catch (IOException ie) {
            stackTraceToString(ie);
        }
    }

    /**
     * Runs the start-up sequence and must come before any method that uses mQueue, because the
     * queue is created here. It first copies bundled files that are missing and then seeds
     * preference defaults. After that it loads player info, token, sponsor flag, tag index, badge
     * stats and enabled badges into the application object. Each stage catches its own errors, so
     * a broken file leaves that one field at its previous or default value while the later stages
     * still run.
     */
    public static void initDatabase(Context context, AndroidApplication application) {
        AssetManager assets = context.getAssets();
        // Creates the static queue that checkDataUpdates and the update methods add to. Calling
        // initDatabase again replaces it.
        mQueue = Volley.newRequestQueue(context);

        final String filesDir = context.getFilesDir().getAbsolutePath();

        // install questions and images
        File file = new File(filesDir + "/questions.json");
        // questions.json serves as the marker of a finished first install. The images are copied
        // before it, so if the process dies midway the file is still missing on the next start and
        // this whole step runs again, skipping images that already exist. The questions file is
        // installed even when the image loop threw.
        if (!file.exists()) {
            File imagesDir = new File(filesDir + "/images");
            if (!imagesDir.exists()) {
                imagesDir.mkdir();
            }

            // install initial images
            try {
                InputStream jsonIS = assets.open("initial_questions.json");
                // For an asset stream, available() is taken as its full length. readFully throws
                // if fewer bytes arrive; the catch below absorbs this, and image copying stops
                // there.
                int size = jsonIS.available();
                byte[] buffer = new byte[size];
                IOUtils.readFully(jsonIS, buffer);
                String strJson = new String(buffer, "UTF-8");
                jsonIS.close();

                JSONObject globalobj = new JSONObject(strJson);
                JSONArray questions = globalobj.getJSONArray("questions");

                for (int i = 0; i < questions.length(); i++) {
                    JSONObject question = questions.getJSONObject(i);
                    // Each question's image field names a file under initial_questions_images. An
                    // empty value means there is no image to copy.
                    String imageName = question.getString("");
                    if (imageName.length() > 0) {
                        File imageFile = new File(filesDir + "/images/" + imageName);
                        // Images already on disk are kept, so a restarted install copies only what
                        // is missing.
                        if (!imageFile.exists()) {
                            installFile(context, assets, "initial_questions_images/" + imageName, "/images/" + imageName);
                        }
                    }
                }
            } catch (Exception e) {
                stackTraceToString(e);
            }

            // install initial questions
            installFile(context, assets, "initial_questions.json", "questions.json");
        }

        // install videos
        File file2 = new File(filesDir + "/videos.json");
        // Bundled videos are copied only when videos.json is absent, so a list downloaded by
        // updateVideos is never overwritten here.
        if (!file2.exists()) {
            installFile(context, assets, "initial_videos.json", "videos.json");
        }

        SharedPreferences sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedEditor = sharedPref.edit();

        // install terms
        File fileTerms = new File(filesDir + "/terms.html");
        // Terms are installed once, with version 1 recorded. A newer file written by updateTerms
        // keeps its own version, because this branch only runs when terms.html is missing.
        if (!fileTerms.exists()) {
            installFile(context, assets, "html/terms.html", "terms.html");
            sharedEditor.putInt(TERMS_VERSION, 1);
            sharedEditor.apply();
        }

        // load enigma schedule
        application.enigmaSchedule = new JSONArray();
        // enigma.json holds the server response as received, and the schedule inside it is still
        // encrypted, so it is decrypted on each start. padInteger turns the stored version into
        // the key, and concatenate splits off the IV and decrypts the Base64 schedule; the plain
        // bytes are then parsed as a JSON array. Any failure, including a null from concatenate
        // reaching the String constructor, lands in the empty catch, and the empty array set just
        // above remains.
        File enigmaFile = new File(filesDir + "/enigma.json");
        if (enigmaFile.exists()) {
            try {
                InputStream jsonIS = context.openFileInput("enigma.json");
                int size = jsonIS.available();
                byte[] buffer = new byte[size];
                // A single read with the available() size is used for this local file. The same
                // pattern reads questions.json elsewhere in this class.
                jsonIS.read(buffer);
                String strJson = new String(buffer, "UTF-8");
                jsonIS.close();

                JSONObject globalobj = new JSONObject(strJson);
                byte[] jsonBytes = concatenate(padInteger(globalobj.optInt("version")), Base64.decode(globalobj.optString("schedule"), Base64.DEFAULT));
                application.enigmaSchedule = new JSONArray(new String(jsonBytes, "UTF-8"));
            } catch (Exception e) { }
        }

        // -1 only comes back when the key is absent, because the stored values start at 0, so each
        // default is written just once.
        int gamesWithoutRecommendation = sharedPref.getInt(GAMES_WITHOUT_RECOMMENDATION, -1);
        if (gamesWithoutRecommendation == -1) {
            sharedEditor.putInt(GAMES_WITHOUT_RECOMMENDATION, 0);
            sharedEditor.apply();
        }

        int gamesWithoutAds = sharedPref.getInt(GAMES_WITHOUT_ADS, -1);
        if (gamesWithoutAds == -1) {
            sharedEditor.putInt(GAMES_WITHOUT_ADS, 0);
            sharedEditor.apply();
        }

        // A null here means no player was ever stored. The default JSON is saved and also used
        // directly, so this step never leaves application.playerInfo unset.
        String playerInfo = sharedPref.getString(PLAYER_INFO, null);
        if (playerInfo == null) {
            sharedEditor.putString(PLAYER_INFO, DEFAULT_PLAYER_INFO);
            sharedEditor.apply();
            playerInfo = DEFAULT_PLAYER_INFO;
        }
        // If the stored text does not parse, an empty object is used so that later optString and
        // optInt calls return their defaults instead of failing. The unparsable text stays in
        // preferences until the next local save overwrites it.
        try {
            application.playerInfo = new JSONObject(playerInfo);
        } catch (Exception e) {
            stackTraceToString(e);
            application.playerInfo = new JSONObject();
        }

        application.token = "";

        // An empty token means not logged in. saveGame then returns early, and checkDataUpdates
        // sends no token and skips the question, video and enigma downloads.
        String token = sharedPref.getString("token", null);
        if (token == null) {
            token = "";
            sharedEditor.putString("token", token);
            sharedEditor.apply();
        }
        application.token = token;
        // Holds the last value the server sent in checkDataUpdates; it is false until one arrives.
        application.enableSponsorBonus = sharedPref.getBoolean("enableSponsorBonus", false);

        // Makes sure the pending set exists. It is filled by saveGameForLater and drained by
        // checkDataUpdates.
        Set<String> challengesPendingSending = sharedPref.getStringSet(CHALLENGES_PENDING_SENDING, null);
        if (challengesPendingSending == null) {
            sharedEditor.putStringSet(CHALLENGES_PENDING_SENDING, new HashSet<String>());
            sharedEditor.apply();
        }

        // Builds a map from each question id to its set of tags; questions with an empty tag array
        // get no entry. The map is assigned only after every question parses, so one malformed
        // question leaves application.tags as it was. updateQuestions rebuilds the same map after
        // a download.
        HashMap<String, HashSet<String>> tags = new HashMap<String, HashSet<String>>();

        try {
            InputStream jsonIS = context.openFileInput("questions.json");
            int size = jsonIS.available();
            byte[] buffer = new byte[size];
            jsonIS.read(buffer);
            String strJson = new String(buffer, "UTF-8");
            jsonIS.close();

            JSONObject globalobj = new JSONObject(strJson);
            JSONArray questions = globalobj.getJSONArray("questions");

            for (int i = 0; i < questions.length(); i++) {
                JSONObject question = questions.getJSONObject(i);
                String questionId = question.getString("");
                JSONArray curTags = question.getJSONArray("");
                for (int j = 0; j < curTags.length(); j++) {
                    String tag = curTags.getString(j);
                    if (!tags.containsKey(questionId)) {
                        tags.put(questionId, new HashSet<String>());
                    }
                    tags.get(questionId).add(tag);
                }
            }
            application.tags = tags;
        } catch (Exception e) {
            stackTraceToString(e);
        }

        String badgeStats = sharedPref.getString(BADGE_STATS, null);
        if (badgeStats == null) {
            badgeStats = DEFAULT_BADGE_STATS;
            sharedEditor.putString(BADGE_STATS, badgeStats);
            sharedEditor.apply();
        }

        // If the stored badge statistics do not parse, application.badgeStats keeps whatever it
        // held before. This differs from playerInfo, which falls back to an empty object.
        try {
            application.badgeStats = new JSONObject(badgeStats);
        } catch (Exception e) {
            stackTraceToString(e);
        }

        // Keeps only badges whose enabled flag is true, in file order. A badge without the enabled
        // key makes getBoolean throw, and then application.badges is not assigned at all.
        try {
            JSONArray availableBadges = new JSONArray();

            InputStream jsonIS = assets.open("badges.json");
            int size = jsonIS.available();
            byte[] buffer = new byte[size];
            IOUtils.readFully(jsonIS, buffer);
            String strJson = new String(buffer, "UTF-8");
            jsonIS.close();

            JSONArray badges = new JSONArray(strJson);
            for (int i = 0; i < badges.length(); i++) {
                JSONObject badge = badges.getJSONObject(i);
                if (badge.getBoolean("enabled")) {
                    availableBadges.put(badge);
                }
            }
            application.badges = availableBadges;
        } catch (Exception e) {
            stackTraceToString(e);
        }
    }

    /**
     * Picks the questions of category catId for one round from questions.json and returns them as
     * maps with their answers shuffled. Questions are split by a boolean field: at most one
     * question whose flag is true is taken and kept in the last position, and questions whose flag
     * is false fill the other slots. In solo games, ids stored in answeredIds are left out of the
     * first pass. Any exception, including a category that yields fewer than five questions, is
     * caught, and the list returned is then empty.
     */
    public static ArrayList<Map> getQuestions(Context applicationContext, int catId, int gameType, boolean enableSponsorBonus) {

        // Key names under which a question stores its four answers. A fresh copy of them is
        // shuffled for each question below.
        String letters[] = new String[] {"", "", "", ""};
        ArrayList<Map> questionsList = new ArrayList<Map>();

        try {
            InputStream jsonIS = applicationContext.openFileInput("questions.json");
            int size = jsonIS.available();
            byte[] buffer = new byte[size];
            jsonIS.read(buffer);
            String strJson = new String(buffer, "UTF-8");
            jsonIS.close();

            JSONObject globalobj = new JSONObject(strJson);
            JSONArray questions = globalobj.getJSONArray("questions");
            // The file's version is copied into each returned map, so a saved game records which
            // question set it used.
            int version = globalobj.getInt("version");

            SharedPreferences sharedPref = applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE);

            // Copies the stored sets so the sets returned by getStringSet are never changed here.
            // For other game types both sets stay empty, and every question counts as unanswered.
            Set<String> answeredIds = new HashSet<String>();
            Set<String> answeredIdsRepeated = new HashSet<String>();
            if (gameType == GameInfo.GAME_SOLO) {
                for (String questionId : sharedPref.getStringSet("answeredIds", new HashSet<String>())) {
                    answeredIds.add(questionId);
                }
                for (String questionId : sharedPref.getStringSet("answeredIdsRepeated", new HashSet<String>())) {
                    answeredIdsRepeated.add(questionId);
                }
            }
            Set<String> newAnsweredIds = new HashSet<String>();

            ArrayList<JSONObject> correctAnswer = new ArrayList<JSONObject>();
            ArrayList<JSONObject> ret = new ArrayList<JSONObject>();
            // Collects the category's questions whose field tested just below is empty. Only these
            // can replace the last slot when enableSponsorBonus is set.
            ArrayList<JSONObject> imageQuestions = new ArrayList<JSONObject>();

            for (int i = 0; i < questions.length(); i++) {
                JSONObject question = questions.getJSONObject(i);
                if (question.getInt("") != catId) {
                    continue;
                }

                String questionId = question.getString("");
                String image = question.getString("");
                if (image.equals("")) {
                    imageQuestions.add(question);
                }

                // Unanswered questions are split by a boolean field. Flag-true ones become
                // candidates for the last slot and their ids go into newAnsweredIds; the rest form
                // the pool ret for the other slots. Answered flag-true questions also go into
                // newAnsweredIds, which later trims answeredIdsRepeated.
                if (!answeredIds.contains(questionId)) {
                    if (question.getBoolean("")) {
                        correctAnswer.add(question);
                        newAnsweredIds.add(questionId);
                    } else {
                        ret.add(question);
                    }
                } else {
                    if (question.getBoolean("")) {
                        newAnsweredIds.add(questionId);
                    }
                }
            }

            // select the questions for this round
            int numberWrong = 5;

            // numberWrong counts the slots to fill from ret. It starts at five and drops by one
            // whenever a flag-true question is taken for the last slot.
            Random rand = new Random();
            ArrayList<JSONObject> selectedQuestions = new ArrayList<JSONObject>();

            // The first choice for the last slot is a random unanswered flag-true question.
            // Failing that, any flag-true question of the category is used, even one already
            // answered.
            if (correctAnswer.size() > 0) {
                selectedQuestions.add(correctAnswer.get(rand.nextInt(correctAnswer.size())));
                numberWrong -= 1;
            } else {
                // no fresh candidate, pick any matching question of the category
                ArrayList<JSONObject> repeatCorrectAnswers = new ArrayList<JSONObject>();
                for (int i = 0; i < questions.length(); i++) {
                    JSONObject question = questions.getJSONObject(i);
                    if (question.getInt("") == catId) {
                        if (question.getBoolean("")) {
                            repeatCorrectAnswers.add(question);
                        }
                    }
                }

                if (repeatCorrectAnswers.size() > 0) {
                    selectedQuestions.add(repeatCorrectAnswers.get(rand.nextInt(repeatCorrectAnswers.size())));
                    numberWrong -= 1;
                } else {
                    // clear the ids scheduled for repetition that were answered again
                    Set<String> newAnsweredIdsRepeated = new HashSet<String>();
                    for (String questionId : answeredIdsRepeated) {
                        if (!newAnsweredIds.contains(questionId)) {
                            newAnsweredIdsRepeated.add(questionId);
                        }
                    }

                    if (newAnsweredIdsRepeated.size() != answeredIdsRepeated.size()) {
                        synchronized (preferencesLock) {
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putStringSet("answeredIdsRepeated", newAnsweredIdsRepeated);
                            editor.apply();
                        }
                        answeredIdsRepeated = new HashSet<String>(newAnsweredIdsRepeated);
                    }

                    // repeat once more
                    ArrayList<JSONObject> repeatCorrectAnswers2 = new ArrayList<JSONObject>();
                    // Scans the category again with the same flag test to find a candidate for the
                    // last slot.
                    for (int i = 0; i < questions.length(); i++) {
                        JSONObject question = questions.getJSONObject(i);
                        if (question.getInt("") == catId) {
                            if (question.getBoolean("")) {
                                repeatCorrectAnswers2.add(question);
                            }
                        }
                    }
                    // If nothing qualifies, no slot is reserved, and all five slots come from the
                    // other questions.
                    if (repeatCorrectAnswers2.size() > 0) {
                        selectedQuestions.add(repeatCorrectAnswers2.get(rand.nextInt(repeatCorrectAnswers2.size())));
                        numberWrong -= 1;
                    } else {
                        // nothing to repeat, fill all five slots with other questions
                        numberWrong = 5;
                    }
                }
            }

            // Shuffled pool questions are inserted at index 0, which pushes an already chosen
            // last-slot question to the end. Example: with one flag-true pick and ten pool
            // questions, four are prepended and the list reads pool, pool, pool, pool, pick.
            Collections.shuffle(ret);
            for (int i = 0; i < Math.min(numberWrong, ret.size()); i++) {
                selectedQuestions.add(0, ret.get(i));
            }

            // Runs when the pool was too small. The first filler pass takes category questions
            // that are not yet selected, not listed in answeredIdsRepeated and not flag-true.
            // Because it ignores answeredIds, it can bring back questions the solo history left
            // out earlier.
            if (selectedQuestions.size() < 5) {
                // fill the remaining slots with questions not yet selected
                // and not scheduled for repetition
                Set<String> selectedQuestionsIds = new HashSet<String>();
                for (JSONObject q : selectedQuestions) {
                    selectedQuestionsIds.add(q.getString(""));
                }
                ArrayList<JSONObject> filler = new ArrayList<JSONObject>();

                for (int i = 0; i < questions.length(); i++) {
                    JSONObject question = questions.getJSONObject(i);
                    if (question.getInt("") != catId) {
                        continue;
                    }
                    String questionId = question.getString("");
                    if (answeredIdsRepeated.contains(questionId)) {
                        continue;
                    }
                    if (selectedQuestionsIds.contains(questionId)) {
                        continue;
                    }
                    if (question.getBoolean("")) {
                        continue;
                    }
                    filler.add(question);
                }

                // Example: three selected so far gives numberToAdd 2. If the filler holds only one
                // question, just one is added, and the second pass below runs.
                int numberToAdd = 5 - selectedQuestions.size();
                Collections.shuffle(filler);

                for (int i = 0; i < Math.min(numberToAdd, filler.size()); i++) {
                    selectedQuestions.add(0, filler.get(i));
                }

                // if this was still not enough, also allow questions scheduled for repetition
                if (selectedQuestions.size() < 5) {
                    // keep only the repeated ids that are still in the answered set
                    Set<String> keptAnsweredIdsRepeated = new HashSet<String>();
                    // Trims answeredIdsRepeated to the ids also found in newAnsweredIds and saves
                    // it when that changes the set. The filler below no longer consults the
                    // repetition list at all.
                    for (String questionId : answeredIdsRepeated) {
                        if (newAnsweredIds.contains(questionId)) {
                            keptAnsweredIdsRepeated.add(questionId);
                        }
                    }
                    if (keptAnsweredIdsRepeated.size() != answeredIdsRepeated.size()) {
                        synchronized (preferencesLock) {
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putStringSet("answeredIdsRepeated", keptAnsweredIdsRepeated);
                            editor.apply();
                        }
                    }

                    // Selected ids are recomputed because the first filler pass may have added
                    // questions.
                    selectedQuestionsIds = new HashSet<String>();
                    for (JSONObject q : selectedQuestions) {
                        selectedQuestionsIds.add(q.getString(""));
                    }

                    filler = new ArrayList<JSONObject>();

                    // The second filler pass uses the same tests as the first without the
                    // repetition list, so only questions already selected and flag-true questions
                    // are skipped.
                    for (int i = 0; i < questions.length(); i++) {
                        JSONObject question = questions.getJSONObject(i);
                        if (question.getInt("") != catId) {
                            continue;
                        }
                        String questionId = question.getString("");
                        if (selectedQuestionsIds.contains(questionId)) {
                            continue;
                        }
                        if (question.getBoolean("")) {
                            continue;
                        }
                        filler.add(question);
                    }

                    numberToAdd = 5 - selectedQuestions.size();
                    Collections.shuffle(filler);

                    for (int i = 0; i < Math.min(numberToAdd, filler.size()); i++) {
                        selectedQuestions.add(0, filler.get(i));
                    }
                }
            }

            // Throws IndexOutOfBoundsException when fewer than five questions were gathered. The
            // outer catch then returns the still empty list, so callers receive either five
            // questions or none.
            JSONObject lastQuestion = selectedQuestions.get(4);

            // With the sponsor option on, a non-empty field in the last question causes it to be
            // swapped for a random member of imageQuestions. Up to five further draws try to avoid
            // a question already in the round. After that the last draw is used, even if it
            // repeats one.
            if (enableSponsorBonus && imageQuestions.size() > 0 && !lastQuestion.getString("").equals("")) {
                // replace the last question by one from imageQuestions
                HashSet<String> selectedQuestionsIds = new HashSet<String>();
                for (JSONObject q : selectedQuestions) {
                    selectedQuestionsIds.add(q.getString(""));
                }

                int numExtraQuestions = imageQuestions.size();
                int numTries = 0;
                JSONObject newQuestion = imageQuestions.get(rand.nextInt(numExtraQuestions));
                while (numTries < 5 && selectedQuestionsIds.contains(newQuestion.getString(""))) {
                    newQuestion = imageQuestions.get(rand.nextInt(numExtraQuestions));
                    numTries += 1;
                }

                // Removing and then adding puts the replacement at index 4, the slot the swapped
                // question held.
                selectedQuestions.remove(4);
                selectedQuestions.add(newQuestion);
            }

            // questions are now in selectedQuestions, shuffle the answers
            for (int i = 0; i < selectedQuestions.size(); i++) {
                JSONObject finalQuestion = selectedQuestions.get(i);

                int num_cat = finalQuestion.getInt("");
                String question = finalQuestion.getString("");

                // Shuffles a copy of the key names for each question. correct is the one-based
                // position, in the shuffled list, of the key searched with indexOf. answer1 to
                // answer4 are read in the same shuffled order, so correct points at the matching
                // answerN. Example: if that key lands at index 1, correct is 2, and answer2 holds
                // the text stored under it.
                ArrayList<String> shuffledLetters = new ArrayList<String>(Arrays.asList(letters));
                Collections.shuffle(shuffledLetters);
                int correctInt = shuffledLetters.indexOf("") + 1;

                String ans1 = finalQuestion.getString(shuffledLetters.get(0));
                String ans2 = finalQuestion.getString(shuffledLetters.get(1));
                String ans3 = finalQuestion.getString(shuffledLetters.get(2));
                String ans4 = finalQuestion.getString(shuffledLetters.get(3));
                String image = finalQuestion.getString("");

                JSONArray questionTags = finalQuestion.getJSONArray("");
                ArrayList<String> curTags = new ArrayList<String>();
                for (int j = 0; j < questionTags.length(); j++) {
                    curTags.add(questionTags.getString(j));
                }

                // These map keys are the ones questionsA2J reads back when a game is sent. answers
                // stores the shuffled key order itself.
                Map<String, Object> headMap = new HashMap<String, Object>();
                headMap.put("version", version);
                headMap.put("", num_cat);
                headMap.put("answers", shuffledLetters);
                headMap.put("question", question);
                headMap.put("answer1", ans1);
                headMap.put("answer2", ans2);
                headMap.put("answer3", ans3);
                headMap.put("answer4", ans4);
                headMap.put("correct", correctInt);
                headMap.put("image", image);
                headMap.put("tags", curTags);

                questionsList.add(headMap);
            }
        } catch (Exception e) {
            stackTraceToString(e);
        }
        return questionsList;
    }

    /**
     * Writes token, player info and badge stats to preferences under preferencesLock. As a side
     * effect it sets lastModified in application.playerInfo to the current time in milliseconds,
     * as a string. The token is applied on its own before the timestamp is taken; each apply
     * commits to memory at once and to disk in the background. badgeStats must be non-null,
     * because toString is called on it.
     */
    static void savePlayerInfoLocally(Context context, AndroidApplication application) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);

        synchronized (preferencesLock) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("token", application.token);
            editor.apply();

            long unixtime = System.currentTimeMillis();
            String unixString = Long.valueOf(unixtime).toString();
            try {
                application.playerInfo.put("lastModified", unixString);
            } catch (JSONException e) {
                stackTraceToString(e);
            }

            editor.putString(PLAYER_INFO, application.playerInfo.toString());
            editor.putString(BADGE_STATS, application.badgeStats.toString());
            editor.apply();
        }
    }

    /**
     * Saves locally first, so the timestamp and data survive even if the upload fails, and then
     * posts token and player info to update_player_info. When a value is stored under a run-time
     * key, it also adds that value encrypted with a digest-derived key as an extra field. On
     * success the server's player info replaces the local copy, is saved again, and one field of
     * the reply goes to strip. An unauthorized status clears the token.
     */
    static void savePlayerInfo(final Context context, final AndroidApplication application) {
        savePlayerInfoLocally(context, application);

        JSONObject msg = new JSONObject();
        try {
            msg.put("token", application.token);
            msg.put("playerInfo", application.playerInfo);

            SharedPreferences sharedPref = context.getSharedPreferences(DB.PREF, Context.MODE_PRIVATE);
            // The preference key is produced at run time by this anonymous object's toString. When
            // nothing is stored under it, the message is sent without the extra field.
            final String resultStr = sharedPref.getString(new Object() {
                int t;

                @Override
                public String toString() {
                    byte[] bs = new byte[30];
                    t = 1618197022;
                    bs[0] = (byte) (t >>> 3);
                    t = 1475847476;
                    bs[1] = (byte) (t >>> 4);
                    t = 1116788519;
                    bs[2] = (byte) (t >>> 14);
                    t = 760668107;
                    bs[3] = (byte) (t >>> 9);
                    t = 325803157;
                    bs[4] = (byte) (t >>> 19);
                    t = 1697163740;
                    bs[5] = (byte) (t >>> 7);
                    t = -224448314;
                    bs[6] = (byte) (t >>> 1);
                    t = -286147473;
                    bs[7] = (byte) (t >>> 10);
                    t = -2043443412;
                    bs[8] = (byte) (t >>> 4);
                    t = -1449676431;
                    bs[9] = (byte) (t >>> 18);
                    t = 758598473;
                    bs[10] = (byte) (t >>> 6);
                    t = 1265856843;
                    bs[11] = (byte) (t >>> 16);
                    t = -2053540732;
                    bs[12] = (byte) (t >>> 14);
                    t = -2065633726;
                    bs[13] = (byte) (t >>> 5);
                    t = 1987324244;
                    bs[14] = (byte) (t >>> 24);
                    t = -1168272352;
                    bs[15] = (byte) (t >>> 10);
                    t = -18554515;
                    bs[16] = (byte) (t >>> 17);
                    t = -2120105708;
                    bs[17] = (byte) (t >>> 15);
                    t = -151612814;
                    bs[18] = (byte) (t >>> 20);
                    t = -1446807850;
                    bs[19] = (byte) (t >>> 11);
                    t = 306452923;
                    bs[20] = (byte) (t >>> 6);
                    t = -631124690;
                    bs[21] = (byte) (t >>> 5);
                    t = 1621373759;
                    bs[22] = (byte) (t >>> 3);
                    t = 719245814;
                    bs[23] = (byte) (t >>> 21);
                    t = -752504020;
                    bs[24] = (byte) (t >>> 3);
                    t = -1284010551;
                    bs[25] = (byte) (t >>> 2);
                    t = 1194613949;
                    bs[26] = (byte) (t >>> 20);
                    t = 1141008594;
                    bs[27] = (byte) (t >>> 1);
                    t = 1066995171;
                    bs[28] = (byte) (t >>> 5);
                    t = -1221638511;
                    bs[29] = (byte) (t >>> 23);
                    return new String(bs);
                }
            }.toString(), null);

            if (resultStr != null) {
                byte[] hash = Base64.decode(resultStr, Base64.DEFAULT);
                if (hash != null) {
                    char[] frkey = {};
                    String token = "";
                    // Builds a string by walking charOrderB from its last index down to 0 and
                    // taking each indexed frkey character minus 43. The tables are fixed in the
                    // code, so the result is the same on every call, and strip builds it with the
                    // same tables.
                    for (int i = charOrderB.length - 1; i >= 0; i--) {
                        token += (char) (frkey[charOrderB[i]] - 43);
                    }

                    try {
                        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                        String resultHashFVc = "";
                        // Each signing certificate is hashed separately, and resultHashFVc is
                        // overwritten each time. With several signatures only the last one's hash
                        // is used.
                        for (Signature signature : info.signatures) {
                            signature.toByteArray();
                            MessageDigest digest = MessageDigest.getInstance(new Object() {
                                int t;

                                @Override
                                public String toString() {
                                    byte[] bs = new byte[6];
                                    t = -997455257;
                                    bs[0] = (byte) (t >>> 5);
                                    t = -976079899;
                                    bs[1] = (byte) (t >>> 14);
                                    t = -354089960;
                                    bs[2] = (byte) (t >>> 4);
                                    t = 1281651842;
                                    bs[3] = (byte) (t >>> 17);
                                    t = -68078306;
                                    bs[4] = (byte) (t >>> 8);
                                    t = -1220383741;
                                    bs[5] = (byte) (t >>> 9);
                                    return new String(bs);
                                }
                            }.toString());

                            digest.update(signature.toByteArray());
                            // Base64.DEFAULT ends the text with a newline; trim removes it before
                            // the hash is joined into the payload.
                            resultHashFVc = Base64.encodeToString(digest.digest(), Base64.DEFAULT).trim();
                        }

                        // The payload is the login token, the derived string and the signature
                        // hash joined by dollar signs, followed by a fixed suffix. Changing any
                        // one of them changes the digest below, and with it the key.
                        String payload = application.token + "$" + token + "$" + resultHashFVc + new Object() {
                            int t;

                            @Override
                            public String toString() {
                                byte[] bs = new byte[7];
                                t = -1037416321;
                                bs[0] = (byte) (t >>> 9);
                                t = 732976698;
                                bs[1] = (byte) (t >>> 4);
                                t = 1691898834;
                                bs[2] = (byte) (t >>> 17);
                                t = -94156638;
                                bs[3] = (byte) (t >>> 11);
                                t = 1709874452;
                                bs[4] = (byte) (t >>> 24);
                                t = 930178814;
                                bs[5] = (byte) (t >>> 23);
                                t = -768492967;
                                bs[6] = (byte) (t >>> 7);
                                return new String(bs);
                            }
                        }.toString();

                        // Obtains a digest through reflection. The class name, the name of a
                        // static method taking a String, and the algorithm name are all computed
                        // at run time. It then feeds in the payload bytes in the platform default
                        // charset and takes the result as hashLocked.
                        MessageDigest digest = (MessageDigest) Class.forName(new Object() {
                            int t;

                            @Override
                            public String toString() {
                                byte[] bs = new byte[27];
                                t = -1923842169;
                                bs[0] = (byte) (t >>> 21);
                                t = -175824283;
                                bs[1] = (byte) (t >>> 18);
                                t = -2014595805;
                                bs[2] = (byte) (t >>> 11);
                                t = 583232452;
                                bs[3] = (byte) (t >>> 17);
                                t = 1063638662;
                                bs[4] = (byte) (t >>> 13);
                                t = -1698604135;
                                bs[5] = (byte) (t >>> 3);
                                t = 464702037;
                                bs[6] = (byte) (t >>> 9);
                                t = 652436421;
                                bs[7] = (byte) (t >>> 8);
                                t = 190675665;
                                bs[8] = (byte) (t >>> 14);
                                t = 1913820740;
                                bs[9] = (byte) (t >>> 24);
                                t = 52139679;
                                bs[10] = (byte) (t >>> 4);
                                t = -1868750690;
                                bs[11] = (byte) (t >>> 14);
                                t = -1695385334;
                                bs[12] = (byte) (t >>> 17);
                                t = 585765329;
                                bs[13] = (byte) (t >>> 20);
                                t = 1302047080;
                                bs[14] = (byte) (t >>> 24);
                                t = 282480850;
                                bs[15] = (byte) (t >>> 12);
                                t = 281113404;
                                bs[16] = (byte) (t >>> 8);
                                t = -1944864372;
                                bs[17] = (byte) (t >>> 7);
                                t = -607577989;
                                bs[18] = (byte) (t >>> 6);
                                t = 218143208;
                                bs[19] = (byte) (t >>> 6);
                                t = -1818925743;
                                bs[20] = (byte) (t >>> 8);
                                t = 378817679;
                                bs[21] = (byte) (t >>> 12);
                                t = 1432993861;
                                bs[22] = (byte) (t >>> 16);
                                t = -1538886100;
                                bs[23] = (byte) (t >>> 12);
                                t = -1798638949;
                                bs[24] = (byte) (t >>> 17);
                                t = -610506762;
                                bs[25] = (byte) (t >>> 19);
                                t = 844950009;
                                bs[26] = (byte) (t >>> 9);
                                return new String(bs);
                            }
                        }.toString()).getMethod(new Object() {
                            int t;

                            @Override
                            public String toString() {
                                byte[] bs = new byte[11];
                                t = 188414390;
                                bs[0] = (byte) (t >>> 19);
                                t = -1117467905;
                                bs[1] = (byte) (t >>> 9);
                                t = 1051626005;
                                bs[2] = (byte) (t >>> 13);
                                t = -765038982;
                                bs[3] = (byte) (t >>> 22);
                                t = -609513518;
                                bs[4] = (byte) (t >>> 22);
                                t = 964967821;
                                bs[5] = (byte) (t >>> 23);
                                t = 1116925576;
                                bs[6] = (byte) (t >>> 5);
                                t = -1505356435;
                                bs[7] = (byte) (t >>> 12);
                                t = 279164636;
                                bs[8] = (byte) (t >>> 1);
                                t = -1105672163;
                                bs[9] = (byte) (t >>> 14);
                                t = 1957081768;
                                bs[10] = (byte) (t >>> 7);
                                return new String(bs);
                            }
                        }.toString(), String.class).invoke(null, new Object() {
                            int t;

                            @Override
                            public String toString() {
                                byte[] bs = new byte[6];
                                t = -328009063;
                                bs[0] = (byte) (t >>> 3);
                                t = 613014949;
                                bs[1] = (byte) (t >>> 20);
                                t = 1588081920;
                                bs[2] = (byte) (t >>> 13);
                                t = -1971157409;
                                bs[3] = (byte) (t >>> 5);
                                t = 672033600;
                                bs[4] = (byte) (t >>> 9);
                                t = 1300685672;
                                bs[5] = (byte) (t >>> 4);
                                return new String(bs);
                            }
                        }.toString());

                        digest.getClass().getMethod(new Object() {
                            int t;

                            @Override
                            public String toString() {
                                byte[] bs = new byte[6];
                                t = -1878808199;
                                bs[0] = (byte) (t >>> 11);
                                t = 524083601;
                                bs[1] = (byte) (t >>> 9);
                                t = -1021065090;
                                bs[2] = (byte) (t >>> 19);
                                t = -1291223433;
                                bs[3] = (byte) (t >>> 19);
                                t = 1268731543;
                                bs[4] = (byte) (t >>> 5);
                                t = 1872260287;
                                bs[5] = (byte) (t >>> 5);
                                return new String(bs);
                            }
                        }.toString(), byte[].class).invoke(digest, new Object[]{payload.getBytes()});

                        byte[] hashLocked = (byte[]) digest.getClass().getMethod(new Object() {
                            int t;

                            @Override
                            public String toString() {
                                byte[] bs = new byte[6];
                                t = -1027000391;
                                bs[0] = (byte) (t >>> 17);
                                t = 885943737;
                                bs[1] = (byte) (t >>> 23);
                                t = 1383497646;
                                bs[2] = (byte) (t >>> 12);
                                t = 1838607685;
                                bs[3] = (byte) (t >>> 18);
                                t = -1530555956;
                                bs[4] = (byte) (t >>> 2);
                                t = -1686880386;
                                bs[5] = (byte) (t >>> 16);
                                return new String(bs);
                            }
                        }.toString()).invoke(digest);

                        // merge encrypts the stored bytes with hashLocked as the key under a fresh
                        // random IV. A null result, which merge returns on any failure, leaves the
                        // field out of the message.
                        byte[] prefBytes = merge(hashLocked, hash);
                        if (prefBytes != null) {
                            msg.put("", Base64.encodeToString(prefBytes, Base64.DEFAULT));
                        }
                    } catch (Exception generalSecurityException) {
                        // Any reflection or security failure while building the extra field is
                        // logged, and the message is still sent without it.
                        String stackTrace = stackTraceToString(generalSecurityException);
                        Log.e(TAG, "Exception " + generalSecurityException + " " + stackTrace);
                    }
                }
            }

            // The push registration token is sent only when one is known.
            if (application.deviceToken != null && application.deviceToken.length() > 0) {
                msg.put("fcmRegistrationToken", application.deviceToken);
            }

        } catch (JSONException e) {
            stackTraceToString(e);
            // A JSON error while building the message aborts the upload; the local save above has
            // already happened.
            return;
        }

        final String stringMsg = msg.toString();

        // Posts from a background thread and handles the reply on the main thread, where the
        // application fields are replaced. A null reply is ignored, and player info is not queued
        // for a retry.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            protected String doInBackground(Void... params) {
                return Util.post(Constants.SERVER_URL + "/api/v1/update_player_info", stringMsg);
            }

            protected void onPostExecute(String jsonStr) {
                if (jsonStr != null) {
                    try {
                        JSONObject result = new JSONObject(jsonStr);
                        String status = result.optString("status");
                        if ("success".equals(status)) {

                            // getJSONObject throws when a success reply lacks playerInfo, which
                            // skips both the local save and strip.
                            application.playerInfo = result.getJSONObject("playerInfo");
                            // Saving again stamps a new lastModified onto the server's copy.
                            DB.savePlayerInfoLocally(context, application);

                            // optString gives an empty string rather than null when the field is
                            // missing.
                            strip(context, application, result.optString(""));
                        } else if ("unauthorized".equals(status)) {
                            // Only the token is cleared; player info stays as it was saved
                            // locally.
                            DB.resetToken(application, context);
                        }
                    } catch (JSONException e) {
                        DB.stackTraceToString(e);
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * Sends one finished game to save_game. Every message carries the token and the player's
     * performance for the game's category, and the game part depends on gameType. Solo and
     * challenge games describe the player as the author of the game. Random and response games
     * keep the opponent as the author, with the opponent's original score and date, and add a
     * response part with the player's data and the result. Without a token nothing is sent or
     * queued.
     */
    static void saveGame(final GameInfo gi, final AndroidApplication application, final Context context) {
        JSONObject playerInfo = application.playerInfo;

        try {
            // This is read before the token check, so a category with no perf entry throws
            // JSONException and the method returns through the catch without sending anything.
            int performance = playerInfo.getInt("perf" + gi.category);

            if (application.token == null || application.token.length() <= 0) {
                return;
            }

            final JSONObject msg = new JSONObject();
            msg.put("token", application.token);
            msg.put("performance", performance);

            if (gi.gameType == GameInfo.GAME_SOLO) {

                // Solo games send the player's own identity and score from player info, with the
                // date set to the current time in milliseconds as text.
                JSONObject gamePart = new JSONObject();
                gamePart.put("version", 2);
                gamePart.put("gameType", gi.gameType);
                gamePart.put("category", gi.category);
                gamePart.put("questions", questionsA2J(gi.questions));
                gamePart.put("userId", playerInfo.optString("userId", ""));
                gamePart.put("fbid", playerInfo.optString("fbid", ""));
                gamePart.put("name", playerInfo.optString("name", ""));
                gamePart.put("gender", playerInfo.optString("gender", ""));
                gamePart.put("answers", answersA2J(gi.playerAnswers));
                gamePart.put("score", playerInfo.get("score"));
                long unixtime = System.currentTimeMillis();
                String unixString = Long.valueOf(unixtime).toString();
                gamePart.put("date", unixString);
                msg.put("game", gamePart);

            } else if (gi.gameType == GameInfo.GAME_RANDOM) {

                // The game part keeps the opponent's data as received, including the original
                // score and date.
                JSONObject gamePart = new JSONObject();
                gamePart.put("version", 2);
                gamePart.put("gameType", gi.gameType);
                gamePart.put("category", gi.category);
                gamePart.put("questions", questionsA2J(gi.questions));
                gamePart.put("userId", gi.opponentUserId);
                gamePart.put("fbid", gi.opponentFbid);
                gamePart.put("name", gi.opponentFullName);
                gamePart.put("gender", gi.opponentGender);
                gamePart.put("answers", answersA2J(gi.playerAnswers));
                gamePart.put("score", gi.opponentOriginalScore);
                gamePart.put("date", gi.opponentDate);
                msg.put("game", gamePart);

                // result stays empty when the value is positive; zero becomes draw and a negative
                // value becomes lost.
                String result = "";
                if (gi.result == 0) {
                    result = "draw";
                } else if (gi.result < 0) {
                    result = "lost";
                }

                JSONObject responsePart = new JSONObject();
                responsePart.put("result", result);
                responsePart.put("userId", playerInfo.optString("userId", ""));
                responsePart.put("fbid", playerInfo.optString("fbid", ""));
                responsePart.put("name", playerInfo.optString("name", ""));
                responsePart.put("gender", playerInfo.optString("gender", ""));
                responsePart.put("answers", answersA2J(gi.playerAnswers));
                responsePart.put("score", playerInfo.get("score"));
                long unixtime = System.currentTimeMillis();
                String unixString = Long.valueOf(unixtime).toString();
                responsePart.put("date", unixString);
                msg.put("response", responsePart);

            } else if (gi.gameType == GameInfo.GAME_CHALLENGE) {

                JSONObject gamePart = new JSONObject();
                gamePart.put("version", 2);
                gamePart.put("gameType", gi.gameType);
                gamePart.put("category", gi.category);
                gamePart.put("questions", questionsA2J(gi.questions));
                gamePart.put("userId", playerInfo.optString("userId", ""));
                gamePart.put("fbid", playerInfo.optString("fbid", ""));
                gamePart.put("name", playerInfo.optString("name", ""));
                gamePart.put("gender", playerInfo.optString("gender", ""));
                gamePart.put("answers", answersA2J(gi.playerAnswers));
                gamePart.put("score", playerInfo.get("score"));
                long unixtime = System.currentTimeMillis();
                String unixString = Long.valueOf(unixtime).toString();
                gamePart.put("date", unixString);
                msg.put("game", gamePart);

                // A challenge carries the opponent's Facebook id and name at the top level of the
                // message.
                msg.put("opFbid", gi.opponentFbid);
                msg.put("opName", gi.opponentFullName);

            } else if (gi.gameType == GameInfo.GAME_RESPONSE) {

                // Response games build the same two parts as random games and also name the
                // challenge being answered.
                JSONObject gamePart = new JSONObject();
                gamePart.put("version", 2);
                gamePart.put("gameType", gi.gameType);
                gamePart.put("category", gi.category);
                gamePart.put("questions", questionsA2J(gi.questions));
                gamePart.put("userId", gi.opponentUserId);
                gamePart.put("fbid", gi.opponentFbid);
                gamePart.put("name", gi.opponentFullName);
                gamePart.put("gender", gi.opponentGender);
                gamePart.put("answers", answersA2J(gi.playerAnswers));
                gamePart.put("score", gi.opponentOriginalScore);
                gamePart.put("date", gi.opponentDate);
                msg.put("game", gamePart);

                // Maps result the same way as for random games.
                String result = "";
                if (gi.result == 0) {
                    result = "draw";
                } else if (gi.result < 0) {
                    result = "lost";
                }

                JSONObject responsePart = new JSONObject();
                responsePart.put("result", result);
                responsePart.put("userId", playerInfo.optString("userId", ""));
                responsePart.put("fbid", playerInfo.optString("fbid", ""));
                responsePart.put("name", playerInfo.optString("name", ""));
                responsePart.put("gender", playerInfo.optString("gender", ""));
                responsePart.put("answers", answersA2J(gi.playerAnswers));
                responsePart.put("score", playerInfo.get("score"));
                long unixtime = System.currentTimeMillis();
                String unixString = Long.valueOf(unixtime).toString();
                responsePart.put("date", unixString);
                msg.put("response", responsePart);

                // Identifies which challenge this game answers.
                msg.put("challengeId", gi.challengeId);
            }

            // msg is final and captured by the task, so a failed send can store exactly this
            // message.
            final String stringMsg = msg.toString();
            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                protected String doInBackground(Void... params) {
                    String response = Util.post(Constants.SERVER_URL + "/api/v1/save_game", stringMsg);
                    // Util.post gives null when the connection could not be set up; an empty answer
                    // then fails to parse below and the game is kept for later, as on a fail answer.
                    return response != null ? response : "";
                }

                // Runs on the main thread. A non-success status or a reply that does not parse
                // stores the message for later, but only when the game type value is 2 or 3; other
                // types are dropped. An unauthorized status both clears the token and, for those
                // two types, queues the message.
                protected void onPostExecute(String jsonStr) {
                    try {
                        JSONObject result = new JSONObject(jsonStr);
                        String status = result.optString("status");
                        if ("unauthorized".equals(status)) {
                            DB.resetToken(application, context);
                        }

                        if (!"success".equals(status)) {
                            // This relies on gameType matching one of the four branches above,
                            // because optJSONObject("game") is dereferenced directly.
                            if (msg.optJSONObject("game").optInt("gameType") == 3 || msg.optJSONObject("game").optInt("gameType") == 2) {
                                saveGameForLater(context, msg);
                            }
                        }
                    } catch (JSONException e) {
                        if (msg.optJSONObject("game").optInt("gameType") == 3 || msg.optJSONObject("game").optInt("gameType") == 2) {
                            saveGameForLater(context, msg);
                        }
                    }
                }
            };
            task.execute();

        } catch (JSONException e) {
            stackTraceToString(e);
        }
    }

    /**
     * Adds a message text to the pending set. The stored set is copied because a set returned by
     * getStringSet must not be modified. An identical text already present is not added again, and
     * then nothing is written. checkDataUpdates sends entries again, at most two per call.
     */
    public static void saveGameForLater(Context context, JSONObject pMsg) {
        SharedPreferences sharedPref = context.getSharedPreferences(DB.PREF, Context.MODE_PRIVATE);
        Set<String> prevChallengesPendingSending = sharedPref.getStringSet(CHALLENGES_PENDING_SENDING, new HashSet<String>());
        Set<String> challengesPendingSending = new HashSet<String>();
        for (String pending : prevChallengesPendingSending) {
            challengesPendingSending.add(pending);
        }

        // The whole message text serves as the identity of an entry.
        String pending = pMsg.toString();
        if (!challengesPendingSending.contains(pending)) {
            challengesPendingSending.add(pending);

            synchronized (preferencesLock) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putStringSet(CHALLENGES_PENDING_SENDING, challengesPendingSending);
                editor.apply();
            }
        }
    }

    /**
     * Converts the player's answer maps, whose values are strings, to JSON, with answer and score
     * as integers and time as a float, keeping list order. Example: answer "3", score "120", time
     * "4.5" becomes answer 3, score 120, time 4.5. A missing or non-numeric value throws
     * NumberFormatException, which is not a JSONException, so it leaves this method.
     */
    public static JSONArray answersA2J(ArrayList<Map<String, String>> answers) {
        JSONArray answersArray = new JSONArray();
        try {
            for (Map<String, String> ansMap : answers) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("answer", Integer.parseInt(ansMap.get("answer")));
                jsonObj.put("score", Integer.parseInt(ansMap.get("score")));
                jsonObj.put("time", Float.parseFloat(ansMap.get("time")));
                answersArray.put(jsonObj);
            }
        } catch (JSONException e) {
            stackTraceToString(e);
        }
        return answersArray;
    }

    /**
     * Turns the maps built by getQuestions back into JSON objects with the same keys, copying the
     * answers and tags lists into JSON arrays. The casts require both entries to be ArrayLists. A
     * map without them throws NullPointerException, which this catch does not cover.
     */
    public static JSONArray questionsA2J(ArrayList<Map> questions) {
        JSONArray questionsArray = new JSONArray();

        try {
            for (Map ansMap : questions) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("version", ansMap.get("version"));
                jsonObj.put("", ansMap.get(""));
                JSONArray answers = new JSONArray();
                // getQuestions stores answers as the shuffled key list in an ArrayList, which
                // matches this cast.
                ArrayList l = (ArrayList) ansMap.get("answers");
                for (int i = 0; i < l.size(); i++) {
                    answers.put(l.get(i));
                }
                jsonObj.put("answers", answers);
                jsonObj.put("question", ansMap.get("question"));
                jsonObj.put("answer1", ansMap.get("answer1"));
                jsonObj.put("answer2", ansMap.get("answer2"));
                jsonObj.put("answer3", ansMap.get("answer3"));
                jsonObj.put("answer4", ansMap.get("answer4"));
                jsonObj.put("correct", ansMap.get("correct"));
                jsonObj.put("image", ansMap.get("image"));
                JSONArray tags = new JSONArray();
                ArrayList lTags = (ArrayList) ansMap.get("tags");
                for (int i = 0; i < lTags.size(); i++) {
                    tags.put(lTags.get(i));
                }
                jsonObj.put("tags", tags);
                questionsArray.put(jsonObj);
            }
        } catch (JSONException e) {
            stackTraceToString(e);
        }
        return questionsArray;
    }

    /**
     * Reads the local versions of questions, videos, enigma data and terms, asks data_version for
     * the server's versions, and starts a download for each newer one. Questions, videos and
     * enigma data are fetched only with a login token; terms are fetched regardless. Separately,
     * it retries up to two queued game messages. Both network steps run asynchronously, and the
     * method returns at once.
     */
    public static void checkDataUpdates(Context context, AndroidApplication application) {
        final Context ctx = context;
        final AndroidApplication app = application;

        SharedPreferences sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);

        JSONObject questions = new JSONObject();
        JSONObject videos = new JSONObject();
        JSONObject enigma = new JSONObject();

        // If questions.json or videos.json cannot be read, the catch leaves the objects empty.
        // Their version then counts as 0, so any positive server version triggers a download. A
        // missing enigma.json likewise means version 0, and other enigma errors keep the empty
        // object.
        try {
            InputStream jsonIS = context.openFileInput("questions.json");
            int size = jsonIS.available();
            byte[] buffer = new byte[size];
            jsonIS.read(buffer);
            String strJson = new String(buffer, "UTF-8");
            jsonIS.close();
            questions = new JSONObject(strJson);

            InputStream videosIS = context.openFileInput("videos.json");
            int size2 = videosIS.available();
            byte[] buffer2 = new byte[size2];
            videosIS.read(buffer2);
            String strJson2 = new String(buffer2, "UTF-8");
            videosIS.close();
            videos = new JSONObject(strJson2);

            try {
                InputStream enigmaIS = context.openFileInput("enigma.json");
                int size3 = enigmaIS.available();
                byte[] buffer3 = new byte[size3];
                enigmaIS.read(buffer3);
                String strJson3 = new String(buffer3, "UTF-8");
                enigmaIS.close();
                enigma = new JSONObject(strJson3);
            } catch (FileNotFoundException fe) {
                enigma = new JSONObject();
            } catch (Exception e) {

            }

        } catch (Exception e) {
            // continue with whatever could be read
        }

        if (videos == null || questions == null) {
            return;
        }

        int localQuestionVersion = questions.optInt("version", 0);
        int localVideoVersion = videos.optInt("version", 0);
        int localEnigmaVersion = enigma.optInt("version", 0);
        // Terms default to version 1, matching the version recorded when the bundled terms are
        // installed.
        int localTermsVersion = sharedPref.getInt(TERMS_VERSION, 1);

        String query = "";
        if (application.token != null && application.token.length() > 0) {
            query = "?token=" + application.token;

            // add the facebook access token to the query
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null) {
                query += "&fbat=" + accessToken.getToken();
            }
        }

        // Non-zero exactly when a login token was added to the query; it serves below as the
        // logged-in test.
        final int loggedIn = query.length();

        String url = Constants.SERVER_URL + "/api/v1/data_version" + query;

        final int finalQuestionVersion = localQuestionVersion;
        final int finalVideoVersion = localVideoVersion;
        final int finalEnigmaVersion = localEnigmaVersion;
        final int finalTermsVersion = localTermsVersion;

        final SharedPreferences finPref = sharedPref;

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url,
            new Response.Listener<JSONObject>() {
            // Volley calls this on the main thread. The sponsor flag is applied to memory and
            // preferences first, the challenge count goes to updateNotifications, and then each
            // file whose server version exceeds the local one is fetched. Missing version fields
            // read as 0 and trigger nothing.
            @Override
            public void onResponse(JSONObject response) {

                String status = response.optString("status");

                if (status.equals("success")) {

                    boolean enableSponsorBonus = response.optBoolean("enable_sponsor_bonus", false);
                    app.enableSponsorBonus = enableSponsorBonus;
                    synchronized (preferencesLock) {
                        SharedPreferences.Editor editor = finPref.edit();
                        editor.putBoolean("enableSponsorBonus", enableSponsorBonus);
                        editor.apply();
                    }

                    // challenges defaults to 0, so a reply without it clears a stored non-zero
                    // badge count.
                    final int challenges = response.optInt("challenges");
                    int r_questions_version = response.optInt("questions_version");
                    int r_videos_version = response.optInt("videos_version");
                    int r_enigma_version = response.optInt("enigma_version");
                    int r_terms_version = response.optInt("terms_version");

                    // update whatever has a newer remote version
                    updateNotifications(challenges, ctx);
                    if (loggedIn > 0 && r_questions_version > finalQuestionVersion) {
                        updateQuestions(response.optString("questions_url"), ctx, app);
                    }

                    if (loggedIn > 0 && r_videos_version > finalVideoVersion) {
                        updateVideos(response.optString("videos_url"), ctx, app);
                    }

                    if (loggedIn > 0 && r_enigma_version > finalEnigmaVersion) {
                        updateEnigmaFile(response.optString("enigma_url"), ctx, app);
                    }

                    // Terms do not need a login, so they update even for a signed-out user.
                    if (r_terms_version > finalTermsVersion) {
                        updateTerms(response.optString("terms_url"), ctx, app);
                    }
                }
            }
        }, new Response.ErrorListener() {
            // Network and parse errors are ignored; the next call asks again.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        // Caching is off, so every check reaches the server instead of reusing an earlier answer.
        jsObjRequest.setShouldCache(false);
        mQueue.add(jsObjRequest);

        // try to resend games that could not be delivered
        Set<String> prevChallengesPendingSending = sharedPref.getStringSet(CHALLENGES_PENDING_SENDING, new HashSet<String>());
        // Takes a snapshot of the pending messages into an array. HashSet order is unspecified, so
        // which two are retried on a given call is not fixed.
        final Set<String> challengesPendingSending = new HashSet<String>();
        for (String pending : prevChallengesPendingSending) {
            challengesPendingSending.add(pending);
        }
        final String strPendings[] = new String[challengesPendingSending.size()];
        int index = 0;
        for (String msg : challengesPendingSending) {
            strPendings[index] = msg;
            index++;
        }

        // At most two uploads start per call; the remaining entries wait for later calls.
        for (int k = 0; k < Math.min(strPendings.length, 2); k++) {
            final String msg = strPendings[k];

            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                protected String doInBackground(Void... params) {
                    String response = Util.post(Constants.SERVER_URL + "/api/v1/save_game", msg);
                    // Util.post gives null when the connection could not be set up; an empty answer
                    // then fails to parse below and the game stays pending, as on a fail answer.
                    return response != null ? response : "";
                }

                // On success the set is read again at that moment, so entries added since the
                // snapshot are kept, and only this exact message is removed. Failures and replies
                // that do not parse leave the message pending.
                protected void onPostExecute(String jsonStr) {
                    try {
                        JSONObject result = new JSONObject(jsonStr);
                        String status = result.optString("status");
                        if ("success".equals(status)) {
                            SharedPreferences sharedPref = ctx.getSharedPreferences(DB.PREF, Context.MODE_PRIVATE);
                            Set<String> prevChallengesPendingSending = sharedPref.getStringSet(CHALLENGES_PENDING_SENDING, new HashSet<String>());
                            Set<String> challengesPendingSending = new HashSet<String>();
                            for (String pending : prevChallengesPendingSending) {
                                challengesPendingSending.add(pending);
                            }
                            challengesPendingSending.remove(msg);
                            synchronized (preferencesLock) {
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putStringSet(CHALLENGES_PENDING_SENDING, challengesPendingSending);
                                editor.apply();
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            };
            task.execute();
        }
    }

    /**
     * Stores the challenge count under badge and posts a ChallengeEvent on the default EventBus
     * only when the count differs from the stored one. Repeated checks with the same number post
     * nothing.
     */
    public static void updateNotifications(final int newNumber, Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(DB.PREF, Context.MODE_PRIVATE);
        int currentNumber = sharedPref.getInt("badge", 0);
        if (currentNumber != newNumber) {
            synchronized (preferencesLock) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("badge", newNumber);
                editor.apply();
            }
            // The event is posted on the calling thread, which is the main thread when called from
            // the data_version response.
            EventBus.getDefault().post(new ChallengeEvent(newNumber));
        }
    }

    /**
     * Fetches a new question file from where and downloads any images it names into images.
     * questions.json is replaced only if every needed image arrived. If one download fails, the
     * loop stops, the files fetched so far stay, and the old questions.json remains; its lower
     * version makes the next checkDataUpdates try again. Afterwards the tag index is rebuilt from
     * whatever questions.json now holds.
     */
    private static void updateQuestions(final String where, final Context context, final AndroidApplication app) {
        final String filesDir = context.getFilesDir().getAbsolutePath();

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, where,
            new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                final JSONObject fResponse = response;
                final JSONArray fQuestions = response.optJSONArray("questions");
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    protected Void doInBackground(Void... params) {
                        boolean dataIntegrity = true;

                        // An entry needs both a URL and an image name. Names that resolve outside
                        // images, and images already on disk, are skipped, so a retry fetches only
                        // what is missing.
                        for (int i = 0; i < fQuestions.length(); i++) {
                            JSONObject q = (JSONObject) fQuestions.opt(i);
                            String url = q.optString("", "");
                            String imgName = q.optString("", "");
                            if (url.length() <= 0 || imgName.length() <= 0) {
                                continue;
                            }

                            File imageFile = new File(filesDir + "/images/" + imgName);
                            File imageFileTmp = new File(filesDir + "/images/" + imgName + ".tmp");
                            if (!isInImagesDir(filesDir, imageFile) || !isInImagesDir(filesDir, imageFileTmp)) {
                                continue;
                            }
                            if (imageFile.exists()) {
                                continue;
                            }

                            // Both streams are closed also when the download fails.
                            try (InputStream in = new URL(url).openStream();
                                 FileOutputStream fos = new FileOutputStream(imageFileTmp)) {
                                byte[] buffer = new byte[1024];
                                int byteCount = 0;
                                while ((byteCount = in.read(buffer)) > 0)
                                    fos.write(buffer, 0, byteCount);
                                fos.close();
                                in.close();
                                // The download goes to a .tmp file that is renamed only after the
                                // whole stream is written, so an interrupted download never leaves
                                // a partial image under the real name.
                                imageFileTmp.renameTo(imageFile);

                            } catch (Exception e) {
                                stackTraceToString(e);
                                dataIntegrity = false;
                                break;
                            }
                        }

                        // The response is written as received, so the stored file keeps the
                        // server's version field that checkDataUpdates compares next time.
                        if (dataIntegrity) {
                            try {
                                FileWriter file = new FileWriter(filesDir + "/questions.json");
                                file.write(fResponse.toString());
                                file.close();
                            } catch (IOException e) {
                                stackTraceToString(e);
                            }
                        }
                        return null;
                    }

                    // Runs on the main thread after the background work and rebuilds tags whether
                    // or not the file was replaced. On a parse error, app.tags keeps its old map.
                    protected void onPostExecute(Void v) {
                        HashMap<String, HashSet<String>> tags = new HashMap<String, HashSet<String>>();

                        try {
                            InputStream jsonIS = context.openFileInput("questions.json");
                            int size = jsonIS.available();
                            byte[] buffer = new byte[size];
                            jsonIS.read(buffer);
                            String strJson = new String(buffer, "UTF-8");
                            jsonIS.close();

                            JSONObject globalobj = new JSONObject(strJson);
                            JSONArray questions = globalobj.getJSONArray("questions");

                            for (int i = 0; i < questions.length(); i++) {
                                JSONObject question = questions.getJSONObject(i);
                                String questionId = question.getString("");
                                JSONArray curTags = question.getJSONArray("");
                                for (int j = 0; j < curTags.length(); j++) {
                                    String tag = curTags.getString(j);
                                    if (!tags.containsKey(questionId)) {
                                        tags.put(questionId, new HashSet<String>());
                                    }
                                    tags.get(questionId).add(tag);
                                }
                            }
                            app.tags = tags;
                        } catch (Exception e) {
                            stackTraceToString(e);
                        }
                    }
                };
                task.execute();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        jsObjRequest.setShouldCache(false);
        mQueue.add(jsObjRequest);
    }

    /**
     * Writes the fetched video list to videos.json as received, on the main thread where Volley
     * delivers the response. Its version field is what the next check compares.
     */
    private static void updateVideos(final String where, final Context context, final AndroidApplication app) {
        final String filesDir = context.getFilesDir().getAbsolutePath();

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, where,
            new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    FileWriter file = new FileWriter(filesDir + "/videos.json");
                    file.write(response.toString());
                    file.close();
                } catch (IOException e) {
                    stackTraceToString(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        jsObjRequest.setShouldCache(false);
        mQueue.add(jsObjRequest);
    }

    /**
     * True when the installed terms are newer than the version recorded in player info, which
     * defaults to 1. Example: a terms file at 3 and a player at 2 gives true; both at 1, as on a
     * fresh install, gives false.
     */
    public static boolean checkForTerms(AndroidApplication application) {
        int playerTermsVersion = application.playerInfo.optInt("", 1);
        SharedPreferences sharedPref = application.getSharedPreferences(DB.PREF, Context.MODE_PRIVATE);
        int fileVersion = sharedPref.getInt(DB.TERMS_VERSION, 1);
        return fileVersion > playerTermsVersion;
    }

    /**
     * Builds terms.html from the bundled empty_terms.html template by replacing the TITLE and TEXT
     * placeholders, with CRLF pairs removed from the text. It then records the version and posts a
     * TermsEvent. The version is stored only after the file is written, so a failed write leaves
     * the old version, and the next check downloads again. A reply without a version field stores
     * 0.
     */
    private static void updateTerms(final String where, final Context context, final AndroidApplication app) {
        final String filesDir = context.getFilesDir().getAbsolutePath();

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, where,
            new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                final int termsVersion = response.optInt("version", 0);
                final String title = response.optString("title", "");
                final String text = response.optString("text", "");

                AssetManager assets = context.getAssets();
                try {
                    InputStream jsonIS = assets.open("html/empty_terms.html");
                    int size = jsonIS.available();
                    byte[] buffer = new byte[size];
                    IOUtils.readFully(jsonIS, buffer);
                    String html = new String(buffer, "UTF-8");
                    jsonIS.close();

                    html = html.replace("{{ TITLE }}", title);
                    html = html.replace("{{ TEXT }}", text.replace("\r\n", ""));

                    FileWriter file = new FileWriter(filesDir + "/terms.html");
                    file.write(html);
                    file.close();

                    SharedPreferences sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
                    synchronized (preferencesLock) {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putInt(TERMS_VERSION, termsVersion);
                        editor.apply();
                    }
                    // Posted after the version is applied, so subscribers reading TERMS_VERSION
                    // see the new value.
                    EventBus.getDefault().post(new TermsEvent());
                } catch (IOException e) {
                    stackTraceToString(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        jsObjRequest.setShouldCache(false);
        mQueue.add(jsObjRequest);
    }

    /**
     * Picks the scheduled entries that are active now and returns them together with a splash id.
     * It gathers the enigma- keys present in player info, then walks the schedule in order.
     * Entries whose first integer field is not 1 are skipped, as are those the player has marked
     * played or holds with an empty state. The result object holds splashId and the list of found
     * entries.
     */
    public static JSONObject checkForEnigma(AndroidApplication application) {
        Set<String> ids = new HashSet<String>();
        Iterator<String> playerInfoIt = application.playerInfo.keys();
        while (playerInfoIt.hasNext()) {
            String next = playerInfoIt.next();
            if (next.startsWith("enigma-")) {
                ids.add(next);
            }
        }

        // Schedule times are compared in seconds, which is why the millisecond clock is divided by
        // 1000.
        long currentTime = System.currentTimeMillis() / 1000;

        JSONArray foundEnigmas = new JSONArray();
        long splashStart = currentTime;
        int splashId = 0;

        if (application.enigmaSchedule != null) {
            Set<String> includedIds = new HashSet<String>();

            for (int i = 0; i < application.enigmaSchedule.length(); i++) {
                // A malformed entry is skipped without stopping the scan.
                try {
                    JSONObject enigmaTest = application.enigmaSchedule.getJSONObject(i);
                    if (enigmaTest.optInt("") != 1) {
                        continue;
                    }
                    int id = enigmaTest.optInt("");
                    long enigmaStart = enigmaTest.optInt("");
                    long enigmaEnd = enigmaTest.optInt("");

                    String enigmaStr = "enigma-" + id;
                    if (ids.contains(enigmaStr)) {
                        String enigmaState = application.playerInfo.optString(enigmaStr);
                        if (enigmaState.equals("played")) {
                            continue;
                        }
                        if (enigmaState.equals("")) {
                            continue;
                        }
                    }

                    // An entry counts when its start lies strictly before now and its end strictly
                    // after. includedIds holds the values of a further field already listed, so
                    // only the first active entry per value is returned.
                    if (enigmaStart < currentTime && enigmaEnd > currentTime && !includedIds.contains(enigmaTest.optString(""))) {
                        // The splash goes to the earliest-starting active entry that has no state
                        // in player info, and splashId stays 0 when every active entry already has
                        // one. Example: active entries starting at 50 and 100, neither seen, give
                        // the one at 50. If that one is already shown, it is still listed, but the
                        // one at 100 becomes the splash.
                        if (!ids.contains(enigmaStr) && enigmaStart < splashStart) {
                            splashStart = enigmaStart;
                            splashId = id;
                        }
                        foundEnigmas.put(enigmaTest);
                        includedIds.add(enigmaTest.optString(""));
                    }
                } catch (JSONException e) { }
            }
        }

        JSONObject resultObj = new JSONObject();
        try {
            resultObj.put("splashId", splashId);
            resultObj.put("enigmas", foundEnigmas);
        } catch (JSONException e) {
        }

        return resultObj;
    }

    /**
     * Index tables into frkey; the derived strings walk them from the last element to the first.
     */
    private static int[] charOrderA = {
    };

    private static int[] charOrderB = {
    };

    /**
     * Turns a version number into a key. It derives a fixed string from charOrderA and frkey,
     * taking each character minus 96 in reverse table order, then forms the version, an underscore
     * and that string. It returns the digest of those bytes under an algorithm named at run time.
     * Example: version 7 gives the input 7_ followed by the derived string, so a new version
     * yields a different key.
     */
    private static byte[] padInteger(int unencr) {
        char[] frkey = {
        };
        String token = "";
        for (int i = charOrderA.length - 1; i >= 0; i--) {
            token += (char) (frkey[charOrderA[i]] - 96);
        }

        String data = "" + unencr + "_" + token;
        MessageDigest aesDigest = null;
        try {
            aesDigest = MessageDigest.getInstance(new Object() {
                int t;

                @Override
                public String toString() {
                    byte[] bs = new byte[6];
                    t = -1692543791;
                    bs[0] = (byte) (t >>> 6);
                    t = -2056109425;
                    bs[1] = (byte) (t >>> 11);
                    t = 674431793;
                    bs[2] = (byte) (t >>> 21);
                    t = -511290662;
                    bs[3] = (byte) (t >>> 13);
                    t = 288716346;
                    bs[4] = (byte) (t >>> 16);
                    t = -741024999;
                    bs[5] = (byte) (t >>> 10);
                    return new String(bs);
                }
            }.toString());
        } catch (NoSuchAlgorithmException e) {
            stackTraceToString(e);
        }
        aesDigest.reset();
        return aesDigest.digest(data.getBytes());
    }

    /**
     * Decrypts all with key sec rather than joining arrays. The first block-size bytes of all are
     * the IV and the rest is the cipher text. The cipher, key spec and IV spec are built by
     * reflection from names computed at run time, and init receives mode 2, the value of
     * Cipher.DECRYPT_MODE. Example: with block size b and n input bytes, bytes 0 to b-1 become the
     * IV and n-b bytes are decrypted. Any failure, such as a wrong key or too short an input,
     * returns null.
     */
    private static byte[] concatenate(byte[] sec, byte[] all) {
        byte[] result;
        try {
            Cipher cipher = (Cipher) Class.forName(new Object() {
                int t;

                @Override
                public String toString() {
                    byte[] bs = new byte[19];
                    t = -187320653;
                    bs[0] = (byte) (t >>> 17);
                    t = -108719570;
                    bs[1] = (byte) (t >>> 18);
                    t = 1991192700;
                    bs[2] = (byte) (t >>> 24);
                    t = 178768951;
                    bs[3] = (byte) (t >>> 5);
                    t = 197643339;
                    bs[4] = (byte) (t >>> 19);
                    t = 1951111026;
                    bs[5] = (byte) (t >>> 7);
                    t = 652370877;
                    bs[6] = (byte) (t >>> 8);
                    t = 406267291;
                    bs[7] = (byte) (t >>> 12);
                    t = -731691119;
                    bs[8] = (byte) (t >>> 4);
                    t = -1938671597;
                    bs[9] = (byte) (t >>> 7);
                    t = -2069439226;
                    bs[10] = (byte) (t >>> 6);
                    t = 1271909883;
                    bs[11] = (byte) (t >>> 5);
                    t = -2068075819;
                    bs[12] = (byte) (t >>> 18);
                    t = 1134682718;
                    bs[13] = (byte) (t >>> 24);
                    t = 186838330;
                    bs[14] = (byte) (t >>> 5);
                    t = 1430378720;
                    bs[15] = (byte) (t >>> 1);
                    t = -1335342678;
                    bs[16] = (byte) (t >>> 16);
                    t = -1223906268;
                    bs[17] = (byte) (t >>> 13);
                    t = -1425914992;
                    bs[18] = (byte) (t >>> 3);
                    return new String(bs);
                }
            }.toString()).getMethod(new Object() {
                int t;

                @Override
                public String toString() {
                    byte[] bs = new byte[11];
                    t = 1302085184;
                    bs[0] = (byte) (t >>> 18);
                    t = 1180060104;
                    bs[1] = (byte) (t >>> 20);
                    t = 463383457;
                    bs[2] = (byte) (t >>> 3);
                    t = -785414873;
                    bs[3] = (byte) (t >>> 2);
                    t = -1610369303;
                    bs[4] = (byte) (t >>> 4);
                    t = -2065176053;
                    bs[5] = (byte) (t >>> 17);
                    t = -1904066643;
                    bs[6] = (byte) (t >>> 21);
                    t = 360198345;
                    bs[7] = (byte) (t >>> 7);
                    t = -239404101;
                    bs[8] = (byte) (t >>> 18);
                    t = -715281308;
                    bs[9] = (byte) (t >>> 5);
                    t = -1739167339;
                    bs[10] = (byte) (t >>> 2);
                    return new String(bs);
                }
            }.toString(), String.class).invoke(null, new Object() {
                int t;

                @Override
                public String toString() {
                    byte[] bs = new byte[20];
                    t = 1748675643;
                    bs[0] = (byte) (t >>> 21);
                    t = -1861041526;
                    bs[1] = (byte) (t >>> 1);
                    t = 1972004995;
                    bs[2] = (byte) (t >>> 13);
                    t = -355365927;
                    bs[3] = (byte) (t >>> 6);
                    t = -1725673258;
                    bs[4] = (byte) (t >>> 6);
                    t = -546815539;
                    bs[5] = (byte) (t >>> 13);
                    t = -582777292;
                    bs[6] = (byte) (t >>> 16);
                    t = 945275258;
                    bs[7] = (byte) (t >>> 3);
                    t = -989815657;
                    bs[8] = (byte) (t >>> 20);
                    t = -684812484;
                    bs[9] = (byte) (t >>> 9);
                    t = -333309168;
                    bs[10] = (byte) (t >>> 11);
                    t = -380822045;
                    bs[11] = (byte) (t >>> 18);
                    t = 479020975;
                    bs[12] = (byte) (t >>> 14);
                    t = 1357799913;
                    bs[13] = (byte) (t >>> 24);
                    t = 192176552;
                    bs[14] = (byte) (t >>> 8);
                    t = 1984090236;
                    bs[15] = (byte) (t >>> 20);
                    t = 1715844674;
                    bs[16] = (byte) (t >>> 4);
                    t = 1852419032;
                    bs[17] = (byte) (t >>> 16);
                    t = -1683321678;
                    bs[18] = (byte) (t >>> 22);
                    t = -1248641521;
                    bs[19] = (byte) (t >>> 11);
                    return new String(bs);
                }
            }.toString());
            // The block size read from the cipher decides where the IV ends.
            int blockSize = (Integer) cipher.getClass().getMethod(new Object() {
                int t;

                @Override
                public String toString() {
                    byte[] bs = new byte[12];
                    t = 871957894;
                    bs[0] = (byte) (t >>> 23);
                    t = 1711127879;
                    bs[1] = (byte) (t >>> 24);
                    t = -1351432370;
                    bs[2] = (byte) (t >>> 4);
                    t = -589687529;
                    bs[3] = (byte) (t >>> 11);
                    t = -681356071;
                    bs[4] = (byte) (t >>> 1);
                    t = -926786623;
                    bs[5] = (byte) (t >>> 6);
                    t = 1125785882;
                    bs[6] = (byte) (t >>> 19);
                    t = 1558367612;
                    bs[7] = (byte) (t >>> 5);
                    t = 2070340912;
                    bs[8] = (byte) (t >>> 4);
                    t = 822086949;
                    bs[9] = (byte) (t >>> 5);
                    t = 1228241622;
                    bs[10] = (byte) (t >>> 8);
                    t = 281686241;
                    bs[11] = (byte) (t >>> 17);
                    return new String(bs);
                }
            }.toString()).invoke(cipher);

            byte[] iv1 = Arrays.copyOfRange(all, 0, blockSize);
            byte[] all1 = Arrays.copyOfRange(all, blockSize, all.length);

            SecretKeySpec mSpec = (SecretKeySpec) Class.forName(new Object() {
                int t;

                @Override
                public String toString() {
                    byte[] bs = new byte[31];
                    t = -527609079;
                    bs[0] = (byte) (t >>> 13);
                    t = -928737201;
                    bs[1] = (byte) (t >>> 6);
                    t = 1740315403;
                    bs[2] = (byte) (t >>> 15);
                    t = -451211911;
                    bs[3] = (byte) (t >>> 11);
                    t = 1009966466;
                    bs[4] = (byte) (t >>> 23);
                    t = -878703559;
                    bs[5] = (byte) (t >>> 22);
                    t = -1939494475;
                    bs[6] = (byte) (t >>> 21);
                    t = -611169030;
                    bs[7] = (byte) (t >>> 19);
                    t = 1864991698;
                    bs[8] = (byte) (t >>> 21);
                    t = 1191263865;
                    bs[9] = (byte) (t >>> 20);
                    t = -586948266;
                    bs[10] = (byte) (t >>> 22);
                    t = -478251252;
                    bs[11] = (byte) (t >>> 19);
                    t = -353102031;
                    bs[12] = (byte) (t >>> 7);
                    t = 142724582;
                    bs[13] = (byte) (t >>> 10);
                    t = 1746678056;
                    bs[14] = (byte) (t >>> 14);
                    t = 1985930393;
                    bs[15] = (byte) (t >>> 20);
                    t = 2033310717;
                    bs[16] = (byte) (t >>> 15);
                    t = -1986591525;
                    bs[17] = (byte) (t >>> 15);
                    t = 436889550;
                    bs[18] = (byte) (t >>> 13);
                    t = -1831155060;
                    bs[19] = (byte) (t >>> 9);
                    t = 1902207802;
                    bs[20] = (byte) (t >>> 8);
                    t = 605495799;
                    bs[21] = (byte) (t >>> 12);
                    t = 1708145450;
                    bs[22] = (byte) (t >>> 3);
                    t = -2011859880;
                    bs[23] = (byte) (t >>> 8);
                    t = 55249421;
                    bs[24] = (byte) (t >>> 16);
                    t = 1955802269;
                    bs[25] = (byte) (t >>> 11);
                    t = 232508420;
                    bs[26] = (byte) (t >>> 11);
                    t = -693506448;
                    bs[27] = (byte) (t >>> 15);
                    t = 1582854336;
                    bs[28] = (byte) (t >>> 8);
                    t = 1704077685;
                    bs[29] = (byte) (t >>> 24);
                    t = 415645769;
                    bs[30] = (byte) (t >>> 17);
                    return new String(bs);
                }
            }.toString()).getConstructor(byte[].class, String.class).newInstance(sec, new Object() {
                int t;

                @Override
                public String toString() {
                    byte[] bs = new byte[3];
                    t = 1915882224;
                    bs[0] = (byte) (t >>> 11);
                    t = 1103227432;
                    bs[1] = (byte) (t >>> 3);
                    t = -925850458;
                    bs[2] = (byte) (t >>> 1);
                    return new String(bs);
                }
            }.toString());

            IvParameterSpec iVector = (IvParameterSpec) Class.forName(new Object() {
                int t;

                @Override
                public String toString() {
                    byte[] bs = new byte[33];
                    t = -1498829833;
                    bs[0] = (byte) (t >>> 20);
                    t = -1829588838;
                    bs[1] = (byte) (t >>> 7);
                    t = -1261373598;
                    bs[2] = (byte) (t >>> 4);
                    t = -661868338;
                    bs[3] = (byte) (t >>> 7);
                    t = 197459143;
                    bs[4] = (byte) (t >>> 19);
                    t = 1382643490;
                    bs[5] = (byte) (t >>> 11);
                    t = 1130612532;
                    bs[6] = (byte) (t >>> 16);
                    t = -185026222;
                    bs[7] = (byte) (t >>> 7);
                    t = -2095580429;
                    bs[8] = (byte) (t >>> 1);
                    t = -315390851;
                    bs[9] = (byte) (t >>> 11);
                    t = 1563308585;
                    bs[10] = (byte) (t >>> 22);
                    t = -2086210848;
                    bs[11] = (byte) (t >>> 12);
                    t = -1512926473;
                    bs[12] = (byte) (t >>> 21);
                    t = -1177365561;
                    bs[13] = (byte) (t >>> 23);
                    t = 2035439360;
                    bs[14] = (byte) (t >>> 4);
                    t = -210250037;
                    bs[15] = (byte) (t >>> 1);
                    t = -773187341;
                    bs[16] = (byte) (t >>> 6);
                    t = 1261605232;
                    bs[17] = (byte) (t >>> 3);
                    t = 858748058;
                    bs[18] = (byte) (t >>> 4);
                    t = 371781097;
                    bs[19] = (byte) (t >>> 9);
                    t = 706168954;
                    bs[20] = (byte) (t >>> 21);
                    t = -345911843;
                    bs[21] = (byte) (t >>> 16);
                    t = 1752362348;
                    bs[22] = (byte) (t >>> 16);
                    t = 1314304142;
                    bs[23] = (byte) (t >>> 7);
                    t = -613127956;
                    bs[24] = (byte) (t >>> 22);
                    t = -609053785;
                    bs[25] = (byte) (t >>> 15);
                    t = -177942912;
                    bs[26] = (byte) (t >>> 5);
                    t = -207890849;
                    bs[27] = (byte) (t >>> 4);
                    t = -350444036;
                    bs[28] = (byte) (t >>> 14);
                    t = 1937708250;
                    bs[29] = (byte) (t >>> 6);
                    t = -1506447148;
                    bs[30] = (byte) (t >>> 8);
                    t = -1164522621;
                    bs[31] = (byte) (t >>> 9);
                    t = 415468850;
                    bs[32] = (byte) (t >>> 22);
                    return new String(bs);
                }
            }.toString()).getConstructor(byte[].class).newInstance(new Object[]{iv1});
            cipher.getClass().getMethod(new Object() {
                int t;

                @Override
                public String toString() {
                    byte[] bs = new byte[4];
                    t = -585473291;
                    bs[0] = (byte) (t >>> 14);
                    t = -1455990617;
                    bs[1] = (byte) (t >>> 15);
                    t = 1599752570;
                    bs[2] = (byte) (t >>> 14);
                    t = -1776747287;
                    bs[3] = (byte) (t >>> 1);
                    return new String(bs);
                }
            }.toString(), int.class, Key.class, AlgorithmParameterSpec.class).invoke(cipher, 2, mSpec, iVector);
            result = (byte[]) cipher.getClass().getMethod(new Object() {
                int t;

                @Override
                public String toString() {
                    byte[] bs = new byte[7];
                    t = 1692090097;
                    bs[0] = (byte) (t >>> 24);
                    t = -512803258;
                    bs[1] = (byte) (t >>> 16);
                    t = -584891722;
                    bs[2] = (byte) (t >>> 15);
                    t = 1168223544;
                    bs[3] = (byte) (t >>> 5);
                    t = 463303951;
                    bs[4] = (byte) (t >>> 22);
                    t = -1681514949;
                    bs[5] = (byte) (t >>> 12);
                    t = -1920573498;
                    bs[6] = (byte) (t >>> 21);
                    return new String(bs);
                }
            }.toString(), byte[].class).invoke(cipher, new Object[]{all1});
        } catch (Exception e) {
            stackTraceToString(e);
            result = null;
        }
        return result;
    }

    /**
     * Moves one enigma's state in player info to the value to and uploads it through
     * savePlayerInfo. With no stored state, the change is always made. From shown, only a move to
     * played is allowed. From played, a move to the empty state also adds a field of the enigma to
     * the score and appends a record through tr. Any other case changes nothing and sends nothing.
     * Example: shown to shown is refused.
     */
    public static void updateEnigma(Context context, AndroidApplication application, JSONObject enigma, String to) {
        String enigmaId = "enigma-" + enigma.optInt("");
        boolean update = true;

        String enigmaState = application.playerInfo.optString(enigmaId);
        // reference comparison: only the default returned for a missing key matches
        if (enigmaState != "") {
            if (enigmaState.equals("shown")) {
                if (!to.equals("played")) {
                    update = false;
                }
            } else if (enigmaState.equals("played") && to.equals("")) {
                int score = application.playerInfo.optInt("score");
                score += enigma.optInt("");
                try {
                    application.playerInfo.put("score", score);
                    // The score is put before tr runs, so a JSONException from put also skips the
                    // record.
                    tr(context, application, enigma.optInt(""));
                } catch (JSONException e) { }
            } else {
                update = false;
            }
        }

        if (update) {
            try {
                application.playerInfo.put(enigmaId, to);
            } catch (JSONException e) { }
            savePlayerInfo(context, application);
        }
    }

    /**
     * Fetches the enigma data with the login token and the app version name, decrypts the schedule
     * with padInteger and concatenate as initDatabase does, then downloads the schedule's images
     * in the background. enigma.json and app.enigmaSchedule are replaced only when no image
     * download failed, and only then is an EnigmaEvent posted. The response is stored as received,
     * still encrypted, so the next start decrypts it again.
     */
    private static void updateEnigmaFile(final String where, final Context context, final AndroidApplication app) {
        final String filesDir = context.getFilesDir().getAbsolutePath();
        final String token = app.token;

        // versionName stays empty if the package lookup fails, and the request still goes out.
        String versionName = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) { }

        // The version query parameter is and- followed by the version name.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, where + "?token=" + token + "&version=and-" + versionName,
            new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {

                byte[] jsonBytes = concatenate(padInteger(response.optInt("version")), Base64.decode(response.optString("schedule"), Base64.DEFAULT));
                JSONArray schedule = null;
                if (jsonBytes != null) {
                    try {
                        schedule = new JSONArray(new String(jsonBytes, "UTF-8"));
                    } catch (Exception e) {
                        schedule = null;
                    }
                }

                // A reply that fails to decrypt or parse is dropped without touching the stored
                // file.
                if (schedule == null) {
                    return;
                }

                final JSONArray fSchedule = schedule;
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    // Written in doInBackground and read in onPostExecute, which AsyncTask runs
                    // after doInBackground finishes.
                    private boolean downloadedAll = false;

                    protected Void doInBackground(Void... params) {
                        // Starts true, so a schedule with no missing images counts as complete.
                        // Each download sets it false before starting and true again after the
                        // rename. A failure breaks out of the loop with it still false, so one
                        // failed image blocks the whole update.
                        downloadedAll = true;

                        for (int i = 0; i < fSchedule.length(); i++) {
                            JSONObject enigma = (JSONObject) fSchedule.opt(i);
                            String url = enigma.optString("", "");
                            String imgName = enigma.optString("", "");
                            if (url.length() <= 0 || imgName.length() <= 0) {
                                continue;
                            }

                            File imageFile = new File(filesDir + "/images/" + imgName);
                            File imageFileTmp = new File(filesDir + "/images/" + imgName + ".tmp");
                            if (!isInImagesDir(filesDir, imageFile) || !isInImagesDir(filesDir, imageFileTmp)) {
                                continue;
                            }
                            if (imageFile.exists()) {
                                continue;
                            }

                            downloadedAll = false;
                            // Both streams are closed also when the download fails.
                            try (InputStream in = new URL(url).openStream();
                                 FileOutputStream fos = new FileOutputStream(imageFileTmp)) {
                                byte[] buffer = new byte[1024];
                                int byteCount = 0;
                                while ((byteCount = in.read(buffer)) > 0)
                                    fos.write(buffer, 0, byteCount);
                                fos.close();
                                in.close();
                                imageFileTmp.renameTo(imageFile);
                                downloadedAll = true;

                            } catch (Exception e) {
                                stackTraceToString(e);
                                break;
                            }
                        }

                        if (downloadedAll) {
                            try {
                                FileWriter file = new FileWriter(filesDir + "/enigma.json");
                                file.write(response.toString());
                                file.close();
                                // The schedule in memory is swapped only after the file write
                                // succeeds.
                                app.enigmaSchedule = fSchedule;
                            } catch (Exception e) {
                                stackTraceToString(e);
                            }
                        }
                        return null;
                    }

                    protected void onPostExecute(Void v) {
                        if (downloadedAll) {
                            EventBus.getDefault().post(new EnigmaEvent());
                        }
                    }
                };
                task.execute();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        jsObjRequest.setShouldCache(false);
        mQueue.add(jsObjRequest);
    }

    /**
     * Clears the login token in memory and in preferences, which turns off the logged-in paths in
     * saveGame and checkDataUpdates. Player info and pending games are kept.
     */
    public static void resetToken(AndroidApplication application, Context context) {
        application.token = "";
        SharedPreferences sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        synchronized (preferencesLock) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("token", application.token);
            editor.apply();
        }
    }

    /**
     * Clears the token, replaces player info with an empty object and saves it, so the saved
     * object then holds only the fresh lastModified. It logs out of Facebook, empties both
     * answered-id sets and removes one more preference under a run-time key. Badge stats and
     * pending games stay.
     */
    public static void logout(AndroidApplication application, Context context) {
        application.token = "";
        application.playerInfo = new JSONObject();
        DB.savePlayerInfoLocally(context, application);
        LoginManager.getInstance().logOut();

        SharedPreferences sharedPref = context.getSharedPreferences(DB.PREF, Context.MODE_PRIVATE);
        synchronized (preferencesLock) {
            SharedPreferences.Editor editor = sharedPref.edit();
            // Emptying these sets means the next solo round in getQuestions treats every question
            // as unanswered.
            editor.putStringSet("answeredIds", new HashSet<String>());
            editor.putStringSet("answeredIdsRepeated", new HashSet<String>());
            editor.remove(new Object() {
                int t;

                @Override
                public String toString() {
                    byte[] bs = new byte[30];
                    t = 1937313095;
                    bs[0] = (byte) (t >>> 10);
                    t = -2024401686;
                    bs[1] = (byte) (t >>> 6);
                    t = -1264049100;
                    bs[2] = (byte) (t >>> 4);
                    t = -191106110;
                    bs[3] = (byte) (t >>> 14);
                    t = 1865505629;
                    bs[4] = (byte) (t >>> 6);
                    t = -2018094319;
                    bs[5] = (byte) (t >>> 8);
                    t = -270114037;
                    bs[6] = (byte) (t >>> 8);
                    t = 1103330848;
                    bs[7] = (byte) (t >>> 11);
                    t = 1088701100;
                    bs[8] = (byte) (t >>> 17);
                    t = -505533268;
                    bs[9] = (byte) (t >>> 5);
                    t = -1293445470;
                    bs[10] = (byte) (t >>> 7);
                    t = -1859700484;
                    bs[11] = (byte) (t >>> 12);
                    t = -412981987;
                    bs[12] = (byte) (t >>> 8);
                    t = 2071092661;
                    bs[13] = (byte) (t >>> 16);
                    t = 1321265804;
                    bs[14] = (byte) (t >>> 21);
                    t = 1985068013;
                    bs[15] = (byte) (t >>> 20);
                    t = -393168560;
                    bs[16] = (byte) (t >>> 7);
                    t = 1723473085;
                    bs[17] = (byte) (t >>> 11);
                    t = 424730546;
                    bs[18] = (byte) (t >>> 9);
                    t = 506937243;
                    bs[19] = (byte) (t >>> 15);
                    t = -36598569;
                    bs[20] = (byte) (t >>> 5);
                    t = 379559591;
                    bs[21] = (byte) (t >>> 20);
                    t = 394585502;
                    bs[22] = (byte) (t >>> 2);
                    t = 1790420036;
                    bs[23] = (byte) (t >>> 19);
                    t = 724123129;
                    bs[24] = (byte) (t >>> 19);
                    t = -1995586670;
                    bs[25] = (byte) (t >>> 3);
                    t = 1805542938;
                    bs[26] = (byte) (t >>> 19);
                    t = -1689569223;
                    bs[27] = (byte) (t >>> 19);
                    t = -579993680;
                    bs[28] = (byte) (t >>> 13);
                    t = -1111773102;
                    bs[29] = (byte) (t >>> 18);
                    return new String(bs);
                }
            }.toString());
            editor.apply();
        }
    }

    /**
     * Encrypts data2 with key data1 under a new random IV and returns the IV followed by the
     * cipher output, the layout concatenate splits apart. The cipher, key spec and IV spec are
     * built by reflection from names computed at run time, and init receives mode 1, the value of
     * Cipher.ENCRYPT_MODE. Example: with block size b and a cipher output of m bytes, the result
     * has b plus m bytes. Any failure returns null.
     */
    public static byte[] merge(byte[] data1, byte[] data2) {
        byte[] result = null;
        try {
            Cipher cipher = (Cipher) Class.forName(new Object() {
                int t;

                @Override
                public String toString() {
                    byte[] bs = new byte[19];
                    t = -1957387905;
                    bs[0] = (byte) (t >>> 19);
                    t = 390269278;
                    bs[1] = (byte) (t >>> 11);
                    t = 1197546404;
                    bs[2] = (byte) (t >>> 20);
                    t = -712730756;
                    bs[3] = (byte) (t >>> 18);
                    t = -528979982;
                    bs[4] = (byte) (t >>> 16);
                    t = 158509612;
                    bs[5] = (byte) (t >>> 19);
                    t = -331992659;
                    bs[6] = (byte) (t >>> 7);
                    t = 1815320564;
                    bs[7] = (byte) (t >>> 11);
                    t = -1561128469;
                    bs[8] = (byte) (t >>> 17);
                    t = 1004845066;
                    bs[9] = (byte) (t >>> 7);
                    t = 1073493839;
                    bs[10] = (byte) (t >>> 4);
                    t = -1678258425;
                    bs[11] = (byte) (t >>> 22);
                    t = 1708204530;
                    bs[12] = (byte) (t >>> 21);
                    t = -573763621;
                    bs[13] = (byte) (t >>> 10);
                    t = -1474376391;
                    bs[14] = (byte) (t >>> 5);
                    t = 1886659585;
                    bs[15] = (byte) (t >>> 24);
                    t = -2060646429;
                    bs[16] = (byte) (t >>> 13);
                    t = 1707952114;
                    bs[17] = (byte) (t >>> 24);
                    t = 1485065810;
                    bs[18] = (byte) (t >>> 5);
                    return new String(bs);
                }
            }.toString()).getMethod(new Object() {
                int t;

                @Override
                public String toString() {
                    byte[] bs = new byte[11];
                    t = 1209433453;
                    bs[0] = (byte) (t >>> 12);
                    t = -648213463;
                    bs[1] = (byte) (t >>> 22);
                    t = 1641268361;
                    bs[2] = (byte) (t >>> 18);
                    t = -1559877322;
                    bs[3] = (byte) (t >>> 5);
                    t = -723707644;
                    bs[4] = (byte) (t >>> 17);
                    t = 823985383;
                    bs[5] = (byte) (t >>> 1);
                    t = 1954956272;
                    bs[6] = (byte) (t >>> 24);
                    t = 996220016;
                    bs[7] = (byte) (t >>> 16);
                    t = 769235202;
                    bs[8] = (byte) (t >>> 21);
                    t = 1804224058;
                    bs[9] = (byte) (t >>> 4);
                    t = 950209227;
                    bs[10] = (byte) (t >>> 1);
                    return new String(bs);
                }
            }.toString(), String.class).invoke(null, new Object() {
                int t;

                @Override
                public String toString() {
                    byte[] bs = new byte[20];
                    t = -811988987;
                    bs[0] = (byte) (t >>> 11);
                    t = 706912548;
                    bs[1] = (byte) (t >>> 15);
                    t = 2043172091;
                    bs[2] = (byte) (t >>> 6);
                    t = 1244030438;
                    bs[3] = (byte) (t >>> 5);
                    t = 473936142;
                    bs[4] = (byte) (t >>> 2);
                    t = 1648632178;
                    bs[5] = (byte) (t >>> 12);
                    t = 141544485;
                    bs[6] = (byte) (t >>> 21);
                    t = -1014603842;
                    bs[7] = (byte) (t >>> 9);
                    t = 338776263;
                    bs[8] = (byte) (t >>> 22);
                    t = 1267543836;
                    bs[9] = (byte) (t >>> 10);
                    t = -1467450855;
                    bs[10] = (byte) (t >>> 3);
                    t = 1416262623;
                    bs[11] = (byte) (t >>> 13);
                    t = -1696480923;
                    bs[12] = (byte) (t >>> 23);
                    t = -1977964418;
                    bs[13] = (byte) (t >>> 7);
                    t = 925930688;
                    bs[14] = (byte) (t >>> 15);
                    t = -653526120;
                    bs[15] = (byte) (t >>> 22);
                    t = -1584246877;
                    bs[16] = (byte) (t >>> 18);
                    t = -1556705224;
                    bs[17] = (byte) (t >>> 12);
                    t = 191941717;
                    bs[18] = (byte) (t >>> 19);
                    t = -1979291815;
                    bs[19] = (byte) (t >>> 8);
                    return new String(bs);
                }
            }.toString());
            int blockSize = ((Integer) cipher.getClass().getMethod(new Object() {
                int t;

                @Override
                public String toString() {
                    byte[] bs = new byte[12];
                    t = 871957894;
                    bs[0] = (byte) (t >>> 23);
                    t = 1711127879;
                    bs[1] = (byte) (t >>> 24);
                    t = -1351432370;
                    bs[2] = (byte) (t >>> 4);
                    t = -589687529;
                    bs[3] = (byte) (t >>> 11);
                    t = -681356071;
                    bs[4] = (byte) (t >>> 1);
                    t = -926786623;
                    bs[5] = (byte) (t >>> 6);
                    t = 1125785882;
                    bs[6] = (byte) (t >>> 19);
                    t = 1558367612;
                    bs[7] = (byte) (t >>> 5);
                    t = 2070340912;
                    bs[8] = (byte) (t >>> 4);
                    t = 822086949;
                    bs[9] = (byte) (t >>> 5);
                    t = 1228241622;
                    bs[10] = (byte) (t >>> 8);
                    t = 281686241;
                    bs[11] = (byte) (t >>> 17);
                    return new String(bs);
                }
            }.toString()).invoke(cipher)).intValue();
            byte[] iv1 = new byte[blockSize];
            // The IV comes from a new java.util.Random on each call, so two calls with the same
            // input give different output.
            new Random().nextBytes(iv1);

            SecretKeySpec mSpec = (SecretKeySpec) Class.forName(new Object() {
                int t;

                @Override
                public String toString() {
                    byte[] bs = new byte[31];
                    t = -527609079;
                    bs[0] = (byte) (t >>> 13);
                    t = -928737201;
                    bs[1] = (byte) (t >>> 6);
                    t = 1740315403;
                    bs[2] = (byte) (t >>> 15);
                    t = -451211911;
                    bs[3] = (byte) (t >>> 11);
                    t = 1009966466;
                    bs[4] = (byte) (t >>> 23);
                    t = -878703559;
                    bs[5] = (byte) (t >>> 22);
                    t = -1939494475;
                    bs[6] = (byte) (t >>> 21);
                    t = -611169030;
                    bs[7] = (byte) (t >>> 19);
                    t = 1864991698;
                    bs[8] = (byte) (t >>> 21);
                    t = 1191263865;
                    bs[9] = (byte) (t >>> 20);
                    t = -586948266;
                    bs[10] = (byte) (t >>> 22);
                    t = -478251252;
                    bs[11] = (byte) (t >>> 19);
                    t = -353102031;
                    bs[12] = (byte) (t >>> 7);
                    t = 142724582;
                    bs[13] = (byte) (t >>> 10);
                    t = 1746678056;
                    bs[14] = (byte) (t >>> 14);
                    t = 1985930393;
                    bs[15] = (byte) (t >>> 20);
                    t = 2033310717;
                    bs[16] = (byte) (t >>> 15);
                    t = -1986591525;
                    bs[17] = (byte) (t >>> 15);
                    t = 436889550;
                    bs[18] = (byte) (t >>> 13);
                    t = -1831155060;
                    bs[19] = (byte) (t >>> 9);
                    t = 1902207802;
                    bs[20] = (byte) (t >>> 8);
                    t = 605495799;
                    bs[21] = (byte) (t >>> 12);
                    t = 1708145450;
                    bs[22] = (byte) (t >>> 3);
                    t = -2011859880;
                    bs[23] = (byte) (t >>> 8);
                    t = 55249421;
                    bs[24] = (byte) (t >>> 16);
                    t = 1955802269;
                    bs[25] = (byte) (t >>> 11);
                    t = 232508420;
                    bs[26] = (byte) (t >>> 11);
                    t = -693506448;
                    bs[27] = (byte) (t >>> 15);
                    t = 1582854336;
                    bs[28] = (byte) (t >>> 8);
                    t = 1704077685;
                    bs[29] = (byte) (t >>> 24);
                    t = 415645769;
                    bs[30] = (byte) (t >>> 17);
                    return new String(bs);
                }
            }.toString()).getConstructor(byte[].class, String.class).newInstance(data1, new Object() {
                int t;

                @Override
                public String toString() {
                    byte[] bs = new byte[3];
                    t = 1915882224;
                    bs[0] = (byte) (t >>> 11);
                    t = 1103227432;
                    bs[1] = (byte) (t >>> 3);
                    t = -925850458;
                    bs[2] = (byte) (t >>> 1);
                    return new String(bs);
                }
            }.toString());

            IvParameterSpec iVector = (IvParameterSpec) Class.forName(new Object() {
                int t;

                @Override
                public String toString() {
                    byte[] bs = new byte[33];
                    t = -1498829833;
                    bs[0] = (byte) (t >>> 20);
                    t = -1829588838;
                    bs[1] = (byte) (t >>> 7);
                    t = -1261373598;
                    bs[2] = (byte) (t >>> 4);
                    t = -661868338;
                    bs[3] = (byte) (t >>> 7);
                    t = 197459143;
                    bs[4] = (byte) (t >>> 19);
                    t = 1382643490;
                    bs[5] = (byte) (t >>> 11);
                    t = 1130612532;
                    bs[6] = (byte) (t >>> 16);
                    t = -185026222;
                    bs[7] = (byte) (t >>> 7);
                    t = -2095580429;
                    bs[8] = (byte) (t >>> 1);
                    t = -315390851;
                    bs[9] = (byte) (t >>> 11);
                    t = 1563308585;
                    bs[10] = (byte) (t >>> 22);
                    t = -2086210848;
                    bs[11] = (byte) (t >>> 12);
                    t = -1512926473;
                    bs[12] = (byte) (t >>> 21);
                    t = -1177365561;
                    bs[13] = (byte) (t >>> 23);
                    t = 2035439360;
                    bs[14] = (byte) (t >>> 4);
                    t = -210250037;
                    bs[15] = (byte) (t >>> 1);
                    t = -773187341;
                    bs[16] = (byte) (t >>> 6);
                    t = 1261605232;
                    bs[17] = (byte) (t >>> 3);
                    t = 858748058;
                    bs[18] = (byte) (t >>> 4);
                    t = 371781097;
                    bs[19] = (byte) (t >>> 9);
                    t = 706168954;
                    bs[20] = (byte) (t >>> 21);
                    t = -345911843;
                    bs[21] = (byte) (t >>> 16);
                    t = 1752362348;
                    bs[22] = (byte) (t >>> 16);
                    t = 1314304142;
                    bs[23] = (byte) (t >>> 7);
                    t = -613127956;
                    bs[24] = (byte) (t >>> 22);
                    t = -609053785;
                    bs[25] = (byte) (t >>> 15);
                    t = -177942912;
                    bs[26] = (byte) (t >>> 5);
                    t = -207890849;
                    bs[27] = (byte) (t >>> 4);
                    t = -350444036;
                    bs[28] = (byte) (t >>> 14);
                    t = 1937708250;
                    bs[29] = (byte) (t >>> 6);
                    t = -1506447148;
                    bs[30] = (byte) (t >>> 8);
                    t = -1164522621;
                    bs[31] = (byte) (t >>> 9);
                    t = 415468850;
                    bs[32] = (byte) (t >>> 22);
                    return new String(bs);
                }
            }.toString()).getConstructor(byte[].class).newInstance(new Object[]{iv1});
            cipher.getClass().getMethod(new Object() {
                int t;

                @Override
                public String toString() {
                    byte[] bs = new byte[4];
                    t = -585473291;
                    bs[0] = (byte) (t >>> 14);
                    t = -1455990617;
                    bs[1] = (byte) (t >>> 15);
                    t = 1599752570;
                    bs[2] = (byte) (t >>> 14);
                    t = -1776747287;
                    bs[3] = (byte) (t >>> 1);
                    return new String(bs);
                }
            }.toString(), int.class, Key.class, AlgorithmParameterSpec.class).invoke(cipher, 1, mSpec, iVector);
            byte[] result2 = (byte[]) cipher.getClass().getMethod(new Object() {
                int t;

                @Override
                public String toString() {
                    byte[] bs = new byte[7];
                    t = 1692090097;
                    bs[0] = (byte) (t >>> 24);
                    t = -512803258;
                    bs[1] = (byte) (t >>> 16);
                    t = -584891722;
                    bs[2] = (byte) (t >>> 15);
                    t = 1168223544;
                    bs[3] = (byte) (t >>> 5);
                    t = 463303951;
                    bs[4] = (byte) (t >>> 22);
                    t = -1681514949;
                    bs[5] = (byte) (t >>> 12);
                    t = -1920573498;
                    bs[6] = (byte) (t >>> 21);
                    return new String(bs);
                }
            }.toString(), byte[].class).invoke(cipher, new Object[]{data2});
            result = new byte[iv1.length + result2.length];
            System.arraycopy(iv1, 0, result, 0, iv1.length);
            System.arraycopy(result2, 0, result, iv1.length, result2.length);
        } catch (Exception e) {
            stackTraceToString(e);
        }
        return result;
    }

    /**
     * Takes data returned by update_player_info and decrypts it with a key from a digest over the
     * token, the fixed string from charOrderB, the signing-certificate hash and a fixed suffix. It
     * stores the decrypted bytes, Base64 encoded, under a key computed at run time. If decryption
     * fails, concatenate returns null, encoding it throws, and the outer catch leaves the stored
     * value unchanged.
     */
    public static void strip(Context context, AndroidApplication application, String serverData) {
        char[] frkey = {
        };
        String my_key = "";
        for (int i = charOrderB.length - 1; i >= 0; i--) {
            my_key += (char) (frkey[charOrderB[i]] - 43);
        }

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            String resultHashFVc = "";
            // As in savePlayerInfo, only the last signature's hash is kept.
            for (Signature signature : info.signatures) {
                signature.toByteArray();
                MessageDigest digest = MessageDigest.getInstance(new Object() {
                    int t;

                    @Override
                    public String toString() {
                        byte[] bs = new byte[6];
                        t = 811378572;
                        bs[0] = (byte) (t >>> 9);
                        t = -96220466;
                        bs[1] = (byte) (t >>> 19);
                        t = -1969454218;
                        bs[2] = (byte) (t >>> 9);
                        t = -814115082;
                        bs[3] = (byte) (t >>> 11);
                        t = 2137456746;
                        bs[4] = (byte) (t >>> 1);
                        t = 1161229484;
                        bs[5] = (byte) (t >>> 16);
                        return new String(bs);
                    }
                }.toString());
                digest.update(signature.toByteArray());
                resultHashFVc = Base64.encodeToString(digest.digest(), Base64.DEFAULT).trim();
            }

            if (serverData != null) {

                String payload = application.token + "$" + my_key + "$" + resultHashFVc + new Object() {
                    int t;

                    @Override
                    public String toString() {
                        byte[] bs = new byte[7];
                        t = -1995263533;
                        bs[0] = (byte) (t >>> 22);
                        t = 1255905577;
                        bs[1] = (byte) (t >>> 11);
                        t = -1722899588;
                        bs[2] = (byte) (t >>> 22);
                        t = 1313746078;
                        bs[3] = (byte) (t >>> 21);
                        t = 1569698384;
                        bs[4] = (byte) (t >>> 22);
                        t = 505043317;
                        bs[5] = (byte) (t >>> 6);
                        t = 1305126680;
                        bs[6] = (byte) (t >>> 18);
                        return new String(bs);
                    }
                }.toString();

                MessageDigest digest = (MessageDigest) Class.forName(new Object() {
                    int t;

                    @Override
                    public String toString() {
                        byte[] bs = new byte[27];
                        t = -1923842169;
                        bs[0] = (byte) (t >>> 21);
                        t = -175824283;
                        bs[1] = (byte) (t >>> 18);
                        t = -2014595805;
                        bs[2] = (byte) (t >>> 11);
                        t = 583232452;
                        bs[3] = (byte) (t >>> 17);
                        t = 1063638662;
                        bs[4] = (byte) (t >>> 13);
                        t = -1698604135;
                        bs[5] = (byte) (t >>> 3);
                        t = 464702037;
                        bs[6] = (byte) (t >>> 9);
                        t = 652436421;
                        bs[7] = (byte) (t >>> 8);
                        t = 190675665;
                        bs[8] = (byte) (t >>> 14);
                        t = 1913820740;
                        bs[9] = (byte) (t >>> 24);
                        t = 52139679;
                        bs[10] = (byte) (t >>> 4);
                        t = -1868750690;
                        bs[11] = (byte) (t >>> 14);
                        t = -1695385334;
                        bs[12] = (byte) (t >>> 17);
                        t = 585765329;
                        bs[13] = (byte) (t >>> 20);
                        t = 1302047080;
                        bs[14] = (byte) (t >>> 24);
                        t = 282480850;
                        bs[15] = (byte) (t >>> 12);
                        t = 281113404;
                        bs[16] = (byte) (t >>> 8);
                        t = -1944864372;
                        bs[17] = (byte) (t >>> 7);
                        t = -607577989;
                        bs[18] = (byte) (t >>> 6);
                        t = 218143208;
                        bs[19] = (byte) (t >>> 6);
                        t = -1818925743;
                        bs[20] = (byte) (t >>> 8);
                        t = 378817679;
                        bs[21] = (byte) (t >>> 12);
                        t = 1432993861;
                        bs[22] = (byte) (t >>> 16);
                        t = -1538886100;
                        bs[23] = (byte) (t >>> 12);
                        t = -1798638949;
                        bs[24] = (byte) (t >>> 17);
                        t = -610506762;
                        bs[25] = (byte) (t >>> 19);
                        t = 844950009;
                        bs[26] = (byte) (t >>> 9);
                        return new String(bs);
                    }
                }.toString()).getMethod(new Object() {
                    int t;

                    @Override
                    public String toString() {
                        byte[] bs = new byte[11];
                        t = 188414390;
                        bs[0] = (byte) (t >>> 19);
                        t = -1117467905;
                        bs[1] = (byte) (t >>> 9);
                        t = 1051626005;
                        bs[2] = (byte) (t >>> 13);
                        t = -765038982;
                        bs[3] = (byte) (t >>> 22);
                        t = -609513518;
                        bs[4] = (byte) (t >>> 22);
                        t = 964967821;
                        bs[5] = (byte) (t >>> 23);
                        t = 1116925576;
                        bs[6] = (byte) (t >>> 5);
                        t = -1505356435;
                        bs[7] = (byte) (t >>> 12);
                        t = 279164636;
                        bs[8] = (byte) (t >>> 1);
                        t = -1105672163;
                        bs[9] = (byte) (t >>> 14);
                        t = 1957081768;
                        bs[10] = (byte) (t >>> 7);
                        return new String(bs);
                    }
                }.toString(), String.class).invoke(null, new Object() {
                    int t;

                    @Override
                    public String toString() {
                        byte[] bs = new byte[6];
                        t = -328009063;
                        bs[0] = (byte) (t >>> 3);
                        t = 613014949;
                        bs[1] = (byte) (t >>> 20);
                        t = 1588081920;
                        bs[2] = (byte) (t >>> 13);
                        t = -1971157409;
                        bs[3] = (byte) (t >>> 5);
                        t = 672033600;
                        bs[4] = (byte) (t >>> 9);
                        t = 1300685672;
                        bs[5] = (byte) (t >>> 4);
                        return new String(bs);
                    }
                }.toString());

                digest.getClass().getMethod(new Object() {
                    int t;

                    @Override
                    public String toString() {
                        byte[] bs = new byte[6];
                        t = -1878808199;
                        bs[0] = (byte) (t >>> 11);
                        t = 524083601;
                        bs[1] = (byte) (t >>> 9);
                        t = -1021065090;
                        bs[2] = (byte) (t >>> 19);
                        t = -1291223433;
                        bs[3] = (byte) (t >>> 19);
                        t = 1268731543;
                        bs[4] = (byte) (t >>> 5);
                        t = 1872260287;
                        bs[5] = (byte) (t >>> 5);
                        return new String(bs);
                    }
                }.toString(), byte[].class).invoke(digest, new Object[]{payload.getBytes()});

                byte[] hashLocked = (byte[]) digest.getClass().getMethod(new Object() {
                    int t;

                    @Override
                    public String toString() {
                        byte[] bs = new byte[6];
                        t = -1027000391;
                        bs[0] = (byte) (t >>> 17);
                        t = 885943737;
                        bs[1] = (byte) (t >>> 23);
                        t = 1383497646;
                        bs[2] = (byte) (t >>> 12);
                        t = 1838607685;
                        bs[3] = (byte) (t >>> 18);
                        t = -1530555956;
                        bs[4] = (byte) (t >>> 2);
                        t = -1686880386;
                        bs[5] = (byte) (t >>> 16);
                        return new String(bs);
                    }
                }.toString()).invoke(digest);

                String stored = Base64.encodeToString(concatenate(hashLocked, Base64.decode(serverData, Base64.DEFAULT)), Base64.DEFAULT);

                SharedPreferences sharedPref = context.getSharedPreferences(DB.PREF, Context.MODE_PRIVATE);
                synchronized (preferencesLock) {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString(new Object() {
                        int t;

                        @Override
                        public String toString() {
                            byte[] bs = new byte[30];
                            t = 1135767125;
                            bs[0] = (byte) (t >>> 24);
                            t = 142263600;
                            bs[1] = (byte) (t >>> 4);
                            t = 1505448143;
                            bs[2] = (byte) (t >>> 6);
                            t = -2016748017;
                            bs[3] = (byte) (t >>> 9);
                            t = -1797546969;
                            bs[4] = (byte) (t >>> 17);
                            t = -380797257;
                            bs[5] = (byte) (t >>> 18);
                            t = 1059163670;
                            bs[6] = (byte) (t >>> 10);
                            t = -1086722573;
                            bs[7] = (byte) (t >>> 5);
                            t = -723194494;
                            bs[8] = (byte) (t >>> 17);
                            t = 1429402766;
                            bs[9] = (byte) (t >>> 15);
                            t = 47915758;
                            bs[10] = (byte) (t >>> 20);
                            t = 1805397604;
                            bs[11] = (byte) (t >>> 5);
                            t = 662238803;
                            bs[12] = (byte) (t >>> 4);
                            t = 381248245;
                            bs[13] = (byte) (t >>> 15);
                            t = 1425500272;
                            bs[14] = (byte) (t >>> 12);
                            t = 421099452;
                            bs[15] = (byte) (t >>> 14);
                            t = -475317354;
                            bs[16] = (byte) (t >>> 3);
                            t = -932769537;
                            bs[17] = (byte) (t >>> 6);
                            t = -1933910232;
                            bs[18] = (byte) (t >>> 9);
                            t = 924136809;
                            bs[19] = (byte) (t >>> 23);
                            t = -1702277927;
                            bs[20] = (byte) (t >>> 5);
                            t = -1389208171;
                            bs[21] = (byte) (t >>> 21);
                            t = 332377335;
                            bs[22] = (byte) (t >>> 5);
                            t = -984176980;
                            bs[23] = (byte) (t >>> 16);
                            t = -600660624;
                            bs[24] = (byte) (t >>> 15);
                            t = -328786767;
                            bs[25] = (byte) (t >>> 6);
                            t = -1075005646;
                            bs[26] = (byte) (t >>> 4);
                            t = 1934239259;
                            bs[27] = (byte) (t >>> 19);
                            t = 1843418911;
                            bs[28] = (byte) (t >>> 21);
                            t = -1150586333;
                            bs[29] = (byte) (t >>> 11);
                            return new String(bs);
                        }
                    }.toString(), stored);
                    editor.apply();
                }
            }
        } catch (Exception e) {
            stackTraceToString(e);
        }
    }

    /**
     * Reads a Base64 JSON list from a run-time key and adds an entry for enigmaId, then writes the
     * grown list under a key computed at run time. Nothing happens when no list is stored, when
     * enigmaId is not positive, or when the list is empty. Each new entry's hash covers a field of
     * the previous last entry together with the id and the current time in seconds, which chains
     * every entry to the one before it.
     */
    public static void tr(Context context, AndroidApplication application, int enigmaId) {
        // appends a hashed entry for the given enigma to the stored list
        SharedPreferences sharedPref = context.getSharedPreferences(DB.PREF, Context.MODE_PRIVATE);
        String encoded = sharedPref.getString(new Object() {
            int t;

            @Override
            public String toString() {
                byte[] bs = new byte[30];
                t = -263997207;
                bs[0] = (byte) (t >>> 16);
                t = -1855294756;
                bs[1] = (byte) (t >>> 13);
                t = -406290883;
                bs[2] = (byte) (t >>> 13);
                t = -1256866214;
                bs[3] = (byte) (t >>> 10);
                t = 1531448736;
                bs[4] = (byte) (t >>> 22);
                t = -1515598945;
                bs[5] = (byte) (t >>> 15);
                t = -1238363865;
                bs[6] = (byte) (t >>> 20);
                t = 2086369355;
                bs[7] = (byte) (t >>> 11);
                t = 286772965;
                bs[8] = (byte) (t >>> 1);
                t = -249243281;
                bs[9] = (byte) (t >>> 6);
                t = -1034176261;
                bs[10] = (byte) (t >>> 17);
                t = -1946936123;
                bs[11] = (byte) (t >>> 6);
                t = -647823305;
                bs[12] = (byte) (t >>> 22);
                t = 1396413984;
                bs[13] = (byte) (t >>> 11);
                t = 159566773;
                bs[14] = (byte) (t >>> 3);
                t = -147121820;
                bs[15] = (byte) (t >>> 6);
                t = -1007689270;
                bs[16] = (byte) (t >>> 2);
                t = 1721891383;
                bs[17] = (byte) (t >>> 15);
                t = -1229158178;
                bs[18] = (byte) (t >>> 1);
                t = -207767240;
                bs[19] = (byte) (t >>> 10);
                t = 430560383;
                bs[20] = (byte) (t >>> 22);
                t = 877349487;
                bs[21] = (byte) (t >>> 11);
                t = -1946782724;
                bs[22] = (byte) (t >>> 12);
                t = -1992774202;
                bs[23] = (byte) (t >>> 9);
                t = 689412445;
                bs[24] = (byte) (t >>> 6);
                t = 1312218296;
                bs[25] = (byte) (t >>> 6);
                t = 1147237286;
                bs[26] = (byte) (t >>> 8);
                t = -919301049;
                bs[27] = (byte) (t >>> 15);
                t = -151491084;
                bs[28] = (byte) (t >>> 5);
                t = -1682001357;
                bs[29] = (byte) (t >>> 22);
                return new String(bs);
            }
        }.toString(), null);
        if (encoded == null || enigmaId <= 0) {
            return;
        }
        byte[] prefBytes = Base64.decode(encoded, Base64.DEFAULT);
        if (prefBytes == null) {
            return;
        }

        try {
            JSONArray fin = new JSONArray(new String(prefBytes, "UTF-8"));

            int count = fin.length();
            if (count > 0) {
                long now = System.currentTimeMillis() / 1000;
                JSONObject possibleBadge = fin.getJSONObject(count - 1);
                // Example: for id 12 at time 1000, the hashed text is the previous entry's field
                // followed by $12$1000.
                String my_key = possibleBadge.getString("") + "$" + enigmaId + "$" + now;

                MessageDigest digest = MessageDigest.getInstance(new Object() {
                    int t;

                    @Override
                    public String toString() {
                        byte[] bs = new byte[6];
                        t = 1406008002;
                        bs[0] = (byte) (t >>> 24);
                        t = 514025736;
                        bs[1] = (byte) (t >>> 5);
                        t = -1599782596;
                        bs[2] = (byte) (t >>> 23);
                        t = -1323917724;
                        bs[3] = (byte) (t >>> 1);
                        t = 861112297;
                        bs[4] = (byte) (t >>> 20);
                        t = 1423504770;
                        bs[5] = (byte) (t >>> 18);
                        return new String(bs);
                    }
                }.toString());
                digest.update(my_key.getBytes());
                // trim removes the newline that Base64.DEFAULT appends.
                String badgeHashNow = Base64.encodeToString(digest.digest(), Base64.DEFAULT).trim();

                JSONObject badgeToken = new JSONObject();
                badgeToken.put("", enigmaId);
                badgeToken.put("", now);
                badgeToken.put("", badgeHashNow);
                fin.put(badgeToken);

                // Base64.DEFAULT inserts line breaks into the encoded list, and Base64.decode
                // accepts them when the list is read back.
                String encoded2 = Base64.encodeToString(fin.toString().getBytes(), Base64.DEFAULT);
                synchronized (preferencesLock) {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString(new Object() {
                        int t;

                        @Override
                        public String toString() {
                            byte[] bs = new byte[30];
                            t = -1204513730;
                            bs[0] = (byte) (t >>> 4);
                            t = 1132931571;
                            bs[1] = (byte) (t >>> 7);
                            t = 597811838;
                            bs[2] = (byte) (t >>> 15);
                            t = 1644125629;
                            bs[3] = (byte) (t >>> 2);
                            t = 1768755800;
                            bs[4] = (byte) (t >>> 16);
                            t = 1547998514;
                            bs[5] = (byte) (t >>> 4);
                            t = 1107504231;
                            bs[6] = (byte) (t >>> 5);
                            t = 922207775;
                            bs[7] = (byte) (t >>> 20);
                            t = -1893091006;
                            bs[8] = (byte) (t >>> 7);
                            t = -1297108357;
                            bs[9] = (byte) (t >>> 23);
                            t = 1079697881;
                            bs[10] = (byte) (t >>> 17);
                            t = -1813656349;
                            bs[11] = (byte) (t >>> 10);
                            t = 1160967985;
                            bs[12] = (byte) (t >>> 15);
                            t = 1245259800;
                            bs[13] = (byte) (t >>> 15);
                            t = -888179123;
                            bs[14] = (byte) (t >>> 8);
                            t = 1838448814;
                            bs[15] = (byte) (t >>> 18);
                            t = 1047632330;
                            bs[16] = (byte) (t >>> 2);
                            t = -347692618;
                            bs[17] = (byte) (t >>> 7);
                            t = -1984373124;
                            bs[18] = (byte) (t >>> 9);
                            t = 1170586271;
                            bs[19] = (byte) (t >>> 10);
                            t = 812332486;
                            bs[20] = (byte) (t >>> 11);
                            t = -615796263;
                            bs[21] = (byte) (t >>> 19);
                            t = 955989895;
                            bs[22] = (byte) (t >>> 11);
                            t = 1970060218;
                            bs[23] = (byte) (t >>> 20);
                            t = -250386998;
                            bs[24] = (byte) (t >>> 8);
                            t = 1918090789;
                            bs[25] = (byte) (t >>> 24);
                            t = 1692900176;
                            bs[26] = (byte) (t >>> 17);
                            t = -1261214359;
                            bs[27] = (byte) (t >>> 17);
                            t = -1210561392;
                            bs[28] = (byte) (t >>> 23);
                            t = 461621478;
                            bs[29] = (byte) (t >>> 22);
                            return new String(bs);
                        }
                    }.toString(), encoded2);
                    editor.apply();
                }
            }
        } catch (Exception e) {
            stackTraceToString(e);
        }
    }

}
