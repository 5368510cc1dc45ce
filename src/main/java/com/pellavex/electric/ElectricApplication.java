/*
 * Sets up the settings database, the voice prompts and BluetoothLeService, in that order, when the
 * process starts; SettingManager.open must run before anything calls getInstance().
 */
package com.pellavex.electric;

import android.app.Application;
import android.content.Intent;

import com.pellavex.electric.database.SettingManager;
import com.pellavex.electric.util.SoundManager;

/**
 * Opens the settings storage, loads the voice prompts and starts BluetoothLeService before any
 * screen needs them.
 */
public class ElectricApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		SettingManager.open(this);
		SoundManager.getInstance(this);
		startService(new Intent(this, BluetoothLeService.class));
	}
}
