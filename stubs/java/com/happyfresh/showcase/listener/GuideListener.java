// Stand-in for com.happyfresh.showcase (a library no registry serves), written from the app's
// callers: told when a tour step is dismissed, with the step's target view.
package com.happyfresh.showcase.listener;

import android.view.View;

public interface GuideListener {
    void onDismiss(View view);
}
