package com.nortetix.ui;

/**
 * Calls throw UnsatisfiedLinkError unless a native library implementing them is loaded.
 */
public class NativeWindowManager {
    // bring the application to front
    public static native void nativeAppToFront();

    // bring the window with the given native handle to front
    public static native void nativeWindowToFront(long windowHandle);
}
