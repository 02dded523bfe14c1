/*
 * Supplies the ordered mapping from menu sections to their items, which PSlideMenuItems turns into
 * menu entries. getSideMenuItemsAndSections uses the operator's whitelabel_sidemenu_configuration
 * JSON when it has content and falls back to a built-in default order otherwise.
 * mapStringToMenuMap does the parsing.
 */
package com.veldavik.mobile.slidemenu;

import com.google.gson.Gson;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SlideMenuUtils {

    /**
     * Default order; LinkedHashMap keeps sections in insertion order, and that becomes the menu
     * order. Links and TransitLink list no items because their section builders add their own
     * entries.
     */
    private static LinkedHashMap<MenuSection, MenuItem[]> defaultMenuItemOrder =
            new LinkedHashMap<MenuSection, MenuItem[]>() {{
                put(MenuSection.Parking, new MenuItem[]{
                        MenuItem.Zone,
                        MenuItem.SessionView,
                        MenuItem.InfoMap,
                        MenuItem.ParkerHistory,
                        MenuItem.CitationPayment,
                });

                put(MenuSection.Settings, new MenuItem[]{
                        MenuItem.ProfilePreview,
                        MenuItem.PaymentInfo,
                        MenuItem.Options,
                        MenuItem.ZoneCash,
                        MenuItem.VehicleManagement,
                });

                put(MenuSection.Links, new MenuItem[]{});
                put(MenuSection.TransitLink, new MenuItem[]{});

                put(MenuSection.Help, new MenuItem[]{
                        MenuItem.Help,
                        MenuItem.BugReport,
                        MenuItem.FAQ,
                        MenuItem.Terms,
                        MenuItem.PrivacyView,
                        MenuItem.Logout
                });
            }};



    public static LinkedHashMap<MenuSection, MenuItem[]> getSideMenuItemsAndSections() {
        String sideMenuConfig = Whitelabel.getOperatorSettings().getString("whitelabel_sidemenu_configuration");
        LinkedHashMap<MenuSection, MenuItem[]> menuItemsMap = null;

        // A blank, "[]" or "{}" value skips parsing. A parse that yields no sections, for example
        // {"Order":[]}, also falls back. The fallback returns the shared static map itself.
        if (!("".equals(sideMenuConfig)) && !("[]".equals(sideMenuConfig)) && !("{}".equals(sideMenuConfig))) {
            menuItemsMap = mapStringToMenuMap(sideMenuConfig);

            if (menuItemsMap.size() <= 0) {
                menuItemsMap = defaultMenuItemOrder;
            }
        }
        else {
            menuItemsMap = defaultMenuItemOrder;
        }

        return menuItemsMap;
    }

    /**
     * Maps the configuration string to a usable LinkedHashMap so that it can be read in and built the menu. This
     * LinkedHashMap preserves insertion order so we can place them in when they are read in.
     */
    @SuppressWarnings("unchecked")
    public static LinkedHashMap<MenuSection, MenuItem[]> mapStringToMenuMap(String jsonConfig) {
        LinkedHashMap<MenuSection, MenuItem[]> menuMap = new LinkedHashMap<>();
        Gson gson = new Gson();

        // Gson fills a raw LinkedHashMap, so JSON arrays become lists of strings. For example,
        // {"Order":["Help","Parking"],"Help":["FAQ"],"Parking":["Zone"]} yields Help→[FAQ]
        // followed by Parking→[Zone]; keys not named in Order are ignored.
        LinkedHashMap<String, ArrayList<String>> map = gson.fromJson(jsonConfig, LinkedHashMap.class);
        // A configuration with no Order key, or naming a section in Order that has no key of its
        // own, leads to a NullPointerException in the loops below instead of a fallback.
        List<String> menuOrder = map.get("Order");

        for (String menuSection : menuOrder) {
            List<String> items = map.get(menuSection);
            List<MenuItem> menuItems = new ArrayList<>();

            for (String item : items) {
                // valueOf needs exact enum names and throws IllegalArgumentException on any
                // unknown item name, as MenuSection.valueOf below does for sections.
                menuItems.add(MenuItem.valueOf(item));
            }

            MenuItem[] itemsArr = menuItems.toArray(new MenuItem[menuItems.size()]);
            menuMap.put(MenuSection.valueOf(menuSection), itemsArr);
        }

        return menuMap;
    }
}
