/*
 * Checks that the bundled hud_only.html and the Java bridge agree: the names the page calls as
 * Android.name( must be exactly the public @JavascriptInterface methods of
 * MainActivity.WebAppInterface, and the page must define the window.onCaptureStatusChanged
 * callback that the app evaluates in it.
 */
package com.lantaro.rta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.JavascriptInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class HudPageTest {

    @Test public void pageCallsEveryBridgeMethodAndTakesTheCaptureStatus() throws Exception {
        String page;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("hud_only.html")) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Set<String> called = new TreeSet<>();
        Matcher m = Pattern.compile("Android\\.(\\w+)\\(").matcher(page);
        while (m.find()) called.add(m.group(1));
        Set<String> bridge = new TreeSet<>();
        for (Method method : MainActivity.WebAppInterface.class.getMethods()) {
            if (method.isAnnotationPresent(JavascriptInterface.class)) bridge.add(method.getName());
        }
        // Both sides are sorted sets, so order and repeated calls don't matter; a bridge method
        // the page never calls fails as surely as a page call with no bridge method.
        assertEquals(bridge, called);
        assertTrue(page.contains("window.onCaptureStatusChanged = function"));
    }
}
