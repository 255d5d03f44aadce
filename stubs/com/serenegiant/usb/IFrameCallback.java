// Stand-in for the UVC library's frame callback: the capture device (UVCCamera here) hands it each frame.
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
