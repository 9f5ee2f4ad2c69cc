/*
 * Hosts the intro pager of four `SliderFragment` pages and the row of four dot indicators that
 * follow the selected page. It also records the first view of each page using the same analytics
 * event and preference keys as `SliderFragment`. Page 0 is reported when the view is created, and
 * the other pages are reported when they are selected. Because both classes check and set the same
 * flag, whichever one sees a page first sends the event and the other skips it.
 */
package com.teldelin.activity.splash_new;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.teldelin.MyApplication;
import com.teldelin.activity.feature.app.group.ContentSwapFragment;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.Logger;

public class SliderPagerFragment extends ContentSwapFragment {
    private ViewPager viewPager;
    private SliderPagerAdapter adapter;

    private ImageView indicator0;
    private ImageView indicator1;
    private ImageView indicator2;
    private ImageView indicator3;

    /**
     * This prefix is identical to the one in `SliderFragment`, so both classes read and write the
     * same per-page flags.
     */
    private static String shownKeyPrefix = "sliderShownKey";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The child fragment manager is used because the page fragments live inside this fragment.
        adapter = new SliderPagerAdapter(this.getChildFragmentManager());
        //Inflate layout for the fragment
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.splash_view_pager_horizontal, container, false);
        root.setBackgroundResource(R.color.sliderWhite);
        viewPager = (ViewPager)root.findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);
        return root;
    }

    /**
     * tell if a slide is shown before
     * @param page_number
     * @return true is alrady shown before
     */
    private boolean isSliderShown(int page_number){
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


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        indicator0 = (ImageView)view.findViewById(R.id.slideIndicator0);
        indicator1 = (ImageView)view.findViewById(R.id.slideIndicator1);
        indicator2 = (ImageView)view.findViewById(R.id.slideIndicator2);
        indicator3 = (ImageView)view.findViewById(R.id.slideIndicator3);

        //  if this slide is not shown before, send open event to google analytics
        if ( ! isSliderShown(0) ) {
            String label = "slider_" + Integer.toString(1);
            // log event UI in Google Analytics
            Tracker t = MyApplication.getTracker();
            // When no tracker is available, no event is sent, but page 0 is still marked as shown
            // below.
            if (t != null) {
                t.send(
                        new HitBuilders.EventBuilder().setCategory("NewSlider").setAction(label).setLabel("Parental_Control").setValue(1).build()
                );
                Logger.log("track", "Slider 0 track event is sent to google");
            }

            markSliderShown(0);
        }

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Exactly one dot is marked selected. Positions stay within 0 to 3 because the
                // adapter reports 4 pages.
                switch (position){
                    case 0:
                        indicator0.setImageResource(R.drawable.slide_selected);
                        indicator1.setImageResource(R.drawable.slide_unselected);
                        indicator2.setImageResource(R.drawable.slide_unselected);
                        indicator3.setImageResource(R.drawable.slide_unselected);
                        break;
                    case 1:
                        indicator0.setImageResource(R.drawable.slide_unselected);
                        indicator1.setImageResource(R.drawable.slide_selected);
                        indicator2.setImageResource(R.drawable.slide_unselected);
                        indicator3.setImageResource(R.drawable.slide_unselected);
                        break;
                    case 2:
                        indicator0.setImageResource(R.drawable.slide_unselected);
                        indicator1.setImageResource(R.drawable.slide_unselected);
                        indicator2.setImageResource(R.drawable.slide_selected);
                        indicator3.setImageResource(R.drawable.slide_unselected);
                        break;
                    case 3:
                        indicator0.setImageResource(R.drawable.slide_unselected);
                        indicator1.setImageResource(R.drawable.slide_unselected);
                        indicator2.setImageResource(R.drawable.slide_unselected);
                        indicator3.setImageResource(R.drawable.slide_selected);
                        break;
                }

                //  if this slide is not shown before, send open event to google analytics
                if ( ! isSliderShown(position) ) {
                    String label = "slider_" + Integer.toString(position + 1);

                    // position == 0 is skipped because it is already sent in onviewcreated()
                    if ( position != 0 ) {
                        // log event UI in Google Analytics
                        Tracker t = MyApplication.getTracker();
                        t.send(
                                new HitBuilders.EventBuilder().setCategory("NewSlider").setAction(label).setLabel("Parental_Control").setValue(1).build()
                        );
                        Logger.log("track", "Slider " + " track event is sent to google, position: " + label);
                    }

                    // Marks the page even for position 0, whose event was handled in
                    // `onViewCreated`.
                    markSliderShown(position);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    /**
     * Pager adapter supplying the slide fragments
     */
    private class SliderPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Constructs a SliderPagerAdapter
         *
         * @param fm The fragment's parent FragmentManager
         */
        public SliderPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a fresh page. The state adapter can destroy and recreate off-screen
            // pages, which re-runs their view setup.
            return SliderFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            //  return how many slides
            return 4;
        }
    }
}
