/*
 * Feeds a ListView with one row per pending dashboard invite, each row showing up to five avatars
 * of accepted members, a sentence naming them, and accept and reject buttons. The row list is held
 * by reference, so InvitesActivity refills its pendingDashboards list and calls
 * notifyDataSetChanged to refresh the rows. Button clicks are passed to the
 * InvitesListAdapterListener, and its boolean return decides whether that row's buttons get
 * disabled. The caller runs cleanupEmptyDashboards before filling the list, which drops invites
 * that have no accepted member.
 */
package co.jalmevio.invites;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import co.jalmevio.R;
import co.jalmevio.core.models.Dashboard;
import co.jalmevio.core.models.DashboardMember;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class InvitesListAdapter extends BaseAdapter
{
    private static final String TAG = "InvitesListAdapter";

    /**
     * Row position stored by setSelectedItem; it stays -1 until that is called.
     */
    private int selectedViewPos = -1;
    private FragmentActivity activity;
    /**
     * Held by reference, not copied; getView indexes straight into it by position.
     */
    private List<Dashboard> values;
    private InvitesListAdapterListener listener;
    private Picasso picasso;

    public interface InvitesListAdapterListener
    {
        // return true if the click was handled; the row's buttons are then disabled
        boolean onAcceptInviteClicked(String dashboardId);

        /**
         * Same contract as accept: returning true disables both buttons of the row.
         */
        boolean onRejectInviteClicked(String dashboardId);
    }

    public InvitesListAdapter(InvitesListAdapterListener listener, FragmentActivity activity, List<Dashboard> values)
    {
        this.activity = activity;
        this.values = values;
        this.listener = listener;
    }

    /**
     * Builds a new list, so the input is left as it is, and a null input yields an empty list.
     * Status matching here is case-sensitive, unlike the filter in getView.
     */
    public static ArrayList<Dashboard> cleanupEmptyDashboards(List<Dashboard> values)
    {
        ArrayList<Dashboard> dashboards = new ArrayList<Dashboard>();
        if (values != null)
        {
            for (Dashboard d : values)
            {
                // only add cards with at least one member
                int numMembers = 0;
                for (DashboardMember dm : d.getMembers())
                {
                    if (dm.getStatus().equals("accepted"))
                    {
                        numMembers++;
                    }
                }
                // Example: a member marked pending plus one marked accepted gives numMembers 1, so
                // the invite is kept; if every member is pending the count is 0 and the invite is
                // dropped.
                if (numMembers > 0)
                {
                    dashboards.add(d);
                }
            }
        }

        return dashboards;
    }

    public void setSelectedItem(int itemPos)
    {
        selectedViewPos = itemPos;
        notifyDataSetChanged();
    }

    // region Implementation of BaseAdapter
    @Override
    public int getCount()
    {
        return values.size();
    }

    @Override
    public Object getItem(int position)
    {
        return values.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so an id follows the row slot, not the dashboard.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // inflate layout manager
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The ListView recycles rows, so the code below resets each view's visibility and
        // listeners rather than relying on the inflated defaults.
        if (convertView == null)
        {
            View viewParent = new View(activity.getApplicationContext());
            convertView = inflater.inflate(R.layout.invitations_pending_list_item, null);
        }

        // collect the row's views
        ViewHolder vh = new ViewHolder();
        // Looked up again on every call instead of being cached as a tag; the five ids fill the
        // five ViewHolder slots.
        vh.pictureImageView[0] = (ImageView) convertView.findViewById(R.id.pictureImageView1);
        vh.pictureImageView[1] = (ImageView) convertView.findViewById(R.id.pictureImageView2);
        vh.pictureImageView[2] = (ImageView) convertView.findViewById(R.id.pictureImageView3);
        vh.pictureImageView[3] = (ImageView) convertView.findViewById(R.id.pictureImageView4);
        vh.pictureImageView[4] = (ImageView) convertView.findViewById(R.id.pictureImageView5);
        vh.descriptionTextView = (TextView) convertView.findViewById(R.id.descriptionTextView);
        vh.cancelButton = (ImageButton) convertView.findViewById(R.id.cancelButton);
        vh.acceptButton = (ImageButton) convertView.findViewById(R.id.acceptButton);

        // Only members whose status is accepted, ignoring case, are counted, shown or named.
        List<DashboardMember> members = values.get(position).getMembers();
        ArrayList<DashboardMember> filteredmMembers = new ArrayList<>();
        for (DashboardMember member : members) {
			if (member.getStatus().equalsIgnoreCase("accepted")) {
				filteredmMembers.add(member);
			}
		}
        members = filteredmMembers;
        // set the amount of users in and loop over each one to populate description string
        String descriptionText;
        // A count of exactly one picks the singular string, and any other count, zero included,
        // picks the plural; the count is the format argument.
        if (members.size()  == 1) {
        	descriptionText = String.format(
        		activity.getResources().getString(R.string.invite_person), members.size()) + ": ";
        }
        else 
		{
        	descriptionText = String.format(
            		activity.getResources().getString(R.string.invite_people), members.size()) + ": ";
        }

		int visibleMemberIndex = 0;
        for (DashboardMember member : members)
		{
			if (member.getStatus().equalsIgnoreCase("accepted"))
			{
				// load avatars, limited to a max of 5 (as per image view limit)
				if(visibleMemberIndex < vh.pictureImageView.length)
				{
					String avatar = member.getAvatar();

					if(!TextUtils.isEmpty(avatar))
					{
						getPicasso()
							.load(avatar)
							.error(R.drawable.default_picture)
							.into(vh.pictureImageView[visibleMemberIndex]);
					}
					else
					{
						getPicasso()
								.load(R.drawable.default_picture)
								.into(vh.pictureImageView[visibleMemberIndex]);

					}

					// Set explicitly because a recycled row may have had this slot hidden.
					vh.pictureImageView[visibleMemberIndex].setVisibility(View.VISIBLE);
				}

				// separate the users via correct separators
				descriptionText += member.getCheckedName();

				// For three names A, B, C: index 0 is below 1 so " , " is added, index 1 is not
				// below 1 so " and " is added, and index 2 adds nothing, giving "A , B and C"; two
				// names give "A and B".
				if (visibleMemberIndex < (members.size() - 1))
				{
					if (visibleMemberIndex < (members.size() - 2))
					{
						descriptionText += " , ";
					}
					else
					{
						descriptionText += " and ";
					}
				}
				visibleMemberIndex++;
			}
        }
        // set not visible any remaining image placeholders
        for (int i = members.size(); i < vh.pictureImageView.length; i++)
        {
            // Hides the slots past the member count; with five or more members nothing is hidden,
            // and members past the fifth appear only in the text.
            vh.pictureImageView[i].setVisibility(View.GONE);
        }

        // update the view
        vh.descriptionTextView.setText(descriptionText);
        setBehaviourForButtons(vh.acceptButton, vh.cancelButton, values.get(position).getId(), position);
        return convertView;
    }
    // endregion

    protected void setBehaviourForButtons(final View accept, final View cancel, final String dashId, int position)
    {
        // setOnClickListener also makes the view clickable again, so when a recycled row is
        // rebound its earlier disabled buttons become usable.
        accept.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The buttons stay enabled when there is no listener or it returns false, as the
                // activity does when the board limit is reached.
                if (listener != null && listener.onAcceptInviteClicked(dashId))
                {
                    accept.setClickable(false);
                    cancel.setClickable(false);
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (listener != null && listener.onRejectInviteClicked(dashId))
                {
                    accept.setClickable(false);
                    cancel.setClickable(false);
                }
            }
        });
    }

    protected Picasso getPicasso()
    {
        if (picasso == null)
        {
            // Created on the first image load from the application context, then reused for every
            // later row.
            picasso = Picasso.with(activity.getApplicationContext());
        }

        return picasso;
    }

    public static class ViewHolder
    {
        /**
         * Five slots, one for each pictureImageView id in the row layout; any further avatars are
         * not shown.
         */
        public ImageView[] pictureImageView = new ImageView[5];
        public TextView descriptionTextView;
        public ImageButton cancelButton;
        public ImageButton acceptButton;
    }
}
