package com.lantaro.rta;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The host's part of a run, as Android and the HUD page would do it: plugs a capture device in,
 * starts MainActivity, answers its CAMERA request, hands the TextureView its surface, calls the
 * page's bridge from a background thread and unplugs the device. Shared by the launcher and the tests.
 */
final class Host {
    static final int VIDEO_CLASS = 0x0E, MISC_CLASS = 0xEF;

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final MainActivity.WebAppInterface bridge;
    private final ExecutorService bridgeThread = Executors.newSingleThreadExecutor();

    Host() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = (MainActivity.WebAppInterface) shadowOf(webView()).getJavascriptInterface("Android");
    }

    /** A USB device (vendor 0x345f, product 0x2130) of the given device class with one interface of the given class. */
    static UsbDevice device(String name, int deviceClass, int interfaceClass) {
        UsbConfiguration config = new UsbConfiguration(1, "config", 0x80, 250);
        config.setInterfaces(new UsbInterface[]{new UsbInterface(0, 0, "video", interfaceClass, 1, 0)});
        return new UsbDevice.Builder(name, 0x345f, 0x2130, deviceClass, 2, 1, "maker", "HDMI capture",
                "1.00", new UsbConfiguration[]{config}, "0", false, false, false, false, true)
                .build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "0"; }
                });
    }

    static UsbDevice captureDevice() {
        return device("/dev/bus/usb/001/002", MISC_CLASS, VIDEO_CLASS);
    }

    static void plugIn(UsbDevice device, boolean permitted) {
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permitted);
    }

    /** Plugs the device in while the app runs: the system's attach broadcast. */
    void attach(UsbDevice device) {
        plugIn(device, true);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
    }

    /** Unplugs the device: the system's detach broadcast. */
    void detach(UsbDevice device) {
        shadowOf(usbManager()).removeUsbDevice(device);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
    }

    /** The user taps Allow on the CAMERA request the activity made. */
    void allowCamera() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    static void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** The window system gives the TextureView its surface. */
    void showSurface() {
        TextureView view = find(TextureView.class);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 1920, 1080);
    }

    /** Waits up to five seconds for the app's background work to post to the main thread, then runs it. */
    void awaitPosted() throws InterruptedException {
        idle();
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        idle();
    }

    /** Calls the bridge as WebView does: on a background thread, then runs what it posted. */
    <T> T js(Callable<T> call) throws Exception {
        T result = bridgeThread.submit(call).get(10, TimeUnit.SECONDS);
        idle();
        return result;
    }

    WebView webView() {
        return find(WebView.class);
    }

    <T extends View> T find(Class<T> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    void close() {
        controller.pause().stop().destroy();
        bridgeThread.shutdownNow();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    private static void broadcast(String action, UsbDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
    }
}
