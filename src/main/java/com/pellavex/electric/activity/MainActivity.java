/*
 * Runs the main dashboard screen for a Bluetooth LE controlled vehicle: it keeps a GATT link to a
 * stored device address, sends commands through SendCmdUtil, and draws replies as icons, a speed
 * label and a rotating needle. Link events and data come in through mGattUpdateReceiver, which
 * hands raw frames to displayData; displayData checks each frame and passes decoded values to
 * topUiStatus, setUiData, setGZ or setGZLei. The handshake is a chain of delayed msgHandler
 * messages: connect, then factory number, then phone confirmation, each gated on target_character
 * being set. When the link drops, a repeating scan on handleData looks for the stored address and
 * restarts the chain through initBlue. A version check at start can download an update package,
 * compare its signature and hand it to the system installer.
 */
package com.pellavex.electric.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pellavex.electric.BluetoothLeService;
import com.pellavex.electric.R;
import com.pellavex.electric.SampleGattAttributes;
import com.pellavex.electric.bean.VersionEntity;
import com.pellavex.electric.database.SettingManager;
import com.pellavex.electric.http.IHttpURLs;
import com.pellavex.electric.http.daoimpl.UpdateVersion;
import com.pellavex.electric.http.request.DownLoadFileTask;
import com.pellavex.electric.util.SoundManager;
import com.pellavex.electric.util.SystemUtil;
import com.pellavex.electric.view.MessageBox;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 主页面
 */
@SuppressLint("NewApi")
public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";

    // 发送解锁码
    private static final int SEND_Factory_Number = 0x01;
    // 发送确认码
    private static final int SEND_PHONE_SURE_Number = 0x03;
    // 发送初始链接确认码
    private static final int SEND_PHONE_CONNECT = 0x04;

    /**
     * Captured when the activity object is built; the click listener uses it as the context for
     * intents that open other screens.
     */
    private Context context = MainActivity.this;

    // 控件
    // 感应模式 遥控模式
    LinearLayout big_button_one, big_button_two;
    ImageView big_button_one_iv, big_button_two_iv;
    TextView big_button_one_tv, big_button_two_tv;


    // 上锁 解锁 静音 寻车 一键启动 导航
    LinearLayout little_button_one, little_button_two, little_button_three,
            little_button_four, little_button_five, little_button_six;
    ImageView little_button_one_iv, little_button_two_iv,
            little_button_three_iv, little_button_four_iv,
            little_button_five_iv, little_button_six_iv;
    TextView little_button_one_tv, little_button_two_tv,
            little_button_three_tv, little_button_four_tv,
            little_button_five_tv, little_button_six_tv;

    // 退出系统 蓝牙选择 软件设置
    LinearLayout et_exitsystem, et_bluetooh_select, et_software_select;

    // 左1.1 左1.2 左1.3 左2.1 左2.2 右1.1 右1.2 右2.1 右2.2 右 2.3
    ImageView iv_left_one_one, iv_left_one_two, iv_left_one_three,
            iv_left_two_one, iv_left_two_two, iv_right_one_one,
            iv_right_one_two, iv_right_two_one, iv_right_two_two,
            iv_right_two_three;

    // 转速模块
    LinearLayout iv_needle_zero;

    // 上锁图标
    ImageView iv_lock;

    // 开锁图标
    ImageView iv_unlock;

    // 一键启动图标
    ImageView icon_onekey_start;

    // 报警图标
    ImageView icon_guard;

    // 蓝牙连接状态
    ImageView iv_bt_disconnected;

    // 寻车图标
    ImageView iv_find_car;

    // 静音图标
    ImageView icon_mute;

    // 震动图标
    ImageView icon_shake;

    // 警告图标
    ImageView icon_warn;

    // 转速布局
    RelativeLayout centre_rl;

    // 标题栏按钮
    ImageView iv_title_select;

    // 虚拟指针
    private ImageView iv_needle;

    // 速度
    private TextView txt_speed;

    RelativeLayout rltitle;
    LinearLayout up_ll;
    LinearLayout down_ll;

    LinearLayout lay_warning;
    LinearLayout lay_warning1;
    Button btn_cancle;


    // 进度条
    public static ProgressDialog pd = null;
    /**
     * Static handle to the running instance, assigned in onCreate; it stays set after the activity
     * finishes.
     */
    public static Activity mActivity = null;
    static int whdata[] = new int[5];

    // 默认经纬度
    public static String Longitude = "113.384736";
    public static String Latitude = "23.126011";


    /**
     * One listener instance serves every clickable view; onClick tells the views apart by id, so a
     * new button needs both a setOnClickListener call and a case in the switch.
     */
    MyOnClickListener onclick = new MyOnClickListener();

    /**
     * Shared touch listener; the press colours and all vehicle commands for the small buttons are
     * sent from ACTION_DOWN here, not from onClick.
     */
    MyOnTouchListener myOnTouchListener = new MyOnTouchListener();



    /**
     * Set true on a GATT connect broadcast or a checked status reply and false on disconnect;
     * updateConnectionState takes it to choose between stopping and starting the periodic scan.
     */
    private boolean mConnected = false;
    // 广播接收者只注册一次
    private boolean receiverRegistered = false;
    /**
     * Written only by topUiStatus from the first status byte of a 0x0C reply; the RSSI branch of
     * the receiver reads it so it does not send lock, unlock or start again while the device
     * already reports that state.
     */
    private int state = -1;// -1默认 1:上锁 2：解锁 3:启动 4:一键报警
    private String mDeviceName = "";
    private String mDeviceAddress = "";
    private BluetoothLeService mBluetoothLeService = null;
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    /**
     * Characteristic that every command is written to. displayGattServices sets it on discovery,
     * it is also refreshed from the service's stored copy, and the disconnect broadcast clears it
     * both here and in the service.
     */
    private BluetoothGattCharacteristic target_character = null;

    // 验证密码
    private int pwd = 123456;

    // 设备号
    private int deviceId = 0x12345678;
    // 默认关闭感应模式
    private String is_open_ssi = "";

    // 感应模式下开锁后启动
    private String induction_Is_Start = "";

    // 限速值
    private int speed_value = 0;

    // 开门的场强值
    private int rssi_value = 0;

    // 关门的场强值(更小的一个值)
    private int rssi_value_end = 0;
    // 场强基准值
    private final int RSSI = (-55);
    /**
     * Width of the gap between the unlock threshold and the lower lock threshold; RSSI readings
     * that fall inside the gap send nothing, so a signal hovering near one threshold does not flip
     * the lock back and forth.
     */
    private final int RSSI_big = 15;
    /**
     * Added to the stored speed setting in onResume to give speed_value, the full-scale speed that
     * setUiData scales by the reported percentage.
     */
    private final int SPEED = 30;

    /**
     * Needle angle last computed by speedHandler, 1.8 degrees per km/h.
     */
    private float degree; // 旋转的角度
    /**
     * Per-button times of the last accepted press; each ACTION_DOWN branch ignores a press
     * arriving within 500 ms of the one stored for its button.
     */
    private long time_shefang = 0;
    private long time_jiechu = 0;
    private long time_jingyin = 0;
    private long time_xunche = 0;
    private long time_qidong = 0;
    private long time_onclick = 0;
    /**
     * Voice prompts in setGZ and setGZLei play only when this holds "yes"; onResume loads it from
     * settings.
     */
    private String is_play = "";


    // 蓝牙状态
    private BluetoothManager mBluetoothManager = null;
    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * The scan callback acts only on devices whose index in this list is -1.
     */
    public List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
    private static final long SCAN_PERIOD = 4000;
    long onTime = 0;
    long time_qidong_start = 0;
    /**
     * isUp gates speedHandler; the needle is only rotated while it is true.
     */
    boolean isInitHeight = false;
    boolean isUp = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView installs the layout, so this
        // call has to stay first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // 初始化蓝牙
        mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        mActivity = this;
        // initViews must run first: it finds every view used below and registers the GATT
        // broadcast receiver.
        initViews();
        myOnClickListener();
        initOnTouchListener();
        // All state icons start hidden; topUiStatus shows the right one when the first status
        // reply arrives.
        iv_lock.setVisibility(View.INVISIBLE);
        iv_unlock.setVisibility(View.INVISIBLE);
        icon_onekey_start.setVisibility(View.INVISIBLE);
        icon_guard.setVisibility(View.INVISIBLE);
        iv_find_car.setVisibility(View.INVISIBLE);
        icon_mute.setVisibility(View.INVISIBLE);
        icon_shake.setVisibility(View.INVISIBLE);
        icon_warn.setVisibility(View.INVISIBLE);
        // 更新版本
        updateVersion();

        // 获取蓝牙服务
        mBluetoothLeService = BluetoothLeService.mBluetoothLeService;
        // Runs after mBluetoothLeService has been taken from the service's static field, because
        // initBlue only schedules a connect when that reference is non-null.
        initBlue();
    }


    /**
     * 初始化UI
     */
    private void initViews() {
        lay_warning1 = (LinearLayout) findViewById(R.id.lay_warning1);
        // The warning panel stays hidden until topUiStatus receives state 4; btn_cancle hides it
        // again.
        lay_warning1.setVisibility(View.GONE);

        lay_warning = (LinearLayout) findViewById(R.id.lay_warning);

        btn_cancle = (Button) findViewById(R.id.btn_cancle);
        btn_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                lay_warning1.setVisibility(View.GONE);

            }
        });

        // 进度条
        pd = new ProgressDialog(this);
        // Horizontal progress from 0 to 100; the same dialog is handed to DownLoadFileTask.getFile
        // during an update download.
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMax(100);
        iv_title_select = (ImageView) findViewById(R.id.iv_title_select);

        // 感应模式 遥控模式
        big_button_one = (LinearLayout) findViewById(R.id.big_button_one);
        big_button_one_iv = (ImageView) findViewById(R.id.big_button_one_iv);
        big_button_one_tv = (TextView) findViewById(R.id.big_button_one_tv);

        big_button_two = (LinearLayout) findViewById(R.id.big_button_two);
        big_button_two_iv = (ImageView) findViewById(R.id.big_button_two_iv);
        big_button_two_tv = (TextView) findViewById(R.id.big_button_two_tv);

        // 上锁 解锁 静音 寻车 一键启动 导航
        little_button_one = (LinearLayout) findViewById(R.id.little_button_one);
        little_button_one_iv = (ImageView) findViewById(R.id.little_button_one_iv);
        little_button_one_tv = (TextView) findViewById(R.id.little_button_one_tv);

        little_button_two = (LinearLayout) findViewById(R.id.little_button_two);
        little_button_two_iv = (ImageView) findViewById(R.id.little_button_two_iv);
        little_button_two_tv = (TextView) findViewById(R.id.little_button_two_tv);

        little_button_three = (LinearLayout) findViewById(R.id.little_button_three);
        little_button_three_iv = (ImageView) findViewById(R.id.little_button_three_iv);
        little_button_three_tv = (TextView) findViewById(R.id.little_button_three_tv);

        little_button_four = (LinearLayout) findViewById(R.id.little_button_four);
        little_button_four_iv = (ImageView) findViewById(R.id.little_button_four_iv);
        little_button_four_tv = (TextView) findViewById(R.id.little_button_four_tv);

        little_button_five = (LinearLayout) findViewById(R.id.little_button_five);
        little_button_five_iv = (ImageView) findViewById(R.id.little_button_five_iv);
        little_button_five_tv = (TextView) findViewById(R.id.little_button_five_tv);

        little_button_six = (LinearLayout) findViewById(R.id.little_button_six);
        little_button_six_iv = (ImageView) findViewById(R.id.little_button_six_iv);
        little_button_six_tv = (TextView) findViewById(R.id.little_button_six_tv);

        // 退出系统 蓝牙选择 软件设置
        et_exitsystem = (LinearLayout) findViewById(R.id.et_exitsystem);

        et_bluetooh_select = (LinearLayout) findViewById(R.id.et_bluetooh_select);

        et_software_select = (LinearLayout) findViewById(R.id.et_software_select);

        // 左1.1 左1.2 左1.3 左2.1 左2.2 右1.1 右1.2 右2.1 右2.2 右 2.3
        iv_left_one_one = (ImageView) findViewById(R.id.iv_left_one_one);
        iv_left_one_two = (ImageView) findViewById(R.id.iv_left_one_two);
        iv_left_one_three = (ImageView) findViewById(R.id.iv_left_one_three);
        iv_left_two_one = (ImageView) findViewById(R.id.iv_left_two_one);
        iv_left_two_two = (ImageView) findViewById(R.id.iv_left_two_two);

        iv_right_one_one = (ImageView) findViewById(R.id.iv_right_one_one);
        iv_right_one_two = (ImageView) findViewById(R.id.iv_right_one_two);

        iv_right_two_one = (ImageView) findViewById(R.id.iv_right_two_one);
        iv_right_two_two = (ImageView) findViewById(R.id.iv_right_two_two);
        iv_right_two_three = (ImageView) findViewById(R.id.iv_right_two_three);

        // 转速模块
        iv_needle_zero = (LinearLayout) findViewById(R.id.iv_needle_zero);

        // 上锁图标
        iv_lock = (ImageView) findViewById(R.id.iv_lock);

        // 开锁图标
        iv_unlock = (ImageView) findViewById(R.id.iv_unlock);

        // 一键启动图标
        icon_onekey_start = (ImageView) findViewById(R.id.icon_onekey_start);

        // 报警图标
        icon_guard = (ImageView) findViewById(R.id.icon_guard);

        // 蓝牙连接状态
        iv_bt_disconnected = (ImageView) findViewById(R.id.iv_bt_disconnected);

        // 寻车图标
        iv_find_car = (ImageView) findViewById(R.id.iv_find_car);

        // 静音图标
        icon_mute = (ImageView) findViewById(R.id.icon_mute);

        // 震动图标
        icon_shake = (ImageView) findViewById(R.id.icon_shake);

        // 警告图标
        icon_warn = (ImageView) findViewById(R.id.icon_warn);

        // 转速布局
        centre_rl = (RelativeLayout) findViewById(R.id.centre_rl);

        // 速度
        txt_speed = (TextView) findViewById(R.id.txt_speed);

        // 虚拟指针
        iv_needle = (ImageView) findViewById(R.id.iv_needle);

        iv_left_one_one.setVisibility(View.INVISIBLE);
        iv_left_one_two.setVisibility(View.INVISIBLE);
        iv_left_one_three.setVisibility(View.INVISIBLE);
        iv_left_two_one.setVisibility(View.INVISIBLE);
        iv_left_two_two.setVisibility(View.INVISIBLE);
        iv_right_two_one.setVisibility(View.INVISIBLE);
        iv_right_two_two.setVisibility(View.INVISIBLE);
        iv_right_two_three.setVisibility(View.INVISIBLE);
        // Registered with BluetoothLeService.BROADCAST_PERMISSION, so only senders holding that
        // permission reach the receiver; receiverRegistered stops onResume from registering it a
        // second time.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(),
                BluetoothLeService.BROADCAST_PERMISSION, null);
        receiverRegistered = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Covers the case where the receiver is not yet registered when the activity resumes; the
        // flag is not cleared in onDestroy.
        if (!receiverRegistered) {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(),
                    BluetoothLeService.BROADCAST_PERMISSION, null);
            receiverRegistered = true;
        }

        // 是否进入语音播报
        is_play = SettingManager.getInstance().readSetting(SettingManager.yuyin_bobao, is_play, "")
                .toString();

        // 维护当前模式
        is_open_ssi = SettingManager.getInstance()
                .readSetting(SettingManager.Induction, is_open_ssi, "").toString();

        // Re-applies the stored mode to the two big buttons with play false, so no voice prompt
        // sounds on every resume; setModel writes the value back to settings as well.
        setModel(is_open_ssi, false);

        // 感应模式下开锁后是否启动
        induction_Is_Start = SettingManager.getInstance()
                .readSetting(SettingManager.Induction_Is_Start, induction_Is_Start, "").toString();

        // 维护限速值
        String s = "0";
        s = SettingManager.getInstance()
                .readSetting(SettingManager.Speed, s, "0").toString();

        try {
            // A non-numeric stored speed is logged and speed_value keeps its previous value before
            // SPEED is added.
            speed_value = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // Example: a stored speed of "10" gives 10 + 30 = 40, so a reported 100 percent later
        // shows 40 km/h.
        speed_value += SPEED;

        // 维护场强
        String InductionValueStr = "0";
        InductionValueStr = SettingManager.getInstance()
                .readSetting(SettingManager.InductionValue, InductionValueStr, "0").toString();

        try {
            // A parse failure leaves rssi_value as it was, which is then offset again from RSSI
            // below.
            rssi_value = Integer.parseInt(InductionValueStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // The stored value is an offset below -55 dBm. Example: "5" gives an unlock threshold of
        // -55 - 5 = -60, and the next line sets the lock threshold to -60 - 15 = -75.
        rssi_value = RSSI - rssi_value;
        rssi_value_end = rssi_value - RSSI_big;

        // 维护pwd
        String pwdStr = "0";
        pwdStr = SettingManager.getInstance().readSetting(SettingManager.PWD, pwdStr, "0").toString();
        // Expects the stored PWD text to be a decimal int; unlike the speed and RSSI values, this
        // parse has no catch around it.
        pwd = Integer.parseInt(pwdStr);
        // 维护deviceId
        String deviceIdStr = "0";
        try {
            deviceIdStr = SettingManager.getInstance().readSetting(SettingManager.DEVICE,
                    deviceIdStr, "0").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // DEVICE is written by displayData as a signed decimal, so negative ids from the int cast
        // there round-trip through parseInt.
        deviceId = Integer.parseInt(deviceIdStr);

        // If the service already has a characteristic the link is treated as up: the icon is set
        // to connected and a full state query is sent, whose reply reaches displayData.
        if (mBluetoothLeService != null) {
            target_character = mBluetoothLeService.getTarget_character();
            if (target_character != null) {
                iv_bt_disconnected.setBackgroundResource(R.drawable.bt_connected);
                // 发送查询脚本
                try {
                    SendCmdUtil.sendCarAllState(mBluetoothLeService, target_character, pwd, deviceId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                iv_bt_disconnected.setBackgroundResource(R.drawable.iv_bt_disconnected);
            }
        } else {
            iv_bt_disconnected.setBackgroundResource(R.drawable.iv_bt_disconnected);
        }

        // arg1 of 0 rotates the needle to 0 degrees until the next speed frame arrives.
        Message sdMessage = new Message();
        sdMessage.arg1 = 0;
        speedHandler.sendMessage(sdMessage);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);

    }

    /**
     * The five actions here must match the branches in mGattUpdateReceiver; an action left out
     * never reaches onReceive.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_RSSI);
        return intentFilter;
    }

    /**
     * Disconnects and closes the GATT link and then stops the service; any exception is logged so
     * a half-torn-down link does not stop the caller.
     */
    private void disConnect() {
        try {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.disconnect();
                mBluetoothLeService.close();
            }
            Intent intent = new Intent(this, BluetoothLeService.class);
            stopService(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // The periodic scan and any running LE scan are stopped before the receiver is
        // unregistered, so no scan callback or reposted runnable keeps acting on this activity.
        super.onDestroy();
        // 停止定期检测与扫描
        stopDingqiHead();
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }

        unregisterReceiver(mGattUpdateReceiver);
    }

    /**
     * 初始化蓝牙设备
     */
    private void initBlue() {

        // The stored address is the only device this screen connects to; an empty value means
        // nothing is scheduled.
        mDeviceAddress = SettingManager.getInstance()
            .readSetting(SettingManager.ADDRESS, mDeviceAddress, "").toString();
        // The connect itself runs 200 ms later in msgHandler's SEND_PHONE_CONNECT case, which also
        // decides whether to start the periodic scan.
        if (mDeviceAddress != null && mDeviceAddress.length() > 0 && mBluetoothLeService != null) {
            System.out.println("发送链接确认码");
            Message meg = new Message();
            meg.what = SEND_PHONE_CONNECT;
            msgHandler.sendMessageDelayed(meg, 200);
        }
    }

    /**
     * The small buttons are given the click listener too, but onClick has no case for them; their
     * work is done in the touch listener.
     */
    private void myOnClickListener() {
        big_button_one.setOnClickListener(onclick);
        big_button_two.setOnClickListener(onclick);
        little_button_one.setOnClickListener(onclick);
        little_button_two.setOnClickListener(onclick);
        little_button_three.setOnClickListener(onclick);
        little_button_four.setOnClickListener(onclick);
        little_button_five.setOnClickListener(onclick);
        little_button_six.setOnClickListener(onclick);

        iv_title_select.setOnClickListener(onclick);
        // 蓝牙选择
        et_bluetooh_select.setOnClickListener(onclick);
        // 软件设置
        et_software_select.setOnClickListener(onclick);
        // 退出系统
        et_exitsystem.setOnClickListener(onclick);

        centre_rl.setOnClickListener(onclick);

    }

    /**
     * 设置触摸监听
     */
    private void initOnTouchListener() {
        // Only the small buttons and the three menu entries get touch feedback; the big mode
        // buttons and centre_rl react to clicks alone.
        little_button_one.setOnTouchListener(myOnTouchListener);
        little_button_two.setOnTouchListener(myOnTouchListener);
        little_button_three.setOnTouchListener(myOnTouchListener);
        little_button_four.setOnTouchListener(myOnTouchListener);
        little_button_five.setOnTouchListener(myOnTouchListener);
        little_button_six.setOnTouchListener(myOnTouchListener);

        et_exitsystem.setOnTouchListener(myOnTouchListener);
        et_bluetooh_select.setOnTouchListener(myOnTouchListener);
        et_software_select.setOnTouchListener(myOnTouchListener);

    }


    /**
     * 设置模式
     *
     * @param model
     * @param play
     */
    private void setModel(String model, boolean play) {
        // Persists the mode on every call, including the call from onResume that writes back the
        // value just read.
        SettingManager.getInstance().writeSetting(SettingManager.Induction, model);
        // Only the exact string "yes" selects induction mode; any other value, including an empty
        // one, is remote mode. Voice prompts also need a Chinese locale.
        if (model.equals("yes")) {
            big_button_one.setBackgroundResource(R.drawable.iv_big_button_down);
            big_button_one_iv.setBackgroundResource(R.drawable.ganying_dis);
            big_button_one_tv.setTextColor(Color.WHITE);

            big_button_two.setBackgroundResource(R.drawable.iv_big_button_up);
            big_button_two_iv.setBackgroundResource(R.drawable.remote);
            big_button_two_tv.setTextColor(Color.BLACK);

            if (play) {
                if (SystemUtil.isZh(MainActivity.this)) {
                    SoundManager.playSoundByIndex(SoundManager.SOUND_INDEX_inducing_mode, 1f, 1f);
                }
            }

        } else {

            big_button_two.setBackgroundResource(R.drawable.iv_big_button_down);
            big_button_two_iv.setBackgroundResource(R.drawable.remote_dis);
            big_button_two_tv.setTextColor(Color.WHITE);

            big_button_one.setBackgroundResource(R.drawable.iv_big_button_up);
            big_button_one_iv.setBackgroundResource(R.drawable.ganying);
            big_button_one_tv.setTextColor(Color.BLACK);

            if (play) {
                if (SystemUtil.isZh(MainActivity.this)) {
                    SoundManager.playSoundByIndex(SoundManager.SOUND_INDEX_remote_mode, 1f, 1f);
                }
            }
        }
    }

    /**
     * Handles navigation and mode switching only; no vehicle command is sent from here.
     */
    private class MyOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {

                // Tapping the speed area opens SpeedActivity.
                case R.id.centre_rl:
                    Intent speedIntent = new Intent(MainActivity.this, SpeedActivity.class);
                    startActivity(speedIntent);
                    break;
                // 感应模式 遥控模式
                case R.id.big_button_one:
                    // Switching mode here is stored at once by setModel, and the touch listener
                    // and RSSI branch read is_open_ssi straight away.
                    is_open_ssi = "yes";
                    setModel(is_open_ssi, true);
                    break;
                case R.id.big_button_two:
                    is_open_ssi = "";
                    setModel(is_open_ssi, true);
                    break;
                case R.id.et_exitsystem:

                    exitAPP();

                    break;

                case R.id.et_bluetooh_select:
                    // 跳入蓝牙列表界面
                    Intent intentBlueToothList = new Intent(context,
                            BlueToothListActivity.class);
                    MainActivity.this.startActivity(intentBlueToothList);
                    break;

                case R.id.et_software_select:
                    // 跳入软件设置界面
                    Intent intent = new Intent(context, SoftwareSettings.class);
                    startActivity(intent);
                    break;

                case R.id.iv_title_select:
                    // 跳入网页界面
                    Intent webIntent = new Intent(MainActivity.this,
                            WebViewActivity.class);
                    startActivity(webIntent);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sends vehicle commands on ACTION_DOWN and restores the button look on ACTION_UP. It
     * refreshes the connection icon on every touch from whether the service holds a
     * characteristic.
     */
    private class MyOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // In induction mode the listener does nothing at all, so the small buttons neither
            // send commands nor change colour; locking is left to the RSSI branch of the receiver.
            if (is_open_ssi.equals("yes")) {
                //感应模式下触摸不处理
            } else {
                if (mBluetoothLeService != null) {
                    // Copies the service's characteristic into target_character before any command
                    // branch below uses it.
                    target_character = mBluetoothLeService.getTarget_character();
                    if (target_character != null) {
                        iv_bt_disconnected.setBackgroundResource(R.drawable.bt_connected);
                    } else {
                        iv_bt_disconnected.setBackgroundResource(R.drawable.iv_bt_disconnected);
                    }
                } else {
                    iv_bt_disconnected.setBackgroundResource(R.drawable.iv_bt_disconnected);
                }
                switch (v.getId()) {
                    case R.id.et_exitsystem:
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:

                                et_exitsystem.setBackgroundResource(R.color.blue);
                                break;
                            case MotionEvent.ACTION_UP:

                                et_exitsystem.setBackgroundResource(R.color.black);
                                break;
                        }
                        break;

                    case R.id.et_bluetooh_select:
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:

                                et_bluetooh_select.setBackgroundResource(R.color.blue);
                                break;
                            case MotionEvent.ACTION_UP:

                                et_bluetooh_select.setBackgroundResource(R.color.black);
                                break;
                        }
                        break;

                    case R.id.et_software_select:
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:

                                et_software_select.setBackgroundResource(R.color.blue);
                                break;
                            case MotionEvent.ACTION_UP:

                                et_software_select.setBackgroundResource(R.color.black);
                                break;
                        }
                        break;

                    case R.id.little_button_one:
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:

                                little_button_one_iv.setBackgroundResource(R.drawable.notify_dis);
                                little_button_one_tv.setTextColor(Color.WHITE);

                                // Presses within 500 ms of the last accepted lock are dropped. The
                                // time is stored only if sendCarLock reports the frame was sent,
                                // so a failed send can be retried at once.
                                if (System.currentTimeMillis() - time_shefang > 500) {
                                    boolean sent = SendCmdUtil.sendCarLock(mBluetoothLeService,
                                            target_character, pwd, deviceId);

                                    if (sent) {
                                        // 如果发送报文失败就不记录
                                        time_shefang = System.currentTimeMillis();
                                        time_onclick = time_shefang;
                                    }
                                }

                                break;
                            case MotionEvent.ACTION_UP:

                                little_button_one_iv.setBackgroundResource(R.drawable.notify);
                                little_button_one_tv.setTextColor(Color.BLACK);

                                break;
                        }
                        break;
                    case R.id.little_button_two:
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:

                                little_button_two_iv.setBackgroundResource(R.drawable.unlock_dis);
                                little_button_two_tv.setTextColor(Color.WHITE);

                                // Unlike lock, the time is recorded before sending, so a failed
                                // unlock still blocks retries for 500 ms.
                                if (System.currentTimeMillis() - time_jiechu > 500) {
                                    time_jiechu = System.currentTimeMillis();
                                    time_onclick = time_jiechu;
                                    SendCmdUtil.sendCarUnLock(mBluetoothLeService,
                                            target_character, pwd, deviceId);
                                }

                                break;
                            case MotionEvent.ACTION_UP:

                                little_button_two_iv.setBackgroundResource(R.drawable.unlock);
                                little_button_two_tv.setTextColor(Color.BLACK);

                                break;
                        }
                        break;
                    case R.id.little_button_three:
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:

                                little_button_three_iv
                                        .setBackgroundResource(R.drawable.icon_mute_up);
                                little_button_three_tv.setTextColor(Color.WHITE);

                                if (System.currentTimeMillis() - time_jingyin > 500) {
                                    time_jingyin = System.currentTimeMillis();
                                    time_onclick = time_jingyin;
                                }

                                break;
                            case MotionEvent.ACTION_UP:

                                little_button_three_iv
                                        .setBackgroundResource(R.drawable.icon_mute);
                                little_button_three_tv.setTextColor(Color.BLACK);

                                break;
                        }
                        break;
                    case R.id.little_button_four:
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:

                                little_button_four_iv
                                        .setBackgroundResource(R.drawable.icon_find_car_up);
                                little_button_four_tv.setTextColor(Color.WHITE);

                                // Same 500 ms guard as unlock: the time is recorded, then the
                                // find-vehicle command is sent.
                                if (System.currentTimeMillis() - time_xunche > 500) {
                                    time_xunche = System.currentTimeMillis();
                                    time_onclick = time_xunche;
                                    SendCmdUtil.sendSearchCar(mBluetoothLeService, target_character,
                                            pwd, deviceId);
                                }

                                break;
                            case MotionEvent.ACTION_UP:

                                little_button_four_iv
                                        .setBackgroundResource(R.drawable.icon_find_car);
                                little_button_four_tv.setTextColor(Color.BLACK);

                                break;
                        }
                        break;

                    case R.id.little_button_five:
                        //一键启动
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:

                                little_button_five_iv
                                        .setBackgroundResource(R.drawable.onekey_start_dis);
                                little_button_five_tv.setTextColor(Color.WHITE);

                                // count tracks presses of this button. A single press schedules
                                // the cushion command; a quick second press cancels it and sends
                                // start instead.
                                count = count + 1;

                                // Trace: a press at t=0 sets count 1 and schedules runOpenZuodian
                                // for t=600. A press at t=300 makes count 2 with 300 < 500, so the
                                // pending runnable is removed and start is sent. A second press at
                                // t=700 finds the cushion already sent and count reset to 0 by the
                                // handler, so it only raises count to 1 and does nothing else.
                                if (count == 2 && (System.currentTimeMillis() - time_qidong) < 500) {
                                    //两次间隔小于500毫秒，认为是快速点击，取消坐垫开启
                                    msgHandler.removeCallbacks(runOpenZuodian);

                                    time_qidong = System.currentTimeMillis();
                                    time_onclick = time_qidong;
                                    time_qidong_start = System.currentTimeMillis();

                                    //执行启动
                                    SendCmdUtil.sendStartCar(mBluetoothLeService, target_character,
                                            pwd, deviceId);
                                    count = 0;
                                } else {
                                    //点击间隔大于1200毫秒，视为首次点击
                                    if (System.currentTimeMillis() - time_qidong > 1200) {
                                        // Reached only when more than 1200 ms have passed since
                                        // the last accepted press; a press between 500 and 1200 ms
                                        // raises count and sends nothing.
                                        count = 1;
                                        time_qidong = System.currentTimeMillis();
                                        time_onclick = time_qidong;
                                        //600毫秒后发送坐垫开启指令
                                        msgHandler.postDelayed(runOpenZuodian, 600);
                                    }
                                }

                                break;

                            case MotionEvent.ACTION_UP:

                                little_button_five_iv.setBackgroundResource(R.drawable.onekey_start);
                                little_button_five_tv.setTextColor(Color.BLACK);

                                break;
                        }
                        break;


                    case R.id.little_button_six:
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:

                                little_button_six_iv.setBackgroundResource(R.drawable.gps_dis);
                                little_button_six_tv.setTextColor(Color.WHITE);

                                try {
                                    // Installation is judged by isInstallByread for two fixed
                                    // package names, tried in order; if neither is found a toast
                                    // asks the user to install one. Any failure while launching,
                                    // such as an empty activity list, is caught and logged.
                                    if (isInstallByread("com.baidu.BaiduMap")) {
                                        RunApp("com.baidu.BaiduMap");
                                    } else if (isInstallByread("com.autonavi.minimap")) {
                                        RunApp("com.autonavi.minimap");
                                    } else {

                                        MessageBox.paintToast(MainActivity.this,
                                                getString(R.string.str_input_map));

                                    }
                                } catch (Exception e) {

                                    e.printStackTrace();
                                }
                                break;
                            case MotionEvent.ACTION_UP:

                                little_button_six_iv.setBackgroundResource(R.drawable.gps);
                                little_button_six_tv.setTextColor(Color.BLACK);

                                break;
                        }

                        break;

                    default:
                        break;
                }

            }

            // Returning false leaves the event unconsumed, so the view still does its own press
            // handling and click dispatch after this listener.
            return false;
        }

    }

    // 判断应用是否安装
    private static boolean isInstallByread(String packageName) {
        // Treats an app as installed when a directory named after the package exists under
        // /data/data; PackageManager is not queried.
        return new File("/data/data/" + packageName).exists();
    }

    /**
     * 运行指定app
     */
    private void RunApp(String packageName) {
        PackageInfo pi;
        try {
            // Throws NameNotFoundException when the package is absent, which is logged. If the
            // query below returns an empty list, next() throws NoSuchElementException, which the
            // caller's catch absorbs.
            pi = getPackageManager().getPackageInfo(packageName, 0);

            Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
            resolveIntent.setPackage(pi.packageName);
            List<ResolveInfo> apps = getPackageManager().queryIntentActivities(
                    resolveIntent, 0);

            // Launches the first ACTION_MAIN activity that the package reports, by explicit
            // component name.
            ResolveInfo ri = apps.iterator().next();
            if (ri != null) {
                String packageName1 = ri.activityInfo.packageName;
                String className = ri.activityInfo.name;

                Intent intent1 = new Intent(Intent.ACTION_MAIN);

                ComponentName cn = new ComponentName(packageName1, className);

                intent1.setComponent(cn);
                startActivity(intent1);
            }
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }

    }

    /**
     * 退出系统
     */
    private void exitAPP() {
        // The confirm action sits on the negative button and cancel on the neutral one; only
        // confirm tears anything down.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.str_gentle_warning))
                .setMessage(getString(R.string.str_a_you_exit))
                .setNegativeButton(getString(R.string.str_sure),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();

                                disConnect();
                                MainActivity.this.finish();

                                // Runs after disConnect and finish, so the GATT link and the
                                // service are stopped before the process ends.
                                System.exit(0);
                            }
                        })
                .setNeutralButton(getString(R.string.str_canle),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.cancel();
                            }
                        }).create().show();
    }


    // Demonstrates how to iterate through the supported GATT
    // Services/Characteristics.
    @SuppressLint("NewApi")
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        // Walks every service and characteristic, asks the service to handle each descriptor, and
        // stops at the first characteristic whose UUID string equals SampleGattAttributes.BLE_Dx.
        if (gattServices == null)
            return;

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {

            List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                    .getCharacteristics();
            // Loops through available Characteristics.
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                String uuid = gattCharacteristic.getUuid().toString();

                List<BluetoothGattDescriptor> descriptors = gattCharacteristic
                        .getDescriptors();
                for (BluetoothGattDescriptor descriptor : descriptors) {
                    mBluetoothLeService.getCharacteristicDescriptor(descriptor);
                }

                // The match becomes target_character and starts the handshake: SEND_Factory_Number
                // fires 300 ms later. The break only ends the inner loop, so later services are
                // still walked and a later match would replace this one.
                if (uuid.equals(SampleGattAttributes.BLE_Dx)) {
                    target_character = gattCharacteristic;
                    Message meg = new Message();
                    meg.what = SEND_Factory_Number;
                    msgHandler.sendMessageDelayed(meg, 300);
                    break;
                }

            }

        }
    }


    /**
     * 设置读取与通知
     */
    private void SetUUid(BluetoothGattCharacteristic characteristic) {
        // Sets target_character even if the characteristic allows neither read nor notify. A
        // readable characteristic first turns off notification on the previously notifying one,
        // then is read; a notifiable one becomes mNotifyCharacteristic with notification turned
        // on.
        if (characteristic != null) {

            target_character = characteristic;

            final int charaProp = characteristic.getProperties();
            Log.w(TAG, "ExpandableListView: ");
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                Log.w(TAG, "ExpandableListView: PROPERTY_READ");
                // If there is an active notification on a characteristic,
                // clear
                // it first so it doesn't update the data field on the user
                // interface.
                if (mNotifyCharacteristic != null) {
                    mBluetoothLeService.setCharacteristicNotification(
                            mNotifyCharacteristic, false);
                    mNotifyCharacteristic = null;
                }
                mBluetoothLeService.readCharacteristic(characteristic);
            }
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                Log.w(TAG, "ExpandableListView: PROPERTY_NOTIFY==");
                mNotifyCharacteristic = characteristic;
                mBluetoothLeService.setCharacteristicNotification(
                        mNotifyCharacteristic, true);
            }

        }
    }

    /**
     * 是否有断开链接
     *
     * @param connected
     */
    private void updateConnectionState(boolean connected) {

        // Connected stops the periodic scan. Disconnected starts it, and startDingqiHead also
        // disconnects and stops the service before scanning.
        if (connected) {

            iv_bt_disconnected.setBackgroundResource(R.drawable.bt_connected);
            stopDingqiHead();
        } else {
            iv_bt_disconnected.setBackgroundResource(R.drawable.iv_bt_disconnected);

            startDingqiHead();
        }

    }

    // 解析蓝牙数据
    private void displayData(byte[] value) {
        Log.d("value", SystemUtil.byte2hex(value));

        // Frames under 12 bytes are dropped. Longer-index reads below still need the length their
        // own reply type uses; a shorter frame raises an index exception that the receiver's catch
        // logs.
        if (value.length < 12) {
            return;
        }
        // Frames start with 0xAA 0xBB; byte 10 picks the reply type. For checked types byte 5 must
        // hold a fixed length L, the XOR of bytes 5 through 8+L sits at index 9+L, and the payload
        // is bytes 11 through 8+L. Example: a 0x0C reply has L=6, XOR over bytes 5..14, checksum
        // at 15, payload 11..14.
        if (value[0] == (byte) 0xAA && value[1] == (byte) 0xBB) {
            // 设置厂家号信息

            if (value[10] == (byte) 0x01) {
                // 手机密码
                int pwd_int = 0;
                // 获取手机密码
                byte[] devicePwd = new byte[3];

                // Bytes 2 to 4 are read as one 3-byte big-endian number, so the result is at most
                // 0xFFFFFF = 16777215 and fits in an int.
                for (int i = 0; i < devicePwd.length; i++) {
                    devicePwd[i] = value[i + 2];
                }

                String device_pwd = SystemUtil.byte2hex(devicePwd).replace(" ", "")
                        .trim();

                if (device_pwd != null && device_pwd.length() > 0) {
                    // Bytes are turned into text by byte2hex, spaces are removed and the result is
                    // parsed in base 16. Example: if the bytes render as 01 E2 40, the text 01E240
                    // parses to 123456.
                    pwd_int = Integer.parseInt(device_pwd, 16);
                    System.out.println("提取pwd:" + pwd_int);
                }

                // 设备号
                int device_id = 0;
                byte[] deviceid = new byte[4];
                for (int i = 0; i < deviceid.length; i++) {
                    deviceid[i] = value[i + 6];
                }

                String device = SystemUtil.byte2hex(deviceid).replace(" ", "")
                        .trim();

                if (device != null && device.length() > 0) {
                    // Four bytes can exceed Integer.MAX_VALUE, so the text is parsed as a long and
                    // then cast; the cast keeps the low 32 bits, so FFFFFFFF gives 4294967295 and
                    // then -1.
                    device_id = (int) Long.parseLong(device, 16);
                    System.out.println("deviceID:" + device_id);
                }

                // Stored as signed decimal text; onResume and SEND_PHONE_SURE_Number read it back
                // with Integer.parseInt.
                SettingManager.getInstance().writeSetting(SettingManager.DEVICE, device_id + "");
                System.out.println("提取deviceId:" + device_id);

                String phone_idstr = "0";
                phone_idstr = SettingManager.getInstance()
                        .readSetting(SettingManager.PHONEID, phone_idstr, "0").toString();
                long phone_id = Long.parseLong(phone_idstr);

                System.out.println("id:" + phone_id);

                // With no phone id stored yet, the factory-number step is repeated 200 ms later,
                // and this reply comes back again until a non-zero PHONEID exists.
                if (phone_id == 0) {

                    Message meg = new Message();
                    meg.what = SEND_Factory_Number;
                    msgHandler.sendMessageDelayed(meg, 200);
                }

            } else if (value[10] == (byte) 0x0D) {
                // 读取状态回复
                Log.w("value", "读取状态回复: ");
                // L=7: checksum at 16 over bytes 5..15, payload 11..15. After the checksum passes,
                // the payload is only converted to text and logged.
                if (value[5] == (byte) 0x07) {
                    Log.w("value", "数据校验长度正常 ");
                    byte Check_byte;
                    // XOR of bytes as ints, cast back to byte, so it compares correctly with the
                    // signed stored checksum byte.
                    Check_byte = (byte) (value[5] ^ value[6] ^ value[7]
                            ^ value[8] ^ value[9] ^ value[10] ^ value[11]
                            ^ value[12] ^ value[13] ^ value[14] ^ value[15]);

                    if (value[16] == Check_byte) {

                        Log.w("value", "数据校验成功 ");

                        byte[] device = new byte[5];

                        for (int i = 0; i < device.length; i++) {
                            device[i] = value[i + 11];
                        }

                        String deviceString = SystemUtil.byte2hex(device)
                                .trim();

                        Log.w("value", "数据校验成功 --" + deviceString);


                    }

                }

            } else if (value[10] == (byte) 0x05) {
                // 获取电量，速度，温度，档位

                if (value[5] == (byte) 0x08) {
                    // L=8: XOR over bytes 5..16, checksum at 17, six payload bytes from index 11.
                    byte Check_byte;
                    Check_byte = (byte) (value[5] ^ value[6] ^ value[7]
                            ^ value[8] ^ value[9] ^ value[10] ^ value[11]
                            ^ value[12] ^ value[13] ^ value[14] ^ value[15] ^ value[16]);

                    if (value[17] == Check_byte) {
                        byte[] device = new byte[6];

                        for (int i = 0; i < device.length; i++) {
                            device[i] = value[i + 11];
                        }
                        byte[] dianl = new byte[]{
                                device[0], device[1]
                        };
                        String dianlstr = SystemUtil.byte2hex(dianl)
                                .replace(" ", "")
                                .trim();

                        // Payload bytes 0-1 form dl as a big-endian value. Bytes 2-3 form sd,
                        // which setUiData treats as a percentage of speed_value. Byte 4 becomes wd
                        // and byte 5 becomes dw, which picks the gear icon.
                        int dl = Integer.parseInt(dianlstr, 16);

                        byte[] sudu = new byte[2];
                        sudu[0] = device[2];
                        sudu[1] = device[3];

                        String sudustr = SystemUtil.byte2hex(sudu)
                                .replace(" ", "")
                                .trim();

                        // Example: if the bytes render as 00 32, sd is 0x32 = 50; with speed_value
                        // 40, setUiData shows 40*50/100 = 20 km/h.
                        int sd = Integer.parseInt(sudustr, 16);

                        // 温度
                        byte[] wendu = new byte[1];
                        wendu[0] = device[4];

                        String wendustr = SystemUtil.byte2hex(wendu)
                                .replace(" ", "")
                                .trim();
                        int wd = Integer.parseInt(wendustr, 16);

                        // 档位
                        byte[] dangwei = new byte[]{
                                device[5]
                        };

                        String dangweistr = SystemUtil.byte2hex(dangwei)
                                .replace(" ", "")
                                .trim();
                        int dw = Integer.parseInt(dangweistr, 16);
                        setUiData(dl, sd, wd, dw);
                    }

                }
                //手机通知信令解锁信息
            } else if (value[10] == (byte) 0x0C) {
                Log.w("value", "读取当前状态: " + SystemUtil.byte2hex(value));
                // L=6: XOR over bytes 5..14, checksum at 15. The four payload bytes are status, a
                // second status flag, the find-vehicle flag and a road value.
                if (value[5] == (byte) 0x06) {
                    Log.w("value", "数据05校验长度正常 ");
                    byte Check_byte;
                    Check_byte = (byte) (value[5] ^ value[6] ^ value[7]
                            ^ value[8] ^ value[9] ^ value[10] ^ value[11]
                            ^ value[12] ^ value[13] ^ value[14]);
                    if (value[15] == Check_byte) {

                        byte[] status = new byte[4];

                        for (int i = 0; i < status.length; i++) {
                            status[i] = value[i + 11];
                        }
                        byte[] statusbyte = new byte[]{
                                status[0]
                        };
                        String statusstr = SystemUtil.byte2hex(statusbyte)
                                .replace(" ", "")
                                .trim();

                        int st = Integer.parseInt(statusstr, 16);

                        byte[] statusSendbyte = new byte[]{
                                status[1]
                        };
                        String statusSendstr = SystemUtil.byte2hex(statusSendbyte)
                                .replace(" ", "")
                                .trim();

                        int stSend = Integer.parseInt(statusSendstr, 16);

                        // 寻车状态
                        byte[] xc = new byte[]{
                                status[2]
                        };
                        int statusXC = Integer.parseInt(SystemUtil.byte2hex(xc)
                                .replace(" ", "")
                                .trim(), 16);

                        // 路面状态
                        byte[] lm = new byte[]{
                                status[3]
                        };
                        String lmstr = SystemUtil.byte2hex(lm)
                                .replace(" ", "")
                                .trim();

                        // Starts at 5, so 5 is stored if the road byte text cannot be parsed.
                        int status_lm = 5;
                        try {
                            status_lm = Integer.parseInt(lmstr, 16);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        // A checked status reply counts as proof of a working link: it marks
                        // connected, which stops the periodic scan, and pushes the characteristic
                        // in use back into the service so later getTarget_character calls return
                        // it.
                        mConnected = true;
                        updateConnectionState(mConnected);
                        mBluetoothLeService.setTarget_character(target_character);

                        // Only this reply updates the state icons and the state field used by the
                        // RSSI logic.
                        topUiStatus(st, stSend, statusXC);

                        // Kept as decimal text under SettingManager.Lm for other screens to read.
                        SettingManager.getInstance().writeSetting(SettingManager.Lm, status_lm
                                + "");


                    }
                }

            }
            //=========================故障与状态切换=============
            else if (value[10] == (byte) 0x04) {
                // 读取整车报警状态
                String str = SystemUtil.byte2hex(value);
                System.out.println("故障码：" + str);

                // L=3 with a single payload byte at 11 and checksum at 12; the byte is a bit field
                // decoded by setGZ.
                if (value[5] == (byte) 0x03) {
                    byte Check_byte;
                    Check_byte = (byte) (value[5] ^ value[6] ^ value[7]
                            ^ value[8] ^ value[9] ^ value[10] ^ value[11]);

                    if (value[12] == Check_byte) {
                        Log.w("value", "数据04校验成功 ");
                        byte[] msgData = new byte[1];
                        for (int i = 0; i < msgData.length; i++) {
                            msgData[i] = value[i + 11];
                        }
                        // 按位解析故障
                        setGZ(msgData[0]);
                    }
                }
            } else if (value[10] == (byte) 0x03) {
                String str = SystemUtil.byte2hex(value);
                System.out.println("故障码：" + str);

                // Same layout as the 0x04 reply, but the payload byte is one fault code matched
                // exactly by setGZLei, not a set of bits.
                if (value[5] == (byte) 0x03) {
                    byte Check_byte;
                    Check_byte = (byte) (value[5] ^ value[6] ^ value[7]
                            ^ value[8] ^ value[9] ^ value[10] ^ value[11]);

                    if (value[12] == Check_byte) {
                        Log.w("value", "数据04校验成功 ");
                        byte[] msgData = new byte[1];
                        for (int i = 0; i < msgData.length; i++) {
                            msgData[i] = value[i + 11];
                        }
                        // 按故障码解析
                        setGZLei(msgData[0]);
                    }
                }
            }
        }
    }

    /**
     * Hides all eight state icons first and then shows at most one (plus mute when locked), so a
     * new status never leaves an old icon visible.
     */
    private void topUiStatus(int st, int stSend, int statusXC) {
        state = st;

        iv_lock.setVisibility(View.INVISIBLE);
        iv_unlock.setVisibility(View.INVISIBLE);
        icon_onekey_start.setVisibility(View.INVISIBLE);
        icon_guard.setVisibility(View.INVISIBLE);
        iv_find_car.setVisibility(View.INVISIBLE);
        icon_mute.setVisibility(View.INVISIBLE);
        icon_shake.setVisibility(View.INVISIBLE);
        icon_warn.setVisibility(View.INVISIBLE);

        // A set find-vehicle flag overrides the main status, so only the find-vehicle icon shows
        // whatever st holds.
        if (statusXC == 1) {
            iv_find_car.setVisibility(View.VISIBLE);
        } else {
            switch (st) {
                case 1:
                    iv_lock.setVisibility(View.VISIBLE);
                    // Locked with the second flag at 1 also shows the mute icon.
                    if (stSend == 1) {
                        icon_mute.setVisibility(View.VISIBLE);
                    }
                    break;
                case 2:
                    iv_unlock.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    // State 3 shows the warning icon when the second flag is 0 and the start icon
                    // otherwise.
                    if (stSend == 0) {
                        icon_warn.setVisibility(View.VISIBLE);
                    } else {
                        icon_onekey_start.setVisibility(View.VISIBLE);
                    }
                    break;
                // State 4 also opens the warning panel; it stays open until btn_cancle is pressed,
                // since later statuses do not hide it.
                case 4:
                    icon_shake.setVisibility(View.VISIBLE);
                    lay_warning1.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * 获取警告码
     */
    @SuppressLint("NewApi")
    private void setGZLei(byte msgData) {

        // 故障代码
        final byte yu01 = 0x01;// 电池低电报警
        final byte yu02 = 0x02;
        final byte yu03 = 0x03;// 刹车信号异常报警
        final byte yu04 = 0x04;// 转把信号异常报警
        final byte yu05 = 0x05;// 引擎故障报警
        final byte yu08 = 0x08;// 刹车报警
        final byte yu09 = 0x09;
        final byte yu0B = 0x0B;// 控制器故障码
        final byte yu0D = 0x0D;//欠压缺电警告
        final byte yu0E = 0x0E;//电池电量不足警告
        final byte yu0F = 0x0F;//碰撞报警
        final byte yu19 = 0x19;
        final byte yu1A = 0x1A;//加速信号异常
        final byte yu1B = 0x1B;//减速信号异常
        final byte yu1C = 0x1C;

        final byte yu1F = 0x1F;


        // Codes 0x01 and 0x0F only take part in the sound check; neither matches any icon group
        // below, so either one hides all five fault icons. 0x0F plays a prompt when voice is on
        // and the locale is Chinese.
        if (msgData == yu01) {
            if (is_play != null && is_play.equals("yes")) {
                // 电池低电暂不播报
            }
        } else if (msgData == yu0F) {
            // 车辆发生碰撞
            if (is_play != null && is_play.equals("yes")) {

                if (SystemUtil.isZh(MainActivity.this)) {
                    SoundManager.playSoundByIndex(SoundManager.SOUND_INDEX_qing_daoche, 1f, 1f);
                }
            }
        }

        //欠压缺电警告
        if (msgData == yu02
                || msgData == yu0D
                || msgData == yu0E
                || msgData == yu1F) {

            // Each group below shows its icon on a match and hides it otherwise. One code
            // therefore leaves at most one fault icon visible: 0x0B shows iv_left_two_two and
            // hides the other four.
            iv_left_one_three.setVisibility(View.VISIBLE);
            if (is_play != null && is_play.equals("yes")) {

                if (SystemUtil.isZh(MainActivity.this)) {

                    // 0x02, 0x0E and 0x1F share one prompt; 0x0D alone plays the other.
                    if ((msgData == yu02)
                            || (msgData == yu0E)
                            || (msgData == yu1F)) {

                        SoundManager.playSoundByIndex(
                                SoundManager.SOUND_INDEX_dl_buzu_js_cd, 1f, 1f);
                    } else {
                        SoundManager.playSoundByIndex(
                                SoundManager.SOUND_INDEX_dl_buzu_cd, 1f, 1f);
                    }
                }
            }


        } else {
            iv_left_one_three.setVisibility(View.INVISIBLE);
        }


        //刹车信号异常报警 刹车报警
        if (msgData == yu03 || msgData == yu08) {
            iv_left_one_one.setVisibility(View.VISIBLE);

            if (is_play != null && is_play.equals("yes")) {
                if (SystemUtil.isZh(MainActivity.this)) {
                    SoundManager.playSoundByIndex(SoundManager.SOUND_INDEX_brake_warning, 1f, 1f);
                }
            }
        } else {
            iv_left_one_one.setVisibility(View.INVISIBLE);
        }

        //转把信号异常报警 加速信号异常 减速信号异常
        if (msgData == yu04 || msgData == yu1A || msgData == yu1B) {
            iv_left_one_two.setVisibility(View.VISIBLE);

            if (is_play != null && is_play.equals("yes")) {

                if (SystemUtil.isZh(MainActivity.this)) {
                    SoundManager.playSoundByIndex(SoundManager.SOUND_INDEX_zhuanba_warning, 1f, 1f);
                }
            }
        } else {
            iv_left_one_two.setVisibility(View.INVISIBLE);
        }

        //引擎故障报警 电机故障
        if (msgData == yu05
                || msgData == yu09
                || msgData == yu19
                || msgData == yu1C) {
            iv_left_two_one.setVisibility(View.VISIBLE);
            if (is_play != null && is_play.equals("yes")) {

                if (SystemUtil.isZh(MainActivity.this)) {
                    // Inside this group 0x05 plays the engine prompt and 0x09, 0x19 and 0x1C share
                    // the motor prompt.
                    if (msgData == yu05) {
                        //引擎故障
                        SoundManager.playSoundByIndex(
                                SoundManager.SOUND_INDEX_engine_warning, 1f, 1f);
                    } else {
                        //电机故障警告
                        SoundManager.playSoundByIndex(
                                SoundManager.SOUND_INDEX_dianji_gz_xf_run, 1f, 1f);
                    }
                }
            }

        } else {
            iv_left_two_one.setVisibility(View.INVISIBLE);
        }

        //控制器故障
        if (msgData == yu0B) {
            iv_left_two_two.setVisibility(View.VISIBLE);

            //播放控制器警告
            if (is_play != null && is_play.equals("yes")) {
                if (SystemUtil.isZh(MainActivity.this)) {
                    SoundManager.playSoundByIndex(
                            SoundManager.SOUND_INDEX_control_warning, 1f, 1f);
                }
            }
        } else {
            iv_left_two_two.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Unlike setGZLei, each bit drives its own icon, so several faults can show at once. The byte
     * is widened to int before masking, which does not change the five low bits tested.
     */
    private void setGZ(byte msgData) {
        // 电池
        final byte yu01 = 0x01;
        // 转把
        final byte yu02 = 0x02;
        // 控制器
        final byte yu04 = 0x04;
        // 电机
        final byte yu08 = 0x08;
        // 刹车信号
        final byte yu10 = 0x10;

        // Example: msgData 0x05 gives gz_dianchi 1 and gz_control 4, so iv_left_one_three and
        // iv_left_two_two show and the other three are hidden; 0x00 hides all five.
        int gz_dianchi = msgData & yu01;

        // 转把
        int gz_zhuanba = msgData & yu02;

        // 控制器
        int gz_control = msgData & yu04;

        // 电机故障
        int gz_dianji = msgData & yu08;

        // 刹车信号异常报警
        int gz_chache = msgData & yu10;

        if (gz_dianchi == 0) {
            // 电池
            iv_left_one_three.setVisibility(View.INVISIBLE);
        } else {
            iv_left_one_three.setVisibility(View.VISIBLE);

            // Every frame with a set bit plays its prompt again, so a fault that stays set repeats
            // the prompt on each 0x04 reply.
            if (is_play != null && is_play.equals("yes")) {
                // 电池低电压故障
                if (SystemUtil.isZh(MainActivity.this)) {
                    SoundManager.playSoundByIndex(SoundManager.SOUND_INDEX_qianya, 1f, 1f);
                }
            }

        }

        if (gz_zhuanba == 0) {
            // 转把
            iv_left_one_two.setVisibility(View.INVISIBLE);
        } else {
            iv_left_one_two.setVisibility(View.VISIBLE);

            if (is_play != null && is_play.equals("yes")) {
                // 转把故障
                if (SystemUtil.isZh(MainActivity.this)) {
                    SoundManager.playSoundByIndex(SoundManager.SOUND_INDEX_zhuanba_warning, 1f, 1f);
                }
            }
        }

        if (gz_control == 0) {
            // 控制器
            iv_left_two_two.setVisibility(View.INVISIBLE);
        } else {
            iv_left_two_two.setVisibility(View.VISIBLE);
            if (is_play != null && is_play.equals("yes")) {
                // 控制器故障
                if (SystemUtil.isZh(MainActivity.this)) {
                    SoundManager.playSoundByIndex(SoundManager.SOUND_INDEX_control_warning, 1f, 1f);
                }
            }
        }

        if (gz_dianji == 0) {
            // 电机
            iv_left_two_one.setVisibility(View.INVISIBLE);
        } else {
            iv_left_two_one.setVisibility(View.VISIBLE);
            if (is_play != null && is_play.equals("yes")) {
                // 电机故障
                if (SystemUtil.isZh(MainActivity.this)) {
                    SoundManager.playSoundByIndex(SoundManager.SOUND_INDEX_engine_warning, 1f, 1f);
                }
            }
        }

        if (gz_chache == 0) {
            // 刹车
            iv_left_one_one.setVisibility(View.INVISIBLE);
        } else {
            iv_left_one_one.setVisibility(View.VISIBLE);
            if (is_play != null && is_play.equals("yes")) {
                // 刹车信号故障
                if (SystemUtil.isZh(MainActivity.this)) {
                    SoundManager.playSoundByIndex(SoundManager.SOUND_INDEX_brake_warning, 1f, 1f);
                }

            }
        }

    }

    /**
     * 更新ui
     *
     * @param dl
     * @param sd
     * @param wd
     * @param dw
     */
    private void setUiData(int dl, int sd, int wd, int dw) {

        // 整车实时速度 = 限速值 * 速度百分比
        String speedStr = ((speed_value * sd) / 100) + "km/h";
        // Integer division truncates: speed_value 45 and sd 33 give 1485/100 = 14 km/h, not 14.85.
        txt_speed.setText(speedStr);
        Message sdMessage = new Message();
        // The same truncated km/h value drives the needle through speedHandler, so label and
        // needle always agree.
        sdMessage.arg1 = (speed_value * sd) / 100;

        speedHandler.sendMessage(sdMessage);

        System.out.println("当前档位" + dw);
        // Gears 1, 2 and 3 each show one of the three right-hand icons, in reverse order of the
        // view names; any other value hides all three.
        switch (dw) {
            case 1:
                iv_right_two_one.setVisibility(View.INVISIBLE);
                iv_right_two_two.setVisibility(View.INVISIBLE);
                iv_right_two_three.setVisibility(View.VISIBLE);

                break;
            case 2:
                iv_right_two_one.setVisibility(View.INVISIBLE);
                iv_right_two_two.setVisibility(View.VISIBLE);
                iv_right_two_three.setVisibility(View.INVISIBLE);

                break;

            case 3:
                iv_right_two_one.setVisibility(View.VISIBLE);
                iv_right_two_two.setVisibility(View.INVISIBLE);
                iv_right_two_three.setVisibility(View.INVISIBLE);

                break;

            default:
                iv_right_two_one.setVisibility(View.INVISIBLE);
                iv_right_two_two.setVisibility(View.INVISIBLE);
                iv_right_two_three.setVisibility(View.INVISIBLE);

                break;

        }

    }

    /**
     * Press counter for the start/cushion button. Only the touch listener and the handler's case 6
     * change it, and case 6 resets it only when a characteristic is present.
     */
    private int count = 0;

    /**
     * Runs on a plain thread started from the update dialog: download to the given path, check the
     * signature, then install. Every failure, including a signature mismatch, goes to the catch,
     * which posts the toast to the UI thread.
     */
    private class DownLoadFileThreadTask implements Runnable {

        private String path;// 下载的路径
        private String filepath;// 本地保存的路径

        public DownLoadFileThreadTask(String path, String filepath) {
            this.path = path;
            this.filepath = filepath;
        }

        @Override
        public void run() {
            // The progress dialog is passed to getFile so it can report progress while the file
            // downloads.
            try {
                // 执行下载操作
                File file = DownLoadFileTask.getFile(path, filepath, pd);
                // 校验安装包的包名与签名是否与当前应用一致
                if (!hasSameSignature(file)) {
                    // Throwing sends a mismatched package down the same failure path as a download
                    // error, so install is never reached for it.
                    throw new IllegalStateException("package signature does not match");
                }
                // 下载完成，取消进度条
                pd.dismiss();
                // 下载完后进行安装，使用系统本身的安装工具
                install(file);
            } catch (Exception e) {
                e.printStackTrace();
                // Toast必须在主线程显示
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getString(R.string.str_down_catch),
                                Toast.LENGTH_SHORT).show();
                    }
                });
                // Dismissed on failure as well, so the dialog does not stay on screen after an
                // error.
                pd.dismiss();
            }
        }

    }

    /**
     * Reads the archive's package info with signatures and returns true only when its package name
     * equals this app's and its signature array equals the installed app's element by element in
     * order. A missing file, unparsable archive or missing signatures all give false.
     */
    private boolean hasSameSignature(File file) {
        if (file == null) {
            return false;
        }
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
                PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Hands the file to the system package installer through an ACTION_VIEW intent with the
     * package-archive MIME type.
     */
    private void install(File file) {
        Intent intent = new Intent();
        // 执行动作
        intent.setAction(Intent.ACTION_VIEW);
        // 执行的数据类型
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        // 跳转到安装页面
        finish();
        // finish is called first, so this screen is already closing when the installer opens.
        startActivity(intent);
    }

    /**
     * 返回键回到桌面
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            // Back sends the user to the home screen instead of finishing, so the activity,
            // receiver and BLE link stay alive; returning true consumes the key.
            case KeyEvent.KEYCODE_BACK:// 点击返回键时回到桌面
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addCategory(Intent.CATEGORY_HOME);
                startActivity(i);
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * 传递整车信息的广播接受者
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches on the actions from makeGattUpdateIntentFilter; any other action is
            // ignored.
            final String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                Log.d(TAG, "action = com.example.bluetooth.le.ACTION_GATT_CONNECTED");
                // A connect event ends the periodic scan and starts the handshake: the factory
                // number is sent after 200 ms, then the phone confirmation 300 ms after that.
                stopDingqiHead();
                mConnected = true;

                if (mBluetoothLeService != null) {
                    target_character = mBluetoothLeService.getTarget_character();
                }

                System.out.println("ACTION_GATT_CONNECTED发送厂家确认码");
                // 发送厂家确认码
                Message meg = new Message();
                meg.what = SEND_Factory_Number;
                msgHandler.sendMessageDelayed(meg, 200);
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                Log.d(TAG, "action = com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
                System.out.println("ACTION_GATT_DISCONNECTED ");

                // Clearing the characteristic in both places makes every later command path and
                // the touch-time icon refresh see a disconnected link.
                // updateConnectionState(false) then starts the periodic scan.
                if (mBluetoothLeService != null) {
                    //清空UUID
                    mBluetoothLeService.setTarget_character(null);
                }
                target_character = null;

                mConnected = false;
                updateConnectionState(mConnected);
            } else if (BluetoothLeService.ACTION_GATT_RSSI.equals(action)) {
                // 感应模式下根据信号强度自动开关锁
                if (is_open_ssi.equals("yes")) {
                    // The extra is expected to be decimal text; parseInt throws on anything else,
                    // and that exception is not caught in this branch.
                    String value = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
                    int rssi = Integer.parseInt(value);
                    // With thresholds -60 and -75: a reading of -50 unlocks, or starts when
                    // induction_Is_Start is "yes", unless the state already matches. A reading of
                    // -80 locks unless the state is already 1. A reading of -70 sends nothing.
                    if (rssi > rssi_value) {
                        if (induction_Is_Start != null && induction_Is_Start.equals("yes")) {
                            if (state != 3) {
                                SendCmdUtil.sendStartCar(mBluetoothLeService, target_character,
                                        pwd, deviceId);
                            }
                        } else {
                            if (state != 2 && state != 3) {
                                SendCmdUtil.sendCarUnLock(mBluetoothLeService, target_character,
                                        pwd, deviceId);
                            }
                        }
                    } else if (rssi < rssi_value_end) {
                        if (state != 1) {
                            SendCmdUtil.sendCarLock(mBluetoothLeService, target_character, pwd,
                                    deviceId);
                        }
                    }
                }
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // Show all the supported services and characteristics on the
                // user interface.
                displayGattServices(mBluetoothLeService.getSupportedGattServices());

            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                try {
                    // Every frame goes through displayData inside this try, so parsing errors,
                    // including index errors from short frames, are logged and do not reach the
                    // broadcast dispatcher.
                    byte[] value = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);

                    if (value != null) {
                        displayData(value);
                    } else {
                        Log.d(TAG, "value = null");

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Runs the handshake steps in order on the UI thread; each step schedules the next by delay
     * rather than waiting for a reply, and each skips its work when no characteristic is set.
     */
    Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SEND_PHONE_SURE_Number:

                    if (target_character != null) {
                        String pwdStr = "0";
                        pwdStr = SettingManager.getInstance()
                                .readSetting(SettingManager.PWD, pwdStr, "0").toString();
                        // Reloads PWD and DEVICE so the confirmation uses values that a 0x01 reply
                        // may have just stored.
                        pwd = Integer.parseInt(pwdStr);

                        // 设备号
                        String deviceIdStr = "0";
                        try {
                            deviceIdStr = SettingManager.getInstance().readSetting(SettingManager.DEVICE, deviceIdStr, "0").toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        deviceId = Integer.parseInt(deviceIdStr);

                        // 维护phone_id
                        String phone_idstr = "0";
                        long phone_id = Long.parseLong(SettingManager.getInstance()
                                .readSetting(SettingManager.PHONEID, phone_idstr, "0").toString());
                        // With no phone id stored, nothing is sent; the 0x01 reply path repeats
                        // the factory-number step until an id exists.
                        if (phone_id > 0) {

                            SendCmdUtil.sendPhoneIdSure(mBluetoothLeService,
                                    target_character, pwd, deviceId, phone_id);
                        }

                    }
                    break;

                case SEND_Factory_Number:
                    // Called before the null check, so notification is set up before the first
                    // command; SetUUid does nothing with null.
                    SetUUid(target_character);
                    if (target_character != null) {
                        // 发送密码

                        String pwdStr = "0";
                        // This local pwd shadows the field, so the value sent here does not change
                        // the pwd used by other commands.
                        int pwd = Integer.parseInt(SettingManager.getInstance()
                                .readSetting(SettingManager.PWD, pwdStr, "0").toString());

                        SendCmdUtil.sendFactoryNumber(mBluetoothLeService,
                                target_character, pwd);

                        // 发送手机确认码
                        Message msgMessage = new Message();
                        msgMessage.what = SEND_PHONE_SURE_Number;
                        msgHandler.sendMessageDelayed(msgMessage, 300);
                    }
                    break;

                case SEND_PHONE_CONNECT:
                    if (mBluetoothLeService != null) {
                        if (mDeviceAddress != null && mDeviceAddress.length() > 0) {
                            // On success the phone confirmation follows 300 ms later and the
                            // periodic scan stops. On failure the periodic scan starts, and it
                            // calls initBlue again when the address is seen.
                            boolean status = mBluetoothLeService.connect(mDeviceAddress);
                            if (status) {
                                System.out.println("检测到蓝牙设备connection OK");
                                Log.d(TAG, "connection OK");

                                // 发送手机确认码
                                Message msgMessage = new Message();
                                msgMessage.what = SEND_PHONE_SURE_Number;
                                msgHandler.sendMessageDelayed(msgMessage, 300);
                                stopDingqiHead();

                            } else {
                                startDingqiHead();

                                Log.d(TAG, "Connection failed");
                                System.out.println("检测到蓝牙设备connection failed");
                            }
                        }
                    }
                    break;
                // Sent by runOpenZuodian 600 ms after a first press of the start button; resetting
                // count here means the next press counts as a first one.
                case 6:
                    if (mBluetoothLeService != null) {
                        if (target_character != null) {
                            count = 0;
                            SendCmdUtil.sendCarCushionOpen(mBluetoothLeService, target_character,
                                    pwd, deviceId);
                        }
                    }
                    break;

            }
        }
    };


    //坐垫开启
    Runnable runOpenZuodian = new Runnable() {
        @Override
        public void run() {
            // Posted with msgHandler.postDelayed, so the touch listener can cancel it with
            // removeCallbacks before it runs.
            Message sendMsg = new Message();
            sendMsg.what = 6;
            msgHandler.sendMessage(sendMsg);
        }
    };

    // 更新速度
    Handler speedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // arg1 carries km/h. Example: 22 km/h gives 22 * 1.8 = 39.6 degrees, so 100 km/h maps
            // to 180 degrees.
            int sudu = msg.arg1;

            if (isUp) {
                //根据时速算角度
                degree = sudu * 1.8f;

                // Start and end angles are equal and fillAfter keeps the result, so the needle is
                // set to the new angle at once rather than swept, despite the 1500 ms duration.
                animation = new RotateAnimation(degree, degree, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                //设置动画时间
                animation.setDuration(1500);
                //设置动画结束后，保留结束的状态
                animation.setFillAfter(true);

                iv_needle_zero.startAnimation(animation);
            }
        }
    };
    private RotateAnimation animation;


    /**
     * Runs on the UI thread; it receives the version reply and also carries the periodic scan
     * runnable.
     */
    Handler handleData = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case -111:
                    // 版本更新
                    VersionEntity user = (VersionEntity) msg.obj;
                    // Offers the update only when the local version code is lower than the
                    // server's version number; an equal or higher local code shows nothing.
                    if (SystemUtil.GetAppVersionCode(MainActivity.this) < user.getVersionNum()) {
                        showUpdateDialog(user.getVersionInfo(), user.getDownloadUrl(),
                                user.getVersionNum());
                    }
                    break;
            }

        }
    };

    /**
     * Rescans every 5000 ms while isDescDingqi is true. Clearing the flag stops it at the next run
     * even if one post is still queued.
     */
    Runnable checkBluetoothRunnable = new Runnable() {
        @Override
        public void run() {
            if (isDescDingqi) {
                scanLeDevice();
                handleData.postDelayed(checkBluetoothRunnable, 5000);
            }
        }
    };


    /**
     * 开始定期检测
     */
    private void startDingqiHead() {
        System.out.println("开始检测蓝牙");
        isDescDingqi = true;
        // Stops the GATT link and the service before scanning, so the rescan always starts from a
        // closed connection.
        disConnect();
        // The first scan runs as soon as the handler gets to it; later ones follow every 5000 ms
        // through the runnable's own repost.
        handleData.post(checkBluetoothRunnable);
    }

    /**
     * 关闭定期检测
     */
    private void stopDingqiHead() {
        // Clears the flag and removes a queued run; both are needed because a run already
        // executing would otherwise repost itself.
        isDescDingqi = false;
        handleData.removeCallbacks(checkBluetoothRunnable);
    }

    /**
     * 蓝牙检测
     */
    private void scanLeDevice() {
        System.out.println("开始检测扫描蓝牙");
        try {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            try {
                // The sleep between stop and start runs on the thread that owns handleData, which
                // is the UI thread, so the screen blocks for 500 ms on each rescan.
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mBluetoothAdapter.startLeScan(mLeScanCallback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts true, but the scan loop only begins after startDingqiHead posts the runnable.
     */
    private boolean isDescDingqi = true;

    /**
     * 回调函数
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

            // Results arrive for every advertising device; only one whose address equals the
            // stored ADDRESS triggers a reconnect.
            if (device == null) {
                return;
            }
            final int index = mDevices.indexOf(device);

            if (index == -1) {
                try {
                    String addresss = device.getAddress();

                    mDeviceAddress = SettingManager.getInstance()
                            .readSetting(SettingManager.ADDRESS, mDeviceAddress, "").toString();

                    System.out.println("检测到蓝牙设备" + mDeviceAddress + "-11-" + addresss);
                    // On a match the periodic scan and the LE scan are both stopped before
                    // initBlue, so the connect is not interrupted by another rescan.
                    if (mDeviceAddress != null && mDeviceAddress.equals(addresss)) {

                        //停止定时检测
                        stopDingqiHead();

                        //停止扫描
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);

                        System.out.println("检测到蓝牙设备" + mDeviceAddress + "--" + addresss);
                        initBlue();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    };

    /**
     * 显示更新对话框
     *
     * @param updateInfo
     * @param url
     * @param num
     */
    private void showUpdateDialog(String updateInfo, final String url, final int num) {
        // Shown by handleData when the server reports a newer version; only the positive button
        // starts a download.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.str_updater));
        builder.setMessage(updateInfo);
        builder.setPositiveButton(getString(R.string.str_sure),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The package is saved under SystemUtil.SDPATH, so the download needs
                        // mounted external storage; otherwise only a toast is shown.
                        if (Environment.getExternalStorageState().equals(
                                Environment.MEDIA_MOUNTED)) {
                            // The target file name includes the offered version number. Example:
                            // version 12 is saved as update_12.apk under SDPATH.
                            DownLoadFileThreadTask task = new DownLoadFileThreadTask(url,
                                    SystemUtil.SDPATH + "/update_" + num + ".apk");

                            // 显示下载的进度条
                            pd.show();
                            // 实现子线程，执行下载操作
                            new Thread(task).start();

                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.str_no_sd),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                });
        // 取消版本更新
        builder.setNegativeButton(getString(R.string.str_canle),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        builder.create().show();
    }

    /**
     * 更新版本
     */
    private void updateVersion() {
        // The server reply arrives through despatch(Object) and is forwarded to handleData as
        // message -111 with the object as msg.obj; handleData casts it to VersionEntity. The
        // two-argument despatch and error callbacks do nothing, so a failed check shows nothing.
        UpdateVersion version = new UpdateVersion(new IHttpURLs() {
            @Override
            public void despatch(Object o) {
                Message msg = handleData.obtainMessage();
                msg.obj = o;
                msg.what = -111;
                handleData.sendMessage(msg);
            }

            @Override
            public void despatch(Object o1, Object o2) {
            }

            @Override
            public void handleErrorInfo(String err) {
            }

        }, this);

        // Sends the installed version code with an empty second argument; the reply is compared
        // with the same code again in handleData.
        version.send(SystemUtil.GetAppVersionCode(this), "");
    }
}
