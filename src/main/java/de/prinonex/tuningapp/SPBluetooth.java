package de.prinonex.tuningapp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's Bluetooth LE link to the pedal box. There is one instance for the app: it connects to
 * the stored box, or scans for one that advertises the remote-control service, and then reads and
 * writes the box's characteristics one operation at a time. The delegate hears every answer and
 * every change of the link on the main thread.
 */
public class SPBluetooth {

    public interface SPBluetoothDelegate {
        void bluetoothDidUpdateValues(JSONObject valueDict);

        void bluetoothDidUpdateConnection(Boolean isOnline);
    }

    static final String EXTRA_DATA_CURRENT_MODE = "de.prinonex.tuningapp.EXTRA_DATA_CURRENT_MODE";
    static final String EXTRA_DATA_CUSTOM_CURVE = "de.prinonex.tuningapp.EXTRA_DATA_CUSTOM_CURVE";
    static final String EXTRA_DATA_LIMIT_PERCENTAGE = "de.prinonex.tuningapp.EXTRA_DATA_LIMIT_PERCENTAGE";
    static final String EXTRA_DATA_PASSWORD_VALID = "de.prinonex.tuningapp.EXTRA_DATA_PASSWORD_VALID";

    /**
     * The standard client characteristic configuration descriptor; writing it turns notifications
     * on at the box.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static SPBluetooth instance;

    public boolean mConnected = false;
    public boolean mServicesDiscovered = false;
    public boolean mPasswordValidationAvailable = false;

    private final Context context;
    /**
     * GATT callbacks arrive on a binder thread; everything they change is handled on the main
     * thread, where the delegate touches views.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SPBluetoothDelegate delegate;
    /**
     * Set while a scan runs.
     */
    private BluetoothLeScanner scanner;
    /**
     * Set from connectGatt until the link drops, so a connection attempt counts as under way.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Android's GATT refuses an operation while another one is pending, so they wait here and the
     * next one is sent from the callback of the last.
     */
    private final LinkedList<Operation> operations = new LinkedList<>();
    private boolean operationPending = false;

    private SPBluetooth(Context context) {
        this.context = context;
    }

    /**
     * Returns the app's instance. Whenever there is neither a link nor an attempt under way, it
     * starts one.
     */
    public static synchronized SPBluetooth INSTANCE(Context context) {
        if (instance == null) {
            instance = new SPBluetooth(context.getApplicationContext());
        }
        if (instance.scanner == null && instance.bluetoothGatt == null) {
            instance.connect();
        }
        return instance;
    }

    public void setDelegate(SPBluetoothDelegate delegate) {
        this.delegate = delegate;
    }

    public boolean isConnected() {
        return mConnected;
    }

    // -----------------------------------------------------------------------------------------------------------------
    //  Connect: to the stored box, or scan for one
    // -----------------------------------------------------------------------------------------------------------------

    private void connect() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }

        String deviceAddress = SPCredentials.getStringForKey(context, SPCredentialKey.sDEVICEADDRESS);
        if (deviceAddress != null) {
            bluetoothGatt = adapter.getRemoteDevice(deviceAddress).connectGatt(context, false, gattCallback);
            return;
        }

        scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(PrinoNexGattAttributes.GP_REMOTE_CONTROL_SERVICE)).build();
            scanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), scanCallback);
        }
    }

    /**
     * Scan results arrive on the main thread. The scan stops at the first box, whose address is
     * stored for the next start.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (scanner == null) {
                return;
            }
            scanner.stopScan(this);
            scanner = null;

            BluetoothDevice device = result.getDevice();
            SPCredentials.setStringForKey(context, SPCredentialKey.sDEVICEADDRESS, device.getAddress());
            bluetoothGatt = device.connectGatt(context, false, gattCallback);
        }

        @Override
        public void onScanFailed(int errorCode) {
            scanner = null;
        }
    };

    public void disconnectBTLEDevice() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
        dropLink();
    }

    /**
     * Closes the link without telling the delegate; a closed GATT client hears nothing more.
     */
    private void dropLink() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        mConnected = false;
        mServicesDiscovered = false;
        mPasswordValidationAvailable = false;
        operations.clear();
        operationPending = false;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == bluetoothGatt) {
                        connectionStateChanged(newState);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == bluetoothGatt && status == BluetoothGatt.GATT_SUCCESS) {
                        servicesDiscovered();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            operationDone(gatt, status == BluetoothGatt.GATT_SUCCESS ? characteristic : null);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            operationDone(gatt, null);
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == bluetoothGatt && status == BluetoothGatt.GATT_SUCCESS
                            && isCharacteristic(descriptor.getCharacteristic(), PrinoNexGattAttributes.GP_PASSWORD_VALID)) {
                        mPasswordValidationAvailable = true;
                    }
                }
            });
            operationDone(gatt, null);
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final BluetoothGattCharacteristic changed = characteristic;
            final byte[] value = characteristic.getValue();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == bluetoothGatt) {
                        valueReceived(changed, value);
                    }
                }
            });
        }
    };

    private void connectionStateChanged(int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            mConnected = true;
            bluetoothGatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            boolean wasConnected = mConnected;
            dropLink();
            // A failed attempt changes nothing the app has seen; a lost link does.
            if (!wasConnected) {
                return;
            }
        } else {
            return;
        }
        if (delegate != null) {
            delegate.bluetoothDidUpdateConnection(mConnected);
        }
    }

    /**
     * Turns on the notifications of the password-valid characteristic, which answers each code the
     * app writes.
     */
    private void servicesDiscovered() {
        mServicesDiscovered = true;

        BluetoothGattCharacteristic passwordValid = findCharacteristic(PrinoNexGattAttributes.GP_PASSWORD_VALID);
        if (passwordValid != null && bluetoothGatt.setCharacteristicNotification(passwordValid, true)) {
            BluetoothGattDescriptor descriptor = passwordValid.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor != null) {
                operations.add(new Operation(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
                nextOperation();
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    //  Reads and writes, one at a time
    // -----------------------------------------------------------------------------------------------------------------

    public void setModeValue(int mode) {
        queue(PrinoNexGattAttributes.GP_LEVEL, new byte[]{(byte) mode});
    }

    /**
     * @param data the limit as a little-endian float, the fraction of 1
     */
    public void setLimitValue(byte[] data) {
        queue(PrinoNexGattAttributes.GP_LIMIT_PERCENTAGE, data);
    }

    /**
     * @param values the curve as time and value pairs, each number sent as a little-endian 16-bit
     *               value
     */
    public void setTuningValues(JSONArray values) {
        ByteBuffer data = ByteBuffer.allocate(values.length() * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int index = 0; index < values.length(); index++) {
            data.putShort((short) values.optInt(index));
        }
        queue(PrinoNexGattAttributes.GP_CUSTOM_CURVE, data.array());
    }

    public void setPassword(String password) {
        queue(PrinoNexGattAttributes.GP_SET_PASSWORD, password.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Writes a code to the box, which answers through the password-valid notification.
     *
     * @return false when there is no link or the box has no such characteristic
     */
    public boolean validatePassword(String password) {
        return queue(PrinoNexGattAttributes.GP_PASSWORD, password.getBytes(StandardCharsets.US_ASCII));
    }

    public void getModeValue() {
        queue(PrinoNexGattAttributes.GP_LEVEL, null);
    }

    public void getCustomCurve() {
        queue(PrinoNexGattAttributes.GP_CUSTOM_CURVE, null);
    }

    public void getLimitValue() {
        queue(PrinoNexGattAttributes.GP_LIMIT_PERCENTAGE, null);
    }

    /**
     * Queues a write of value, or a read where value is null.
     *
     * @return false, and nothing queued, without a link or without the characteristic
     */
    private boolean queue(String uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = mConnected ? findCharacteristic(uuid) : null;
        if (characteristic == null) {
            return false;
        }
        operations.add(new Operation(characteristic, value));
        nextOperation();
        return true;
    }

    private void nextOperation() {
        while (!operationPending && !operations.isEmpty() && bluetoothGatt != null) {
            Operation operation = operations.poll();
            if (operation.descriptor != null) {
                operation.descriptor.setValue(operation.value);
                operationPending = bluetoothGatt.writeDescriptor(operation.descriptor);
            } else if (operation.value == null) {
                operationPending = bluetoothGatt.readCharacteristic(operation.characteristic);
            } else {
                operation.characteristic.setValue(operation.value);
                operationPending = bluetoothGatt.writeCharacteristic(operation.characteristic);
            }
        }
    }

    /**
     * Called from a GATT callback when the pending operation is over.
     *
     * @param read the characteristic read, or null
     */
    private void operationDone(final BluetoothGatt gatt, final BluetoothGattCharacteristic read) {
        final byte[] value = read == null ? null : read.getValue();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (gatt != bluetoothGatt) {
                    return;
                }
                operationPending = false;
                if (read != null) {
                    valueReceived(read, value);
                }
                nextOperation();
            }
        });
    }

    /**
     * Decodes an answer of the box and hands it to the delegate under the key its callers test.
     */
    private void valueReceived(BluetoothGattCharacteristic characteristic, byte[] value) {
        JSONObject valueDict = new JSONObject();
        try {
            if (isCharacteristic(characteristic, PrinoNexGattAttributes.GP_LEVEL)) {
                valueDict.put(EXTRA_DATA_CURRENT_MODE, value[0] & 0xFF);
            } else if (isCharacteristic(characteristic, PrinoNexGattAttributes.GP_CUSTOM_CURVE)) {
                short[] curve = new short[value.length / 2];
                ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(curve);
                valueDict.put(EXTRA_DATA_CUSTOM_CURVE, curve);
            } else if (isCharacteristic(characteristic, PrinoNexGattAttributes.GP_LIMIT_PERCENTAGE)) {
                float limit = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                valueDict.put(EXTRA_DATA_LIMIT_PERCENTAGE, Math.round(limit * 100));
            } else if (isCharacteristic(characteristic, PrinoNexGattAttributes.GP_PASSWORD_VALID)) {
                StringBuilder hex = new StringBuilder();
                for (byte b : value) {
                    hex.append(String.format("%02X", b));
                }
                valueDict.put(EXTRA_DATA_PASSWORD_VALID, hex.toString());
            } else {
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        if (delegate != null) {
            delegate.bluetoothDidUpdateValues(valueDict);
        }
    }

    private BluetoothGattCharacteristic findCharacteristic(String uuid) {
        if (bluetoothGatt == null) {
            return null;
        }
        for (BluetoothGattService service : bluetoothGatt.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    private static boolean isCharacteristic(BluetoothGattCharacteristic characteristic, String uuid) {
        return characteristic.getUuid().equals(UUID.fromString(uuid));
    }

    /**
     * A queued GATT operation: a characteristic read (value null) or write, or a descriptor write.
     */
    private static class Operation {
        final BluetoothGattCharacteristic characteristic;
        final BluetoothGattDescriptor descriptor;
        final byte[] value;

        Operation(BluetoothGattCharacteristic characteristic, byte[] value) {
            this.characteristic = characteristic;
            this.descriptor = null;
            this.value = value;
        }

        Operation(BluetoothGattDescriptor descriptor, byte[] value) {
            this.characteristic = null;
            this.descriptor = descriptor;
            this.value = value;
        }
    }
}
