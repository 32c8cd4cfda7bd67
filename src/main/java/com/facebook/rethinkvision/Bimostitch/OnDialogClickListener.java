package com.facebook.rethinkvision.Bimostitch;

import androidx.fragment.app.DialogFragment;

//Generic listener for dialog button clicks
public interface OnDialogClickListener {
    /**
     * ImageSelectorFrag implements this with an empty body, so clicks routed to it have no effect.
     */
    void onDialogButtonClicked(DialogFragment dialog, int requestCode, int which);

}
