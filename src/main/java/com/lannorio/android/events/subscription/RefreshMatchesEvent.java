/*
 * Carries one int match count, set by the constructor and returned by GetMatchCount.
 */
package com.lannorio.android.events.subscription;

/**
 * refresh matches count number
 *
 */
public class RefreshMatchesEvent {

    private int matchCount;

    public RefreshMatchesEvent(int matchCount) {
        this.matchCount = matchCount;
    }

    public int GetMatchCount() {
        return matchCount;
    }
}
