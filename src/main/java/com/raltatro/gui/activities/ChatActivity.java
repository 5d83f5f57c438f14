/*
 * Shows a one-to-one chat with a contact and lets the user send messages of up to 140 characters.
 * The contact's id comes from the launching intent or from a broadcast about a received message.
 * Loading runs as a chain of callbacks: the message list is fetched first, and only when no
 * adapter exists yet are the contact's profile details fetched and the adapter built from both. A
 * null chatAdapter therefore means the current contact's chat is not on screen yet, and every
 * contact switch nulls it to force the full chain. Sending first fetches the black list, sends
 * only if the contact is not on it, then appends the text or reloads. A 301 code in any response
 * opens the login screen.
 */
package com.raltatro.gui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.raltatro.GCMIntentService;
import com.raltatro.R;
import com.raltatro.gui.AbstractFragmentActivity;
import com.raltatro.gui.adapters.ChatAdapter;
import com.raltatro.gui.components.chat.StorageChat;
import com.raltatro.helpers.ApiManager;
import com.raltatro.http.ProfileInfoResponse;
import com.raltatro.http.ServerHttpCode;
import com.raltatro.http.request.Profile;
import com.raltatro.http.request.Request;
import com.raltatro.http.request.SendMessageRequest;
import com.raltatro.http.response.FavouriteListResponse;
import com.raltatro.http.response.Message;
import com.raltatro.http.response.MessagesResponse;
import com.raltatro.http.response.Response;
import com.raltatro.http.response.SearchProfilesResponse;
import com.raltatro.http.response.ServerStatus;
import com.raltatro.http.response.listeners.ResponseListener;
import com.raltatro.util.AppUtil;
import com.raltatro.util.L;
import com.raltatro.util.Preferences;

import java.util.List;

public class ChatActivity extends AbstractFragmentActivity {

    public static final String CONTACT_PROFILE_ID = "contact_profile_id";

    private ListView chatListView;
    private TextView charactersCounter;
    private ProgressBar loadChatProgress;
    private ImageView heart;

    /**
     * Null until the first successful load for the current contact, and set back to null when the
     * contact changes so that makeAdditionalChecks rebuilds it with that contact's profile.
     */
    private ChatAdapter chatAdapter;
    /**
     * Built in sendRequestGetDetailProfile from the details response and handed to the adapter
     * together with each message list.
     */
    private Profile profile;

    private String titleUserName;

    /**
     * Id of the contact currently shown; it goes into the list, profile and message requests and
     * is compared against the favourites and the black list.
     */
    private String profileId;
    private MessageReceiver messageReceiver;
    /**
     * Latest list from the messages request, replaced on each successful load.
     */
    private List<Message> messagesWithContact;
    private EditText editMessageField;
    /**
     * Reset to false when the heart view is created, and set true by the favourites response when
     * the contact is found.
     */
    private boolean isFavoriteContact;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set; with no stored profile id the user is sent to login and
        // this activity is finished.
        checkSession();
        setContentView(R.layout.act_chat);
        initUI();
        messageReceiver = new MessageReceiver();
    }

    /**
     * Treats an empty stored profile id as no session.
     */
    private void checkSession() {
        if (Preferences.getProfileId().isEmpty()) {
            Intent intent = new Intent(ChatActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Reads the contact from the intent extras each time the screen returns to the foreground, so
     * a resume reloads the messages even for the same contact; in that case the existing adapter
     * is kept and only updated.
     */
    @Override
    protected void onResume() {
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("profile_id")) {
            // Back from another sender's chat, the intent's contact is loaded again in full.
            if (profileId != null && !profileId.equals(extras.getString("profile_id"))) {
                chatAdapter = null;
            }
            profileId = extras.getString("profile_id");
            titleUserName = extras.getString("profile_name");
            actionBar.setTitle(titleUserName);
            makeHimWatched(profileId);
            sendRequestGetMessagesWithContact();
        }
        super.onResume();
        // Set true here and false in onPause, so it reflects whether this screen is in the
        // foreground.
        AppUtil.isChatActivityRunning = true;
        // Registered here and unregistered in onPause, so the receiver switches chats only while
        // the screen is visible, and each register is paired with one unregister.
        this.registerReceiver(this.messageReceiver, new IntentFilter(GCMIntentService.MESSAGE_IS_RECEIVIED_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtil.isChatActivityRunning = false;
        unregisterReceiver(this.messageReceiver);
    }

    /**
     * Called once from onCreate after the layout is set, because it looks up views from act_chat.
     */
    protected void initUI() {
        updateMenu(0, SLIDING_MENU_NO_CHANGES);
        ViewGroup rootLayout = (ViewGroup) findViewById(R.id.act_chat_root);
        rootLayout.addView(slidingMenuLayout);

        chatListView = (ListView) findViewById(R.id.act_chat_list);
        loadChatProgress = (ProgressBar) findViewById(R.id.act_chat_profile_load_messages_progress);
        charactersCounter = (TextView) findViewById(R.id.act_chat_characters_counter);
        editMessageField = (EditText) findViewById(R.id.act_chat_edit_message);

        // The filter caps the field at 140 characters, the same limit the counter below counts
        // down from.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(140);
        editMessageField.setFilters(FilterArray);

        editMessageField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Counts the characters left; typing 25 characters shows "115/140".
                    int symbol = (140 - s.length());
                    charactersCounter.setText(symbol + "/140");
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
    }

    /** Switches the chat to the sender of an incoming message. */
    private class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // Ignores broadcasts without a profile id and those carrying the user's own id, so
            // only a message from another profile switches the chat.
            if (extras != null && extras.containsKey("profile_id")
                    && !(Preferences.getProfileId().equals(intent.getStringExtra("profile_id")))) {
                // Clearing the title and adapter makes the load chain fetch the profile details
                // again, and that step sets the new contact's name as the title; the broadcast
                // itself never sets it.
                titleUserName = null;
                chatAdapter = null;
                profileId = intent.getStringExtra("profile_id");
                makeHimWatched(profileId);
                sendRequestGetMessagesWithContact();
            }
        }
    }

    /**
     * First step of the load chain: requests all messages with profileId and shows the progress
     * bar until a later step hides it. Without a connection only a toast appears and the progress
     * bar is left as it is.
     */
    private void sendRequestGetMessagesWithContact() {
        if (!AppUtil.hasInternetConnection()) {
            L.d(R.string.error_internet_connection);
            AppUtil.showShortToast(R.string.error_internet_connection);
        } else {
            loadChatProgress.setVisibility(View.VISIBLE);
            Profile profileRequest = new Profile();
            profileRequest.setProfileID(profileId);
            ApiManager apiManager = new ApiManager(profileRequest, new ResponseListener() {

                        @Override
                        public void onTaskComplete(Response result) {
                            // A null result and a missing server status are both reported as a
                            // server error.
                            if (result == null) {
                                loadChatProgress.setVisibility(View.GONE);
                                AppUtil.showLongToast(R.string.error_server);
                            } else {
                                ServerStatus status = result.getServerStatus();
                                if (result.getServerStatus() == null) {
                                    loadChatProgress.setVisibility(View.GONE);
                                    AppUtil.showLongToast(R.string.error_server);
                                } else {
                                    // On 200 the list is stored and the chain continues; the
                                    // progress bar stays visible because updateChat or
                                    // initChatAdapter hides it later.
                                    if (Integer.parseInt(status.getCode()) == 200) {
                                        messagesWithContact = ((MessagesResponse) result).getMessages();
                                        makeAdditionalChecks();
                                    }
                                    // The 301 check runs after the 200 branch, so any code other
                                    // than 200 and 301 falls through to the toast with the
                                    // server's message.
                                    if (Integer.parseInt(status.getCode()) == 301) {
                                        loadChatProgress.setVisibility(View.GONE);
                                        Intent intent = new Intent(ChatActivity.this, LoginActivity.class);
                                        startActivity(intent);
                                    } else if (Integer.parseInt(status.getCode()) != 200) {
                                        loadChatProgress.setVisibility(View.GONE);
                                        AppUtil.showLongToast(status.getMessage());
                                    }
                                }
                            }
                        }

                        @Override
                        public void onTaskCancelled() {
                        }

                    });
            apiManager.getAllMessagesWithContact();
        }
    }

    /**
     * Chooses the next step of the chain: with an adapter for this contact only the rows are
     * refreshed; without one the profile details are fetched first, because the adapter is built
     * from both messages and profile.
     */
    private void makeAdditionalChecks() {
        if (chatAdapter != null) {
            updateChat();
        } else {
            sendRequestGetDetailProfile(profileId);
        }
    }

    /**
     * Passes the stored list and profile to the existing adapter, redraws it and scrolls to the
     * last row; with 12 messages the selection is position 11.
     */
    private void updateChat() {
        chatAdapter.updateChat(messagesWithContact, profile);
        chatAdapter.notifyDataSetChanged();
        chatListView.setSelection(chatAdapter.getCount() - 1);
        loadChatProgress.setVisibility(View.GONE);
    }

    /**
     * Second step of the chain, reached only when chatAdapter is null; the parameter shadows the
     * field, and its one caller passes the current profileId.
     */
    private void sendRequestGetDetailProfile(String profileId) {
        if (!AppUtil.hasInternetConnection()) {
            L.d(R.string.error_internet_connection);
            AppUtil.showShortToast(R.string.error_internet_connection);
        } else {
            Profile request = new Profile();
            request.setProfileID(profileId);
            ApiManager apiManager = new ApiManager(request, new ResponseListener() {

                        @Override
                        public void onTaskComplete(Response result) {
                            if (result == null) {
                                loadChatProgress.setVisibility(View.GONE);
                                AppUtil.showLongToast(R.string.error_server);
                            } else {
                                ServerStatus status = result.getServerStatus();
                                if (result.getServerStatus() == null) {
                                    loadChatProgress.setVisibility(View.GONE);
                                    AppUtil.showLongToast(R.string.error_server);
                                } else {
                                    if (Integer.parseInt(status.getCode()) == 301) {
                                        AppUtil.showLongToast(status.getMessage());
                                        loadChatProgress.setVisibility(View.GONE);
                                        Intent intent = new Intent(ChatActivity.this, LoginActivity.class);
                                        startActivity(intent);
                                    } else if (Integer.parseInt(status.getCode()) == 200) {
                                        // Copies each detail field from the response into a fresh
                                        // Profile, replacing the previous contact's profile.
                                        ProfileInfoResponse profileInfoResponse = (ProfileInfoResponse) result;
                                        profile = new Profile();
                                        profile.setAbout(profileInfoResponse.getAbout());
                                        profile.setBirthday(profileInfoResponse.getBirthday());
                                        profile.setCity(profileInfoResponse.getCity());
                                        profile.setDistance(profileInfoResponse.getDistance());
                                        profile.setEmail(profileInfoResponse.getEmail());
                                        profile.setEthnicity(profileInfoResponse.getEthnicity());
                                        profile.setLastVisit(profileInfoResponse.getLastVisit());
                                        profile.setLocation(profileInfoResponse.getLocation());
                                        profile.setLooking(profileInfoResponse.getLooking());
                                        profile.setPictures(profileInfoResponse.getPictures());
                                        profile.setProfileID(profileInfoResponse.getProfileID());
                                        profile.setUserName(profileInfoResponse.getUserName());
                                        // The title comes from the details response, which is how
                                        // a contact opened through the broadcast gets a title.
                                        titleUserName = profileInfoResponse.getUserName();
                                        actionBar.setTitle(titleUserName);
                                        // Last step of the chain; it relies on messagesWithContact
                                        // having been set by the messages response that led to
                                        // this request.
                                        initChatAdapter();
                                    } else {
                                        loadChatProgress.setVisibility(View.GONE);
                                        AppUtil.showLongToast(status.getMessage());
                                    }
                                }
                            }
                        }

                        @Override
                        public void onTaskCancelled() {
                        }

                    });
            apiManager.getProfileDetails();
        }
    }

    /**
     * Hides the progress bar, binds a new adapter with the stored messages and profile, and
     * scrolls to the last row.
     */
    private void initChatAdapter() {
        loadChatProgress.setVisibility(View.GONE);
        chatAdapter = new ChatAdapter(this, messagesWithContact, profile);
        chatListView.setAdapter(chatAdapter);
        chatListView.setSelection(chatAdapter.getCount() - 1);
    }

    /**
     * Posts the text to profileId and routes the reply: HTTP 301 opens login, HTTP 500 shows an
     * error, and every other HTTP status goes to updateListMessages, which checks the server
     * status code. It is called from the black-list listener after that check passes.
     */
    public void sendMessage(final String message) {
        if (!AppUtil.hasInternetConnection()) {
            L.d(R.string.error_internet_connection);
            loadChatProgress.setVisibility(View.GONE);
            AppUtil.showShortToast(R.string.error_internet_connection);
        } else {
            // profileId is read at call time, so the message goes to whichever contact is current
            // when the black list arrives.
            SendMessageRequest request = new SendMessageRequest(profileId, message);
            ApiManager apiManager = new ApiManager(request, new ResponseListener() {

                        @Override
                        public void onTaskComplete(Response result) {
                            if (result == null) {
                                loadChatProgress.setVisibility(View.GONE);
                                AppUtil.showLongToast(R.string.error_server);
                            } else {
                                // The branches below test the HTTP status of the reply, not the
                                // server status code that the other requests test.
                                int serverResponseCode = result.getHttpStatus();
                                if (result.getServerStatus() == null) {
                                    loadChatProgress.setVisibility(View.GONE);
                                    AppUtil.showLongToast(R.string.error_server);
                                } else {
                                    if (serverResponseCode == 301) {
                                        AppUtil.showLongToast(result.getServerStatus().getMessage());
                                        loadChatProgress.setVisibility(View.GONE);
                                        Intent intent = new Intent(ChatActivity.this, LoginActivity.class);
                                        startActivity(intent);
                                    } else {
                                        switch (serverResponseCode) {
                                            case ServerHttpCode.INTERNAL_SERVER_ERROR:
                                                AppUtil.showLongToast(AppUtil.getStringRes(R.string.error_500));
                                                loadChatProgress.setVisibility(View.GONE);
                                                break;
                                            // Any HTTP status other than 301 and 500 ends up here;
                                            // for example, server code 200 adds the message, while
                                            // any other server code, such as 400, shows the
                                            // not-sent toast.
                                            default:
                                                updateListMessages(result, message);
                                                break;
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onTaskCancelled() {
                        }

                    });
            apiManager.sendMessageTo();
        }
    }

    /**
     * Success means server status code 200; message is the text the user typed, which is added on
     * screen without reloading the whole list.
     */
    private void updateListMessages(Response result, final String message) {
        boolean messageSuccesfullSended;
        if (Integer.parseInt(result.getServerStatus().getCode()) == 200) {
            messageSuccesfullSended = true;
        } else {
            messageSuccesfullSended = false;
        }

        if (messageSuccesfullSended && chatAdapter == null) {
            // The chat is not shown yet: load it, with the message just sent.
            sendRequestGetMessagesWithContact();
        } else if (messageSuccesfullSended) {
            // Appends only the typed text through the adapter and scrolls to it, without a new
            // request.
            loadChatProgress.setVisibility(View.GONE);
            chatAdapter.addMessage(message);
            chatListView.setSelection(chatAdapter.getCount() - 1);
        } else {
            loadChatProgress.setVisibility(View.GONE);
            AppUtil.showShortToast(R.string.error_message_is_not_sended);
        }
    }

    /**
     * Inflates the action bar menu, puts the heart view on its favourite item and then asks for
     * the favourites list to colour the heart.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.ab_chat, menu);
        MenuItem favoriteIcon = menu.findItem(R.id.act_chat_menu_heart);
        favoriteIcon.setActionProvider(new HeartActionProvider(this));
        // The request is sent after the action provider is set; its listener draws on heart, which
        // is assigned in onCreateActionView.
        favouriteRequest();
        return true;
    }

    /**
     * Supplies the heart view for the favourite menu item and keeps a reference to its image in
     * the activity's heart field.
     */
    private class HeartActionProvider extends ActionProvider {

        private Context context;

        public HeartActionProvider(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public View onCreateActionView() {
            View view = LayoutInflater.from(context).inflate(R.layout.abs_heart, null);
            heart = (ImageView) view.findViewById(R.id.heart);
            // Each new heart view starts as not favourite until the favourites response marks it.
            isFavoriteContact = false;
            return view;
        }

    }

    /**
     * Called on every contact switch, from onResume and from the receiver, with the id of the
     * contact being opened.
     */
    private void makeHimWatched(String profileId) {
        StorageChat.getInstance().add(profileId);
    }

    /**
     * Colours the heart from the favourites list: the filled icon when any entry's PI equals
     * profileId, otherwise the empty icon. A null result or status is ignored.
     */
    ResponseListener favoriteContactsListener = new ResponseListener() {

                @Override
                public void onTaskComplete(Response result) {
                    if (result != null && result.getServerStatus() != null) {
                        if (Integer.parseInt(result.getServerStatus().getCode()) != 301) {
                            FavouriteListResponse favouriteResponse = (FavouriteListResponse) result;
                            // The loop does not stop at a match; one match or several give the
                            // same result.
                            for (FavouriteListResponse.FavouriteProfile favProfile : favouriteResponse.getFavouritePIList()) {
                                if (favProfile.PI.equals(profileId)) {
                                    heart.setImageResource(R.drawable.favorite);
                                    isFavoriteContact = true;
                                }
                            }
                            // isFavoriteContact is not reset in this listener, so the empty icon
                            // is drawn only if no match has been seen since the heart view was
                            // created.
                            if (!isFavoriteContact) {
                                heart.setImageResource(R.drawable.not_favorite);
                            }
                        } else {
                            AppUtil.showLongToast(result.getServerStatus().getMessage());
                            loadChatProgress.setVisibility(View.GONE);
                            Intent intent = new Intent(ChatActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                }

                @Override
                public void onTaskCancelled() {
                }
            };

    /**
     * Fetches the favourites list with an empty Request; the reply goes to
     * favoriteContactsListener.
     */
    private void favouriteRequest() {
        if (!AppUtil.hasInternetConnection()) {
            L.d(R.string.error_internet_connection);
            AppUtil.showShortToast(R.string.error_internet_connection);
        } else {
            ApiManager apiManager = new ApiManager(new Request(), favoriteContactsListener);
            apiManager.getFavoriteContactsRaltaTro();
        }
    }

    /** Sends the typed message only if the contact is not on the black list. */
    ResponseListener blockContactsListener = new ResponseListener() {

                @Override
                public void onTaskComplete(Response result) {
                    if (result != null && result.getServerStatus() != null) {
                        if (Integer.parseInt(result.getServerStatus().getCode()) != 301) {
                            SearchProfilesResponse searchResponse = (SearchProfilesResponse) result;
                            // A match on profileId stops here with a toast and leaves the typed
                            // text in the field.
                            for (Profile blockProfile : searchResponse.getListProfiles()) {
                                if (blockProfile.getProfileID().equals(profileId)) {
                                    AppUtil.showLongToast(R.string.unblock_this_person_if_you_wish_to_send_a_message);
                                    return;
                                }
                            }
                            // The text is read for the argument before the field is cleared two
                            // lines below, so the message sent is whatever was typed when the
                            // black list arrived.
                            sendMessage(editMessageField.getText().toString());
                            loadChatProgress.setVisibility(View.VISIBLE);
                            editMessageField.setText("");
                        } else {
                            AppUtil.showLongToast(result.getServerStatus().getMessage());
                            Intent intent = new Intent(ChatActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                }

                @Override
                public void onTaskCancelled() {
                }
            };

    /**
     * Send button handler: hides the keyboard, then fetches the black list; the send itself
     * happens in blockContactsListener, and only if the contact is absent from that list.
     */
    public void onSendMessageClick(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(editMessageField.getApplicationWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        if (!AppUtil.hasInternetConnection()) {
            L.d(R.string.error_internet_connection);
            AppUtil.showShortToast(R.string.error_internet_connection);
        } else {
            // Uses an empty Request; the listener casts the response to SearchProfilesResponse.
            ApiManager apiManager = new ApiManager(new Request(), blockContactsListener);
            apiManager.getBlackList();
        }
    }

}
