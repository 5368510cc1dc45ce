/*
 * Shows a one-time animated tutorial screen, then hands over to MainActivity. onCreate builds the
 * view and queues the animation start before it checks a stored flag. When the flag already reads
 * "yes", the screen forwards straight to MainActivity. Tapping the confirm text stores "yes", so
 * later launches skip the tutorial.
 */
package com.pellavex.electric.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellavex.electric.R;
import com.pellavex.electric.database.SettingManager;
import com.pellavex.electric.util.SoundManager;
import com.pellavex.electric.util.SystemUtil;

public class LoginTeachActivity extends Activity implements OnClickListener {
	private ImageView img_teach;
	private TextView txt_i_know;
	/**
	 * Taken from img_teach once the animation resource is set; the handler starts it, so it must
	 * be assigned before the delayed message arrives.
	 */
	private AnimationDrawable animationDrawable;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_teach_atv);
		
		initView();
		
		String is_first = "";
		is_first = SettingManager.getInstance().readSetting(SettingManager.IS_first, is_first, "").toString();
		// Only the exact string "yes" skips the tutorial; an empty or any other value keeps the
		// screen. initView has already run, so the delayed animation message is still queued when
		// this branch finishes the activity.
		if (is_first != null && is_first.equals("yes")) {
			Intent intent = new Intent(LoginTeachActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	private void initView(){
		img_teach = (ImageView) findViewById(R.id.img_teach);
		txt_i_know = (TextView) findViewById(R.id.txt_i_know);
		txt_i_know.setOnClickListener(this);
		
		img_teach.setImageResource(R.anim.animation_che);
		animationDrawable = (AnimationDrawable) img_teach.getDrawable();
		Message msg = new Message();
		msg.what = 1;
		// The start is deferred 300 ms so it runs after onCreate has returned rather than inside
		// it.
		handler.sendMessageDelayed(msg, 300);
	}
	
	Handler handler = new Handler() { 
		@Override
		public void handleMessage(android.os.Message msg) {
			        super.handleMessage(msg);
			        switch (msg.what) {                        
				         case 1:             
				        	 animationDrawable.start();                                          
				        break;                         
				        default:                                          
				       break;                 
			       }         
			};
	}; 

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_i_know:
			// Written before leaving so the check in onCreate forwards on every later launch;
			// finish then drops this screen from the back stack.
			SettingManager.getInstance().writeSetting(SettingManager.IS_first,"yes");
			Intent intent = new Intent(LoginTeachActivity.this, MainActivity.class);
			startActivity(intent);
			if(SystemUtil.isZh(this)){
				SoundManager.playSoundByIndex(SoundManager.SOUND_INDEX_welcome, 1.0F, 1.0F);
			}
			finish();
			break;
		default:
			break;
		}
	}
	
}
