/*
 * Turns one finished game (GameInfo) into badge progress. It reads rules from the badge_info.json
 * asset, updates per-badge counters held in the stats JSON, and marks each badge whose counter
 * reaches its threshold as "badge-<image>" = "earned" in playerInfo. Most badges are streaks:
 * incrStats adds one for each qualifying success and resetStats sets the counter back to 0 on a
 * qualifying failure. Rule groups differ in what counts: per-question tag matches, a whole game
 * answered correctly, wins in a category or game type, and questions tagged "filósofos". Any
 * exception stops evaluation, but counters already changed in stats stay changed.
 */
package com.selvoro.g1enem.app;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Badge {
    private final static String TAG = "Badge";

    public static void evaluate(GameInfo result, Context context, JSONObject stats, JSONObject playerInfo){
        AssetManager assetManager = context.getAssets();
        Locale locale = new Locale("pt", "BR");

        try {
            InputStream badgeInfoStream = assetManager.open("badge_info.json");
            String badgeInfoJSON = IOUtils.toString(badgeInfoStream);
            badgeInfoStream.close();

            JSONObject badgeInfo = new JSONObject(badgeInfoJSON);

            HashSet<String> badges = new HashSet<>();
            boolean allOk = true;
            HashSet<String> allTags = new HashSet<>();

            for(int i = 0; i < result.questions.size(); i++){
                Map<String,Object> q = result.questions.get(i);
                Map<String,String> a = result.playerAnswers.get(i);
                ArrayList<String> t = (ArrayList<String>)q.get("tags");
                HashSet<String> ht = new HashSet<String>(t);

                allTags.addAll(ht);

                // The stored answer is a string and "correct" is a number, so both are turned into
                // ints; an answer that does not parse throws and ends the whole evaluation.
                boolean correct = (((Number)q.get("correct")).intValue() == Integer.parseInt(a.get("answer")));
                if(!correct) allOk = false;

                String[] simpleBadges = new String [] {
                        "badge_02.png",
                        "badge_03.png",
                        "badge_04.png",
                        "badge_06.png",
                        "badge_07.png",
                        "badge_08.png",
                        "badge_10.png",
                        "badge_12.png",
                        "badge_13.png",
                        "badge_14.png",
                        "badge_15.png",
                        "badge_16.png",
                        "badge_17.png",
                        "badge_19.png",
                        "badge_20.png",
                        "badge_21.png",
                        "badge_100.png",
                        "badge_101.png",
                        "badge_103.png",
                        "badge_105.png",
                        "badge_107.png",
                        "badge_109.png",
                        "badge_112.png",
                        "badge_114.png",
                        "badge_117.png",
                        "badge_118.png",
                        "badge_119.png",
                        "badge_121.png",
                        "badge_122.png",
                        "badge_123.png"

                };

                // Tag-streak badges: a badge applies to a question when any of its tags,
                // lowercased with the pt-BR locale, is among the question's tags. A right answer
                // increments the counter and a wrong one clears it; questions with no matching tag
                // leave it unchanged.
                for(String bname:simpleBadges){
                    JSONObject b = badgeInfo.getJSONObject(bname);

                    JSONArray badgeTags = b.getJSONArray("tags");
                    int counter = b.getInt("counter");

                    boolean foundTag = false;

                    for(int j = 0; j < badgeTags.length(); j ++){
                        if(ht.contains(badgeTags.getString(j).toLowerCase(locale))){
                            foundTag = true;
                            break;
                        }
                    }

                    if(foundTag){
                        if(correct){
                            int st = incrStats(stats, bname);
                            // Once the counter reaches the threshold, the badge is added again on
                            // every later success; the playerInfo loop at the end records it only
                            // once.
                            if (st >= counter) badges.add(bname);
                        } else {
                            resetStats(stats, bname);
                        }
                    }
                }

                // These counters are not reset by a wrong answer
                String[] simpleBadgesWrong = new String [] {
                        "badge_102.png",
                        "badge_104.png",
                        "badge_106.png",
                        "badge_108.png",
                        "badge_110.png",
                        "badge_111.png",
                        "badge_113.png",
                        "badge_115.png",
                        "badge_120.png",
                        "badge_124.png",
                        "badge_125.png"
                };

                for(String bname:simpleBadgesWrong){
                    JSONObject b = badgeInfo.getJSONObject(bname);

                    JSONArray badgeTags = b.getJSONArray("tags");
                    int counter = b.getInt("counter");

                    boolean foundTag = false;
                    for(int j = 0; j < badgeTags.length(); j ++){

                        if(ht.contains(badgeTags.getString(j).toLowerCase(locale))){
                            foundTag = true;
                            break;
                        }
                    }

                    // A wrong answer skips these badges, so their counters only ever grow; the
                    // count is a running total of correct answers, not a streak.
                    if(foundTag && correct) {

                            int st = incrStats(stats, bname);
                            if (st >= counter) badges.add(bname);

                    }
                }

            }

            String[] allCorrectBadges = new String [] {
                    "badge_50.png",
                    "badge_51.png",
                };

            // Counts consecutive games with no wrong answer; one miss anywhere in the game resets
            // both badges.
            for(String bname:allCorrectBadges){
                JSONObject b = badgeInfo.getJSONObject(bname);
                int counter = b.getInt("counter");

                int st = 0;

                if(allOk) {
                    st = incrStats(stats, bname);
                    if (st >= counter) badges.add(bname);
                } else {
                    resetStats(stats, bname);
                }
            }

            boolean gameWin = result.result > 0;

            // Category streaks that only count in random or response games; games of other types
            // leave these counters untouched. Badges whose "category" differs from the game's
            // category are skipped without reset.
            if(result.gameType == GameInfo.GAME_RANDOM || result.gameType == GameInfo.GAME_RESPONSE) {

                String[] simpleBadges2 = new String[]{
                        "badge_01.png",
                        "badge_05.png",
                        "badge_09.png",
                };

                for (String bname : simpleBadges2) {
                    JSONObject b = badgeInfo.getJSONObject(bname);
                    int category = b.getInt("category");
                    int counter = b.getInt("counter");

                    if (result.category != category) continue;

                    if (gameWin) {
                        int st = incrStats(stats, bname);
                        if (st >= counter) badges.add(bname);
                    } else {
                        resetStats(stats, bname);
                    }
                }

                String[] simpleBadges4 = new String[]{
                        "badge_116.png",
                };

                for (String bname : simpleBadges4) {
                    JSONObject b = badgeInfo.getJSONObject(bname);
                    int counter = b.getInt("counter");

                    if (gameWin) {
                        int st = incrStats(stats, bname);
                        if (st >= counter) badges.add(bname);
                    } else {
                        resetStats(stats, bname);
                    }
                }
            }

            String[] simpleBadges3 = new String [] {
                    "badge_55.png",
                    "badge_57.png",
            };

            for(String bname:simpleBadges3){
                JSONObject b = badgeInfo.getJSONObject(bname);
                int category = b.getInt("category");
                int counter = b.getInt("counter");

                if(result.category != category) continue;

                if(gameWin) {
                    int st = incrStats(stats, bname);
                    if (st >= counter) badges.add(bname);
                } else {
                    resetStats(stats, bname);
                }
            }

            int counter = badgeInfo.getJSONObject("badge_11.png").getInt("counter");
            boolean corrAll = true;
            // Only games that contain at least one question tagged "filósofos" change this
            // counter. The streak grows when every such question was answered correctly and resets
            // otherwise.
            if(allTags.contains("filósofos")) {
                for (int i = 0; i < result.questions.size(); i++) {
                    Map<String, Object> q = result.questions.get(i);
                    Map<String, String> a = result.playerAnswers.get(i);
                    ArrayList<String> t = (ArrayList<String>) q.get("tags");
                    HashSet<String> ht = new HashSet<String>(t);

                    if(!ht.contains("filósofos")) continue;

                    boolean correct = (((Number)q.get("correct")).intValue() == Integer.parseInt(a.get("answer")));
                    if(!correct){
                        corrAll = false;
                        break;
                    }

                }

                if (corrAll) {
                    int st = incrStats(stats, "badge_11.png");
                    if (st >= counter) badges.add("badge_11.png");
                } else {
                    resetStats(stats, "badge_11.png");
                }
            }

            if(gameWin){
                // Stored as wins * 1000 + bitmask of the categories won
                int st = getStats(stats, "badge_56.png");
                // Packs the number of wins and a bitmask of the categories won into one int.
                // Example: a stored 3005 means 3 wins with bits 0 and 2 set (categories 1 and 3);
                // a win in category 2 gives mask 7 and count 4, stored as 4007.
                int last = st%1000;
                int count = st/1000;

                last = (last | (1 << (result.category-1)) );
                count++;

                // 0x0F means bits 0 to 3 are all set, i.e. wins in categories 1 to 4, and the
                // badge also needs at least 6 wins. A loss resets the whole packed value to 0.
                if(last == 0x0F && count >= 6) badges.add("badge_56.png");

                setStats(stats, "badge_56.png", count*1000+last);
            } else {
                resetStats(stats, "badge_56.png");
            }

            for(String b:badges){
                // Only badges with no existing "badge-" entry are written, so an earned entry is
                // never overwritten.
                if(playerInfo.optString("badge-"+b, "") == "") {
                    playerInfo.put("badge-" + b, "earned");
                }
            }

        }catch(Exception err){
            String trace = DB.stackTraceToString(err);
            Log.e(TAG, "JSONException "+err+" "+trace);
            return;
        }
    }

    /**
     * Returns the new count, so the first increment of an unseen name returns 1.
     */
    public static int incrStats(JSONObject stats, String name){
        int count = 0;
        try {
            count = stats.optInt(name, 0);

            count++;
            stats.put(name, count);
        }catch(JSONException err){
            String trace = DB.stackTraceToString(err);
            Log.e(TAG, "JSONException "+err+" "+trace);
        }

        return count;
    }

    public static void resetStats(JSONObject stats, String name){
        try {
            stats.put(name, 0);
        }catch(JSONException err){
            String trace = DB.stackTraceToString(err);
            Log.e(TAG, "JSONException "+err+" "+trace);
        }
    }

    /**
     * Missing or non-numeric entries read as 0.
     */
    public static int getStats(JSONObject stats, String name){

        return stats.optInt(name, 0);
    }

    public static void setStats(JSONObject stats, String name, int value){
        try {
            stats.put(name, value);
        }catch(JSONException err){
            String trace = DB.stackTraceToString(err);
            Log.e(TAG, "JSONException "+err+" "+trace);
        }
    }

}
