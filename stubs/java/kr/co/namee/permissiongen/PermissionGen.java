// Stands in for the PermissionGen library (kr.co.namee:permissiongen): asks a fragment's runtime
// permissions and calls its @PermissionSuccess method when all of them are granted.
package kr.co.namee.permissiongen;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PermissionGen {
    private final Fragment fragment;
    private int requestCode;
    private String[] permissions;

    private PermissionGen(Fragment fragment) {
        this.fragment = fragment;
    }

    public static PermissionGen with(Fragment fragment) {
        return new PermissionGen(fragment);
    }

    public PermissionGen addRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public PermissionGen permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void request() {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(fragment.getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            success(fragment, requestCode);
        } else {
            fragment.requestPermissions(denied.toArray(new String[0]), requestCode);
        }
    }

    public static void onRequestPermissionsResult(Object obj, int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 0) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                // Any denied permission ends the call here with nothing invoked; the public
                // PermissionGen library instead calls the method marked @PermissionFail for that
                // request code.
                return;
            }
        }
        success(obj, requestCode);
    }

    private static void success(Object obj, int requestCode) {
        for (Method method : obj.getClass().getDeclaredMethods()) {
            PermissionSuccess annotation = method.getAnnotation(PermissionSuccess.class);
            if (annotation != null && annotation.requestCode() == requestCode) {
                try {
                    method.setAccessible(true);
                    method.invoke(obj);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return;
            }
        }
    }
}
