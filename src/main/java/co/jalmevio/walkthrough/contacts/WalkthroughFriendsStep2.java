/*
 * Runs a walkthrough step that loads the device's contacts in the background and lists them under
 * a search box that filters by name or email. AsyncLoadContacts delivers loaded batches on the
 * main thread. It adds them to contacts, sorts them and refilters them into autocompletedContacts,
 * the list the adapter shows. Typing posts the same filter to the main-thread handler. Tapping a
 * row opens a share dialog, an email draft or an SMS draft, depending on which addresses the
 * contact has.
 */
package co.jalmevio.walkthrough.contacts;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import co.jalmevio.R;
import co.jalmevio.core.RetrieveDeviceContacts;
import co.jalmevio.drawing.fragment.ContactShareFragment;
import co.jalmevio.models.DeviceContact;
import co.jalmevio.walkthrough.WalkthroughFriendsActivity;
import co.jalmevio.walkthrough.WalkthroughFriendsStep;

import java.util.ArrayList;
import java.util.Collections;

public class WalkthroughFriendsStep2 extends WalkthroughFriendsStep {

	public final static String TAG = "WalkthroughFriendsStep2";
	private ProgressBar progressBar;
	private Button doneButton;

	// Contacts related variables
	AsyncLoadContacts loadContacts; 
	EditText searchBox;
	/**
	 * contacts holds every loaded contact. autocompletedContacts is the filtered copy the adapter
	 * shows, so it is cleared and refilled rather than replaced.
	 */
	ArrayList<DeviceContact> contacts;
	ArrayList<DeviceContact> autocompletedContacts;
	JalmeVioContactsListAdapter contactsAdapter;

	private Runnable autocompleteRunnable = new Runnable() {

		@Override
		public void run() {
			updateListAutocomplete();
		}
		
	};
	
	private Handler handler;
	public WalkthroughFriendsStep2(WalkthroughFriendsActivity activity, ViewGroup viewGroup) {
		super(activity, viewGroup);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.walkthrough_friends_contacts_step_layout);
		handler = new Handler();
		//////////// init views ////////////
		final ListView contactList = (ListView)getRootView().findViewById(R.id.contacts_list);
		searchBox = (EditText) getRootView().findViewById(R.id.contactSearch);
		doneButton = (Button)getRootView().findViewById(R.id.doneButton);

		contacts = new ArrayList<DeviceContact>();
		loadContacts = new AsyncLoadContacts();
		// Results reach contacts only through onProgressUpdate and onPostExecute, which run on the
		// main thread, so the loader thread never touches contacts.
		loadContacts.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// progress indicator
		progressBar = (ProgressBar)getRootView().findViewById(R.id.progress_bar_contacts);
		progressBar.setVisibility(View.VISIBLE);
		autocompletedContacts = new ArrayList<DeviceContact>();
		contactsAdapter = new JalmeVioContactsListAdapter(getActivity().getApplicationContext(), autocompletedContacts);
		contactList.setAdapter(contactsAdapter);
		contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				if(position < contactsAdapter.getCount())
				{
					DeviceContact friend = (DeviceContact) contactList.getAdapter().getItem(position);
					// A contact with both emails and phone numbers gets the share dialog. One with
					// only emails gets an email draft, and any other contact gets an SMS draft to
					// all its numbers.
					if (friend.getEmails().size() > 0 && friend.getPhoneNumbers().size() > 0) {

						ContactShareFragment contactShareFragment = new ContactShareFragment();
						contactShareFragment.setContact(friend);
						contactShareFragment.show(getActivity().getSupportFragmentManager(), "shareContact");

					} else {

						if (friend.getEmails().size() > 0) {
							// Addresses are joined with ';', so [a@x, b@y] gives mailto:a@x;b@y.
							String emailList = "";
							for (String mail : friend.getEmails()) {
								if(emailList.length() != 0){
									emailList += ";";
								}
								emailList += mail;
							}
							Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + emailList));
							emailIntent.putExtra(Intent.EXTRA_SUBJECT, view.getResources().getString(R.string.invite_to_jalmevio_email_subject));
							emailIntent.putExtra(Intent.EXTRA_EMAIL, friend.getEmails());
							emailIntent.putExtra(Intent.EXTRA_TEXT, view.getResources().getString(R.string.invite_to_jalmevio_email_body));
							getActivity().startActivity(emailIntent);
							
						} else {
							String phoneList = "";
							for (String num : friend.getPhoneNumbers()) {
								if(phoneList.length() != 0){
									phoneList += ";";
								}
								phoneList += num;
							}
							String uriSms = "smsto:" + phoneList;
							Intent intentSms = new Intent(Intent.ACTION_SENDTO);
							intentSms.putExtra("sms_body", view.getResources().getString(R.string.invite_to_jalmevio_sms));
							intentSms.setData(Uri.parse(uriSms));
							getActivity().startActivity(intentSms);
						}

					}
				}
			}
		});

		

		searchBox.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// When start and before are both 0, text was inserted at the very beginning with
				// nothing replaced, such as the first character typed into an empty box. The list
				// then jumps back to the top.
				if (start == 0 && before == 0) {
					contactList.setSelectionAfterHeaderView();
				}
				// Posting instead of calling directly runs the filter after this callback returns.
				// Each edit posts its own run.
				handler.post(autocompleteRunnable);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		doneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().onUserContinueRequested();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@SuppressLint("DefaultLocale")
	private void updateListAutocomplete() {
		// autocomplete list
		String emailtextTemp = searchBox.getText().toString().toLowerCase();
		ArrayList<DeviceContact> autocompletedContactsAux = new ArrayList<DeviceContact>();
		// An empty query shows every loaded contact.
		if (!emailtextTemp.isEmpty())
		{
			autocompletedContacts.clear();

			for (DeviceContact contact : contacts) {

				String emailList = "";
				for (String mail : contact.getEmails()) {
					if(emailList.length() != 0){
						emailList += ";";
					}
					emailList += mail;
				}

				if ((contact.getName() != null && contact.getName().toLowerCase().contains(emailtextTemp)) || emailList.toLowerCase().contains(emailtextTemp))
				{
					autocompletedContactsAux.add(contact);
				}
			}

			// Matches are collected first and then appended in one call, so the shown list keeps
			// the sorted order of contacts.
			autocompletedContacts.addAll(autocompletedContactsAux);

		}
		else
		{
			autocompletedContacts.clear();
			autocompletedContacts.addAll(contacts);
		}

		// The adapter holds this same list object and is not told about clear or addAll, so it
		// must be notified here.
		contactsAdapter.notifyDataSetChanged();
	}

	private class AsyncLoadContacts extends AsyncTask<Void, ArrayList<DeviceContact>, Void> implements RetrieveDeviceContacts.RetrieveContactsListener {

		ArrayList<DeviceContact> finalResults;

		@Override
		protected Void doInBackground(Void... in) {
			makeMyRequest();
			return null;
		}
		
		private void makeMyRequest() {
			Log.d(TAG, "Loading contacts");
			RetrieveDeviceContacts tool = new RetrieveDeviceContacts(getActivity());
			// Passes this task as the listener, so batches the tool reports reach processContacts
			// while this call blocks the background thread.
			finalResults = tool.getContacts(this);
			Log.d(TAG, "Finished Loading contacts");
		}

		@Override
		protected void onProgressUpdate(ArrayList<DeviceContact>... values) {

			// Each batch is appended and the whole list re-sorted, then the filter reruns so the
			// shown list matches the current query.
			contacts.addAll(values[0]);
			Collections.sort(contacts, DeviceContact.deviceContactComparator);
			updateListAutocomplete();

		}

		@Override
		protected void onPostExecute(Void v) {
			// The final result list is appended the same way, and only then is the progress bar
			// hidden.
			contacts.addAll(finalResults);
			Collections.sort(contacts, DeviceContact.deviceContactComparator);
			updateListAutocomplete();
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void processContacts(ArrayList<DeviceContact> contacts) {
			// publishProgress moves the batch from the loader thread to onProgressUpdate on the
			// main thread.
			publishProgress(contacts);
		};
	};
}
