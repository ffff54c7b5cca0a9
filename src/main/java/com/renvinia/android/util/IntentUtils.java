package com.renvinia.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.renvinia.android.AppConstants;

public class IntentUtils {

    public static Intent newEmailIntent(Context context, AppConstants appConstants, String subject) {
        return newEmailIntent(context, appConstants, subject, "", null);
    }

    /**
     * A mail to the support address. The subject names the app and its version before the given
     * subject; the body is followed by the user's account name (when logged in) and the device.
     */
    public static Intent newEmailIntent(Context context, AppConstants appConstants, String subject, String body, String userName) {
        String fullSubject = appConstants.getAppPrettyName() + " " + ContextUtils.threeNumberAppVersionString(context) + " (Android)";
        if (!TextUtils.isEmpty(subject)) {
            fullSubject += " - " + subject;
        }

        StringBuilder fullBody = new StringBuilder();
        if (!TextUtils.isEmpty(body)) {
            fullBody.append(body);
        }
        fullBody.append("\n\n");
        if (!TextUtils.isEmpty(userName)) {
            fullBody.append("Account: ").append(userName).append("\n");
        }
        fullBody.append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
                .append(", Android ").append(Build.VERSION.RELEASE);

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{appConstants.getSupportEmailAddress()});
        intent.putExtra(Intent.EXTRA_SUBJECT, fullSubject);
        intent.putExtra(Intent.EXTRA_TEXT, fullBody.toString());
        return intent;
    }
}
