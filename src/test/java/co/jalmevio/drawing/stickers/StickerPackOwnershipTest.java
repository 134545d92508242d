package co.jalmevio.drawing.stickers;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import co.jalmevio.R;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.UnpaidBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sticker packs' ownership comes from the store through IabHelper: the free pack always, a
 * paid pack only when the store lists its purchase.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StickerPackOwnershipTest {

    @Test
    public void unpaidUserSeesThePackLockedWithItsPrice() throws Exception {
        setupStickersWith(new UnpaidBillingService());
        // With the unpaid store, the free pack still counts as owned while paid pack 01 does not.
        assertTrue(StickerManager.getInstance().isPackOwned("FREE_01"));
        assertFalse(StickerManager.getInstance().isPackOwned("test_sticker_pack01"));

        View dialog = showPack("test_sticker_pack01");
        TextView price = (TextView) dialog.findViewById(R.id.price);
        View loading = dialog.findViewById(R.id.loading_cost_container);
        // Polls until the price loading indicator is gone, at most 500 rounds. Only then are the
        // price text and the buy section expected to be filled in.
        for (int i = 0; i < 500 && loading.getVisibility() != View.GONE; i++) {
            idle();
        }
        assertEquals("$0.99", price.getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.buy_information).getVisibility());
    }

    @Test
    public void alreadyOwnedAnswerToABuyReactivatesThePack() throws Exception {
        final boolean[] bought = new boolean[1];
        // getBuyIntent records that a buy was asked for and answers response code 7, which the
        // in-app billing API defines as item already owned. From then on getPurchases lists pack
        // 03.
        setupStickersWith(new UnpaidBillingService() {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                bought[0] = true;
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", 7);
                return result;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                // Before the buy, the purchase list is the unpaid service's own, so the dialog
                // first shows the buy section.
                return bought[0] ? owning("test_sticker_pack03") : super.getPurchases(apiVersion, packageName, type, continuationToken);
            }
        });
        View dialog = showPack("test_sticker_pack03");
        View buy = dialog.findViewById(R.id.buy_information);
        View loading = dialog.findViewById(R.id.loading_cost_container);
        for (int i = 0; i < 500 && loading.getVisibility() != View.GONE; i++) {
            idle();
        }
        assertEquals(View.VISIBLE, buy.getVisibility());

        // Clicking the price starts the buy. The loop waits for the buy section to disappear,
        // after which the pack must also count as owned.
        dialog.findViewById(R.id.price).performClick();
        for (int i = 0; i < 500 && buy.getVisibility() != View.GONE; i++) {
            idle();
        }
        assertTrue(StickerManager.getInstance().isPackOwned("test_sticker_pack03"));
        assertEquals(View.GONE, buy.getVisibility());
    }

    @Test
    public void packBoughtFromTheStoreIsUnlocked() throws Exception {
        setupStickersWith(new UnpaidBillingService() {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                // Every purchase query lists pack 02, so ownership is already known when setup
                // ends and the dialog opens with the buy section hidden.
                return owning("test_sticker_pack02");
            }
        });

        assertTrue(StickerManager.getInstance().isPackOwned("test_sticker_pack02"));
        assertFalse(StickerManager.getInstance().isPackOwned("test_sticker_pack01"));
        assertEquals(View.GONE, showPack("test_sticker_pack02").findViewById(R.id.buy_information).getVisibility());
    }

    /** Binds the given store service, runs the sticker setup and waits for the ownership check. */
    private static void setupStickersWith(IInAppBillingService.Stub store) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // A bindService call made with this intent gets the given stub as its binder from the
        // shadow application.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), store);

        StickerManager.setup(app);
        // Waits for setup's ownership check by polling for the saved key. After 500 rounds the
        // loop simply ends, and the caller's assertions then decide.
        for (int i = 0; i < 500 && !app.getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE).contains("inAppPurchases"); i++) {
            idle();
        }
    }

    private static View showPack(String sku) {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        StickerPackDetails details = StickerPackDetails.createInstance(8001, sku);
        details.show(activity.getSupportFragmentManager(), "StickerPackDetails");
        // Runs the transaction that show() committed right away, so getView() below returns the
        // dialog's view.
        activity.getSupportFragmentManager().executePendingTransactions();
        return details.getView();
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    /** A store's answer to getPurchases listing one bought item (test code only may make one). */
    private static Bundle owning(String sku) {
        // Starts from the unpaid service's own answer so its other keys stay as that service gives
        // them. It then appends one entry to each of the three parallel lists: the SKU, purchase
        // data JSON holding only productId, and a signature, so the lists keep equal lengths.
        Bundle owned = new UnpaidBillingService().getPurchases(3, "co.jalmevio", "inapp", null);
        owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add(sku);
        try {
            owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(new JSONObject().put("productId", sku).toString());
        } catch (JSONException e) {
            // JSONObject.put with a non-null key and a string value does not throw, so the checked
            // exception is only rethrown unchecked.
            throw new IllegalStateException(e);
        }
        owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("");
        return owned;
    }
}
