/*
 * Chat row for the FIRST_INTERLOCUTOR type. It supplies the first_interlocutor_row layout and its
 * icon and message view ids to AbstractInterlocutor, which does all the binding.
 */
package com.raltatro.gui.components.chat;

import android.content.Context;

import com.raltatro.R;
import com.raltatro.http.request.Profile;

public class InterlocutorRow extends AbstractInterlocutor {

    public InterlocutorRow(Context context, com.raltatro.http.response.Message message, Profile profile) {
        super(context, message, profile);
    }

    @Override
    protected int getRowType() {
        // The ordinal 0 is the view type an adapter sees, and it must differ from UserRow's value.
        return RowType.FIRST_INTERLOCUTOR.ordinal();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.first_interlocutor_row;
    }

    @Override
    protected int getViewIconId() {
        return R.id.first_interlocutor_icon;
    }

    @Override
    protected int getViewMessageId() {
        return R.id.first_interlocutor_message;
    }
}
