/*
 * Holds the state of one quiz round and the sponsor-ad helpers around it. Both constructors fix
 * the game type, category and palette, either from given ints or from per-category color
 * resources, and both end in restart(), which zeroes the per-round progress. loadGame fills the
 * questions, the opponent's answers and the opponent's identity from a server JSON payload, and
 * the game screens then read and update the public fields or their accessors as the round
 * advances. The object is Serializable so it can travel whole; the enigma JSONObject is transient
 * and getEnigma rebuilds it from its text copy. The static maps and the static checkAd, getColor,
 * getImage and getLink translate between local field names and native ad asset names.
 */
package com.selvoro.g1enem.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameInfo implements Serializable {
    public static final String TAG = "GameInfo";
    public static final int CATEGORY_HUMANITIES = 1;
    public static final int CATEGORY_SCIENCES = 2;
    public static final int CATEGORY_LANGUAGES = 3;
    public static final int CATEGORY_MATH = 4;
    public static final int GAME_SOLO = 1;
    public static final int GAME_CHALLENGE = 2;
    public static final int GAME_RESPONSE = 3;
    public static final int GAME_RANDOM = 4;
    public static final int GAME_ENIGMA = 5;

    /**
     * Zero-based position in the round; the message screen treats 0 as the screen before the first
     * question and 4 as the sponsor bonus slot.
     */
    public int questionIndex = 0;
    public int gameType = 0;
    public int result = 0;
    public int playerScore = 0;
    public int opponentScore = 0;
    public int category;

    public String[] allowedTags;
    public String opponentName = "";
    public String opponentImage = "";
    public String opponentFullName = "";
    public String opponentGender = "";
    public String opponentFbid = "";
    public String opponentGid = "";
    public String opponentUserId = "";
    public String opponentDate = "";
    public String playerImage;
    public String playerName;
    public String thirdColorString;
    public int firstColor, secondColor, thirdColor;
    /**
     * Score read from the payload's "score" key by loadGame, kept apart from opponentScore, which
     * restart() zeroes.
     */
    public int opponentOriginalScore = 0;

    public boolean lastQuestionIsCorrect = false;
    private String enigmaJSON = "";
    /**
     * Raw maps; each one built by loadGame holds version, id, answers, question, answer1 to
     * answer4, correct, image and tags. Stays null until loadGame or setQuestions runs.
     */
    public ArrayList<Map> questions;
    /**
     * Each entry holds "answer", "score" and "time" as strings, built by loadGame from the
     * payload's answers array.
     */
    public ArrayList<Map<String, String>> opponentAnswers;
    public ArrayList<Map<String, String>> playerAnswers;
    public int challengeId = 0;
    /**
     * Transient, so it is null after deserialization and getEnigma reparses it from enigmaJSON;
     * setEnigma keeps both copies in step.
     */
    private transient JSONObject enigma = new JSONObject();

    /**
     * Local field name to ad asset name, read by getColor, getImage and getLink. Its size is the
     * number of valid assets checkAd demands, so an entry added here needs a matching entry in
     * bonusDFPRevMap.
     */
    public static Map<String, String> bonusDFPMap = new HashMap<>();
    /**
     * Reverse of bonusDFPMap: ad asset name to {kind, local field}. checkAd uses the kind
     * ("color", "image" or "link") to pick how each asset is validated.
     */
    public static Map<String, String[]> bonusDFPRevMap;

    static {
        bonusDFPMap.put("firstColor", "CordeFundo");
        bonusDFPMap.put("bombColor", "CorBomba");
        bonusDFPMap.put("fourthColor", "CorPrincipalClara");
        bonusDFPMap.put("secondColor", "CorPrincipalMdia");
        bonusDFPMap.put("thirdColor", "CorPrincipalEscura");
        bonusDFPMap.put("textColor", "TextoPrincipal");
        bonusDFPMap.put("bigLogo", "LogoGrande");
        bonusDFPMap.put("smallLogo", "LogoPequeno");
        bonusDFPMap.put("link", "LinkClick");

        bonusDFPRevMap = new HashMap<>();
        bonusDFPRevMap.put("CordeFundo", new String[]{"color", "firstColor"});
        bonusDFPRevMap.put("CorBomba", new String[]{"color", "bombColor"});
        bonusDFPRevMap.put("CorPrincipalClara", new String[]{"color", "fourthColor"});
        bonusDFPRevMap.put("CorPrincipalMdia", new String[]{"color", "secondColor"});
        bonusDFPRevMap.put("CorPrincipalEscura", new String[]{"color", "thirdColor"});
        bonusDFPRevMap.put("TextoPrincipal", new String[]{"color", "textColor"});
        bonusDFPRevMap.put("LogoGrande", new String[]{"image", "bigLogo"});
        bonusDFPRevMap.put("LogoPequeno", new String[]{"image", "smallLogo"});
        bonusDFPRevMap.put("LinkClick", new String[]{"link", "link"});
    }

    /**
     * Takes the palette as given, including the hex text later passed to Messages, instead of
     * reading color resources.
     */
    public GameInfo(int gt, int c, int fc, int sc, int tc, String tcs) {
        category = c;
        firstColor = fc;
        secondColor = sc;
        thirdColor = tc;
        thirdColorString = tcs;
        gameType = gt;
        restart();
    }

    /**
     * A category outside 1 to 4 matches no branch, so the three colors stay 0 and thirdColorString
     * stays null.
     */
    public GameInfo(int gt, int c, Context context) {
        category = c;
        gameType = gt;
        if (c == CATEGORY_HUMANITIES) {
            firstColor = context.getResources().getColor(R.color.hum_color);
            secondColor = context.getResources().getColor(R.color.hum_color_a);
            thirdColor = context.getResources().getColor(R.color.hum_color_b);
            // Reading a color resource as a string gives text like "#ff336699"; substring(3) drops
            // the '#' and the alpha pair, leaving "336699" for the HTML messages.
            thirdColorString = context.getResources().getString(R.color.hum_color_b).substring(3);
        } else if (c == CATEGORY_SCIENCES) {
            firstColor = context.getResources().getColor(R.color.sci_color);
            secondColor = context.getResources().getColor(R.color.sci_color_a);
            thirdColor = context.getResources().getColor(R.color.sci_color_b);
            thirdColorString = context.getResources().getString(R.color.sci_color_b).substring(3);
        } else if (c == CATEGORY_LANGUAGES) {
            firstColor = context.getResources().getColor(R.color.lan_color);
            secondColor = context.getResources().getColor(R.color.lan_color_a);
            thirdColor = context.getResources().getColor(R.color.lan_color_b);
            thirdColorString = context.getResources().getString(R.color.lan_color_b).substring(3);
        } else if (c == CATEGORY_MATH) {
            firstColor = context.getResources().getColor(R.color.mat_color);
            secondColor = context.getResources().getColor(R.color.mat_color_a);
            thirdColor = context.getResources().getColor(R.color.mat_color_b);
            thirdColorString = context.getResources().getString(R.color.mat_color_b).substring(3);
        }
        // Runs after the palette is set; restart() touches only progress fields, so the order of
        // these two steps does not matter.
        restart();
    }

    public String getEnigmaJSON() {
        return enigmaJSON;
    }

    public void setEnigmaJSON(String enigmaJSON) {
        // Sets only the text; getEnigma reparses only while enigma is null, so a live object keeps
        // returning its earlier parsed enigma.
        this.enigmaJSON = enigmaJSON;
    }

    /**
     * Expects a non-null object, since toString() is called on it to keep the serializable text
     * copy in step.
     */
    public void setEnigma(JSONObject enigma) {
        this.enigma = enigma;
        this.enigmaJSON = enigma.toString();
    }

    /**
     * If the stored text does not parse, the error is logged, enigma stays null and null is
     * returned; the next call tries again.
     */
    public JSONObject getEnigma() {
        if (enigma == null) {
            try {
                enigma = new JSONObject(enigmaJSON);
            } catch (JSONException e) {
                Log.e(TAG, "exception " + e);
            }
        }
        return enigma;
    }

    public void setAllowedTags(String[] allowedTags) {
        this.allowedTags = allowedTags;
    }

    public String[] getAllowedTags() {
        return allowedTags;
    }

    /**
     * Resets progress, scores, answer lists and the result. Category, colors, questions and the
     * opponent's identity are kept, so the same round can be replayed.
     */
    public void restart() {
        questionIndex = 0;
        playerScore = 0;
        playerAnswers = new ArrayList<>();
        // Placeholder label used until setPlayerName overrides it.
        playerName = "VOCÊ";
        opponentAnswers = new ArrayList<>();
        opponentScore = 0;
        result = 0;
        lastQuestionIsCorrect = false;

    }


    public int getOpponentOriginalScore() {
        return opponentOriginalScore;
    }

    public void setOpponentOriginalScore(int opponentOriginalScore) {
        this.opponentOriginalScore = opponentOriginalScore;
    }

    public String getThirdColorString() {
        return thirdColorString;
    }

    public void setThirdColorString(String thirdColorString) {
        this.thirdColorString = thirdColorString;
    }

    public boolean isLastQuestionIsCorrect() {
        return lastQuestionIsCorrect;
    }

    public void setLastQuestionIsCorrect(boolean lastQuestionIsCorrect) {
        this.lastQuestionIsCorrect = lastQuestionIsCorrect;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getCategory() {
        return category;
    }

    public int getFirstColor() {
        return firstColor;
    }

    public void setFirstColor(int firstColor) {
        this.firstColor = firstColor;
    }

    public int getSecondColor() {
        return secondColor;
    }

    public void setSecondColor(int secondColor) {
        this.secondColor = secondColor;
    }

    public int getThirdColor() {
        return thirdColor;
    }

    public void setThirdColor(int thirdColor) {
        this.thirdColor = thirdColor;
    }

    public int getQuestionIndex() {
        return questionIndex;
    }

    public void setQuestionIndex(int questionIndex) {
        this.questionIndex = questionIndex;
    }

    public ArrayList<Map> getQuestions() {
        return questions;
    }

    public void setQuestions(ArrayList<Map> questions) {
        this.questions = questions;
    }

    public ArrayList<Map<String, String>> getPlayerAnswers() {
        return playerAnswers;
    }

    public void setPlayerAnswers(ArrayList<Map<String, String>> playerAnswers) {
        this.playerAnswers = playerAnswers;
    }

    public ArrayList<Map<String, String>> getOpponentAnswers() {
        return opponentAnswers;
    }

    public void setOpponentAnswers(ArrayList<Map<String, String>> opponentAnswers) {
        this.opponentAnswers = opponentAnswers;
    }

    public int getGameType() {
        return gameType;
    }

    public void setGameType(int gameType) {
        this.gameType = gameType;
    }

    public int getPlayerScore() {
        return playerScore;
    }

    public void setPlayerScore(int playerScore) {
        this.playerScore = playerScore;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }


    public String getPlayerImage() {
        return playerImage;
    }

    public void setPlayerImage(String playerImage) {
        this.playerImage = playerImage;
    }

    public int getOpponentScore() {
        return opponentScore;
    }

    public void setOpponentScore(int opponentScore) {
        this.opponentScore = opponentScore;
    }

    public String getOpponentName() {
        return opponentName;
    }

    public void setOpponentName(String opponentName) {
        this.opponentName = opponentName;
    }

    public String getOpponentImage() {
        return opponentImage;
    }

    public void setOpponentImage(String opponentImage) {
        this.opponentImage = opponentImage;
    }

    public String getOpponentFullName() {
        return opponentFullName;
    }

    public void setOpponentFullName(String opponentFullName) {
        this.opponentFullName = opponentFullName;
    }

    public String getOpponentGender() {
        return opponentGender;
    }

    public void setOpponentGender(String opponentGender) {
        this.opponentGender = opponentGender;
    }

    public String getOpponentFbid() {
        return opponentFbid;
    }

    public void setOpponentFbid(String opponentFbid) {
        this.opponentFbid = opponentFbid;
    }

    public String getOpponentUserId() {
        return opponentUserId;
    }

    public void setOpponentUserId(String opponentUserId) {
        this.opponentUserId = opponentUserId;
    }

    public String getOpponentDate() {
        return opponentDate;
    }

    public void setOpponentDate(String opponentDate) {
        this.opponentDate = opponentDate;
    }

    public int getChallengeId() {
        return challengeId;
    }

    public void setChallengeId(int challengeId) {
        this.challengeId = challengeId;
    }

    /**
     * Collects the union of all question tags; duplicates collapse, e.g. questions tagged [a, b]
     * and [b, c] give {a, b, c}. Needs questions to be set and each map to hold an ArrayList under
     * "tags", which loadGame always stores.
     */
    public HashSet<String> getQuestionTags() {
        HashSet<String> tags = new HashSet<>();
        for (int i = 0; i < questions.size(); i++) {
            ArrayList<String> questionTag = (ArrayList<String>) questions.get(i).get("tags");
            for (String tag : questionTag)
                tags.add(tag);
        }
        return tags;
    }

    /**
     * Expects payload.game to hold "questions" and "answers" arrays, and each question to hold
     * "answers" and "tags" arrays, because these are dereferenced without null checks. It replaces
     * questions and opponentAnswers wholesale and overwrites every opponent field.
     */
    public void loadGame(JSONObject payload) {
        JSONObject gameJSON = payload.optJSONObject("game");
        JSONArray questionsJSON = gameJSON.optJSONArray("questions");
        questions = new ArrayList<>();
        for (int i = 0; i < questionsJSON.length(); i++) {
            JSONObject questionJSON = (JSONObject) questionsJSON.opt(i);
            Map<String, Object> question = new HashMap<>();
            question.put("version", questionJSON.opt("version"));
            question.put("id", questionJSON.opt("id"));
            ArrayList<String> answers = new ArrayList<>();
            // Answer options become a list of strings; optString turns non-string entries into
            // their text form.
            JSONArray answersJSON = (JSONArray) questionJSON.opt("answers");
            for (int j = 0; j < answersJSON.length(); j++)
                answers.add(answersJSON.optString(j));
            question.put("answers", answers);
            question.put("question", questionJSON.opt("question"));
            question.put("answer1", questionJSON.opt("answer1"));
            question.put("answer2", questionJSON.opt("answer2"));
            question.put("answer3", questionJSON.opt("answer3"));
            question.put("answer4", questionJSON.opt("answer4"));
            question.put("correct", questionJSON.opt("correct"));
            question.put("image", questionJSON.opt("image"));
            ArrayList<String> tags = new ArrayList<>();
            JSONArray tagsJSON = (JSONArray) questionJSON.opt("tags");
            for (int j = 0; j < tagsJSON.length(); j++)
                tags.add(tagsJSON.optString(j));
            question.put("tags", tags);
            questions.add(question);
        }
        JSONArray answersJSON = gameJSON.optJSONArray("answers");
        opponentAnswers = new ArrayList<>();
        for (int i = 0; i < answersJSON.length(); i++) {
            JSONObject answerJSON = answersJSON.optJSONObject(i);
            Map<String, String> answer = new HashMap<>();
            // Values are stored as strings. optInt gives 0 for a missing answer or score, and
            // optDouble gives NaN for a missing time, which is stored as "NaN".
            answer.put("answer", answerJSON.optInt("answer") + "");
            answer.put("score", answerJSON.optInt("score") + "");
            answer.put("time", answerJSON.optDouble("time") + "");
            opponentAnswers.add(answer);
        }
        // Short name is the first space-separated word, uppercased with Brazilian Portuguese
        // rules, e.g. "maria silva" becomes "MARIA". The full name is stored unchanged in
        // opponentFullName.
        Locale brazil = new Locale("pt", "BR");
        opponentName = gameJSON.optString("name");
        String[] names = opponentName.split(" ");
        if (names.length > 0)
            opponentName = names[0].toUpperCase(brazil);
        opponentFullName = gameJSON.optString("name");
        opponentGender = gameJSON.optString("gender");
        opponentFbid = gameJSON.optString("fbid", "");
        opponentGid = gameJSON.optString("gid", "");
        opponentUserId = gameJSON.optString("userId", "");
        opponentOriginalScore = gameJSON.optInt("score", 0);
        opponentDate = gameJSON.optString("date", "");
        // Defaults to the gender text, which the message screen maps to a local drawable ("male"
        // or otherwise). A non-empty fbid wins and yields a profile-picture URL; otherwise a
        // non-empty gid yields a server image URL keyed by opponentUserId.
        opponentImage = opponentGender;
        if (opponentFbid.length() > 0)
            opponentImage = "https://graph.facebook.com/" + opponentFbid + "/picture?type=normal&width=100&height=100";
        else if (opponentGid.length() > 0)
            opponentImage = Constants.SERVER_URL + "/api/v1/data/image_url?user_id=" + opponentUserId;
    }

    /**
     * Counts the offered assets that are known and valid for their kind, and returns true only
     * when that count equals the number of entries in bonusDFPMap. For example, with all nine
     * assets offered and one color that does not parse, loaded is 8 and the ad is rejected.
     * Unknown asset names are ignored.
     */
    public static boolean checkAd(NativeCustomTemplateAd bonusAd) {
        int loaded = 0;
        for (String asset : bonusAd.getAvailableAssetNames()) {
            String[] rep = bonusDFPRevMap.get(asset);
            if (rep != null) {
                // A color counts only if its text starts with '#' and Color.parseColor accepts the
                // trimmed text; a parse failure is swallowed and the asset is left uncounted.
                if (rep[0] == "color") {
                    CharSequence color = bonusAd.getText(asset);
                    if (color != null) {
                        if (color.length() > 0 && color.charAt(0) == '#') {
                            String colorStr = ("" + color).trim();
                            try {
                                Color.parseColor(colorStr);
                                loaded++;
                            } catch (Exception e) {
                            }
                        }
                    }
                } else if (rep[0] == "image") {
                    if (bonusAd.getImage(asset) != null) {
                        // An image counts only if it is present and its URI text is non-empty.
                        if (bonusAd.getImage(asset).getUri().toString().length() > 0)
                            loaded++;
                    }
                } else if (rep[0] == "link") {
                    CharSequence link = bonusAd.getText(asset);
                    if (link != null) {
                        // A link counts if its text is non-empty and starts with 'h'; nothing else
                        // about it is checked.
                        if (link.length() > 0 && link.charAt(0) == 'h')
                            loaded++;
                    }
                }
            }
        }
        return loaded == GameInfo.bonusDFPMap.size();
    }

    /**
     * Returns the parsed color for a local field name such as "firstColor". It returns -1 when the
     * ad, the text or the '#' prefix is missing, or the text does not parse. -1 equals opaque white (0xFFFFFFFF), so callers
     * can't tell a missing color from white.
     */
    public static int getColor(NativeCustomTemplateAd bonusAd, String field) {
        if (bonusAd != null) {
            CharSequence color = bonusAd.getText(GameInfo.bonusDFPMap.get(field));
            if (color != null) {
                if (color.length() > 0 && color.charAt(0) == '#') {
                    String colorStr = ("" + color).trim();
                    try {
                        return Color.parseColor(colorStr);
                    } catch (Exception e) {
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns the drawable of the asset mapped from the local field name, or null when there is no
     * ad.
     */
    public static Drawable getImage(NativeCustomTemplateAd bonusAd, String field) {
        Drawable image = null;
        if (bonusAd != null) {
            image = bonusAd.getImage(GameInfo.bonusDFPMap.get(field)).getDrawable();
        }
        return image;
    }

    /**
     * The text is wrapped as a string before Uri.parse, which does not validate it; the result is
     * null only when there is no ad or parsing throws.
     */
    public static Uri getLink(NativeCustomTemplateAd bonusAd, String field) {
        Uri link = null;
        if (bonusAd != null) {
            try {
                link = Uri.parse("" + bonusAd.getText(GameInfo.bonusDFPMap.get(field)));
            } catch (Exception e) {
            }
        }
        return link;
    }

}
