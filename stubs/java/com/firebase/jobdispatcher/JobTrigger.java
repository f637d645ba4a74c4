// Stand-in for com.firebase.jobdispatcher (a library no registry serves), written from the app's
// callers: SplashScreenActivity.periodicTrigger only returns one. It holds the execution window
// (in seconds) that Trigger.executionWindow was given.
package com.firebase.jobdispatcher;

public class JobTrigger {

    final int windowStart;
    final int windowEnd;

    JobTrigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }
}
