/*
 * Shows the lockscreen settings screen and applies each change as it is made: safe mode, show
 * date, wallpaper and sound. The three switches are stored in shared preferences. Safe mode
 * changes also start KeyguardService with a restart or stop request and report an analytics event.
 * Changing the wallpaper is a chain of steps: the WallpaperImportDialog opens a system picture
 * chooser, the chosen image goes to ImageImporterActivity sized to the screen, and the imported
 * file is passed to WallpaperHelper. The dialog reopens whenever a step is cancelled or fails. The
 * activity finishes itself when paused with no import in progress, and when a local
 * "JalmeVioActivity.activityOpened" broadcast arrives.
 */
package co.jalmevio.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.dialogs.AlertDialogFragment;
import co.jalmevio.importer.ImageImporterActivity;
import co.jalmevio.lockscreen.KeyguardService;
import co.jalmevio.utils.ImageHelper;
import co.jalmevio.utils.WallpaperHelper;

import com.ixlatia.facebook.FacebookManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SettingsLockscreenActivity extends FragmentActivity
{
	private static final String TAG = SettingsLockscreenActivity.class.getSimpleName();

	/**
	 * Request codes let onActivityResult tell the picture chooser result apart from the importer
	 * result that follows it.
	 */
	private static final int REQUEST_SELECT_PICTURE = 206;
	private static final int REQUEST_IMPORT_PICTURE = 207;

	private Switch safemodeLockSwitch;
	private View safemodeLockButtonGroup;
	private View safemodeLockButton;

	private Switch lockDateSwitch;
	private View lockDateButtonGroup;
	private View lockDateButton;

	private View wallpaperButton;
	private View wallpaperButtonGroup;
	
	private View soundButtonGroup;
	private Switch soundSwitch;

	private View okButton;
	
	private WallpaperImportDialog importDialog;

	/**
	 * The OK button sets this so that onStop leaves analytics initialized for the next screen.
	 */
	boolean flurryNavigateToAnotherActivity = false;
	/**
	 * onPause reads this and every onResume clears it, so it only matters within one
	 * resume-to-pause span.
	 */
	boolean pendingRequest = false;
	/**
	 * Set when the picture chooser launches and cleared when the chain ends or falls back to the
	 * dialog; while true, onPause does not finish the activity.
	 */
	boolean importingWallpaper = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// A caller that started this for a result sees RESULT_CANCELED unless a later setResult
		// replaces it.
		this.setResult(Activity.RESULT_CANCELED);
		
		setContentView(R.layout.settings_lockscreen_activity);
		
		// setupLayout must run first, because setupListeners dereferences every view field it
		// assigns.
		setupLayout();
		setupListeners();
		
		//catch loklock activitiy opening
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(jalmevioActivityOpenReceiver, new IntentFilter("JalmeVioActivity.activityOpened"));
		
		// The Facebook helper set up here is then fed the onPause, onStop and onDestroy callbacks
		// below.
		FacebookManager.getInstance().initUiLifecycleHelper(this);
	}

	private void setupLayout()
	{
		safemodeLockButtonGroup = findViewById(R.id.safemodeLockscreenButtonGroup);
		safemodeLockButton = findViewById(R.id.safemodeLockscreenButton);
		safemodeLockSwitch = (Switch) findViewById(R.id.safemodeLockscreenSwitch);

		lockDateButtonGroup = findViewById(R.id.showDateButtonGroup);
		lockDateButton = findViewById(R.id.showDateButton);
		lockDateSwitch = (Switch) findViewById(R.id.showDateSwitch);

		wallpaperButtonGroup = findViewById(R.id.wallpaperButtonGroup);
		wallpaperButton = findViewById(R.id.wallpaperButton);
		
		soundButtonGroup = findViewById(R.id.soundLockscreenButtonGroup);
		soundSwitch = (Switch) findViewById(R.id.soundLockscreenSwitch);

		okButton = findViewById(R.id.okButton);
	}

	private void setupListeners()
	{
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				flurryNavigateToAnotherActivity = true;
				finish();
			}
		});

		// This snapshot only seeds the initial switch states; each listener reopens the
		// preferences when it writes.
		SharedPreferences settings = getSharedPreferences("pairdPrefs", 0);
		
		safemodeLockButtonGroup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Changing the switch programmatically fires its OnCheckedChangeListener, which
				// does the actual persisting.
				if(safemodeLockSwitch.isChecked()) safemodeLockSwitch.setChecked(false);
				else safemodeLockSwitch.setChecked(true);
			}
		});
		// The child views are not clickable, so taps fall through to the row group, and duplicated
		// parent state makes them draw the row's pressed look.
		safemodeLockButton.setClickable(false);
		safemodeLockSwitch.setClickable(false);
		safemodeLockButton.setDuplicateParentStateEnabled(true);
		safemodeLockSwitch.setDuplicateParentStateEnabled(true);
		
		//
		// # Safemode lockscreen
		//

		boolean safemodeIsActive = settings.getBoolean("lokloksafemode", false);

		// The state is set before the listener is attached, so loading it neither writes
		// preferences nor starts the service.
		safemodeLockSwitch.setChecked(safemodeIsActive);

		safemodeLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Check if this lockscreen is setup as an actual secure lockscreen first.
				if( !isChecked && KeyguardService.checkSecureLockscreen(SettingsLockscreenActivity.this.getApplicationContext()) )
				{
					// Reverting to checked fires this listener again with isChecked true, which
					// takes the else branch below: it stores true, restarts the keyguard, shows
					// the dialog and reports "OFF-ON".
					Toast.makeText(SettingsLockscreenActivity.this.getApplicationContext(),
							getString(R.string.settings_lockscreen_safe_mode_error), Toast.LENGTH_SHORT).show();

					// We prevent the switch from actually toggling... ie, it needs to remain enabled in this case.
					safemodeLockSwitch.setChecked(true);
				}
				else
				{
					// We turn safe mode on/off in prefs
					SharedPreferences settings = SettingsLockscreenActivity.this.getSharedPreferences("pairdPrefs", 0);
					// apply() commits the edit asynchronously. The service started next may
					// therefore read the preferences before the write lands.
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("lokloksafemode", isChecked);
					editor.apply();

					String fState;
					if(isChecked)
					{
						fState = "OFF-ON";
						
						// IGNORE false together with RESTARTKEYGUARD true is the request sent when
						// safe mode turns on. The stop branch sends JUSTSTOPKEYGUARD instead.
						Intent restartKeyguard = new Intent(SettingsLockscreenActivity.this.getApplicationContext(),KeyguardService.class);
						restartKeyguard.putExtra("IGNORE", false);
						restartKeyguard.putExtra("RESTARTKEYGUARD", true);
						startService(restartKeyguard);
						
						//pop up information dialog
						AlertDialogFragment.createAlert(SettingsLockscreenActivity.this,
								R.string.settings_lockscreen_safe_mode_title,
								R.string.settings_lockscreen_safe_mode_feedback,
								R.string.ok).show();
					}
					else 
					{
						fState = "ON-OFF";
						
						Intent deactivateKeyguard = new Intent(SettingsLockscreenActivity.this.getApplicationContext(),KeyguardService.class);
						deactivateKeyguard.putExtra("IGNORE", false);
						deactivateKeyguard.putExtra("JUSTSTOPKEYGUARD", true);
						startService(deactivateKeyguard);
					}
					
					// The "toggle" parameter records the direction, for example "ON-OFF" when the
					// switch was unchecked.
					Map<String,String> fParams = new HashMap<String,String>();
			        fParams.put("toggle", fState);
			        PairdConstants.Analytics.reportEventFlurry("LL_Toggle_Safemode", fParams, false, getApplicationContext());
				}
			}
		});


		//
		// # date
		//
		
		lockDateButtonGroup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(lockDateSwitch.isChecked()) lockDateSwitch.setChecked(false);
				else lockDateSwitch.setChecked(true);
			}
		});
		lockDateButton.setClickable(false);
		lockDateSwitch.setClickable(false);
		lockDateButton.setDuplicateParentStateEnabled(true);
		lockDateSwitch.setDuplicateParentStateEnabled(true);
		
		// If the key has never been written, this reads false, so the date starts hidden.
		boolean dateIsEnabled = settings.getBoolean("jalmevioShowDateEnabled" , false);

		// As with safe mode, the switch is seeded before its listener exists, to avoid a spurious
		// write.
		lockDateSwitch.setChecked(dateIsEnabled);

		lockDateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				SharedPreferences settings = SettingsLockscreenActivity.this.getSharedPreferences("pairdPrefs", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("jalmevioShowDateEnabled", isChecked);
				editor.apply();
			}
		});

		//
		// # wallpaper
		//

		wallpaperButtonGroup.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The dialog is created on the first tap and reused after that.
				openWallpaperChoserDialog();
			}
		});

		
		// The wallpaper row has no switch, so only its button is made to defer to the group.
		wallpaperButton.setClickable(false);
		wallpaperButton.setDuplicateParentStateEnabled(true);
		
		//
		// # sound
		//

		boolean lockSoundEnabled = isLockscreenSoundEnabled(getApplicationContext());
		// The sound switch has no change listener; the row click below writes the preference and
		// then mirrors it on the switch.
		soundSwitch.setChecked(lockSoundEnabled);
		
		soundButtonGroup.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The preference is reread instead of the switch state, so the stored value stays
				// the source of truth. For example, a stored true writes false and unchecks the
				// switch.
				boolean lockSoundEnabled = isLockscreenSoundEnabled(getApplicationContext());
				
				SharedPreferences prefs = PairdConstants.getPreferences(getApplicationContext());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("jalmevioLockScreenSoundEnabled", !lockSoundEnabled);
				editor.apply();
				
				soundSwitch.setChecked(!lockSoundEnabled);
			}
		});
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Analytics are initialized on each start and torn down in onStop unless OK was pressed.
		PairdConstants.Analytics.initializeAnalytics(getBaseContext());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		PairdConstants.Analytics.startAnalyticsActivity(this);
		boolean lockSoundEnabled = isLockscreenSoundEnabled(getApplicationContext());
		// The sound preference is resynced on every resume, because it can change while this
		// screen is in the background.
		soundSwitch.setChecked(lockSoundEnabled);	
		pendingRequest=false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		PairdConstants.Analytics.stopAnalyticsActivity(this);
		FacebookManager.getInstance().onPause();
		
		//stay open if we are picking a photo or waiting for something
		if( !pendingRequest && !importingWallpaper )
		{
			// A plain pause, such as leaving for another app, closes the screen. A pending request
			// or an open picture chooser keeps it alive.
			finish();
		}
	}

	@Override
	protected void onStop()
	{
		// make sure flurry keeps track of next activity
		if( !flurryNavigateToAnotherActivity )
		{
			// Skipped when OK was pressed, so the session continues into the next activity.
			PairdConstants.Analytics.deinitializeAnalytics(getBaseContext());
		}
		
		super.onStop();
		FacebookManager.getInstance().onStop();
	}

	@Override
	public void finish()
	{
		super.finish();
		// The slide-out animation is applied here, so every path that finishes the activity uses
		// it.
		overridePendingTransition(R.anim.intro_from_left, R.anim.outro_to_right);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// We first check which resuest we're answering to :
		if(requestCode == REQUEST_SELECT_PICTURE )
	    {
	        // Importing a custom photo for the wallpaper.
	        if( resultCode == Activity.RESULT_OK && data != null )
	        {
	        	// The chooser returns the picked image as the intent's data URI.
	        	Uri selectedImageUri = data.getData();
	            
	            if( selectedImageUri != null && !selectedImageUri.toString().isEmpty() )
	            {
	            	// We call the importer with the screen size. When done, it will call us again with a new result.
	            	// The right onActivityResult method will be called in that case.
					Display display = getWindowManager().getDefaultDisplay();
					// The default display size is passed to the importer, so a 1080x1920 screen
					// asks for a 1080 by 1920 import. The importer's result arrives as
					// REQUEST_IMPORT_PICTURE.
					Point windowSize = new Point();
					display.getSize(windowSize);
	            	Intent importIntent = ImageImporterActivity.createImportIntent(getApplicationContext(), selectedImageUri, windowSize.x, windowSize.y, true, true);
	            	startActivityForResult(importIntent, REQUEST_IMPORT_PICTURE);
	            }
	            else
	            {
	            	// With no usable URI, the dialog comes back and the import flag drops, so the
	            	// next pause can finish the activity again.
	            	openWallpaperChoserDialog();
	            	importingWallpaper = false;
	            }
	        }
	        else
	        {
				//if cancelled, reopen the wallpaper dialog
				openWallpaperChoserDialog();
				importingWallpaper = false;
	        }
	    }
		else if(requestCode == REQUEST_IMPORT_PICTURE )
		{
			Log.d("KW","Request import picture");
			// Cleared before the result is checked, so every outcome of the import ends the import
			// state.
			importingWallpaper = false;
			if( resultCode == Activity.RESULT_OK && data != null )
	        {
	        	Uri selectedImageUri = data.getData();
	            
	            if( selectedImageUri != null && !selectedImageUri.toString().isEmpty() )
	            {
	            	// The importer's URI is turned into a file path so that WallpaperHelper can
	            	// read the file.
	            	String selectedImageFilePath = ImageHelper.getRealPathFromURI(this.getApplicationContext(), selectedImageUri);
	            	
	            	File selectedImageFile = new File( selectedImageFilePath );
	            	boolean importSuccessful = WallpaperHelper.setCustomWallpaper(getApplicationContext(), selectedImageFile);
	            	
	            	// The imported file is deleted whether or not setting the wallpaper succeeded.
	            	selectedImageFile.delete();
	            	
	            	if( ! importSuccessful)
	            	{
	            		// A failed import puts the user back in the chooser dialog to try again.
	            		openWallpaperChoserDialog();
	            	}
	            }
	        }
			else
			{
				// A cancelled or empty import also reopens the dialog.
				openWallpaperChoserDialog();
				Log.d("KW","import failed 2");
			}			
		}
	    else super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy()
	{
		/* Stop listening for jalmevio activity openings. */
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(jalmevioActivityOpenReceiver);

		// The dialog is dismissed before the activity goes away, so its window is not left
		// attached to a destroyed activity.
		if( importDialog != null && importDialog.isShowing() )
		{
			importDialog.dismiss();
		}

		super.onDestroy();
		
		FacebookManager.getInstance().onDestroy();
	}

	@Override
	protected void onUserLeaveHint() 
	{
		super.onUserLeaveHint();
	}
	

	// ################
	// ## Broadcasts (from jalmevio activity)
	private  BroadcastReceiver jalmevioActivityOpenReceiver = new  BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// The filter registered in onCreate already limits the receiver to this action; the
			// equals check guards it again.
			if( intent.getAction().equals("JalmeVioActivity.activityOpened") )
			{
				// Another screen of the app opening closes this settings screen.
				finish();
			}
		}
	};
	

	private void openWallpaperChoserDialog()
	{		
		// The dialog and its listener are built once; later calls only show it again.
		if( importDialog == null )
		{
			importDialog = new WallpaperImportDialog(SettingsLockscreenActivity.this, new WallpaperImportDialog.WallpaperImportDialogListener()
			{
				@Override
				public void onResourceWallpaperChosen(int wallpaperResId)
				{
					// We selected a resource wallpaper in the grid.
					WallpaperHelper.setResourceWallpaper(getApplicationContext(), wallpaperResId);
				}
				
				@Override
				public void onDefaultWallpaperChosen()
				{
					// We chose to revert to the default wallpaper...
					WallpaperHelper.setDefaultWallpaper(getApplicationContext());
				}
				
				@Override
				public void onCustomWallpaperChosen()
				{
					// We clicked on the "import from device" button, so we open the file picker
					openPictureSelector();
					// The chooser is launched first and sets importingWallpaper, so the pause it
					// causes does not finish this activity. The dialog is then cancelled to get it
					// out of the way.
					importDialog.cancel();
				}
			});
		}
		// Calling show() on a dialog that is already visible is avoided.
		if( !importDialog.isShowing() )
		{
			importDialog.show();
		}
	}
	
	private void openPictureSelector()
	{
		Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_SELECT_PICTURE);
        // The flag is set after the launch call, but onPause runs later on the same main thread,
        // so it already sees true.
        importingWallpaper = true;
	}
	
	/**
	 * Returns the stored sound preference if present. Otherwise it reads the system setting
	 * "lockscreen_sounds_enabled", where any nonzero value means enabled, and caches the result.
	 * For example, a system value of 1 returns true and stores true, so later calls never consult
	 * the system again.
	 */
	public static boolean isLockscreenSoundEnabled( Context context )
	{
		SharedPreferences prefs = PairdConstants.getPreferences(context);
		boolean lockscreenSoundEnabled = false;
		
		if( prefs.contains("jalmevioLockScreenSoundEnabled") )
		{
			lockscreenSoundEnabled = prefs.getBoolean("jalmevioLockScreenSoundEnabled", false);
		}
		else
		{
			// Fall back on the system setting and cache it.
			lockscreenSoundEnabled = (Settings.System.getInt(context.getContentResolver(), "lockscreen_sounds_enabled", 0) != 0);
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("jalmevioLockScreenSoundEnabled", lockscreenSoundEnabled);
			editor.apply();
		}
		
		return lockscreenSoundEnabled;
	}
}
