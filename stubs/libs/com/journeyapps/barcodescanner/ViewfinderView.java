// Stand-in for the zxing camera scanner's ViewfinderView (a camera can't be had here): an empty view
// over the scanner preview.
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ViewfinderView extends View {

    private BarcodeView cameraPreview;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraPreview(BarcodeView view) {
        cameraPreview = view;
    }
}
