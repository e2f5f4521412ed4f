package com.hyphenate.easeui;

import com.tormeria.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class EaseConstant {
    /** Avatars are kept on disk too: the big-image screen opens the disk cache file. */
    public static DisplayImageOptions avatarOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ease_default_avatar).showImageForEmptyUri(R.drawable.ease_default_avatar)
            .showImageOnFail(R.drawable.ease_default_avatar).cacheInMemory(true).cacheOnDisk(true).build();
}
