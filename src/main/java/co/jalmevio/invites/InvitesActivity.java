package co.jalmevio.invites;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import co.jalmevio.JalmeVioActivity;
import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.JalmeVioInvitesCache;
import co.jalmevio.core.models.Dashboard;
import co.jalmevio.core.models.DashboardMember;
import co.jalmevio.core.network.JalmeVioUriReceiver;
import co.jalmevio.dialogs.AlertDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Activity displaying a list of the current pending invitations for the user.
 * It is capable of launching a JalmevioActivity if needed.
 * From this invitation screen the user can accept (max 3 boards), or reject pending invitations.
 */
public class InvitesActivity extends FragmentActivity implements InvitesListAdapter.InvitesListAdapterListener
{
	private static final String TAG = "InvitesActivity";

	/**
	 * The invite order is stored as a count under the SIZE key plus one string per index under
	 * this prefix, e.g. "invitesActivityInvitesOrderedList0", "...1".
	 */
	private static final String PREFS_INVITES_ORDERED_LIST = "invitesActivityInvitesOrderedList";
	private static final String PREFS_INVITES_ORDERED_LIST_SIZE = "invitesActivityInvitesOrderedListSize";

    // Intent Extras
	public static final String INTENT_EXTRA_NOTIFICATION_ID = "notificationId";
	public static final String INTENT_EXTRA_DASHBOARD = "newDashboardJoin";
	public static final String STARTED_FROM_LOKLOKACTIVITY = "startedFromJalmeVioActivity";
    
    private InvitesListAdapter adapter;
    private ListView inviteList;
    private View welcomeRootView;
    private ArrayList<Dashboard> pendingDashboards = new ArrayList<Dashboard>();
    private View backButton;

    private ProgressDialog mConnectionProgressDialog;

    private View signInRootView;    

    /**
     * The request id for an accept-invite action.
     */
    public static final int ACCEPT_INVITE_REQUEST_ID = 23;
    
    /**
     * The request id for leaving a dashboard
     */
    private static final int LEAVE_DASHBOARD_REQUEST_ID = 24;
	
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        setContentView(R.layout.invitations_pending_activity);
        setupLayout();
        dismissNotification();
        // make sure we accept any pending referrals
        JalmeVioUriReceiver.acceptPendingReferral(getApplicationContext(), true);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		PairdConstants.Analytics.startAnalyticsActivity(this);

		// These registrations are balanced by the unregisters in onPause. Each receiver re-checks
		// its own action string, so the filter and that check must stay in sync.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(updateInvitesBroadcastReceiver, new IntentFilter("AIU"));
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(invitesResponseReceiver, new IntentFilter("ARADI"));
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(leaveDashboardResponseReceiver, new IntentFilter("ARUE"));
				
		// The refresh is asynchronous. Cached invites are shown at once, and the fresh list
		// arrives later through the update broadcast.
		JalmeVioCore.getInstance().requestInvitesUpdate();
		updateInvites();
		dismissNotification();
	}
	
	@Override
	protected void onPause()
	{
	    super.onPause();	    
        PairdConstants.Analytics.stopAnalyticsActivity(this);
	    LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(updateInvitesBroadcastReceiver);
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(invitesResponseReceiver);
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(leaveDashboardResponseReceiver);
		// The activity finishes whenever it is paused, so it never comes back from the back stack.
		finish();
	}
	
	private void setupLayout()
	{	
		mConnectionProgressDialog = new ProgressDialog(this);
        mConnectionProgressDialog.setMessage(getResources().getString(R.string.invites_loading));

		inviteList = (ListView) findViewById(R.id.invitationsList);
        View header = View.inflate(this, R.layout.invitations_pending_list_header, null);
        inviteList.addHeaderView(header, null, false);
		adapter = new InvitesListAdapter(this, this, pendingDashboards);
		inviteList.setAdapter(adapter);

        backButton = findViewById(R.id.okButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
    			// Keeps the analytics session alive in onStop, because another activity is about
    			// to take over.
    			flurryNavigateToAnotherActivity = true;
    			
            	// When opened from JalmeVioActivity, finishing alone returns there. Otherwise that
            	// activity has to be started first.
            	boolean startedFromJalmeVioActivity = getIntent().getBooleanExtra(STARTED_FROM_LOKLOKACTIVITY, false);
                if (!startedFromJalmeVioActivity) {
                    JalmeVioActivity.startJalmeVio(getApplicationContext(), "");
                }
                finish();
            }
        });
	}

	/**
	 * Rebuilds the shown list in the previously stored order, appends unseen invites, rewrites the
	 * stored order and then shows it newest first.
	 */
	private void updateInvites()
	{
		// remove the current invites 
		pendingDashboards.clear();
		
		// get the new ones (cleaned up so we have only valid ones - those with at least one member)
		List<Dashboard> dashboards = InvitesListAdapter.cleanupEmptyDashboards(JalmeVioInvitesCache.getInstance().getInvites());

		int i;

		// get first the stored order from the preferences
		SharedPreferences settings = getSharedPreferences("pairdPrefs", 0);
		// On first run the size is 0, so nothing is reordered and the cache's order is kept.
		int size = settings.getInt(PREFS_INVITES_ORDERED_LIST_SIZE, 0);
		LinkedList<String> dashIds = new LinkedList<String>();

		String debugList = "";		

		for (i = 0; i < size; i++)
		{
			debugList += Integer.toString(i) + " - " + settings.getString(PREFS_INVITES_ORDERED_LIST + i, "") + "\n";
			dashIds.add(settings.getString(PREFS_INVITES_ORDERED_LIST + i, ""));
		}

		Log.d("KW", "Stored list:\n" + debugList);

		// now lets find the dashboard in the fresh list to recreate (if possible) the previous order of the invites
		LinkedList<Dashboard> orderedDashboards = new LinkedList<Dashboard>();
		LinkedList<String> storedDashIds = new LinkedList<String>();
		// Stored ids that are no longer invites are dropped. Each match is removed from
		// dashboards, so a repeated stored id can match only once.
		for (String dashId : dashIds)
		{
			for (i = 0; i < dashboards.size(); i++)
			{
				Dashboard dash = dashboards.get(i);
				if (dash.getId().equals(dashId))
				{
					// found it!, add it to the ordered list
					orderedDashboards.add(dash);
					storedDashIds.add(dashId);
					// remove it from the temp list
					dashboards.remove(i);
					// Stop here, because the removal shifted the indices of the remaining entries.
					break;
				}
			}
		}

		// at this point we have the ordered dashboards (as ordered on the previously stored order) 
		// we need to manually append to them the other dashboards that were not found in the stored list. Perhaps they are new, perhaps not in the list.
		for (Dashboard dash : dashboards)
		{
			// Example: stored [A,B] and fresh [B,C,A] give ordered [A,B,C], stored [A,B,C], and
			// shown [C,B,A] after the reverse.
			orderedDashboards.add(dash);
			storedDashIds.add(dash.getId());
		}

		// so now we want to rewrite stored list to keep it up to date
		SharedPreferences.Editor editor = settings.edit();
		// Clears keys left over from a longer old list, e.g. old size 5 and new size 3 removes
		// indices 3 and 4. When the list grows the loop does not run.
		for (i = storedDashIds.size(); i < size; i++)
		{
			editor.remove(PREFS_INVITES_ORDERED_LIST + i);
		}
		debugList = "";
		for (i = 0; i < storedDashIds.size(); i++)
		{
			debugList += Integer.toString(i) + " - " + storedDashIds.get(i) + "\n";
			editor.putString(PREFS_INVITES_ORDERED_LIST + i, storedDashIds.get(i));
		}
		// The count and the keys are applied in the same editor, so they are written together.
		editor.putInt(PREFS_INVITES_ORDERED_LIST_SIZE, storedDashIds.size());
		editor.apply();
		Log.d("KW", "New list:\n" + debugList);

		// Since we cannot accept more than 3 boards, we prefer the newer ones, so we now show the list in reverse order (usually if not changed, the default one is the older first)
		Collections.reverse(orderedDashboards);
		// finally add the pending invitations to the main adapter
		pendingDashboards.addAll(orderedDashboards);
		adapter.notifyDataSetChanged();
	}

	private BroadcastReceiver updateInvitesBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("AIU"))
			{
				updateInvites();
			}
		}
	};	

	private BroadcastReceiver invitesResponseReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("ARADI"))
			{
				// Only results for this screen's request id are handled. A missing extra reads as
				// 0, which never matches.
				if(intent.getIntExtra("requestId", 0) == ACCEPT_INVITE_REQUEST_ID)
				{
					onInviteAcceptResult(intent);
				}
			}
		}
	};	
	
	private BroadcastReceiver leaveDashboardResponseReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("ARUE"))
			{
				if(intent.getIntExtra("requestId", 0) == LEAVE_DASHBOARD_REQUEST_ID)
				{
					onDashboardLeftResult(intent);
				}
			}
		}
	};
	
	/**
	 * Set before leaving a personal board and read by onDashboardLeftResult once the leave
	 * response arrives.
	 */
	String desiredDestinationDashboard = "";
	@Override
	protected void onStart()
	{
		super.onStart();
		
		PairdConstants.Analytics.initializeAnalytics(this);
		
		// Flurry
		Map<String, String> fParams = new HashMap<String, String>();
		String origin = "";
        // 1001 is the same notification id that dismissNotification cancels.
        if (getIntent().getExtras() != null && 1001 == getIntent().getExtras().getInt(INTENT_EXTRA_NOTIFICATION_ID, 0))
        {
        	origin = "notification";
        }
        else
        {
        	origin = "members_list";
        }
        fParams.put("previous activity", origin);
        PairdConstants.Analytics.reportEventFlurry("LL_View_Invites", fParams, false, getApplicationContext());
		
	}
	
	boolean flurryNavigateToAnotherActivity = false;
	@Override
	protected void onStop()
	{
		// Analytics is deinitialized unless the back button is handing over to another activity.
		if (flurryNavigateToAnotherActivity == false)
		{
			PairdConstants.Analytics.deinitializeAnalytics(this);
		}
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	private void dismissNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(1001);
	}	

	/**
	 * Handles the accept response: hides the progress dialog, may leave a personal board first,
	 * then enters the accepted board.
	 */
	public void onInviteAcceptResult(Intent result)
	{       
        mConnectionProgressDialog.dismiss();
        
        // A missing "result" extra defaults to 2, which is treated as failure; only 0 succeeds.
        if (result.getIntExtra("result", 2) == 0)
		{
			List<Dashboard> activeDashboards = JalmeVioCore.getInstance().getActiveDashboards();
			
			// if the user had only a dashboard on and it was a personal dashboard, we should close it to get more space for another dashboard
			if (activeDashboards.size() == 2)
			{
				// select one that has only one member (Probably a private board, but could be a pasive board, anyone can join these boards)
				boolean closePersonalDash = false;
				// A personal board here means exactly one member, and that member is the current
				// user. Only the first match is left.
				for (int i = 0; i < activeDashboards.size(); i++)
				{
					if (activeDashboards.get(i).getMembers().size() == 1 && activeDashboards.get(i).getMembers().get(0).getMemberId().equals(JalmeVioCore.getInstance().getCurrentUser().getId()))
					{
						closePersonalDash = true;
						// store the desired destination so later if closing the board is success, we join the dashboard we want to go
						desiredDestinationDashboard = result.getStringExtra("dashboardId");
						// close the dashboard. It is asynchronous so prepare to receive the response on the broadcastreceiver...
						JalmeVioCore.getInstance().leaveDashboard(activeDashboards.get(i).getId(), LEAVE_DASHBOARD_REQUEST_ID);
						break;
					}
				}
				// not found any personal dashboard with only the current user.. so just go to the accepted one
				if (!closePersonalDash)
				{
					onJoinDashboardComplete(result.getStringExtra("dashboardId"));
				}
			}
			else
			{
				// we have previously ensured we can accept another dashboard... so we go to the dashboard where we join
				onJoinDashboardComplete(result.getStringExtra("dashboardId"));								
			}
		}
		else
		{
			Toast.makeText(
	        		getApplicationContext(),
	                getResources().getString(R.string.invitation_accepting_error),
	                Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Runs after the personal board was left and enters the invite board saved in
	 * desiredDestinationDashboard.
	 */
	private void onDashboardLeftResult(Intent result)
	{
		 Toast.makeText(
	        		getApplicationContext(),
	                getResources().getString(R.string.invitation_accepted),
	                Toast.LENGTH_SHORT).show();
		 
		 JalmeVioActivity.startDrawing(getApplicationContext(), desiredDestinationDashboard);
	}
	
	public void onInviteRejectResult(Intent result)
	{
		if (result.getIntExtra("result", 2) == 0)
		{
			Toast.makeText(
	        		getApplicationContext(),
	                getResources().getString(R.string.invitation_rejected),
	                Toast.LENGTH_SHORT).show();
		}
		else
		{
			Toast.makeText(
	        		getApplicationContext(),
	                getResources().getString(R.string.invitation_rejecting_error),
	                Toast.LENGTH_SHORT).show();			
		}
	}

	private void onJoinDashboardComplete(String dashboardId)
	{
		// enter the board right after accepting the invite
        Toast.makeText(
                	getApplicationContext(),
                    getResources().getString(R.string.invitation_accepted),
                    Toast.LENGTH_SHORT).show();

        JalmeVioActivity.startDrawing(getApplicationContext(), dashboardId);
        // Tells a caller that started this for a result that a board was joined.
        setResult(RESULT_OK);
	}	
	
	public static boolean canAcceptInvite()
	{
		// At most 3 active boards. This is checked before an accept request is sent.
		return JalmeVioCore.getInstance().getActiveDashboards().size() < 3; 
	}

	@Override
	public boolean onAcceptInviteClicked(String dashboardId)
	{
		// Returning false after the limit alert keeps the row's buttons enabled so the user can
		// retry later.
		if (canAcceptInvite())
		{
	        mConnectionProgressDialog.setMessage(getResources().getString(R.string.invitation_accepting));
	        mConnectionProgressDialog.show();
			
			JalmeVioCore.getInstance().acceptInvite(dashboardId, ACCEPT_INVITE_REQUEST_ID);
			return true;
		}
		else
		{
			AlertDialogFragment.createAlert(this,
				R.string.warning_max_boards_reached_title,
				R.string.warning_max_boards_reached_body,
				R.string.warning_max_boards_reached_ok_button).show();
			return false;
		}
	}

	@Override
	public boolean onRejectInviteClicked(String dashboardId)
	{
		// Always reports the click as handled, so the row's buttons are disabled; the outcome
		// arrives asynchronously.
		JalmeVioCore.getInstance().rejectInvite(dashboardId);
		return true;
	}
}
