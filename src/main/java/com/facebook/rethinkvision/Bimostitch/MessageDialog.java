/*
 * Builds a plain alert whose title and message come from the MESSAGE_TITLE and MESSAGE arguments,
 * with a single OK button that dismisses it.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class MessageDialog extends DialogFragment {
    public static final String TAG = MessageDialog.class.getName();
    public static final String MESSAGE = "MESSAGE";
    public static final String MESSAGE_TITLE = "MESSAGE_TITLE";

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Bundle args = getArguments();
        // Both values stay null when the dialog was shown without arguments.
        String message = null, title = null;
        if (args != null) {
            message = args.getString(MESSAGE);
            title = args.getString(MESSAGE_TITLE);
        }
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Dismisses the dialog only; no result goes back to the target fragment.
                        dismiss();
                    }
                });
        return builder.create();
    }


}
