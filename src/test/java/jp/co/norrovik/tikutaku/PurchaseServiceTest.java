/*
 * Runs PurchaseService against PlayStoreBillingService and reads what it hands the native side. It
 * covers product lists, the buy flow from intent to receipt to consumption, and failure codes. It
 * also covers the pending-purchases run at launch across pages, and unbinding on destroy.
 */
package jp.co.norrovik.tikutaku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import jp.co.norrovik.tikutaku.stubs.NativeGame;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class PurchaseServiceTest extends LaunchedAppTest {
    @Test
    public void productListStripsTheAppLabelFromTitles() throws Exception {
        // PlayStoreBillingService adds the app label in brackets to each title; the expected rows
        // show that suffix removed, while a bracket that belongs to the title itself stays.
        playStore.addProduct("coins", "Coins", "100 coins", "¥120");
        playStore.addProduct("gems", "Gems (large)", "50 gems", "¥600");
        launch();

        // unknown has no catalogue entry, so only two rows come back.
        PurchaseService.getProductInfoList(new String[] {"coins", "gems", "unknown"});

        String[][] products = (String[][]) NativeGame.next("onProductInfoListCompleted").get(0);
        // Each row is id, type, title, description, price, and both products report CONSUMABLE.
        assertArrayEquals(new String[][] {
                {"coins", "CONSUMABLE", "Coins", "100 coins", "¥120"},
                {"gems", "CONSUMABLE", "Gems (large)", "50 gems", "¥600"}}, products);
    }

    @Test
    public void productListFailsWithTheBillingResponse() throws Exception {
        launch();
        // Billing is switched off after launch; the product query's code 3 is passed on as
        // BILLING_RESPONSE_RESULT:3.
        playStore.setBillingAvailable(false);
        PurchaseService.getProductInfoList(new String[] {"coins"});
        assertEquals(List.of("BILLING_RESPONSE_RESULT:3"), NativeGame.next("onProductInfoListFailed"));
    }

    @Test
    public void paidPurchaseIsSentThenConsumedWhenTheReceiptIsAccepted() throws Exception {
        playStore.addProduct("coins", "Coins", "100 coins", "¥120");
        AppActivity activity = launch();

        PurchaseService.purchase("coins", "payload-1");
        // The buy intent was started for a result; its request code is the one the activity must
        // be handed back.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent paid = playStore.pay("coins", "payload-1");
        // pay gives the result data the purchase screen would return and makes coins owned.
        activity.onActivityResult(request.requestCode, Activity.RESULT_OK, paid);

        List<Object> receipt = NativeGame.next("sendReceipt");
        JSONObject purchase = new JSONObject((String) receipt.get(2));
        assertEquals("payload-1", purchase.getString("developerPayload"));
        // sendReceipt carries the id, the token, and the purchase JSON and signature exactly as
        // the store returned them.
        assertEquals(List.of("coins", purchase.getString("purchaseToken"),
                paid.getStringExtra("INAPP_PURCHASE_DATA"), paid.getStringExtra("INAPP_DATA_SIGNATURE")), receipt);
        // Nothing is reported yet; the purchase waits until its receipt is confirmed.
        assertFalse(NativeGame.hasCall("onPurchaseEvent"));

        // Confirming the receipt consumes the purchase and reports DONE; a second consume of the
        // same token gives 8, which shows the first one happened.
        PurchaseService.onReceiptSent("coins", purchase.getString("purchaseToken"));
        assertEquals(List.of("coins", "DONE", "", "", "", ""), NativeGame.next("onPurchaseEvent"));
        assertEquals(8, playStore.consumePurchase(3, activity.getPackageName(), purchase.getString("purchaseToken")));
    }

    @Test
    public void purchaseReportsCancelUnknownProductAndOwnedProduct() throws Exception {
        playStore.addProduct("coins", "Coins", "100 coins", "¥120");
        AppActivity activity = launch();

        PurchaseService.purchase("coins", "");
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        activity.onActivityResult(requestCode, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertEquals(List.of("", "CANCELLED", "cancelled by user", "", "", ""), NativeGame.next("onPurchaseEvent"));

        // A result under another request code is not the purchase's.
        activity.onActivityResult(requestCode + 1, Activity.RESULT_OK, playStore.pay("coins", ""));
        assertFalse(NativeGame.hasCall("sendReceipt"));

        // The pay above left coins owned, so buying it again gives code 7 from getBuyIntent.
        PurchaseService.purchase("coins", "");
        assertEquals(List.of("coins", "FAILED", "BILLING_RESPONSE_RESULT:7", "", "", ""), NativeGame.next("onPurchaseEvent"));
        // A product missing from the catalogue gives code 4.
        PurchaseService.purchase("unknown", "");
        assertEquals(List.of("unknown", "FAILED", "BILLING_RESPONSE_RESULT:4", "", "", ""), NativeGame.next("onPurchaseEvent"));
    }

    @Test
    public void rejectedReceiptReportsFailedWithThePurchase() throws Exception {
        launch();
        // No earlier sendReceipt is needed: the failure event echoes the given token, receipt and
        // signature, with the reason as its message.
        PurchaseService.onReceiptFailed("coins", "token", "receipt", "signature", "rejected");
        assertEquals(List.of("coins", "FAILED", "rejected", "token", "receipt", "signature"), NativeGame.next("onPurchaseEvent"));
    }

    @Test
    public void pendingPurchasesOverTwoPagesAreEachSentAndConsumed() throws Exception {
        // Three purchases are owned before launch and pages hold two, so the launch run needs the
        // continuation token to reach the third.
        playStore.setPageSize(2);
        for (int i = 0; i < 3; i++) playStore.pay("coins", "p" + i);
        controller = Robolectric.buildActivity(AppActivity.class).setup();

        for (int i = 0; i < 3; i++) {
            List<Object> receipt = NativeGame.next("sendReceipt");
            assertEquals("p" + i, new JSONObject((String) receipt.get(2)).getString("developerPayload"));
            // Each receipt is confirmed before the next one is read; payloads p0 to p2 arrive in
            // paying order.
            PurchaseService.onReceiptSent("coins", (String) receipt.get(1));
        }
        // An empty message marks the run finished, and pending purchases give no purchase event.
        assertEquals(List.of(""), NativeGame.next("onPendingTransactionsEvent"));
        assertFalse(NativeGame.hasCall("onPurchaseEvent"));
        // All three purchases were consumed.
        assertEquals(0, playStore.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
    }

    @Test
    public void rejectedPendingPurchaseStopsTheRun() throws Exception {
        playStore.pay("coins", "p0");
        playStore.pay("coins", "p1");
        controller = Robolectric.buildActivity(AppActivity.class).setup();

        List<Object> receipt = NativeGame.next("sendReceipt");
        // Rejecting the first receipt ends the run with a message; p1 is never sent, so receipts
        // go out one at a time.
        PurchaseService.onReceiptFailed("coins", (String) receipt.get(1), (String) receipt.get(2), (String) receipt.get(3), "rejected");

        assertEquals(List.of("failed to send receipt."), NativeGame.next("onPendingTransactionsEvent"));
        assertFalse(NativeGame.hasCall("sendReceipt"));
        assertFalse(NativeGame.hasCall("onPurchaseEvent"));
        // Neither purchase was consumed; both stay owned.
        assertEquals(2, playStore.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
    }

    @Test
    public void destroyUnbindsTheBillingService() throws Exception {
        launch();
        // Destroy unbinds the billing connection that launch bound.
        controller.pause().stop().destroy();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
