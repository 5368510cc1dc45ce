/*
 * Settings screen for a Bluetooth-linked vehicle. It restores stored preferences into check boxes,
 * seek bars, slip switches and a three-segment sensitivity selector, and writes each change back
 * as the user makes it. Sensitivity taps and the factory reset send commands through the shared
 * BluetoothLeService, so they work only once connect() has found a target characteristic. Version
 * checks run over the network and come back through handleData on the main thread; a download then
 * runs on its own thread and hands the file to the system installer. While resumed, a broadcast
 * receiver reads status packets from the device and refreshes the stored and displayed
 * sensitivity.
 */
package com.pellavex.electric.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pellavex.electric.BluetoothLeService;
import com.pellavex.electric.R;
import com.pellavex.electric.activity.util.SPUtils;
import com.pellavex.electric.bean.VersionEntity;
import com.pellavex.electric.database.SettingManager;
import com.pellavex.electric.http.IHttpURLs;
import com.pellavex.electric.http.daoimpl.UpdateVersion;
import com.pellavex.electric.http.request.DownLoadFileTask;
import com.pellavex.electric.util.SystemUtil;
import com.pellavex.electric.view.LoadMask;
import com.pellavex.electric.view.MessageBox;
import com.pellavex.electric.view.SlipButton;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * 界面：软件设置
 */
public class SoftwareSettings extends Activity implements View.OnClickListener {

	// 自动解锁
	@ViewInject(R.id.cb_automatic_unlocking)
	CheckBox cb_automatic_unlocking;
	// 故障
	@ViewInject(R.id.cb_fault)
	CheckBox cb_fault;
	// 省电模式
	@ViewInject(R.id.cb_power_saving_mode)
	CheckBox cb_power_saving_mode;
	// 电源供电
	@ViewInject(R.id.cb_power_supply)
	CheckBox cb_power_supply;
	// 标题栏返回
	@ViewInject(R.id.txt_title)
	TextView left_callback;
	// 感应设置
	@ViewInject(R.id.seekBar)
	SeekBar seekBar;
	// 速度
	@ViewInject(R.id.seekBar_speek)
	SeekBar seekBar_speek;
	/**
	 * Shows the speed seek bar's progress plus 30, so the shown range starts at 30 when progress
	 * is 0.
	 */
	@ViewInject(R.id.txt_speed)
	TextView txt_speed;
	@ViewInject(R.id.sp_is_start)
	SlipButton sp_is_start;
	@ViewInject(R.id.sp_yuyin_bobao)
	SlipButton sp_yuyin_bobao;
	/**
	 * Field initialisers run once the instance exists, so this is just the activity itself, used
	 * as the context for SPUtils.
	 */
	Context context = SoftwareSettings.this;
	/**
	 * One shared listener serves all four check boxes; it tells them apart by view id.
	 */
	myOnCheckedChangeListener myoncheckedchangelistener = new myOnCheckedChangeListener();
	private static final String TAG = "MainActivity";
	/**
	 * Holds the sensitivity seek bar position between drags; it is only saved when a drag ends.
	 */
	private int Induction_value = 0; // 感应感应值
	/**
	 * Raw speed seek bar progress, without the +30 display offset; it is stored in this raw form.
	 */
	private int Speed_value = 0; // 速度值
	// 2, 6 or 10
	private int lm_value = 6;

	/**
	 * The three segments pick sensitivity: this one sends 10, the middle one 6 and the right one
	 * 2. setLmValue highlights them from lm_value.
	 */
	@ViewInject(R.id.txt_lm_di)
	TextView txt_lm_di;
	@ViewInject(R.id.txt_lm_middle)
	TextView txt_lm_middle;
	@ViewInject(R.id.txt_lm_gao)
	TextView txt_lm_gao;

	/**
	 * Left and right halves of the factory-reset row; both open the same confirmation dialog.
	 */
	@ViewInject(R.id.txt_resf_off)
	TextView txt_resf_off;
	@ViewInject(R.id.txt_resf_off_right)
	TextView txt_resf_off_right;

	/**
	 * Both halves of the update row start the same version check.
	 */
	@ViewInject(R.id.txt_update)
	TextView txt_update;
	@ViewInject(R.id.txt_update_right)
	TextView txt_update_right;
	// 进度对话框
	public ProgressDialog pd = null;

	/**
	 * Taken from BluetoothLeService's static field in connect(); stays null when no service
	 * instance exists.
	 */
	private BluetoothLeService mBluetoothLeService = null;
	/**
	 * Non-null only when connect() found a live characteristic; every command path checks it and
	 * shows a "connect first" toast when it is null.
	 */
	private BluetoothGattCharacteristic target_character = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_software_settings);
		ViewUtils.inject(this);

		loadMask = new LoadMask(this);

		// Horizontal 0–100 progress dialog, created once here and filled in by the download task.
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMax(100);

		// 记录选择状态
		readRememberCheck();
		// checkBox选择状态
		settingCheckedChangeListener();
		// 感应值

		String InductionValueStr = "0";
		// The stored value is text; if it is not a number the parse fails, the stack trace is
		// printed and the seek bar stays at 0.
		String inductionStr = SettingManager.getInstance()
				.readSetting(SettingManager.InductionValue, InductionValueStr,
						"0").toString();

		try {
			Induction_value = Integer.parseInt(inductionStr);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		seekBar.setProgress(Induction_value);
		// Progress is only copied into Induction_value while dragging, and storage is written once
		// when the finger lifts.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				SettingManager.getInstance().writeSetting(
						SettingManager.InductionValue,
						String.valueOf(Induction_value));
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				Induction_value = progress;
			}
		});

		// 速度

		String speedStr = "0";
		String speedValueStr = SettingManager.getInstance().readSetting(
				SettingManager.Speed, speedStr, "0").toString();
		try {
			Speed_value = Integer.parseInt(speedValueStr);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		seekBar_speek.setProgress(Speed_value);
		// Shows the restored speed with the same +30 offset that the drag listener uses, e.g.
		// stored 15 shows 45.
		txt_speed.setText(String.valueOf(Speed_value + 30));
		seekBar_speek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				SettingManager.getInstance().writeSetting(SettingManager.Speed,
						String.valueOf(Speed_value));
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				Speed_value = progress;
				txt_speed.setText(String.valueOf(Speed_value + 30));
			}
		});
		// 感应启动
		String induction_Is_Start = "";
		induction_Is_Start = SettingManager.getInstance().readSetting(
				SettingManager.Induction_Is_Start, induction_Is_Start, "")
				.toString();
		// The switch is on only when the exact text "yes" is stored; an empty or missing value
		// means off, matching what OnChanged writes.
		if (induction_Is_Start != null && induction_Is_Start.equals("yes")) {
			sp_is_start.setCheck(true);
		} else
			sp_is_start.setCheck(false);
		sp_is_start.SetOnChangedListener(new SlipButton.OnChangedListener() {

			@Override
			public void OnChanged(boolean CheckState) {
				if (CheckState)
					SettingManager.getInstance().writeSetting(
							SettingManager.Induction_Is_Start, "yes");
				else
					SettingManager.getInstance().writeSetting(
							SettingManager.Induction_Is_Start, "");
			}

		});
		// 语音播报
		String yuyin_bobao = "";
		yuyin_bobao = SettingManager.getInstance().readSetting(
				SettingManager.yuyin_bobao, yuyin_bobao, "").toString();
		if (yuyin_bobao != null && yuyin_bobao.equals("yes")) {
			sp_yuyin_bobao.setCheck(true);
		} else
			sp_yuyin_bobao.setCheck(false);
		sp_yuyin_bobao.SetOnChangedListener(new SlipButton.OnChangedListener() {

			@Override
			public void OnChanged(boolean CheckState) {
				if (CheckState)
					SettingManager.getInstance().writeSetting(
							SettingManager.yuyin_bobao, "yes");
				else
					SettingManager.getInstance().writeSetting(
							SettingManager.yuyin_bobao, "");
			}

		});
		// Must run before the sensitivity segments are used, because their clicks depend on
		// target_character.
		connect();

		// 取出感应灵敏度

		String lmValueStr = "6";

		// Stored sensitivity defaults to 6, the middle segment. A non-numeric value leaves
		// lm_value at its field default of 6.
		String lmStr = SettingManager.getInstance()
				.readSetting(SettingManager.Lm, lmValueStr, "6").toString();
		try {
			lm_value = Integer.parseInt(lmStr);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		setLmValue(lm_value);
		txt_lm_di.setOnClickListener(this);
		txt_lm_middle.setOnClickListener(this);
		txt_lm_gao.setOnClickListener(this);

		txt_resf_off.setOnClickListener(this);// 恢复默认
		txt_resf_off_right.setOnClickListener(this);

		txt_update.setOnClickListener(this);// 版本更新
		txt_update_right.setOnClickListener(this);
	}

	/**
	 * @Title: settingCheckedChangeListener
	 * @Description: 界面一checkBox选择监听事件
	 **/
	private void settingCheckedChangeListener() {
		cb_automatic_unlocking
				.setOnCheckedChangeListener(myoncheckedchangelistener);
		cb_fault.setOnCheckedChangeListener(myoncheckedchangelistener);
		cb_power_saving_mode
				.setOnCheckedChangeListener(myoncheckedchangelistener);
		cb_power_supply.setOnCheckedChangeListener(myoncheckedchangelistener);

		/** 标题左边返回键的监听 */
		left_callback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				quit();
			}
		});

	}

	/**
	 * @Title: readRememberCheck
	 * @Description: 复选框状态读取
	 **/
	private void readRememberCheck() {
		// The keys cb_one to cb_four must match the ones written in myOnCheckedChangeListener, or
		// the saved state will not come back.
		cb_automatic_unlocking.setChecked((Boolean) SPUtils.get(context,
				"cb_one", false));
		cb_fault
				.setChecked((Boolean) SPUtils.get(context, "cb_two",
						false));
		cb_power_saving_mode.setChecked((Boolean) SPUtils.get(context,
				"cb_three", false));
		cb_power_supply.setChecked((Boolean) SPUtils.get(context,
				"cb_four", false));
	}

	/**
	 * @Title: quit
	 * @Description: 关闭当前界面
	 **/
	protected void quit() {
		this.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here, returning true after finish(); every other key goes to the
		// default handling.
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK)
			quit();
		else
			flag = super.onKeyDown(keyCode, event);
		return flag;
	}

	/**
	 * 功能：复选框监听事件
	 */
	private class myOnCheckedChangeListener implements
			CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Each box is saved under its own key as it changes; ids not in the switch are
			// ignored.
			switch (buttonView.getId()) {
			// 自动解锁
			case R.id.cb_automatic_unlocking:
				SPUtils.put(context, "cb_one",
						isChecked);
				break;
			// 故障
			case R.id.cb_fault:
				SPUtils.put(context, "cb_two",
						isChecked);
				break;
			// 省电模式
			case R.id.cb_power_saving_mode:
				SPUtils.put(context, "cb_three",
						isChecked);
				break;
			// 电源供电
			case R.id.cb_power_supply:
				SPUtils.put(context, "cb_four",
						isChecked);
				break;
			}

		}
	}

	/**
	 * @Title: connect
	 * @Description: 获取蓝牙服务及特征值
	 **/
	private void connect() {
		// Only reuses a service instance that already exists; this activity never starts or binds
		// the service.
		mBluetoothLeService = BluetoothLeService.mBluetoothLeService;
		if (mBluetoothLeService != null) {
			if (mBluetoothLeService.initialize()) {
				// A characteristic found earlier is kept, so calling this again never overwrites
				// it with a fresh lookup.
				if (target_character == null)
					target_character = mBluetoothLeService
							.getTarget_character();
			}
		}
	}

	private LoadMask loadMask = null;

	private void setLmValue(int value) {
		// Values above 6 highlight the left segment, values below 6 the right and exactly 6 the
		// middle. For example 10 lights left, 2 lights right, and the 5 written by resFac also
		// lights right.
		if (value > 6) {

			txt_lm_di.setBackgroundResource(R.drawable.left_segment_enable);
			txt_lm_di.setTextColor(this.getResources().getColor(R.color.white));

			txt_lm_middle
					.setBackgroundResource(R.drawable.middle_segment_disable);
			txt_lm_middle.setTextColor(this.getResources().getColor(
					R.color.black));

			txt_lm_gao
					.setBackgroundResource(R.drawable.right_segment_disable);
			txt_lm_gao.setTextColor(this.getResources()
					.getColor(R.color.black));

		} else if (value < 6) {
			txt_lm_di
					.setBackgroundResource(R.drawable.left_segment_disable);
			txt_lm_di.setTextColor(this.getResources()
					.getColor(R.color.black));

			txt_lm_middle
					.setBackgroundResource(R.drawable.middle_segment_disable);
			txt_lm_middle.setTextColor(this.getResources().getColor(
					R.color.black));

			txt_lm_gao
					.setBackgroundResource(R.drawable.right_segment_enable);
			txt_lm_gao.setTextColor(this.getResources().getColor(R.color.white));

		} else {
			txt_lm_di
					.setBackgroundResource(R.drawable.left_segment_disable);
			txt_lm_di.setTextColor(this.getResources()
					.getColor(R.color.black));

			txt_lm_middle
					.setBackgroundResource(R.drawable.middle_segment_enable);
			txt_lm_middle
					.setTextColor(this.getResources().getColor(R.color.white));

			txt_lm_gao
					.setBackgroundResource(R.drawable.right_segment_disable);
			txt_lm_gao.setTextColor(this.getResources()
					.getColor(R.color.black));

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_lm_di:
			// Without a characteristic nothing is stored or sent, so the selector keeps its old
			// state.
			if (target_character != null) {
				// The value is saved and shown before it is sent, so the screen changes even
				// though no reply has been checked.
				lm_value = 10;
				SettingManager
						.getInstance()
						.writeSetting(SettingManager.Lm,
								String.valueOf(lm_value));
				setLmValue(lm_value);
				String pwdStr = "0";
				// The stored password and device id go with every command; both default to "0".
				int pwd = Integer.parseInt(SettingManager.getInstance()
						.readSetting(SettingManager.PWD, pwdStr, "0")
						.toString());

				String deviceIdStr = "0";
				try {
					deviceIdStr = SettingManager.getInstance()
							.readSetting(SettingManager.DEVICE, deviceIdStr,
									"0").toString();
				} catch (Exception e) {
					e.printStackTrace();
				}

				int deviceId = Integer.parseInt(deviceIdStr);
				SendCmdUtil.sendCarSensitiveSet(mBluetoothLeService,
						target_character, pwd, deviceId, lm_value);
			} else {
				MessageBox.paintToast(this, getString(R.string.str_link_boolth));
			}
			break;

		case R.id.txt_lm_middle:
			if (target_character != null) {
				lm_value = 6;
				SettingManager
						.getInstance()
						.writeSetting(SettingManager.Lm,
								String.valueOf(lm_value));
				setLmValue(lm_value);
				String pwdStr = "0";
				int pwd = Integer.parseInt(SettingManager.getInstance()
						.readSetting(SettingManager.PWD, pwdStr, "0")
						.toString());

				String deviceIdStr = "0";
				int deviceId = Integer.parseInt(SettingManager.getInstance()
						.readSetting(SettingManager.DEVICE, deviceIdStr, "0")
						.toString());

				SendCmdUtil.sendCarSensitiveSet(mBluetoothLeService,
						target_character, pwd, deviceId, lm_value);
			} else {
				MessageBox.paintToast(this, getString(R.string.str_link_boolth));
			}
			break;
		case R.id.txt_lm_gao:
			if (target_character != null) {
				lm_value = 2;

				SettingManager
						.getInstance()
						.writeSetting(SettingManager.Lm,
								String.valueOf(lm_value));
				setLmValue(lm_value);
				String pwdStr = "0";
				int pwd = Integer.parseInt(SettingManager.getInstance()
						.readSetting(SettingManager.PWD, pwdStr, "0")
						.toString());

				String deviceIdStr = "0";
				int deviceId = Integer.parseInt(SettingManager.getInstance()
						.readSetting(SettingManager.DEVICE, deviceIdStr, "0")
						.toString());
				SendCmdUtil.sendCarSensitiveSet(mBluetoothLeService,
						target_character, pwd, deviceId, lm_value);

			} else {
				MessageBox.paintToast(this, getString(R.string.str_link_boolth));
			}
			break;
		// Both halves of the reset row go through the confirmation dialog rather than resetting at
		// once.
		case R.id.txt_resf_off_right:
		case R.id.txt_resf_off:
			resFacDialog();
			break;
		case R.id.txt_update:
		case R.id.txt_update_right:
			updateVersion();
			break;
		default:
			break;
		}
	}

	private void resFacDialog() {
		// The confirm action sits on the negative button and cancel on the neutral one; only the
		// confirm path calls resFac.
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.str_gentle_warning))
				.setMessage(getString(R.string.str_xml_restore_factory))
				.setNegativeButton(getString(R.string.str_sure),
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								resFac();

							}
						})
				.setNeutralButton(getString(R.string.str_canle),
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();

							}
						}).create().show();
	}

	/**
	 * @Title: resFac
	 * @Description: 恢复出厂设置
	 **/
	private void resFac() {
		// The restore command is sent only when a link exists. The local reset below runs either
		// way.
		if (target_character != null) {
			String pwdStr = "0";
			int pwd = Integer.parseInt(SettingManager.getInstance()
					.readSetting(SettingManager.PWD, pwdStr, "0").toString());

			String deviceIdStr = "0";
			try {
				deviceIdStr = SettingManager.getInstance()
						.readSetting(SettingManager.DEVICE, deviceIdStr, "0")
						.toString();
			} catch (Exception E1) {
				E1.printStackTrace();
			}
			int deviceId = Integer.parseInt(deviceIdStr);
			SendCmdUtil.sendCarRestoreFactory(mBluetoothLeService,
					target_character, pwd, deviceId);
			try {
				// Waits 300 ms on the calling thread between sending the restore command and
				// closing the link.
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (mBluetoothLeService != null) {
				mBluetoothLeService.disconnect();
				mBluetoothLeService.close();
			}
		}

		// Clears the stored pairing data and first-run flag, and sets sensitivity to "5".
		SettingManager.getInstance().writeSetting(SettingManager.PWD, "0");
		SettingManager.getInstance().writeSetting(SettingManager.DEVICE,
				"0");
		SettingManager.getInstance()
				.writeSetting(SettingManager.PHONEID, "0");
		SettingManager.getInstance().writeSetting(SettingManager.NAME, "");
		SettingManager.getInstance().writeSetting(SettingManager.ADDRESS, "");
		SettingManager.getInstance().writeSetting(SettingManager.IS_first, "");
		SettingManager.getInstance().writeSetting(SettingManager.Lm, "5");
		MessageBox.paintToast(this, getString(R.string.str_huifu_soft));

		// Closes this screen and MainActivity's static instance, then opens LoginTeachActivity;
		// any exception on this path is only printed.
		this.finish();

		try {
			if (MainActivity.mActivity != null)
				MainActivity.mActivity.finish();
			Intent intent = new Intent(this, LoginTeachActivity.class);
			startActivity(intent);
		} catch (Exception E) {
			E.printStackTrace();
		}
	}

	/**
	 * 提示升级app的对话框
	 * 
	 * @param updateInfo
	 *            :升级软件信息内容
	 * @param url
	 *            :升级软件下载路径
	 * @param num
	 *            :新版本号
	 */
	private void showUpdateDialog(String updateInfo, final String url,
			final int num) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.str_updater));
		builder.setMessage(updateInfo);
		builder.setPositiveButton(getString(R.string.str_sure),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 判断是否插入SD卡
						if (Environment.getExternalStorageState()
								.equals(Environment.MEDIA_MOUNTED)) {
							// The apk name includes the new version number, so each version
							// downloads to its own file under SystemUtil.SDPATH.
							DownLoadFileThreadTask task = new DownLoadFileThreadTask(
									url, SystemUtil.SDPATH + "/dingxin_" + num
											+ ".apk");
							// The dialog is shown before the thread starts; the task closes it
							// again on both success and failure.
							pd.show();
							new Thread(task).start();
						} else {
							Toast.makeText(getApplicationContext(),
									getString(R.string.str_no_sd),
									Toast.LENGTH_SHORT).show();
							return;
						}
					}
				});
		// 左键
		builder.setNegativeButton(getString(R.string.str_canle),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.create().show();
	}

	/***
	 * 下载并安装软件的线程
	 */
	private class DownLoadFileThreadTask implements Runnable {
		private String path;// apk下载路径
		private String filepath;// SD卡文件地址

		public DownLoadFileThreadTask(String path, String filepath) {
			this.path = path;
			this.filepath = filepath;
		}

		@Override
		public void run() {
			try {
				// Runs off the main thread. getFile receives pd so it can report progress into it,
				// and install runs only if the download returns without an exception.
				File file = DownLoadFileTask.getFile(path, filepath, pd);
				pd.dismiss();
				install(file);
			} catch (Exception e) {
				e.printStackTrace();
				// Toast只能在主线程中显示
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// On any failure the user gets a download-error toast and the progress
						// dialog is closed.
						Toast.makeText(getApplicationContext(), getString(R.string.str_down_catch), Toast.LENGTH_SHORT)
								.show();
					}
				});
				pd.dismiss();
			}
		}
	}

	/**
	 * @Title: updateVersion
	 * @Description: 检测版本更新
	 **/
	private void updateVersion() {
		loadMask.startLoad(getString(R.string.str_loading_version));
		// The callbacks may arrive off the main thread, so each result is posted to handleData as
		// a message: -2 for an error text and -111 for the version entity.
		UpdateVersion updateVersion = new UpdateVersion(new IHttpURLs() {
			@Override
			public void handleErrorInfo(String error) {
				Message msg = handleData.obtainMessage();
				msg.what = -2;
				msg.getData().putString("err", error);
				handleData.sendMessage(msg);
			}

			@Override
			public void despatch(Object entity, Object entity2) {

			}

			@Override
			public void despatch(Object entity) {
				Message msg = handleData.obtainMessage();
				msg.obj = entity;
				msg.what = -111;
				handleData.sendMessage(msg);
			}
		}, this);
		// The local version code is sent along with the request; the answer is compared against it
		// again in handleData.
		updateVersion.send(SystemUtil.GetAppVersionCode(this), "");
	}

	/**
	 * 安装新版本app
	 * 
	 * @param file
	 */
	private void install(File file) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		// This screen closes before the installer opens; the intent carries the file URI with the
		// package-archive MIME type.
		SoftwareSettings.this.finish();
		startActivity(intent);
	}

	/**
	 * 获取网络返回信息，并处理
	 */
	private Handler handleData = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Both cases stop the loading mask first. Other message codes are ignored.
			switch (msg.what) {
			case -2:
				loadMask.stopLoad();
				MessageBox.paintToast(SoftwareSettings.this, msg.getData().getString("err"));
				break;
			case -111: {
				loadMask.stopLoad();
				VersionEntity entity = (VersionEntity) msg.obj;
				// An update is offered only when the server's number is higher than the local
				// code; equal or lower just shows the "latest version" toast.
				if (SystemUtil.GetAppVersionCode(SoftwareSettings.this) >= entity
						.getVersionNum()) {
					MessageBox.paintToast(SoftwareSettings.this,
							getString(R.string.str_new_version));
				} else {
					showUpdateDialog(entity.getVersionInfo(),
							entity.getDownloadUrl(), entity.getVersionNum());
				}
				break;
			}
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Registered in onResume and removed in onPause, so packets are read only while the screen
		// is visible. The two calls must stay paired, because unregistering a receiver that was
		// never registered throws.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		unregisterReceiver(mGattUpdateReceiver);
	}

	// 广播接收器
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.d(TAG, "action = " + action);

			// The filter also lets connect, disconnect, service-discovery and RSSI broadcasts
			// through, but only data broadcasts with a non-null payload are handled.
			if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				Log.d(TAG, "receive data");
				byte[] value = intent
						.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
				if (value != null) {
					displayData(value);
				} else {
					Log.d(TAG, "value = null");
				}
			}
		}
	};

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter
				.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_RSSI);
		return intentFilter;
	}

	/**
	 * Accepts only packets of at least 16 bytes with the expected fixed bytes at positions 0, 1,
	 * 10 and 5 and a matching check byte. It then stores and shows the sensitivity held in byte
	 * 14.
	 */
	private void displayData(byte[] value) {
		Log.d("value", SystemUtil.byte2hex(value));

		// 校验字节位于下标15
		if (value.length < 16)
			return;
		if (!(value[0] == (byte) 0xAA && value[1] == (byte) 0xBB
				&& value[10] == (byte) 0x0C)) {
			return;
		} else {
			Log.w("value", "读取当前状态: " + SystemUtil.byte2hex(value));

			if (value[5] == (byte) 0x06)
			{
				Log.w("value", "数据05校验长度正常 ");

				// The check byte is the XOR of bytes 5 to 14 and must equal byte 15, otherwise the
				// packet is dropped.
				byte Check_byte = (byte) (value[5] ^ value[6] ^ value[7]
						^ value[8] ^ value[9] ^ value[10] ^ value[11]
						^ value[12] ^ value[13] ^ value[14]);

				if (value[15] == Check_byte) {
				} else
					return;

				// status holds bytes 11 to 14, so status[3] is the sensitivity byte value[14].
				byte status[] = new byte[4];
				for (int i = 0; i < status.length; i++)
					status[i] = value[i + 11];

				// The byte becomes hex text and is parsed in base 16, giving an unsigned result:
				// if byte2hex returns "0A", lm is 10. If parsing fails, 5 is stored.
				byte lmbyte[] = { status[3] };
				String lmstr = SystemUtil.byte2hex(lmbyte).replace(" ", "")
						.trim();
				int lm = 5;
				try {
					lm = Integer.parseInt(lmstr, 16);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				SettingManager.getInstance().writeSetting(SettingManager.Lm,
						String.valueOf(lm));

				String lmValueStr = "5";
				// The value is read back from storage rather than taken from lm directly, then
				// drawn by setLmValue.
				String lmText = SettingManager.getInstance()
						.readSetting(SettingManager.Lm, lmValueStr, "5")
						.toString();
				try {
					lm_value = Integer.parseInt(lmText);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

				setLmValue(lm_value);

			}
		}
	}
}
