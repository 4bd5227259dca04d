/*
 * Makes a single round trip: onCreate asks the camera app for a photo, and onActivityResult
 * decodes it with ZXing and finishes at once with either the text or RESULT_CANCELED.
 */
package com.renranor.datalock_resources.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

/**
 * Reads the drive's serial number from a barcode. The picture comes from the system camera app;
 * the decoded text goes back as extra "barcode_scan_result". With no picture or no barcode in it
 * the result carries no data.
 */
public class BarcodeScanActivity extends Activity {

    private static final int REQUEST_IMAGE_CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; a recreated activity is already waiting for the camera's result
        // and must not launch it twice.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_IMAGE_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without EXTRA_OUTPUT the camera returns only a small thumbnail bitmap in extra "data".
        Bitmap picture = data != null && data.getExtras() != null ? (Bitmap) data.getExtras().get("data") : null;
        String text = picture != null ? decode(picture) : null;
        if (text != null) {
            setResult(RESULT_OK, new Intent().putExtra("barcode_scan_result", text));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private static String decode(Bitmap picture) {
        // ARGB pixels row by row, using the width as the stride.
        int[] pixels = new int[picture.getWidth() * picture.getHeight()];
        picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(picture.getWidth(), picture.getHeight(), pixels);
        try {
            // MultiFormatReader tries every format it supports on the binarized image.
            // NotFoundException means no barcode was found and becomes null.
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (NotFoundException e) {
            return null;
        }
    }
}
