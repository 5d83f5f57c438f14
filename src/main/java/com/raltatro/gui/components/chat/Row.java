/*
 * Contract for a chat list row: an integer view type and a view that is built new or rebound from
 * an adapter's convertView.
 */
package com.raltatro.gui.components.chat;

import android.view.View;

public interface Row {

    public int getViewType();     

    public View getView(View convertView);
}
