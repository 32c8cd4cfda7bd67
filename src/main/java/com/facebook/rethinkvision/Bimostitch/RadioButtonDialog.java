/*
 * Shows a titled single-choice list built from its arguments and reports the picked index to a
 * listener, tagged with the request code from those arguments. Tapping an item reports its index
 * and dismisses the dialog. Cancel reports -1 as both request code and result. The listener is the
 * target fragment when one is set, otherwise the host activity.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class RadioButtonDialog extends DialogFragment {

    public static final String REQUEST_CODE = "request_code";
    public static final String ITEMS = "items";
    public static final String SELECTED_ITEM = "selected_items";

    public static final String TITLE = "title";

    public static final String TAG = "com.facebook.rethinkvision.Bimostitch.RadioButtonDialog";

    public OnDialogClickListener mListener = null;

    public int requestCode = -1;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Bundle args = getArguments();
        CharSequence items[] = args.getCharSequenceArray(ITEMS);
        // The request code is read from the arguments on each creation, so it survives recreation
        // of the fragment.
        requestCode = args.getInt(REQUEST_CODE);
        int checkedItem = args.getInt(SELECTED_ITEM);

        builder.setTitle((args.getString(TITLE)));
        builder.setSingleChoiceItems(items, checkedItem,  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    mListener.onDialogButtonClicked(null, requestCode, id);
                    dialog.dismiss();
                }
        })

        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // AlertDialog dismisses itself after a button click, so Cancel needs no dismiss
                // call; the -1 request code lets listeners ignore it.
                mListener.onDialogButtonClicked(RadioButtonDialog.this, -1, -1);
            }
        });

        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A listener that does not implement OnDialogClickListener fails at attach time, with a
        // message naming the object.
        Fragment fragment = getTargetFragment();
        try {
            if (fragment != null) {
                mListener = (OnDialogClickListener) fragment;
            }
            else {
                mListener = (OnDialogClickListener) context;
            }
        } catch (ClassCastException e) {
            if (fragment != null)
                throw new ClassCastException(fragment.toString()
                        + " must implement OnDialogClickListener");
            else
                throw new ClassCastException(context.toString()
                        + " must implement OnDialogClickListener");
        }
    }
}
