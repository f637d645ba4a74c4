// Stand-in for com.firebase.jobdispatcher (a library no registry serves), written from the app's
// callers: SplashScreenActivity.periodicTrigger calls executionWindow(int, int).
package com.firebase.jobdispatcher;

public final class Trigger {

    private Trigger() {
    }

    public static JobTrigger executionWindow(int windowStart, int windowEnd) {
        return new JobTrigger(windowStart, windowEnd);
    }
}
