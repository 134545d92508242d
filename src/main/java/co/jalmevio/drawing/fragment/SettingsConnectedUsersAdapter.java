/*
 * Feeds a ListView with the members of one dashboard, followed by two fixed rows: an invite row
 * and a leave-group row. Members are loaded lazily from DashboardsManager and sorted newest first
 * by last modification, with pending members moved to the end. The list is cached until
 * resetMembers drops it. getView builds each member row with a name, a Picasso-loaded avatar, a
 * delete or leave icon and a last-activity label. Invite, leave and remove taps go to a
 * UsersAdapterListener after network and login checks through JalmeVioCore.
 */
package co.jalmevio.drawing.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.jalmevio.R;
import co.jalmevio.core.DashboardsManager;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.models.Dashboard;
import co.jalmevio.core.models.DashboardMember;
import co.jalmevio.core.models.ImageInfo;
import co.jalmevio.core.models.UserData;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SettingsConnectedUsersAdapter extends BaseAdapter {
	private Context context;
	
	private List<DashboardMember> members;
	/**
	 * One holder is shared by every row, and getView overwrites its view references on each call,
	 * so it only describes the row being bound at that moment.
	 */
	private ViewHolder holder;
	
	private int lastSelectedMemberPosition;
	private Picasso picasso;
	private String dashboardId;
	private UsersAdapterListener listener;
	
	/**
	 * Handles taps on the invite row. It shows a short toast when offline, or else when logged
	 * out, and otherwise asks the listener to open the invite flow.
	 */
	View.OnClickListener inviteAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	if(isNetworkConnected() == false) {
        		Toast.makeText(context, context.getResources().getString(R.string.no_network_connection_message), Toast.LENGTH_SHORT).show();
        	} else if(isGoogleAccountConnected() == false) {
        		Toast.makeText(context, context.getResources().getString(R.string.you_need_to_login), Toast.LENGTH_SHORT).show();
        	} else if(listener != null){
    	        listener.onMemberInviteClicked();
        	}
        }
	};
	
	View.OnClickListener leaveAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The current user leaves the group by deleting themselves as a member
        	if(listener != null && JalmeVioCore.getInstance().isLoggedIn()) {
        		
	        	// Builds a member record from the current user, because the listener's delete path
	        	// takes a DashboardMember and this lets the user remove themselves.
	        	DashboardMember actualMember = new DashboardMember();
	        	UserData currentUser = JalmeVioCore.getInstance().getCurrentUser();
	        	actualMember.setAvatar(currentUser.getAvatar());
	        	actualMember.setMemberId(currentUser.getId());
	        	actualMember.setName(currentUser.getName());
	        	actualMember.setAvatar(currentUser.getAvatar());
	        	
	        	// Nothing is sent if the dashboard id no longer resolves in JalmeVioCore.
	        	Dashboard mDashboard = JalmeVioCore.getInstance().getDashboard(dashboardId);
	        	if(mDashboard != null) {
	        		listener.onMemberDeleteClicked(mDashboard, actualMember);
	        	}
        	}
        }
	};
	
	public static class ViewHolder {
		public TextView name;
		public TextView status;
		public ImageView picture;
        public ImageButton deleteButton;
        
        public TextView seen;
        public TextView separator;
	}
	
	/**
	 * Members are not loaded here; the first getCount, getItem or resetMembers call triggers the
	 * load.
	 */
	public SettingsConnectedUsersAdapter(UsersAdapterListener listener, Context context, String dashboardId) {
		this.lastSelectedMemberPosition = -1;
		this.context = context;
		this.holder = new ViewHolder();
		this.listener = listener;
		this.dashboardId = dashboardId;
	}
	
	/**
	 * Loads and caches the member list on first use, and later calls return the cached list until
	 * resetMembers clears it. A null or empty store gives an empty list, which still leaves the
	 * two fixed rows.
	 */
	private List<DashboardMember> getMembers() {
		if(members == null) {
			members = new ArrayList<DashboardMember>();
			
			List<DashboardMember> storedMembers = DashboardsManager.getDashboardMembers(dashboardId);
			
			if(storedMembers != null && storedMembers.size() > 0) {
				List<DashboardMember> pendingMembers = new ArrayList<DashboardMember>();
				
				// Sorts the list from DashboardsManager in place, newest first, and the two loops
				// below keep that order within the accepted and pending groups. Example: accepted
				// at 900, pending at 800 and accepted at 500 end up as 900, 500, 800.
				Collections.sort(storedMembers, new LastModifiedComparator());
				
				for(DashboardMember member : storedMembers) {
					if(member.getStatus().equals("pending") == true) {
						pendingMembers.add(member);
					} else {
						members.add(member);
					}
				}
				
				for(DashboardMember tmp : pendingMembers) {
					members.add(tmp);
				}
			}
		}
		return members;
	}
	
	/**
	 * Creates the Picasso instance once, bound to the application context rather than the
	 * adapter's context.
	 */
	protected Picasso getPicasso() {
		if(picasso == null) {
			picasso = Picasso.with(context.getApplicationContext());
		}
		return picasso;
	}
			
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = null;
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// getItem returns null for the two positions past the members, which is how the fixed rows
		// are recognized here.
		Object currentItem = getItem(position);
		
		if(currentItem == null) {
			// If we get here "position" is one of the "fake" entries
			// representing a "blank" invite button and a "leave group" entry
			if(position == (getCount() - 2)) {
				// It's the blank entry to launch "Invite JalmeVio users" fragment
				if(convertView == null) {
					view = layoutInflater.inflate(R.layout.drawing_settings_connected_default_user_list_item, parent, false);
				} else {
					view = convertView;
				}
				
				View inviteButton = view.findViewById(R.id.inviteButton);
				
				// The listener is set on every bind, so a freshly inflated view gets it as well as
				// a recycled one.
				inviteButton.setOnClickListener(inviteAction);
				
			} else 	if(position == (getCount() - 1)) {
				// It's the leave group entry 
				if(convertView == null) {
					view = layoutInflater.inflate(R.layout.drawing_settings_connected_users_list_leave_item, parent, false);
				} else {
					view = convertView;
				}
				
				View leaveGroup = view.findViewById(R.id.leaveGroupText);
				
				leaveGroup.setOnClickListener(leaveAction);

				// Hides the leave row when no one is logged in, when no dashboard is active, or
				// when at most one dashboard is active and the first one has at most one member.
				// Example: one active dashboard with two members keeps the row visible.
				if(!JalmeVioCore.getInstance().isLoggedIn() || (JalmeVioCore.getInstance().getActiveDashboards().size() < 1) ||
						(JalmeVioCore.getInstance().getActiveDashboards().size() <= 1) && (JalmeVioCore.getInstance().getActiveDashboards().get(0).getMembers().size() <= 1) ) {
					//Hide the leave group entry if there's a single dashboard activated and it has a single member
					view.setVisibility(View.GONE);
				}else {
					view.setVisibility(View.VISIBLE);
				}
			}
		} else if(currentItem instanceof DashboardMember) {
			DashboardMember member = (DashboardMember)currentItem;
			view = new View(context);
			
			// getItemViewType gives member rows type 0, so a recycled convertView here comes from
			// another member row.
			if(convertView == null) {
				view = layoutInflater.inflate(R.layout.drawing_settings_connected_users_list_item, parent, false);
			} else {
				view = convertView;
			}

			holder.name = (TextView)view.findViewById(R.id.nameTextView);
			holder.picture = (ImageView)view.findViewById(R.id.pictureImageView);
			holder.seen = (TextView) view.findViewById(R.id.seen);
			holder.separator = (TextView) view.findViewById(R.id.sep);
			holder.status = (TextView) view.findViewById(R.id.statusTextView);
            holder.deleteButton = (ImageButton)view.findViewById(R.id.deleteButton);
            // A new click listener captures this row's member, since the same view may later be
            // rebound to a different member.
            holder.deleteButton.setOnClickListener(new RemoveMemberOnClickListener(member));

            String memberId = member.getMemberId();
			
            String status = member.getStatus();
            String name = null;
            
            // Reads the cached members field, which getCount has already filled before the list
            // asks for views.
            if(members.size() <= 1 && JalmeVioCore.getInstance().getActiveDashboards().size() <= 1) {
                //Hide the delete button when there's a single member and a single active dashboard
                holder.deleteButton.setVisibility(View.GONE);
            }else {
            	holder.deleteButton.setVisibility(View.VISIBLE);
            }
            
            // The row for the logged-in user shows their own name and a leave icon; every other
            // row shows a remove icon.
            if(JalmeVioCore.getInstance().isLoggedIn() && member.getMemberId().equals(JalmeVioCore.getInstance().getCurrentUser().getId())) {
            	name = JalmeVioCore.getInstance().getCurrentUser().getName();
            	holder.deleteButton.setImageResource(R.drawable.icon_leave);
            } else  {
            	holder.deleteButton.setImageResource(R.drawable.icon_remove);
            }
            String img = null;
            // name is set only for the current user, so this branch binds every other member from
            // their own record. It falls back to the default picture when the avatar is empty or
            // fails to load.
            if(name == null) {
				holder.name.setText(member.getCheckedName());
				holder.status.setText("");
				img = member.getAvatar();
				if( img != null && !img.isEmpty()) {
					getPicasso().load(img).error(R.drawable.default_picture).into(holder.picture);
				}else {
					getPicasso().load(R.drawable.default_picture).into(holder.picture);
				}
            }else {            	
            	holder.name.setText(name);
            	holder.status.setText("");
            	// Forces the current user's row onto the non-pending branch even if their stored
            	// status is pending.
            	status = "accepted";
            	if(isGoogleAccountConnected()) {
					if(!JalmeVioCore.getInstance().getCurrentUser().getAvatar().equals("")) {
						getPicasso().load(JalmeVioCore.getInstance().getCurrentUser().getAvatar()).error(R.drawable.default_picture).into(holder.picture);
					}else
					{
						getPicasso().load(R.drawable.default_picture).into(holder.picture);
					}
            	}
            }
            
			if("pending".equals(status) == true) {
				holder.status.setText(context.getResources().getString(R.string.invites_pending));
				holder.status.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

				holder.seen.setVisibility(View.GONE);
				holder.separator.setVisibility(View.GONE);
				
			} else {
		    	// Last activity is measured against device time. The text stays empty when the
		    	// member has no modification time or when it is 24 hours or more ago.
		    	long millis = System.currentTimeMillis();
		    	String lastSeenText = "";
				holder.status.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

		    	Dashboard dashboard = JalmeVioCore.getInstance().getDashboard(dashboardId);
		    	ImageInfo imageInfo = JalmeVioCore.getInstance().getDashboardImageInfo(dashboardId);
		    	// Stays 0 when the dashboard is unknown, which keeps the seen marker hidden for
		    	// every member but the current user.
		    	long dashboardImageLastModified = 0;
		    	if (dashboard != null) {
		    		dashboardImageLastModified = imageInfo.lastModified;
		    	}
		    	
		    	if(member.getLastModified() > 0) {
		    		long elapsed = millis - member.getLastModified();
		    		// Rounds down to whole minutes: under 2 reads as now and under 60 as a count
		    		// of minutes.
		    		long minutes = TimeUnit.MILLISECONDS.toMinutes(elapsed);

	    			if(minutes < 2) {
		    			lastSeenText = context.getResources().getString(R.string.last_activity_now);
						holder.status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pen, 0,
                                0, 0);
		    		} else if(minutes < 60) { // less than 1 hour, present minutes
						lastSeenText =  context.getResources().getString(R.string.last_activity_m, minutes);
						holder.status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pen, 0,
                                0, 0);
		    		} else {
		    			// Example: 90 minutes elapsed gives 1 hour and the singular string, while
		    			// 30 hours leaves no text and no pen icon.
		    			long hours = TimeUnit.MILLISECONDS.toHours(elapsed);
		    			
		    			if(hours < 24) { // less than 1 day, present hours
			    			if(hours == 1) {
			    				lastSeenText = context.getResources().getString(R.string.last_activity_h, hours);
			    			} else {
			    				lastSeenText = context.getResources().getString(R.string.last_activity_hs, hours);
			    			}
							holder.status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pen, 0,
                                    0, 0);
		    			}
		    		}		    		
		    	}
	    		
		    	if(member != null) {
			    	// The seen marker shows when the member saw the image at or after its last
			    	// change with both times set, or when the row is the current user. Example:
			    	// seen at 1200 against a last change at 1000 shows it.
			    	if((member.getSeen() >= dashboardImageLastModified && member.getSeen() > 0 && dashboardImageLastModified > 0) || JalmeVioCore.getInstance().isLoggedIn() &&  member.getMemberId().equals(JalmeVioCore.getInstance().getCurrentUser().getId())) {
			    		holder.seen.setVisibility(View.VISIBLE);
			    		
						// The separator only appears between the seen marker and a non-empty
						// activity text.
						if(lastSeenText != null && lastSeenText.length() > 0) {
							holder.separator.setVisibility(View.VISIBLE);
						} else {
							holder.separator.setVisibility(View.GONE);
						}
			    	} else {
						holder.seen.setVisibility(View.GONE);
						holder.separator.setVisibility(View.GONE);
			    	}

					holder.status.setText(lastSeenText);
				} else {
					holder.seen.setVisibility(View.GONE);
					holder.separator.setVisibility(View.GONE);
			 		holder.status.setVisibility(View.GONE);
				}
			}
		}
		return view;
	}
		
	@Override
	public int getCount() {
		// Two extra rows follow the members. With 3 members the count is 5, and positions 3 and 4
		// are the invite and leave rows.
		return getMembers().size() + 2;
	}

	@Override
	public Object getItem(int position) {
		Object item = null;
		
		int membersCount = getMembers().size();
		if(position < membersCount) {
			// Reads the field directly, since the getMembers call above has already filled it.
			item = members.get(position);
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		return 3;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Type 0 is a member row, 1 the invite row and 2 the leave row, matching getViewTypeCount
		// so ListView recycles each layout only within its kind.
		return (position < (getCount() - 2)) ? 0 : ((position == (getCount() - 2)) ? 1 : 2);
	}

	/**
	 * Drops the cache, reloads from DashboardsManager at once and refreshes the list.
	 */
	public void resetMembers() {
		lastSelectedMemberPosition = -1;
		members = null;
		
		getMembers();
        this.notifyDataSetChanged();
	}
		
	public interface UsersAdapterListener {
		public void onMemberInviteClicked();
		public void onMemberDeleteClicked(Dashboard dashboard, DashboardMember member);
	}

    /**
     * Asks for removal of one member, checking network first and login second and showing each
     * failure as a toast. Nothing happens if the dashboard id no longer resolves or no listener is
     * set.
     */
    public class RemoveMemberOnClickListener implements View.OnClickListener {
        private DashboardMember member;

        public RemoveMemberOnClickListener(DashboardMember member) {
            this.member = member;
        }

        @Override
        public void onClick(View view) {
            if(member != null) {
	            if(isNetworkConnected() == false) {
	        	    Toast.makeText(context, context.getResources().getString(R.string.no_network_connection_message), Toast.LENGTH_SHORT).show();
	            } else if(isGoogleAccountConnected() == false) {
	                Toast.makeText(context, context.getResources().getString(R.string.you_need_to_login), Toast.LENGTH_SHORT).show();
	            } else {
		        	Dashboard mDashboard = JalmeVioCore.getInstance().getDashboard(dashboardId);
		        	if(mDashboard != null && (listener != null)) {
		            	listener.onMemberDeleteClicked(mDashboard, member);		            	
	        		}
	        	}
        	}
        	
        }
    }

    /**
     * Orders members by descending last-modified time, so larger timestamps come first. Equal
     * times compare as 0 and keep their order, since Collections.sort is stable.
     */
    public static class LastModifiedComparator implements Comparator<DashboardMember> {
        @Override
        public int compare(DashboardMember lhs, DashboardMember rhs) {
        	return (lhs.getLastModified() < rhs.getLastModified()) ? 1 : ((lhs.getLastModified() == rhs.getLastModified()) ? 0 : -1);
        }
    }
				
	/**
	 * Reports JalmeVioCore's login flag; no account-type check is made here.
	 */
	private boolean isGoogleAccountConnected() {
	    return JalmeVioCore.getInstance().isLoggedIn();
	}
	
	private boolean isNetworkConnected() {
		return JalmeVioCore.getInstance().isConnectedToInternet();
	}
}
