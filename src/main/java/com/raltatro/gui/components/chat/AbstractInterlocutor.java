/*
 * Shared base for chat rows that binds one server message and its sender's profile into a reusable
 * list row. getView inflates the subclass layout only when no convertView is given and caches the
 * icon and message views in a ViewHolder tag. It then sets the text, loads the avatar through
 * AQuery from its file cache or the resize endpoint, and sets a click handler that opens a profile
 * screen. Subclasses supply only the row type and the layout and view ids, and those ids must
 * exist in the layout or findViewById returns null.
 */
package com.raltatro.gui.components.chat;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.raltatro.R;
import com.raltatro.gui.activities.MyProfileActivity;
import com.raltatro.gui.activities.ProfileActivity;
import com.raltatro.http.UrlHandler;
import com.raltatro.http.request.Profile;
import com.raltatro.photoload.ImageGalleryLoader;

import java.io.File;
import java.util.ArrayList;

public abstract class AbstractInterlocutor implements Row {

    protected final com.raltatro.http.response.Message message;
    private final LayoutInflater inflater;
    /**
     * Reassigned on every getView call, so it always points at the holder of the view this row
     * bound most recently.
     */
    private ViewHolder holder;
    private Context context;
    private Profile profile;
    private AQuery aQuery;
    private String imageUrl;
    public ImageGalleryLoader imageLoader;

    public AbstractInterlocutor(Context context, com.raltatro.http.response.Message message, Profile profile) {
        this.message = message;
        this.context = context;
        this.profile = profile;
        inflater = LayoutInflater.from(context);
        aQuery = new AQuery(context);
        imageLoader = new ImageGalleryLoader(context);
    }

    @Override
    public int getViewType() {
        return getRowType();
    }

    @Override
    public View getView(View convertView) {
        // A recycled view is reused as is, so the adapter must pass back only views created for
        // the same view type.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(getLayoutId(), null);
            holder.userIcon = (ImageView)convertView.findViewById(getViewIconId());
            holder.message = (TextView)convertView.findViewById(getViewMessageId());
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        setMessageText(message.getText());
        if (!profile.getPictures().isEmpty()) {
            // The cast requires getPictures to return an ArrayList or it throws
            // ClassCastException. A list of only empty strings yields "" and falls through to the
            // placeholder.
            imageUrl = getNotEmptyPicture((ArrayList<String>) profile.getPictures());
            if (!imageUrl.isEmpty()) {
                // Example: an imageUrl of "p/1.jpg" becomes BASE_URL +
                // "/images/resize/?src=p/1.jpg&w=100", a 100-pixel-wide resize. The same string
                // also serves as the cache key.
                String url = UrlHandler.BASE_URL + "/images/resize/?src=" + imageUrl + "&w=" + 100;
                File imageFile = aQuery.getCachedFile(url);
                // A cached file is shown directly; otherwise AQuery downloads the image with
                // memory and file caching turned on.
                if (imageFile == null) {
                    aQuery.id(holder.userIcon).image(url, true, true, 0, 0, null, 0);                  
                } else {
                    aQuery.id(holder.userIcon).image(imageFile, 0);
                }
            } else {
                holder.userIcon.setImageResource(R.drawable.no_photo_details);
            }       
        } else {
            holder.userIcon.setImageResource(R.drawable.no_photo_details);
        }    
        // A new listener is set on every bind, so a recycled icon opens this row's profile rather
        // than the previous row's.
        holder.userIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent;
                // A null user name opens MyProfileActivity with no extras; any other profile opens
                // ProfileActivity with each field passed as an extra.
                if (profile.getUserName() == null) {
                    intent = new Intent(context, MyProfileActivity.class);                   
                } else {
                    intent = new Intent(context, ProfileActivity.class);
                    intent.putExtra("profile_id", profile.getProfileID());
                    intent.putExtra("profile_name", profile.getUserName());
                    intent.putExtra("profile_email", profile.getEmail());
                    intent.putExtra("profile_birthday", profile.getBirthday());
                    intent.putExtra("profile_ethnicity", profile.getEthnicity());
                    intent.putExtra("profile_location", profile.getLocation());
                    intent.putExtra("profile_city", profile.getCity());
                    intent.putExtra("profile_looking", profile.getLooking());
                    intent.putExtra("profile_about", profile.getAbout());
                    intent.putExtra("profile_distance", profile.getDistance());
                    intent.putExtra("profile_visit", profile.getLastVisit());
                    intent.putStringArrayListExtra("profile_avatars_", (ArrayList<String>)profile.getPictures());   
                    intent.putExtra("myfav", profile.isFavorite());                
                }
                context.startActivity(intent);
            }
        }); 
        
        return convertView;
    }
    
    private void setMessageText(String text) {
        holder.message.setText(text);
    }
    
    /**
     * Returns the first non-empty entry, or "" when none exists. For example, ["", "b.jpg"] gives
     * "b.jpg".
     */
    private String getNotEmptyPicture(ArrayList<String> thisAvatars) {
        for (int i = 0; i < thisAvatars.size(); i++) {
            if(!thisAvatars.get(i).isEmpty()) {
                return thisAvatars.get(i);
            }
        }
        return "";
    }
    
    /**
     * Each row kind must return its own value; both subclasses return a RowType ordinal.
     */
    protected abstract int getRowType();

    protected abstract int getLayoutId();

    protected abstract int getViewIconId();

    protected abstract int getViewMessageId();

    private static class ViewHolder {
        ImageView userIcon;
        TextView message;
    }
}
