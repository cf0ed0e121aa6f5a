// Stand-in for the paired computer on the far side of the Bluetooth HID link (see below).
package com.syririx.ime.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHidDevice;
import android.bluetooth.BluetoothHidDeviceAppQosSettings;
import android.bluetooth.BluetoothHidDeviceAppSdpSettings;
import android.bluetooth.BluetoothProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the paired computer on the far side of the Bluetooth HID link, i.e. for
 * android.bluetooth.BluetoothHidDevice (the HID-device profile proxy), which Robolectric does not
 * shadow. It answers registerApp, unregisterApp, connect, disconnect, sendReport and
 * getConnectedDevices as the Bluetooth stack does with a bonded host in range, reports app status
 * and connection changes through the app's callback on the app's executor, keeps every report it
 * receives, and types key reports into text the way a host with a US layout does. Enable with @Config(shadows = ShadowBluetoothHidDevice.class).
 */
@Implements(value = BluetoothHidDevice.class, minSdk = 28)
public class ShadowBluetoothHidDevice {

  /** One report as received by the host. */
  public static final class Report {
    public final int id;
    public final byte[] data;

    Report(int id, byte[] data) {
      this.id = id;
      this.data = data;
    }
  }

  private static final String PLAIN = "1234567890\n\u001b\b\t -=[]\\#;'`,./";
  private static final String SHIFTED = "!@#$%^&*()\n\u001b\b\t _+{}|~:\"~<>?";

  private final List<Report> reports = new CopyOnWriteArrayList<>();
  private Executor executor;
  private BluetoothHidDevice.Callback callback;
  private volatile BluetoothDevice connected;

  @Implementation
  protected boolean registerApp(BluetoothHidDeviceAppSdpSettings sdp,
      BluetoothHidDeviceAppQosSettings inQos, BluetoothHidDeviceAppQosSettings outQos,
      Executor executor, BluetoothHidDevice.Callback callback) {
    if (this.callback != null) return false;
    this.executor = executor;
    this.callback = callback;
    executor.execute(() -> callback.onAppStatusChanged(null, true));
    return true;
  }

  @Implementation
  protected boolean unregisterApp() {
    BluetoothHidDevice.Callback cb = callback;
    if (cb == null) return false;
    if (connected != null) disconnect(connected);
    callback = null;
    executor.execute(() -> cb.onAppStatusChanged(null, false));
    return true;
  }

  /** The app asks the host to connect; one host at a time, as the HID-device service allows. */
  @Implementation
  protected boolean connect(BluetoothDevice device) {
    if (callback == null || connected != null) return false;
    state(device, BluetoothProfile.STATE_CONNECTING);
    hostConnects(device);
    return true;
  }

  @Implementation
  protected boolean disconnect(BluetoothDevice device) {
    if (callback == null || !device.equals(connected)) return false;
    connected = null;
    state(device, BluetoothProfile.STATE_DISCONNECTED);
    return true;
  }

  @Implementation
  protected boolean sendReport(BluetoothDevice device, int id, byte[] data) {
    if (callback == null || !device.equals(connected)) return false;
    reports.add(new Report(id, data.clone()));
    return true;
  }

  @Implementation
  protected List<BluetoothDevice> getConnectedDevices() {
    BluetoothDevice d = connected;
    return d == null ? Collections.emptyList() : Collections.singletonList(d);
  }

  /** The host itself opens the link to the registered app (the user picked it on the computer). */
  public void hostConnects(BluetoothDevice host) {
    connected = host;
    state(host, BluetoothProfile.STATE_CONNECTED);
  }

  public boolean isRegistered() {
    return callback != null;
  }

  /** The data of the reports received with this report id, in order. */
  public List<byte[]> reports(int id) {
    List<byte[]> out = new ArrayList<>();
    for (Report r : reports) if (r.id == id) out.add(r.data);
    return out;
  }

  public void clearReports() {
    reports.clear();
  }

  /**
   * Text typed by the keyboard reports (id 1): each newly pressed key yields its character, shifted
   * while a Shift bit is held. Keys pressed with Ctrl, Alt or GUI are shortcuts and type nothing.
   */
  public String typedText() {
    StringBuilder sb = new StringBuilder();
    List<Integer> held = new ArrayList<>();
    for (byte[] r : reports(1)) {
      boolean shift = (r[0] & 0x22) != 0;
      boolean shortcut = (r[0] & ~0x22) != 0;
      List<Integer> now = new ArrayList<>();
      for (int i = 2; i < r.length; i++) {
        int code = r[i] & 0xFF;
        if (code == 0) continue;
        now.add(code);
        if (held.contains(code) || shortcut) continue;
        if (code >= 0x04 && code <= 0x1D) {
          char c = (char) ('a' + code - 0x04);
          sb.append(shift ? Character.toUpperCase(c) : c);
        } else if (code >= 0x1E && code < 0x1E + PLAIN.length()) {
          sb.append((shift ? SHIFTED : PLAIN).charAt(code - 0x1E));
        }
      }
      held = now;
    }
    return sb.toString();
  }

  private void state(BluetoothDevice device, int state) {
    BluetoothHidDevice.Callback cb = callback;
    executor.execute(() -> cb.onConnectionStateChanged(device, state));
  }
}
