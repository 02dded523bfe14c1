/*
 * Map fragment that, once the map view is built, walks its view tree and makes the background of
 * every nested SurfaceView transparent.
 */
package com.veldavik.mobile.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

public class PMapFragment extends SupportMapFragment {
 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle){
        View v = super.onCreateView(inflater, container, bundle);
        // Casts the map's root view to ViewGroup. The recursion then reaches SurfaceViews at any
        // depth, while the ViewGroups themselves keep their backgrounds.
        clearSurfaceBackgrounds((ViewGroup)v);
        return v;
    }
     
    /**
     * Clears the background colors of all surface views below the given group.
     * @param parent Starting point for the recursive search
     */
    private void clearSurfaceBackgrounds(ViewGroup parent){
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++){
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup){
                clearSurfaceBackgrounds((ViewGroup)child);                      
            }
            else if (child instanceof SurfaceView){
                child.setBackgroundColor(Color.TRANSPARENT);
            }
        }       
    }
}
