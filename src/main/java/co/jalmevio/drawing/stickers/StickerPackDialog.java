/*
 * Shows a picker dialog with one icon tab per sticker pack above a grid of the selected pack's
 * stickers. Tapping a sticker sends its pack and index to the listener and dismisses the dialog.
 * onCreateView builds the tabs from StickerManager, and each tab calls selectPack, which swaps the
 * pack in the grid adapter; pack 0 is shown first. No state is saved, and the listener is set only
 * through createInstance, so a re-created dialog starts at pack 0 with no listener.
 */
package co.jalmevio.drawing.stickers;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import co.jalmevio.R;

public class StickerPackDialog extends DialogFragment {

    ViewGroup packTabContainer;
    GridView stickerGrid;
    StickerGridAdapter stickerAdapter;
    View rootView;
    /**
     * When null, sticker taps show only the toast and the dialog stays open.
     */
    StickerPackDialogListener listener = null;


    public static StickerPackDialog createInstance(StickerPackDialogListener listener){
        StickerPackDialog dialog = new StickerPackDialog();
        dialog.setStickerPackDialogListener(listener);
        return dialog;
    }

    // Empty constructor required for DialogFragment
    public StickerPackDialog() {
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.drawing_sticker_pack_dialog, container, false);
        stickerGrid = (GridView)rootView.findViewById(R.id.stickerGrid);
        packTabContainer = (ViewGroup)rootView.findViewById(R.id.stickerPackTabContainer);

        // getStickerPackCount bounds the indices passed to getOwnedStickerPack, so both must count
        // the same set of packs.
        int packCount = StickerManager.getInstance().getStickerPackCount();

        for(int i=0;i<packCount; i++){
            final View packTab = inflater.inflate(R.layout.drawing_menu_sticker_item, packTabContainer, false);
            // Declared final so each tab's click listener captures the pack from its own
            // iteration.
            final StickerManager.StickerPack currentPack = StickerManager.getInstance().getOwnedStickerPack(i);
            ImageView stickerView = (ImageView)packTab.findViewById(R.id.itemImage);
            stickerView.setImageDrawable(currentPack.getIconDrawable(rootView.getContext()));
            packTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(rootView.getContext(), "Clicked on pack " + currentPack.getName(), Toast.LENGTH_SHORT).show();
                    selectPack(currentPack);
                }
            });
            packTabContainer.addView(packTab);
        }

        stickerAdapter = new StickerGridAdapter(rootView.getContext());
        stickerGrid.setAdapter(stickerAdapter);
        // The adapter must exist before selectPack writes into it; selecting pack 0 assumes at
        // least one pack.
        selectPack(StickerManager.getInstance().getOwnedStickerPack(0));

        stickerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Toast.makeText(rootView.getContext(), "Clicked on item", Toast.LENGTH_SHORT).show();

                // Cells whose tag is not a StickerId are ignored and do not dismiss the dialog.
                if(listener != null && view.getTag() instanceof StickerManager.StickerId) {
                    StickerManager.StickerId stickerId = (StickerManager.StickerId) view.getTag();
                    listener.onStickerSelected(StickerPackDialog.this, stickerId.pack, stickerId.stickerIndex);
                    StickerPackDialog.this.dismiss();
                }


            }
        });

        return rootView;
    }


    /**
     * Private, so createInstance is the only way a listener gets attached.
     */
    private void setStickerPackDialogListener(StickerPackDialogListener listener){
        this.listener = listener;
    }



    private void selectPack(StickerManager.StickerPack pack){
        stickerAdapter.setStickerPack(pack);
    }

    // Deliberately saves no state
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onDestroyView()
    {
        if ( getDialog() != null && getRetainInstance() )
            getDialog().setOnDismissListener(null);

        super.onDestroyView();
    }

    /**
     * Receives the chosen pack and sticker index, together with the dialog they came from, just
     * before that dialog dismisses itself.
     */
    public static interface StickerPackDialogListener {
        public void onStickerSelected(StickerPackDialog dialog, StickerManager.StickerPack pack, int stickerIndex);
    }
}
