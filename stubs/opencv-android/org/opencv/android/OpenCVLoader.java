// Stand-in for OpenCV's Android loader (Android-only glue that no served package has for the JVM):
// loads the native library that the openpnp OpenCV package ships for this machine.
package org.opencv.android;

public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
}
