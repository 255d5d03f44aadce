// Stand-in for the UVC library's USB monitor: it turns the system's USB attach and detach
// broadcasts into listener calls, and asks UsbManager whether the app may open a device.
package com.serenegiant.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashSet;
import java.util.Set;

public class USBMonitor {

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);
        void onDettach(UsbDevice device);
        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);
        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);
        void onCancel(UsbDevice device);
    }

    public static class UsbControlBlock {
        final UsbDevice device;

        /**
         * The block here only keeps the device, whereas the library's block opens a
         * UsbDeviceConnection to it.
         */
        UsbControlBlock(UsbDevice device) {
            this.device = device;
        }
    }

    private final Context context;
    private final OnDeviceConnectListener listener;
    private final Set<String> opened = new HashSet<>();
    private UsbControlBlock connected;
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
            if (device == null) return;
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                listener.onAttach(device);
                return;
            }
            if (connected != null && connected.device.getDeviceName().equals(device.getDeviceName())) {
                UsbControlBlock block = connected;
                connected = null;
                listener.onDisconnect(device, block);
            }
            listener.onDettach(device);
        }
    };

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public synchronized void register() {
        if (registered) return;
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        registered = true;
    }

    public synchronized boolean isRegistered() {
        return registered;
    }

    public synchronized void unregister() {
        if (!registered) return;
        context.unregisterReceiver(receiver);
        registered = false;
    }

    public void destroy() {
        unregister();
        connected = null;
        opened.clear();
    }

    /**
     * Without permission this stub calls onCancel at once, unlike the library, which asks
     * UsbManager for permission and reports onConnect or onCancel once the user answers.
     */
    public void requestPermission(UsbDevice device) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null || !manager.hasPermission(device)) {
            listener.onCancel(device);
            return;
        }
        boolean createNew = opened.add(device.getDeviceName());
        connected = new UsbControlBlock(device);
        listener.onConnect(device, connected, createNew);
    }
}
