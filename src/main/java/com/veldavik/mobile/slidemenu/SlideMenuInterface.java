package com.veldavik.mobile.slidemenu;

/**
 * All of the interfaces used by the side menu
 *
 */

public interface SlideMenuInterface {
    // Define simple click interface here
    interface OnSlideMenuItemClickListener {
        /**
         * Called for any menu entry the user taps.
         */
        void onSlideMenuItemClick(MenuHelper.SlideMenuItem item);
        /**
         * Called separately for the Facebook info row, which is not built as a SlideMenuItem.
         */
        void onFbInfoClick();
    }
}
