package ads;

import android.app.Activity;

import com.velvovik.internal.services.Services;
import com.velvovik.sdk.base.SdkExecutor;

import java.util.Map;

/**
 * The app's consent flow: who hears the result, the activity to show it on, the privacy policy
 * link and the debug options. Given to CAS.buildManager().withConsentFlow(...), it is presented
 * once after the start while enabled; show() presents it at any time.
 */
public class ConsentRequest {

    /**
     * Told the flow's status: 3 obtained, 4 not required, 5 unavailable, 10 internal error,
     * 11 no internet connection, 12 no UI context, 13 another dialog already shown.
     */
    public interface DismissListener {
        void onDismissed(int status);
    }

    /**
     * Debug geography (1 EEA, 2 not EEA) applied in test mode or for test devices, and test
     * mode, which applies it on any device.
     */
    public static final class DebugOptions {
        public final int geography;
        public final boolean testMode;

        public DebugOptions(int geography, boolean testMode) {
            this.geography = geography;
            this.testMode = testMode;
        }
    }

    private boolean enabled = true;
    private DismissListener dismissListener;
    private Activity activity;
    private String privacyPolicyUrl;
    private String message;
    private DebugOptions debugOptions = new DebugOptions(1, false);
    private Map<String, String> extraOptions;
    private boolean personalized;

    public ConsentRequest() {
    }

    /** False turns off the automatic presentation after the start. */
    public ConsentRequest(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public DismissListener getDismissListener() {
        return dismissListener;
    }

    public void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    /** The activity the dialog is shown on; null waits for the app's resumed activity. */
    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    public void setPrivacyPolicyUrl(String url) {
        privacyPolicyUrl = url;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public DebugOptions getDebugOptions() {
        return debugOptions;
    }

    public void setDebugOptions(DebugOptions options) {
        debugOptions = options != null ? options : new DebugOptions(1, false);
    }

    public int getGeography() {
        return debugOptions.geography;
    }

    public boolean getTestMode() {
        return debugOptions.testMode;
    }

    public Map<String, String> getExtraOptions() {
        return extraOptions;
    }

    public void setExtraOptions(Map<String, String> options) {
        extraOptions = options;
    }

    /** The user already allowed personalized ads. */
    public boolean isPersonalized() {
        return personalized;
    }

    public void setPersonalized(boolean personalized) {
        this.personalized = personalized;
    }

    /** Presents the flow on the main thread, also to a user who already answered. */
    public void show() {
        SdkExecutor.INSTANCE.runOnUi(() -> Services.INSTANCE.getConsentFlow().presentFlow(this, true, false));
    }
}
