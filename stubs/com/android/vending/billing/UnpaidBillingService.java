// Stand-in for the Play Store's in-app billing service behind IInAppBillingService: billing is
// supported, the user owns nothing, every requested sku is on sale, and every purchase is
// cancelled by the user (RESPONSE_CODE 1), so the app always sees an unpaid user. Tests that need
// a paid user bind their own IInAppBillingService.Stub instead.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class UnpaidBillingService extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ERROR = 6;
    private static final int RESULT_ITEM_NOT_OWNED = 8;
    private static final String PRICE = "$0.99";

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> details = new ArrayList<String>();
        if (skus != null) {
            try {
                for (String sku : skus) {
                    // Every id gets the fixed price and its own id as title and description, even
                    // if no such product exists; Play lists only the app's configured products,
                    // each with its own price and title.
                    JSONObject o = new JSONObject();
                    o.put("productId", sku);
                    o.put("type", type);
                    o.put("price", PRICE);
                    o.put("title", sku);
                    o.put("description", sku);
                    details.add(o.toString());
                }
            } catch (JSONException e) {
                result.putInt("RESPONSE_CODE", RESULT_ERROR);
                return result;
            }
        }
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        // No BUY_INTENT is put in this bundle, whereas Play answers a valid request with one.
        result.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return RESULT_ITEM_NOT_OWNED;
    }
}
