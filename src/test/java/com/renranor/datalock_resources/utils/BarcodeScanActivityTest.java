/*
 * Tests BarcodeScanActivity under Robolectric by playing the camera app. Each test builds the
 * activity and checks that it asked for an ACTION_IMAGE_CAPTURE. It then hands a bitmap back as
 * the camera result and reads the result the activity set. A Code 128 picture drawn by
 * barcodePicture must come back as its text under "barcode_scan_result". A plain white picture
 * must give RESULT_CANCELED and no result intent.
 */
package com.renranor.datalock_resources.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScanActivityTest {

    /** A picture as the camera app hands it back: a Code 128 barcode of the text. */
    public static Bitmap barcodePicture(String text) {
        BitMatrix matrix = new Code128Writer().encode(text, BarcodeFormat.CODE_128, 400, 120);
        // The bitmap is sized from the matrix rather than from the requested 400 by 120, so the
        // pixel loop below always stays inside both.
        Bitmap picture = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                // Set cells are bars, painted black on a white ground, as a photographed label
                // would look.
                picture.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return picture;
    }

    private static ShadowActivity takePicture(Bitmap picture) {
        // setup() runs create, start and resume, so the camera request is already queued when the
        // next line reads it.
        Activity scanner = Robolectric.buildActivity(BarcodeScanActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(scanner);
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        // Fails here if the activity asked for anything other than a picture.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The picture goes in the "data" extra, where a camera app returns its bitmap when no
        // output location was given.
        shadow.callOnActivityResult(camera.requestCode, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        return shadow;
    }

    @Test
    public void returnsTheTextOfABarcodePicture() {
        ShadowActivity scanner = takePicture(barcodePicture("DL2000123456"));
        assertEquals(Activity.RESULT_OK, scanner.getResultCode());
        assertEquals("DL2000123456", scanner.getResultIntent().getStringExtra("barcode_scan_result"));
    }

    @Test
    public void aPictureWithoutBarcodeReturnsNothing() {
        Bitmap blank = Bitmap.createBitmap(400, 120, Bitmap.Config.ARGB_8888);
        // With no bars in the picture, no barcode can be found.
        blank.eraseColor(Color.WHITE);
        ShadowActivity scanner = takePicture(blank);
        assertEquals(Activity.RESULT_CANCELED, scanner.getResultCode());
        assertNull(scanner.getResultIntent());
    }
}
