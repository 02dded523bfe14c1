// Stand-in for the zxing camera scanner's BarcodeView (a camera can't be had here): an empty preview
// that keeps its decoding state. Test hook: scan(text) stands for the camera reading a barcode with
// that text; while the view is resumed and decoding, the app's BarcodeCallback gets a BarcodeResult
// with a real zxing Result (format: the first one the decoder factory allows, else QR_CODE).
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;

import java.nio.charset.StandardCharsets;

public class BarcodeView extends FrameLayout {

    private DefaultDecoderFactory decoderFactory;
    private BarcodeCallback callback;
    private boolean previewActive;
    private boolean torchOn;

    public BarcodeView(Context context) {
        super(context);
    }

    public BarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarcodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDecoderFactory(DefaultDecoderFactory decoderFactory) {
        this.decoderFactory = decoderFactory;
    }

    public void decodeContinuous(BarcodeCallback callback) {
        this.callback = callback;
    }

    public void resume() {
        // The preview is active at once here, while the real view opens the camera first.
        previewActive = true;
    }

    public void pause() {
        previewActive = false;
    }

    public boolean isPreviewActive() {
        return previewActive;
    }

    public void setTorch(boolean on) {
        // This only keeps the flag, while the real view switches the camera torch.
        torchOn = on;
    }

    public boolean isTorchOn() {
        return torchOn;
    }

    /** Test hook: the camera reads a barcode with this text. Returns whether the callback got it. */
    public boolean scan(String text) {
        if (!previewActive || callback == null) {
            return false;
        }
        BarcodeFormat format = decoderFactory != null && !decoderFactory.getFormats().isEmpty()
                ? decoderFactory.getFormats().get(0) : BarcodeFormat.QR_CODE;
        Result result = new Result(text, text.getBytes(StandardCharsets.ISO_8859_1), new ResultPoint[0], format);
        callback.barcodeResult(new BarcodeResult(result));
        return true;
    }
}
