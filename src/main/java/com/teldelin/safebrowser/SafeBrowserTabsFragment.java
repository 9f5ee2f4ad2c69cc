/*
 * Shows the open browser tabs as thumbnail cards that the user can tap to switch to, swipe away,
 * or close with a delete button. onStart finds the BrowserController if setController was not
 * called, sizes the thumbnails from the screen width, and fills a vertical list in portrait or a
 * horizontal strip in landscape. Each card is tagged with its tab index. Closing goes through
 * selectTab, which asks the controller to close the tab, schedules a rebuild after the next layout
 * so indexes match the shorter list, and keeps activeTabIndex on the same tab. tabContainer refers
 * to the container that the last show call filled.
 */
package com.teldelin.safebrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.teldelin.tabletsecurity.R;

import java.util.List;

public class SafeBrowserTabsFragment extends Fragment {

	/**
	 * The controller's tab list, read in onStart; card positions index into it.
	 */
	private List<TabState> tabs;
	private BrowserController controller;
	private LinearLayout tabContainer;
	/**
	 * Set when the active tab itself is closed from this screen; onStop resets it.
	 */
	private boolean tabSelected;
	private int thumbWidth;
	private int thumbHeight;
	/**
	 * Index of the tab that was active when the screen opened, moved down as earlier tabs close;
	 * -1 after onStop.
	 */
	private int activeTabIndex;

	public SafeBrowserTabsFragment() {

	}

	/**
	 * Portrait here means the display is narrower than it is tall, the same width-with-height
	 * comparison that onStart uses.
	 */
	private boolean isPortrait() {
		Display display = ((WindowManager) controller.getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		if (metrics.widthPixels < metrics.heightPixels) {
			return true;
		}
		return false;
	}

	/**
	 * Clears the current cards now and rebuilds them on the next global layout pass, using the
	 * orientation the display has at call time; the listener removes itself so the rebuild runs
	 * once.
	 */
	private void rebuildTabs() {
		if (isPortrait()) {
			tabContainer.removeAllViews();
			ViewTreeObserver viewTreeObserver = tabContainer.getViewTreeObserver();
			viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					showVerticalTabs();
					ViewTreeObserver obs = tabContainer.getViewTreeObserver();
					// removeOnGlobalLayoutListener exists from API 16; older releases only have
					// removeGlobalOnLayoutListener.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						obs.removeOnGlobalLayoutListener(this);
					}
					else {
						obs.removeGlobalOnLayoutListener(this);
					}
				}
			});
		}
		else {
			tabContainer.removeAllViews();
			ViewTreeObserver viewTreeObserver = tabContainer.getViewTreeObserver();
			viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					showHorizontalTabs();
					ViewTreeObserver obs = tabContainer.getViewTreeObserver();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						obs.removeOnGlobalLayoutListener(this);
					}
					else {
						obs.removeGlobalOnLayoutListener(this);
					}
				}
			});
		}
	}

	private void showHorizontalTabs() {

		ScrollView scrollView = (ScrollView) controller.getActivity().findViewById(R.id.verticalScrollView);
		// Without the vertical scroll view no cards are built, and an error dialog is shown whose
		// OK button triggers a back press.
		if (scrollView != null) {
			scrollView.setVisibility(View.GONE);
		} else {
			showErrorDialog(controller.getActivity().getString(R.string.browser_error), controller.getActivity().getString(R.string.errorPleaseTryAgainContactDev));
			return;
		}
		HorizontalScrollView horizontalScrollView = (HorizontalScrollView) controller.getActivity().findViewById(R.id.horizontalScrollView);
		horizontalScrollView.setVisibility(View.VISIBLE);
		tabContainer = (LinearLayout) controller.getActivity().findViewById(R.id.dismissable_container_horizontal);
		LayoutInflater inflater = controller.getActivity().getLayoutInflater();

		// A card's tag and bound position are its index in tabs, so they stay valid only until the
		// list changes; this is why closing a tab rebuilds every card.
		for (int index = 0; index <= tabs.size() - 1; index++) {

			// Loop through the number of tabs, inflating views for each one
			final View tabView;

			tabView = inflater.inflate(R.layout.safe_browser_tab_fragment_view, null);
			tabView.setTag(index);

			// A swipe that dismisses the card closes the tab at the card's tagged index and
			// removes the card.
			final SwipeDismissTouchListener touchListener = new SwipeDismissTouchListener(controller, isPortrait(), tabView, index, new SwipeDismissTouchListener.DismissCallback() {

				@Override
				public void onDismiss(View view, Object token) {
					if (view.getTag() != null) {
						selectTab((int) view.getTag());
					}
					tabContainer.removeView(tabView);
				}
			});

			tabView.setOnTouchListener(touchListener);
			tabContainer.addView(tabView);
			bindTab(tabView, index);
		}
	}

	private void showVerticalTabs() {

		ScrollView scrollView = (ScrollView) controller.getActivity().findViewById(R.id.verticalScrollView);
		if (scrollView != null) {
			scrollView.setVisibility(View.VISIBLE);
		} else {
			showErrorDialog(controller.getActivity().getString(R.string.browser_error), controller.getActivity().getString(R.string.errorPleaseTryAgainContactDev));
			return;
		}
		HorizontalScrollView horizontalScrollView = (HorizontalScrollView) controller.getActivity().findViewById(R.id.horizontalScrollView);
		horizontalScrollView.setVisibility(View.GONE);
		tabContainer = (LinearLayout) controller.getActivity().findViewById(R.id.dismissable_container);
		LayoutInflater inflater = controller.getActivity().getLayoutInflater();
		for (int index = 0; index <= tabs.size() - 1; index++) {
			// Loop through the number of tabs, inflating views for each one
			final View tabView;

			tabView = inflater.inflate(R.layout.safe_browser_tab_fragment_view, null);
			tabView.setTag(index);

			final SwipeDismissTouchListener touchListener = new SwipeDismissTouchListener(controller, isPortrait(), tabView, index, new SwipeDismissTouchListener.DismissCallback() {

				@Override
				public void onDismiss(View view, Object data) {
					if (view.getTag() != null) {
						selectTab((int) view.getTag());
					}
					tabContainer.removeView(tabView);
				}
			});

			tabView.setOnTouchListener(touchListener);
			tabContainer.addView(tabView);
			bindTab(tabView, index);
		}
	}

	/**
	 * Needs tabContainer set by an earlier show call; that container is cleared before the
	 * horizontal one is refilled.
	 */
	public void refreshHorizontal() {
		tabContainer.removeAllViews();
		showHorizontalTabs();
	}

	public void refreshVertical() {
		tabContainer.removeAllViews();
		showVerticalTabs();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
		return inflator.inflate(R.layout.safe_browser_show_tabs_fragment_views, container, false);
	}


	@Override
	public void onStart() {
		super.onStart();
		
		// The controller comes from setController, or else from the hosting SafeBrowserActivity's
		// tab manager; the lines below assume that one was found.
		if (controller == null) {
			BrowserController controller ;
			FragmentActivity activity = getActivity();
			if (activity != null && activity instanceof SafeBrowserActivity) {
				controller = ((SafeBrowserActivity) activity).getTabManager();
				this.controller = controller;
			}
		}
		tabs = controller.getTabs();

		DisplayMetrics metrics = new DisplayMetrics();
		controller.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// scale factor for the tab thumbnails, chosen by screen width
		float aspectRatio;

		// Thumbnails are 280x175 times this factor, picked from width bands that differ by
		// orientation. Portrait 720 px gives 1.5, so 420x262; portrait 1080 px gives 3.375, so
		// 945x590; landscape 1280 px gives 2.5, so 700x437; landscape 1100 px falls between the
		// bands and gets 1, so 280x175.
		if (metrics.widthPixels < metrics.heightPixels) {
			// portrait mode

			if (metrics.widthPixels >= 480 && metrics.widthPixels < 800) {
				aspectRatio = 1.5f;
			}
			else {
				aspectRatio = 1;
			}

			// These later checks override the first choice, so portrait widths of 800 px and above
			// end up at 2.5 or 3.375.
			if (metrics.widthPixels >= 800 && metrics.widthPixels < 1080) {
				aspectRatio = 2.5f;
			}

			if (metrics.widthPixels >= 1080) {
				aspectRatio = 3.375f;
			}
		}
		else {
			// landscape mode
			if (metrics.widthPixels >= 800 && metrics.widthPixels < 1080) {
				aspectRatio = 1.5f;
			}
			else {
				aspectRatio = 1;
			}

			if (metrics.widthPixels >= 1200 && metrics.widthPixels < 1700) {
				aspectRatio = 2.5f;
			}

			if (metrics.widthPixels >= 1700) {
				aspectRatio = 3.375f;
			}
		}

		thumbWidth = (int) (280 * aspectRatio);
		thumbHeight = (int) (175 * aspectRatio);

		// With no tabs no cards are built, and tabContainer is not set.
		if (tabs != null && tabs.size() != 0) {
			if (isPortrait()) {
				showVerticalTabs();
			} else {
				showHorizontalTabs();
			}
		}

		controller.setUrlEntryText(" ", true);
		controller.showAddFavoriteButton();
		controller.getTitleBar().setBackgroundResource(R.color.darkGrey);
		// Read after the cards are built; selectTab compares closed indexes against the tab active
		// on entry.
		activeTabIndex = controller.getTabIndex();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Restores the title bar colour that onStart darkened.
		controller.hideAddTabButton();
		controller.getTitleBar().setBackgroundResource(R.color.safeBrowserColorTheme);
		tabSelected = false;
		activeTabIndex = -1;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	public boolean isTabSelected() {
		return tabSelected;
	}

	public void setController(BrowserController controller) {
		this.controller = controller;
	}

	/**
	 * Closes the tab at index through the controller and schedules a rebuild. If that tab was the
	 * active one, tabSelected is set and the controller moves to tab 0. If it came before the
	 * active one, the active index shifts down to follow the same tab, e.g. active 3 and closing 1
	 * gives 2. Closing a later tab changes no index.
	 */
	private void selectTab(int index) {
		controller.closeTab(index);
		rebuildTabs();
		if (index == activeTabIndex) {
			tabSelected = true;
			controller.setTabIndex(0);
		} else if (index < activeTabIndex) {
			activeTabIndex--;
			controller.setTabIndex(activeTabIndex);
		}
	}

	public void showErrorDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(controller.getActivity());
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				controller.getActivity().onBackPressed();
			}
		});
		builder.show();
	}

	public void doNothing() {

	}

	/**
	 * Wires one card to tabs[position]: a tap switches to that tab by position and UUID, the label
	 * numbers it from 1, and the delete button animates the card out before the tab is closed.
	 */
	private void bindTab(final View view, final int position) {
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				controller.switchTab(position, tabs.get(position).getUuid());
			}
		});

		TextView label = (TextView) view.findViewById(R.id.tabInfo);
		String url = tabs.get(position).getUrl();

		// For position 1, a URL longer than one character gives the tab string, then 2, then the
		// URL in brackets; a null or one-character URL gives only the tab string and 2.
		if (url != null && url.length() > 1) {
			label.setText(controller.getActivity().getResources().getString(R.string.tab) + " " + (position + 1) + " (" + url + ")");
		} else {
			label.setText(controller.getActivity().getResources().getString(R.string.tab) + " " + (position + 1));
		}

		ImageView imageView = (ImageView) view.findViewById(R.id.tabView1);
		TabState ts = tabs.get(position);
		String docsPath = ts.getFolder();
		// Loads the thumbnail from the tab's folder at the size set in onStart, also passing the
		// default image path and a drawable resource.
		controller.getTabPagerHelper().loadBitmap(docsPath, controller.getDefaultImagePath(), imageView, R.drawable.safebrowserfavorite1610_tab, thumbWidth, thumbHeight);

		ImageView imageButton = (ImageView) view.findViewById(R.id.deleteTab);
		// The tag lets the click handler reach the whole card rather than just the button.
		imageButton.setTag(view);
		imageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final View tab = (View) v.getTag();
				// Portrait cards sit in a vertical list and slide out sideways, while landscape
				// cards sit in a strip and slide down; both then collapse in animateRemove.
				if (isPortrait()) {
					// slide the tab out sideways while fading it, then collapse it
					com.nineoldandroids.view.ViewPropertyAnimator.animate(tab).translationX(tab.getWidth()).alpha(0.0F).setDuration(controller.getActivity().getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {

						@Override
						public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
							animateRemove(tab);
						}
					});
				}
				else {
					// slide the tab out downwards while fading it, then collapse it
					com.nineoldandroids.view.ViewPropertyAnimator.animate(tab).translationY(tab.getHeight()).alpha(0.0F).setDuration(controller.getActivity().getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {

						@Override
						public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
							animateRemove(tab);
						}
					});
				}
			}
		});
	}


	/**
	 * Shrinks the card's height (portrait) or width (landscape) from its laid-out size to 1 px
	 * over the short animation time, then closes the tab and removes the card. The end listener
	 * puts alpha, translation and size back as they were.
	 */
	private void animateRemove(View view) {
		if (isPortrait()) {
			final View tabView = view;
			final ViewGroup.LayoutParams lp = tabView.getLayoutParams();
			final int originalHeight = tabView.getHeight();

			com.nineoldandroids.animation.ValueAnimator animator = com.nineoldandroids.animation.ValueAnimator.ofInt(new int[]{originalHeight, 1});
			
			animator.setDuration(controller.getActivity().getResources().getInteger(android.R.integer.config_shortAnimTime));
			animator.addListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(com.nineoldandroids.animation.Animator finished) {
					if (tabView != null) {
						
						// The tag still holds the card's index because cards are rebuilt only
						// after selectTab runs.
						selectTab((int) tabView.getTag());
						tabContainer.removeView(tabView);
						com.nineoldandroids.view.ViewHelper.setAlpha(tabView, 1.0F);
						com.nineoldandroids.view.ViewHelper.setTranslationX(tabView, 0.0F);
						lp.height = originalHeight;
						tabView.setLayoutParams(lp);
					}
				}	
			});

			final ViewGroup.LayoutParams layoutParams = lp;
			animator.addUpdateListener(new com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation) {
					// Writing the animated value into the layout params on every frame makes the
					// list close the gap gradually.
					layoutParams.height = (Integer) animation.getAnimatedValue();
					tabView.setLayoutParams(layoutParams);
				}
			});
			animator.start();
		} else {
			final View tabView = view;
			final ViewGroup.LayoutParams lp = tabView.getLayoutParams();
			final int originalWidth = tabView.getWidth();
			com.nineoldandroids.animation.ValueAnimator animator = com.nineoldandroids.animation.ValueAnimator.ofInt(new int[]{originalWidth, 1});
			
			animator.setDuration(controller.getActivity().getResources().getInteger(android.R.integer.config_shortAnimTime));
			animator.addListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(com.nineoldandroids.animation.Animator finished) {
					if (tabView != null) {
						tabContainer.removeView(tabView);
						selectTab((int) tabView.getTag());
						com.nineoldandroids.view.ViewHelper.setAlpha(tabView, 1.0F);
						com.nineoldandroids.view.ViewHelper.setTranslationY(tabView, 0.0F);
						lp.width = originalWidth;
						tabView.setLayoutParams(lp);
					}
				}	
			});

			final ViewGroup.LayoutParams layoutParams = lp;
			animator.addUpdateListener(new com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation) {
					layoutParams.width = (Integer) animation.getAnimatedValue();
					tabView.setLayoutParams(layoutParams);
				}
			});
			animator.start();
		}
	}
}
