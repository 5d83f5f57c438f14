/*
 * Receives push messages from Google Cloud Messaging, reports the device's registration id to the
 * app server, and routes each chat message. onMessage stores the context, the text and the sender
 * id in fields, and then selectAction, sendBroadcast and generateNotification read those fields,
 * so they must run after onMessage has set them. With a saved profile id, the sender's entry is
 * removed from StorageChat. A running chat screen then gets the message directly. Otherwise a
 * counter broadcast may go out and a notification that opens ChatActivity is posted.
 */
package com.raltatro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.raltatro.gui.activities.ChatActivity;
import com.raltatro.gui.components.chat.StorageChat;
import com.raltatro.util.AppUtil;
import com.raltatro.util.GCMServerUtilities;
import com.raltatro.util.L;
import com.raltatro.util.Preferences;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class GCMIntentService extends GCMBaseIntentService {

    /**
     * Actions for the three broadcasts, and each one carries the MESSAGE_TEXT and PROFILE_ID
     * extras set in sendBroadcast(String).
     */
    public static String MESSAGE_IS_RECEIVIED_ACTION = "com.raltatro.gcmintentservice.MESSAGE_IS_RECEIVIED_ACTION";
    public static String UPDATE_COUNTER_ACTION = "com.raltatro.gcmintentservice.UPDATE_COUNTER_ACTION";
    public static String UPDATE_CONTACT_COUNTER_ACTION = "com.raltatro.gcmintentservice.UPDATE_CONTACT_COUNTER_ACTION";
    
    /**
     * Per-message state that every onMessage call overwrites, shared with the private helpers
     * below.
     */
    private String message;
    private String fromPI;
    private Context context;

    /**
     * The base service takes the sender id from the string resources.
     */
    public GCMIntentService() {
        super(AppUtil.getStringRes(R.string.gcm_sender_id));
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        L.i("From GCM: device successfully registered, regId = " + registrationId);
        // notify the server about the new reg id
        GCMServerUtilities.register(context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        L.i("From GCM: device successfully unregistered");
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            // notify the server that the given reg id is no longer registered
            GCMServerUtilities.unregister(context, registrationId);
        } else {
            // ignore the callback
            L.w("isRegisteredOnServer == false. Ignoring unregister callback");
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
    	this.context = context;
    	// A missing text extra becomes an empty string, so the broadcast extra and the
    	// notification text are never null.
    	message = intent.getStringExtra("text");
    	if (message == null) {
    		message = "";
    	}
    	AppUtil.logIntent(intent);
    	// fromPI has no default, so a message without this extra is routed with a null PROFILE_ID.
    	fromPI = intent.getStringExtra("fromPI");

        selectAction();
    }
    
    private void selectAction() {
        // With no saved profile id the message is dropped, with no broadcast and no notification.
        if (!Preferences.getProfileId().isEmpty()) {
            // This runs before any broadcast or notification for the message.
            StorageChat.getInstance().remove(fromPI);

        	// When the chat screen is running it alone gets the message and no notification is
        	// posted. Otherwise at most one counter broadcast goes out, with the messages screen
        	// taking precedence over my profile, and a notification is always posted.
        	if (AppUtil.isChatActivityRunning) {
        		sendBroadcast(MESSAGE_IS_RECEIVIED_ACTION);
        	}
        	else {
        		if (AppUtil.isMessagesActivityRunning) {
					sendBroadcast(UPDATE_CONTACT_COUNTER_ACTION);
				}
        		else if (AppUtil.isMyProfileActivityRunning) {
					sendBroadcast(UPDATE_COUNTER_ACTION);
				}
				generateNotification();
			}
        }
    }
    
    /**
     * This overload builds the intent, and the Intent-taking sendBroadcast it calls is the
     * platform one.
     */
    private void sendBroadcast(String action) {
    	Intent intent = new Intent(action);
        intent.putExtra(Constants.MESSAGE_TEXT, message);
        intent.putExtra(Constants.PROFILE_ID, fromPI);
        sendBroadcast(intent);
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        L.i("From GCM: server deleted " + total + " pending messages!");
    }
    
    @Override
	public void onError(Context context, String errorId) {
		L.w("From GCM: error: " + errorId);
	}

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        L.w("From GCM: recoverable error: " + errorId);
        // The base class's return value decides whether the library retries.
        return super.onRecoverableError(context, errorId);
    }
    
    @SuppressWarnings("deprecation")
	private void generateNotification() {
        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the deprecated constructor and setLatestEventInfo, which is why the warning is
        // suppressed, and the ticker shows the message text.
        Notification notification = new Notification(icon, message, when);
        notification.defaults = Notification.DEFAULT_ALL;
        String title = context.getString(R.string.app_name);
        Intent notificationIntent = new Intent(context, ChatActivity.class);
        notificationIntent.putExtra(Constants.PROFILE_ID, fromPI);
        // CLEAR_TOP with SINGLE_TOP reuses a ChatActivity already on top through onNewIntent
        // instead of stacking another one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // the extras differ per sender, so the pending intent must carry the current ones
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(context, title, message, intent);
        // The notification is removed when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The fixed id 0 means each new message replaces the previous notification, so only the
        // latest sender's text is shown.
        notificationManager.notify(0, notification);
    }
}
