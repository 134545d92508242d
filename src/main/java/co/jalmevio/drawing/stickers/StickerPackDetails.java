/*
 * Shows a dialog for one sticker pack, identified by its SKU. It has a banner image, a grid of the
 * pack's stickers and, when the pack is not owned, a buy panel filled with price and title from an
 * in-app billing inventory query. onCreateView builds the layout through setupLayout, then starts
 * billing setup only for unowned packs; a successful setup triggers the price query and an
 * ownership recheck on StickerManager. Tapping the price launches a purchase, whose result arrives
 * in onActivityResult, which runs setup and the ownership check again. A local "ASPU" broadcast
 * hides the buy panel once StickerManager reports the pack owned, and sticker taps reach the
 * listener only for owned packs.
 */
package co.jalmevio.drawing.stickers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.jalmevio.JalmeVioActivity;
import co.jalmevio.R;
import co.jalmevio.inapp.IabHelper;
import co.jalmevio.inapp.IabResult;
import co.jalmevio.inapp.Inventory;
import co.jalmevio.inapp.Purchase;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class StickerPackDetails extends DialogFragment  {
    public static final String TAG = "StickerPackDetails";


    /**
     * Receives the StickerId stored as the tag of the tapped grid cell, just before the dialog
     * dismisses itself.
     */
    public interface StickerClickListener {
        void onClick(StickerManager.StickerId stickerId);
    }

    /**
     * Must be set before the view is created, because setupLayout, the ownership checks and the
     * inventory query all read it.
     */
    private String mPackSKU;
    private String mPrice;
    private String mAuthor;
    private String mDesc;
    /**
     * Passed to launchPurchaseFlow; onActivityResult compares it with 8001 to 8004 to pick a
     * toast.
     */
    private int mRequest;
    /**
     * Created in onCreateView only for an unowned pack, and disposed and cleared in onDestroyView.
     */
    private IabHelper mHelper;

    StickerGridDetailsAdapter stickerAdapter;
    GridView stickerGrid;
    ImageView packTabContainer;
    View rootView;
    /**
     * Assigned in setupLayout and written later by the inventory query callback.
     */
    TextView priceText, authorText, descText;
    private StickerClickListener mListener;

    private static final String inappKey = "BASE64_PUBLIC_KEY_PLACEHOLDER";
    /**
     * Progress view that the inventory callback hides once the price has loaded.
     */
    private View loading;


    /**
     * Stores the request code and SKU, then calls setStyle again, replacing the constructor's
     * no-title style with STYLE_NORMAL and R.style.CustomDialog.
     */
    public static StickerPackDetails createInstance(int requestId, String packSKU){
        StickerPackDetails dialog = new StickerPackDetails();
        dialog.setRequest(requestId);
        dialog.setPackSKU(packSKU);
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
        return dialog;
    }

    // Empty constructor required for DialogFragment
    public StickerPackDetails() {
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    public void setPackSKU(String ps){
        mPackSKU = ps;
    }

    public void setRequest(int r){
        mRequest = r;
    }

    public void setListener(StickerClickListener listener){
        mListener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setWindowAnimations(R.anim.intro_from_left);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        // Stays registered for the fragment's whole lifetime, so a purchase confirmed while the
        // dialog is open can still hide the buy panel.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updatePage, new IntentFilter("ASPU"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the same receiver instance that onCreate registered.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updatePage);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.sticker_pack_details_dialog, container, false);
        stickerGrid = (GridView)rootView.findViewById(R.id.stickerGrid);
        packTabContainer = (ImageView)rootView.findViewById(R.id.stickerPackTabContainer);
        // Must run after stickerGrid and packTabContainer are found, since it fills them; it also
        // assigns the text views and loading view that the billing callbacks write to.
        setupLayout(rootView);

        // Billing is set up only for packs not yet owned; owned packs just hide the buy panel in
        // the else branch.
        if (!StickerManager.getInstance().isPackOwned(mPackSKU)) {
            String base64EncodedPublicKey = "BASE64_PUBLIC_KEY_PLACEHOLDER";
            mHelper = new IabHelper(getActivity(), base64EncodedPublicKey);

            try {
                // Setup finishes asynchronously; the price query and ownership check run only
                // after a successful result.
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        if (!result.isSuccess()) {
                            // Oh noes, there was a problem.
                            Log.e("KW", "Problem setting up In-app Billing: " + result);
                        } else {
                            // Hooray, IAB is fully set up!
                            updatePriceAndDescLabels();
                            StickerManager.getInstance().checkOwnershipOfStickerPacks();

                        }
                    }
                });
            } catch(IllegalStateException e){
                //already setup
                updatePriceAndDescLabels();
                // An IllegalStateException from startSetup is taken to mean setup is already done,
                // so the query and check run directly.
                StickerManager.getInstance().checkOwnershipOfStickerPacks();
            } catch(Exception e){
                // Any other failure is only logged, and the loading view then stays visible
                // because only the query callback hides it.
                Log.e("KW", "Unable to setup In-App Billing", e);
            }
        } else {
            rootView.findViewById(R.id.buy_information).setVisibility(View.GONE);
        }

        return rootView;
    }


    @Override
    public void onDestroyView()
    {
        if ( getDialog() != null && getRetainInstance() )
            getDialog().setOnDismissListener(null);

        if(null != mHelper){
            // Disposing and clearing the helper here means the next onCreateView builds a fresh
            // one.
            mHelper.dispose();
        }
        // Casts the host to JalmeVioActivity and clears its in-app fragment reference together
        // with the helper.
        mHelper = null;
        ((JalmeVioActivity)getActivity()).setInAppFragment(null);

        super.onDestroyView();
    }



    /**
     * Asks mHelper for the inventory with SKU details for mPackSKU, then fills the author,
     * description and price labels and hides the loading view. It needs a finished setup, so it is
     * called only from the setup-success path or the already-set-up path.
     */
    private void updatePriceAndDescLabels() {



        Log.e("KW", "IAB SUCCESS");

        List<String> additionalSkuList = new ArrayList<String>();

        additionalSkuList.add(mPackSKU);


        // The true argument requests SKU details, and the list adds mPackSKU so its price and
        // title are fetched even when it is not owned.
        mHelper.queryInventoryAsync(true, additionalSkuList,
                new IabHelper.QueryInventoryFinishedListener() {
                    public void onQueryInventoryFinished(IabResult result,
                                                         Inventory inv) {



                        // On failure the labels keep their layout text and the loading view stays
                        // shown.
                        if (result.isFailure()) {
                            return;
                        }

                        String price = inv.getSkuDetails(mPackSKU).getPrice();

                        // update the UI
                        String desc = inv.getSkuDetails(mPackSKU).getTitle();

                        // The four test SKUs replace the store title with a local string, so
                        // "test_sticker_pack02" shows R.string.sticker_pack_words; any other SKU
                        // keeps the inventory title.
                        if (Objects.equals(mPackSKU, "test_sticker_pack01")) {
                            desc = getString(R.string.sticker_pack_food);
                        } else if (Objects.equals(mPackSKU, "test_sticker_pack02")) {
                            desc = getString(R.string.sticker_pack_words);
                        } else if (Objects.equals(mPackSKU, "test_sticker_pack03")) {
                            desc = getString(R.string.sticker_pack_face);
                        } else if (Objects.equals(mPackSKU, "test_sticker_pack04")) {
                            desc = getString(R.string.sticker_pack_props);
                        }

                        mPrice = price;
                        mDesc = desc;
                        mAuthor = getString(R.string.sticker_author);

                        authorText.setText(mAuthor);
                        descText.setText(mDesc);
                        priceText.setText(mPrice);

                        loading.setVisibility(View.GONE);
                    }
                });




    }

    /**
     * Sets up the parts that need no billing: banner, sticker grid, tap handlers, text views and
     * loading view.
     */
    private void setupLayout(View root) {

        //TODO: centralise this
        StickerManager.StickerPack currentPack = StickerManager.getInstance().getStickerPackBySKU(mPackSKU);

        // This check stands apart from the chain below, but the SKUs differ, so at most one banner
        // loads; an unlisted SKU leaves the image view unset.
        if (mPackSKU.equals("FREE_01")) {
            Picasso.with(getActivity()).load(R.drawable.pack_free).into(packTabContainer);
        }

        if (mPackSKU.equals("test_sticker_pack01")) {
            Picasso.with(getActivity()).load(R.drawable.pack_food).into(packTabContainer);
        } else if (mPackSKU.equals("test_sticker_pack02")) {
            Picasso.with(getActivity()).load(R.drawable.pack_words).into(packTabContainer);
        } else if (mPackSKU.equals("test_sticker_pack03")) {
            Picasso.with(getActivity()).load(R.drawable.pack_faces).into(packTabContainer);
        } else if (mPackSKU.equals("test_sticker_pack04")) {
            Picasso.with(getActivity()).load(R.drawable.pack_props).into(packTabContainer);
        }



        stickerAdapter = new StickerGridDetailsAdapter(rootView.getContext());
        stickerGrid.setAdapter(stickerAdapter);
        // The adapter is attached to the grid first and then given the pack that StickerManager
        // looks up by SKU.
        stickerAdapter.setStickerPack(currentPack);

        stickerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {



                // Ownership is checked at tap time, so a pack bought while the dialog is open
                // becomes usable without rebuilding it; unowned taps only show a toast.
                if (StickerManager.getInstance().isPackOwned(mPackSKU)) {

                    if(mListener != null){
                        // The cell's tag is cast straight to StickerId, so a tag of any other type
                        // throws ClassCastException.
                        mListener.onClick((StickerManager.StickerId) view.getTag());
                    }

                    StickerPackDetails.this.dismiss();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.sticker_usage_error), Toast.LENGTH_SHORT).show();
                }
            }
        });


        descText = (TextView)root.findViewById(R.id.description);
        priceText = (TextView)root.findViewById(R.id.price);
        authorText = (TextView)root.findViewById(R.id.author);

        // Tapping the price starts a purchase of mPackSKU with mRequest as the request code; the
        // result comes back through onActivityResult.
        priceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mHelper.launchPurchaseFlow(getActivity(), mPackSKU, mRequest,
                        new IabHelper.OnIabPurchaseFinishedListener() {
                            @Override
                            public void onIabPurchaseFinished(IabResult iabResult, Purchase purchase) {


                                // 7: item already owned
                                if (iabResult.getResponse() == 7) {

                                    Toast.makeText(getActivity(), "Trying to reactivate purchase", Toast.LENGTH_SHORT).show();

                                    try {
                                        // For this response, setup runs again and ownership is
                                        // rechecked; other responses get no handling in this
                                        // callback.
                                        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                                            public void onIabSetupFinished(IabResult result) {
                                                if (!result.isSuccess()) {
                                                    // Oh noes, there was a problem.
                                                    Log.e("KW", "Problem setting up In-app Billing: " + result);
                                                } else {
                                                    // Hooray, IAB is fully set up!
                                                    StickerManager.getInstance().checkOwnershipOfStickerPacks();
                                                }
                                            }
                                        });
                                    } catch (IllegalStateException e) {
                                        //already setup
                                        StickerManager.getInstance().checkOwnershipOfStickerPacks();

                                    }
                                }

                            }
                        });

            }
        });

        Button dismiss = (Button)root.findViewById(R.id.dismiss_button);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StickerPackDetails.this.dismiss();
            }
        });

        // setupLayout is called with rootView, so looking this view up on rootView instead of root
        // finds the same view.
        loading = rootView.findViewById(R.id.loading_cost_container);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Clears the helper's async-operation flag so later billing calls can start; any
            // exception here is only logged.
            mHelper.flagEndAsync();
        } catch(Exception e){
            Log.wtf("KW", "error", e);
        }

        // Any result other than RESULT_OK shows a failure toast and skips the ownership check.
        if (resultCode != Activity.RESULT_OK) {
            Toast.makeText(getActivity(), "Unable to buy pack", Toast.LENGTH_SHORT).show();

        }
        else{



            try {
                // Repeats the onCreateView sequence: setup, then the ownership check, with
                // IllegalStateException taken as already set up.
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        if (!result.isSuccess()) {
                            // Oh noes, there was a problem.
                            Log.e("KW", "Problem setting up In-app Billing: " + result);
                        } else {
                            // Hooray, IAB is fully set up!
                            StickerManager.getInstance().checkOwnershipOfStickerPacks();

                        }
                    }
                });
            } catch(IllegalStateException e){
                //already setup
                StickerManager.getInstance().checkOwnershipOfStickerPacks();

            }


            // The toast depends only on the request code; for example a dialog created with
            // requestId 8003 shows "Bought pack 3", and codes outside 8001 to 8004 show none.
            if (requestCode == 8001) {
                Toast.makeText(getActivity(), "Bought pack 1", Toast.LENGTH_SHORT).show();
                Log.wtf("KW", "Bought pack 1");
            } else if (requestCode == 8002) {
                Toast.makeText(getActivity(), "Bought pack 2", Toast.LENGTH_SHORT).show();
                Log.wtf("KW", "Bought pack 2");
            } else if (requestCode == 8003) {
                Toast.makeText(getActivity(), "Bought pack 3", Toast.LENGTH_SHORT).show();
                Log.wtf("KW", "Bought pack 3");
            } else if (requestCode == 8004) {
                Toast.makeText(getActivity(), "Bought pack 4", Toast.LENGTH_SHORT).show();
                Log.wtf("KW", "Bought pack 4");
            }
        }
    }


    /**
     * Hides the buy panel only when the action is "ASPU" and StickerManager now reports the pack
     * owned; otherwise nothing changes.
     */
    BroadcastReceiver updatePage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ASPU") && StickerManager.getInstance().isPackOwned(mPackSKU)) {
                rootView.findViewById(R.id.buy_information).setVisibility(View.GONE);
            }
        }
    };

}
