/*
 * Downloads the user's Google contacts in pages of 50 on a background thread and stores them on
 * the phone. Each page becomes a list of name and email pairs. The list is published to
 * JalmeVioCore and saved through ContactsManager, and the entries that belong to the user's own
 * contacts group are saved again as a separate list. Every call is tagged with one random version
 * string. When paging finishes without cancellation, deleteOldGmailFriends runs and the outcome
 * goes to JalmeVioCore as success or failure. A ServiceException or NullPointerException triggers
 * a new login and one more attempt.
 */
package co.jalmevio.core;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import co.jalmevio.models.GoogleContactInfo;

import com.google.gdata.client.contacts.ContactQuery;
import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.data.contacts.GroupMembershipInfo;
import com.google.gdata.data.extensions.Email;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * AsyncTask roles: doInBackground returns whether a full sync completed, each progress value is
 * one page of contacts, and the result is reported to JalmeVioCore.
 */
public class RetrieveGoogleContacts extends AsyncTask<Void, Collection<GoogleContactInfo>, Boolean>
{
	/**
	 * One random id per task, passed with every page, the final cleanup and the outcome, so all of
	 * them carry the same value.
	 */
	private String version = UUID.randomUUID().toString();
	private Context context = null;
	
	private static final String TAG="RetrieveGoogleContacts";
	
	public RetrieveGoogleContacts(Context context)
	{
		super();
		this.context = context;
	}

	@Override
	protected Boolean doInBackground(Void... arg0) 
	{
		return makeMyRequest();
	}

	private boolean makeMyRequest() 
	{
		Log.d(TAG, "Make My Request");
		boolean result = false;
		boolean retry = true;		
		// retryNum starts at 0 and the loop runs while it is at most 1, so there are at most two
		// attempts. A first failure sets it to 1 and tries again; a second failure sets it to 2
		// and ends the loop with result false.
		int retryNum = 0;
		int maxRetryNum = 1;
		int numberOfContacts = 0;
		
		while(!isCancelled() && retry && retryNum <= maxRetryNum)
		{
			// Cleared at the start of each attempt. Only the ServiceException and
			// NullPointerException handlers set it again, so every other exit ends the loop.
			retry = false;
			
			try
			{
				String token = JalmeVioCore.getInstance().getGoogleToken();
				if(token == null)
				{
					Log.e(TAG, "Invalid google token...");
					// Because retry was just cleared, this continue ends the outer loop and the
					// task reports false without a new login.
					continue;
				}
				
				Log.d(TAG, "Retrieving members");
				
				ContactsService myService = new ContactsService("jalmevio");
				
				myService.setAuthSubToken(token);
				
				// Href of the user's own contacts group; each entry's URL-decoded group
				// memberships are compared against it below.
				String myContactsGroupId = "http://www.google.com/m8/feeds/groups/" + JalmeVioCore.getInstance().getCurrentUser().getEmail() + "/base/6";

				 // Request the feed
				int lastindex = 1;
				 
				boolean finished = false;
				while(!isCancelled() && !finished)
				{
					Log.d(TAG, "Retrieving members loop");
					ArrayList<GoogleContactInfo> tmpGoogleContacts = new ArrayList<GoogleContactInfo>();
					ArrayList<GoogleContactInfo> tmpGoogleMyContacts = new ArrayList<GoogleContactInfo>();
					
					URL feedUrl = new URL("https://www.google.com/m8/feeds/contacts/default/full");
					ContactQuery query = new ContactQuery(feedUrl);
					query.setSortOrder(ContactQuery.SortOrder.DESCENDING);
					// Start indices run 1, 51, 101 and so on. lastindex is advanced before the
					// request, so the next pass asks for the following page.
					query.setStartIndex(lastindex);
					query.setMaxResults(50);
					lastindex += 50;
					
					ContactFeed resultFeed = myService.getFeed(query, ContactFeed.class);
					List<ContactEntry> entries = resultFeed.getEntries();
					// An empty page ends paging. If the very first page is empty, an empty list is
					// still published so JalmeVioCore receives at least one update.
					if(entries == null || entries.isEmpty())
					{
						if(numberOfContacts == 0)
							this.publishProgress(tmpGoogleContacts);						
						finished = true;
						continue;
					}
					
					numberOfContacts += entries.size();  
					
					for (ContactEntry entry : resultFeed.getEntries()) 
					{
						 // Entries without a full name are skipped. An entry with several
						 // addresses yields one GoogleContactInfo per address, and one with no
						 // address yields none.
						 if(entry.hasName() && entry.getName().getFullName() != null)
						 {
							boolean insideMyContacts = false;

							// filter group of the user (my contacts)
							for(GroupMembershipInfo groups : entry.getGroupMembershipInfos())
							{
								if(myContactsGroupId.equals(URLDecoder.decode(groups.getHref(), "UTF-8")))
								{
									insideMyContacts = true;
									break;
								}
							}

							String name = entry.getName().getFullName().getValue();

							for (Email email : entry.getEmailAddresses())
							{
								String emailAddress = email.getAddress();
								
								GoogleContactInfo info = new GoogleContactInfo(name, emailAddress);
								tmpGoogleContacts.add(info);
								
								if(insideMyContacts)
								{
									tmpGoogleMyContacts.add(info);
								}
							}
						 }
					}
					// save new contacts to the phone db
					this.publishProgress(tmpGoogleContacts);
					
					// Each page is saved as it arrives, so an interrupted run still leaves the
					// earlier pages stored under this version.
					ContactsManager.INSTANCE.saveGmailFriends(context, tmpGoogleContacts, version);
					ContactsManager.INSTANCE.saveGmailMyFriends(context, tmpGoogleMyContacts, version);
					
					Log.d("MN", "Retrieved members " + tmpGoogleContacts.size());
					Log.d("MN", "Retrieved My members " + tmpGoogleMyContacts.size());
					
				};
				
				// deleteOldGmailFriends runs only when paging ended without cancellation, that is,
				// after every page has been saved.
				if(isCancelled())
					result = false;
				else
				{
					ContactsManager.INSTANCE.deleteOldGmailFriends(context, version);
					result = true;
				}

			}
			catch (MalformedURLException e)
			{
				// A bad URL or network error leaves retry false, so the loop ends and result stays
				// false.
				e.printStackTrace();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (ServiceException e)
			{
				e.printStackTrace();
				Log.d(TAG, "Failure when retrieving users, trying again...");
				retry = true;
				retryNum++;	
				// Blocks this background thread until login completes; the next attempt then reads
				// the token again.
				JalmeVioCore.getInstance().logInAndWaitForComplete();
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
				Log.d(TAG, "Failure when retrieving users, trying again...");
				retry = true;
				retryNum++;	
				JalmeVioCore.getInstance().logInAndWaitForComplete();
				Log.d(TAG, "Wait for login exited...");
			}
		}
		
		return result;
    }
	
	@Override
	protected void onPostExecute(Boolean res)
	{
		// AsyncTask does not call this method for a cancelled task, so a cancelled run reports
		// neither outcome.
		if(!res)
			JalmeVioCore.getInstance().addGoogleContactsFailed(version);
		else
			JalmeVioCore.getInstance().addGoogleContactsSuccessful(version);
	}
	
	@Override
	protected void onProgressUpdate(Collection<GoogleContactInfo> ... gContacts)
	{
		// Runs on the UI thread once per publishProgress call, and each call passes exactly one
		// page.
		JalmeVioCore.getInstance().addGoogleContacts(gContacts[0], version);
	}
}
