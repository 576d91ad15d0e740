// Stand-in for the ads SDK's MobileAds, which is not served here (an ad service): nothing to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {}
}
