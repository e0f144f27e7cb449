/*
 * Entry Activity that prepares storage directories, billing and immersive mode when created. It
 * tells the native side through Lifecycle when it becomes active or inactive. Purchase-screen
 * results and permission answers go to the service that asked for them, and billing is released
 * when the Activity is destroyed.
 */
package jp.co.norrovik.tikutaku;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher Activity: initializes the static services and forwards its lifecycle and results.
 */
public class AppActivity extends Activity {
    /**
     * PurchaseService gets this code at setup and is handed every activity result, so it can pick
     * out the purchase screen's own result; a result under any other code is ignored.
     */
    private static final int PURCHASE_REQUEST_CODE = 10001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Directory.initialize(this);
        PurchaseService.initialize(this, PURCHASE_REQUEST_CODE);
        ImmersiveScreenChanger.initialize(getWindow().getDecorView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        ImmersiveScreenChanger.apply();
        Lifecycle.activate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Lifecycle.deactivate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PurchaseService.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Directory.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        PurchaseService.destroy(this);
        super.onDestroy();
    }
}
