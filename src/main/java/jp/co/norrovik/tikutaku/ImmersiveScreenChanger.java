/*
 * Keeps one view in immersive full-screen mode by OR-ing system UI flags into its visibility.
 * initialize must be called first: it stores the view and listens for visibility changes. Whenever
 * any required flag has been cleared, for example when the system bars are revealed, it schedules
 * a reapply 300 ms later through a main-looper Handler. applyDelay restarts that timer and
 * cancelToApplyDelay drops it. The flag set is chosen by API level when the class loads.
 */
package jp.co.norrovik.tikutaku;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

public class ImmersiveScreenChanger {
    private static final int DELAY_MS = 300;

    private static View view;
    /**
     * Because the Handler is bound to the main looper, apply always runs on the UI thread whatever
     * thread called applyDelay. Only message 0 is used.
     */
    private static Handler applyer = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            apply();
            return true;
        }
    });
    /**
     * Computed once at class load. On versions before Jelly Bean it is 0, which makes apply a
     * no-op and means the listener never reschedules.
     */
    private static int IMMERSIVE_VISIBILITY = getImmersiveVisibility();

    public static void initialize(View view) {
        ImmersiveScreenChanger.view = view;
        view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Example: on KitKat, swiping in the navigation bar clears HIDE_NAVIGATION, so the
                // masked value no longer equals the full set and a reapply is queued.
                if ((visibility&IMMERSIVE_VISIBILITY) != IMMERSIVE_VISIBILITY) {
                    applyDelay();
                }
            }
        });
    }

    public static void apply() {
        // OR-ing keeps any unrelated flags the view already has.
        view.setSystemUiVisibility(view.getSystemUiVisibility()|IMMERSIVE_VISIBILITY);
    }

    public static void applyDelay() {
        // Removing first means several calls within 300 ms collapse into one apply, 300 ms after
        // the last call.
        applyer.removeMessages(0);
        applyer.sendEmptyMessageDelayed(0, DELAY_MS);
    }

    public static void cancelToApplyDelay() {
        applyer.removeMessages(0);
    }

    private static int getImmersiveVisibility() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return getImmersiveVisibilityForKitkat();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return getImmersiveVisibilityForLegacy();
        } else {
            return 0;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static int getImmersiveVisibilityForKitkat() {
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static int getImmersiveVisibilityForLegacy() {
        // Only the status bar is hidden here; the navigation flags are left out of this set.
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
    }
}
