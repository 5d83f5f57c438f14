package com.raltatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.google.android.gcm.GCMRegistrar;
import com.raltatro.gui.activities.ChatActivity;
import com.raltatro.gui.activities.MessagesActivity;
import com.raltatro.gui.activities.MyProfileActivity;
import com.raltatro.gui.activities.ProfileActivity;
import com.raltatro.http.request.Profile;
import com.raltatro.server.StubServer;
import com.raltatro.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MessagesTest extends AppTestCase {

    private StubServer.User me;
    private StubServer.User lena;
    private StubServer.User mia;

    @Before
    public void twoPeopleWhoWrite() {
        me = registerOnServer("me", "pw", "1990-01-01");
        lena = registerOnServer("lena", "pw", "1991-01-01");
        mia = registerOnServer("mia", "pw", "1992-01-01");
    }

    private void write(StubServer.User from, StubServer.User to, String text) {
        StubServer.Message message = new StubServer.Message();
        message.MI = server.messages.size() + 1;
        message.senderPI = from.PI;
        message.receiverPI = to.PI;
        message.text = text;
        server.messages.add(message);
    }

    private ChatActivity openChat(StubServer.User with) {
        return start(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra(Constants.PROFILE_ID, with.PI));
    }

    private static ListAdapter list(Activity screen, int id) {
        return ((ListView) screen.findViewById(id)).getAdapter();
    }

    private static String rowText(Activity chat, int position, int textId) {
        ListView listView = (ListView) chat.findViewById(R.id.act_chat_list);
        return ((TextView) list(chat, R.id.act_chat_list).getView(position, null, listView).findViewById(textId)).getText().toString();
    }

    /** Delivers a push message as the push service does: a broadcast to the app's receiver, which starts the service. */
    private static void push(String fromPI, String text) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Intent received = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("text", text).putExtra("fromPI", fromPI);
        new GCMBroadcastReceiver().onReceive(app, received);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(GCMIntentService.class, service).create().get().onHandleIntent(service);
        settle();
    }

    @Test
    public void chatShowsTheConversationAndSendsUnlessThePartnerIsBlocked() throws Exception {
        write(lena, me, "hi there");
        write(me, lena, "hello lena");
        me.favourites.add(lena.PI);
        logIn("me", "pw");
        ChatActivity chat = openChat(lena);
        waitFor(() -> list(chat, R.id.act_chat_list) != null && list(chat, R.id.act_chat_list).getCount() == 2);
        assertEquals("lena", chat.getSupportActionBar().getTitle().toString());
        assertEquals("hi there", rowText(chat, 0, R.id.first_interlocutor_message));
        assertEquals("hello lena", rowText(chat, 1, R.id.second_interlocutor_message));
        waitFor(() -> shadowOf(((ImageView) chat.findViewById(R.id.heart)).getDrawable()).getCreatedFromResId() == R.drawable.favorite);

        ListView listView = (ListView) chat.findViewById(R.id.act_chat_list);
        list(chat, R.id.act_chat_list).getView(0, null, listView).findViewById(R.id.first_interlocutor_icon).performClick();
        Intent partner = shadowOf(chat).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), partner.getComponent().getClassName());
        assertEquals(lena.PI, partner.getStringExtra("profile_id"));
        list(chat, R.id.act_chat_list).getView(1, null, listView).findViewById(R.id.second_interlocutor_icon).performClick();
        assertEquals(MyProfileActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());

        type(chat, R.id.act_chat_edit_message, "see you");
        assertEquals("133/140", ((TextView) chat.findViewById(R.id.act_chat_characters_counter)).getText().toString());

        me.blacklist.add(lena.PI);
        click(chat, R.id.act_chat_but_send);
        waitFor(() -> chat.getString(R.string.unblock_this_person_if_you_wish_to_send_a_message).equals(lastToast()));
        assertEquals(2, server.messages.size());

        me.blacklist.clear();
        click(chat, R.id.act_chat_but_send);
        waitFor(() -> list(chat, R.id.act_chat_list).getCount() == 3);
        assertEquals("see you", server.messages.get(2).text);
        assertEquals(lena.PI, server.messages.get(2).receiverPI);
        assertEquals("see you", rowText(chat, 2, R.id.second_interlocutor_message));
        assertEquals("", ((TextView) chat.findViewById(R.id.act_chat_edit_message)).getText().toString());
    }

    @Test
    public void aMessageSentBeforeThePartnersProfileLoadsShowsOnceItDoes() throws Exception {
        server.refusals.put("profile_details", "500");
        logIn("me", "pw");
        ChatActivity chat = openChat(lena);
        waitFor(() -> "Refused: profile_details".equals(lastToast()));
        server.refusals.clear();
        type(chat, R.id.act_chat_edit_message, "early");
        click(chat, R.id.act_chat_but_send);
        waitFor(() -> list(chat, R.id.act_chat_list) != null && list(chat, R.id.act_chat_list).getCount() == 1);
        assertEquals("early", rowText(chat, 0, R.id.second_interlocutor_message));
        assertEquals("early", server.messages.get(0).text);
    }

    private static Profile contact(Activity messages, String name) {
        ListAdapter adapter = list(messages, R.id.act_messages_lv);
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (name.equals(((Profile) adapter.getItem(i)).getUserName())) {
                return (Profile) adapter.getItem(i);
            }
        }
        return null;
    }

    private static int position(Activity messages, String name) {
        ListAdapter adapter = list(messages, R.id.act_messages_lv);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(((Profile) adapter.getItem(i)).getUserName())) {
                return i;
            }
        }
        return -1;
    }

    private static int heart(Activity messages, String name) {
        ListView listView = (ListView) messages.findViewById(R.id.act_messages_lv);
        ImageView heart = (ImageView) list(messages, R.id.act_messages_lv).getView(position(messages, name), null, listView).findViewById(R.id.contact_heart);
        return shadowOf(heart.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void conversationsListCountsUnreadMessagesAndOpensChatsAndProfiles() throws Exception {
        write(lena, me, "one");
        write(lena, me, "two");
        write(me, mia, "hey mia");
        me.favourites.add(lena.PI);
        MyProfileActivity profile = logIn("me", "pw");
        MessagesActivity messages = openFromMenu(profile, 1, MessagesActivity.class);
        waitFor(() -> contact(messages, "lena") != null && contact(messages, "mia") != null);
        assertEquals(2, contact(messages, "lena").getCountMessages());
        assertEquals(0, contact(messages, "mia").getCountMessages());
        ListView listView = (ListView) messages.findViewById(R.id.act_messages_lv);
        int lenaRow = position(messages, "lena");
        assertEquals("2", ((TextView) list(messages, R.id.act_messages_lv).getView(lenaRow, null, listView)
                .findViewById(R.id.letters_count)).getText().toString());
        waitFor(() -> heart(messages, "lena") == R.drawable.favorite);
        assertEquals(R.drawable.not_favorite, heart(messages, "mia"));

        listView.performItemClick(list(messages, R.id.act_messages_lv).getView(lenaRow, null, listView), lenaRow, lenaRow);
        Intent chat = shadowOf(messages).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(lena.PI, chat.getStringExtra("profile_id"));
        assertEquals(0, contact(messages, "lena").getCountMessages());

        int miaRow = position(messages, "mia");
        list(messages, R.id.act_messages_lv).getView(miaRow, null, listView).findViewById(R.id.contact_avatar).performClick();
        Intent miaProfile = shadowOf(messages).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), miaProfile.getComponent().getClassName());
        assertEquals(mia.PI, miaProfile.getStringExtra("profile_id"));

        write(mia, me, "answer");
        push(mia.PI, "answer");
        waitFor(() -> contact(messages, "mia").getCountMessages() == 1);
        write(mia, me, "again");
        messages.sendBroadcast(new Intent(GCMIntentService.UPDATE_CONTACT_COUNTER_ACTION));
        messages.sendBroadcast(new Intent(GCMIntentService.UPDATE_CONTACT_COUNTER_ACTION));
        waitFor(() -> contact(messages, "mia").getCountMessages() >= 2);
        for (int k = 0; k < 30; k++) {
            settle();
            Thread.sleep(10);
        }
        assertEquals(2, contact(messages, "mia").getCountMessages());

        openChat(mia);
        messages.sendBroadcast(new Intent(GCMIntentService.UPDATE_CONTACT_COUNTER_ACTION));
        waitFor(() -> contact(messages, "mia").getCountMessages() == 0);
        assertEquals(R.drawable.favorite, heart(messages, "lena"));
    }

    private static String envelopeCount(Activity profile) {
        return ((TextView) profile.findViewById(R.id.letters_count)).getText().toString();
    }

    @Test
    public void envelopeCountsPeopleWhoWroteSinceTheirChatWasOpened() throws Exception {
        write(lena, me, "one");
        write(mia, me, "two");
        MyProfileActivity profile = logIn("me", "pw");
        waitFor(() -> "2".equals(envelopeCount(profile)));

        openChat(lena);
        write(lena, me, "three");
        profile.sendBroadcast(new Intent(GCMIntentService.UPDATE_COUNTER_ACTION));
        waitFor(() -> "1".equals(envelopeCount(profile)));

        profile.findViewById(R.id.envelope_layout).performClick();
        assertEquals(MessagesActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushMessagesGoToTheOpenChatOrToANotification() throws Exception {
        push(lena.PI, "while logged out");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        write(lena, me, "first");
        logIn("me", "pw");
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra(Constants.PROFILE_ID, lena.PI)).setup();
        ChatActivity chat = controller.get();
        waitFor(() -> list(chat, R.id.act_chat_list) != null && list(chat, R.id.act_chat_list).getCount() == 1);
        write(mia, me, "from mia");
        push(mia.PI, "from mia");
        waitFor(() -> "mia".equals(String.valueOf(chat.getSupportActionBar().getTitle())) && list(chat, R.id.act_chat_list).getCount() == 1
                && "from mia".equals(rowText(chat, 0, R.id.first_interlocutor_message)));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        controller.pause();
        push(lena.PI, "are you there?");
        Notification notification = shadowOf(notifications).getNotification(0);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(lena.PI, opens.getStringExtra(Constants.PROFILE_ID));

        controller.resume();
        waitFor(() -> "lena".equals(String.valueOf(chat.getSupportActionBar().getTitle()))
                && list(chat, R.id.act_chat_list).getCount() == 1 && "first".equals(rowText(chat, 0, R.id.first_interlocutor_message)));
    }

    @Test
    public void newPushRegistrationIsPassedOnToTheServerWithTheNextLogIn() throws Exception {
        Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "push-id-42");
        Robolectric.buildIntentService(GCMIntentService.class, registration).create().get().onHandleIntent(registration);
        assertEquals("push-id-42", Preferences.getPushId());
        assertTrue(GCMRegistrar.isRegisteredOnServer(RuntimeEnvironment.getApplication()));
        logIn("me", "pw");
        assertEquals("push-id-42", me.pushId);
    }
}
