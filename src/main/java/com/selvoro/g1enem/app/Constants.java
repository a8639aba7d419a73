/*
 * Holds the app-wide constants: server URLs, timing and score limits, and the pieces of the
 * profile-picture and badge URLs.
 */
package com.selvoro.g1enem.app;

public class Constants {
    /**
     * Can be overridden by the system property "g1enem.server.url"; otherwise the default URL is
     * used.
     */
    public static final String SERVER_URL = System.getProperty("g1enem.server.url", "https://api.quizapp.example");

    public static final String UNSAFE_SERVER_URL = "https://api.quizapp.example";

    public static final float QUESTION_DURATION = 25.0f;
    public static final float ENIGMA_DURATION = 120.0f;

    public static final float MAX_SCORE = 180.0f;

    /**
     * A profile picture URL is built as P1 + user id + P2, as ChallengeListAdapter does.
     */
    public static final String FACEBOOK_PROFILE_PICTURE_P1 = "https://graph.facebook.com/";
    public static final String FACEBOOK_PROFILE_PICTURE_P2 = "/picture?type=normal&width=100&height=100";
    public static final String FACEBOOK_BADGE_URL = "http://static.quizapp.example/app/imagens/medalhas/";
}
