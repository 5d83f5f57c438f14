/*
 * Marks empty TextViews with an error, stopping at the first empty one; isEmptyFields then reports
 * whether validateFields found an empty field.
 */
package com.raltatro.helpers;

import android.widget.TextView;

import com.raltatro.R;
import com.raltatro.util.AppUtil;

import java.util.List;

public class ValidatorFields {
	
    private static final boolean FIELD_IS_NOT_EMPTY = false;
    private static final boolean FIELD_IS_EMPTY = true;

	private List<TextView> validatedViews;
	/**
	 * False until validateFields runs; an empty list leaves it unchanged.
	 */
	private boolean fieldState;
	
	public ValidatorFields (List<TextView> validatedViews){
		this.validatedViews = validatedViews;
	}
	
	public void validateFields (){
		for (TextView validatedText : validatedViews) {
        	if (validatedText.getText().length() == 0){
    			validatedText.setError(AppUtil.getStringRes(R.string.error_empty_field));
    			fieldState = FIELD_IS_EMPTY;
    			// Views after the first empty one are not checked and keep their previous error
    			// state.
    			return;
    		} else {
    			validatedText.setError(null);
    			fieldState = FIELD_IS_NOT_EMPTY;
			}
		}
	}
	
	public boolean isEmptyFields (){
		return fieldState;
	}

}
