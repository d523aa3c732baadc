// Stand-in for the pedal box (stubs/box), a Bluetooth LE device that is not rebuilt here. It lives
// in Robolectric's Bluetooth shadows, registered for every run in robolectric.properties: it
// advertises the remote-control service to LE scans, takes GATT connections at its address and
// answers reads and writes from the state it keeps. Test class path only.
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
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class PedalBox {

    public static final String ADDRESS = "0C:1C:57:00:00:01";

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * GATT_ERROR, what Android reports when a connection attempt fails.
     */
    private static final int GATT_ERROR = 133;
    /**
     * GATT_CONN_TIMEOUT, what Android reports when the device went out of range.
     */
    private static final int GATT_CONN_TIMEOUT = 8;

    private static boolean inRange;
    private static String code;
    private static int mode;
    private static byte[] limit;
    private static byte[] curve;
    private static byte passwordValid;
    private static boolean silent;
    private static GattShadow link;
    private static final List<ScannerShadow> scanners = new ArrayList<>();

    /**
     * Out of range, code unset, mode 1, limit 100 %, a curve of zeros.
     */
    public static void reset() {
        inRange = false;
        code = null;
        mode = 1;
        limit = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(1f).array();
        curve = new byte[20];
        passwordValid = 0;
        silent = false;
        link = null;
        scanners.clear();
    }

    static {
        reset();
    }

    public static void setCode(String accessCode) {
        code = accessCode;
    }

    /**
     * In range, the box advertises to running scans; out of range, its link drops.
     */
    public static void setInRange(boolean reachable) {
        inRange = reachable;
        if (reachable) {
            advertise();
        } else if (link != null) {
            link.linked = false;
            link.post(new CallbackCall(link) {
                @Override
                void call(BluetoothGattCallback callback, BluetoothGatt gatt) {
                    callback.onConnectionStateChange(gatt, GATT_CONN_TIMEOUT, BluetoothProfile.STATE_DISCONNECTED);
                }
            });
            link = null;
        }
    }

    /**
     * Sets the state the box holds, as its last use left it.
     */
    public static void setState(int boxMode, float limitFraction, short... curveValues) {
        mode = boxMode;
        limit = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(limitFraction).array();
        ByteBuffer curveBytes = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        curveBytes.asShortBuffer().put(curveValues);
        curve = curveBytes.array();
    }

    /**
     * A silent box takes codes but never notifies whether they were right.
     */
    public static void setSilent(boolean quiet) {
        silent = quiet;
    }

    /**
     * @return whether the last code written was right
     */
    public static boolean codeAccepted() {
        return passwordValid == 1;
    }

    public static String code() {
        return code;
    }

    public static int mode() {
        return mode;
    }

    /**
     * @return the limit as the box holds it: a fraction of 1
     */
    public static float limit() {
        return ByteBuffer.wrap(limit).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    /**
     * @return the curve's little-endian 16-bit values
     */
    public static short[] curve() {
        short[] values = new short[curve.length / 2];
        ByteBuffer.wrap(curve).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(values);
        return values;
    }

    public static boolean isLinked() {
        return link != null;
    }

    private static void advertise() {
        final ScanResult advertisement = advertisement();
        for (ScannerShadow scanner : scanners) {
            for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
                final ScanCallback callback = scan.scanCallback();
                boolean matches = scan.scanFilters().isEmpty();
                for (ScanFilter filter : scan.scanFilters()) {
                    matches |= filter.matches(advertisement);
                }
                if (callback != null && matches) {
                    final ScannerShadow scanning = scanner;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (inRange && scanning.getScanCallbacks().contains(callback)) {
                                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * The box's advertising data: its flags, then the complete list of 128-bit service UUIDs with
     * the remote-control service, least significant byte first.
     */
    private static ScanResult advertisement() {
        UUID service = UUID.fromString(PrinoNexGattAttributes.GP_REMOTE_CONTROL_SERVICE);
        byte[] record = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[]{2, 0x01, 0x06, 17, 0x07})
                .putLong(service.getLeastSignificantBits())
                .putLong(service.getMostSignificantBits())
                .array();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        return new ScanResult(device, ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos());
    }

    /**
     * The box's services, new for each link as Android builds them for each client: remote control
     * (mode, limit, curve) and security (code, new code, and whether the last code was right).
     */
    private static List<BluetoothGattService> services() {
        BluetoothGattService remoteControl = new BluetoothGattService(UUID.fromString(PrinoNexGattAttributes.GP_REMOTE_CONTROL_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int readWrite = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        remoteControl.addCharacteristic(characteristic(PrinoNexGattAttributes.GP_LEVEL, readWrite));
        remoteControl.addCharacteristic(characteristic(PrinoNexGattAttributes.GP_LIMIT_PERCENTAGE, readWrite));
        remoteControl.addCharacteristic(characteristic(PrinoNexGattAttributes.GP_CUSTOM_CURVE, readWrite));

        BluetoothGattService security = new BluetoothGattService(UUID.fromString(PrinoNexGattAttributes.GP_SECURITY_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        security.addCharacteristic(characteristic(PrinoNexGattAttributes.GP_PASSWORD, BluetoothGattCharacteristic.PROPERTY_WRITE));
        security.addCharacteristic(characteristic(PrinoNexGattAttributes.GP_SET_PASSWORD, BluetoothGattCharacteristic.PROPERTY_WRITE));
        BluetoothGattCharacteristic passwordValid = characteristic(PrinoNexGattAttributes.GP_PASSWORD_VALID, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        passwordValid.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        security.addCharacteristic(passwordValid);

        return Arrays.asList(remoteControl, security);
    }

    private static BluetoothGattCharacteristic characteristic(String uuid, int properties) {
        return new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    private static boolean is(BluetoothGattCharacteristic characteristic, String uuid) {
        return characteristic.getUuid().equals(UUID.fromString(uuid));
    }

    private static byte[] read(BluetoothGattCharacteristic characteristic) {
        if (is(characteristic, PrinoNexGattAttributes.GP_LEVEL)) {
            return new byte[]{(byte) mode};
        } else if (is(characteristic, PrinoNexGattAttributes.GP_LIMIT_PERCENTAGE)) {
            return limit.clone();
        } else if (is(characteristic, PrinoNexGattAttributes.GP_CUSTOM_CURVE)) {
            return curve.clone();
        }
        return new byte[]{passwordValid};
    }

    /**
     * Applies a write of the linked client. A code sets the valid byte, which is notified when the
     * client turned notifications on; a new code is taken once a right code was given on the link.
     */
    private static void write(GattShadow client, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (is(characteristic, PrinoNexGattAttributes.GP_LEVEL)) {
            mode = value[0] & 0xFF;
        } else if (is(characteristic, PrinoNexGattAttributes.GP_LIMIT_PERCENTAGE)) {
            limit = value;
        } else if (is(characteristic, PrinoNexGattAttributes.GP_CUSTOM_CURVE)) {
            curve = value;
        } else if (is(characteristic, PrinoNexGattAttributes.GP_SET_PASSWORD)) {
            if (client.codeGiven) {
                code = new String(value, StandardCharsets.US_ASCII);
            }
        } else if (is(characteristic, PrinoNexGattAttributes.GP_PASSWORD)) {
            client.codeGiven = code != null && code.equals(new String(value, StandardCharsets.US_ASCII));
            passwordValid = (byte) (client.codeGiven ? 1 : 0);
            if (client.notifying && !silent) {
                final BluetoothGattCharacteristic valid = client.find(PrinoNexGattAttributes.GP_PASSWORD_VALID);
                final byte[] validValue = {passwordValid};
                client.post(new CallbackCall(client) {
                    @Override
                    void call(BluetoothGattCallback callback, BluetoothGatt gatt) {
                        valid.setValue(validValue);
                        callback.onCharacteristicChanged(gatt, valid, validValue);
                        callback.onCharacteristicChanged(gatt, valid);
                    }
                });
            }
        }
    }

    /**
     * A callback to a GATT client, delivered later on the main looper as Android delivers them
     * later on a binder thread, and never to a closed client.
     */
    private abstract static class CallbackCall implements Runnable {
        private final GattShadow client;

        CallbackCall(GattShadow client) {
            this.client = client;
        }

        abstract void call(BluetoothGattCallback callback, BluetoothGatt gatt);

        @Override
        public void run() {
            if (!client.isClosed()) {
                call(client.getGattCallback(), client.gatt);
            }
        }
    }

    @Implements(BluetoothLeScanner.class)
    public static class ScannerShadow extends ShadowBluetoothLeScanner {
        @Implementation
        @Override
        protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
            super.startScan(filters, settings, callback);
            if (!scanners.contains(this)) {
                scanners.add(this);
            }
            if (inRange) {
                advertise();
            }
        }
    }

    @Implements(BluetoothDevice.class)
    public static class DeviceShadow extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice device;

        /**
         * The link comes up when this is the box and it is in range; otherwise the attempt fails.
         */
        @Implementation
        @Override
        protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
            BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
            final GattShadow client = Shadow.extract(gatt);
            // autoConnect is passed to the base shadow but has no effect on the result here: a box
            // out of range fails at once. On Android, autoConnect set to true instead waits until
            // the device can be reached.
            final boolean reached = inRange && ADDRESS.equals(device.getAddress());
            client.post(new CallbackCall(client) {
                @Override
                void call(BluetoothGattCallback callback, BluetoothGatt gatt) {
                    if (reached && inRange) {
                        client.linked = true;
                        link = client;
                        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
                    } else {
                        callback.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
                    }
                }
            });
            return gatt;
        }
    }

    @Implements(BluetoothGatt.class)
    public static class GattShadow extends ShadowBluetoothGatt {
        @RealObject
        private BluetoothGatt gatt;
        private boolean linked;
        private boolean closed;
        private boolean notifying;
        private boolean codeGiven;
        private final List<BluetoothGattService> services = new ArrayList<>();

        void post(CallbackCall call) {
            new Handler(Looper.getMainLooper()).post(call);
        }

        BluetoothGattCharacteristic find(String uuid) {
            for (BluetoothGattService service : services) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
                if (characteristic != null) {
                    return characteristic;
                }
            }
            return null;
        }

        @Implementation
        @Override
        protected boolean discoverServices() {
            if (!linked) {
                return false;
            }
            post(new CallbackCall(this) {
                @Override
                void call(BluetoothGattCallback callback, BluetoothGatt gatt) {
                    services.clear();
                    services.addAll(services());
                    callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
                }
            });
            return true;
        }

        @Implementation
        @Override
        protected List<BluetoothGattService> getServices() {
            return new ArrayList<>(services);
        }

        @Implementation
        @Override
        protected BluetoothGattService getService(UUID uuid) {
            for (BluetoothGattService service : services) {
                if (service.getUuid().equals(uuid)) {
                    return service;
                }
            }
            return null;
        }

        @Implementation
        @Override
        protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
            // This records nothing; in this stub, notifications depend only on the descriptor
            // write below. On Android, this call is what registers the client to receive that
            // characteristic's notifications.
            return linked && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
        }

        @Implementation
        @Override
        protected boolean writeDescriptor(final BluetoothGattDescriptor descriptor) {
            if (!linked) {
                return false;
            }
            final byte[] value = descriptor.getValue().clone();
            post(new CallbackCall(this) {
                @Override
                void call(BluetoothGattCallback callback, BluetoothGatt gatt) {
                    notifying = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    callback.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
                }
            });
            return true;
        }

        @Implementation
        @Override
        protected boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
            // Any number of reads and writes can be queued at once here, whereas Android's
            // BluetoothGatt returns false for a new operation while an earlier one is still
            // pending.
            if (!linked || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
                return false;
            }
            post(new CallbackCall(this) {
                @Override
                void call(BluetoothGattCallback callback, BluetoothGatt gatt) {
                    byte[] value = read(characteristic);
                    characteristic.setValue(value);
                    callback.onCharacteristicRead(gatt, characteristic, value, BluetoothGatt.GATT_SUCCESS);
                    callback.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
                }
            });
            return true;
        }

        @Implementation
        @Override
        protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
            if (!linked || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0) {
                return false;
            }
            final byte[] value = characteristic.getValue().clone();
            post(new CallbackCall(this) {
                @Override
                void call(BluetoothGattCallback callback, BluetoothGatt gatt) {
                    write(GattShadow.this, characteristic, value);
                    callback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
                }
            });
            return true;
        }

        @Implementation
        @Override
        protected void disconnect() {
            if (linked) {
                linked = false;
                link = null;
                post(new CallbackCall(this) {
                    @Override
                    void call(BluetoothGattCallback callback, BluetoothGatt gatt) {
                        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
                    }
                });
            }
        }

        @Implementation
        @Override
        protected void close() {
            disconnect();
            closed = true;
        }

        @Override
        public boolean isClosed() {
            return closed;
        }
    }
}
