package com.meldeto.dl.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import com.meldeto.dl.R;

/**
 * Help for Setting's Change button: the system folder picker (a granted tree, API 21 and up) or
 * the plain folder chooser (a writable path), and how to choose in each.
 */
public class SettingSaf extends AlertDialog {

    public SettingSaf(@NonNull Context context) {
        // The dialog takes the app's own AlertDialog style, like the other dialogs of the app.
        super(context, R.style.AlertDialog);
        Resources res = context.getResources();
        // Title and message come from resources, so the help follows the device's language.
        setTitle(res.getString(R.string.setting_help_title));
        setMessage(res.getString(R.string.setting_help_message));
        // OK only closes the help; nothing is chosen or saved from this dialog.
        setButton(BUTTON_POSITIVE, res.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }
}
