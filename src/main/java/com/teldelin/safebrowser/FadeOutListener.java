package com.teldelin.safebrowser;

import b.c.a.a_2;
import b.c.a.b_2;

/**
 * Keeps the runnable to reach its decor view and layer.
 */
class FadeOutListener extends b_2 {
    final TabFadeRunnable fadeRunnable;

    FadeOutListener(TabFadeRunnable fadeRunnable) {
        super();
        this.fadeRunnable = fadeRunnable;
    }

    @Override
    public void a(a_2 animator) {
        // Removes the layer that showTabNumber added.
        this.fadeRunnable.decorView.removeView(this.fadeRunnable.layer);
    }
}
