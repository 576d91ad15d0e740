// Stand-in for the consent SDK's ConsentForm, which is not served here (an ad service).
// load() reports the form loaded; show() opens a plain dialog naming the privacy page and reports
// it opened. The dialog has no choices: nothing consents for the user.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;

import java.net.URL;

public class ConsentForm {

    private final Builder builder;

    private ConsentForm(Builder builder) {
        this.builder = builder;
    }

    public void load() {
        if (builder.listener != null)
            builder.listener.onConsentFormLoaded();
    }

    public void show() {
        new AlertDialog.Builder(builder.context)
                .setTitle("Consent form (stand-in)")
                .setMessage(String.valueOf(builder.privacyUrl))
                .show();
        // Never reports onConsentFormClosed; the SDK calls it once the user picks.
        if (builder.listener != null)
            builder.listener.onConsentFormOpened();
    }

    public static class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
