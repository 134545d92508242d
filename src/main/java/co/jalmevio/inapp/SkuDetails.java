/*
 * Reads the SKU, price and title from one item's JSON and keeps the raw text for toString;
 * malformed JSON makes the constructor throw JSONException.
 */
package co.jalmevio.inapp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's details of one item, from the JSON the billing service answers.
 */
public class SkuDetails {
    String mSku;
    String mPrice;
    String mTitle;
    String mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        // optString yields "" for any missing field, so these fields and their getters are never
        // null.
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
    }

    public String getPrice() { return mPrice; }

    public String getTitle() { return mTitle; }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
