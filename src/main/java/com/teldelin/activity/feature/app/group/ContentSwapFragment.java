/*
 * Base fragment with two ways to change what sits in the content_frame container of its fragment
 * manager. replaceContent swaps the fragment without back-stack history. addWithBackStack hides
 * the current fragment and adds the new one on top, so Back removes it and shows the hidden one
 * again. Both commit allowing state loss.
 */
package com.teldelin.activity.feature.app.group;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.teldelin.tabletsecurity.R;

public class ContentSwapFragment extends Fragment {



    /**
     * Does nothing when getFragmentManager returns null, which happens when this fragment is not
     * attached.
     */
    protected void replaceContent(Fragment fragment) {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {

            Fragment contentFragment = fm.findFragmentById(R.id.content_frame);
            FragmentTransaction transaction = fm.beginTransaction();
            if (contentFragment != null) {
                transaction.remove(contentFragment);
            }
            transaction.replace(R.id.content_frame, fragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Unlike replaceContent this does not check the fragment manager, so the fragment must be
     * attached.
     */
    protected void addWithBackStack(Fragment fragment) {

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        Fragment currentContent = getFragmentManager().findFragmentById(R.id.content_frame);
        if (currentContent != null){
            transaction.hide(currentContent);
        }
        transaction.add(R.id.content_frame, fragment);

        transaction.addToBackStack(null);

        transaction.commitAllowingStateLoss();
    }



    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
