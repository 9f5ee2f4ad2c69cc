/*
 * Ends the tab-number overlay: when the fade started by TabFadeRunnable finishes, this listener
 * removes that runnable's layer from its decor view.
 */
package com.teldelin.safebrowser;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

class FadeOutListener extends AnimatorListenerAdapter {
    final TabFadeRunnable fadeRunnable;

    FadeOutListener(TabFadeRunnable fadeRunnable) {
        super();
        this.fadeRunnable = fadeRunnable;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        this.fadeRunnable.decorView.removeView(this.fadeRunnable.layer);
    }
}
