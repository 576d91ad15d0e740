// Stand-in for the consent SDK's ConsentInfoUpdateListener, which is not served here (an ad service).
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
