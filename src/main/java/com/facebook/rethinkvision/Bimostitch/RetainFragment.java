package com.facebook.rethinkvision.Bimostitch;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A view-less fragment kept across activity recreation, so callbacks queued while an activity is
 * not ready are run by its next instance.
 */
public class RetainFragment extends Fragment {
    private static final String TAG = "com.facebook.rethinkvision.Bimostitch.RetainFragment";

    public List<Runnable> mPendingMainCallbacks = new ArrayList<Runnable>();
    public List<Runnable> mPendingPreviewCallbacks = new ArrayList<Runnable>();

    public RetainFragment() {
    }

    public static RetainFragment findOrCreateRetainFragment(FragmentManager fm) {
        RetainFragment fragment = (RetainFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RetainFragment();
            fm.beginTransaction().add(fragment, TAG).commit();
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }
}
