/*
 * Scrolls one red bold single-line label left and back in a loop. The view is a vertical
 * LinearLayout holding a ScrollView that wraps the TextView. Each onLayout reads the width,
 * measures the text with a Paint using the label's size and typeface, and rebuilds both
 * TranslateAnimations. Only the first onLayout schedules a scroll, 500 ms later. When the left
 * animation ends the right one starts, and when the right one ends the label is narrowed back to
 * the view width and the next scroll is scheduled.
 */
package com.teldelin.activity.help;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class MarqueeViewSingle extends LinearLayout {
    private TextView textView = null;
    private ScrollView scrollView = null;
    private Paint paint = null;
    private float textWidth;
    private int viewWidth;
    /**
     * Width in pixels of the label text; both the travel distance and the animation length come
     * from it.
     */
    private float scrollDistance;
    private Animation scrollLeftAnimation = null;
    private Animation scrollRightAnimation = null;
    /**
     * Checked before each next animation starts; while true, the loop does not continue.
     */
    private boolean stopped = false;

    /**
     * Non-null after the first schedule, which is how onLayout knows not to start a second loop.
     */
    private Runnable startRunnable;

    public MarqueeViewSingle(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Runs on every layout pass, so the width and the animations are recomputed each time, but a
     * scroll is scheduled only once.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        viewWidth = getMeasuredWidth();
        updateTextWidth();
        createAnimations();
        if (startRunnable == null && !stopped)
            scheduleScroll();
    }

    /**
     * Puts the same listener on the container and the label, so a tap on either reaches it.
     */
    @Override
    public void setOnClickListener(View.OnClickListener onClick) {
        super.setOnClickListener(onClick);
        textView.setOnClickListener(onClick);
    }

    /**
     * Each call replaces startRunnable and starts the left scroll 500 ms later on the UI thread.
     */
    private void scheduleScroll() {
        startRunnable = new Runnable() {
            @Override
            public void run() {
                textView.startAnimation(scrollLeftAnimation);
            }
        };
        postDelayed(startRunnable, 500);
    }

    private void initView(Context context) {
        buildLayout(context);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * At 15 ms per pixel, text measuring 200 px gives 3000 ms each way. The right animation also
     * waits 500 ms, then slides the text in from 200 px to the right back to its start. fillAfter
     * keeps the end position between runs.
     */
    private void createAnimations() {
        final int DEFAULT_SPEED = 15;
        int duration = (int) (scrollDistance * DEFAULT_SPEED);
        scrollLeftAnimation = new TranslateAnimation(0, -scrollDistance, 0, 0);
        scrollLeftAnimation.setDuration(duration);
        scrollLeftAnimation.setInterpolator(new LinearInterpolator());
        scrollLeftAnimation.setFillAfter(true);

        scrollRightAnimation = new TranslateAnimation(scrollDistance, 0, 0, 0);
        scrollRightAnimation.setDuration(duration);
        scrollRightAnimation.setStartOffset(500);
        scrollRightAnimation.setInterpolator(new LinearInterpolator());
        scrollRightAnimation.setFillAfter(true);

        scrollLeftAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Widens the label to 2000 px as it starts moving, so more of the single line is
                // drawn instead of being cut off with an ellipsis at the view edge.
                setWideLayoutParams(textView);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (stopped)
                    return;
                textView.startAnimation(scrollRightAnimation);
            }
        });

        scrollRightAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Restores the view width before the next cycle, undoing the widening from the
                // left animation.
                matchViewWidth(textView);
                if (stopped)
                    return;
                scheduleScroll();
            }
        });
    }

    /**
     * Empty text measures 0, giving zero distance and zero duration; animations are rebuilt here
     * only when the width actually changed.
     */
    private void updateTextWidth() {
        float oldTextWidth = scrollDistance;
        paint.setTextSize(textView.getTextSize());
        paint.setTypeface(textView.getTypeface());
        textWidth = paint.measureText(textView.getText().toString());
        scrollDistance = Math.abs(textWidth);

        if (oldTextWidth != scrollDistance) {
            createAnimations();
        }
    }

    /**
     * Only touches the layout params when the width differs, which avoids a needless relayout.
     */
    private void matchViewWidth(TextView v) {
        if (v.getWidth() != viewWidth) {
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.width = viewWidth;
            v.setLayoutParams(params);
        }
    }

    private void buildLayout(Context context) {

        // MarqueeViewSingle.
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,3));
        setPadding(5, 0, 0, 0);

        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.gravity = Gravity.CENTER_HORIZONTAL;

        // ScrollView.
        scrollView = new ScrollView(context);

        // TextView.
        textView = new TextView(context);
        textView.setSingleLine(true);
        textView.setTextColor(Color.RED);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTypeface(null, Typeface.BOLD);

        // The label starts 2000 px wide inside the ScrollView, the same width setWideLayoutParams
        // uses.
        scrollView.addView(textView, new FrameLayout.LayoutParams(2000, LayoutParams.WRAP_CONTENT));

        addView(scrollView, layout);
    }

    private void setWideLayoutParams(TextView textView) {
        ViewGroup.LayoutParams params = textView.getLayoutParams();
        params.width = 2000;
        textView.setLayoutParams(params);
    }
}
