/*
 * Compound form field that inflates profile_item into itself: an edit text, an okay image and a
 * progress bar. Only the two-argument constructor, the one used for XML inflation, builds the
 * children and applies the custom hint, visibility and input-type attributes. The other
 * constructors leave the child fields null, so calling any setter or getter on such an instance
 * throws NullPointerException. Callers reach the children through the getters to show a check
 * state next to the field.
 */
package com.raltatro.gui.components;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.raltatro.R;

public class ProfileItemView extends FrameLayout {

	private EditText editedField;	
	private ImageView okayImageView;
	private ProgressBar checkedStateProgress;
	private static final int TYPE_INPUT_PASSWORD = 1;
	private static final String TYPE_VISIBILITY_GONE = "gone";
	
	public ProfileItemView(Context context) {
		super(context);
	}

	public ProfileItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ProfileItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initUI();
		setAttrs(attrs);
	}
	
	public void initUI() {
	    // Casts the context to Activity, so this view must be created with an Activity context or
	    // it throws ClassCastException.
	    LayoutInflater layoutInflater = ((Activity) this.getContext()).getLayoutInflater();
		layoutInflater.inflate(R.layout.profile_item, this, true);
		editedField = (EditText) findViewById(R.id.profile_item_edit_field);
		okayImageView = (ImageView) findViewById(R.id.profile_item_but_ok);
		checkedStateProgress = (ProgressBar) findViewById(R.id.profile_item_checked_state);
	}

	private void setAttrs(AttributeSet attrs) {
		if (attrs != null) {
	        // Reads the styleable by index: 0 is the hint text, 1 the visibility keyword and 2 the
	        // input type, which defaults to 0. The array is recycled once the three values are
	        // applied.
	        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ProfileItemView, 0, 0);
	        setHintText(a.getString(0));
	        setVisibilityControls(a.getString(1));
	        setInputType(a.getInt(2, 0));
	        a.recycle();
		}
	}

	public void setHintText(String hintText) {
		editedField.setHint(hintText);
	}
	
	public String getHintText() {
		// Throws NullPointerException when no hint was set, because getHint() then returns null.
		return editedField.getHint().toString();
	}
	
	public void setVisibilityControls(String visibilityType) {
		// Only the exact string "gone" hides both controls; null or any other value leaves their
		// visibility as inflated.
		if (visibilityType != null && visibilityType.equals(TYPE_VISIBILITY_GONE)) {
			okayImageView.setVisibility(View.GONE);
			checkedStateProgress.setVisibility(View.GONE);
		}
	}
	
	public void setInputType(int type) {
		// Only the value 1 switches to masked password text; any other value keeps the input type
		// from the layout.
		if (type == TYPE_INPUT_PASSWORD) 
			editedField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}
	
	public String getText() {
		return editedField.getText().toString();
	}
	
	public void setText(String text) {
		editedField.setText(text);
	}
	
	public EditText getEditField() {
	    return editedField;
	}
	
	public ImageView getImageView() {
	    return okayImageView;
	}
	
	public ProgressBar getProgressBar() {
	    return checkedStateProgress;
	}
}
