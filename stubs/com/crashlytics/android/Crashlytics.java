// Stand-in for the Crashlytics crash-reporting service, which is not served: it only logs that
// reporting started.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void start(Context context) {
        Log.i(TAG, "start " + context.getPackageName());
    }
}
