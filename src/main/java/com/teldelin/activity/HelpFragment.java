/*
 * Shows a grid of help items and, each time the fragment starts, picks which fragment to put in
 * the host's fragmentMainContent container from billing state stored in shared preferences.
 * onStart parses the JSON string in the "billing" preferences into billingInfo and may mark it
 * subscribed, then calls applyBillingStatus. applyBillingStatus checks the flags in a fixed order
 * and either adds a WebFilterFragment or falls back to showLandingPage. Grid taps are passed by
 * position to the host activity, which must implement ShowSelectedControllerListener.
 */
package com.teldelin.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import com.teldelin.tabletsecurity.R;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpFragment extends Fragment {

    /**
     * Passed to the grid adapter in setupGrid together with the helpItemTabletWeb string array.
     */
    private Integer[] helpItemIcons = {R.drawable.timer, R.drawable.application_lock, R.drawable.webfilter, R.drawable.settings};
    /**
     * Set in onAttach from the host activity. The grid click handler calls it with no null check,
     * so clicks rely on onAttach having run.
     */
    private ShowSelectedControllerListener listener;
    /**
     * Parsed in onStart and read only by applyBillingStatus. When the stored string is empty, the
     * value from an earlier start is kept.
     */
    private JSONObject billingInfo;

    public interface ShowSelectedControllerListener {
        public void onItemSelected2(int position);
    }

    /**
     * Adds a TrialLandingFragment tagged LANDINGPAGE only when the main content container holds no
     * fragment, so repeated calls from onStart do not stack copies. If a fragment is already
     * there, the transaction is begun but never committed, and nothing changes.
     */
    private void showLandingPage() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment oldFragment = fragmentManager.findFragmentById(R.id.fragmentMainContent);
        Fragment trialFragment = fragmentManager.findFragmentByTag("LANDINGPAGE");
        if ((oldFragment == null)) {
            trialFragment = new TrialLandingFragment();
            ft.add(R.id.fragmentMainContent, trialFragment, "LANDINGPAGE");
            ft.commit();
        }
    }

    /**
     * Checks isSub, isNewTrail, isTrail and isTrailExp in that order and acts on the first one
     * that is present and true. A missing or false key falls through to the next check. For
     * example, {"isTrail":true,"isTrailExp":true} writes trialExpired=false and shows the landing
     * page, because isTrail is checked first.
     */
    private void applyBillingStatus() {
        SharedPreferences billingPrefs = getActivity().getSharedPreferences("billing", 0);
        Editor e = billingPrefs.edit();
        try {
            if (billingInfo != null && billingInfo.has("isSub") && billingInfo.getBoolean("isSub")) {

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                Fragment oldFragment = fragmentManager.findFragmentById(R.id.fragmentMainContent);
                // The purchased view is added when the container is empty or still holds the trial
                // landing page. Any other fragment already there is left alone. add places the new
                // fragment without removing the existing one.
                if ((oldFragment == null) || (oldFragment instanceof TrialLandingFragment)) {
                    Fragment trialFragment2 = new WebFilterFragment();
                    ft.add(R.id.fragmentMainContent, trialFragment2, "LANDINGPURCHASED");
                    ft.commit();
                }
                // apply writes asynchronously here, while the trial branches below use commit,
                // which writes before returning.
                e.putBoolean("userPurchased", true);
                e.apply();
            } else if (billingInfo != null && billingInfo.has("isNewTrail") && billingInfo.getBoolean("isNewTrail")) {
                e.putBoolean("trialExpired", false);
                e.commit();
                showLandingPage();
            } else if (billingInfo != null && billingInfo.has("isTrail") && billingInfo.getBoolean("isTrail")) {
                e.putBoolean("trialExpired", false);
                e.commit();
                showLandingPage();
            } else if (billingInfo != null && billingInfo.has("isTrailExp") && billingInfo.getBoolean("isTrailExp")) {
                // Only this branch sets trialExpired to true; the two trial branches above clear
                // it.
                e.putBoolean("trialExpired", true);
                e.commit();
                showLandingPage();
            } else {

                //Default is noPurchase case, show the trail landing fragment
                //if landing page is already in backstack, don't add again 
                showLandingPage();

            }
        } catch (JSONException e1) {
            // getBoolean throws when a flag holds a value it cannot read as a boolean. The error
            // is only printed, and no fragment is placed.
            e1.printStackTrace();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the interface fails this cast, and the exception is
            // rethrown with a message naming that activity.
            listener = (ShowSelectedControllerListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ShowSelectedControllerListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with attachToRoot false because the fragment system attaches the returned view
        // to the container itself.
        View result = inflater.inflate(R.layout.helpnew, container, false);
        this.setupGrid(result);
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        final SharedPreferences billingPrefs = getActivity().getApplicationContext().getSharedPreferences("billing", 0);
        final SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("monitor", 0);

        try {
            // An empty string means no status was stored. In that case an earlier billingInfo is
            // kept, or an empty object is made on the first start, which sends applyBillingStatus
            // to its default branch.
            String billingStatus = billingPrefs.getString("billingStatus", "");
            if (billingStatus.length() > 0) {
                billingInfo = new JSONObject(billingStatus);
            } else if (billingInfo == null) {
                billingInfo = new JSONObject();
            }
            // A device with regDate set but registrationTimeMillis still zero is treated as
            // subscribed. This changes only the in-memory object; nothing is written back to
            // preferences.
            if (prefs.getLong("registrationTimeMillis", 0) == 0 && prefs.getLong("regDate", 0) > 0) {
                billingInfo.put("isSub", true);
            }
            applyBillingStatus();
        } catch (Exception e1) {
            // Also reached when the stored status is not valid JSON. applyBillingStatus then does
            // not run on this start.
            e1.printStackTrace();
        }

        final boolean welcomeScreenShownOnce = getActivity().getSharedPreferences("monitor", 0).getBoolean("welcomeScreenShown", false);


    }

    public void setupGrid(View rootView) {
        GridView gridView = (GridView) rootView.findViewById(R.id.gridview);
        String[] grid2Names = getResources().getStringArray(R.array.helpItemTabletWeb);
        // getActivity is non-null here because onCreateView runs after onAttach.
        gridView.setAdapter(new HelpIconAdapter(getActivity(), helpItemIcons, grid2Names, true));

        gridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The host activity receives the cell index, starting at 0 for the first icon.
                listener.onItemSelected2(position);
            }
        });

    }

}
