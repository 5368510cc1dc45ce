/*
 * Owns the single BLE link to the scooter: connect() opens a GATT connection, and mGattCallback
 * turns each GATT event into a broadcast that screens catch with the ACTION_ constants. On
 * connection it starts service discovery and a once-a-second RSSI poll on the main thread.
 * Discovery picks out the BLE_Dx characteristic, which screens fetch with getTarget_character()
 * and write through writeCharacteristic(). Notifications and reads go out as raw bytes, and RSSI
 * as a decimal string, both in EXTRA_DATA. Every call is a no-op or returns false while
 * mBluetoothGatt is null.
 */
package com.pellavex.electric;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.List;

/**
 * Talks to the scooter's GATT server and tells the screens what happens through broadcasts.
 * Created once by the Application's startService; the screens reach it through
 * mBluetoothLeService.
 */
public class BluetoothLeService extends Service {
	private static final String TAG = "BluetoothLeService";
	public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
	public static final String ACTION_GATT_RSSI = "com.example.bluetooth.le.ACTION_GATT_RSSI";
	public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
	/** Held by this app alone (signature): only it may send the broadcasts that the screens act on. */
	public static final String BROADCAST_PERMISSION = "com.pellavex.electric.permission.BLUETOOTH_LE";
	/**
	 * Delay in milliseconds between RSSI reads, and before the first read after connecting.
	 */
	private static final long RSSI_PERIOD = 1000;

	/**
	 * Set in onCreate and never cleared here, so it is null until Android has created the service;
	 * callers must check it.
	 */
	public static BluetoothLeService mBluetoothLeService = null;

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothGattCharacteristic target_character = null;
	/**
	 * Bound to the main looper, so readRssi runs on the main thread whatever thread the GATT
	 * callbacks arrive on.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Re-posts itself every RSSI_PERIOD while a GATT object exists; the loop ends when close()
	 * nulls mBluetoothGatt or a disconnect removes it from mHandler.
	 */
	private final Runnable readRssi = new Runnable() {
		@Override
		public void run() {
			if (mBluetoothGatt != null) {
				mBluetoothGatt.readRemoteRssi();
				mHandler.postDelayed(this, RSSI_PERIOD);
			}
		}
	};

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "Connected to GATT server.");
				sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
				gatt.discoverServices();
				// Removing first keeps a reconnect from leaving two polling loops running at once.
				mHandler.removeCallbacks(readRssi);
				mHandler.postDelayed(readRssi, RSSI_PERIOD);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "Disconnected from GATT server.");
				mHandler.removeCallbacks(readRssi);
				sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				for (BluetoothGattService service : gatt.getServices()) {
					for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
						// UUID.toString() gives lowercase hex, so this matches only if BLE_Dx is
						// lowercase. When several characteristics match, the last one found wins;
						// when none does, the earlier value stays.
						if (c.getUuid().toString().equals(SampleGattAttributes.BLE_Dx)) {
							target_character = c;
						}
					}
				}
				// Sent only on success, so a screen receiving it knows target_character has been
				// looked up.
				sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastData(characteristic);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			broadcastData(characteristic);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendBroadcast(new Intent(ACTION_GATT_RSSI).putExtra(EXTRA_DATA,
						String.valueOf(rssi)));
			}
		}
	};

	private void broadcastData(BluetoothGattCharacteristic characteristic) {
		byte[] data = characteristic.getValue();
		if (data != null) {
			sendBroadcast(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, data));
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mBluetoothLeService = this;
		initialize();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is started, not bound; screens reach it through mBluetoothLeService instead.
		return null;
	}

	public boolean initialize() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		// Returns false when the device has no Bluetooth adapter, and connect() then refuses every
		// address.
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		return mBluetoothAdapter != null;
	}

	/**
	 * Connects to the GATT server of the device with that address; the result comes as a
	 * broadcast.
	 */
	public boolean connect(final String address) {
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		// With the same address and an existing GATT object, that object reconnects instead of a
		// second one being opened.
		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
			return mBluetoothGatt.connect();
		}
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address)
				.connectGatt(this, false, mGattCallback);
		mBluetoothDeviceAddress = address;
		return mBluetoothGatt != null;
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			// Keeps the GATT object, so a later connect() to the same address can reuse it;
			// close() is what releases it.
			mBluetoothGatt.disconnect();
		}
	}

	public void close() {
		mHandler.removeCallbacks(readRssi);
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			// After this, connect() always opens a new GATT object, even for the same address.
			mBluetoothGatt = null;
		}
	}

	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		// False both when there is no GATT object and when Android refuses to start the write.
		return mBluetoothGatt != null && mBluetoothGatt.writeCharacteristic(characteristic);
	}

	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.readCharacteristic(characteristic);
		}
	}

	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
			boolean enabled) {
		if (mBluetoothGatt != null) {
			// This only turns on local delivery to onCharacteristicChanged; no descriptor is
			// written here.
			mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		}
	}

	public void getCharacteristicDescriptor(BluetoothGattDescriptor descriptor) {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.readDescriptor(descriptor);
		}
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
	}

	public BluetoothGattCharacteristic getTarget_character() {
		return target_character;
	}

	public void setTarget_character(BluetoothGattCharacteristic target_character) {
		this.target_character = target_character;
	}
}
