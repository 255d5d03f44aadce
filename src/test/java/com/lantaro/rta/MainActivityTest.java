/*
 * Drives MainActivity through Host as Android and the page would, then checks window setup, USB
 * status strings, the JSON from scanTableJson, view order, brightness, the hardware ID and the
 * scripts evaluated in the WebView. Before each test a table screen is drawn to a PNG and its path
 * set as capture.image, and the hand expected from scanTableJson is the one in that image. Tests
 * needing a live stream go through streaming(), and bridge calls go through host.js so they run
 * off the main thread.
 */
package com.lantaro.rta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Host host;

    @Before public void screen() throws Exception {
        // Hero Ah Kd and a flop of Qs 7c 2d, the hand the streaming tests expect scanTableJson to
        // read.
        File screen = new TableScreens(TableScreens.GREEN).hero("Ah", "Kd").board("Qs", "7c", "2d")
                .save(folder.getRoot(), "screen.png");
        System.setProperty("capture.image", screen.getPath());
    }

    @After public void close() {
        // host stays null when a test fails before creating one, and a test that destroys the
        // activity itself sets it to null so @After doesn't destroy it twice.
        if (host != null) host.close();
        System.clearProperty("capture.image");
    }

    /** Plugs the capture device in, starts the app and lets it open the stream. */
    private Host streaming() throws Exception {
        // Each step needs the one before: the device must be present when the activity starts, the
        // camera granted before the surface arrives, and awaitPosted lets the background open post
        // its result to the main thread.
        Host.plugIn(Host.captureDevice(), true);
        host = new Host();
        host.allowCamera();
        host.showSurface();
        host.awaitPosted();
        return host;
    }

    /**
     * Only the latest script is kept, so this sees the most recent status callback and nothing
     * before it.
     */
    private String lastJs() {
        return shadowOf(host.webView()).getLastEvaluatedJavascript();
    }

    @Test public void startOpensFullScreenHudWithPreviewPanelAndUsbMonitor() throws Exception {
        host = new Host();
        Window window = host.activity.getWindow();
        assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
        int flags = window.getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("file:///android_asset/hud_only.html", shadowOf(host.webView()).getLastLoadedUrl());
        assertNotNull(host.bridge);

        TextureView texture = host.find(TextureView.class);
        // The TextureView's parent is the preview panel; its second child is the status label and
        // the panel is pinned to the top-right corner.
        ViewGroup panel = (ViewGroup) texture.getParent();
        assertTrue(panel.getChildAt(1) instanceof TextView);
        assertEquals(Gravity.END | Gravity.TOP, ((FrameLayout.LayoutParams) panel.getLayoutParams()).gravity);

        try (InputStream page = host.activity.getAssets().open("hud_only.html")) {
            assertTrue(page.read() > 0);
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.activity.getPackageName());
        ResolveInfo info = host.activity.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);
        // A non-empty receiver list shows the attach broadcast is listened for; the destroy test
        // expects it empty afterwards.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).isEmpty());
    }

    @Test public void presentCaptureDeviceStreamsInTheScreensModeAfterCameraPermission() throws Exception {
        Host.plugIn(Host.captureDevice(), true);
        host = new Host();
        // With a device present at start, the activity asks for CAMERA during setup.
        assertEquals(android.Manifest.permission.CAMERA,
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        host.allowCamera();
        host.showSurface();
        host.awaitPosted();
        String info = host.js(host.bridge::getUsbDebugInfo);
        assertTrue(info, info.startsWith("UVC 1280x720 MJPEG • LIVE (f="));
        assertTrue(info, info.endsWith(" | 345f:2130"));
        assertTrue(lastJs().contains("window.onCaptureStatusChanged(true)"));
    }

    @Test public void attachedVideoDeviceConnectsAndOtherDevicesAreIgnored() throws Exception {
        Host.grantCamera();
        host = new Host();
        host.showSurface();
        // Device class 0xFF with interface class 0x03 is not video and is ignored; the next device
        // has device class 0 but a video interface, which is enough to connect.
        host.attach(Host.device("/dev/bus/usb/001/005", 0xFF, 0x03));
        assertFalse(host.bridge.isCaptureConnected());
        assertTrue(host.js(host.bridge::getUsbDebugInfo).startsWith("Waiting for USB UVC... (f=0)"));

        host.attach(Host.device("/dev/bus/usb/001/006", 0x00, Host.VIDEO_CLASS));
        host.awaitPosted();
        assertTrue(host.js(host.bridge::getUsbDebugInfo).startsWith("UVC 1280x720 MJPEG • LIVE"));
    }

    @Test public void rescansWhileTheStreamOpensOpenTheDeviceOnce() throws Exception {
        // Preview threads are counted by name across the whole JVM, so the count before the test
        // is the baseline.
        int before = previewThreads();
        Host.grantCamera();
        Host.plugIn(Host.captureDevice(), true);
        host = new Host();
        // A scan before the surface exists and then the surface itself; the sleep gives a second
        // open time to start another preview thread.
        host.js(host.bridge::getUsbDebugInfo);
        host.showSurface();
        host.awaitPosted();
        Thread.sleep(300);
        assertEquals(before + 1, previewThreads());
    }

    private static int previewThreads() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("UVCCamera-preview")) n++;
        return n;
    }

    @Test public void detachReleasesTheCameraAndTellsThePage() throws Exception {
        streaming();
        host.detach(Host.captureDevice());
        assertEquals("{\"connected\":false,\"streaming\":false,\"has_table\":false}", host.js(host.bridge::scanTableJson));
        // The first 16 characters are USB Detached (f= and what follows is left out of the check.
        assertEquals("USB Detached (f=", host.js(host.bridge::getUsbDebugInfo).substring(0, 16));
        assertTrue(lastJs().contains("window.onCaptureStatusChanged(false)"));
    }

    @Test public void deniedUsbPermissionIsReported() throws Exception {
        // Access to the device is refused, and the status reports the cancellation together with
        // the device's vendor and product IDs.
        Host.plugIn(Host.captureDevice(), false);
        host = new Host();
        host.allowCamera();
        assertEquals("USB Permission Cancelled (f=0) | 345f:2130", host.js(host.bridge::getUsbDebugInfo));
    }

    @Test public void isCaptureConnectedFollowsTheVideoDevice() throws Exception {
        host = new Host();
        assertFalse(host.js(host.bridge::isCaptureConnected));
        UsbDevice device = Host.captureDevice();
        host.attach(device);
        assertTrue(host.js(host.bridge::isCaptureConnected));
        host.detach(device);
        assertFalse(host.js(host.bridge::isCaptureConnected));
    }

    @Test public void previewTogglesOverTheHudWithItsStatus() throws Exception {
        streaming();
        View panel = (View) host.find(TextureView.class).getParent();
        ViewGroup root = (ViewGroup) panel.getParent();
        // true means the preview is now shown: its panel becomes the last child, drawn over the
        // WebView, and the label shows the live status; false puts the WebView back on top.
        assertTrue(host.js(host.bridge::toggleHdmiPreview));
        assertEquals(panel, root.getChildAt(root.getChildCount() - 1));
        assertEquals("UVC 1280x720 MJPEG • LIVE | 345f:2130", ((TextView) host.find(TextView.class)).getText().toString());
        assertFalse(host.js(host.bridge::toggleHdmiPreview));
        assertEquals(host.webView(), root.getChildAt(root.getChildCount() - 1));
    }

    @Test public void usbDebugInfoWithoutADevice() throws Exception {
        host = new Host();
        assertEquals("Waiting for USB UVC... (f=0) | USB: 0", host.js(host.bridge::getUsbDebugInfo));
    }

    @Test public void scanTableJsonReadsTheStreamAndSavesTheFirstTableOnce() throws Exception {
        host = new Host();
        assertEquals("{\"connected\":false,\"streaming\":false,\"has_table\":false}", host.js(host.bridge::scanTableJson));
        // The first host never streamed; closing it and calling streaming() gives a fresh activity
        // with the device plugged in.
        host.close();
        streaming();
        // The first scan of the stream only stabilizes; the second publishes the hand and saves
        // the sample image.
        assertTrue(host.js(host.bridge::scanTableJson).contains("\"stabilizing\":true"));
        String json = host.js(host.bridge::scanTableJson);
        assertTrue(json, json.contains("\"hero\":[\"Ah\",\"Kd\"],\"board\":[\"Qs\",\"7c\",\"2d\"]"));
        File sample = new File(host.activity.getExternalFilesDir(null), "ms2130_sample.png");
        assertTrue(sample.delete());
        // With the sample deleted, another scan must not write it again: only the first table seen
        // is saved.
        host.js(host.bridge::scanTableJson);
        assertFalse(sample.exists());
    }

    @Test public void ecoModeDimsTheScreenAndGivesItBack() throws Exception {
        host = new Host();
        assertTrue(host.js(host.bridge::toggleEcoMode));
        assertEquals(0.22f, host.activity.getWindow().getAttributes().screenBrightness, 0f);
        assertFalse(host.js(host.bridge::toggleEcoMode));
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE,
                host.activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test public void hwidJoinsModelAndAndroidId() throws Exception {
        host = new Host();
        ShadowBuild.setModel("SM-X200 Tab");
        // As the expected values show, the model loses its space and dash, a 16-character ID adds
        // its first eight characters upper-cased, a 4-character ID adds CLIENT, and the ID
        // 0123456789abcdef gives one fixed string instead.
        String[][] cases = {{"a1b2c3d4e5f6a7b8", "SMX200Tab-A1B2C3D4"}, {"a1b2", "SMX200Tab-CLIENT"},
                {"0123456789abcdef", "MODEL-SERIAL-PLACEHOLDER"}};
        for (String[] c : cases) {
            Settings.Secure.putString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID, c[0]);
            assertEquals(c[1], host.js(host.bridge::getHWID));
        }
    }

    @Test public void resumeRescansAndDestroyReleasesCameraAndMonitor() throws Exception {
        Host.grantCamera();
        host = new Host();
        host.showSurface();
        host.controller.pause();
        // The device appears only while the activity is paused, so only the resume can find it.
        Host.plugIn(Host.captureDevice(), true);
        host.controller.resume();
        host.awaitPosted();
        assertTrue(host.js(host.bridge::getUsbDebugInfo).startsWith("UVC 1280x720 MJPEG • LIVE"));

        host.controller.pause().stop().destroy();
        assertTrue(host.js(host.bridge::scanTableJson).contains("\"streaming\":false"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).isEmpty());
        host = null;
    }
}
