/*
 * Builds and starts the Flurry analytics agent for the application, with info-level logging,
 * uncaught-exception capture and Pulse enabled. A return to the app within 5 seconds continues the
 * previous session, and a listener only logs when a session starts.
 */
package jp.co.norrovik.tikutaku;

import android.app.Application;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

public class FlurryService {
    private static final String TAG_LOG = FlurryService.class.getName();

    public static void initialize(Application application){
        new FlurryAgent.Builder()
            .withListener(new FlurryAgentListenerImpl())
            .withLogEnabled(true)
            .withLogLevel(Log.INFO)
            .withContinueSessionMillis(5 * 1000)
            .withCaptureUncaughtExceptions(true)
            .withPulseEnabled(true)
            .build(application, "YOUR_FLURRY_API_KEY");
    }

    private static class FlurryAgentListenerImpl implements FlurryAgentListener {
        @Override
        public void onSessionStarted() {
            Log.d(TAG_LOG, "FlurryService: onSessionStarted");
        }
    }
}
