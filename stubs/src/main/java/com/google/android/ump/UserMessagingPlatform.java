// Stand-in for the consent SDK's static entry points: one ConsentInformation per application context, in memory.
package com.google.android.ump;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps one ConsentInformation per application context in a weak map; forms are bound to it, so
 * showing one changes the status later reads see.
 */
public class UserMessagingPlatform {
    private static final Map<Context, ConsentInformation> informations = new WeakHashMap<>();

    private UserMessagingPlatform() {}

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        Context key = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ConsentInformation information = informations.get(key);
        if (information == null) {
            information = new ConsentInformation();
            informations.put(key, information);
        }
        return information;
    }

    // Hands over a form synchronously; fails if the consent information was never updated.
    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onLoaded, OnConsentFormLoadFailureListener onFailure) {
        ConsentInformation information = getConsentInformation(context);
        if (!information.isConsentFormAvailable()) {
            onFailure.onConsentFormLoadFailure(new FormError());
            return;
        }
        onLoaded.onConsentFormLoadSuccess(new ConsentForm(information));
    }
}
