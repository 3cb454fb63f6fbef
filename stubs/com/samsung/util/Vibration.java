package com.samsung.util;

/**
 * Plain stand-in for the Samsung phone's vibration device (com.samsung.util.Vibration),
 * which no registry serves. It keeps until when the phone would vibrate; nothing moves.
 */
public class Vibration {

    private static long vibratingUntil;

    public static void start(int level, int timeout) {
        vibratingUntil = System.currentTimeMillis() + timeout;
    }

    public static void stop() {
        vibratingUntil = 0;
    }
}
