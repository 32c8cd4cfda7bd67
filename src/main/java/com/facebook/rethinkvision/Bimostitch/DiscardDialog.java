/*
 * A discard confirmation dialog with OK and cancel buttons. Both buttons report to a single
 * OnDialogClickListener, passing the dialog, the target request code and the button constant. The
 * listener can tell the two apart only by that last value. The listener is found in onAttach,
 * which runs before the dialog is built.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class DiscardDialog extends DialogFragment {
  public static String TAG = "com.facebook.rethinkvision.Bimostitch.DiscardDialog";

  public OnDialogClickListener mListener = null;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder
        .setTitle(R.string.discard)
        .setMessage(R.string.dialog_discard)
        .setPositiveButton(
            R.string.ok,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // `which` is the positive button constant here and the negative one in the cancel
                // handler.
                mListener.onDialogButtonClicked(DiscardDialog.this, getTargetRequestCode(), which);
              }
            })
        .setNegativeButton(
            R.string.cancel,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                mListener.onDialogButtonClicked(DiscardDialog.this, getTargetRequestCode(), which);
              }
            });
    // Create the AlertDialog object and return it
    return builder.create();
  }

  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);

    // A target fragment, when one is set, takes priority over the host activity as the receiver of
    // clicks.
    Fragment fragment = getTargetFragment();
    try {
      // Instantiate the OnDialogClickListener so we can send events to the host
      if (fragment != null) mListener = (OnDialogClickListener) fragment;
      else mListener = (OnDialogClickListener) activity;

    }
    catch (ClassCastException e) {
      // The host doesn't implement the interface, throw exception
      if (fragment != null)
        throw new ClassCastException(fragment.toString() + " must implement OnDialogClickListener");
      else
        throw new ClassCastException(activity.toString() + " must implement OnDialogClickListener");
    }
  }
}
