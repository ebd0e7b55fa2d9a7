package com.nortetix;

/**
 * The operating system this JVM runs on.
 */
public enum Platform {
    mac, win, other;

    public static final Platform current = detect(System.getProperty("os.name", ""));

    static Platform detect(String osName) {
        String name = osName.toLowerCase();
        if (name.startsWith("mac")) return mac;
        if (name.startsWith("windows")) return win;
        return other;
    }

    public static boolean isMac() {
        return current == mac;
    }

    public static boolean isWin() {
        return current == win;
    }
}
