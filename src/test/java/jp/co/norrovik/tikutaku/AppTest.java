/*
 * Launches the app once and checks each start-up effect: the custom Application, a live Flurry
 * session, the personal directory path and one bound billing connection. It then checks the
 * immersive flags and that resume and pause reached the native activate and deactivate calls.
 */
package jp.co.norrovik.tikutaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.flurry.android.FlurryAgent;

import java.io.File;

import jp.co.norrovik.tikutaku.stubs.NativeGame;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app with the Play Store stand-in bound. Running this class is the app's start command.
 */
public class AppTest extends LaunchedAppTest {
    @Test
    public void launchStartsEveryService() throws Exception {
        AppActivity activity = launch();
        assertTrue(RuntimeEnvironment.getApplication() instanceof TikutakuApplication);
        assertTrue(FlurryAgent.isSessionActive());
        assertTrue(ShadowLog.getLogsForTag(FlurryService.class.getName()).stream()
                .anyMatch(log -> log.msg.equals("FlurryService: onSessionStarted")));

        // Directory returns its paths with a trailing slash.
        assertEquals(new File(activity.getFilesDir(), "_v3p").getAbsolutePath() + "/", Directory.getPersonalDirectory());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());

        int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Masking keeps the extra layout flags the changer also sets from failing the check.
        assertEquals(immersive, activity.getWindow().getDecorView().getSystemUiVisibility() & immersive);
        // activate is recorded during onResume, which setup already passed through.
        NativeGame.next("activate");

        controller.pause();
        NativeGame.next("deactivate");
    }
}
