/*
 * Hooks FlurryService into Application creation, which runs before any Activity starts.
 */
package jp.co.norrovik.tikutaku;

import android.app.Application;

/**
 * Starts analytics once per process.
 */
public class TikutakuApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FlurryService.initialize(this);
    }
}
