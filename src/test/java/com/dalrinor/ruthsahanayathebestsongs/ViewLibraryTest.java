/*
 * Checks two view-side behaviours. Glide's private getDecodeFormat, read by reflection, must give
 * ARGB_8888 for the app context. AspectRatioImageView, measured with a 200x100 bitmap under
 * AT_MOST bounds, must size itself to the drawable's 2:1 ratio along the side or sides named by
 * its adjust attribute.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ViewLibraryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void glideTakesTheDecodeFormatFromGlideConfiguration() throws Exception {
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);

        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(Glide.get(context)));
    }

    private AspectRatioImageView measure(String adjust, int width, int height) {
        // The adjust attribute says which side or sides may follow the drawable's ratio.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // With AT_MOST, the view may be smaller than either bound.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void aspectRatioImageViewMeasuresToItsDrawablesRatio() {
        // A 300x300 bound keeps width 300 and gives height 150, which keeps 2:1.
        AspectRatioImageView both = measure("width|height", 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // With only height adjusted and a 400x50 bound, height stays 50 and width becomes 100.
        AspectRatioImageView byHeight = measure("height", 400, 50);
        assertEquals(100, byHeight.getMeasuredWidth());
        assertEquals(50, byHeight.getMeasuredHeight());
    }
}
