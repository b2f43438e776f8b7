/*
 * Handles dismissal of the consent form shown by MatchController. It reads the controller's
 * package-private consent information and callback directly, and reports done when dismissal
 * leaves consent obtained.
 */
package game;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;

class RoomListener implements ConsentForm.OnConsentFormDismissedListener {
    final MatchController controller;
    RoomListener(MatchController c) { controller = c; }

    @Override
    public void onConsentFormDismissed(FormError formError) {
        if (controller.consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED)
            controller.callback.onDone();

        // Then it always asks the controller to load the form again.
        controller.loadForm();
    }
}
