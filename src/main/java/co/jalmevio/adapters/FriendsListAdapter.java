/*
 * Feeds a grid of friend avatars of at most 3 rows by 4 columns, taking each avatar URL from the
 * caller's AvatarExtractor so any friend type can be shown. With more than twelve friends the last
 * cell becomes a counter of the friends not shown, and getCount, getItemViewType and getView all
 * share that cut-off.
 */
package co.jalmevio.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.jalmevio.R;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FriendsListAdapter<T> extends BaseAdapter {

    private static final int FRIEND_ROWS = 3;
    private static final int FRIEND_COLUMNS = 4;
    private static final int FRIEND_TOTAL_COUNT = FRIEND_ROWS * FRIEND_COLUMNS; // 3*4 grid = 12

    private ArrayList<T> _values;
    private Context _context;
    AvatarExtractor<T> _extractor;

    /**
     * Returns the avatar URL for a friend; a null or empty value gives the default picture.
     */
    public interface AvatarExtractor<T> {
        String extractFrom(T friend);
    }

    public FriendsListAdapter(Context context, ArrayList<T> values, AvatarExtractor<T> extractor) {
        this._context = context;
        this._values = values;
        _extractor = extractor;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int type = getItemViewType(position);

        // A recycled view is reused as is; because getViewTypeCount is 2, the list only passes
        // back a view that was inflated for the same type.
        if(convertView == null)
        {
            if(type == 0) {
                convertView = inflater.inflate(R.layout.popup_friend_item, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.popup_friend_count_item, parent, false);
            }
        }

        if (type == 0) {
            T friend = _values.get(position);
            final ImageView picture = (ImageView) convertView.findViewById(R.id.pictureImageView);
            String avatar = _extractor.extractFrom(friend);

            if (!TextUtils.isEmpty(avatar)) {
                Picasso.with(_context).load(avatar).error(R.drawable.default_picture).into(picture);
            } else {
                Picasso.with(_context).load(R.drawable.default_picture).into(picture);
            }
        } else {
            // The counter cell takes position 11, so friends from the twelfth onward are counted.
            // Example: 20 friends give 12 cells, avatars at positions 0 to 10, and 20 - 11 = 9 on
            // the counter.
            int usersLeft = _values.size() - (FRIEND_TOTAL_COUNT-1);
            TextView usersLeftNumberText = (TextView) convertView.findViewById(R.id.usersLeftText);
            usersLeftNumberText.setText(Integer.toString(usersLeft));
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        return super.isEnabled(position);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 only when the list overflows the grid and the position is the last cell; with
        // exactly twelve friends every cell is an avatar.
        return _values.size() > FRIEND_TOTAL_COUNT && position >= (FRIEND_TOTAL_COUNT - 1) ? 1 : 0;
    }

    public int getCount() {
        return _values.size() <= FRIEND_TOTAL_COUNT ? _values.size() : FRIEND_TOTAL_COUNT;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }
}
