// Stand-in for com.happyfresh.showcase (a library no registry serves), written from the app's
// callers. show() lays this overlay, holding the step's title, text and button text, over the
// activity (added to its decor view); a tap on the overlay removes it and calls
// GuideListener.onDismiss(targetView). The target is not highlighted.
package com.happyfresh.showcase;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.happyfresh.showcase.config.AlignType;
import com.happyfresh.showcase.listener.GuideListener;

public class GuideView extends FrameLayout {

    private View targetView;
    private GuideListener guideListener;

    private GuideView(Context context) {
        super(context);
    }

    public void show() {
        ViewGroup decorView = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
        decorView.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String contentText;
        private String buttonText;
        private AlignType viewAlign;
        private int titleGravity;
        private int contentGravity;
        private int buttonGravity;
        private int titleTextSize;
        private int contentTextSize;
        private View targetView;
        private GuideListener guideListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentText(String contentText) {
            this.contentText = contentText;
            return this;
        }

        public Builder setButtonText(String buttonText) {
            this.buttonText = buttonText;
            return this;
        }

        public Builder setViewAlign(AlignType viewAlign) {
            this.viewAlign = viewAlign;
            return this;
        }

        public Builder setTitleGravity(int titleGravity) {
            this.titleGravity = titleGravity;
            return this;
        }

        public Builder setContentGravity(int contentGravity) {
            this.contentGravity = contentGravity;
            return this;
        }

        public Builder setButtonGravity(int buttonGravity) {
            this.buttonGravity = buttonGravity;
            return this;
        }

        public Builder setTitleTextSize(int titleTextSize) {
            this.titleTextSize = titleTextSize;
            return this;
        }

        public Builder setContentTextSize(int contentTextSize) {
            this.contentTextSize = contentTextSize;
            return this;
        }

        public Builder setTargetView(View targetView) {
            this.targetView = targetView;
            return this;
        }

        public Builder setGuideListener(GuideListener guideListener) {
            this.guideListener = guideListener;
            return this;
        }

        public GuideView build() {
            final GuideView guideView = new GuideView(context);
            guideView.targetView = targetView;
            guideView.guideListener = guideListener;
            guideView.setBackgroundColor(0xB3000000);

            LinearLayout box = new LinearLayout(context);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setPadding(48, 48, 48, 48);
            box.addView(text(title, titleGravity, titleTextSize));
            box.addView(text(contentText, contentGravity, contentTextSize));
            box.addView(text(buttonText, buttonGravity, contentTextSize));
            ((TextView) box.getChildAt(0)).setTypeface(Typeface.DEFAULT_BOLD);

            // center: the step in the middle of the screen; auto: at the bottom, off the target.
            int gravity = viewAlign == AlignType.auto ? Gravity.BOTTOM : Gravity.CENTER;
            guideView.addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, gravity));

            guideView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ViewGroup) guideView.getParent()).removeView(guideView);
                    guideView.guideListener.onDismiss(guideView.targetView);
                }
            });
            return guideView;
        }

        private TextView text(String value, int gravity, int size) {
            TextView textView = new TextView(context);
            textView.setText(value);
            textView.setGravity(gravity);
            textView.setTextSize(size);
            textView.setTextColor(Color.WHITE);
            return textView;
        }
    }
}
