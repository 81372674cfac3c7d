/*
 * Asks for runtime permissions and reports the outcome through a single pass or forbid callback.
 * chekPermissions collects the permissions that are not yet granted. If none are missing it calls
 * back at once; otherwise it keeps the callback in an instance field and asks the system for only
 * the missing ones. The activity must forward its onRequestPermissionsResult to this singleton,
 * which answers the kept callback and then clears it.
 */
package com.tencent.tmgp.shlm;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

//动态权限申请：已全部授权则直接回调，否则向系统申请缺少的权限
public class PermissionsUtils {

    private static final int REQUEST_CODE = 100;
    private static PermissionsUtils permissionsUtils;
    private IPermissionsResult permissionsResult;

    public static PermissionsUtils getInstance() {
        if (permissionsUtils == null) {
            permissionsUtils = new PermissionsUtils();
        }
        return permissionsUtils;
    }

    public void chekPermissions(Activity context, String[] permissions, IPermissionsResult permissionsResult) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            permissionsResult.passPermissons();
            return;
        }
        // The callback is stored only when a request is really sent, and a newer request replaces
        // an older pending callback, which then never fires.
        this.permissionsResult = permissionsResult;
        ActivityCompat.requestPermissions(context, missing.toArray(new String[0]), REQUEST_CODE);
    }

    public void onRequestPermissionsResult(Activity context, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || permissionsResult == null) {
            return;
        }
        IPermissionsResult result = permissionsResult;
        // The field is cleared before calling back, so a repeated result for code 100 is dropped
        // by the null check above.
        permissionsResult = null;
        //申请被打断时grantResults为空，按未授权处理
        boolean granted = grantResults.length > 0;
        for (int grantResult : grantResults) {
            granted &= grantResult == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            result.passPermissons();
        } else {
            result.forbitPermissons();
        }
    }

    public interface IPermissionsResult {
        void passPermissons();

        void forbitPermissons();
    }
}
