/*
 * Shows a dialog for inviting people into one dashboard, either by ticking contacts or by typing
 * an email address, and for sharing an install message through other apps. Contacts arrive
 * asynchronously from four sources (the app database, Gmail, Gmail "my contacts" and local
 * contacts) through the OnContactsListener callbacks. Each callback replaces one backing list on
 * the main thread and then posts two runnables in order: a rebuild of the sectioned lists, then a
 * filter by the typed text into the list the adapter displays. Selections live in a map shared
 * with the adapter. The done button merges that map with a valid typed email and asks JalmeVioCore
 * to send the invites; the outcome returns as an "ARUI" local broadcast. onResume starts
 * retrieval, registers the update receivers and, when logged in to Facebook, requests friends;
 * onPause undoes this and dismisses the dialog.
 */
package co.jalmevio.drawing.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.jalmevio.DashboardsManager;
import co.jalmevio.PairdConstants;
import co.jalmevio.R;
import co.jalmevio.core.ContactsManager;
import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.JalmeVioEvents;
import co.jalmevio.core.RetrieveDBContacts;
import co.jalmevio.models.Contact;
import co.jalmevio.models.Contact.ContactType;
import co.jalmevio.models.Dashboard;
import co.jalmevio.models.DashboardMember;
import co.jalmevio.models.GoogleContactInfo;
import co.jalmevio.network.api.JalmeVioApiRequester;
import co.jalmevio.utils.Utils;

import com.facebook.FacebookRequestError;
import com.ixlatia.facebook.FacebookManager;
import com.ixlatia.facebook.entities.FacebookUser;
import com.ixlatia.facebook.listeners.GetFacebookFriendsRequestListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * ValidFragment is suppressed because the only constructor takes the listener and dashboard as
 * arguments instead of reading them from a Bundle.
 */
@SuppressLint("ValidFragment")
public class InviteJalmeVioFriendsDialogFragment extends DialogFragment implements GetFacebookFriendsRequestListener, RetrieveDBContacts.OnContactsListener {

    public static final String TAG = "InviteFacebookFriendsDialogFragment";
    private Button doneButton;
    private TextView title;
    private ProgressBar progressBar;
    private FrameLayout loading;

    private Dashboard dashboard;

    private ListView contactList;
    private List<DashboardMember> dashboardMembers;

    /**
     * Source for filtering while text is typed. It is rebuilt with the full Gmail list, unlike
     * contacts, which uses the "my contacts" list.
     */
    private ArrayList<Contact> allContactsForAutoComplete = new ArrayList<Contact>();
    /**
     * Sectioned list shown when the email field is empty: an optional HEADER_1 with database
     * contacts, then HEADER_2 with the merged remaining sources.
     */
    private ArrayList<Contact> contacts = new ArrayList<Contact>();
    /**
     * The list the adapter actually displays. It is only replaced by copying from
     * autocompletedContactsAux, so the adapter keeps the same instance.
     */
    private ArrayList<Contact> autocompletedContacts = new ArrayList<Contact>();
    /**
     * Scratch list built on each filter pass and compared with autocompletedContacts, so the
     * adapter is notified only when the result changes.
     */
    private ArrayList<Contact> autocompletedContactsAux = new ArrayList<Contact>();
    private JalmeVioFriendsListAdapter contactsAdapter;

    /**
     * Passed as the request id to inviteUsersByEmail.
     */
    private static final int INVITE_REQUEST_ID = 200;

    private InviteMemberDialogFragmentListener listener;
    private Button cancelButton;
    /**
     * Captured from the layout so the selection count can be appended and later removed without
     * losing the base label.
     */
    private String initialDoneButtonText = "";
    /**
     * Selected contacts keyed by memberId with their contact type. The same map instance is handed
     * to the adapter, so contacts sharing a memberId share one selection.
     */
    private Map<String, ContactType> friendsToInviteIds = new HashMap<String, ContactType>();
    /**
     * Snapshot built when done is pressed, including a typed email. onInviteRequestResult reads it
     * for the confirmation count and the analytics events, then clears it.
     */
    private Map<String, ContactType> friendsInvited = new HashMap<String, ContactType>();

    private FrameLayout friendsGroup;
    /**
     * Created in onCreateDialog on the main thread. Posting through it keeps each rebuild ahead of
     * the filter that follows it. onDestroy sets it to null, and the contact callbacks check for
     * that before doing anything.
     */
    private Handler handler;
    private EditText emailEditText;
    private ImageButton emailClearButton;
    private AsyncTask<Void, Collection<GoogleContactInfo> , Boolean> contactRetrieveTask;
    private RetrieveDBContacts contactDBRetrieveTask;
    private RetrieveDBContacts contactLocalDBRetrieveTask;
    private AsyncTask<Void, Collection<GoogleContactInfo> , Boolean> contactLocalRetrieveTask;

    private ImageButton addMoreFriendsButton;

    /**
     * Each of these four lists is replaced wholesale by its own callback and merged again by
     * clearAndUpdateContactsRunnable.
     */
    List<Contact> mainContacts = new ArrayList<Contact>(); //all contacts from jalmevio database
    /**
     * Feeds only the autocomplete list, never the unfiltered view.
     */
    List<Contact> gmailContacts = new ArrayList<Contact>();
    /**
     * Feeds only the unfiltered view, never the autocomplete list.
     */
    List<Contact> gmailMyContacts = new ArrayList<Contact>();
    List<Contact> localContacts = new ArrayList<Contact>();
    private View headerView;
    /**
     * Hidden and shown together with the done button.
     */
    private View doneButtonSeparator;

    public InviteJalmeVioFriendsDialogFragment(InviteMemberDialogFragmentListener listener, Dashboard dashboard) {
        super();
        this.listener = listener;
        this.dashboard = dashboard;
    }

    /**
     * The sort key is the lowercased name, or else the memberId, or else the facebookId, or else
     * an empty string. Example: a contact named "Bob" and one with only memberId "alice@x" compare
     * "bob" against "alice@x", so the alice contact sorts first. A contact with none of the three
     * keys gets "" and sorts before every other contact.
     */
    private Comparator<Contact> contactComparator = new Comparator<Contact>() {
        @Override
        public int compare(Contact lhs, Contact rhs) {
            String str1, str2;
            if (lhs.name != null && !lhs.name.isEmpty())
                str1 = lhs.name.toLowerCase();
            else if (lhs.memberId != null && !lhs.memberId.isEmpty())
                str1 = lhs.memberId.toLowerCase();
            else if (lhs.facebookId != null && !lhs.facebookId.isEmpty())
                str1 = lhs.facebookId.toLowerCase();
            else
                str1 = "";
            if (rhs.name != null && !rhs.name.isEmpty())
                str2 = rhs.name.toLowerCase();
            else if (rhs.memberId != null && !rhs.memberId.isEmpty())
                str2 = rhs.memberId.toLowerCase();
            else if (rhs.facebookId != null && !rhs.facebookId.isEmpty())
                str2 = rhs.facebookId.toLowerCase();
            else
                str2 = "";
            int comparison = str1.compareTo(str2);
            return comparison;
        }
    };

    /**
     * Rebuilds both sectioned lists from the four source lists. It does nothing unless the
     * fragment is resumed, so posts that land while paused are dropped.
     */
    private Runnable clearAndUpdateContactsRunnable = new Runnable() {
        @Override
        public void run() {
            if (isResumed()) {
                contacts.clear();
                allContactsForAutoComplete.clear();
                Contact header1 = new Contact();
                header1.type = ContactType.HEADER_1;

                Log.d("olare","size:"+mainContacts.size());
                Collections.sort(mainContacts, contactComparator);
                // HEADER_1 is added only when there are database contacts. The filter step relies
                // on HEADER_1 being first whenever it is present.
                if (!mainContacts.isEmpty()) {
                    contacts.add(header1);
                    allContactsForAutoComplete.add(header1);

                }
                contacts.addAll(mainContacts);
                allContactsForAutoComplete.addAll(mainContacts);

                // The spinner is hidden once any Gmail contacts have arrived, even when no update
                // broadcast has come yet.
                if (!gmailContacts.isEmpty() && progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
                Collections.sort(gmailContacts, contactComparator);
                Contact header2 = new Contact();
                header2.type = ContactType.HEADER_2;
                // HEADER_2 is added to the display list unconditionally, even when no contacts
                // follow it.
                contacts.add(header2);
                // Merging through a HashSet collapses entries that Contact's equals and hashCode
                // treat as equal, so a contact found in both sources appears once before sorting.
                Set<Contact> restOfContacts = new HashSet<Contact>();
                restOfContacts.addAll(gmailMyContacts);
                restOfContacts.addAll(localContacts);
                List<Contact> sorted = Utils.asSortedList(restOfContacts);
                contacts.addAll(sorted);

                allContactsForAutoComplete.add(header2);
                // Same merge for the autocomplete list, but over the full Gmail list instead of
                // "my contacts".
                Set<Contact> restOfContacts2 = new HashSet<Contact>();
                restOfContacts2.addAll(gmailContacts);
                restOfContacts2.addAll(localContacts);
                List<Contact> sorted2 = Utils.asSortedList(restOfContacts2);
                allContactsForAutoComplete.addAll(sorted2);
                if (contacts.size() > 0) {
                    title.setText(R.string.invite_title);
                    doneButtonSeparator.setVisibility(View.VISIBLE);
                    doneButton.setVisibility(View.VISIBLE);
                } else {
                    title.setText(R.string.invite_no_friends_title);
                    doneButtonSeparator.setVisibility(View.GONE);
                    doneButton.setVisibility(View.GONE);
                }
                // The adapter holds autocompletedContacts, so the rebuilt data appears only after
                // autocompleteRunnable copies it over. Every caller posts that runnable right
                // after this one.
                contactsAdapter.notifyDataSetChanged();

            }
        }
    };

    /**
     * Filtering is posted rather than run inline, so it always runs after any rebuild posted
     * before it.
     */
    private Runnable autocompleteRunnable = new Runnable() {
        @Override
        public void run() {
            if (isResumed())
                updateListAutocomplete();
        }
    };

    /**
     * Registered in onCreate and unregistered in onPause and again in onDestroy. It forwards only
     * intents whose action is "ARUI".
     */
    private BroadcastReceiver inviteResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ARUI")) {
                onInviteRequestResult(intent);
            }
        }
    };

    /**
     * Holds the lowercased typed text only while it matches the email pattern, and null otherwise.
     * updateListAutocomplete sets it and the done button reads it.
     */
    private String emailtext = null;
    /**
     * Registered for "AGCC" in onResume. A "result" extra of 2 only hides the spinner. Any other
     * value, or an intent without extras, re-reads the database contacts.
     */
    private BroadcastReceiver googleContactsUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.getInt("result") == 2) {
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
            } else {
                onGoogleContactsUpdated();
            }

        }
    };
    /**
     * Same as the Gmail receiver but for "ALCC". It re-reads local contacts from the database.
     */
    private BroadcastReceiver localContactsUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.getInt("result") == 2) {
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
            } else {
                onLocalContactsUpdated();
            }
        }
    };
    private ProgressDialog mConnectionProgressDialog;


    /**
     * Initialises the Facebook UI lifecycle helper with the host activity and forwards the saved
     * state to it, mirroring onSaveInstanceState. The invite result receiver is registered here
     * rather than in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookManager.getInstance().initUiLifecycleHelper(getActivity());
        FacebookManager.getInstance().onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(inviteResultReceiver, new IntentFilter("ARUI"));
    }

    /**
     * Builds the dialog from its layout, wires every view and listener, and loads the dashboard's
     * current members once. Membership checks use that snapshot for the life of the dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_invite_jalmevio_friends);
        title = (TextView) dialog.findViewById(R.id.title_label);
        doneButton = (Button) dialog.findViewById(R.id.invite_done);
        initialDoneButtonText = doneButton.getText().toString();
        cancelButton = (Button) dialog.findViewById(R.id.invite_cancel);
        doneButtonSeparator = dialog.findViewById(R.id.inviteButtonSeparator);
        emailEditText = (EditText) dialog.findViewById(R.id.email_address);
        emailClearButton = (ImageButton) dialog.findViewById(R.id.emailClearButton);
        // Loaded once here. friendBelongsToDashboard checks ids against this list to refuse
        // inviting existing members.
        dashboardMembers = DashboardsManager.getDashboardMembers(getActivity().getApplicationContext(), dashboard.getId());
        handler = new Handler();
        contactList = (ListView) dialog.findViewById(R.id.contacts_list);
        emailEditText.clearFocus();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.popup_invite_friend_list_footer, null, false);
        // The footer is added before setAdapter, which older ListView versions require. Its row
        // sits at position getCount(), which the click handler filters out.
        contactList.addFooterView(view);
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or beyond the adapter count belong to the footer. No header views
                // are added, so list positions map directly to adapter items.
                if (position < contactsAdapter.getCount()) {
                    Contact user = (Contact) contactList.getAdapter().getItem(position);
                    CheckBox c = (CheckBox) view.findViewById(R.id.friendSelectionCheckBox);
                    // Clicking toggles the selection. A selected contact is unselected; an
                    // existing dashboard member only gets a toast and stays unselected; any other
                    // contact is selected under its memberId.
                    if (user != null && friendsToInviteIds.containsKey(user.memberId)) {
                        friendsToInviteIds.remove(user.memberId);
                        c.setChecked(false);
                    } else if (friendBelongsToDashboard(user.memberId)) {
                        Toast.makeText(getActivity().getApplicationContext(),
                                String.format(getResources().getString(R.string.invite_already_member), user.memberId),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        friendsToInviteIds.put(user.memberId, user.type);
                        c.setChecked(true);
                    }
                    // This local shadows the emailtext field. Done is enabled when anything is
                    // selected or the typed text is a valid email.
                    String emailtext = emailEditText.getText().toString().toLowerCase();
                    doneButton.setEnabled(friendsToInviteIds.size() > 0 || Patterns.EMAIL_ADDRESS.matcher(emailtext).matches());
                    // Example: if the button read "Invite", three selections show "Invite (3)",
                    // and clearing them all restores "Invite".
                    if (friendsToInviteIds.isEmpty()) {
                        doneButton.setText(initialDoneButtonText);
                    } else {
                        doneButton.setText(initialDoneButtonText + " (" + friendsToInviteIds.size() + ")");
                    }
                }
            }
        });
        contactsAdapter = new JalmeVioFriendsListAdapter(getActivity().getApplicationContext(), autocompletedContacts, friendsToInviteIds);
        contactList.setAdapter(contactsAdapter);

        friendsGroup = (FrameLayout) dialog.findViewById(R.id.contactsGroup);
        loading = (FrameLayout) dialog.findViewById(R.id.loading);
        mConnectionProgressDialog = new ProgressDialog(getActivity());
        mConnectionProgressDialog.setMessage(getResources().getString(R.string.facebook_linking));
        progressBar = (ProgressBar) dialog.findViewById(R.id.progress_bar_contacts);
        progressBar.setVisibility(View.VISIBLE);

        addMoreFriendsButton = (ImageButton) dialog.findViewById(R.id.addMoreFriendsButton);
        addMoreFriendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // nextInt(4) yields 0 to 3, and 3 falls through to the default branch, so each of
                // the four message variants has an equal chance.
                Random random = new Random();
                String installMessage;
                int whichMessage = random.nextInt(4);
                switch (whichMessage) {
                    case 0:
                        installMessage = getResources()
                                .getString(R.string.invite_friends_install_message);
                        break;
                    case 1:
                        installMessage = getResources ()
                                .getString(R.string.invite_friends_install_message_var1);
                        break;
                    case 2:
                        installMessage = getResources ()
                                .getString(R.string.invite_friends_install_message_var2);
                        break;
                    default:
                        installMessage = getResources ()
                                .getString(R.string.invite_friends_install_message_var3);
                        break;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET keeps the target app's screen from remaining
                // in this task when the task is reset from the launcher.
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        installMessage);
                shareIntent.setType("text/plain");
                Map<String, String> fParams = new HashMap<String, String>();
                fParams.put("entry_point", "invites");
                PairdConstants.Analytics.reportEventFlurry("LL_Invite_Via_Other_Apps", fParams, false, getActivity().getApplicationContext());
                PackageManager pm = getActivity().getPackageManager();

                // The generic share intent is used only to find which installed packages can
                // handle plain-text sends; the chooser is built from per-package intents.
                List<ResolveInfo> resolveInfos = pm.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                List<Intent> targetedShareIntents = new ArrayList<Intent>();
                boolean containsSMS = false;

                List<String> devicePackages = new ArrayList<String>();
                for (ResolveInfo resInfo : resolveInfos) {
                    devicePackages.add(resInfo.activityInfo.packageName);
                }
                // one targeted share intent per known share app installed on the device
                for ( String expectedPackage : PairdConstants.sharePackages) {
                    if(devicePackages.contains(expectedPackage)) {
                        Intent si = new Intent(Intent.ACTION_SEND);
                        si.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        si.putExtra(Intent.EXTRA_TEXT,
                                installMessage);
                        si.setPackage(expectedPackage);
                        si.setType("text/plain");
                        targetedShareIntents.add(si);
                        if (expectedPackage.equals(PairdConstants.sharePackages.get(0)))
                            containsSMS = true;
                    }
                }

                // If package 0 did not answer the query but is reported installed, an intent for
                // it is still appended at the end of the list.
                if (!containsSMS && PairdConstants.isPackageInstalled(PairdConstants.sharePackages.get(0),
                        getActivity().getApplicationContext()))
                    injectSms(installMessage, targetedShareIntents);


                // The last targeted intent becomes the chooser's main intent, and the rest become
                // EXTRA_INITIAL_INTENTS. Example: targets [A, B, C] give a chooser for C with A
                // and B listed first. An injected package 0 is always last, so it becomes the main
                // intent.
                if (targetedShareIntents.size() > 0) {
                    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), getResources().getString(R.string.tell_friend_header));
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                            targetedShareIntents.toArray(new Parcelable[]{}));
                    startActivity(chooserIntent);

                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.noApplications), Toast.LENGTH_SHORT).show();
                }

                // The dialog is dismissed whether or not a chooser was started.
                dismiss();
            }

            // Builds the same text/plain send intent as the loop, pinned to package 0, and appends
            // it to the given list.
            private void injectSms(String installMessage, List<Intent> targetedShareIntents) {
                Intent si = new Intent(Intent.ACTION_SEND);
                si.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                si.putExtra(Intent.EXTRA_TEXT,
                        installMessage);
                si.setPackage(PairdConstants.sharePackages.get(0));
                si.setType("text/plain");
                targetedShareIntents.add(si);
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The capacity leaves room for one typed email. The snapshot is kept in a field so
                // the result handler can count the invitees.
                friendsInvited = new HashMap<String, ContactType>(friendsToInviteIds.size() + 1);
                friendsInvited.putAll(friendsToInviteIds);
                // emailtext is non-null only for a valid address. If that address belongs to an
                // existing member, the whole invite is abandoned, including the ticked contacts.
                // Otherwise it is added as a GMAIL entry.
                if (!TextUtils.isEmpty(emailtext) && !friendsInvited.containsKey(emailtext)) {
                    if (friendBelongsToDashboard(emailtext)) {
                        Toast.makeText(getActivity().getApplicationContext(),
                                String.format(getResources().getString(R.string.invite_already_member), emailtext),
                                Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        friendsInvited.put(emailtext, ContactType.GMAIL);
                    }
                }
                // Only the ids are sent. The contact types stay in friendsInvited for the
                // analytics event per invitee.
                inviteFriends(friendsInvited.keySet());
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses the dialog object created in this method.
                dialog.dismiss();
            }
        });

        emailEditText.setFocusableInTouchMode(true);
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // start and before both 0 means text was inserted at the front without replacing
                // anything, such as the first character typed into an empty field. The list then
                // jumps back to the top.
                if (start == 0 && before == 0) {
                    contactList.setSelectionAfterHeaderView();
                }
                handler.post(autocompleteRunnable);
                if (emailEditText.getText().toString().length() > 0) {
                    emailClearButton.setVisibility(View.VISIBLE);
                } else {
                    emailClearButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Keeps the keyboard hidden when the dialog opens, even though the field is focusable in
        // touch mode.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        emailClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailEditText.setText("");
            }
        });
        return dialog;
    }

    /**
     * Posts a rebuild and a filter so already cached lists show at once, then starts all four
     * retrievals and registers the Gmail and local update receivers. The Facebook friends request
     * is sent only when logged in.
     */
    @Override
    public void onResume() {
        super.onResume();
        handler.post(clearAndUpdateContactsRunnable);
        handler.post(autocompleteRunnable);
        startRetrievingContacts();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).
                registerReceiver(googleContactsUpdatedReceiver, new IntentFilter("AGCC"));
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).
                registerReceiver(localContactsUpdatedReceiver, new IntentFilter("ALCC"));

        if (FacebookManager.getInstance().isLoggedIn()) {
            Log.d(FacebookManager.TAG, "[InviteJalmeVioFriendsDialogFragment] User is logged in");
            updateUIState(true, false);
            getFacebookFriends();
        } else {
            Log.d(FacebookManager.TAG, "[InviteJalmeVioFriendsDialogFragment] User is not logged in");
            updateUIState(false, false);
        }
    }

    /**
     * Unregisters all three receivers, including the invite result one, then dismisses the dialog,
     * so it does not outlive a pause. Pending rebuilds and filters are removed and retrieval tasks
     * are cancelled.
     */
    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(inviteResultReceiver);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(googleContactsUpdatedReceiver);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(localContactsUpdatedReceiver);
        super.onPause();
        dismiss();
        handler.removeCallbacks(clearAndUpdateContactsRunnable);
        handler.removeCallbacks(autocompleteRunnable);
        stopRetrievingContacts();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in getFacebookFriends, so Facebook callbacks stop reaching
        // this fragment after it stops.
        FacebookManager.getInstance().unregisterGetFriendsRequestListener(this);
    }

    /**
     * Nulls the views, lists and handler after removing every pending post. Callbacks that check
     * handler or progressBar for null become no-ops after this point.
     */
    @Override
    public void onDestroy() {
        dashboard = null;
        doneButton = null;
        cancelButton = null;
        title = null;
        progressBar = null;
        loading = null;
        contactList = null;
        contacts = null;
        allContactsForAutoComplete = null;
        autocompletedContacts = null;
        autocompletedContactsAux = null;
        contactsAdapter = null;
        handler.removeCallbacksAndMessages(null);
        handler = null;
        listener = null;
        emailEditText = null;
        emailClearButton = null;
        contactRetrieveTask = null;
        contactDBRetrieveTask = null;
        contactLocalDBRetrieveTask = null;
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(inviteResultReceiver);
        if (mConnectionProgressDialog.isShowing())
            mConnectionProgressDialog.cancel();
        mConnectionProgressDialog = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Forwards state to FacebookManager, paired with the onCreate call that receives it.
        FacebookManager.getInstance().onSaveInstanceState(outState);
        Log.i(TAG, "ONSAVEINSTANCE");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.e(TAG, "ONDETACH");
    }

    /**
     * A linear scan with case-sensitive equals on memberId. It returns false when the member list
     * was not loaded.
     */
    private boolean friendBelongsToDashboard(String friendId){
        if(dashboardMembers!=null) {
            for (DashboardMember member : dashboardMembers)
                if(member.getMemberId().equals(friendId))
                    return true;
        }
        return false;
    }

    /**
     * A null or empty set does nothing. Otherwise the loading overlay is shown and both buttons
     * stop taking clicks, and they stay that way until the result handler dismisses the dialog.
     */
    private void inviteFriends(Set<String> friendsIds) {
        if(friendsIds==null || friendsIds.size()==0)
            return;
        loading.setVisibility(View.VISIBLE);
        doneButton.setClickable(false);
        cancelButton.setClickable(false);

        List<DashboardMember> membersToAdd = new ArrayList<DashboardMember>();

        for (String id : friendsIds) {
            Log.d(TAG, "Id: " + id);
            // Each id becomes a member with only its memberId set, whatever its contact type, and
            // all of them go into the single email invite call.
            DashboardMember newMember = new DashboardMember().setMemberId(id);
            membersToAdd.add(newMember);
        }

        JalmeVioCore.getInstance().inviteUsersByEmail(dashboard.getId(), membersToAdd, INVITE_REQUEST_ID);
        // The listener is told about the members as soon as the request is sent, before any result
        // arrives. A later failure is reported through onInvitedMembersFailed.
        if(listener!=null) {
            listener.onInvitedMembers(membersToAdd);
        }
    }

    /**
     * Re-reads the database contacts after Facebook friends are stored. The null checks skip this
     * once onDestroy has run.
     */
    private void onFacebookFriendsUpdated() {
        if (handler != null && contactsAdapter != null) {
            restartRetrievingDBContacts();
        }
    }

    /**
     * The dialog is dismissed first and the loading overlay hidden. Only results whose
     * inviteMethod is EMAIL are handled; any other method is ignored.
     */
    private void onInviteRequestResult(Intent result) {
        dismiss();
        loading.setVisibility(View.INVISIBLE);
        if (result.getSerializableExtra("inviteMethod") == JalmeVioEvents.InviteMethod.EMAIL) {
            // A missing "result" extra defaults to 2, so it counts as a failure. Only 0 is
            // success.
            int retVal = result.getIntExtra("result", 2);
            DialogFragment confirm;
            if (retVal == 0) {
                // Example: three invitees give the plural body formatted with 3. A single invitee
                // gets the anonymous body.
                if (friendsInvited.size() > 1) {
                    confirm = new NotificationDialogFragment(getResources().getString(R.string.invite_sent),
                            String.format(getResources().getString(R.string.multiple_invite_sent_body), friendsInvited.size()));
                } else {
                    confirm = new NotificationDialogFragment(getResources().getString(R.string.invite_sent),
                            getResources().getString(R.string.anonymous_invite_sent_body));
                }
                confirm.show(getActivity().getSupportFragmentManager(), "invitedMember");
                for (ContactType type : friendsInvited.values()) {
                    Map<String, String> fParams = new HashMap<String, String>();
                    // The mapping is EMAIL to "jalmevio", FACEBOOK to "facebook", and every other
                    // type, GMAIL included, to "email". One event is sent per invited id.
                    fParams.put("channel", type == ContactType.EMAIL ? "jalmevio" : type == ContactType.FACEBOOK ? "facebook" : "email");
                    PairdConstants.Analytics.reportEventFlurry("LL_Invite_Member", fParams, false, getActivity().getApplicationContext());
                }

                // Tells other components the dashboard changed, passing its id and asking them to
                // remove their loading state. Both maps are cleared afterwards so a later invite
                // starts empty.
                Intent updateOnlinesIntent = new Intent().setAction("ADUU");
                updateOnlinesIntent.putExtra("dashboardId", dashboard.getId());
                updateOnlinesIntent.putExtra("removeLoading", true);
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
                manager.sendBroadcast(updateOnlinesIntent);
                friendsInvited.clear();
                friendsToInviteIds.clear();
            } else {
                // errorType 301 shows an already-member toast and 300 is only logged. Every
                // failure notifies the listener.
                int errorCode = result.getIntExtra("errorType", -1);
                if (errorCode == 300) {
                    Log.e(TAG, "Max invites reached? this should no longer happen!");
                } else if (errorCode == 301) {
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.anonymous_invite_already_member), Toast.LENGTH_SHORT).show();
                }
                if (listener != null) {
                    listener.onInvitedMembersFailed();
                }
                dismiss();
            }
        }
    }

    private void setInviteButtonVisibility(boolean visibilityIn) {
        if (visibilityIn) {
            doneButtonSeparator.setVisibility(View.VISIBLE);
            doneButton.setVisibility(View.VISIBLE);
        } else {
            doneButtonSeparator.setVisibility(View.GONE);
            doneButton.setVisibility(View.GONE);
        }
    }

    /**
     * Registers this fragment as the Facebook friends listener before sending the request, so the
     * response can reach onGetFacebookFriendsRequestSucceeded or
     * onGetFacebookFriendsRequestFailed. The request uses the current Facebook access token.
     */
    private void getFacebookFriends() {
        FacebookManager.getInstance().registerGetFriendsRequestListener(this);
        JalmeVioApiRequester.INSTANCE.getFacebookFriends(FacebookManager.getInstance().getAccessToken());
    }

    /**
     * Does nothing before the views exist or after onDestroy. The spinner is shown only while
     * logged in and with friends not yet retrieved, and is never hidden here.
     */
    private void updateUIState(final boolean isLoggedIn, final boolean facebookFriendsRetrieved) {
        if (friendsGroup != null && progressBar != null) {
            friendsGroup.setVisibility(View.VISIBLE);
            if (isLoggedIn) {
                contactList.removeHeaderView(headerView);
            }
            if (!facebookFriendsRetrieved && isLoggedIn) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs on the UI thread. Non-null friends are stored through ContactsManager. An empty list
     * hides the friends group. Database contacts are re-read in every case, even when friends is
     * null.
     */
    @Override
    public void onGetFacebookFriendsRequestSucceeded(final List<FacebookUser> friends) {
        Log.d(TAG, "[InviteJalmeVioFriendsDialogFragment] Get Friends Request Succeeded");

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (friends != null) {
                    ContactsManager.INSTANCE.setFacebookFriends(getActivity(), friends);
                    if (friends.size() > 0) {
                        updateUIState(true, true);
                    } else {
                        friendsGroup.setVisibility(View.GONE);
                    }
                }
                onFacebookFriendsUpdated();
            }
        });
    }

    /**
     * Error code 190 sets the logged-out state. Any other error keeps the logged-in state, which
     * leaves the spinner visible.
     */
    @Override
    public void onGetFacebookFriendsRequestFailed(final FacebookRequestError error) {
        Log.d(FacebookManager.TAG, "[InviteJalmeVioFriendsDialogFragment] Get Friends Request Failed: " + error.getErrorMessage());

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (error.getErrorCode() == 190)
                    updateUIState(false, false);
                else
                    updateUIState(true, false);
            }
        });
    }

    /**
     * First sets the done button and emailtext from the typed text. Then it builds the displayed
     * list: the full sectioned list when the field is empty, or a filtered copy of the
     * autocomplete list when it is not.
     */
    private void updateListAutocomplete() {

        String emailtextTemp = emailEditText.getText().toString().toLowerCase();
        if (Patterns.EMAIL_ADDRESS.matcher(emailtextTemp).matches()) {
            doneButton.setEnabled(true);
            emailtext = emailtextTemp;
        } else {
            doneButton.setEnabled(!friendsToInviteIds.isEmpty());
            emailtext = null;
        }

        if (!emailtextTemp.isEmpty()) {
            boolean containsFriends = false;
            autocompletedContactsAux.clear();
            // headers are always kept; other contacts only when they match the typed text
            for (Contact str : allContactsForAutoComplete) {
                // Headers always pass. Other contacts need a non-empty memberId. A GMAIL contact
                // matches on memberId or name; any other type matches on name only.
                if (str.type.isHeader() ||
                        (!TextUtils.isEmpty(str.memberId) &&
                                (((str.type == ContactType.GMAIL) && str.memberId.toLowerCase().contains(emailtextTemp)) ||
                                        (!TextUtils.isEmpty(str.name) && str.name.toLowerCase().contains(emailtextTemp))))) {
                    if (str.type == ContactType.EMAIL || str.type == ContactType.FACEBOOK) {
                        containsFriends = true;
                    }
                    autocompletedContactsAux.add(str);
                }
            }
            // If no EMAIL or FACEBOOK contact matched, the leading HEADER_1 is dropped, while
            // HEADER_2 stays. Example: typing "dan" matches only a Gmail contact dan@x, giving
            // [HEADER_2, dan@x]. Typing "an" with a friend named Ana gives [HEADER_1, Ana,
            // HEADER_2, dan@x].
            if (!containsFriends && !autocompletedContactsAux.isEmpty() && autocompletedContactsAux.get(0).type == ContactType.HEADER_1)
                autocompletedContactsAux.remove(0);
        } else {
            autocompletedContactsAux.clear();
            autocompletedContactsAux.addAll(contacts);
        }
        // List.equals compares element by element, so the adapter is refreshed only when the
        // visible rows actually change.
        if (!autocompletedContacts.equals(autocompletedContactsAux)) {
            autocompletedContacts.clear();
            autocompletedContacts.addAll(autocompletedContactsAux);
            contactsAdapter.notifyDataSetChanged();
        }

    }

    /**
     * The two database reads report back through this fragment's OnContactsListener callbacks. The
     * two update tasks take no listener; the AGCC and ALCC receivers react afterwards by
     * re-reading the database.
     */
    private void startRetrievingContacts() {
        contactDBRetrieveTask = JalmeVioCore.getInstance().requestContactsFromDb(this);
        contactLocalDBRetrieveTask = JalmeVioCore.getInstance().requestLocalContactsFromDb(this);
        contactRetrieveTask = JalmeVioCore.getInstance().requestGoogleContactsUpdate();
        contactLocalRetrieveTask = JalmeVioCore.getInstance().requestLocalContactsUpdate();
    }

    /**
     * Cancels with interruption allowed. The null checks cover a pause before any retrieval was
     * started.
     */
    private void stopRetrievingContacts() {
        if (contactRetrieveTask != null)
            contactRetrieveTask.cancel(true);
        if (contactDBRetrieveTask != null)
            contactDBRetrieveTask.cancel(true);
        if (contactLocalRetrieveTask != null)
            contactLocalRetrieveTask.cancel(true);
    }

    /**
     * Cancels the previous database read before starting a new one, so an outdated read does not
     * keep running alongside its replacement.
     */
    private void restartRetrievingDBContacts() {
        if (contactDBRetrieveTask != null)
            contactDBRetrieveTask.cancel(true);
        contactDBRetrieveTask = JalmeVioCore.getInstance().requestContactsFromDb(this);
    }

    private void restartRetrievingLocalContacts() {
        if (contactLocalDBRetrieveTask != null)
            contactLocalDBRetrieveTask.cancel(true);
        contactLocalDBRetrieveTask = JalmeVioCore.getInstance().requestLocalContactsFromDb(this);
    }

    /**
     * The null check on progressBar makes this a no-op after onDestroy.
     */
    private void onGoogleContactsUpdated() {
        if (progressBar != null) {
            restartRetrievingDBContacts();
            progressBar.setVisibility(View.GONE);
        }
    }

    private void onLocalContactsUpdated() {
        if (progressBar != null) {
            restartRetrievingLocalContacts();
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Hops to the UI thread before touching mainContacts, so the source lists are only changed on
     * the main thread. handler is checked again inside because onDestroy can run between the hop
     * and the run.
     */
    @Override
    public void onContacts(final List<Contact> contacts) {
        if (handler != null && mainContacts != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mainContacts.clear();
                    mainContacts.addAll(contacts);
                    if(handler != null) {
                        handler.post(clearAndUpdateContactsRunnable);
                        handler.post(autocompleteRunnable);
                    }
                }
            });
        }
    }

    /**
     * Same pattern as onContacts, but it replaces the Gmail list that feeds only the autocomplete
     * list.
     */
    @Override
    public void onGmailContacts(final List<Contact> contacts) {
        if (handler != null && mainContacts != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    gmailContacts.clear();
                    gmailContacts.addAll(contacts);
                    if(handler != null) {
                        handler.post(clearAndUpdateContactsRunnable);
                        handler.post(autocompleteRunnable);
                    }
                }
            });
        }
    }

    /**
     * Same pattern, replacing the "my contacts" list that feeds only the unfiltered view.
     */
    @Override
    public void onGmailMyContacts(final List<Contact> contacts) {
        if (handler != null && mainContacts != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    gmailMyContacts.clear();
                    gmailMyContacts.addAll(contacts);
                    if(handler != null) {
                        handler.post(clearAndUpdateContactsRunnable);
                        handler.post(autocompleteRunnable);
                    }
                }
            });
        }
    }

    /**
     * Same pattern, replacing local contacts, which feed both lists.
     */
    @Override
    public void onLocalContacts(final List<Contact> contacts) {
        if (handler != null && mainContacts != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    localContacts.clear();
                    localContacts.addAll(contacts);
                    if(handler != null) {
                        handler.post(clearAndUpdateContactsRunnable);
                        handler.post(autocompleteRunnable);
                    }
                }
            });
        }
    }

    /**
     * onInvitedMembers is called when the invite request is sent. onInvitedMembersFailed is called
     * when the result broadcast reports a non-zero result for an email invite.
     */
    public interface InviteMemberDialogFragmentListener {
        public void onInvitedMembers(List<DashboardMember> membersToAdd);

        public void onInvitedMembersFailed();
    }

}
