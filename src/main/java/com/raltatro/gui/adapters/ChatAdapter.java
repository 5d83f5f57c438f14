/*
 * Turns a conversation's messages into chat rows. Each row is either a UserRow for the device user
 * or an InterlocutorRow for the other person, and each row builds its own view. The device user's
 * profile carries only the pictures saved in Preferences. The direction of a message is decided by
 * whether its receiver is the other person's profile ID.
 */
package com.raltatro.gui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.raltatro.gui.components.chat.AbstractInterlocutor;
import com.raltatro.gui.components.chat.InterlocutorRow;
import com.raltatro.gui.components.chat.Row;
import com.raltatro.gui.components.chat.RowType;
import com.raltatro.gui.components.chat.UserRow;
import com.raltatro.http.request.Profile;
import com.raltatro.http.response.Message;
import com.raltatro.util.Preferences;

import java.util.ArrayList;
import java.util.List;

public class ChatAdapter extends BaseAdapter {

	private final Context context;
	private List<Row> rows;
	private AbstractInterlocutor interlocutor;
	private Profile profile;
	private Profile myProfile;

	public ChatAdapter(Context context, List<Message> messages, Profile profile) {
		this.context = context;
		this.profile = profile;
		// Only the pictures are set on this profile; UserRow receives it for the user's own
		// avatar.
		myProfile = new Profile();
		myProfile.setPictures(Preferences.getArrayPictures());
		apportionMessages(messages);
		
	}

	private void apportionMessages(List<Message> messages) {
		rows = new ArrayList<Row>();
		for (Message message : messages) {
			// A message whose receiver is the other person was sent by the device user, so it
			// becomes a UserRow; every other message becomes an InterlocutorRow.
			if (profile.getProfileID().equals(message.getReceiverPI())) {
				// The cast requires getPictures to return an ArrayList. The profile's own list is
				// changed in place.
				checkAvatarsIfEmpty((ArrayList<String>) myProfile.getPictures());
				interlocutor = new UserRow(context, message, myProfile);
			} else{
				checkAvatarsIfEmpty((ArrayList<String>) profile.getPictures());
				interlocutor = new InterlocutorRow(context, message, profile);
			}
			
			rows.add(interlocutor);
			
		}
	}

	/**
	 * Rebuilds every row from scratch but does not call notifyDataSetChanged.
	 */
	public void updateChat(List<Message> messages, Profile profile) {
		this.profile = profile;
		apportionMessages(messages);
	}

	private void checkAvatarsIfEmpty(ArrayList<String> avatars) {
		if (avatars.isEmpty()) {
			// After the first call the list is no longer empty, so the empty-string entry is added
			// at most once.
			avatars.add("");
		}
	}
	
	public void addMessage(String message) {
		// Appends the text as the user's own row locally; nothing is sent from here.
		rows.add(new UserRow(context, new Message(message), myProfile));
		notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount() {
		// One view type per RowType constant, so each row's getViewType must fall in
		// 0..values().length-1 for view recycling to work.
		return RowType.values().length;
	}
	
	@Override
	public int getItemViewType(int position) {
		return rows.get(position).getViewType();
	}
	
	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The recycled view is handed to the row, which decides whether it can reuse it.
		return rows.get(position).getView(convertView);
	}

	
}
