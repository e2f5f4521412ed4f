/*
 * Builds and shows an update dialog from a description and a download url given at construction;
 * the caller decides whether the update is forced.
 */
package com.tormeria.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

/**
 * Offers a new version: "update" opens the download url; a forced update can't be put off and
 * leaving it closes the app.
 */
public class UpdateManager {
    private Context context;
    private String description;
    private String url;

    public UpdateManager(Context context, String description, String url) {
        this.context = context;
        this.description = description;
        this.url = url;
    }

    public void updatePrompt(final boolean forced) {
        // setCancelable(!forced) stops a back press from dismissing a forced dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("发现新版本")
                .setMessage(description)
                .setCancelable(!forced)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The url opens in whatever app handles ACTION_VIEW; if no such app
                        // exists, startActivity throws ActivityNotFoundException.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        // Only an Activity context can be finished; with any other context,
                        // nothing is closed.
                        if (forced && context instanceof Activity) {
                            ((Activity) context).finish();
                        }
                    }
                });
        // When the update is forced there is no negative button, so update is the only choice.
        if (!forced) {
            builder.setNegativeButton("以后再说", null);
        }
        builder.show();
    }
}
