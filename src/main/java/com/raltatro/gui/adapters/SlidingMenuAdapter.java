/*
 * Backs the sliding side menu and handles its clicks. Each row shows the item's icon and its title
 * string resource. When an item marked active is tapped, the menu is toggled through the hosting
 * AbstractFragmentActivity. For any other item, openActivity maps the title resource to an
 * activity and starts it with FLAG_ACTIVITY_CLEAR_TOP. Active-item clicks cast the context, so the
 * context must be an AbstractFragmentActivity.
 */
package com.raltatro.gui.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatro.R;
import com.raltatro.gui.AbstractFragmentActivity;
import com.raltatro.gui.activities.CheckInActivity;
import com.raltatro.gui.activities.RaltaTroActivity;
import com.raltatro.gui.activities.MessagesActivity;
import com.raltatro.gui.activities.MoreActivity;
import com.raltatro.gui.activities.MyProfileActivity;
import com.raltatro.gui.components.SlidingMenuItem;
import com.raltatro.util.AppUtil;
import com.raltatro.util.L;

import java.util.ArrayList;
import java.util.List;

public class SlidingMenuAdapter extends ArrayAdapter<SlidingMenuItem> implements AdapterView.OnItemClickListener {

  /**
   * The constructor replaces this with the list it passes to super, so the overrides and the base
   * ArrayAdapter read the same items.
   */
  private List<SlidingMenuItem> menuItems = new ArrayList<SlidingMenuItem>();

  private final LayoutInflater inflater;

  private final Context context;

  public SlidingMenuAdapter(Context context, int textViewResourceId,
      List<SlidingMenuItem> menuItems) {
    super(context, textViewResourceId, menuItems);
    this.menuItems = menuItems;
    this.context = context;
    inflater = LayoutInflater.from(context);
  }

  @Override
  public int getCount() {
    return menuItems.size();
  }

  @Override
  public SlidingMenuItem getItem(int position) {
    return menuItems.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    ViewHolder viewHolder;
    if (view == null) {
      viewHolder = new ViewHolder();
      view = inflater.inflate(R.layout.sl_menu_item, parent, false);

      viewHolder.icon = (ImageView) view.findViewById(R.id.sl_menu_item_icon_iv);
      viewHolder.title = (TextView) view.findViewById(R.id.sl_menu_item_title_tv);
      view.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) view.getTag();
    }

    final SlidingMenuItem menuItem = menuItems.get(position);

    // Item icons and titles are resource ids, and AppUtil resolves the title text only for
    // logging.
    viewHolder.icon.setImageResource(menuItem.getIconId());
    viewHolder.title.setText(menuItem.getTitle());

    return view;
  }

  private static class ViewHolder {
    public TextView title;
    public ImageView icon;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    L.d("Clicked on item " + AppUtil.getStringRes(menuItems.get(position).getTitle())
        + " on position " + position);
    // Marks the tapped row as selected before switching or navigating.
    view.setSelected(true);
    int menuTitle = menuItems.get(position).getTitle();
    // An active item only toggles the menu instead of starting an activity.
    if (menuItems.get(position).isActive()) {
      ((AbstractFragmentActivity) context).switchSlidingMenu();
    } else {
      openActivity(menuTitle);
    }
  }

  /**
   * The argument is a title string resource id, not a list position; a title with no case starts
   * nothing.
   */
  private void openActivity(int position) {
    Intent intent = null;
    switch (position) {
      case R.string.sl_menu_profile:
        intent = new Intent(context, MyProfileActivity.class);
        break;
      case R.string.sl_menu_messages:
        intent = new Intent(context, MessagesActivity.class);
        break;
      case R.string.sl_menu_check_in:
        intent = new Intent(context, CheckInActivity.class);
        break;
      case R.string.sl_menu_raltatro:
        intent = new Intent(context, RaltaTroActivity.class);
        break;
      case R.string.sl_menu_help:
        intent = new Intent(context, MoreActivity.class);
        break;
      default:
        break;
    }
    if (intent != null) {
      // If the target activity is already in the task, the activities above it are finished rather
      // than a second copy being stacked.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      context.startActivity(intent);
    }
  }
}
