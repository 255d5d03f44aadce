package com.lantaro.rta;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.USBMonitor.OnDeviceConnectListener;
import com.serenegiant.usb.USBMonitor.UsbControlBlock;
import com.serenegiant.usb.UVCCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity implements TextureView.SurfaceTextureListener {

    private PokerVisionEngine visionEngine;
    private WebView webView;

    private FrameLayout previewContainer;
    private TextureView previewTextureView;
    private TextView previewStatusLabel;

    private volatile boolean isExternalCaptureConnected = false;
    private boolean isPreviewExpanded = false;

    // ── UVC ──
    private USBMonitor usbMonitor;
    private UVCCamera uvcCamera;
    private SurfaceTexture activeSurfaceTexture;
    private Surface activeSurface;
    private final Object uvcSync = new Object();
    private UsbDevice pendingUvcDevice;
    private static final int REQ_CAMERA = 1001;
    // 비동기 추출: 카메라 콜백 스레드 블로킹/지연 시 스캔이 멈추지 않도록
    //    콜백은 즉시 반환하고 스캔 스레드는 최신 프레임을 기다림
    private volatile CountDownLatch frameLatch = null;
    private volatile int uvcW = 1920, uvcH = 1080;

    // ── 프레임 캡처 ──
    private volatile boolean wantCaptureFrame = false;
    private volatile boolean savedDebugSample = false; // PNG 디버깅용 1회 저장 플래그
    private Bitmap captureBitmap = null;
    private final Object frameLock = new Object();
    // 캡처 요청이 있을 때만 프레임을 Bitmap으로 전환하고 Latch 트리거
    private final IFrameCallback uvcFrameCallback = new IFrameCallback() {
        @Override public void onFrame(ByteBuffer frame) {
            uvcFrameCount++;
            if (!wantCaptureFrame || frame == null) return;
            synchronized (frameLock) {
                if (!wantCaptureFrame) return;
                wantCaptureFrame = false;
                try {
                    int w = uvcW, h = uvcH;
                    if (frame.remaining() >= w * h * 4) {
                        if (captureBitmap == null || captureBitmap.getWidth() != w
                                || captureBitmap.getHeight() != h) {
                            if (captureBitmap != null) captureBitmap.recycle();
                            captureBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                        }
                        frame.rewind();
                        captureBitmap.copyPixelsFromBuffer(frame);
                        if (frameLatch != null) frameLatch.countDown();
                    }
                } catch (Throwable ignore) {
                }
            }
        }
    };

    private volatile boolean isStreamingUvc = false;
    private volatile boolean isOpeningUvc = false;
    private volatile long uvcFrameCount = 0;
    private volatile String lastCamStatus = "Waiting for USB UVC...";

    // ══════════════════════════════════════════
    //  UVC 권한 요청 (CAMERA 런타임 권한 포함)
    // ══════════════════════════════════════════
    private void requestUvcAccessWithCameraCheck(UsbDevice device) {
        if (device == null) return;
        pendingUvcDevice = device;

        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
                return;
            }
        }

        if (usbMonitor != null) {
            usbMonitor.requestPermission(device);
        }
    }

    private void openUvcStream(UsbControlBlock ctrlBlock) {
        releaseUvcCamera();

        UVCCamera camera = null;
        try {
            camera = new UVCCamera();
            camera.open(ctrlBlock);

            int[][] tryModes = {
                    {1920, 1080, UVCCamera.FRAME_FORMAT_MJPEG},
                    {1280,  720, UVCCamera.FRAME_FORMAT_MJPEG},
                    { 640,  480, UVCCamera.FRAME_FORMAT_MJPEG},
                    { 640,  480, UVCCamera.FRAME_FORMAT_YUYV },
                    { 640,  480, UVCCamera.FRAME_FORMAT_MJPEG},
            };

            int usedW = 640, usedH = 480;
            boolean set = false;
            for (int[] m : tryModes) {
                try {
                    camera.setPreviewSize(m[0], m[1], m[2]);
                    usedW = m[0]; usedH = m[1];
                    lastCamStatus = "UVC " + usedW + "x" + usedH
                            + (m[2] == UVCCamera.FRAME_FORMAT_MJPEG ? " MJPEG" : " YUYV");
                    set = true; break;
                } catch (IllegalArgumentException ignore) {}
            }
            if (!set) {
                camera.setPreviewSize(640, 480, UVCCamera.FRAME_FORMAT_YUYV);
                lastCamStatus = "UVC Default Mode";
            }

            int wait = 0;
            while (activeSurfaceTexture == null && wait < 3000) {
                Thread.sleep(50); wait += 50;
            }

            if (activeSurfaceTexture != null) {
                activeSurfaceTexture.setDefaultBufferSize(usedW, usedH);

                if (activeSurface != null) {
                    try { activeSurface.release(); } catch (Throwable ignore) {}
                }
                activeSurface = new Surface(activeSurfaceTexture);
                camera.setPreviewDisplay(activeSurface);
                uvcW = usedW; uvcH = usedH;

                // IFrameCallback 설정 — RGBX 프레임 수신
                camera.setFrameCallback(uvcFrameCallback, UVCCamera.PIXEL_FORMAT_RGBX);

                camera.startPreview();
                synchronized (uvcSync) { uvcCamera = camera; isStreamingUvc = true; }
                lastCamStatus += " • LIVE";

            } else {
                camera.destroy();
                lastCamStatus = "SurfaceTexture unavailable";
            }

        } catch (Throwable t) {
            isStreamingUvc = false;
            if (camera != null && camera != uvcCamera) {
                try { camera.destroy(); } catch (Throwable ignore) {}
            }
            lastCamStatus = "UVC Err: " + t.getMessage();
            t.printStackTrace();
        }
        isOpeningUvc = false;

        notifyJsCaptureStatus();
        runOnUiThread(() -> updatePreviewLayout());
    }

    private void releaseUvcCamera() {
        synchronized (uvcSync) {
            isStreamingUvc = false;
            if (uvcCamera != null) {
                try { uvcCamera.stopPreview(); } catch (Throwable ignore) {}
                try { uvcCamera.close(); } catch (Throwable ignore) {}
                try { uvcCamera.destroy(); } catch (Throwable ignore) {}
                uvcCamera = null;
            }
        }
    }

    // ══════════════════════════════════════════
    //  UVC 이벤트 리스너
    // ══════════════════════════════════════════
    private final OnDeviceConnectListener uvcListener = new OnDeviceConnectListener() {
        @Override public void onAttach(UsbDevice device) {
            if (!isUvcVideoDevice(device)) return;
            isExternalCaptureConnected = true;
            lastCamStatus = "UVC Attached, requesting permission...";
            notifyJsCaptureStatus();
            requestUvcAccessWithCameraCheck(device);
        }

        @Override public void onDettach(UsbDevice device) {
            if (!isUvcVideoDevice(device)) return;
            isExternalCaptureConnected = false;
            isStreamingUvc = false;
            lastCamStatus = "USB Detached";
            releaseUvcCamera();
            notifyJsCaptureStatus();
            runOnUiThread(() -> updatePreviewLayout());
        }

        @Override
        public void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew) {
            if (!isUvcVideoDevice(device)) return;
            isExternalCaptureConnected = true;
            lastCamStatus = "Opening UVC stream...";
            isOpeningUvc = true;
            notifyJsCaptureStatus();
            new Thread(() -> openUvcStream(ctrlBlock)).start();
        }

        @Override
        public void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock) {
            isStreamingUvc = false;
            lastCamStatus = "UVC Disconnected";
            releaseUvcCamera();
            runOnUiThread(() -> updatePreviewLayout());
        }

        @Override
        public void onCancel(UsbDevice device) {
            lastCamStatus = "USB Permission Cancelled";
            runOnUiThread(() -> updatePreviewLayout());
        }
    };

    // ══════════════════════════════════════════
    //  Lifecycle
    // ══════════════════════════════════════════
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        visionEngine = new PokerVisionEngine();

        FrameLayout root = new FrameLayout(this);
        root.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

        webView = new WebView(this);
        webView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        webView.setBackgroundColor(Color.parseColor("#101216"));

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true); s.setUseWideViewPort(true); s.setLoadWithOverviewMode(true);
        webView.addJavascriptInterface(new WebAppInterface(), "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) { notifyJsCaptureStatus(); }
        });
        webView.loadUrl("file:///android_asset/hud_only.html");

        previewContainer = new FrameLayout(this);
        previewContainer.setBackgroundColor(Color.parseColor("#E60A0D14"));

        previewTextureView = new TextureView(this);
        previewTextureView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        previewTextureView.setSurfaceTextureListener(this);

        previewStatusLabel = new TextView(this);
        previewStatusLabel.setTextColor(Color.parseColor("#FFD60A"));
        previewStatusLabel.setBackgroundColor(Color.parseColor("#88000000"));
        previewStatusLabel.setTextSize(9);
        previewStatusLabel.setGravity(Gravity.CENTER);
        previewStatusLabel.setPadding(6, 3, 6, 3);
        previewStatusLabel.setLayoutParams(new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        previewContainer.addView(previewTextureView);
        previewContainer.addView(previewStatusLabel);

        float dp = getResources().getDisplayMetrics().density;
        int pw = (int)(256 * dp), ph = (int)(144 * dp);
        FrameLayout.LayoutParams pLp = new FrameLayout.LayoutParams(pw, ph, Gravity.END | Gravity.TOP);
        pLp.topMargin = (int)(46 * dp); pLp.rightMargin = (int)(12 * dp);
        previewContainer.setLayoutParams(pLp);

        root.addView(webView);
        root.addView(previewContainer);

        updatePreviewLayout();
        setContentView(root);

        usbMonitor = new USBMonitor(this, uvcListener);
        usbMonitor.register();
        scanExistingUsb();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (usbMonitor != null && !usbMonitor.isRegistered()) usbMonitor.register();
        scanExistingUsb();
        notifyJsCaptureStatus();
    }

    private void scanExistingUsb() {
        boolean realCaptureFound = false;
        UsbManager um = (UsbManager) getSystemService(USB_SERVICE);
        HashMap<String, UsbDevice> all = um != null ? um.getDeviceList() : null;

        if (all != null) {
            for (UsbDevice dev : all.values()) {
                if (isUvcVideoDevice(dev)) {
                    realCaptureFound = true;
                    isExternalCaptureConnected = true;
                    if (!isStreamingUvc && !isOpeningUvc) requestUvcAccessWithCameraCheck(dev);
                    break;
                }
            }
        }
        if (!realCaptureFound) isExternalCaptureConnected = false;
    }

    private void updatePreviewLayout() {
        if (previewContainer == null || webView == null) return;
        previewContainer.setTranslationX(0);
        previewContainer.setAlpha(1.0f);
        if (isPreviewExpanded && isExternalCaptureConnected) {
            previewContainer.bringToFront();
            if (previewStatusLabel != null)
                previewStatusLabel.setText(lastCamStatus + " | " + getUsbSummary());
        } else {
            webView.bringToFront();
        }
        if (previewContainer.getParent() != null)
            previewContainer.getParent().requestLayout();
    }

    private String getUsbSummary() {
        UsbManager um = (UsbManager) getSystemService(USB_SERVICE);
        HashMap<String, UsbDevice> all = um != null ? um.getDeviceList() : null;
        if (all == null || all.isEmpty()) return "USB: 0";
        StringBuilder sb = new StringBuilder();
        for (UsbDevice d : all.values())
            sb.append(Integer.toHexString(d.getVendorId())).append(":")
                    .append(Integer.toHexString(d.getProductId())).append(" ");
        return sb.toString().trim();
    }

    private boolean isUvcVideoDevice(UsbDevice device) {
        if (device == null) return false;
        int dc = device.getDeviceClass();
        if (dc == 0x0E || dc == 0xEF) return true;
        int ic = device.getInterfaceCount();
        for (int i = 0; i < ic; i++) {
            UsbInterface iface = device.getInterface(i);
            if (iface != null && iface.getInterfaceClass() == 0x0E) return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(req, perms, grants);
        if (req == REQ_CAMERA && grants.length > 0
                && grants[0] == PackageManager.PERMISSION_GRANTED) {
            if (pendingUvcDevice != null && usbMonitor != null)
                usbMonitor.requestPermission(pendingUvcDevice);
            else scanExistingUsb();
        }
    }

    // ══════════════════════════════════════════
    //  WebAppInterface
    // ══════════════════════════════════════════
    public class WebAppInterface {
        @JavascriptInterface
        public boolean isCaptureConnected() { return isExternalCaptureConnected; }

        @JavascriptInterface
        public boolean toggleHdmiPreview() {
            isPreviewExpanded = !isPreviewExpanded;
            runOnUiThread(() -> updatePreviewLayout());
            return isPreviewExpanded;
        }

        @JavascriptInterface
        public String getUsbDebugInfo() {
            scanExistingUsb();
            return lastCamStatus + " (f=" + uvcFrameCount + ") | " + getUsbSummary();
        }

        @JavascriptInterface
        public String scanTableJson() {
            if (!isExternalCaptureConnected || !isStreamingUvc || visionEngine == null) {
                return "{\"connected\":" + isExternalCaptureConnected
                        + ",\"streaming\":" + isStreamingUvc
                        + ",\"has_table\":false}";
            }

            // 카메라 콜백 스레드를 절대 가로채거나 블로킹하지 않습니다.
            // 최대 350ms 동안 백그라운드에서 다음 1프레임이 도착할 때까지만 대기합니다.
            CountDownLatch latch = new CountDownLatch(1);
            synchronized (frameLock) {
                frameLatch = latch;
                wantCaptureFrame = true;
            }
            boolean gotFrame = false;
            try {
                // 350ms 이내에 프레임이 도착하면 즉시 반환
                gotFrame = latch.await(350, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignore) {}
            wantCaptureFrame = false; // 타임아웃 시 대기 상태 해제 (skip 처리)

            synchronized (frameLock) {
                if (gotFrame && captureBitmap != null) {
                    try {
                        String json = visionEngine.analyzeBitmap(captureBitmap);

                        // 테이블 최초 인식 시 원본 스냅샷을 PNG로 저장
                        if (!savedDebugSample && json != null && json.contains("\"has_table\":true")) {
                            savedDebugSample = true;
                            try {
                                File out = new File(
                                        getExternalFilesDir(null), "ms2130_sample.png");
                                FileOutputStream fos = new FileOutputStream(out);
                                captureBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                fos.close();
                            } catch (Throwable ignore) {}
                        }
                        return json;
                    } catch (Throwable t) {
                        String msg = String.valueOf(t.getMessage()).replace("\"", "");
                        return "{\"connected\":true,\"streaming\":true,\"has_table\":false,\"err\":\"" + msg + "\"}";
                    }
                }
            }
            return "{\"connected\":true,\"streaming\":true,\"has_table\":false}";
        }

        private boolean ecoMode = false;
        @JavascriptInterface
        public boolean toggleEcoMode() {
            ecoMode = !ecoMode;
            runOnUiThread(() -> {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.screenBrightness = ecoMode ? 0.22f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                getWindow().setAttributes(lp);
            });
            return ecoMode;
        }

        @JavascriptInterface
        public String getHWID() {
            try {
                String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                if ("0123456789abcdef".equalsIgnoreCase(id)) return "MODEL-SERIAL-PLACEHOLDER";
                String shortId = (id != null && id.length() >= 8) ? id.substring(0, 8).toUpperCase() : "CLIENT";
                String prefix = Build.MODEL.replaceAll("[^a-zA-Z0-9]", "");
                return prefix + "-" + shortId;
            } catch (Exception e) { return Build.MODEL + "-DEVICE"; }
        }
    }

    // ══════════════════════════════════════════
    //  TextureView 콜백
    // ══════════════════════════════════════════
    @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
        activeSurfaceTexture = st;
    }
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {}
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        activeSurfaceTexture = null; return true;
    }
    @Override public void onSurfaceTextureUpdated(SurfaceTexture st) { uvcFrameCount++; }

    private void notifyJsCaptureStatus() {
        if (webView != null) webView.post(() ->
                webView.evaluateJavascript(
                        "if(window.onCaptureStatusChanged) window.onCaptureStatusChanged("
                                + isExternalCaptureConnected + ");", null));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseUvcCamera();
        if (usbMonitor != null) {
            try { usbMonitor.unregister(); } catch (Throwable ignore) {}
            try { usbMonitor.destroy(); } catch (Throwable ignore) {}
            usbMonitor = null;
        }
    }
}
