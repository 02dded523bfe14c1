package com.veldavik.mobile.utils;

import com.annimon.stream.Stream;
import com.github.underscore.$;

import java.util.ArrayList;
import java.util.List;

/**
 * Merges extra info items into the profile fields by sort index to give one ordered list of mixed
 * objects for building.
 */
public class ProfileInputSorter {

    private List<AdditionalInfoItem> additionalInfoItems = new ArrayList<>();
    private List<ProfileInput> profileInputs = new ArrayList<>();
    private List<Object> sortedInputs = new ArrayList<>();
    private ProfileInputSorterRunnable buildCallback;

    public ProfileInputSorter(List<AdditionalInfoItem> additionalInfoItems, List<ProfileInput> profileInputs, ProfileInputSorterRunnable buildCallback){
        this.additionalInfoItems = additionalInfoItems;
        // Copied because sortInputs empties this list with remove(0); the caller's list is left as
        // is.
        this.profileInputs = new ArrayList<>(profileInputs);
        this.buildCallback = buildCallback;
    }

    /**
     * Fields occupy indexes -n to -1 in order; items below -n come first, and an item with index k
     * follows the field at k. With three fields, index -4 goes first and -2 after the second
     * field. Items with index 0 or above are never added, and calling this twice duplicates
     * output.
     */
    public void sortInputs(){
        int beforeCount = profileInputs.size();

        // save all items before the 1st profile field
        // beforeCount is the negated size of the inputs to make sure all inputs sorted to be before the 1st field are added
        sortedInputs.addAll($.filter(additionalInfoItems, value -> value.getSortIndex() < -beforeCount));

        // interleave the additional info items between existing profile inputs
        for(int i = -beforeCount; i <= -1; i++) {
            sortedInputs.add(profileInputs.remove(0));
            // filter out all the additional info items that have a sort index of the current index
            int j = i; // makes a "local" copy of `i` for the HOF to properly wrap this value
            sortedInputs.addAll($.filter(additionalInfoItems, item -> item.getSortIndex() == j));
        }
    }

    /**
     * One callback object is reused, its input reset before each run, so it must not keep the
     * input past run.
     */
    public void buildInputs(){
        Stream.of(sortedInputs).forEach(streamInput -> {
            if(buildCallback != null){
                buildCallback.setInput(streamInput);
                buildCallback.run();
            }
        });
    }
}
