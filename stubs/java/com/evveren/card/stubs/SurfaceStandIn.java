/*
 * Stand-in for an encoder's input Surface (a Robolectric shadow, not the app's code). A surface
 * that CodecStandIn made hands out a canvas over a frame bitmap (real pixels in NATIVE graphics)
 * and posts each unlocked frame to its encoder; every other surface behaves as Robolectric's own.
 */
package com.evveren.card.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Surface.class)
public class SurfaceStandIn extends ShadowNativeSurface {
    @RealObject private Surface surface;
    private CodecStandIn encoder;
    private Bitmap frame;

    void attach(CodecStandIn encoder, int width, int height) {
        this.encoder = encoder;
        this.frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Implementation
    protected Canvas lockCanvas(Rect dirty) {
        return encoder == null ? reflector(SurfaceReflector.class, surface).lockCanvas(dirty) : new Canvas(frame);
    }

    @Implementation
    protected Canvas lockHardwareCanvas() {
        return encoder == null ? reflector(SurfaceReflector.class, surface).lockHardwareCanvas() : new Canvas(frame);
    }

    @Implementation
    @Override
    protected void unlockCanvasAndPost(Canvas canvas) {
        if (encoder == null) super.unlockCanvasAndPost(canvas);
        else encoder.post(frame);
    }

    @Implementation
    @Override
    protected void release() {
        if (encoder == null) super.release();
        encoder = null;
    }

    @ForType(Surface.class)
    interface SurfaceReflector {
        @Direct
        Canvas lockCanvas(Rect dirty);

        @Direct
        Canvas lockHardwareCanvas();
    }
}
