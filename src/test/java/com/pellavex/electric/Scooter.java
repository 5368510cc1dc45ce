/*
 * Test double for the scooter. startService() creates BluetoothLeService as the system would, and
 * accept() answers the app's connectGatt and offers the characteristic's service. send() delivers
 * a frame through the app's GATT callback as a notification would, and written() returns the app's
 * last write. frame() builds controller frames from the fixed PWD and DEVICE, and saved() fakes an
 * earlier pairing in SettingManager. idle() runs the main looper, where the service posts its RSSI
 * polling.
 */
package com.pellavex.electric;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.media.SoundPool;
import android.os.Looper;

import com.pellavex.electric.database.SettingManager;
import com.pellavex.electric.util.SoundPoolUtil;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

/**
 * The scooter for the tests, on Robolectric's Bluetooth shadows: a GATT server with the app's
 * characteristic, frames as the controller sends them, and what the app wrote.
 */
public class Scooter {
	public static final String ADDRESS = "00:11:22:33:AA:BB";
	public static final int PWD = 0x01E240;
	public static final int DEVICE = 0x12345678;

	/**
	 * Same UUID as SampleGattAttributes.BLE_Dx, so onServicesDiscovered picks it as
	 * target_character.
	 */
	public final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
			UUID.fromString(SampleGattAttributes.BLE_Dx),
			BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
					| BluetoothGattCharacteristic.PROPERTY_NOTIFY,
			BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
	private final BluetoothGattService service = new BluetoothGattService(
			UUID.fromString("0000550a-d102-11e1-9b23-00025b00a5a5"),
			BluetoothGattService.SERVICE_TYPE_PRIMARY);
	public BluetoothGatt gatt;

	public Scooter() {
		service.addCharacteristic(characteristic);
	}

	/** Bluetooth on, and BluetoothLeService created as Android does after the app's startService. */
	public static BluetoothLeService startService() {
		// Sets the shadow adapter to report Bluetooth on before the service is created.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		return Robolectric.buildService(BluetoothLeService.class).create().get();
	}

	/** The scooter as chosen and paired before: saved address, password, device id and phone id. */
	public static void saved(long phoneId) {
		// Needs SettingManager already opened, as ElectricApplication.onCreate does.
		SettingManager settings = SettingManager.getInstance();
		settings.writeSetting(SettingManager.ADDRESS, ADDRESS);
		settings.writeSetting(SettingManager.PWD, "" + PWD);
		settings.writeSetting(SettingManager.DEVICE, "" + DEVICE);
		settings.writeSetting(SettingManager.PHONEID, "" + phoneId);
	}

	public static BluetoothDevice device(String address) {
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
	}

	/** Answers the app's latest connectGatt to this address: connected, services found. */
	public void accept(String address) {
		List<BluetoothGatt> gatts = shadowOf(device(address)).getBluetoothGatts();
		// The last one recorded is the latest connectGatt, so earlier connections to the same
		// address are ignored.
		gatt = gatts.get(gatts.size() - 1);
		// Added before the connection is reported, so the discovery that onConnectionStateChange
		// starts can find the service.
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).notifyConnection(address);
		idle(0);
	}

	public void send(byte[] frame) {
		characteristic.setValue(frame);
		// Calls the callback directly, without any notification being enabled, then idles so the
		// work it queued runs.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
		idle(0);
	}

	public byte[] written() {
		return shadowOf(gatt).getLatestWrittenBytes();
	}

	/** A controller frame: 0xAA 0xBB, password, length, device id, command, payload, XOR from byte 5. */
	public static byte[] frame(int cmd, int... payload) {
		byte[] f = new byte[12 + payload.length];
		f[0] = (byte) 0xAA;
		f[1] = (byte) 0xBB;
		f[2] = (byte) (PWD >> 16);
		f[3] = (byte) (PWD >> 8);
		f[4] = (byte) PWD;
		// Payload length plus 2, so 2 for a frame with no payload.
		f[5] = (byte) (payload.length + 2);
		for (int i = 0; i < 4; i++) {
			// Big-endian: DEVICE 0x12345678 fills bytes 6-9 with 0x12, 0x34, 0x56, 0x78, just as
			// PWD fills bytes 2-4 with 0x01, 0xE2, 0x40.
			f[6 + i] = (byte) (DEVICE >> (24 - 8 * i));
		}
		f[10] = (byte) cmd;
		for (int i = 0; i < payload.length; i++) {
			f[11 + i] = (byte) payload[i];
		}
		for (int i = 5; i < f.length - 1; i++) {
			// The last byte starts at 0 and collects the XOR of byte 5 through the byte before it.
			// For frame(0x01), 0x02 ^ 0x12 ^ 0x34 ^ 0x56 ^ 0x78 ^ 0x01 gives 0x0B.
			f[f.length - 1] ^= f[i];
		}
		return f;
	}

	public static void idle(long millis) {
		// Advances the main looper's clock and runs whatever falls due; after accept(), idle(1000)
		// lets one RSSI read happen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The app's voice prompts, as played on its SoundPool. */
	public static ShadowSoundPool sounds() throws Exception {
		// mSoundPool is private and static, so it is read by reflection with a null receiver.
		Field pool = SoundPoolUtil.class.getDeclaredField("mSoundPool");
		pool.setAccessible(true);
		return shadowOf((SoundPool) pool.get(null));
	}
}
