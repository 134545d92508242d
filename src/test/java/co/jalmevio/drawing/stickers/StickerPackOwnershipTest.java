package co.jalmevio.drawing.stickers;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.UnpaidBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // until co.jalmevio.App is in the build
public class StickerPackOwnershipTest {

    @Test
    public void unpaidUserOwnsOnlyTheFreePack() throws Exception {
        setupStickersWith(new UnpaidBillingService());

        assertTrue(StickerManager.getInstance().isPackOwned("FREE_01"));
        assertFalse(StickerManager.getInstance().isPackOwned("test_sticker_pack01"));
        assertFalse(StickerManager.getInstance().isPackOwned("test_sticker_pack02"));
    }

    @Test
    public void packBoughtFromTheStoreIsUnlocked() throws Exception {
        setupStickersWith(new UnpaidBillingService() {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle owned = super.getPurchases(apiVersion, packageName, type, continuationToken);
                owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add("test_sticker_pack02");
                owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(purchase("test_sticker_pack02"));
                owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("");
                return owned;
            }
        });

        assertTrue(StickerManager.getInstance().isPackOwned("test_sticker_pack02"));
        assertFalse(StickerManager.getInstance().isPackOwned("test_sticker_pack01"));
    }

    /** Binds the given store service, runs the sticker setup and waits for the ownership check. */
    private static void setupStickersWith(IInAppBillingService.Stub store) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), store);

        StickerManager.setup(app);
        for (int i = 0; i < 500 && !app.getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE).contains("inAppPurchases"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static String purchase(String sku) {
        try {
            return new JSONObject().put("productId", sku).put("purchaseState", 0).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
