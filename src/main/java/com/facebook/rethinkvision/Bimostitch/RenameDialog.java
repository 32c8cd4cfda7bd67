/*
 * Shows a rename prompt with a single text field that can be pre-filled with the current name, and
 * reports OK or Cancel to a listener. The listener is resolved in onAttach, using the target
 * fragment if one is set and the host activity otherwise. After a click, the listener reads the
 * typed text through getNewName.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Callers can put the current name in the arguments under CURRENT_NAME and set a target fragment
 * plus request code, which is forwarded to the listener.
 */
public class RenameDialog extends DialogFragment {
	public final static String TAG = "com.facebook.rethinkvision.Bimostitch.RenameDialog";
	public final static String CURRENT_NAME = "CURRENT_NAME";

	private OnDialogClickListener mListener;
	private EditText input;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// add EditText to DialogFragment
	    input = new EditText(getActivity());
	    final int padding = (int) getActivity().getResources().getDimension(R.dimen.padding);
	    
	    // see if we are passed in the current file name
	    Bundle args = getArguments();
	    if (args != null) {
	    		input.setText(args.getString(CURRENT_NAME));
	    }
	    	
		builder.setTitle(R.string.rename)
			.setMessage(R.string.dialog_rename)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
		            // Both buttons use the same callback, and the button constant in id (positive
		            // or negative) tells them apart.
		            mListener.onDialogButtonClicked(RenameDialog.this, getTargetRequestCode(), id);
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int id) {
		        		mListener.onDialogButtonClicked(RenameDialog.this, getTargetRequestCode(), id);
		        	}
			});
		
		AlertDialog dialog = builder.create();
		// The view is set on the created dialog rather than the builder, because this overload
		// applies the same padding on all four sides.
		dialog.setView(input, padding, padding, padding, padding);  
		
		return dialog;
	}
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		Fragment parentFragment = getTargetFragment();
		try {
			// A target fragment takes precedence, so a fragment that shows this dialog receives
			// the callbacks instead of its activity.
			if (parentFragment != null)
				mListener = (OnDialogClickListener) parentFragment;
			else
				mListener = (OnDialogClickListener) activity;
		} catch (ClassCastException e) {
			if (parentFragment != null)
				throw new ClassCastException(parentFragment.toString() + " must implement OnDialogClickListener");
			else
				throw new ClassCastException(activity.toString() + " must implement OnDialogClickListener");
		}
	}
	
	public String getNewName() {
		// Returns null if the dialog view has not been created yet.
		if (input != null)
			return input.getText().toString();
		return null;
	}
}
