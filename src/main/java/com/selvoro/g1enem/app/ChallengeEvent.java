/*
 * Immutable event object that carries a single integer count of challenges.
 */
package com.selvoro.g1enem.app;

public class ChallengeEvent {
    public final int challenges;

    public ChallengeEvent(int challenges) {
        this.challenges = challenges;
    }
}
