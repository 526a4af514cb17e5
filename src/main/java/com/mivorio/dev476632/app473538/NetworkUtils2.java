package com.mivorio.dev476632.app473538;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtils2 {
    /**
     * True when a network interface other than the loopback one is up.
     */
    public static boolean isOnline() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
