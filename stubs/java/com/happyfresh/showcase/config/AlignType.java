// Stand-in for com.happyfresh.showcase (a library no registry serves), written from the app's
// callers: the alignments the screens pass to GuideView.Builder.setViewAlign.
package com.happyfresh.showcase.config;

public enum AlignType {
    auto,
    center
}
