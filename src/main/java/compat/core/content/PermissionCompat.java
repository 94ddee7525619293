package compat.core.content;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * The permission check MainActivity uses; it hands on to androidx.core.
 */
public final class PermissionCompat {

    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
