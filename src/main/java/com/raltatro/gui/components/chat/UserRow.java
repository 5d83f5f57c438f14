/*
 * Chat row for the SECOND_INTERLOCUTOR type. It points AbstractInterlocutor at the
 * second_interlocutor_row layout and its icon and message ids, while binding and the avatar click
 * come from the base class.
 */
package com.raltatro.gui.components.chat;

import android.content.Context;

import com.raltatro.R;
import com.raltatro.http.request.Profile;

public class UserRow extends AbstractInterlocutor {

    public UserRow(Context context, com.raltatro.http.response.Message message, Profile profile) {
        super(context, message, profile);
    }

    @Override
    protected int getRowType() {
        // The ordinal 1 differs from InterlocutorRow's 0, so an adapter keeps views of the two
        // layouts apart when recycling.
        return RowType.SECOND_INTERLOCUTOR.ordinal();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.second_interlocutor_row;
    }

    @Override
    protected int getViewIconId() {
        return R.id.second_interlocutor_icon;
    }

    @Override
    protected int getViewMessageId() {
        return R.id.second_interlocutor_message;
    }
}
