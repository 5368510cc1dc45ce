/*
 * Shows a live speedometer fed by Bluetooth LE broadcasts. The receiver passes each
 * ACTION_DATA_AVAILABLE payload to displayData, which checks the 0xAA 0xBB header and an XOR
 * checksum, then routes the frame by its type byte at index 10. Type 0x05 frames carry voltage,
 * speed, temperature and gear for setUiData. Type 0x04 frames carry a fault bitmask for setGZ, and
 * type 0x03 frames carry a single fault code for setGZLei. The speed scale and voice setting are
 * reread in onResume, and the needle is turned through speedHandler.
 */
package com.pellavex.electric.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellavex.electric.BluetoothLeService;
import com.pellavex.electric.R;
import com.pellavex.electric.database.SettingManager;
import com.pellavex.electric.util.SoundManager;
import com.pellavex.electric.util.SystemUtil;

public class SpeedActivity extends Activity {
	private final static String TAG = "SpeedActivity";
	private ImageView iv_needle_zero = null;
	private RotateAnimation animation;
	private boolean mConnected = false;
	private TextView txt_speed, txt_speed1, txt_dl, txt_wd;
	/**
	 * Gear indicator images, with index 0 for first gear through index 2 for third; setUiData
	 * lights at most one of them.
	 */
	private ImageView img_dw[] = new ImageView[3];
	/**
	 * Fault icons shared by two paths: setGZ swaps their image, while setGZLei toggles their
	 * visibility.
	 */
	private ImageView img_icon_brake_exception_disable,
			img_icon_enging_exception_disable,
			img_icon_zhuangba_exception_disable,
			img_icon_control_exception_disable_euc,
			img_icon_qianya_disable;
	private ImageView img_dl;
	/**
	 * Speed scale in percent: the stored Speed setting plus SPEED, applied as speed_value * raw /
	 * 100 in setUiData.
	 */
	private int speed_value = 0;
	private final int SPEED = 30;
	private float degree = 0.0f;
	/**
	 * Voice prompts play only when this equals "yes"; it is reread from yuyin_bobao on every
	 * onResume.
	 */
	private String is_play = "";
	/**
	 * Created on the thread that builds the activity, so messages sent from setUiData are handled
	 * on the UI thread, where the needle view may be animated.
	 */
	private Handler speedHandler = new Handler() {
		public void handleMessage(Message msg) {
			int sudu = msg.arg1;
			if (isUp) {
				// Uses 1.8 degrees per km/h, so 100 km/h turns the needle 180 degrees and 60 km/h
				// turns it 108.
				degree = sudu * 1.8f;
				// Start and end angles are equal, so the needle jumps to the angle instead of
				// sweeping; setFillAfter keeps it there after the animation ends.
				animation = new RotateAnimation(degree, degree,
						RotateAnimation.RELATIVE_TO_SELF, 0.5f,
						RotateAnimation.RELATIVE_TO_SELF, 0.5f);
				animation.setDuration(1500);// 设置动画持续时间
				animation.setFillAfter(true);
				iv_needle_zero.startAnimation(animation);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 设置全屏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_main_speed);
		initView();

		// Registered after initView so the views exist when a frame arrives. The receiver is
		// unregistered in onDestroy.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read on every resume, so a changed speed setting takes effect when the user returns to
		// this screen.
		String s = SettingManager.getInstance()
				.readSetting(SettingManager.Speed, "0", "0").toString();
		try {
			speed_value = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// With the default "0" this gives 30, so a raw speed of 200 shows as 60 km/h.
		speed_value += SPEED;
		is_play = SettingManager.getInstance().readSetting(SettingManager.yuyin_bobao, is_play, "").toString();
	}

	/**
	 * Subscribes to five service actions, although onReceive acts only on ACTION_DATA_AVAILABLE.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter
				.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter
				.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter
				.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		intentFilter
				.addAction(BluetoothLeService.ACTION_GATT_RSSI);
		return intentFilter;
	}

	private void initView() {
		iv_needle_zero = (ImageView) this.findViewById(R.id.iv_needle_zero);

		txt_speed = (TextView) findViewById(R.id.txt_speed);
		txt_speed1 = (TextView) findViewById(R.id.txt_speed1);
		img_dl = (ImageView) findViewById(R.id.img_dl);
		txt_dl = (TextView) findViewById(R.id.txt_dy);
		txt_wd = (TextView) findViewById(R.id.txt_wd);
		img_dw[2] = (ImageView) findViewById(R.id.img_icon_third_dangwei_disable);
		img_dw[1] = (ImageView) findViewById(R.id.img_icon_second_dangwei_disable);
		img_dw[0] = (ImageView) findViewById(R.id.img_icon_first_dangwei_disable);

		img_icon_brake_exception_disable = (ImageView) findViewById(R.id.img_icon_brake_exception_disable);
		img_icon_enging_exception_disable = (ImageView) findViewById(R.id.img_icon_enging_exception_disable);
		img_icon_zhuangba_exception_disable = (ImageView) findViewById(R.id.img_icon_zhuangba_exception_disable);
		img_icon_control_exception_disable_euc = (ImageView) findViewById(R.id.img_icon_control_exception_disable_euc);
		img_icon_qianya_disable = (ImageView) findViewById(R.id.img_icon_qianya_disable);
	}

	   private void displayData(byte[] byteArray) {
	        // This length guard covers the header and the type byte at index 10; each branch then
	        // checks the extra length its own frame needs.
	        if(byteArray.length>=12){
	        	if(byteArray[0]==(byte)0xAA && byteArray[1]==(byte)0xBB ){
	        			// Type 0x05 is a status frame of at least 18 bytes whose byte 5 equals
	        			// 0x08.
	        			if(byteArray[10]==0x05){
				        	if(byteArray[5]==0x08 && byteArray.length>=18){
				        		// The checksum is the XOR of bytes 5 to 16 and must equal byte 17;
				        		// a frame that fails is dropped with no UI change.
				        		byte Check_byte = (byte) (byteArray[5]^ byteArray[6]^ byteArray[7]^ byteArray[8]^ byteArray[9]^ byteArray[10]^ byteArray[11] ^ byteArray[12] ^ byteArray[13] ^ byteArray[14] ^ byteArray[15] ^ byteArray[16]);
				        		if(byteArray[17]==Check_byte)
				        		{
				        			// The payload is bytes 11 to 16: two bytes shown as volts, two
				        			// bytes of raw speed, one byte of temperature and one byte of
				        			// gear.
				        			byte[] msgData=new byte[6];
				    		        for (int i=0; i<msgData.length; i++) {
				    					msgData[i]=byteArray[i+11];
				    				}
				    		        byte[] dianld=new byte[2];
				    		        dianld[0] = msgData[0];
				       	            dianld[1] = msgData[1];
				       	            // The bytes are turned into a hex string, spaces are removed,
				       	            // and the result is parsed base 16, which reads the two bytes
				       	            // as one big-endian number.
				       	            String dianl=SystemUtil.byte2hex(dianld);
				        	        dianl=dianl.replace(" ", "").trim();
				        	     	int dianl0=Integer.parseInt(dianl,16);
				        	     	
				        	     	byte[] sudud=new byte[2];
				        	     	sudud[0] = msgData[2];
				        	     	sudud[1] = msgData[3];
				       	            String sudu=SystemUtil.byte2hex(sudud);
				       	            sudu=sudu.replace(" ", "").trim();
				       	            int sudu0=Integer.parseInt(sudu,16);
				       	    
				       	            byte[] wendud=new byte[1];
				       	            wendud[0] = msgData[4];
				       	            String wendu=SystemUtil.byte2hex(wendud);
				       	            wendu=wendu.replace(" ", "").trim();
				       	            int wendu0=Integer.parseInt(wendu,16);
				       	            
				       	         	byte[] dangweid=new byte[1];
				       	         	dangweid[0] = msgData[5];
				       	         	String dangwei=SystemUtil.byte2hex(dangweid);
				       	         	dangwei=dangwei.replace(" ", "").trim();
				       	         	int dangwei0=Integer.parseInt(dangwei,16);
				       	       
				       	         	setUiData(dianl0,sudu0,wendu0,dangwei0);
				       	         	return;
				        		}
				        	}
	        			}else if(byteArray[10]==0x04){
				        	// Every type 0x04 frame is printed before validation, including frames
				        	// whose checksum later fails.
				        	String str = SystemUtil.byte2hex(byteArray);
				        	System.out.println("故障码：" + str);
				        	// A type 0x04 frame needs byte 5 equal to 0x03 and the XOR of bytes 5
				        	// to 11 in byte 12; byte 11 is then a bitmask handed to setGZ.
				        	if(byteArray[5]==0x03 && byteArray.length>=13){
					    		byte Check_byte = (byte) (byteArray[5]^ byteArray[6]^ byteArray[7]^ byteArray[8]^ byteArray[9]^ byteArray[10]^ byteArray[11] );
					    		if(byteArray[12]==Check_byte)
					    		{
					    		Log.w("value", "数据04校验成功 ");
					    			byte[] msgData=new byte[1];
						            for (int i=0; i<msgData.length; i++) {
						            	msgData[i]=byteArray[i+11];
						            }
						            setGZ(msgData[0]);
						            return;
					    		}
					    	}
	        			}else if (byteArray[10] == 0x03) {
	        				String str = SystemUtil.byte2hex(byteArray);
	        				System.out.println("故障码：" + str);
	        				// Type 0x03 uses the same layout and checksum as type 0x04, but byte
	        				// 11 is a single fault code handed to setGZLei.
	        				if(byteArray[5]==0x03 && byteArray.length>=13){
	        					byte Check_byte = (byte) (byteArray[5]^ byteArray[6]^ byteArray[7]^ byteArray[8]^ byteArray[9]^ byteArray[10]^ byteArray[11] );
	        					if(byteArray[12]==Check_byte) {
	        						Log.w("value", "数据04校验成功 ");
	        						byte[] msgData=new byte[1];
	        						for (int i=0; i<msgData.length; i++) {
	        							msgData[i]=byteArray[i+11];
	        						}
	        						setGZLei(msgData[0]);
	        						return;
	        					}
	        				}
	        			}
	        	}
	        }
	    }

	/**
	 * Treats the byte as one fault code. Each icon is made visible only for its own codes and
	 * hidden otherwise, so each frame hides every icon that doesn't match its code. The byte is
	 * sign-extended, so no value from 0x80 upward matches any case. Sounds play only when is_play
	 * is "yes" and SystemUtil.isZh returns true.
	 */
	private void setGZLei(byte b ) {
		int gz = b;
		// Code 0x01 plays nothing and shows no icon; like any unlisted code, it still hides all
		// five icons through the else branches below.
		if (gz == 0x01) {
			if(is_play!=null&&is_play.equals("yes")){
			}
		}
		// Code 0x0f only plays a prompt; the checks below still hide all five icons.
		if (gz == 0x0f) {
			if (is_play != null && is_play.equals("yes")) {
				if (SystemUtil.isZh(this))
					SoundManager.playSoundByIndex(
							SoundManager.SOUND_INDEX_qing_daoche, 1, 1);
			}
		}
		if (gz == 0x02 || gz == 0x0d || gz == 0x0e
				|| gz == 0x1F) {
			
			img_icon_qianya_disable.setVisibility(View.VISIBLE);
			if (is_play != null && is_play.equals("yes")) {
				if (SystemUtil.isZh(this)) {
					// For example, 0x0e plays SOUND_INDEX_dl_buzu_js_cd, while 0x0d plays
					// SOUND_INDEX_dl_buzu_cd.
					if (gz == 0x02 || gz == 0x0e || gz == 0x1F) {
						SoundManager.playSoundByIndex(
								SoundManager.SOUND_INDEX_dl_buzu_js_cd, 1, 1);
					} else {
						SoundManager.playSoundByIndex(
								SoundManager.SOUND_INDEX_dl_buzu_cd, 1, 1);
					}
				}
			}
		} else {
			img_icon_qianya_disable.setVisibility(View.INVISIBLE);
		}
		if (gz == 0x03 || gz == 0x08) {
			img_icon_brake_exception_disable
					.setVisibility(View.VISIBLE);
			if (is_play != null && is_play.equals("yes")) {
				if (SystemUtil.isZh(this))
					SoundManager.playSoundByIndex(
							SoundManager.SOUND_INDEX_brake_warning, 1, 1);
			}
		} else {
			img_icon_brake_exception_disable.setVisibility(View.INVISIBLE);
		}
		if (gz == 0x04 || gz == 0x1A || gz == 0x1B) {
			img_icon_zhuangba_exception_disable
					.setVisibility(View.VISIBLE);
			if (is_play != null && is_play.equals("yes")) {
				if (SystemUtil.isZh(this))
					SoundManager.playSoundByIndex(
							SoundManager.SOUND_INDEX_zhuanba_warning, 1, 1);
			}
		} else {
			img_icon_zhuangba_exception_disable
					.setVisibility(View.INVISIBLE);
		}
		if (gz == 0x05 || gz == 0x09
				|| gz == 0x19 || gz == 0x1C) {
			img_icon_enging_exception_disable
					.setVisibility(View.VISIBLE);
			if (is_play != null && is_play.equals("yes")) {
				if (SystemUtil.isZh(this)) {
					// Code 0x05 plays the engine warning; 0x09, 0x19 and 0x1C play
					// SOUND_INDEX_dianji_gz_xf_run instead.
					if (gz == 0x05) {
						SoundManager.playSoundByIndex(
								SoundManager.SOUND_INDEX_engine_warning, 1, 1);
					} else {
						SoundManager.playSoundByIndex(
								SoundManager.SOUND_INDEX_dianji_gz_xf_run, 1, 1);
					}
				}
			}
		} else {
			img_icon_enging_exception_disable
					.setVisibility(View.INVISIBLE);
		}
	     if (gz == 0x0B) {
			img_icon_control_exception_disable_euc
					.setVisibility(View.VISIBLE);
			if (is_play != null && is_play.equals("yes")) {
				if (SystemUtil.isZh(this))
					SoundManager.playSoundByIndex(
							SoundManager.SOUND_INDEX_control_warning, 1, 1);
			}
		} else {
			img_icon_control_exception_disable_euc
					.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Treats the byte as a bitmask. Each set bit switches one icon to its enabled image and plays
	 * its own prompt, so several faults can show and sound in one frame. For example, 0x12 enables
	 * the zhuangba and brake icons and resets the other three to their disabled images.
	 */
	private void setGZ(byte b) {
		int gz = b;
		int gz_dianchi = gz & 0x01;// 电池异常
		int gz_zhuanba = gz & 0x02;// 转把异常
		int gz_control = gz & 0x04;// 控制器异常
		int gz_dianji = gz & 0x08;// 电机异常
		int gz_chache = gz & 0x10;// 车刹异常

		if (gz_dianchi == 0) {
			img_icon_qianya_disable
					.setImageResource(R.drawable.icon_qianya_disable);
		} else {
			img_icon_qianya_disable
					.setImageResource(R.drawable.icon_qianya_enable);
			if (is_play != null && is_play.equals("yes")) {
				if (SystemUtil.isZh(this))
					SoundManager.playSoundByIndex(
							SoundManager.SOUND_INDEX_qianya, 1, 1);
			}
		}
		if (gz_zhuanba == 0) {
			img_icon_zhuangba_exception_disable
					.setImageResource(R.drawable.icon_zhuangba_exception_disable);
		} else {
			img_icon_zhuangba_exception_disable
					.setImageResource(R.drawable.icon_zhuangba_exception_enable);
			if (is_play != null && is_play.equals("yes")) {
				if (SystemUtil.isZh(this))
					SoundManager.playSoundByIndex(
							SoundManager.SOUND_INDEX_zhuanba_warning, 1, 1);
			}
		}
		if (gz_control == 0) {
			img_icon_control_exception_disable_euc
					.setImageResource(R.drawable.icon_control_exception_disable_euc);
		} else {
			img_icon_control_exception_disable_euc
					.setImageResource(R.drawable.icon_control_exception_enable_euc);
			if (is_play != null && is_play.equals("yes")) {
				if (SystemUtil.isZh(this))
					SoundManager.playSoundByIndex(
							SoundManager.SOUND_INDEX_control_warning, 1, 1);
			}
		}
		if (gz_dianji == 0) {
			img_icon_enging_exception_disable
					.setImageResource(R.drawable.icon_enging_exception_disable);
		} else {
			img_icon_enging_exception_disable
					.setImageResource(R.drawable.icon_enging_exception_enable);
			if (is_play != null && is_play.equals("yes")) {
				if (SystemUtil.isZh(this))
					SoundManager.playSoundByIndex(
							SoundManager.SOUND_INDEX_engine_warning, 1, 1);
			}
		}
		if (gz_chache == 0) {
			img_icon_brake_exception_disable
					.setImageResource(R.drawable.icon_brake_exception_disable);
		} else {
			img_icon_brake_exception_disable
					.setImageResource(R.drawable.icon_brake_exception_enable);
			if (is_play != null && is_play.equals("yes")) {
				if (SystemUtil.isZh(this))
					SoundManager.playSoundByIndex(
							SoundManager.SOUND_INDEX_brake_warning, 1, 1);
			}
		}
	}

	/**
	 * dl is in hundredths of a volt, sd is the raw speed, wd is shown unchanged, and dw selects
	 * the gear icon.
	 */
	private void setUiData(int dl,int sd,int wd,int dw){
		// Integer division truncates: with speed_value 30 and sd 205, this shows 61km/h.
		txt_speed.setText(speed_value * sd / 100 + "km/h");
		txt_speed1.setText(speed_value * sd / 100 + "km/h");
		// 转动速度指针
		Message message = new Message();
		// The needle gets the same truncated km/h value, which speedHandler multiplies by 1.8.
		message.arg1 = speed_value * sd / 100;
		speedHandler.sendMessage(message);

		// %02d keeps the hundredths two digits wide, so 4805 shows as 48.05V rather than 48.5V.
		txt_dl.setText(dl / 100 + "." + String.format("%02d", dl % 100) + "V");
		txt_wd = (TextView) findViewById(R.id.txt_wd);
		// The battery icon depends on dl: 6000 and up gives level 4, 4000 to 5999 level 3, 2000 to
		// 3999 level 2, 500 to 1999 level 1, and below 500 level 0.
		if (dl >= 6000) {
			img_dl.setImageResource(R.drawable.battery_4);
		} else if (dl >= 4000 && dl < 6000) {
			img_dl.setImageResource(R.drawable.battery_3);
		} else if (dl >= 2000 && dl < 4000) {
			img_dl.setImageResource(R.drawable.battery_2);
		} else if (dl >= 500 && dl < 2000) {
			img_dl.setImageResource(R.drawable.battery_1);
		} else if (dl < 500) {
			img_dl.setImageResource(R.drawable.battery_0);
		}
		System.out.println("当前档位" + dw);
		// Gears 1 to 3 light only the matching icon; 0 or any other value turns all three off.
		switch (dw) {
		case 0:
			img_dw[2].setImageResource(R.drawable.icon_third_dangwei_disable);
			img_dw[1].setImageResource(R.drawable.icon_second_dangwei_disable);
			img_dw[0].setImageResource(R.drawable.icon_first_dangwei_disable);
			break;
		case 1:
			img_dw[2].setImageResource(R.drawable.icon_third_dangwei_disable);
			img_dw[1].setImageResource(R.drawable.icon_second_dangwei_disable);
			img_dw[0].setImageResource(R.drawable.icon_first_dangwei_enable);
			break;
		case 2:
			img_dw[2].setImageResource(R.drawable.icon_third_dangwei_disable);
			img_dw[1].setImageResource(R.drawable.icon_second_dangwei_enable);
			img_dw[0].setImageResource(R.drawable.icon_first_dangwei_disable);
			break;
		case 3:
			img_dw[2].setImageResource(R.drawable.icon_third_dangwei_ensable);
			img_dw[1].setImageResource(R.drawable.icon_second_dangwei_disable);
			img_dw[0].setImageResource(R.drawable.icon_first_dangwei_disable);
			break;
		default:
			img_dw[2].setImageResource(R.drawable.icon_third_dangwei_disable);
			img_dw[1].setImageResource(R.drawable.icon_second_dangwei_disable);
			img_dw[0].setImageResource(R.drawable.icon_first_dangwei_disable);
			break;
		}
		txt_wd.setText(wd + "");
	}
	
	// Handles data received from the device (ACTION_DATA_AVAILABLE).
	    boolean isUp=true;
	/**
	 * Registered without a handler, so onReceive runs on the main thread and can update views
	 * directly.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.w("value", "actionaction " );
			if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				byte[] byteArray = intent
						.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
				// A broadcast without an EXTRA_DATA byte array is ignored.
				if(byteArray!=null)
				{
					displayData(byteArray);
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; without this call, the registered receiver
		// would outlive the activity.
		unregisterReceiver(mGattUpdateReceiver);
	}
}
