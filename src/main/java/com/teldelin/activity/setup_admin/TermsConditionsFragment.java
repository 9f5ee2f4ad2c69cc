/*
 * Shows the terms of use and the privacy policy as an expandable list with one group per document.
 * Each group holds a single WebView child that loads its URL from the static `urls` table. The
 * adapter keeps only one group open by collapsing every other group when one expands. It also
 * keeps each group's arrow image in sync with its expanded state. `onViewCreated` binds the two
 * buttons and the adapter, and `onStart` then expands the first group after a short delay. Accept
 * opens the registration activity with a mode flag taken from the `launchMode` argument, while
 * Cancel just finishes the activity.
 */
package com.teldelin.activity.setup_admin;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldelin.activity.UserRegisterationActivity;
import com.teldelin.activity.feature.app.group.ContentSwapFragment;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.DeviceChecks;

public class TermsConditionsFragment extends ContentSwapFragment{


    /**
     * Called by the adapter's `onGroupExpanded` before the other groups are collapsed, and only
     * when `groupListener` is non-null.
     */
    public interface GroupExpandListener {
        void onGroupExpanded(int groupPosition);
    }

    /**
     * Adapter for terms expandablelistview
     */
    public static class TermsExpandableAdapter extends BaseExpandableListAdapter{
        /**
         * When null, expansions skip the callback and only collapse the other groups.
         */
        private GroupExpandListener groupListener;
        /**
         * Used both to collapse the other groups and to switch touch interception off while a
         * WebView inside a child row is being touched.
         */
        private ExpandableListView listView;
        private String[] groups;
        /**
         * Indexed as `[group][child]`, and each entry is a URL. There must be one row per entry of
         * `groups`, because `getChildrenCount` and `getChildView` index it by group position.
         */
        private String[][] children;
        /**
         * Maps a group position to the indicator ImageView most recently bound for it in
         * `getGroupView`. `updateIndicator` reads from this map, so it needs that group's view to
         * have been bound first.
         */
        private SparseArray<ImageView> indicators;

        /**
         * Caches the WebView lookup on a recycled child row so `findViewById` runs only when the
         * row is inflated.
         */
        private static class WebViewHolder {
            WebView webView;
        }

        /**
         * Constructs a TermsExpandableAdapter instance
         * @param listView {@link ExpandableListView} using the adapter
         * @param groups {@link String[]} containing the titles of the groups
         * @param children {@link String[][]} containing the urls to webpages
         */
        public TermsExpandableAdapter(ExpandableListView listView, String[] groups,String[][] children){
            this.listView = listView;
            this.groups = groups;
            this.children = children;
            this.indicators = new SparseArray<>();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return children[groupPosition][childPosition];
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The child position doubles as its id. This matches `hasStableIds` returning true,
            // since the arrays are fixed once the adapter is built.
            return childPosition;
        }
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            WebViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.terms_conditions_child, parent, false);
                holder = new WebViewHolder();
                holder.webView = (WebView) convertView.findViewById(R.id.webView);
                convertView.setTag(holder);
            } else {
                holder = (WebViewHolder) convertView.getTag();
            }
            // The WebView's tag holds the URL it last loaded, so rebinding the same row leaves the
            // page alone. For example, a recycled row tagged with the terms URL that is asked to
            // show the privacy URL gets reconfigured, stopped, reloaded and retagged.
            String url = children[groupPosition][childPosition];
            if (!url.equals(holder.webView.getTag())) {
                configureWebView(holder.webView);
                // Stops any load still running for the previous URL before the new one starts.
                holder.webView.stopLoading();
                holder.webView.loadUrl(url);
                holder.webView.setTag(url);
            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return children[groupPosition].length;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups[groupPosition];
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public int getGroupCount() {
            return groups.length;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder holder;
            if(convertView == null){
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.terms_conditions_group, parent, false);
                holder = new GroupViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.label_group_indicator);
                holder.indicator = (ImageView) convertView.findViewById(R.id.iv_indicator);
                holder.separator = (TextView) convertView.findViewById(R.id.cellSeparator);
                convertView.setTag(holder);
            }
            else{
                holder = (GroupViewHolder) convertView.getTag();
            }

            // The separator is hidden under an expanded header and shown under a collapsed one.
            if(isExpanded){
                holder.separator.setVisibility(View.GONE);
            }
            else{
                holder.separator.setVisibility(View.VISIBLE);
            }

            holder.label.setText(groups[groupPosition]);
            // The indicator is stored before `updateIndicator` runs because that method looks the
            // view up in this map. A recycled header overwrites the entry for its new position.
            indicators.put(groupPosition, holder.indicator);
            updateIndicator(groupPosition,isExpanded);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
        }

        /**
         * Gives accordion behaviour: the listener runs first, then every group except the expanded
         * one is collapsed. With two groups, expanding group 1 collapses group 0.
         */
        @Override
        public void onGroupExpanded(int groupPosition) {
            if(groupListener != null)
                groupListener.onGroupExpanded(groupPosition);
            for(int i = 0;i < getGroupCount();i++){
                if(i != groupPosition)
                    listView.collapseGroup(i);
            }
        }

        /**
         * Notifies the adapter that the indicator for a specific group has changed its state.
         *
         * @param groupPosition Position of the group that its indicator changed
         * @param isExpanded If the group is now expanded
         */
        public void updateIndicator(int groupPosition, boolean isExpanded){
            // Uses the "less" arrow for an expanded group and the "more" arrow for a collapsed
            // one.
            if(isExpanded)
                indicators.get(groupPosition).setImageResource(R.drawable.ic_expand_less_black_48dp);
            else
                indicators.get(groupPosition).setImageResource(R.drawable.ic_expand_more_black_48dp);
        }

        /**
         * Configures the {@link WebView} instance to enforce the desired settings
         * @param webView View instance to be configured
         */
        public void configureWebView(WebView webView){
            WebSettings webSettings = webView.getSettings();
            // JavaScript and zoom are on. `LOAD_CACHE_ELSE_NETWORK` serves a cached copy even if
            // it is stale and goes to the network only when nothing is cached.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }
            });
            webView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // The back key steps back through the WebView's history while it has any.
                    // Otherwise it returns false so the key reaches the activity.
                    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                    return false;
                }
            });

            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Let the list intercept touch events again.
                        listView.requestDisallowInterceptTouchEvent(false);
                    } else {
                        // Keep the list from intercepting touch events while the page is touched.
                        listView.requestDisallowInterceptTouchEvent(true);
                    }
                    // Returning false lets the WebView itself still receive the touch for
                    // scrolling and zooming.
                    return false;
                }
            });
        }

        private static class GroupViewHolder {
            TextView label;
            ImageView indicator;
            TextView separator;
        }
    }

    /**
     * Holds one URL per group, in the same order as the titles built in `onViewCreated`: terms
     * first, then privacy.
     */
    public static final String[][] urls = {
            {
                    "https://family.vendor.example/statics/terms.html"
            },
            {
                    "https://family.vendor.example/statics/privacy.html"
            }
    };

    private Button acceptAllButton;
    private Button cancelButton;
    private ExpandableListView expandableList;
    /**
     * Decides the `register_mode` extra sent when terms are accepted.
     */
    private String launchMode = "";

    private void closeActivity(){
        if(getActivity() != null)
            getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // When there are no arguments, or no `launchMode` key in them, the mode defaults to
        // "register".
        Bundle bundle = getArguments();
        if(bundle != null && bundle.containsKey("launchMode"))
            launchMode = bundle.getString("launchMode");
        else
            launchMode = "register";
        return inflater.inflate(R.layout.terms_conditions_frag, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Expands group 0 with animation 150 ms after start, once the list is in place. `onStart`
        // runs on every restart, so group 0 is expanded again each time.
        expandableList.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        expandableList.expandGroup(0,true);
                    }
                }, 150
        );
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DeviceChecks.init(getActivity());
        acceptAllButton = (Button)view.findViewById(R.id.acceptAll);
        acceptAllButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(getActivity() != null) {
                            Intent intent = new Intent(getActivity(), UserRegisterationActivity.class);
                            // The flag is true only when `launchMode` equals "register" ignoring
                            // case, so "Register" gives true and any other mode gives false.
                            intent.putExtra("register_mode",launchMode.equalsIgnoreCase("register"));
                            getActivity().startActivity(intent);
                            // Finishing means Back from the registration screen does not return to
                            // these terms.
                            getActivity().finish();
                        }
                    }
                }
        );
        cancelButton = (Button)view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeActivity();
                    }
                }
        );
        expandableList = (ExpandableListView)view.findViewById(R.id.expandable_list);
        // Dividers and the built-in group indicator (below) are turned off because the group
        // layout draws its own separator and arrow.
        expandableList.setDividerHeight(0);

        String[] groups = {
                getString(R.string.terms_of_use),
                getString(R.string.privacy_policy)
        };
        // The adapter receives the static array itself as its child data.
        String[][] children = urls;
        TermsExpandableAdapter adapter
                = new TermsExpandableAdapter(expandableList, groups, children);
        expandableList.setAdapter(adapter);
        expandableList.setGroupIndicator(null);
    }
}
