/*
 * Shows the stickers of one pack as cells built from the sticker_pack_details_item layout.
 * setStickerPack swaps the pack and makes the grid rebuild, getCount sizes the grid from that
 * pack, and getView fills each cell with the sticker's thumbnail. Each cell is also tagged with a
 * StickerId holding its pack and position.
 */
package co.jalmevio.drawing.stickers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import co.jalmevio.R;

public class StickerGridDetailsAdapter extends BaseAdapter
{
    private Context context;
    private StickerManager.StickerPack currentPack = null;

    public StickerGridDetailsAdapter(Context c)
    {
        context = c;
    }

    public void setStickerPack(StickerManager.StickerPack pack) {
        currentPack = pack;
        notifyDataSetChanged();
    }

    public int getCount() {
        return currentPack != null ? currentPack.getStickerCount() : 0;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        // getCount is 0 without a pack, so this branch normally runs; otherwise the recycled view
        // is passed back unchanged.
        if(currentPack != null) {
            View cell = view;
            // A cell is inflated only when no recycled one is offered; recycled cells get a new
            // tag and image below, so old content is replaced.
            if (view == null) {
                LayoutInflater inflator = LayoutInflater.from(context);
                cell = inflator.inflate(R.layout.sticker_pack_details_item, parent, false);
            }
            cell.setTag(new StickerManager.StickerId(currentPack, position));
            ImageView imageView = (ImageView) cell.findViewById(R.id.itemImage);
            imageView.setImageDrawable(currentPack.getThumbnailDrawable(context, position));

            view = cell;
        }
        return view;
    }
}
