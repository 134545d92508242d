/*
 * Wraps the billing service's binder calls for one app. startSetup binds and verifies support,
 * after which launchPurchaseFlow and queryInventoryAsync may run. Every operation reads the
 * connection state in mSetupDone, mService and mDisposed, and dispose clears it. Async operations
 * share the mAsyncInProgress guard, so a second one started before flagEndAsync throws. An
 * inventory query pages through owned purchases, then optionally fetches store details, and turns
 * each failure into an IabException whose IabResult reaches the listener on the main thread.
 */
package co.jalmevio.inapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (billing API 3) over the store's IInAppBillingService: binds the service, checks
 * ownership and prices of items and starts a purchase. Only one asynchronous operation runs at a
 * time; flagEndAsync ends the running one (a purchase ends when the caller gets its activity
 * result).
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    // Response codes of the billing service
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Code 2 has no constant here, yet getResponseDesc still gives it a text.
     */
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // Results of this helper
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * The helper's own codes, like -1001 above, are negative, so they never collide with the
     * service's codes 0 to 8 inside one IabResult.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

    // Keys of the service's bundles
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * Sent back to getPurchases by queryInventory to get the next page; a null or empty token ends
     * paging.
     */
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    /**
     * The only key this class writes, in the request bundle passed to getSkuDetails.
     */
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * Item type passed to every service call, so only in-app items are queried or bought here.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Sent with every call; setup checks once, through isBillingSupported, that the service
     * supports it.
     */
    private static final int API_VERSION = 3;

    /**
     * Binding by action alone is an implicit service intent, which Android refuses from 5.0 on, so
     * the intent is also pinned to STORE_PACKAGE with setPackage.
     */
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String STORE_PACKAGE = "com.android.vending";

    /**
     * Set only after isBillingSupported answers OK and cleared by dispose; operations check it
     * together with mService.
     */
    boolean mSetupDone = false;
    /**
     * Set by dispose and never cleared; after it a late onServiceConnected and pending inventory
     * results are ignored.
     */
    boolean mDisposed = false;
    /**
     * Guard of the single running async operation: flagStartAsync sets it, flagEndAsync clears it.
     */
    boolean mAsyncInProgress = false;
    /**
     * Name of the running operation, read only in flagStartAsync's error message.
     */
    String mAsyncOperation = "";

    Context mContext;
    /**
     * Null until the service connects, and again after onServiceDisconnected or dispose.
     */
    IInAppBillingService mService;
    /**
     * Null when nothing is bound, so dispose unbinds only a connection that bindService accepted.
     */
    ServiceConnection mServiceConn;
    String mSignatureBase64;
    /**
     * Tied to the main looper so queryInventoryAsync delivers results on the main thread, whatever
     * thread ran the query.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * Called by launchPurchaseFlow only when the flow fails before the buy screen starts.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * @param base64PublicKey the app's licence key from the store console
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context keeps no activity alive through the long-lived service binding.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Binds the billing service and checks that it supports billing API 3 for in-app items.
     * Throws IllegalStateException when this helper is already set up.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // A failed setup leaves mSetupDone false, so setup may be started again after a failure.
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the binder makes later operations report billing unavailable, while
                // mSetupDone keeps its value.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose neither installs the binder nor calls
                // the listener.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    // Setup succeeds only if the service supports API 3 for in-app items for this
                    // package; any other code, e.g. 3, reaches the listener unchanged.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                // Only this path sets mSetupDone, so every failure above leaves the helper not set
                // up.
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage(STORE_PACKAGE);
        boolean bound = false;
        // bindService can throw SecurityException when the app may not bind; it is logged and
        // treated like a refused binding.
        try {
            bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.e(TAG, "Not allowed to bind the billing service", e);
        }
        // A refused binding brings no connection callback, so the listener is told here, on the
        // caller's thread.
        if (!bound) {
            // Cleared so dispose does not unbind a connection that was never bound.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds the billing service; results of operations still running are dropped.
     */
    public void dispose() {
        mSetupDone = false;
        // unbindService throws IllegalArgumentException for a connection not registered; that is
        // logged and dispose carries on.
        if (mServiceConn != null && mContext != null) {
            try {
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Billing service was not bound", e);
            }
        }
        // Set after unbinding, so results that queryInventoryAsync posts later are dropped.
        mDisposed = true;
        mServiceConn = null;
        mService = null;
    }

    /**
     * Starts the store's buy screen for the item as an activity started for result with
     * requestCode. A refusal by the service (e.g. 7, item already owned) goes to the listener.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        // Taken before the setup check, so a call while another operation runs throws
        // IllegalStateException even when billing is not set up.
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        if (!mSetupDone || mService == null) {
            // Each failure path releases the flag before calling the listener, so the listener may
            // start another operation.
            flagEndAsync();
            result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up.");
            if (listener != null) listener.onIabPurchaseFinished(result, null);
            return;
        }
        try {
            // The last argument is an empty developer payload.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = getResponseCodeFromBundle(buyIntentBundle);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // A missing PendingIntent counts as a bad response only when the code is OK: OK with
            // no intent gives -1002, while 7 gives 7 whatever the intent.
            if (response != BILLING_RESPONSE_RESULT_OK || pendingIntent == null) {
                flagEndAsync();
                result = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
                        "Unable to buy item");
                if (listener != null) listener.onIabPurchaseFinished(result, null);
                return;
            }
            // On success the flag stays set and no listener is called here; the outcome comes back
            // as the activity result for requestCode, and flagEndAsync must run before the next
            // operation.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
            if (listener != null) listener.onIabPurchaseFinished(result, null);
        } catch (RemoteException e) {
            flagEndAsync();
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
            if (listener != null) listener.onIabPurchaseFinished(result, null);
        }
    }

    /**
     * Queries the owned items and, if querySkuDetails, the store details of moreSkus, off the
     * calling thread; the listener is called on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Taken on the calling thread, so a clash throws to the caller rather than inside the
        // worker.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            public void run() {
                // Starts as OK and is replaced by the exception's result, in which case inv stays
                // null.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    inv = queryInventory(querySkuDetails, moreSkus);
                } catch (IabException e) {
                    result = e.result;
                }
                // Released on the worker thread before posting, so the listener can start another
                // operation right away.
                flagEndAsync();
                final IabResult result_f = result;
                final Inventory inv_f = inv;
                mHandler.post(new Runnable() {
                    public void run() {
                        // After dispose the result is dropped, though the query itself ran to the
                        // end.
                        if (!mDisposed && listener != null) {
                            listener.onQueryInventoryFinished(result_f, inv_f);
                        }
                    }
                });
            }
        }).start();
    }

    Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        // Read once into a local so that a dispose or disconnect nulling the field cannot take the
        // binder away mid-query.
        IInAppBillingService service = mService;
        if (!mSetupDone || service == null) {
            throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up.");
        }
        Inventory inv = new Inventory();
        try {
            String continueToken = null;
            // A do-while, so the first page is always fetched, with a null token.
            do {
                Bundle ownedItems = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
                int response = getResponseCodeFromBundle(ownedItems);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                // A missing purchase list fails the query, but a missing signature list does not.
                if (purchaseDataList == null) {
                    throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() has no purchase list.");
                }
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    // A missing or shorter signature list gives the affected purchases a null
                    // signature instead of failing.
                    String signature = signatureList != null && i < signatureList.size() ? signatureList.get(i) : null;
                    // Inventory keys purchases by SKU, so a later purchase of the same SKU
                    // replaces an earlier one.
                    inv.addPurchase(new Purchase(purchaseDataList.get(i), signature));
                }
                // A first page carrying a token and a second carrying none means exactly two
                // getPurchases calls.
                continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
            } while (continueToken != null && continueToken.length() > 0);

            // Store details are fetched only when asked for and at least one SKU is given;
            // otherwise the inventory holds purchases only.
            if (querySkuDetails && moreSkus != null && !moreSkus.isEmpty()) {
                Bundle querySkus = new Bundle();
                // Copied because Bundle stores string lists only as ArrayList.
                querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(moreSkus));
                Bundle skuDetails = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
                int response = getResponseCodeFromBundle(skuDetails);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(response, "Error refreshing inventory (querying prices of items).");
                }
                ArrayList<String> details = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
                if (details == null) {
                    throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getSkuDetails() has no details list.");
                }
                for (String json : details) {
                    // Inventory keys details by SKU, so duplicate entries keep the last one.
                    inv.addSkuDetails(new SkuDetails(json));
                }
            }
        } catch (RemoteException e) {
            // A RemoteException from any of the service calls fails the whole query.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            // The Purchase and SkuDetails constructors throw this for a malformed entry, so one
            // bad entry fails the whole query.
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        return inv;
    }

    void flagStartAsync(String operation) {
        // Refuses rather than queues, so callers must wait for the running operation to end.
        if (mAsyncInProgress) throw new IllegalStateException("Can't start async operation (" +
                operation + ") because another async operation(" + mAsyncOperation + ") is in progress.");
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    public void flagEndAsync() {
        // Calling it with nothing running simply leaves the flag clear.
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    static int getResponseCodeFromBundle(Bundle b) {
        // A null bundle is treated as a bad response, not as OK.
        if (b == null) return IABHELPER_BAD_RESPONSE;
        Object o = b.get(RESPONSE_CODE);
        if (o == null) return BILLING_RESPONSE_RESULT_OK; // a missing code means OK
        if (o instanceof Integer) return (Integer) o;
        // Long codes are narrowed to int, e.g. 7L gives 7.
        if (o instanceof Long) return (int) ((Long) o).longValue();
        // Any other type, such as a String, counts as a bad response.
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * A readable text for a response code of the service or of this helper.
     */
    public static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: return "0:OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User Canceled";
            case 2: return "2:Service Unavailable";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "3:Billing Unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "4:Item unavailable";
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "5:Developer Error";
            case BILLING_RESPONSE_RESULT_ERROR: return "6:Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "7:Item Already Owned";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "8:Item not owned";
            case IABHELPER_REMOTE_EXCEPTION: return "-1001:Remote exception during initialization";
            case IABHELPER_BAD_RESPONSE: return "-1002:Bad response received";
            case IABHELPER_SEND_INTENT_FAILED: return "-1004:Send intent failed";
            // Codes outside the list still get a text, e.g. -1003 gives "-1003:Unknown".
            default: return code + ":Unknown";
        }
    }

    /** A failed step of an inventory query, carrying its result. */
    static class IabException extends Exception {
        final IabResult result;

        IabException(int response, String message) {
            super(message);
            // The IabResult takes the exception's message as its own, so the listener sees the
            // same text.
            result = new IabResult(response, message);
        }
    }
}
