/*
 * Supplies the wallpaper grid's items and cells. The list is fixed at construction: one custom
 * entry at position 0, one default entry at 1, then one entry per
 * PairdConstants.WALLPAPER_RESOURCES. Each item type has its own layout and view type, so recycled
 * cells keep the right layout. selectedOption holds the position that draws a check mark, and only
 * the default and resource cells draw one.
 */
package co.jalmevio.settings;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.utils.WallpaperHelper;

import java.util.ArrayList;

public class WallpaperImportGridAdapter extends BaseAdapter
{
	/**
	 * These constants also serve as the grid's view types through getItemViewType.
	 */
	public static final int TYPE_CUSTOM_PHOTO = 0;
	public static final int TYPE_DEFAULT_PHOTO = 1;
	public static final int TYPE_RESOURCE_PHOTO = 2;
	
	private ArrayList<WallpaperInfo> infos = new ArrayList<WallpaperInfo>();
	
	/**
	 * Starts at 0, the custom entry, which draws no check mark until selectWallpaperIcon moves it.
	 */
	private int selectedOption = 0;
	
	public WallpaperImportGridAdapter(Context context)
	{
		infos.add(new WallpaperInfo(TYPE_CUSTOM_PHOTO, 0, null));
		infos.add(new WallpaperInfo(TYPE_DEFAULT_PHOTO, 0, null));
		// WALLPAPER_THUMB_RESOURCES is read with the same index, so it must be at least as long as
		// WALLPAPER_RESOURCES.
		for(int i = 0; i<PairdConstants.WALLPAPER_RESOURCES.length; i++)
		{
			// All thumbnails are loaded up front, in the constructor.
			infos.add(new WallpaperInfo(TYPE_RESOURCE_PHOTO, PairdConstants.WALLPAPER_RESOURCES[i], context.getResources().getDrawable(PairdConstants.WALLPAPER_THUMB_RESOURCES[i])));
		}
	}
	/**
	 * Finds the position to mark: custom and default items match by type alone, while resource
	 * items must also match the resource id. For example, type 2 whose id is the first entry of
	 * WALLPAPER_RESOURCES selects position 2. On a match it returns without notifying; only on a
	 * miss does it ask the grid to redraw.
	 */
	public void selectWallpaperIcon(int type, int resourceId)
	{
		Log.d("KW","Selecting wallpaper icon "+type+" - "+resourceId);
		//find the type that was selected:
		for(int i = 0; i< infos.size(); i++)
		{
			if(infos.get(i).type == type)
			{
				// The short-circuit skips the id comparison for non-resource types, whose stored
				// id is 0.
				if(type != TYPE_RESOURCE_PHOTO || infos.get(i).wallpaperResource == resourceId)
				{
					Log.d("KW","Selected"+i);
					selectedOption = i;
					return;
				}
			}
		}
		//if type is not found, keep the current selection and refresh
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return infos.size();
	}

	/**
	 * Inner class, so each instance holds a reference to its adapter.
	 */
	public class WallpaperInfo
	{
		int type; //0 = custom, 1 = default, 2 = resource
		Drawable thumbDrawable;
		int wallpaperResource;
		
		public WallpaperInfo( int type, int wallpaperResource, Drawable thumb )
		{
			this.type = type;
			this.wallpaperResource = wallpaperResource;
			this.thumbDrawable = thumb;
		}
	}

	@Override
	public Object getItem(int position) {
		return infos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Items never move, so their positions serve as stable ids.
		return position;
	}

	@Override
	public int getItemViewType(int position)
	{
		int interfaceType;
		// The view type follows each item's type. ListView-style recycling then only hands getView
		// a convertView inflated for that same type.
		switch (infos.get(position).type)
		{
		case TYPE_CUSTOM_PHOTO:
			interfaceType  = 0;
			break;
		case TYPE_DEFAULT_PHOTO:
			interfaceType = 1;
			break;
		case TYPE_RESOURCE_PHOTO:
		default: //any other type uses the resource layout
			interfaceType = 2;
			break;
		}
		return interfaceType;
	}

	@Override
	public int getViewTypeCount()
	{
		// Must equal the number of distinct values getItemViewType can return.
		return 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		Log.d("KW","Got image "+position+" "+convertView);
		// A layout is inflated only when there is no recycled view. Thanks to the view types, a
		// recycled view already has the right layout.
		if (view == null)
		{
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			switch (infos.get(position).type)
			{
			case TYPE_CUSTOM_PHOTO:
				view = inflater.inflate(R.layout.popup_wallpaper_item_custom, parent, false);
				
				break;
			case TYPE_DEFAULT_PHOTO:
				view = inflater.inflate(R.layout.popup_wallpaper_item_default, parent, false);
				break;
			case TYPE_RESOURCE_PHOTO:
				view = inflater.inflate(R.layout.popup_wallpaper_item_resource, parent, false);
				break;
			}
		}
		// Data is bound on every call, reused view or not, so stale content from an earlier
		// position is overwritten.
		switch (infos.get(position).type)
		{
			case TYPE_CUSTOM_PHOTO:
			{
				ImageView image = (ImageView) view.findViewById(R.id.wallpaperImage);
				// We call the thumb of the custom photo.
				Drawable drawable = WallpaperHelper.loadUriFromSettings(parent.getContext(), "jalmevioWallpaperThumbUri");
				if( drawable != null )
				{
					image.setImageDrawable(drawable);
				}
				else
				{
					// With no thumbnail, the cell shows grey and its image is cleared, so a reused
					// cell shows no previous picture.
					image.setBackgroundColor(view.getResources().getColor(R.color.grey_darker));
					image.setImageBitmap(null);
				}
				break;
			}
			case TYPE_DEFAULT_PHOTO:
			{
				ImageView image = (ImageView) view.findViewById(R.id.wallpaperImage);
				WallpaperManager wallpaperManager = WallpaperManager.getInstance(parent.getContext());
				ImageView crossImage = (ImageView) view.findViewById(R.id.crossImage);
				TextView textDescription = (TextView) view.findViewById(R.id.description_text);
				
				boolean isLiveWallpaperOrUnavailableWallpaper = false;
				
				// A null WallpaperInfo means a static wallpaper rather than a live one. Even then
				// getDrawable may throw, which the catch below handles like the live case.
				if( wallpaperManager.getWallpaperInfo() == null )
				{					
					try
					{
						Drawable wallpaperDrawable = wallpaperManager.getDrawable();
						image.setImageDrawable(wallpaperDrawable);
						textDescription.setText(view.getResources().getString(R.string.settings_wallpaper_popup_system_body));
						crossImage.setVisibility(View.INVISIBLE);
						// The enabled state set here is what the dialog's item click checks before
						// accepting the tap.
						view.setEnabled(true);
					}
					catch( Exception e )
					{
						image.setBackgroundColor(view.getResources().getColor(R.color.grey_darker));
						crossImage.setVisibility(View.VISIBLE);
						textDescription.setText(view.getResources().getString(R.string.settings_wallpaper_popup_live_wallpaper));
						isLiveWallpaperOrUnavailableWallpaper = true;
						view.setEnabled(false);
					}
				}
				else
				{
					image.setBackgroundColor(view.getResources().getColor(R.color.grey_darker));
					crossImage.setVisibility(View.VISIBLE);
					textDescription.setText(view.getResources().getString(R.string.settings_wallpaper_popup_live_wallpaper));
					isLiveWallpaperOrUnavailableWallpaper = true;
					view.setEnabled(false);
				}
				View checkImage = view.findViewById(R.id.checkImage);
				// The check mark is shown only when this item is selected and the system wallpaper
				// could be displayed.
				if (selectedOption == position && !isLiveWallpaperOrUnavailableWallpaper )
				{
					checkImage.setVisibility(View.VISIBLE);
				}
				else
				{
					checkImage.setVisibility(View.GONE);
				}
				break;
			}
			case TYPE_RESOURCE_PHOTO:
			{
				ImageView image = (ImageView) view.findViewById(R.id.wallpaperImage);
				image.setImageDrawable(infos.get(position).thumbDrawable);
				View checkImage = view.findViewById(R.id.checkImage);
				// Exactly one resource cell at most can match selectedOption, since positions are
				// unique.
				if (selectedOption == position)
				{
					checkImage.setVisibility(View.VISIBLE);
				}
				else
				{
					checkImage.setVisibility(View.GONE);
				}
				break;
			}
		}
		return view;
	}

}
