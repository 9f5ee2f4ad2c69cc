/*
 * Builds one page of a four-page intro pager, with the page index from its arguments choosing the
 * text, image and action button. The host activity must implement `OnGetStartedListener`, and the
 * action button forwards its clicks there. The first time a page becomes visible to the user, an
 * analytics event is sent and a per-page flag is stored in the "monitor" preferences so the event
 * is not sent again. These preference keys are the same ones `SliderPagerFragment` uses, so
 * whichever class records a page first suppresses the other. On screens that are not tall enough,
 * the slide image is shrunk.
 */
package com.teldelin.activity.splash_new;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.teldelin.MyApplication;
import com.teldelin.tabletsecurity.R;

/**
 *  Fragment showing a single slide
 */
public class SliderFragment extends Fragment {

    /**
     * Holds 0 to 3, read from the arguments in `onCreateView`. Any other value matches no case, so
     * the layout's defaults stay in place.
     */
    private int page;

    private ImageView slideImage;
    private TextView titleView;
    private TextView messageView;
    private Button actionButton;
    private OnGetStartedListener listener;

    /**
     * Combined with the page number, this forms the preference key, e.g. "sliderShownKey2" for
     * page 2.
     */
    private static String shownKeyPrefix = "sliderShownKey";


    /**
     * tell if a slide is shown before
     * @param page_number
     * @return true is alrady shown before
     */
    private boolean isSliderShown(int page_number){
        // Needs an attached activity, since `getActivity` supplies the preferences.
        SharedPreferences prefs = getActivity().getSharedPreferences("monitor", getActivity().MODE_PRIVATE);
        boolean is_shown = prefs.getBoolean(shownKeyPrefix + Integer.toString(page_number), false);
        return is_shown;
    }

    private void markSliderShown(int page_number){
        SharedPreferences prefs = getActivity().getSharedPreferences("monitor", getActivity().MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(shownKeyPrefix + Integer.toString(page_number), true);
        editor.apply();
    }



    /**
     * Interface implement to handle the "Skip" and "Get Started" button events
     **/
    public interface OnGetStartedListener {
        void onGetStarted();
    }

    /**
     * If the activity does not implement the listener, the cast fails and is rethrown with a
     * message, so attaching fails immediately.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnGetStartedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement OnGetStartedListener");
        }
    }

    /**
     * Constructs a new instance of SliderFragment
     *
     * @param page Fragment's position
     * @return             Slider fragment
     */
    public static SliderFragment newInstance(int page) {
        SliderFragment fragment = new SliderFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Expects the arguments set by `newInstance`, so the fragment should be created through
        // it.
        page = getArguments().getInt("page");
        return inflater.inflate(R.layout.splash_view_pager_content_horizontal, container, false);
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Typeface roboBold
                = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Bold.ttf");
        Typeface roboLight
                = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");

        slideImage = (ImageView)view.findViewById(R.id.sliderImage);

        //  shrink the image on screens that are not tall enough
        WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        //  get ratio
        double ratio = (double)metrics.heightPixels / (double)metrics.widthPixels;

        if ( ratio < 1.6 ){     // use half the screen width, keeping the screen's aspect ratio
            // For example, a 800x1024 screen gives a ratio of 1.28, so the image becomes 400 by
            // 512. A 1280x800 screen gives a ratio of 0.625, so the image becomes 640 by 400. At a
            // ratio of 1.6 or more, the layout size is kept.
            int width = (int)(metrics.widthPixels * 0.5);
            int height = (int)(width * ratio);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( width, height );
            params.gravity = Gravity.CENTER_HORIZONTAL;
            slideImage.setLayoutParams(params);
        }

        titleView = (TextView)view.findViewById(R.id.slideTitle);
        titleView.setTypeface(roboBold);
        messageView = (TextView)view.findViewById(R.id.slideMessage);
        messageView.setTypeface(roboLight);
        actionButton = (Button)view.findViewById(R.id.buttonAction);
        actionButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onGetStarted();
                    }
                }
        );
        // Resolves the borderless selectable background from the theme. Its resource id becomes
        // the button background on pages 0 and 3.
        TypedValue resourceId = new TypedValue();
        getActivity().getTheme().resolveAttribute(
                android.support.v7.appcompat.R.attr.selectableItemBackgroundBorderless, resourceId, true
        );
        // Pages 0 and 3 show the button, as Skip and Get Started. Pages 1 and 2 hide it with
        // `INVISIBLE`, which still keeps its space in the layout.
        switch (page){
            case 0:
                titleView.setText(R.string.slider_1_title);
                messageView.setText(R.string.slider_1_words_tablet);
                titleView.setTextColor(getResources().getColor(R.color.sliderGreen));
                messageView.setTextColor(getResources().getColor(R.color.sliderGreen));
                slideImage.setImageDrawable(
                        getResources().getDrawable(R.drawable.slider1_white_bg)
                );
                actionButton.setText(R.string.skip);
                actionButton.setTextColor(getResources().getColor(R.color.lightGrey));
                actionButton.setBackgroundResource(resourceId.resourceId);
                actionButton.setVisibility(View.VISIBLE);
                break;
            case 1:
                titleView.setText(R.string.slider_2_title);
                messageView.setText(R.string.slider_2_words_tablet);
                titleView.setTextColor(getResources().getColor(R.color.sliderGreen));
                messageView.setTextColor(getResources().getColor(R.color.sliderGreen));
                slideImage.setImageDrawable(
                        getResources().getDrawable(R.drawable.slider2_white_bg)
                );
                actionButton.setVisibility(View.INVISIBLE);
                break;
            case 2:
                titleView.setText(R.string.slider_3_title);
                messageView.setText(R.string.slider_3_words_tablet);
                titleView.setTextColor(getResources().getColor(R.color.sliderGreen));
                messageView.setTextColor(getResources().getColor(R.color.sliderGreen));
                slideImage.setImageDrawable(
                        getResources().getDrawable(R.drawable.slider3_white_bg)
                );
                actionButton.setVisibility(View.INVISIBLE);
                break;
            case 3:
                titleView.setText(R.string.slider_4_title);
                messageView.setText(R.string.slider_4_words_tablet);
                titleView.setTextColor(getResources().getColor(R.color.sliderGreen));
                messageView.setTextColor(getResources().getColor(R.color.sliderGreen));
                slideImage.setImageDrawable(
                        getResources().getDrawable(R.drawable.slider4_white_bg)
                );
                actionButton.setTextColor(getResources().getColor(R.color.sliderGreen));
                actionButton.setText(R.string.get_started);
                actionButton.setTextSize(20);
                actionButton.setBackgroundResource(resourceId.resourceId);
                actionButton.setVisibility(View.VISIBLE);
                break;
        }

        // The pager may set the visibility hint before or after the view exists, so both this
        // check and `setUserVisibleHint` can report. The stored flag turns any second report for
        // the same page into a no-op.
        if (getUserVisibleHint()) {
            reportSliderShown();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Checking `getView` skips reporting when the hint arrives before the view has been
        // created; `onViewCreated` covers that case.
        if (isVisibleToUser && getView() != null) {
            reportSliderShown();
        }
    }

    private void reportSliderShown() {
        //  if this slide is not shown before, send open event to google analytics
        if ( ! isSliderShown(page) ) {
            // The label is 1-based, so page 0 becomes "slider_1".
            String label = "slider_" + Integer.toString(page + 1);

            // log event UI in Google Analytics
            Tracker t = MyApplication.getTracker();
            t.send(
                    new HitBuilders.EventBuilder().setCategory("NewSlider").setAction(label).setLabel("Parental_Control").setValue(1).build()
            );
            // The page is marked after sending, so the event fires once per page for as long as
            // the preference remains.
            markSliderShown(page);
        }
    }
}
