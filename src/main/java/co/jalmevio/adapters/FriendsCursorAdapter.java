/*
 * Binds rows of a friends cursor, read by the column names "name", "jalmevio_id" and "picture", to
 * invite list items that show a name and an avatar loaded through Picasso from the picture value.
 */
package co.jalmevio.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.jalmevio.R;

import com.squareup.picasso.Picasso;

public class FriendsCursorAdapter extends CursorAdapter {

    private Context context;
    private final LayoutInflater mInflater;

    public FriendsCursorAdapter(Context context, Cursor cursor) {
        // False leaves automatic requery off, so new data reaches the list only through a new
        // cursor.
        super(context, cursor, false);
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.popup_invite_jalmevio_friends_list_item, parent, false);
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final TextView nameTextView = (TextView) view.findViewById(R.id.nameTextView);
        String name = getName(cursor);
        // Falls back to the jalmevio_id column, which getEmail reads here, when the name is null or
        // empty.
        if (!TextUtils.isEmpty(name)) {
            nameTextView.setText(name);
        }else {
            nameTextView.setText(getEmail(cursor));
        }

        // Both branches set an image, so a recycled row never keeps the previous friend's avatar:
        // an empty picture value loads the default drawable at once, and a URL that fails to load
        // falls back to the same drawable.
        String str_pic = cursor.getString(cursor.getColumnIndex("picture"));
        ImageView _pic = (ImageView)view.findViewById(R.id.pictureImageView);
        if (!TextUtils.isEmpty(str_pic)) {
            Picasso.with(context).load(str_pic).error(R.drawable.default_picture).into(_pic);
        } else {
            Picasso.with(context).load(R.drawable.default_picture).into(_pic);
        }

    }

    /**
     * Despite the name, this returns the jalmevio_id column, not an email column.
     */
    public static String getEmail(Cursor c) {
        return c.getString(c
                .getColumnIndex("jalmevio_id"));
    }

    /**
     * Returns null when the row's name is null, and bindView treats that like an empty name.
     */
    public static String getName(Cursor c) {
        return c.getString(c
                .getColumnIndex("name"));
    }
}
