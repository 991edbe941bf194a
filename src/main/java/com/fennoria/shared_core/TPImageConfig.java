package com.fennoria.shared_core;

import android.content.Context;
import android.content.SharedPreferences;

import com.fennoria.common.util.PrefUtil;

import java.io.File;

import jp.quasatro.util.MyContext;
import jp.quasatro.util.StorageUtil;

public class TPImageConfig {

    public static File getDefaultImageSaveDirectory(
            Context context
    ) {
        return StorageUtil.getInternalStorageClassicImageSaveDirectoryAsFile(context);
    }

    public static String getImageSaveDirectory(
            Context context
    ) {
        SharedPreferences pref = PrefUtil.getSharedPreferences(context);
        // Returns null when no preferences are available, and the no-argument overload passes that
        // null on.
        if (pref == null) {
            return null;
        }
        String dir = pref.getString("ImageSaveDirectory", null);
        if (dir != null) {
            if (dir.startsWith("content://")) {
                // SAFモードのDocument URI
                return dir;
            } else {
                File f = new File(dir);
                if (f.exists()) {
                    return dir;
                }
            }
        }
        return getDefaultImageSaveDirectory(context).getAbsolutePath();
    }

    /**
     * The save directory of the app's context, as a directory path or a SAF document tree URI.
     */
    public static MediaSaveDirectory getImageSaveDirectory() {
        return new MediaSaveDirectory(getImageSaveDirectory(MyContext.getContext()));
    }
}
