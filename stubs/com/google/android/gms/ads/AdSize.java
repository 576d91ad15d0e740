// Stand-in for the ads SDK's AdSize, which is not served here (an ad service).
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
