/*
 * Connects Google Play in-app billing, through the version-3 IInAppBillingService interface, to
 * native code. initialize binds the service, and each connection replays owned but unconsumed
 * purchases. Product queries and purchases go through the bound service, and every result is
 * posted to a native handler on the Cocos2d-x GL thread. A purchase returns through
 * onActivityResult, which hands the receipt to native sendReceipt. Native code then calls
 * onReceiptSent, which consumes the purchase, or onReceiptFailed. During a retry run, a lock and a
 * condition let the worker send one receipt at a time and wait for its reply, and
 * _isRetryPendingsMode tells the reply methods which flow they are serving.
 */
package jp.co.norrovik.tikutaku;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseService {
  private static final String LOG_TAG = "PurchaseService";

  /**
   * These values come from the RESPONSE_CODE bundle entry. Only OK and USER_CANCELED are tested;
   * any other code is reported as "BILLING_RESPONSE_RESULT:<n>".
   */
  private static final int BILLING_RESPONSE_RESULT_OK                     = 0;
  private static final int BILLING_RESPONSE_RESULT_USER_CANCELED          = 1;
  private static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE    = 2;
  private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE    = 3;
  private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE       = 4;
  private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR        = 5;
  private static final int BILLING_RESPONSE_RESULT_ERROR                  = 6;
  private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED     = 7;
  private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED         = 8;

  /**
   * The empty string serves both as the success message and as the value for an unknown product id
   * or token.
   */
  private static final String MESSAGE_DONE = "";
  private static final String STATUS_DONE = "DONE";
  private static final String STATUS_FAILED = "FAILED";
  private static final String STATUS_CANCELLED = "CANCELLED";

  /**
   * Every listed product is reported with this type, in line with the flow that consumes each
   * purchase once its receipt is accepted.
   */
  private static final String TYPE_CONSUMABLE = "CONSUMABLE";

  private static Activity _activity;
  /**
   * Identifies buy-flow results in onActivityResult; set by initialize and reset to 0 by destroy.
   */
  private static int _requestCode = 0;
  /**
   * Null until the connection completes and again after a disconnect; the query, purchase, retry
   * and consume paths all call through it.
   */
  private static IInAppBillingService _billingService = null;

  /**
   * True while a retry worker runs. It stops a second run from starting and tells onReceiptSent
   * and onReceiptFailed to signal the worker instead of reporting a purchase event. Clearing it
   * before a signal makes the worker stop.
   */
  private static boolean _isRetryPendingsMode = false;
  private static Lock _lock = new ReentrantLock();
  /**
   * Signalled once for each receipt the worker sent, after that receipt has been consumed or
   * rejected.
   */
  private static Condition _sentPendingTransaction = _lock.newCondition();

  private static ServiceConnection _serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceDisconnected(ComponentName name) {
      _billingService = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // Pending purchases are retried on every connection, including reconnections.
      _billingService = IInAppBillingService.Stub.asInterface(service);

      retryPendingTransactions();
    }
  };

  public static void initialize(Activity activity, int requestCode) {
    _activity = activity;
    _requestCode = requestCode;
    connectService(activity);
  }

  public static void destroy(Activity activity) {
    // Unbinding happens only if a connection was made; the activity and request code are then
    // cleared.
    disconnectService(activity);
    _activity = null;
    _requestCode = 0;
  }

  private static void connectService(Activity activity) {
    Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    // Setting the package makes the intent explicit, which bindService requires from API 21.
    intent.setPackage("com.android.vending");
    activity.bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE);
  }

  private static void disconnectService(Activity activity) {
    if (_billingService != null) {
      activity.unbindService(_serviceConnection);
    }
  }

  public static void getProductInfoList(final String[] productIds) {
    // Runs on a new thread because getSkuDetails is a blocking remote call.
    new Thread(new Runnable() {
          @Override
          public void run() {
            Bundle skuDetails;
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(Arrays.asList(productIds)));

            try {
              skuDetails = _billingService.getSkuDetails(3, _activity.getPackageName(), "inapp", query);
            } catch (RemoteException e) {
              Log.w(LOG_TAG, "failed to get sku details", e);
              callProductInfoListFailedHandler(getFriendlyErrorMessage(e));
              return;
            }

            int responseCode = skuDetails.getInt("RESPONSE_CODE");
            if (responseCode == BILLING_RESPONSE_RESULT_OK) {
              ArrayList<String> detailJsons = skuDetails.getStringArrayList("DETAILS_LIST");
              // One row of five strings per product, in the order the native handler reads them:
              // id, type, name, description, price.
              String[][] detailsDto = new String[detailJsons.size()][5];
              for (int i = 0; i < detailsDto.length; i++) {
                String[] details = detailsDto[i];
                try {
                  JSONObject sku = new JSONObject(detailJsons.get(i));
                  String name = sku.getString("title");
                  // Cuts the title at its last " (", for example "Gold Coins (My Game)" becomes
                  // "Gold Coins".
                  name = name.substring(0, name.lastIndexOf(" ("));
                  details[0] = sku.getString("productId");
                  details[1] = TYPE_CONSUMABLE;
                  details[2] = name;
                  details[3] = sku.getString("description");
                  details[4] = sku.getString("price");
                } catch (JSONException e) {
                  Log.w(LOG_TAG, "failed to parse sku detail", e);
                  // One entry that fails to parse fails the whole list; no partial result is
                  // delivered.
                  callProductInfoListFailedHandler(getFriendlyErrorMessage(e));
                  return;
                }
              }
              callProductInfoListCompletedHandler(detailsDto);
            } else {
              callProductInfoListFailedHandler("BILLING_RESPONSE_RESULT:" + responseCode);
            }
          }
     }).start();
  }

  public static void purchase(String productId, String payload) {
    Bundle buyIntent;
    try {
      // Unlike the product query, this runs on the caller's thread and blocks until Play answers.
      buyIntent = _billingService.getBuyIntent(3, _activity.getPackageName(), productId, "inapp", payload);
    } catch (RemoteException e) {
      Log.e(LOG_TAG, "failed to get buy intent", e);
      callPurchaseHandler(productId, STATUS_FAILED, getFriendlyErrorMessage(e));
      return;
    }

    int responseCode = buyIntent.getInt("RESPONSE_CODE");
    if (responseCode != BILLING_RESPONSE_RESULT_OK) {
      Log.e(LOG_TAG, "failed to get buy intent: " + responseCode);
      callPurchaseHandler(productId, STATUS_FAILED, "BILLING_RESPONSE_RESULT:" + responseCode);
      return;
    }

    PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
    try {
      // The result comes back through the activity's onActivityResult, which must pass it to this
      // class's onActivityResult with the same request code.
      _activity.startIntentSenderForResult(pendingIntent.getIntentSender(), _requestCode, new Intent(), 0, 0, 0);
    } catch (IntentSender.SendIntentException e) {
      Log.e(LOG_TAG, "failed to send intent", e);
      callPurchaseHandler(productId, STATUS_FAILED, getFriendlyErrorMessage(e));
      return;
    }
  }

  public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != _requestCode) return;

    // A missing code becomes -1, which falls through to the generic failure branch.
    int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
    String receipt = data.getStringExtra("INAPP_PURCHASE_DATA");
    String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
    // Missing extras become empty strings, so native handlers never receive null.
    if (receipt == null) receipt = "";
    if (signature == null) signature = "";

    String productId = MESSAGE_DONE;
    String token = MESSAGE_DONE;
    // Without a receipt, for example when the user cancels, the product id and token stay empty.
    if (!receipt.isEmpty()) {
      JSONObject receiptJson;

      try {
        receiptJson = new JSONObject(receipt);
      } catch (JSONException e) {
        Log.e(LOG_TAG, "failed to parse a receipt", e);
        // A receipt that fails to parse is reported as a failure along with the raw receipt and
        // signature.
        callPurchaseHandler(MESSAGE_DONE, STATUS_FAILED, getFriendlyErrorMessage(e), MESSAGE_DONE, receipt, signature);
        return;
      }

      try {
        productId = receiptJson.getString("productId");
      } catch (JSONException e) {
        Log.w(LOG_TAG, "failed to get product id", e);
        productId = MESSAGE_DONE;
      }

      try {
        token = receiptJson.getString("purchaseToken");
      } catch (JSONException e) {
        Log.w(LOG_TAG, "failed to get purchase token", e);
        token = MESSAGE_DONE;
      }
    }

    if (responseCode == BILLING_RESPONSE_RESULT_OK) {
      // Success is not reported here: native code checks the receipt first and then calls
      // onReceiptSent or onReceiptFailed.
      callSendReceipt(productId, token, receipt, signature);
    } else if (responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED) {
      callPurchaseHandler(productId, STATUS_CANCELLED, "cancelled by user");
    } else {
      callPurchaseHandler(productId, STATUS_FAILED, "BILLING_RESPONSE_RESULT:" + responseCode,
          token, receipt, signature);
    }
  }

  public static void retryPendingTransactions() {
    // Check-then-set on the calling thread; a call made during an active run returns at once and
    // sends no pending-transactions event.
    if (_isRetryPendingsMode) return;
    else _isRetryPendingsMode = true;

    new Thread(new Runnable() {
      @Override
      public void run() {
        // The lock is held for the whole loop, and await releases it while native code handles a
        // receipt, so onReceiptSent or onReceiptFailed can take it to signal.
        _lock.lock();
        try{
          String continuationToken = null;
          // Pages through the owned items: each response may carry INAPP_CONTINUATION_TOKEN, and
          // the loop ends when that token is null.
          do {
            Bundle ownedItems = _billingService
                .getPurchases(3, _activity.getPackageName(), "inapp", continuationToken);
            int responseCode = ownedItems.getInt("RESPONSE_CODE");
            if (responseCode != BILLING_RESPONSE_RESULT_OK) {
              Log.w(LOG_TAG, "billing responseCode:" + responseCode);
              throw new RuntimeException("failed to get owned items.");
            }

            ArrayList<String> productIds = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> receipts = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The three lists are parallel, so index i refers to the same purchase in each.
            int purchaseCount = receipts.size();
            for (int i = 0; i < purchaseCount; i++) {
              String productId = productIds.get(i);
              String receipt = receipts.get(i);
              String signature = signatures.get(i);
              String token = new JSONObject(receipt).getString("purchaseToken");

              // Example: with two owned items, receipt 1 is sent and the thread waits; once
              // onReceiptSent consumes it and signals, receipt 2 is sent.
              callSendReceipt(productId, token, receipt, signature);
              // wait until the receipt has been consumed or rejected
              _sentPendingTransaction.await();

              // onReceiptFailed, or a failed consume, clears the flag before signalling, which
              // ends the run here with an error.
              if (!_isRetryPendingsMode) throw new RuntimeException("failed to send receipt.");
            }

            continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
          } while (continuationToken != null);

          callPendingTransactionsEventHandler(MESSAGE_DONE);
        } catch (Throwable e) {
          Log.w(LOG_TAG, e);
          callPendingTransactionsEventHandler(getFriendlyErrorMessage(e));
        } finally {
          _lock.unlock();
          // Clearing the flag lets a new retry start and makes onReceiptSent report ordinary
          // purchase events again.
          _isRetryPendingsMode = false;
        }
      }
    }).start();
  }

  public static void onReceiptSent(final String productId, final String token) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        // The lock is taken only in retry mode, because signal requires holding it. locked records
        // whether to unlock, even if the flag changes meanwhile.
        if (_isRetryPendingsMode) _lock.lock();
        boolean locked = _isRetryPendingsMode;
        try {
          // Consuming removes the item from the owned list, so it is not replayed and can be
          // bought again.
          _billingService.consumePurchase(3, _activity.getPackageName(), token);
          if (_isRetryPendingsMode) {
            _sentPendingTransaction.signal();
          } else {
            callPurchaseHandler(productId, STATUS_DONE, MESSAGE_DONE);
          }
        } catch (RemoteException e) {
          Log.w(LOG_TAG, "failed to consume a purchase.", e);
          if (_isRetryPendingsMode) {
            _isRetryPendingsMode = false;
            _sentPendingTransaction.signal();
          } else {
            // The failure carries the token but no receipt or signature.
            callPurchaseHandler(productId, STATUS_FAILED, getFriendlyErrorMessage(e), token, "", "");
          }
        } finally {
          if (locked) _lock.unlock();
        }
      }
    }).start();
  }

  /**
   * Called by native code when receipt verification fails. In retry mode it ends the run;
   * otherwise it reports a failed purchase with the full receipt data.
   */
  public static void onReceiptFailed(String productId, String token, String receipt, String signature, String error) {
    if (_isRetryPendingsMode) {
      _lock.lock();
      try {
        _isRetryPendingsMode = false;
        _sentPendingTransaction.signal();
      } finally {
        _lock.unlock();
      }
    } else {
      callPurchaseHandler(productId, STATUS_FAILED, error, token, receipt, signature);
    }
  }

  private static void callProductInfoListCompletedHandler(final String[][] detailsDto) {
    // Every native handler is posted to the GL thread, so native code runs on the engine thread
    // rather than on a billing worker or the UI thread.
    Cocos2dxHelper.runOnGLThread(new Runnable() {
      @Override
      public void run() {
        onProductInfoListCompleted(detailsDto);
      }
    });
  }

  private static void callProductInfoListFailedHandler(final String error) {
    Cocos2dxHelper.runOnGLThread(new Runnable() {
      @Override
      public void run() {
        onProductInfoListFailed(error);
      }
    });
  }

  private static void callSendReceipt(final String productId, final String token, final String receipt, final String signature) {
    Cocos2dxHelper.runOnGLThread(new Runnable() {
      @Override
      public void run() {
        sendReceipt(productId, token, receipt, signature);
      }
    });
  }

  private static void callPurchaseHandler(final String productId, final String status, final String message) {
    callPurchaseHandler(productId, status, message, "", "", "");
  }

  private static void callPurchaseHandler(final String productId, final String status, final String message, final String token, final String receipt, final String signature) {
    Cocos2dxHelper.runOnGLThread(new Runnable() {
      @Override
      public void run() {
        onPurchaseEvent(productId, status, message, token, receipt, signature);
      }
    });
  }

  private static void callPendingTransactionsEventHandler(final String message) {
    Cocos2dxHelper.runOnGLThread(new Runnable() {
      @Override
      public void run() {
        onPendingTransactionsEvent(message);
      }
    });
  }

  private static String getFriendlyErrorMessage(Throwable e) {
    // Falls back from the localized message to the plain message and then to the class name, so
    // the result is never null.
    String ret = e.getLocalizedMessage();
    if (ret == null) ret = e.getMessage();
    if (ret == null) ret = e.getClass().getName();
    return ret;
  }

  /**
   * Implemented natively; in the shown code these are invoked only through the runOnGLThread
   * helpers.
   */
  private static native void onProductInfoListCompleted(String[][] productInfoList);
  private static native void onProductInfoListFailed(String error);
  private static native void sendReceipt(String productId, String token, String receipt, String signature);
  private static native void onPurchaseEvent(String productId, String state, String message, String token, String receipt, String signature);
  private static native void onPendingTransactionsEvent(String message);
}
