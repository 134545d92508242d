/*
 * Pop-up that lets the user pick a wallpaper from a grid backed by WallpaperImportGridAdapter.
 * Each time it shows, it marks the current wallpaper. Tapping an enabled item records its type and
 * resource and redraws the check marks. Tapping the custom item notifies the listener at once. OK
 * passes a default or resource choice to the listener and dismisses the pop-up, while Cancel
 * cancels it.
 */
package co.jalmevio.settings;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import co.jalmevio.R;
import co.jalmevio.dialogs.DialogHelper;
import co.jalmevio.utils.WallpaperHelper;

public class WallpaperImportDialog extends Dialog
{
	/**
	 * Receives the final choice; the host activity supplies it.
	 */
	private WallpaperImportDialogListener listener;
    
    //Title is not set
    //Two buttons : OK, CANCEL
    protected GridView itemsGrid;
    protected View confirmButton;
    protected View cancelButton;
    
    /**
     * Holds one of the adapter's TYPE constants; onStart fills it in and item taps overwrite it.
     */
    private int selectedWallpaperType;
    private int selectedWallpaperResId;
    private WallpaperImportGridAdapter adapter;
    
	public WallpaperImportDialog(Activity activity, WallpaperImportDialogListener listener)
	{
        super(activity);
        this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must precede setContentView, because Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup_wallpaper_dialog);
		
		confirmButton = findViewById(R.id.okButton);
		cancelButton = findViewById(R.id.cancelButton);
		itemsGrid = (GridView) findViewById(R.id.wallpaperImportGrid);
		
		DialogHelper.setupButtons(WallpaperImportDialog.this, R.id.buttons, new DialogHelper.ButtonInfo(R.string.ok, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only a tapped choice or the preselection from onStart reaches the listener; the
				// choice is not applied until OK.
				switch(selectedWallpaperType)
				{
					case WallpaperImportGridAdapter.TYPE_DEFAULT_PHOTO:
						listener.onDefaultWallpaperChosen();
						break;
						
					case WallpaperImportGridAdapter.TYPE_RESOURCE_PHOTO:
						listener.onResourceWallpaperChosen(selectedWallpaperResId);
						break;
						
					// The custom choice already went to the listener when its item was tapped.
					case WallpaperImportGridAdapter.TYPE_CUSTOM_PHOTO:
						// Custom photos are handled when their grid item is clicked.
						break;
				}
				dismiss();
			}
		}),
		new DialogHelper.ButtonInfo(R.string.cancel, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// cancel() runs any cancel listener and then dismisses the dialog.
				cancel();
			}
		} ));

	    // The adapter is created in onCreate, which Dialog runs before the first onStart that uses
	    // it.
	    adapter = new WallpaperImportGridAdapter(getContext());
	    itemsGrid.setAdapter(adapter);
	    itemsGrid.setOnItemClickListener( new android.widget.AdapterView.OnItemClickListener() {
	    	
			@Override
			public void onItemClick(
					AdapterView<?> parent,
					View v, int position, long id)
			{
				WallpaperImportGridAdapter.WallpaperInfo info = (WallpaperImportGridAdapter.WallpaperInfo) adapter.getItem(position);
				// The default entry is disabled when the system wallpaper cannot be shown, so taps
				// on it are ignored.
				if(v.isEnabled())
				{
					selectedWallpaperType = info.type;
					selectedWallpaperResId = info.wallpaperResource;
					adapter.selectWallpaperIcon(info.type, info.wallpaperResource);
					// Setting the adapter again makes the grid rebuild every cell, so the check
					// mark moves to the new selection.
					itemsGrid.setAdapter(adapter);
					
					if(info.type == WallpaperImportGridAdapter.TYPE_CUSTOM_PHOTO && listener != null)
					{
						listener.onCustomWallpaperChosen();
					}
				}				
			}
	    });
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		//find selects result in thumbs that match the current allpaper
		selectedWallpaperType = WallpaperHelper.getCurrentWallpaperType(getContext());
		selectedWallpaperResId = WallpaperHelper.getCurrentWallpaperResId(getContext());
		adapter.selectWallpaperIcon(selectedWallpaperType, selectedWallpaperResId);
	}
	
    /**
     * Implemented by the host to apply whichever of the three kinds of choice the user made.
     */
    public static interface WallpaperImportDialogListener
    {
        public void onCustomWallpaperChosen();
        public void onResourceWallpaperChosen( int wallpaperResId );
        public void onDefaultWallpaperChosen();
    }

}
