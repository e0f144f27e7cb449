/*
 * Drives the decor view's system UI visibility to check two things. ImmersiveScreenChanger should
 * put the full immersive flag set back 300 ms after the system last cleared it, restarting the
 * wait on each new clear. cancelToApplyDelay should drop a pending reapply.
 */
package jp.co.norrovik.tikutaku;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;

public class ImmersiveScreenChangerTest extends LaunchedAppTest {
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private View decor;

    @Test
    public void flagsClearedBySystemAreReappliedOnce300msAfterTheLastChange() throws Exception {
        decor = launch().getWindow().getDecorView();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        systemClearsFlags();
        idle(200);
        // The second clear at 200 ms restarts the wait: at 499 ms in all the flags are still 0,
        // and at 500 ms, 300 after the second clear, they are back.
        systemClearsFlags();
        idle(299);
        assertEquals(0, decor.getSystemUiVisibility());
        idle(1);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
    }

    @Test
    public void cancelToApplyDelayDropsThePendingApply() throws Exception {
        decor = launch().getWindow().getDecorView();
        systemClearsFlags();
        ImmersiveScreenChanger.cancelToApplyDelay();
        idle(1000);
        assertEquals(0, decor.getSystemUiVisibility());
    }

    private void systemClearsFlags() {
        decor.setSystemUiVisibility(0);
        // Dispatching the change is what reaches the changer's visibility listener, as the system
        // would.
        decor.dispatchSystemUiVisibilityChanged(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
