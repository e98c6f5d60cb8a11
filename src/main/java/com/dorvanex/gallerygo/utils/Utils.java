package com.dorvanex.gallerygo.utils;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class Utils {

    /**
     * The file's content:// URI from the app's FileProvider, so other apps can be given it.
     */
    public static Uri getUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }
}
