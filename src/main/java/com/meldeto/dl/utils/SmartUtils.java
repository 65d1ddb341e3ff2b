package com.meldeto.dl.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Toast;

import com.meldeto.dl.R;

import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Small helpers shared by the screens: the splash animation, installed-app checks with the store
 * prompt, the date formatting of the device's zone and readable file sizes.
 */
public class SmartUtils {
    private final Context context;

    public SmartUtils(Context context) {
        this.context = context;
    }

    /**
     * One turn every two seconds around the view's centre, repeated without end.
     */
    public Animation rotate() {
        RotateAnimation rotate = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(2000);
        // Linear, so the speed is even through every turn. The default interpolator would slow
        // down at the end of each turn and start again slowly.
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        return rotate;
    }

    public boolean hasInstalled(String packageName) {
        try {
            // Flags 0: only whether the package exists matters. NameNotFoundException means it is
            // not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Asks to install the named app and opens its store page on Install. The context must be an
     * Activity, since the dialog needs a window.
     */
    public void dialogInstall(final String packageName, String name) {
        final Resources res = context.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog);
        builder.setMessage(res.getString(R.string.install_message, name));
        builder.setPositiveButton(res.getString(R.string.install_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissed first, so the dialog is gone even when no app can open the link.
                dialog.dismiss();
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, res.getString(R.string.store_not_found), Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton(res.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public DateTimeZone timeZone() {
        // The default zone is read on every call, so a zone changed in the device settings applies
        // to the next formatter.
        return DateTimeZone.forTimeZone(TimeZone.getDefault());
    }

    /**
     * For example 14 Jul 2017 02:40 for 1500000000 seconds in UTC.
     */
    public DateTimeFormatter formatter(DateTimeZone zone) {
        // HH is the 24-hour clock. MMM takes the month's short name in the default locale.
        return DateTimeFormat.forPattern("dd MMM yyyy HH:mm").withZone(zone);
    }

    /**
     * Bytes in steps of 1024 with one decimal: 512 gives "512 B", 1536 gives "1.5 KB" and
     * 2411724 gives "2.3 MB".
     */
    public String fileSize(long size) {
        // Below 1024 there is no decimal: 1023 gives "1023 B".
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size / 1024.0;
        int unit = 0;
        // GB is the last unit, so larger sizes stay in GB: 1099511627776 bytes (1024 to the fourth
        // power) gives "1024.0 GB".
        while (value >= 1024 && unit < units.length - 1) {
            value = value / 1024;
            unit++;
        }
        // Locale.US keeps a dot as the decimal mark whatever the device's language is.
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }
}
