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

/**
 * Action bar envelope item that shows the count of new unwatched contacts and opens
 * MessagesActivity when tapped.
 */
public class EnvelopeActionProvider extends ActionProvider implements View.OnClickListener{

	private LinearLayout envelopeLayout;
	private Context context;
	private int countNewUnwatchedContacts;
	private StateListDrawable states;
	private StateListDrawable states2;
	
	public EnvelopeActionProvider(Context context, int countNewUnwatchedContacts) {
		super(context);
		this.context=context;
		this.countNewUnwatchedContacts=countNewUnwatchedContacts;
		states = new StateListDrawable();
		states2 = new StateListDrawable();
		// Each list has an entry only for the not-pressed state. states (env_sel2) is used when
		// the count is above zero, and states2 (env_sel) otherwise.
		states.addState(new int[] {-android.R.attr.state_pressed}, context.getResources().getDrawable(R.drawable.env_sel2));
		states2.addState(new int[] {-android.R.attr.state_pressed}, context.getResources().getDrawable(R.drawable.env_sel));
	}

	@Override
	public View onCreateActionView() {
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		// Inflated with a null root, so layout params from the root of the envelope layout are not
		// applied.
		View view = layoutInflater.inflate(R.layout.envelope, null);
		envelopeLayout = (LinearLayout) view.findViewById(R.id.envelope_layout);
		// When the count is zero or negative, letters_count keeps the text the layout gives it.
		if(countNewUnwatchedContacts>0){
			envelopeLayout.setBackgroundDrawable(states);
			TextView lettersCount = (TextView) view.findViewById(R.id.letters_count);
			lettersCount.setText(String.valueOf(countNewUnwatchedContacts)); 
		}
		else{ envelopeLayout.setBackgroundDrawable(states2);}
		
		// Taps are handled by onClick on the layout. onPerformDefaultAction only returns true and
		// starts nothing.
		envelopeLayout.setOnClickListener(this);
		return view;
	}

	@Override
	public boolean onPerformDefaultAction() {
		return true;
	}

	@Override
	public void onClick(View v) {		
		Intent intent = new Intent(context, MessagesActivity.class);
		context.startActivity(intent);
	}
}
