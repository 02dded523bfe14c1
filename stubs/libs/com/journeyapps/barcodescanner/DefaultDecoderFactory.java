// Stand-in for the zxing camera scanner's DefaultDecoderFactory (a camera can't be had here): the
// barcode formats the scanner should accept.
package com.journeyapps.barcodescanner;

import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DefaultDecoderFactory {

    private final List<BarcodeFormat> formats;

    public DefaultDecoderFactory(Collection<BarcodeFormat> formats) {
        this.formats = formats != null ? new ArrayList<>(formats) : new ArrayList<>();
    }

    List<BarcodeFormat> getFormats() {
        return formats;
    }
}
