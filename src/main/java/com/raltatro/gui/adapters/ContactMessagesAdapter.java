/*
 * Binds message contacts to list rows showing avatar, name, last visit converted from UTC to local
 * time, a favorite heart image, an envelope with the unread count, and distance. Avatars are
 * loaded through AQuery from a server resize URL, and a cached file is used when one exists.
 * Tapping an avatar opens the profile through the base class listener. openChat and
 * changeContactStateAfterClick are called from outside to start a chat and to clear a contact's
 * unread count.
 */
package com.raltatro.gui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.raltatro.R;
import com.raltatro.gui.activities.ChatActivity;
import com.raltatro.helpers.DistanceFormatter;
import com.raltatro.http.UrlHandler;
import com.raltatro.http.request.Profile;
import com.raltatro.photoload.ImageGalleryLoader;
import com.raltatro.util.ContactsDataStorage;
import com.raltatro.util.L;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ContactMessagesAdapter extends BaseContactAdapter {
	

	private static final String TAG = ContactMessagesAdapter.class.getSimpleName();
	public static final boolean ACTION_IS_ACTIVED = true;
	public static final boolean ACTION_IS_NOT_ACTIVED =  false;
	public boolean thisIsTheFirstTime = true;
	public static final int  MESSAGE_IGNORED = -1;
	
	private String imageUrl;
	public ImageGalleryLoader imageLoader;
	private AQuery aQuery;

	
	public ContactMessagesAdapter(Context context, List<Profile> contacts) {
		super(context, contacts);
		aQuery = new AQuery(context);
		imageLoader = new ImageGalleryLoader(context);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A newly inflated row stores its holder as the tag, so recycled rows skip the
		// findViewById calls.
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.lv_item_contact, parent, false);
			initUI(view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// The base avatar listener reads this position tag. No heart listener is attached in this
		// class, so the heart is display only.
		holder.avatar.setTag(position);
		holder.avatar.setOnClickListener(avatarClickListener);
		Profile contact = getContact(position);
		// An empty result means the contact has no usable picture.
		imageUrl = getNotEmptyPicture(contact.getPictures());
		if( !imageUrl.isEmpty() ) {
			// For a picture "a.jpg" this builds BASE_URL + "/images/resize/?src=a.jpg&w=100", a
			// 100-pixel-wide version. The value is inserted without URL encoding.
			String cache_url = UrlHandler.BASE_URL + "/images/resize/?src=" + imageUrl + "&w="+100;
			// A null result means the file is not cached, so the image is fetched with memory and
			// file caching both enabled.
			File cached = aQuery.getCachedFile(cache_url);
			if (cached == null) {
				aQuery.id(holder.avatar).image(cache_url, true,
						true, 0, 0, null, 0);
			} else {
				aQuery.id(holder.avatar).image(cached, 0);
			}
		} else {
			holder.avatar.setImageResource(R.drawable.no_photo_details);
		}
		holder.contactName.setText(contact.getUserName());
		
		// time when the user was last online
		String lastVisit = context.getResources().getString(R.string.act_profile_last_visit);
		// The string resource's placeholder receives the converted time, or an empty string if
		// parsing failed.
		String formattedlastVisit = String.format(lastVisit, convertTime(contact.getLastVisit()));
		holder.lastVisit.setText(formattedlastVisit);
		holder.heartImageView.setImageResource(getHeartDrawable(contact));
		changeEnvelopeStateHere(contact);
		holder.distance.setText(DistanceFormatter.formatDistance(contact.getDistance()));
		return view;
	}
	
	
	/**
	 * Parses the time as UTC and prints it with the same pattern in the device's default zone. For
	 * example, 10:00:00 UTC shows as 12:00:00 on a device at UTC+2. Input that does not match
	 * yyyy-MM-dd HH:mm:ss shows as an empty time.
	 */
	private String convertTime( String from ) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date testDate = null;
		try {
			testDate = sdf.parse(from);
		} catch (ParseException e) {
			L.e(e);
		}
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String newFormat = testDate == null ? "" : formatter.format(testDate);
		return newFormat;
	}
	
	public void showProfileInfo( Profile contact ) {
		openProfile(contact);
	}

	// get count messages and set back image  
	private void changeEnvelopeStateHere(Profile contact) {
		// A positive count shows the number over the messages_02 background. Zero or a negative
		// count blanks the text and uses messages_01.
		if (contact.getCountMessages() > 0) {
			holder.lettersCount.setText("" + contact.getCountMessages());	
			holder.envelopeLayoutRoot.setBackgroundResource(R.drawable.messages_02);
		} else {
			holder.lettersCount.setText("");
			holder.envelopeLayoutRoot.setBackgroundResource(R.drawable.messages_01);
		}
	}
	// after a click on the envelope, reset the contact's unread messages
	public void changeContactStateAfterClick(Profile contact) {
		// Matches by profile ID rather than object identity, so every entry with that ID is reset
		// to zero.
		for (int i = 0; i< contacts.size();i++){
			if(contact.getProfileID().equals(contacts.get(i).getProfileID())){ 
				contacts.get(i).setCountMessages(0); }
		}
		// This changes the last bound row, which may not be the clicked contact's row; the redraw
		// below repaints every row from the counts.
		holder.lettersCount.setText("");
		holder.envelopeLayoutRoot.setBackgroundResource(R.drawable.messages_01);
		
		// The shared storage receives the same list object the adapter holds.
		ContactsDataStorage.getInstance().setContacts(contacts);
		updateContacts(contacts);
		notifyDataSetChanged();
	}
	

	public void openChat(Profile contact) {
		Intent intent = new Intent(context, ChatActivity.class);
		intent.putExtra("profile_id", contact.getProfileID());
		intent.putExtra("profile_name", contact.getUserName());
		intent.putExtra("profile_favorite", contact.isFavorite());
		// The cast requires getPictures to return an ArrayList.
		intent.putStringArrayListExtra("profile_avatars_", (ArrayList<String>)contact.getPictures());
		context.startActivity(intent);
		
		((Activity) context).overridePendingTransition(
				R.anim.slide_in_up, R.anim.slide_out_up);
	}


	/**
	 * Only the fields this layout has are looked up; the other ViewHolder fields stay null.
	 */
	private void initUI(View view) {
		holder.avatar = (ImageView) view.findViewById(R.id.contact_avatar);
		holder.contactName = (TextView) view.findViewById(R.id.contact_user_name);
		holder.lastVisit = (TextView) view.findViewById(R.id.contact_last_activity);
		holder.heartImageView = (ImageView) view.findViewById(R.id.contact_heart);
		
		holder.envelopeLayoutRoot = (RelativeLayout) view.findViewById(R.id.envelope_component);
		holder.lettersCount = (TextView) view.findViewById(R.id.letters_count);
		
		holder.distance = (TextView) view.findViewById(R.id.contact_distance);
			
	}

	/**
	 * Returns the first non-empty entry. For example, ["", "b.jpg"] gives "b.jpg", and an empty
	 * list or all-empty entries give "".
	 */
	private String getNotEmptyPicture(List<String> thisAvatars) {
		String picture = "";
		for( int i=0; i<thisAvatars.size(); i++ ) {
			if( !thisAvatars.get(i).isEmpty() ) {
				picture = thisAvatars.get(i);
				break;
			}
		}
		return picture;
	}
}
