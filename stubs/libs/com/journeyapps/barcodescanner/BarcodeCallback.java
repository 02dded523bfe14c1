// Stand-in for the zxing camera scanner's BarcodeCallback (a camera can't be had here).
package com.journeyapps.barcodescanner;

import com.google.zxing.ResultPoint;

import java.util.List;

public interface BarcodeCallback {
    void barcodeResult(BarcodeResult result);
    void possibleResultPoints(List<ResultPoint> resultPoints);
}
