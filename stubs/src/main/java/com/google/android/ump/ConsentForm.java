// Stand-in for the consent SDK's consent form. Showing it counts as the user giving consent.
package com.google.android.ump;

import android.app.Activity;

public class ConsentForm {
    private final ConsentInformation information;

    ConsentForm(ConsentInformation information) {
        this.information = information;
    }

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    // Marks consent obtained, then reports the dismissal synchronously.
    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        information.obtain();
        listener.onConsentFormDismissed(new FormError());
    }
}
