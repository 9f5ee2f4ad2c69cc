/*
 * Posted by UiUtils.showTabNumber after the tab label has shown for a while. It fades the label's
 * alpha to zero over the platform's short animation time, and its FadeOutListener then removes the
 * layer. The three fields hold what that listener needs.
 */
package com.teldelin.safebrowser;

import android.widget.FrameLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewPropertyAnimator;

final class TabFadeRunnable implements Runnable {
	final TextView tabLabel;
	final FrameLayout decorView;
	final FrameLayout layer;

	TabFadeRunnable(TextView tabLabel, FrameLayout decorView, FrameLayout layer) {
		this.tabLabel = tabLabel;
		this.decorView = decorView;
		this.layer = layer;
	}

	@Override
	public void run() {
		// Fade the tab label out, then remove its layer.
		ViewPropertyAnimator.animate(this.tabLabel).alpha(0.0F)
				.setDuration(this.tabLabel.getContext().getResources()
						.getInteger(android.R.integer.config_shortAnimTime))
				.setListener(new FadeOutListener(this));
	}
}
