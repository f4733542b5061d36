package com.jalrivel.app043;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Network and storage checks that need no Context: the device counts as online when a network
 * interface other than loopback is up and has an address.
 */
final class NetworkUtil {

  private NetworkUtil() {
  }

  static boolean isOnline() {
    try {
      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      if (interfaces != null) {
        for (NetworkInterface ni : Collections.list(interfaces)) {
          if (ni.isUp() && !ni.isLoopback() && ni.getInetAddresses().hasMoreElements()) {
            return true;
          }
        }
      }
    } catch (SocketException e) {
      // no interface can be read: offline
    }
    return false;
  }

  static boolean isConnected() {
    return isOnline();
  }

  /** External storage is mounted and writable. */
  static boolean isStorageAvailable() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
