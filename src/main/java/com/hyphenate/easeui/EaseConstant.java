package com.hyphenate.easeui;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class EaseConstant {
    /** Avatars are kept on disk too: the big-image screen opens the disk cache file. */
    public static DisplayImageOptions avatarOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).build();
}
