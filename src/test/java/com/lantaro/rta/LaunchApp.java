/*
 * Runs a whole session against the real activity and prints each result instead of asserting, so
 * the output shows what the app returns for one screen image, with the calls made in the order the
 * device and the page would make them.
 */
package com.lantaro.rta;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The app's start in its host: mvn -q test -Dtest=LaunchApp -Dcapture.image=path/to/screen.png
 * Plugs the capture device in, launches MainActivity, allows the camera, gives the preview its
 * surface, plays the HUD page's bridge calls, prints what comes back and unplugs the device.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test public void run() throws Exception {
        UsbDevice device = Host.captureDevice();
        // The device is plugged in before the activity is built, so it is already present when the
        // app starts.
        Host.plugIn(device, true);
        Host host = new Host();
        host.allowCamera();
        host.showSurface();
        host.awaitPosted();
        MainActivity.WebAppInterface page = host.bridge;
        print("isCaptureConnected", host.js(page::isCaptureConnected));
        print("getUsbDebugInfo", host.js(page::getUsbDebugInfo));
        print("scanTableJson", host.js(page::scanTableJson));
        // Called twice because the first scan of a new reading only reports it as stabilizing and
        // the second publishes it.
        print("scanTableJson", host.js(page::scanTableJson));
        print("toggleHdmiPreview", host.js(page::toggleHdmiPreview));
        // find returns the first TextView in a depth-first walk, which MainActivityTest treats as
        // the preview panel's status label.
        print("preview status label", ((TextView) host.find(TextView.class)).getText());
        print("toggleHdmiPreview", host.js(page::toggleHdmiPreview));
        for (int i = 0; i < 2; i++) {
            print("toggleEcoMode", host.js(page::toggleEcoMode));
            // Eco mode alternates: brightness is 0.22 after the first toggle and
            // BRIGHTNESS_OVERRIDE_NONE after the second.
            print("screenBrightness", host.activity.getWindow().getAttributes().screenBrightness);
        }
        print("getHWID", host.js(page::getHWID));
        print("page told", shadowOf(host.webView()).getLastEvaluatedJavascript());
        File sample = new File(host.activity.getExternalFilesDir(null), "ms2130_sample.png");
        print("sample", sample.exists() ? sample : "not saved (no table seen)");

        host.detach(device);
        print("after unplugging", host.js(page::getUsbDebugInfo));
        print("page told", shadowOf(host.webView()).getLastEvaluatedJavascript());
        host.close();
    }

    private static void print(String what, Object value) {
        System.out.println(what + ": " + value);
    }
}
