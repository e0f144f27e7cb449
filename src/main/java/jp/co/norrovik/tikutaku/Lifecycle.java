package jp.co.norrovik.tikutaku;

/**
 * Declares two native methods with no arguments, implemented outside Java.
 */
public class Lifecycle {
    public static native void activate();
    public static native void deactivate();
}
