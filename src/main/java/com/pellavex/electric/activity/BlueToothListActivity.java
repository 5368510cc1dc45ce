/*
 * Runs a 10-second BLE scan and lists each device found once, through DeviceAdapter over mDevices.
 * A tap stores that device's address and name and asks BluetoothLeService to connect to it.
 * mGattUpdateReceiver then watches ACTION_DATA_AVAILABLE. When a valid 0x01 frame arrives and no
 * phone id is stored yet, it sends a phone id to the scooter, stores the password, device id and
 * phone id, and refreshes the list, whose status column reads those same settings. The receiver
 * lives from onCreate to onDestroy.
 */
package com.pellavex.electric.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pellavex.electric.BluetoothLeService;
import com.pellavex.electric.R;
import com.pellavex.electric.database.SettingManager;
import com.pellavex.electric.util.SystemUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 界面：蓝牙列表. Scans for BLE devices, lists each once; a tap saves and connects that device,
 * and its first 0x01 frame pairs the phone with it.
 */
public class BlueToothListActivity extends Activity {
	private static final long SCAN_PERIOD = 10000;

	private ListView listView;
	private ProgressBar progressBar1;
	private final List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	private final DeviceAdapter adapter = new DeviceAdapter();
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Created on the main thread, so the delayed stopScan runs on the UI thread and may touch
	 * views.
	 */
	private final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.el_blue_tooth_list_atv);
		listView = (ListView) findViewById(R.id.listView);
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BluetoothDevice device = mDevices.get(position);
				SettingManager.getInstance().writeSetting(SettingManager.ADDRESS,
						device.getAddress());
				// The settings are written even when the service is missing and nothing connects.
				// A row shows as linked only once a phone id is stored as well.
				SettingManager.getInstance().writeSetting(SettingManager.NAME, device.getName());
				if (BluetoothLeService.mBluetoothLeService != null) {
					BluetoothLeService.mBluetoothLeService.connect(device.getAddress());
				}
			}
		});
		mBluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
		registerReceiver(mGattUpdateReceiver,
				new IntentFilter(BluetoothLeService.ACTION_DATA_AVAILABLE));
		scanLeDevice();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a scan that may still be running; the removal below keeps the pending delayed stop
		// from firing after the activity is gone.
		stopScan.run();
		mHandler.removeCallbacks(stopScan);
		unregisterReceiver(mGattUpdateReceiver);
	}

	private void scanLeDevice() {
		setTitle(R.string.searching);
		progressBar1.setVisibility(View.VISIBLE);
		// Posted before scanning starts, so every scan ends after SCAN_PERIOD.
		mHandler.postDelayed(stopScan, SCAN_PERIOD);
		mBluetoothAdapter.startLeScan(mLeScanCallback);
	}

	private final Runnable stopScan = new Runnable() {
		@Override
		public void run() {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			progressBar1.setVisibility(View.GONE);
			setTitle(R.string.str_xml_blue_title);
		}
	};

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Scan results can arrive off the UI thread, so the list and adapter change only on
			// it. contains() relies on BluetoothDevice equality by address, so repeated sightings
			// add nothing.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!mDevices.contains(device)) {
						mDevices.add(device);
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
	};

	/**
	 * The scooter's 0x01 frame carries its password (bytes 2-4) and device id (bytes 6-9); while
	 * no phone id is stored, the phone registers with the current time as its id.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			byte[] value = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
			// A frame with no payload is 12 bytes, which makes index 10 readable. Anything without
			// the 0xAA 0xBB header and command 0x01 at byte 10 is ignored.
			if (value == null || value.length < 12 || value[0] != (byte) 0xAA
					|| value[1] != (byte) 0xBB || value[10] != (byte) 0x01) {
				return;
			}
			SettingManager settings = SettingManager.getInstance();
			// A missing phone id reads as the default "0", so pairing happens only while PHONEID
			// is absent or "0".
			if (!settings.readSetting(SettingManager.PHONEID, "0", "0").toString().equals("0")) {
				return;
			}
			// Takes byte2hex's text of bytes 2-4 (the end index 5 is exclusive), drops the spaces
			// and parses it base 16.
			int pwd = Integer.parseInt(SystemUtil.byte2hex(Arrays.copyOfRange(value, 2, 5))
					.replace(" ", ""), 16);
			// Four bytes can exceed Integer.MAX_VALUE, so they are parsed as a long and then cast.
			// For example, 0x80000000 parses to 2147483648 and becomes -2147483648.
			int deviceId = (int) Long.parseLong(SystemUtil.byte2hex(Arrays.copyOfRange(value, 6, 10))
					.replace(" ", ""), 16);
			// The current time in milliseconds becomes this phone's id.
			long phoneId = System.currentTimeMillis();
			BluetoothLeService service = BluetoothLeService.mBluetoothLeService;
			SendCmdUtil.sendPhoneId(service, service.getTarget_character(), pwd, deviceId, phoneId);
			settings.writeSetting(SettingManager.PWD, pwd + "");
			settings.writeSetting(SettingManager.DEVICE, deviceId + "");
			settings.writeSetting(SettingManager.PHONEID, phoneId + "");
			// Redraws the rows, so the chosen device now shows as linked.
			adapter.notifyDataSetChanged();
		}
	};

	private class DeviceAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mDevices.size();
		}

		@Override
		public Object getItem(int position) {
			return mDevices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.el_blue_tooth_list_item_atv,
						parent, false);
			}
			BluetoothDevice device = mDevices.get(position);
			SettingManager settings = SettingManager.getInstance();
			// Linked means this row's address is the saved one and a phone id other than "0" is
			// stored.
			boolean linked = device.getAddress().equals(
					settings.readSetting(SettingManager.ADDRESS, "", "").toString())
					&& !settings.readSetting(SettingManager.PHONEID, "0", "0").toString().equals("0");
			((TextView) convertView.findViewById(R.id.txt_name)).setText(device.getName());
			((TextView) convertView.findViewById(R.id.txt_address)).setText(device.getAddress());
			((TextView) convertView.findViewById(R.id.txt_status)).setText(linked
					? R.string.str_xml_blue_yes_link : R.string.str_xml_blue_no_link);
			return convertView;
		}
	}
}
