/*
 * Loads map filter sections from the server and merges each option with its stored on/off state.
 * It shows every section as a bold heading followed by one toggle per option, and writes the whole
 * set back to AppData each time a toggle changes. The flow runs from onCreate to getMapFilters,
 * which shows a spinner and calls the server. On success, the response is parsed into
 * MapFilterSection objects, and building the views is posted to the UI thread. The shared
 * mapFilterSections list is filled by parsing, drawn by buildMapFilterSections and serialized by
 * saveFilterSettings. On failure, the no-filters label is shown instead.
 */
package com.veldavik.mobile.activity;

import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.github.underscore.$;
import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.i18n.ToggleSetting;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.JSONUtils;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapFiltersActivity extends PActivity {

    /**
     * Holds the sections in server order. The views and the saved JSON are both built from this
     * list, and toggles change its options in place.
     */
    private final ArrayList<MapFilterSection> mapFilterSections = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_map_filters);
        this.setupUI(this.findViewById(R.id.parent));
        this.getMapFilters();
    }

    private void getMapFilters() {
        this.showSpinner(Strings.get(R.string.loading));

        PRestService.getMapFilters(jsonObject -> {
            this.hideSpinner();

            try {
                // Expects a "data" array in the response, one object per section. If any section
                // fails to parse, the error message is shown, and no views are built for the
                // sections already added.
                List<JSONObject> jsonSections = JSONUtils.jsonArrayToList(jsonObject.getJSONArray("data"));
                for (JSONObject jsonSection : jsonSections) {
                    this.mapFilterSections.add(new MapFilterSection(jsonSection));
                }

                // View creation is posted to the UI thread because it adds views to the layout.
                this.runOnUiThread(this::buildMapFilterSections);
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        },
        jsonObject -> {
            this.hideSpinner();
            // On failure no sections are built, and only the no-filters label is made visible.
            setViewVisibility(findViewById(R.id.noFiltersLabel), true);
        });
    }

    private void buildMapFilterSections() {
        LinearLayout filterSectionsContainer = this.findViewById(R.id.filterSectionsContainer);
        // Both values are in pixels. The padding serves as the left margin of every toggle and as
        // the bottom margin of the last toggle in each section.
        int padding = this.getResources().getDimensionPixelOffset(R.dimen.form_padding);
        int verticalSpacing = this.getResources().getDimensionPixelOffset(R.dimen.form_vertical_spacing);
        for (MapFilterSection mapFilterSection : this.mapFilterSections) {
            PPTextView sectionLabel = new PPTextView(this);
            // The setTextAppearance(int) overload exists from API 23 (M) on; older devices use the
            // overload that takes a Context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                sectionLabel.setTextAppearance(R.style.label_style);
            } else {
                sectionLabel.setTextAppearance(this, R.style.label_style);
            }
            sectionLabel.setTypeface(ViewUtils.getDefaultBoldTypeFace(this));
            sectionLabel.setText(mapFilterSection.getLabel().toUpperCase());
            filterSectionsContainer.addView(sectionLabel);

            for (MapFilterOption filterOption : mapFilterSection.getFilterOptions()) {
                ToggleSetting toggleSetting = new ToggleSetting(this);
                // Only the last option of a section gets a bottom margin, and only when there is
                // more than one section. For example, with two sections holding options A and B, B
                // gets the padding and A gets 0. With a single section, every toggle gets 0.
                // MapFilterOption does not override equals, so this compares object identity.
                int bottomMargin = (this.mapFilterSections.size() > 1 && filterOption.equals($.last(mapFilterSection.getFilterOptions()))) ? padding : 0;
                ((RelativeLayout.LayoutParams) toggleSetting.getContainer().getLayoutParams()).setMargins(padding, verticalSpacing, 0, bottomMargin);
                toggleSetting.getLabel().setTypeface(ViewUtils.getDefaultTypeFace(this));
                toggleSetting.getLabel().setText(filterOption.getLabel());
                toggleSetting.getField().setEnabled(filterOption.isEnabled());
                // Each toggle first updates its option in memory, then rewrites every section. A
                // JSONException is ignored, so the stored value may then differ from what is on
                // screen.
                toggleSetting.getField().setOnToggleCallback(enabled -> {
                    filterOption.setEnabled(enabled);

                    try {
                        this.saveFilterSettings();
                    } catch (JSONException ignored) {}
                });

                filterSectionsContainer.addView(toggleSetting);
            }
        }
    }

    /**
     * Serializes all sections as [{"name": section, "options": [{"name": option, "enabled":
     * bool}]}]. Names are used here, not the display labels. The result replaces the whole
     * MAP_FILTER_OPTIONS value.
     */
    private void saveFilterSettings() throws JSONException {
        JSONArray filterSections = new JSONArray();
        Iterator<MapFilterSection> sectionIterator = this.mapFilterSections.iterator();

        while (sectionIterator.hasNext()) {
            MapFilterSection section = sectionIterator.next();
            JSONObject filterSection = new JSONObject();
            filterSection.put("name", section.getName());
            JSONArray filterOptions = new JSONArray();

            Iterator<MapFilterOption> optionIterator = section.getFilterOptions().iterator();
            while (optionIterator.hasNext()) {
                MapFilterOption option = optionIterator.next();
                JSONObject filterOption = new JSONObject();
                filterOption.put("name", option.getName());
                filterOption.put("enabled", option.isEnabled());
                filterOptions.put(filterOption);
            }

            filterSection.put("options", filterOptions);
            filterSections.put(filterSection);
        }

        AppData.setString("MAP_FILTER_OPTIONS", filterSections.toString());
    }

    /**
     * A non-static inner class, so its constructor can read the enclosing activity's
     * activityParams for the tutorial check.
     */
    private class MapFilterSection {

        private String label;

        private String name;

        private final ArrayList<MapFilterOption> filterOptions = new ArrayList<>();

        MapFilterSection(JSONObject section) throws JSONException {
            this.label = section.getString("label");
            this.name = section.getString("name");

            // Stored settings are read once per section and looked up by section name, then by
            // option name.
            HashMap<String, HashMap<String, Boolean>> mapFilterOptions = Utils.loadMapFilterSettings();

            for (JSONObject option : JSONUtils.jsonArrayToList(section.getJSONArray("options"))) {
                String optionName = option.getString("name");
                // Defaults to enabled. This covers options with no stored value, and every option
                // during the tutorial flow.
                boolean optionEnabled = true;

                // don't use any stored settings if this is the tutorial flow
                if (!activityParams.getBoolean("tutorialFlow", false)) {
                    // Both map levels are checked so that a missing section or option keeps the
                    // default instead of reading a missing entry.
                    if (mapFilterOptions.containsKey(this.name) && mapFilterOptions.get(this.name).containsKey(optionName)) {
                        optionEnabled = mapFilterOptions.get(this.name).get(optionName);
                    }
                }

                this.filterOptions.add(new MapFilterOption(
                        option.getString("label"),
                        optionName,
                        optionEnabled
                ));
            }
        }

        /**
         * Returns the live list, not a copy. The toggle callbacks change these same objects, and
         * the saver reads them.
         */
        ArrayList<MapFilterOption> getFilterOptions() {
            return this.filterOptions;
        }

        public String getLabel() {
            return this.label;
        }

        public String getName() {
            return this.name;
        }

    }

    /**
     * One toggle's state. The label is displayed, the name is the key in the saved JSON, and only
     * enabled changes after construction.
     */
    private class MapFilterOption {

        private final String label;

        private final String name;

        private boolean enabled;

        MapFilterOption(String label, String name, boolean enabled) {
            this.label = label;
            this.name = name;
            this.enabled = enabled;
        }

        public String getLabel() {
            return this.label;
        }

        public String getName() {
            return this.name;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

    }

}
