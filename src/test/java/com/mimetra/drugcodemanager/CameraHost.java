package com.mimetra.drugcodemanager;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's camera for the camera scan tests: a back camera (Robolectric's camera shadow with
 * its 640x480 NV21 preview), the window that gives the camera preview its surface, and preview
 * frames holding a code drawn by ZXing's writer, delivered as the camera delivers them.
 */
public final class CameraHost {
    private CameraHost() {
    }

    /** A phone's back camera, its sensor turned 90 degrees to the portrait screen. */
    public static void setUp() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /**
     * The window shows the screen's camera preview: its surface is created and sized. (The
     * shadow's holder has no Surface; the window's holder has one.)
     */
    public static void showPreview(Activity activity) {
        SurfaceView view = find(activity.getWindow().getDecorView());
        for (SurfaceHolder.Callback callback : callbacks(view)) {
            callback.surfaceCreated(holder(view));
            callback.surfaceChanged(holder(view), PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
        }
    }

    /** The preview left the screen: the window destroys its surface. */
    public static void hidePreview(Activity activity) {
        SurfaceView view = find(activity.getWindow().getDecorView());
        for (SurfaceHolder.Callback callback : callbacks(view)) {
            callback.surfaceDestroyed(holder(view));
        }
    }

    private static ArrayList<SurfaceHolder.Callback> callbacks(SurfaceView view) {
        return new ArrayList<>(((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder().getCallbacks());
    }

    private static SurfaceHolder holder(SurfaceView view) {
        SurfaceHolder fake = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        Surface surface = new Surface();
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(fake, args));
    }

    private static SurfaceView find(View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SurfaceView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The camera delivers one preview frame (NV21, of its preview size) of white paper with the
     * code printed across the portrait screen in its middle; with a null format, the paper
     * alone.
     */
    public static void deliverFrame(BarcodeFormat format, String code) throws WriterException {
        // The app's camera: the one its preview opened.
        Camera camera = ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(
                CameraHost.class.getClassLoader(), "com.mimetra.gicomscanview.CameraPreview"), "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 0x80);
        if (format != null) {
            // Across the portrait screen is along the sensor's y: the modules run down the frame's
            // height, the bars along its width, over the middle half.
            BitMatrix image = new MultiFormatWriter().encode(code, format, size.height, size.width / 2);
            for (int y = 0; y < image.getWidth(); y++) {
                for (int x = 0; x < image.getHeight(); x++) {
                    if (image.get(y, x)) {
                        frame[y * size.width + size.width / 4 + x] = 0;
                    }
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }
}
