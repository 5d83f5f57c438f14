/*
 * Action bar item that shows an envelope whose background and number reflect a count of new
 * unwatched contacts, and opens MessagesActivity when tapped. The constructor copies the count and
 * prepares two state-list backgrounds. onCreateActionView inflates the envelope layout, picks one
 * background by the count and makes this provider the layout's click listener. Because the count
 * is copied once, showing a changed count needs a new provider instance.
 */
package com.raltatro.gui.components;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionProvider;
import com.raltatro.R;
import com.raltatro.gui.activities.MessagesActivity;

public class EnvelopeActionProvider extends ActionProvider implements View.OnClickListener{

	private LinearLayout envelopeLayout;
	private Context context;
	/**
	 * Only read in onCreateActionView; zero or a negative value leaves the count text as inflated
	 * and uses the plain envelope.
	 */
	private int countNewUnwatchedContacts;
	private StateListDrawable newMessagesStates;
	private StateListDrawable noNewMessagesStates;
	
	public EnvelopeActionProvider(Context context, int countNewUnwatchedContacts) {
		super(context);
		this.context=context;
		this.countNewUnwatchedContacts=countNewUnwatchedContacts;
		newMessagesStates = new StateListDrawable();
		noNewMessagesStates = new StateListDrawable();
		// Each list has an entry only for the not-pressed state. newMessagesStates (env_sel2) is
		// used when the count is above zero, and noNewMessagesStates (env_sel) otherwise.
		newMessagesStates.addState(new int[] {-android.R.attr.state_pressed}, context.getResources().getDrawable(R.drawable.env_sel2));
		noNewMessagesStates.addState(new int[] {-android.R.attr.state_pressed}, context.getResources().getDrawable(R.drawable.env_sel));
	}

	@Override
	public View onCreateActionView() {
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View view = layoutInflater.inflate(R.layout.envelope, null);
		envelopeLayout = (LinearLayout) view.findViewById(R.id.envelope_layout);
		// For example, a count of 3 selects newMessagesStates and writes "3" into letters_count.
		if(countNewUnwatchedContacts>0){
			envelopeLayout.setBackgroundDrawable(newMessagesStates);
			TextView lettersCount = (TextView) view.findViewById(R.id.letters_count);
			lettersCount.setText(String.valueOf(countNewUnwatchedContacts)); 
		}
		else{ envelopeLayout.setBackgroundDrawable(noNewMessagesStates);}
		
		// Taps land on the layout, so navigation runs through onClick below rather than through
		// the menu item's default action.
		envelopeLayout.setOnClickListener(this);
		return view;
	}

	@Override
	public boolean onPerformDefaultAction() {
		// Reports the default action as handled without doing anything, leaving the envelope's
		// click listener as the only path that opens the activity.
		return true;
	}

	@Override
	public void onClick(View v) {		
		Intent intent = new Intent(context, MessagesActivity.class);
		context.startActivity(intent);
	}
}
