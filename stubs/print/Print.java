/*
 * Stand-in for the handheld printer maker's SDK: opening the printer port.
 * Only Bluetooth ports ("Bluetooth,<MAC address>") are handled: the bonded
 * device with that address is connected over an RFCOMM (serial port) socket,
 * which is kept open in a static field.
 */
package print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class Print {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final int ERROR_ARGUMENT = -1;
    private static final int ERROR_ADAPTER = -2;
    private static final int ERROR_NOT_BONDED = -3;
    private static final int ERROR_CONNECT = -4;

    private static BluetoothSocket socket;

    /**
     * Opens the port described by "Bluetooth,AA:BB:CC:DD:EE:FF". Blocking (call it off the
     * main thread). 0 on success; -1 bad argument, -2 no Bluetooth adapter or it is off,
     * -3 no bonded device with that address, -4 the connection failed.
     */
    public static synchronized int PortOpen(Context context, String port) {
        if (port == null) {
            return ERROR_ARGUMENT;
        }
        int comma = port.indexOf(',');
        if (comma < 0 || !port.substring(0, comma).trim().equalsIgnoreCase("Bluetooth")) {
            return ERROR_ARGUMENT;
        }
        String address = port.substring(comma + 1).trim().toUpperCase(Locale.ROOT);
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return ERROR_ARGUMENT;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            if (adapter == null || !adapter.isEnabled()) {
                return ERROR_ADAPTER;
            }
            BluetoothDevice device = null;
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded != null) {
                for (BluetoothDevice d : bonded) {
                    if (address.equalsIgnoreCase(d.getAddress())) {
                        device = d;
                        break;
                    }
                }
            }
            if (device == null) {
                return ERROR_NOT_BONDED;
            }
            closeSocket();
            try {
                adapter.cancelDiscovery();
            } catch (SecurityException ignored) {
                // discovery is not ours to stop; connecting still works, only slower
            }
            BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
            try {
                s.connect();
            } catch (IOException e) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
                return ERROR_CONNECT;
            }
            socket = s;
            return 0;
        } catch (SecurityException e) {
            // Bluetooth permission missing: the adapter cannot be used
            return ERROR_ADAPTER;
        } catch (IOException e) {
            return ERROR_CONNECT;
        }
    }

    private static void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }
}
