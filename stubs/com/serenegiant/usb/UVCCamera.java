// Stand-in for the UVC library's camera and the HDMI capture device behind it. The screen it
// streams is the image file (PNG or JPEG) named by the system property capture.image; without
// it open() fails as with a device that is not there. It accepts only that screen's size as a
// preview size, draws each frame on the preview surface and hands it to the frame callback.
package com.serenegiant.usb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.Surface;

import java.io.File;
import java.nio.ByteBuffer;

public class UVCCamera {

    public static final int FRAME_FORMAT_YUYV = 0;
    public static final int FRAME_FORMAT_MJPEG = 1;
    public static final int PIXEL_FORMAT_RGBX = 3;

    private static final long FRAME_MS = 33;

    private Bitmap screen;
    private Surface surface;
    private IFrameCallback callback;
    private volatile Thread previewThread;

    public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
        String path = System.getProperty("capture.image");
        if (path == null || path.isEmpty() || !new File(path).isFile()) {
            throw new IllegalStateException("no capture device (capture.image not set)");
        }
        readScreen(new File(path));
    }

    /**
     * The frame format is ignored here, unlike the library, which streams YUYV or MJPEG as asked;
     * only the image's own size passes.
     */
    public synchronized void setPreviewSize(int width, int height, int frameFormat) {
        if (width != screen.getWidth() || height != screen.getHeight()) {
            throw new IllegalArgumentException("unsupported size " + width + "x" + height);
        }
    }

    public synchronized void setPreviewDisplay(Surface surface) {
        this.surface = surface;
    }

    /**
     * The pixel format is ignored: each frame is the bitmap's ARGB_8888 pixels, four bytes each,
     * whereas the library converts frames to the format asked for.
     */
    public synchronized void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        this.callback = callback;
    }

    public synchronized void startPreview() {
        if (screen == null || previewThread != null) return;
        Thread thread = new Thread(this::streamFrames, "UVCCamera-preview");
        thread.setDaemon(true);
        previewThread = thread;
        thread.start();
    }

    public void stopPreview() {
        Thread thread = previewThread;
        previewThread = null;
        if (thread == null || thread == Thread.currentThread()) return;
        thread.interrupt();
        try { thread.join(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    public synchronized void close() {
        stopPreview();
        if (screen != null) screen.recycle();
        screen = null;
        surface = null;
        callback = null;
    }

    public void destroy() {
        close();
    }

    private void readScreen(File screenFile) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        screen = BitmapFactory.decodeFile(screenFile.getPath(), options);
        if (screen == null) throw new IllegalStateException("unreadable capture.image " + screenFile);
    }

    private void streamFrames() {
        ByteBuffer frame = null;
        while (previewThread == Thread.currentThread()) {
            IFrameCallback cb;
            synchronized (this) {
                if (screen == null) break;
                if (frame == null || frame.capacity() != screen.getByteCount()) {
                    frame = ByteBuffer.allocateDirect(screen.getByteCount());
                }
                frame.clear();
                screen.copyPixelsToBuffer(frame);
                frame.rewind();
                drawOnSurface();
                cb = callback;
            }
            if (cb != null) cb.onFrame(frame);
            try { Thread.sleep(FRAME_MS); } catch (InterruptedException e) { break; }
        }
    }

    private void drawOnSurface() {
        if (surface == null || !surface.isValid()) return;
        try {
            Canvas canvas = surface.lockCanvas(null);
            canvas.drawBitmap(screen, 0, 0, null);
            surface.unlockCanvasAndPost(canvas);
        } catch (RuntimeException ignore) {
            // a surface that cannot be drawn on shows nothing, as a lost display would
        }
    }
}
