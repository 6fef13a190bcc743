/*
 * Stand-in for the device's display, which Robolectric lacks: a shadow of SurfaceView whose holder
 * gives a Surface that is valid once the view is attached to a window (as on a device, where the
 * surface comes after onCreate), and whose lockCanvas draws on a bitmap the size of the view (the
 * display's while the view has none yet). unlockCanvasAndPost shows that frame: screen keeps a copy of
 * the last whole frame, so a run can see what the display shows.
 */
package com.Jaltetix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {
    @RealObject
    private SurfaceView realView;
    private final SurfaceHolder holder = new DisplayHolder();
    private Bitmap buffer;
    volatile Bitmap screen;

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    private class DisplayHolder extends FakeSurfaceHolder {
        // Robolectric's Surface is valid only with a native object, so this one answers itself.
        private final Surface surface = new Surface() {
            @Override
            public boolean isValid() {
                return realView.isAttachedToWindow();
            }
        };

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Canvas lockCanvas() {
            int width = realView.getWidth();
            int height = realView.getHeight();
            if(width == 0 || height == 0) {
                DisplayMetrics dm = realView.getResources().getDisplayMetrics();
                width = dm.widthPixels;
                height = dm.heightPixels;
            }
            if(buffer == null || buffer.getWidth() != width || buffer.getHeight() != height) {
                buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            return new Canvas(buffer);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            screen = buffer.copy(Bitmap.Config.ARGB_8888, false);
        }
    }
}
