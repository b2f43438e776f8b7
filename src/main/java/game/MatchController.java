package game;

import app.game.GameActivity;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Requests the consent information as soon as it is built, then loads and shows the consent form.
 * Every error path, and a form that is not available, ends in callback.onDone().
 */
public class MatchController {

    final private GameActivity activity;
    private ConsentForm consentForm;
    ConsentInformation consentInformation;
    DoneCallback callback;				//Interfaz que contiene la función para notificar resultados

    public MatchController(GameActivity activity, DoneCallback callback) {
        this.activity = activity;
        this.callback = callback;
        connect();
    }

    public interface DoneCallback {
        void onDone();
    }

    private void connect() {

        // Not tagged as under the age of consent.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();

        //el primer parámetro es el activity
        //el segundo son los parámetros de la solicitud
        //se ejecuta cuando se actualiza la información de consentimiento
        //se ejecuta cuando hay error en la conexión
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        consentInformation.requestConsentInfoUpdate(activity, params, this::onReady, new ConsentInformation.OnConsentInfoUpdateFailureListener() {
            @Override
            public void onConsentInfoUpdateFailure(FormError formError) {
                callback.onDone();
            }
        });
    }

    private void onReady() {
        if (consentInformation.isConsentFormAvailable())
            loadForm();
        else
            callback.onDone();
    }

    private void onFormLoaded(ConsentForm form) {
        consentForm = form;

        // Shows the form only when consent is required; any other status reports done.
        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED)
            consentForm.show(activity, new RoomListener(this));
        else
            callback.onDone();
    }

    /**
     * RoomListener also calls this after every dismissal of the form.
     */
    final void loadForm() {

        //se ejecuta cuando hay error
        UserMessagingPlatform.loadConsentForm(activity, this::onFormLoaded, new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
            @Override
            public void onConsentFormLoadFailure(FormError formError) {
                callback.onDone();
            }
        });

    };


}
