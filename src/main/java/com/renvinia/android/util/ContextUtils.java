package com.renvinia.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

import com.renvinia.R;

public class ContextUtils {

    /**
     * The device class sent to the servers in the meta section of every query.
     */
    public enum DeviceSize {
        PHONE("phone"),
        TABLET("tablet");

        private final String mXmlString;

        DeviceSize(String xmlString) {
            mXmlString = xmlString;
        }

        public String getXmlString() {
            return mXmlString;
        }
    }

    /**
     * The version name cut to its first three numbers: "7.4.2.1234" gives "7.4.2", "7.4" gives
     * "7.4.0". An unknown version gives "0.0.0".
     */
    public static String threeNumberAppVersionString(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        String versionName = packageInfo != null ? packageInfo.versionName : null;

        int[] numbers = new int[3];
        if (versionName != null) {
            String[] parts = versionName.split("[^0-9]+");
            int index = 0;
            for (String part : parts) {
                if (part.isEmpty()) {
                    continue;
                }
                if (index >= 3) {
                    break;
                }
                try {
                    numbers[index] = Integer.parseInt(part);
                } catch (NumberFormatException e) {
                    numbers[index] = 0;
                }
                index++;
            }
        }
        return numbers[0] + "." + numbers[1] + "." + numbers[2];
    }

    public static long getLongVersionCode(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo != null ? PackageInfoCompat.getLongVersionCode(packageInfo) : 0L;
    }

    /**
     * Large layouts (tablets) are TABLET, everything else PHONE.
     */
    public static DeviceSize getDeviceSizeForContext(Context context) {
        return context.getResources().getBoolean(R.bool.large_layout) ? DeviceSize.TABLET : DeviceSize.PHONE;
    }

    /**
     * Barcodes are scanned with the camera, so a device without one cannot scan.
     */
    public static boolean canScanBarcodes(Context context) {
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
