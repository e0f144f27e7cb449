package com.android.vending;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's in-app billing service, which is not here. It works from a
 * catalogue that the run fills and answers unpaid: nothing is owned until a run's own call to pay.
 */
public class PlayStoreBillingService extends IInAppBillingService.Stub {
    private final Context context;
    /** Product id to title, description and price. */
    private final Map<String, String[]> catalogue = new LinkedHashMap<>();
    /** Purchase token to the purchase's JSON, for owned purchases not yet consumed. */
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private final PrivateKey signingKey;
    /**
     * A run sets the page size here, 100 by default; Play's service chooses its own.
     */
    private int pageSize = 100;
    private boolean billingAvailable = true;

    private PlayStoreBillingService(Context context) throws GeneralSecurityException {
        this.context = context;
        // A fresh key per instance, unlike Play, which signs with the key pair tied to the app, so
        // these signatures fail against the app's public key.
        signingKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
    }

    /** Creates the service and registers it as the one that binding Play's billing intent reaches. */
    public static PlayStoreBillingService bind(Application application) throws GeneralSecurityException {
        PlayStoreBillingService service = new PlayStoreBillingService(application);
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("com.android.vending", PlayStoreBillingService.class.getName()), service);
        return service;
    }

    public synchronized void addProduct(String productId, String title, String description, String price) {
        catalogue.put(productId, new String[] {title, description, price});
    }

    public synchronized void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /** Unavailable billing, as for an account or country without it, lists nothing: 3 (BILLING_UNAVAILABLE). */
    public synchronized void setBillingAvailable(boolean billingAvailable) {
        this.billingAvailable = billingAvailable;
    }

    /**
     * Pays for a product: records it as owned and returns the result data of the purchase screen.
     */
    public synchronized Intent pay(String productId, String developerPayload) throws JSONException, GeneralSecurityException {
        JSONObject purchase = new JSONObject()
                .put("packageName", context.getPackageName())
                .put("productId", productId)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", developerPayload)
                .put("purchaseToken", UUID.randomUUID().toString());
        owned.put(purchase.getString("purchaseToken"), purchase);
        String data = purchase.toString();
        return new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", sign(data));
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        if (!billingAvailable) {
            result.putInt("RESPONSE_CODE", 3);
            return result;
        }
        String label = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        ArrayList<String> details = new ArrayList<>();
        for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String[] product = catalogue.get(productId);
            if (product == null) continue;
            try {
                // Only id, type, price, title and description are given; Play's details also carry
                // the price in micros and its currency code.
                details.add(new JSONObject()
                        .put("productId", productId)
                        .put("type", "inapp")
                        .put("price", product[2])
                        .put("title", product[0] + " (" + label + ")")
                        .put("description", product[1])
                        .toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        if (isOwned(sku)) {
            result.putInt("RESPONSE_CODE", 7);
        } else if (!catalogue.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", 4);
        } else {
            Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE")
                    .putExtra("productId", sku)
                    .putExtra("developerPayload", developerPayload);
            result.putInt("RESPONSE_CODE", 0);
            // No purchase screen answers this intent here; a run supplies the result from pay,
            // where Play's buy intent opens its purchase dialog.
            result.putParcelable("BUY_INTENT",
                    PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        }
        return result;
    }

    /** Owned purchases in pages; the continuation token is the purchase token that opens the next page. */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        List<String> tokens = new ArrayList<>(owned.keySet());
        // The continuation token is the next page's first purchase token, not an opaque string as
        // from Play.
        int start = continuationToken == null ? 0 : tokens.indexOf(continuationToken);
        int end = Math.min(start + pageSize, tokens.size());
        ArrayList<String> productIds = new ArrayList<>();
        ArrayList<String> receipts = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        try {
            for (String token : tokens.subList(start, end)) {
                JSONObject purchase = owned.get(token);
                productIds.add(purchase.getString("productId"));
                receipts.add(purchase.toString());
                signatures.add(sign(purchase.toString()));
            }
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", productIds);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", receipts);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        if (end < tokens.size()) result.putString("INAPP_CONTINUATION_TOKEN", tokens.get(end));
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    private boolean isOwned(String productId) {
        for (JSONObject purchase : owned.values()) {
            if (productId.equals(purchase.optString("productId"))) return true;
        }
        return false;
    }

    private String sign(String data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signingKey);
        signature.update(data.getBytes());
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }
}
