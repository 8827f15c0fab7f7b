/*
 * Decides whether a runtime permission can really be used by combining the normal grant check
 * with, on MIUI, an AppOps check for four mapped permissions. init must store a Context before any
 * MIUI check runs, because hasPermission reads mContext. checkPermission only tests a permission,
 * while checkAndRequestPermission also asks the user through an Activity when the permission is
 * missing.
 */
package com.sohu.adsdk.commonutil;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.util.HashMap;

public class PermissionUtil {
    private static Context mContext;
    /**
     * Read once when the class loads, so every MIUI decision below uses this single value.
     */
    private static boolean mIsMIUI = SystemUtil.isMIUI();
    /**
     * Maps each supported permission to its AppOps operation name. On MIUI from KitKat on,
     * checking a permission not listed here throws.
     */
    private static HashMap<String, String> mDangerousPermissions = new HashMap<>();
    /**
     * Holds the same keys mapped to user-facing descriptions.
     */
    private static HashMap<String, String> mDangerousPermissionsDes = new HashMap<>();

    static {
        mDangerousPermissions.put(Manifest.permission.ACCESS_COARSE_LOCATION, "android:coarse_location");
        mDangerousPermissions.put(Manifest.permission.READ_PHONE_STATE, "android:read_phone_state");
        mDangerousPermissions.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, "android:write_external_storage");
        mDangerousPermissions.put(Manifest.permission.READ_EXTERNAL_STORAGE, "android:read_external_storage");

        mDangerousPermissionsDes.put(Manifest.permission.ACCESS_COARSE_LOCATION, "定位权限");
        mDangerousPermissionsDes.put(Manifest.permission.READ_PHONE_STATE, "获取手机状态权限");
        mDangerousPermissionsDes.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, "存储权限");
        mDangerousPermissionsDes.put(Manifest.permission.READ_EXTERNAL_STORAGE, "存储权限");
    }

    public static boolean checkPermission(Context context, @NonNull String permission) {
        // Once the grant is confirmed, only the MIUI AppOps step can still refuse. Its
        // RuntimeException for an unmapped permission is not caught here, so it reaches the
        // caller.
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return hasPermission(PackageManager.PERMISSION_GRANTED, permission);
    }

    public static void init(Context context) {
        mContext = context.getApplicationContext();
    }

    private static boolean hasPermission(int result, String permission) {
        if (result != PackageManager.PERMISSION_GRANTED) return false;
        if (!mIsMIUI) return true;
        // MIUI 上还需通过 AppOps 检查权限是否真正被允许
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager appOpsManager = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
            String op = mDangerousPermissions.get(permission);
            // An unmapped permission throws instead of returning an answer, so a new permission
            // must be added to mDangerousPermissions before it is checked on MIUI.
            if (TextUtils.isEmpty(op))
                throw new RuntimeException("不在监控权限池，请先添加！！！");
            try {
                return appOpsManager.checkOp(op, android.os.Process.myUid(), mContext.getPackageName()) == AppOpsManager.MODE_ALLOWED;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Below KitKat, or when checkOp throws, the ordinary grant alone counts as permission.
        return true;
    }

    public static boolean checkAndRequestPermission(Context context, @NonNull String permission, int requestCode) {
        boolean result = false;
        try {
            if (hasPermission(ContextCompat.checkSelfPermission(context, permission), permission)) {
                LogUtil.d("PermissionUtil: 有权限");
                result = true;
            } else {
                LogUtil.d("PermissionUtil: 申请权限");
                // The Context must be an Activity; otherwise the cast fails, the catch logs the
                // error and false is returned. The request is sent only when no rationale is due,
                // and false is still returned because the user's answer arrives later with
                // requestCode in the Activity's callback.
                boolean isReject = ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission);
                LogUtil.d("PermissionUtil: isRejected:" + isReject);
                if (!isReject)
                    ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, requestCode);
            }
        } catch (Exception e) {
            LogUtil.printeException(e);
        }
        return result;
    }
}
