/*
 * Parses one purchase's JSON only for its productId, keeping the raw JSON and the signature as
 * given; toString prints that raw JSON.
 */
package co.jalmevio.inapp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it.
 */
public class Purchase {
    String mSku;
    String mOriginalJson;
    String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(mOriginalJson);
        // A missing productId gives "", not null.
        mSku = o.optString("productId");
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + mOriginalJson;
    }
}
