/*
 * Sets up the sliding side menu: it builds the item list, binds it to the list view, turns taps
 * into actions and fills the profile header from stored Facebook data. A tapped item is handled by
 * the first rule that applies: it opens an activity through the listener, runs the item's
 * Runnable, opens a LINK url, or treats the url as a package name, launching that app or its store
 * page. The menu closes only after the first two kinds of tap, and list taps do nothing at all
 * when no listener was given.
 */
package com.veldavik.mobile.slidemenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.login.widget.ProfilePictureView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.SlideMenuAdapter;
import com.veldavik.mobile.utils.AppData;

import java.util.HashMap;
import java.util.List;

public class MenuHelper {
  private static final String GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=";
  private final List<SlideMenuItem> menuItemList;
  private final SlidingMenu menu;
  private Typeface font;
  private final SlideMenuInterface.OnSlideMenuItemClickListener callback;

  public MenuHelper(final SlidingMenu menu, final Context context, final Activity activity, final SlideMenuInterface.OnSlideMenuItemClickListener callback) {
    this.menu = menu;
    this.callback = callback;
    menuItemList = new PSlideMenuItems().createMenuItems();
    menu.setFadeEnabled(false);
    // With a behind scroll scale of 0, the menu underneath stays still while the content slides
    // over it.
    menu.setBehindScrollScale(0.0F);
    init(context, activity);
  }
  private void init(final Context context, final Activity activity) {
    final ListView listView = activity.findViewById(R.id.menu_listview);
    // The adapter receives the same list the tap handler indexes by position, so rows and items
    // must stay in the same order.
    listView.setAdapter(new SlideMenuAdapter(activity, menuItemList, font));
    listView.setOnItemClickListener((parent, view, position, id) -> {
      if (callback!=null) {
        SlideMenuItem item = menuItemList.get(position);
        if (item.activityToOpen != null) {
          callback.onSlideMenuItemClick(item);
          menu.toggle();
        } else if (item.callback != null) {
          item.callback.run();
          menu.toggle();
        } else {
          // The url defaults to an empty string, so a non-LINK item without a url, such as a
          // header, does nothing when tapped.
          if (item.menuType == MenuTypes.LINK) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.url)));
          } else if (!"".equals(item.url)) {
            // If package exist open app otherwise open app page
            if (isPackageExisted(item.url, context)) {
              new Intent(Intent.ACTION_MAIN);
              PackageManager manager = context.getPackageManager();
              // The stored url is used as a package name here, and the app's launch intent is
              // started.
              Intent launchIntent = manager.getLaunchIntentForPackage(item.url);
              launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
              context.startActivity(launchIntent);
            } else {
              context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_URL + item.url)));
            }
          }
        }
      }
    });
    ProfilePictureView profilePictureView = menu.findViewById(R.id.profile_picture);
    TextView profileNameView = menu.findViewById(R.id.profile_name);
    // The header is shown only when a Facebook id is stored. The name comes from FACEBOOK_NAME, or
    // else USER_FIRST_NAME, or otherwise keeps the layout's text.
    if (AppData.has("FACEBOOK_ID")) {
      profilePictureView.setProfileId(AppData.getString("FACEBOOK_ID"));
      if (AppData.has("FACEBOOK_NAME")) {
        profileNameView.setText(AppData.getString("FACEBOOK_NAME"));
      } else {
        if (AppData.has("USER_FIRST_NAME")) {
          profileNameView.setText(AppData.getString("USER_FIRST_NAME"));
        }
      }
      // Unlike list taps, tapping the picture or the name closes the menu even when no listener is
      // set.
      profilePictureView.setOnClickListener(v -> {
        if (this.callback != null) {
          this.callback.onFbInfoClick();
        }
        menu.toggle();
      });
      profileNameView.setOnClickListener(v -> {
        if (this.callback != null) {
          this.callback.onFbInfoClick();
        }
        menu.toggle();
      });
      profilePictureView.setVisibility(View.VISIBLE);
      profileNameView.setVisibility(View.VISIBLE);
    } else {
      profilePictureView.setVisibility(View.GONE);
      profileNameView.setVisibility(View.GONE);
    }
  }

  /**
   * Kinds of menu entry; of these, only LINK changes how a tap is handled here.
   */
  enum MenuTypes {
    HEADER, ITEM, LINK
  }

  // Check if package is installed or not
  private boolean isPackageExisted(String targetPackage, Context ctx) {
    // getPackageInfo throws NameNotFoundException when the package is not installed, and that
    // exception is the only signal used.
    PackageManager pm = ctx.getPackageManager();
    try {
      pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
    return true;
  }

  /**
   * A plain holder for one menu entry. Its url is either a web address or an app package name,
   * depending on menuType.
   */
  public static class SlideMenuItem {
    public int id;
    public String label;
    public Drawable icon;
    public String url = "";
    public PSlideMenuItems.ClickType clickType;
    public Class<?> activityToOpen;
    public Runnable callback;
    public int parentId;
    public boolean forceNavigation;
    public HashMap<String, Object> additionalParams = null;
    MenuTypes menuType;
  }
}
