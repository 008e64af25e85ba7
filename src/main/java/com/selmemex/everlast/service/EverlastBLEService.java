/*
 * Wraps one GATT connection to the band and reports each result as a broadcast whose action is
 * PREFIX plus a name, so callers learn outcomes through receivers rather than return values. The
 * expected order is an optional scan, then connect, then waiting for
 * ACTION_GATT_SERVICES_DISCOVERED, then setNotifyTrue and the write commands. Notifications from
 * the band come back as ACTION_DATA_AVAILABLE, with the raw bytes under EXTRA_DATA. mBluetoothGatt
 * and mConnectionState are shared between the public calls and the GATT callbacks. The notify and
 * write calls need mBluetoothGatt to be set; without it they broadcast a failure.
 */
package com.selmemex.everlast.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.selmemex.everlast.helper.ParserHelper;

import java.util.UUID;

/**
 * Talks to the band over Bluetooth LE and broadcasts every outcome under the
 * "com.selmemex.everlast.bluetooth.le." actions the activities register.
 */
public class EverlastBLEService extends Service {

    private static final String TAG = "EverlastBLEService";
    private static final String PREFIX = "com.selmemex.everlast.bluetooth.le.";
    /**
     * Key of the byte array extra on ACTION_DATA_AVAILABLE.
     */
    public static final String EXTRA_DATA = PREFIX + "UPADTEDATA";

    public static final UUID UUID_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_NOTIFY = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * The descriptor that setNotifyTrue writes on the notify characteristic to turn notifications
     * on.
     */
    public static final UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set to CONNECTING by connect and changed by the GATT callback and by close. The disconnect
     * branch reads it to tell a failed connect from a dropped link.
     */
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Lets scan(false) stop only a scan that scan(true) started.
     */
    private boolean mScanning = false;

    public class LocalBinder extends Binder {
        public EverlastBLEService getService() {
            return EverlastBLEService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Drops the connection when the last client unbinds.
        close();
        return super.onUnbind(intent);
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Sends one broadcast per advertisement seen, with the device and its RSSI under the
            // standard BluetoothDevice extras; repeats for the same band are not filtered here.
            Intent intent = new Intent(PREFIX + "ACTION_DEVICE_FOUND");
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, result.getDevice());
            intent.putExtra(BluetoothDevice.EXTRA_RSSI, result.getRssi());
            sendBroadcast(intent);
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                broadcast("ACTION_GATT_CONNECTED");
                // A false return means discovery never started, so no onServicesDiscovered will
                // follow and the failure is reported at once.
                if (!gatt.discoverServices()) {
                    broadcast("ACTION_GATT_SERVICES_DISCOVER_FAIL");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Read before the reset below: a disconnect while still CONNECTING with a
                // non-success status is reported as ACTION_GATT_CONNECTED_FAIL, and anything else
                // as ACTION_GATT_DISCONNECTED.
                boolean wasConnecting = mConnectionState == BluetoothProfile.STATE_CONNECTING;
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                // The GATT is closed on every disconnect, so a later connect opens a new one.
                gatt.close();
                // The field is cleared only when it holds this same object, so a late callback
                // from an older GATT does not drop a newer connection.
                if (gatt == mBluetoothGatt) {
                    mBluetoothGatt = null;
                }
                broadcast(wasConnecting && status != BluetoothGatt.GATT_SUCCESS
                        ? "ACTION_GATT_CONNECTED_FAIL" : "ACTION_GATT_DISCONNECTED");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Success also needs UUID_SERVICE to be present, so a device without that service
            // counts as a failed discovery.
            if (status == BluetoothGatt.GATT_SUCCESS && gatt.getService(UUID_SERVICE) != null) {
                broadcast("ACTION_GATT_SERVICES_DISCOVERED");
            } else {
                broadcast("ACTION_GATT_SERVICES_DISCOVER_FAIL");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The success action has no ACTION_ prefix, so receivers must match WRITE_DESCRIPTOR
            // exactly as written.
            broadcast(status == BluetoothGatt.GATT_SUCCESS ? "WRITE_DESCRIPTOR" : "ACTION_WRITE_DESCRIPTOR_FAIL");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            broadcast(status == BluetoothGatt.GATT_SUCCESS
                    ? "ACTION_WRITE_CHARACTERISTIC_SUCCESS" : "ACTION_WRITE_CHARACTERISTIC_FAIL");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Intent intent = new Intent(PREFIX + "ACTION_DATA_AVAILABLE");
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
            sendBroadcast(intent);
        }
    };

    private void broadcast(String action) {
        Log.i(TAG, action);
        sendBroadcast(new Intent(PREFIX + action));
    }

    private BluetoothAdapter getAdapter() {
        // Looked up once and cached; it stays null when the system has no Bluetooth manager, and
        // each caller checks for that.
        if (mBluetoothAdapter == null) {
            BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = manager != null ? manager.getAdapter() : null;
        }
        return mBluetoothAdapter;
    }

    /**
     * Starts or stops the LE scan; each band found is broadcast as ACTION_DEVICE_FOUND.
     */
    public void scan(boolean enable) {
        BluetoothAdapter adapter = getAdapter();
        // There is no scanner when the adapter is missing or turned off, and then the call does
        // nothing, not even a stop.
        BluetoothLeScanner scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            return;
        }
        if (enable) {
            mScanning = true;
            scanner.startScan(mScanCallback);
        } else if (mScanning) {
            mScanning = false;
            scanner.stopScan(mScanCallback);
        }
    }

    public boolean connect(String address, boolean autoConnect) {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || address == null) {
            return false;
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // Set before connectGatt so that a disconnect callback arriving during the call is read as
        // a failed connect.
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        BluetoothGatt gatt = device.connectGatt(this, autoConnect, mGattCallback);
        // If that callback has already reset the state to DISCONNECTED, it has also closed this
        // GATT, so the GATT is not stored.
        if (mConnectionState != BluetoothProfile.STATE_DISCONNECTED) {
            mBluetoothGatt = gatt;
        }
        // true only means the attempt was made; its outcome arrives as a broadcast.
        return true;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // Only asks for a disconnect; the callback then closes the GATT, clears the field and
            // broadcasts.
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            // Closes at once without waiting for a callback, so the state is reset here as well.
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    /**
     * Enables the band's notifications; the descriptor write is broadcast as WRITE_DESCRIPTOR.
     */
    public void setNotifyTrue() {
        BluetoothGattService service = mBluetoothGatt != null ? mBluetoothGatt.getService(UUID_SERVICE) : null;
        BluetoothGattCharacteristic notify = service != null ? service.getCharacteristic(UUID_NOTIFY) : null;
        // Both steps are needed: the local enable routes notifications to onCharacteristicChanged,
        // and the descriptor write below asks the band to send them. A failure at either step
        // gives the same fail broadcast.
        if (notify == null || !mBluetoothGatt.setCharacteristicNotification(notify, true)) {
            broadcast("ACTION_WRITE_DESCRIPTOR_FAIL");
            return;
        }
        BluetoothGattDescriptor descriptor = notify.getDescriptor(UUID_CLIENT_CONFIG);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!mBluetoothGatt.writeDescriptor(descriptor)) {
            broadcast("ACTION_WRITE_DESCRIPTOR_FAIL");
        }
    }

    /**
     * The command bytes come from ParserHelper, and the result arrives as
     * ACTION_WRITE_CHARACTERISTIC_SUCCESS or ACTION_WRITE_CHARACTERISTIC_FAIL.
     */
    public void requestAllBLEData(Context context) {
        write(ParserHelper.requestAllData(context, 0));
    }

    public void request1HourBLEData(int label) {
        write(ParserHelper.request1HourData(label));
    }

    public void setUnitData(Context context) {
        write(ParserHelper.setUnitData(context));
    }

    public void requestScreenData() {
        write(ParserHelper.requestScreenData());
    }

    private void write(byte[] value) {
        BluetoothGattService service = mBluetoothGatt != null ? mBluetoothGatt.getService(UUID_SERVICE) : null;
        BluetoothGattCharacteristic characteristic = service != null ? service.getCharacteristic(UUID_WRITE) : null;
        if (characteristic == null) {
            broadcast("ACTION_WRITE_CHARACTERISTIC_FAIL");
            return;
        }
        characteristic.setValue(value);
        // A false return means the write was not queued, so no onCharacteristicWrite will come and
        // the failure is broadcast here.
        if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
            broadcast("ACTION_WRITE_CHARACTERISTIC_FAIL");
        }
    }
}
