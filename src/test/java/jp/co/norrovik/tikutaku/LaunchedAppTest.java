package jp.co.norrovik.tikutaku;

import static org.junit.Assert.assertEquals;

import com.android.vending.PlayStoreBillingService;

import jp.co.norrovik.tikutaku.stubs.NativeGame;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Binds the Play Store stand-in, then starts the app as the host does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedAppTest {
    protected PlayStoreBillingService playStore;
    protected ActivityController<AppActivity> controller;

    @Before
    public void bindPlayStore() throws Exception {
        NativeGame.clear();
        playStore = PlayStoreBillingService.bind(RuntimeEnvironment.getApplication());
    }

    /** Starts the app with nothing owned, so its pending-transactions run ends at once. */
    protected AppActivity launch() throws Exception {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        assertEquals("", NativeGame.next("onPendingTransactionsEvent").get(0));
        return controller.get();
    }
}
