/*
 * Stand-in for ShareSDK's one-tap share panel (cn.sharesdk.onekeyshare.OnekeyShare), not served here.
 * show() opens the system share chooser (ACTION_SEND) with the title, text, url and image.
 * Title url, site and site url are platform fields the system chooser has no place for.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class OnekeyShare {

    private String title, text, imagePath, url;

    /** The system chooser signs in to nothing. */
    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSite(String site) {
    }

    public void setSiteUrl(String siteUrl) {
    }

    public void show(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, text != null && url != null && !text.contains(url) ? text + " " + url : text);
        if (!TextUtils.isEmpty(imagePath)) {
            send.putExtra(Intent.EXTRA_STREAM, Uri.parse(imagePath));
        }
        context.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
