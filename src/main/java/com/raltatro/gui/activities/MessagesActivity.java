/*
 * ContactsDataStorage holds the one list of contacts, and the adapter shows that same list. A
 * fetch sends the stored last message id. countNewMessages then folds the answer into counts per
 * contact, moves that id forward and fetches profiles for partners not yet listed. showContacts
 * zeroes the counts of watched chats, writes the list back and hands it to the adapter. Favourites
 * are kept in a field so that every redraw marks them again, and the push receiver is registered
 * only between onResume and onPause.
 */
package com.raltatro.gui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.raltatro.GCMIntentService;
import com.raltatro.R;
import com.raltatro.gui.AbstractFragmentActivity;
import com.raltatro.gui.adapters.ContactMessagesAdapter;
import com.raltatro.gui.components.chat.StorageChat;
import com.raltatro.helpers.ApiManager;
import com.raltatro.http.ProfileInfoResponse;
import com.raltatro.http.request.NewestMessagesRequest;
import com.raltatro.http.request.Profile;
import com.raltatro.http.request.Request;
import com.raltatro.http.response.Message;
import com.raltatro.http.response.MessagesResponse;
import com.raltatro.http.response.Response;
import com.raltatro.http.response.SearchProfilesResponse;
import com.raltatro.http.response.listeners.ResponseListener;
import com.raltatro.util.AppUtil;
import com.raltatro.util.ContactsDataStorage;
import com.raltatro.util.L;
import com.raltatro.util.Preferences;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The people I have messages with, each with the number of messages received since their chat was
 * last opened, and a heart for my favourites. New messages are fetched on resume and whenever a
 * push message arrives; favourites on resume.
 */
public class MessagesActivity extends AbstractFragmentActivity {

    /**
     * Built over the list the storage holds when the screen is created; showContacts later hands
     * it each new version of that list.
     */
    private ContactMessagesAdapter contactsAdapter;
    /**
     * Registered in onResume and unregistered in onPause, so broadcasts that arrive while paused
     * are missed; the two calls must stay paired, because unregistering a receiver that isn't
     * registered throws.
     */
    private BroadcastReceiver contactCounterReceiver;
    /**
     * Null until the favourites answer arrives; once set, showContacts applies it again after
     * every updateContacts.
     */
    private List<Profile> favourites;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_messages);
        updateMenu(R.string.ab_messages_title, SLIDING_MENU_MESSAGES);
        ((ViewGroup) findViewById(R.id.act_messages_root_rl)).addView(slidingMenuLayout);

        ListView contactsListView = (ListView) findViewById(R.id.act_messages_lv);
        contactsListView.setEmptyView(findViewById(R.id.act_messages_empty_tv));
        contactsAdapter = new ContactMessagesAdapter(this, ContactsDataStorage.getInstance().getContacts());
        contactsListView.setAdapter(contactsAdapter);
        contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Profile contact = contactsAdapter.getContact(position);
                contactsAdapter.changeContactStateAfterClick(contact);
                contactsAdapter.openChat(contact);
            }
        });
        // Any broadcast with the counter action only starts a new fetch; nothing in the intent is
        // read.
        contactCounterReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sendRequestGetNewestMessages();
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A public static flag that other code can read while this screen is in front; onPause
        // clears it.
        AppUtil.isMessagesActivityRunning = true;
        registerReceiver(contactCounterReceiver, new IntentFilter(GCMIntentService.UPDATE_CONTACT_COUNTER_ACTION));
        // Fetched on every resume, so the counts catch up with messages that came while the screen
        // was away.
        sendRequestGetNewestMessages();
        // Favourites are fetched quietly: when offline there is no toast here, unlike the messages
        // request.
        if (AppUtil.hasInternetConnection()) {
            new ApiManager(new Request(), favouritesListener).getFavoriteContacts();
        }
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so the flag is false as soon as the screen leaves the
        // front.
        AppUtil.isMessagesActivityRunning = false;
        unregisterReceiver(contactCounterReceiver);
        super.onPause();
    }

    /**
     * When offline the request is skipped with a log line and a short toast; otherwise it asks
     * only for messages after the stored last message id.
     */
    private void sendRequestGetNewestMessages() {
        if (!AppUtil.hasInternetConnection()) {
            L.d(R.string.error_internet_connection);
            AppUtil.showShortToast(R.string.error_internet_connection);
        } else {
            int lastMessageId = ContactsDataStorage.getInstance().getLastMessageId();
            new ApiManager(new NewestMessagesRequest(lastMessageId), newestMessagesListener).getNewestMessages();
        }
    }

    /**
     * No answer or no status shows the server error. Code 301 shows the server's message and opens
     * LoginActivity. Code 200 counts the messages, and any other code is ignored without a word.
     */
    private final ResponseListener newestMessagesListener = new ResponseListener() {
        @Override
        public void onTaskComplete(Response result) {
            if (result == null || result.getServerStatus() == null) {
                AppUtil.showLongToast(R.string.error_server);
            } else if ("301".equals(result.getServerStatus().getCode())) {
                AppUtil.showLongToast(result.getServerStatus().getMessage());
                startActivity(new Intent(MessagesActivity.this, LoginActivity.class));
            } else if ("200".equals(result.getServerStatus().getCode())) {
                countNewMessages(((MessagesResponse) result).getMessages());
            }
        }

        @Override
        public void onTaskCancelled() {
        }
    };

    private final ResponseListener favouritesListener = new ResponseListener() {
        @Override
        public void onTaskComplete(Response result) {
            // Any failure leaves the previous favourites in place, or none at all if there were
            // none.
            if (result != null && result.getServerStatus() != null && "200".equals(result.getServerStatus().getCode())) {
                favourites = ((SearchProfilesResponse) result).getListProfiles();
                contactsAdapter.setLoadContactsAsFavorites(favourites);
            }
        }

        @Override
        public void onTaskCancelled() {
        }
    };

    /**
     * Adds the messages received from each partner to that contact's count; unknown partners are
     * fetched. Messages up to the last one counted were counted by an earlier answer.
     */
    private void countNewMessages(List<Message> messages) {
        ContactsDataStorage storage = ContactsDataStorage.getInstance();
        String myProfileId = Preferences.getProfileId();
        // A LinkedHashMap keeps partners in the order they first appear, so profile requests for
        // unknown partners go out in that order.
        Map<String, Integer> receivedByPartner = new LinkedHashMap<String, Integer>();
        // counted is the highest id already folded into the counts. Example: stored id 40 and
        // answer ids 38, 41, 43; 38 is skipped, and lastMessageId ends at 43.
        int counted = storage.getLastMessageId();
        int lastMessageId = counted;
        for (Message message : messages) {
            if (message.getMessageId() <= counted) {
                continue;
            }
            // Takes the maximum, not the last id seen, so the order of messages inside the answer
            // doesn't matter.
            lastMessageId = Math.max(lastMessageId, message.getMessageId());
            // A message is received when my profile id is its receiver; the partner is always the
            // other side.
            boolean isReceived = myProfileId.equals(message.getReceiverPI());
            String partner = isReceived ? message.getSenderPI() : message.getReceiverPI();
            Integer received = receivedByPartner.get(partner);
            receivedByPartner.put(partner, (received == null ? 0 : received) + (isReceived ? 1 : 0));
        }
        // addDialogs gets the whole answer list, and the new last id is stored right after it, so
        // the next fetch starts past every message seen here.
        storage.addDialogs(messages);
        storage.setLastMessageId(lastMessageId);

        // Counts are added to the Profile objects that getContacts returns, and those same objects
        // are passed to showContacts.
        List<Profile> contacts = storage.getContacts();
        for (Map.Entry<String, Integer> entry : receivedByPartner.entrySet()) {
            Profile contact = findContact(contacts, entry.getKey());
            if (contact == null) {
                // For an unknown partner the count travels with the profile request and is set
                // when that answer arrives; until then showContacts below draws the list without
                // that partner.
                sendRequestGetContact(entry.getKey(), entry.getValue());
            } else {
                contact.setCountMessages(contact.getCountMessages() + entry.getValue());
            }
        }
        showContacts(contacts);
    }

    /**
     * Linear search by profile id that returns null when there is no match; every listed contact
     * must have a non-null id, because equals is called on it.
     */
    private Profile findContact(List<Profile> contacts, String profileId) {
        for (Profile contact : contacts) {
            if (contact.getProfileID().equals(profileId)) {
                return contact;
            }
        }
        return null;
    }

    /**
     * The count is captured now and set on the new contact only if the answer has code 200; on any
     * other outcome nothing is added.
     */
    private void sendRequestGetContact(String profileId, final int countMessages) {
        Profile request = new Profile();
        request.setProfileID(profileId);
        new ApiManager(request, new ResponseListener() {
            @Override
            public void onTaskComplete(Response result) {
                if (result != null && result.getServerStatus() != null && "200".equals(result.getServerStatus().getCode())) {
                    ProfileInfoResponse info = (ProfileInfoResponse) result;
                    // Copies the profile answer field by field into a new Profile; favorite stays
                    // false until favourites are applied in showContacts.
                    Profile contact = new Profile();
                    contact.setProfileID(info.getProfileID());
                    contact.setUserName(info.getUserName());
                    contact.setEmail(info.getEmail());
                    contact.setBirthday(info.getBirthday());
                    contact.setEthnicity(info.getEthnicity());
                    contact.setLocation(info.getLocation());
                    contact.setCity(info.getCity());
                    contact.setLooking(info.getLooking());
                    contact.setAbout(info.getAbout());
                    contact.setDistance(info.getDistance());
                    contact.setLastVisit(info.getLastVisit());
                    contact.setPictures(info.getPictures());
                    contact.setCountMessages(countMessages);
                    List<Profile> contacts = ContactsDataStorage.getInstance().getContacts();
                    // Checked again on arrival, because two requests for the same partner can
                    // overlap, and the second answer must not add a second row.
                    if (findContact(contacts, contact.getProfileID()) == null) {
                        contacts.add(contact);
                    }
                    showContacts(contacts);
                }
            }

            @Override
            public void onTaskCancelled() {
            }
        }).getProfileDetails();
    }

    /** People whose chat was opened since they last wrote (as the envelope counts them) have read all. */
    private void showContacts(List<Profile> contacts) {
        // Profile ids in StorageChat's store; every contact found there gets a count of 0 on every
        // redraw, whatever was added before.
        List<String> watched = StorageChat.getInstance().getStore();
        for (Profile contact : contacts) {
            if (watched.contains(contact.getProfileID())) {
                contact.setCountMessages(0);
            }
        }
        // Written back to storage before the adapter gets it, so both hold the same counts.
        ContactsDataStorage.getInstance().setContacts(contacts);
        contactsAdapter.updateContacts(contacts);
        // Applied after updateContacts, so the hearts show on the list just handed over.
        if (favourites != null) {
            contactsAdapter.setLoadContactsAsFavorites(favourites);
        }
        contactsAdapter.notifyDataSetChanged();
    }
}
