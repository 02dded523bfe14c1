package com.veldavik.mobile.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.slidemenu.MenuHelper;

import java.util.List;

/**
 * Adapter for the slide menu, mixing normal rows with icons and section headers whose labels start
 * with "SECTION".
 */
public class SlideMenuAdapter extends BaseAdapter {

  /**
   * Use 2 types of views.
   */
  private static final int VIEWS_COUNT = 2;

  /**
   * Normal menu item
   */
  private static final int TYPE_ROW = 0;

  /**
   * Section "header" row view.
   */
  private static final int TYPE_SECTION = 1;

  /**
   * Section title identification token
   */
  private static final String SECTION = "SECTION";

  private final Activity act;
  private final List<MenuHelper.SlideMenuItem> items;
  private final Typeface itemFont;

  /**
   * Constructor
   *
   * @param act
   *          the calling activity
   * @param items
   *          the slide menu items
   * @param itemFont
   *          the font used for the slide menu items
   */
  public SlideMenuAdapter(final Activity act,
                          final List<MenuHelper.SlideMenuItem> items,
                          final Typeface itemFont) {
    this.act = act;
    this.items = items;
    this.itemFont = itemFont;
  }

  @Override
  public int getViewTypeCount() {
    // Must match the number of distinct values getItemViewType returns, TYPE_ROW and TYPE_SECTION,
    // or the list may recycle a row of the wrong type.
    return SlideMenuAdapter.VIEWS_COUNT;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(final int row) {
    // Items and ids are not exposed; rows are built straight from the list in getView.
    return null;
  }

  @Override
  public long getItemId(final int row) {
    return 0;
  }

  @Override
  public int getItemViewType(final int position) {
    // Group rows contain the group label text and no icon
    return items.get(position).label.startsWith(SECTION) ? TYPE_SECTION
        : TYPE_ROW;
  }

  class MenuItemHolder {
    public TextView label;
    public ImageView icon;
  }

  @Override
  public View getView(final int position, final View convertView,
                      final ViewGroup parent) {
    //MenuItemHolder that references all the views.
    MenuItemHolder holder;

    LayoutInflater inflater = act.getLayoutInflater();
    final MenuHelper.SlideMenuItem menuItem = items.get(position);
    final int type = getItemViewType(position);

    View row = convertView;
    // Row label; truncate row labels beginning with "SECTION"
    String label = menuItem.label;
    if (label.startsWith(SECTION)) {
      // Keeps the text after the first dash, so "SECTION-Account" shows "Account"; a section label
      // with no dash throws ArrayIndexOutOfBoundsException.
      label = label.split("-")[1];
    }

    if (row == null) {
      holder = new MenuItemHolder();
      switch (type) {
      // Normal menu item
      case TYPE_ROW:
        row = inflater.inflate(R.layout.menu_list_item, null);
        holder.label = row.findViewById(R.id.menu_label);
        holder.icon = row.findViewById(R.id.menu_icon);
        break;
      // menu section title
      case TYPE_SECTION:
        row = inflater.inflate(R.layout.menu_section_item, null);
        // The section layout's root is the TextView itself, so it serves as the label and the
        // holder has no icon.
        holder.label = (TextView) row;
        break;
      }
      // null/default check for specified font
      if (itemFont != null) {
        holder.label.setTypeface(itemFont);
      }
      if (null != row) {
        row.setTag(holder);
        // Gives each new row an id offset from menu_start_id by its position; a recycled row keeps
        // the id set when it was first built.
        row.setId(position + R.id.menu_start_id);
      }
    } else {
      holder = (MenuItemHolder) row.getTag();
    }

    holder.label.setText(label);
    // Only normal rows have an icon; section holders leave it null.
    if (type == TYPE_ROW) {
      holder.icon.setImageDrawable(menuItem.icon);
    }
    return row;
  }
}
