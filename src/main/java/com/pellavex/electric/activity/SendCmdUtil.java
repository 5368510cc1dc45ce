/*
 * Builds fixed-layout command frames for a Bluetooth LE device and writes them through a
 * BluetoothLeService. Every frame starts with 0xAA 0xBB and puts the password from
 * SystemUtil.convertPwd at indices 2 to 4. The byte at index 5 equals the array length minus 10 in
 * every frame here. Most frames then carry the device id from convertDevice at 6 to 9 and a
 * command byte at 10, and all end with an XOR checksum. Builders return the bytes. Senders set
 * them as the characteristic's value and then ask the service to write, doing nothing beyond
 * logging when the characteristic is null.
 */
package com.pellavex.electric.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.pellavex.electric.BluetoothLeService;
import com.pellavex.electric.util.SystemUtil;

@SuppressLint("NewApi")
public class SendCmdUtil {
	private static final String TAG = "SendCmdUtil";
	
	
	/**
	 * Sends nothing when target_character is null; the frame is stored on the characteristic
	 * before the service is asked to write it, so the write carries this frame.
	 */
	public static void sendFactoryNumber(BluetoothLeService mBluetoothLeService,BluetoothGattCharacteristic target_character,int pwd) {
		Log.d(TAG, "send sendFactoryNumber");
		if (target_character != null) {
			byte[] contentByte = sendFactoryNumberData(pwd);
			target_character.setValue(contentByte);
			mBluetoothLeService.writeCharacteristic(target_character);
		}
	}
	
	/**
	 * Unlike the other frames this carries no device id: indices 6 to 10 are fixed constants. Its
	 * checksum is therefore fixed too: 0x02^0x12^0x34^0x56^0x78^0x0E steps through 0x10, 0x24,
	 * 0x72 and 0x0A to 0x04, so index 11 is always 0x04 whatever the password.
	 */
	public static byte[] sendFactoryNumberData(int pwd){
		// frame: 0xAA 0xBB header, password, length, payload, XOR checksum of bytes from index 5
		byte[] contentByte = new byte[12];
		contentByte[0] = (byte) 0xAA;
		contentByte[1] = (byte) 0xBB;
		byte[] pwdByte = SystemUtil.convertPwd(pwd);
		// The layout leaves room for three password bytes: index 5 is written right after this
		// loop and would replace a fourth.
		for (int i = 0; i < pwdByte.length; i++) {
			contentByte[2+i] = pwdByte[i];
		}
		contentByte[5] = 0x02;

		contentByte[6] = (byte) 0x12;
		contentByte[7] = (byte) 0x34;
		contentByte[8] = (byte) 0x56;
		contentByte[9] = (byte) 0x78;
		contentByte[10] = (byte) 0x0E;

		// Each byte is sign-extended to int for the XOR and the cast keeps the low 8 bits, so
		// negative byte values such as those at or above 0x80 still combine correctly.
		contentByte[11] = (byte) (contentByte[5] ^ contentByte[6] ^ contentByte[7] ^ contentByte[8] ^ contentByte[9] ^ contentByte[10]);
		return contentByte;
	}
	
	
	public static void sendPhoneId(BluetoothLeService mBluetoothLeService,BluetoothGattCharacteristic target_character,int pwd,int deviceId,long phoneId) {
		Log.d(TAG, "send sendPhoneId deviceId:" + deviceId+"  phoneId:"+phoneId);
		if (target_character != null) {
			byte[] contentByte = sendPhoneIdData(pwd,deviceId,phoneId);
			target_character.setValue(contentByte);
			mBluetoothLeService.writeCharacteristic(target_character);
		}
	}
	
	/**
	 * 16-byte frame: device id at 6 to 9, command byte 0x01 at 10, phone id bytes at 11 to 14 and
	 * the checksum at 15, covering indices 5 to 14.
	 */
	public static byte[] sendPhoneIdData(int pwd,int deviceId,long phoneId){
		byte[] contentByte = new byte[16];
		contentByte[0] = (byte) 0xAA;
		contentByte[1] = (byte) 0xBB;
		byte[] pwdByte = SystemUtil.convertPwd(pwd);
		for (int i = 0; i < pwdByte.length; i++) {
			contentByte[2+i] = pwdByte[i];
		}
		contentByte[5] = 0x06;

		byte[] deviceByte = SystemUtil.convertDevice(deviceId);
		for (int i = 0; i < deviceByte.length; i++) {
			contentByte[6+i] = deviceByte[i];
		}
		
		contentByte[10] = 0x01;
		
		byte[] phoneIdByte = SystemUtil.convertPhoneId(phoneId);
		for (int i = 0; i < phoneIdByte.length; i++) {
			contentByte[11+i] = phoneIdByte[i];
		}

		contentByte[contentByte.length -1] = (byte) (contentByte[5] ^ contentByte[6] ^ contentByte[7] ^ contentByte[8] ^ contentByte[9] ^ contentByte[10] ^ 
				contentByte[11] ^ contentByte[12] ^ contentByte[13] ^ contentByte[14]);
		return contentByte;
	}
	
	
	/**
	 * Same layout as sendPhoneIdData except that index 10 is 0x0B instead of 0x01. It builds the
	 * frame inline rather than calling the byte-returning overload below, so a layout change must
	 * be made in both places.
	 */
	public static void sendPhoneIdSure(BluetoothLeService mBluetoothLeService,BluetoothGattCharacteristic target_character,int pwd,int deviceId,long phoneId) {
		Log.d(TAG, "send sendPhoneIdSure deviceId:" + deviceId+"  phoneId:"+phoneId);
		if (target_character != null) {
			byte[] contentByte = new byte[16];
			contentByte[0] = (byte) 0xAA;
			contentByte[1] = (byte) 0xBB;
			byte[] pwdByte = SystemUtil.convertPwd(pwd);
			for (int i = 0; i < pwdByte.length; i++) {
				contentByte[2+i] = pwdByte[i];
			}
			contentByte[5] = 0x06;

			byte[] deviceByte = SystemUtil.convertDevice(deviceId);
			for (int i = 0; i < deviceByte.length; i++) {
				contentByte[6+i] = deviceByte[i];
			}
			
			contentByte[10] = 0x0B;
			
			byte[] phoneIdByte = SystemUtil.convertPhoneId(phoneId);
			for (int i = 0; i < phoneIdByte.length; i++) {
				contentByte[11+i] = phoneIdByte[i];
			}

			contentByte[contentByte.length -1] = (byte) (contentByte[5] ^ contentByte[6] ^ contentByte[7] ^ contentByte[8] ^ contentByte[9] ^ contentByte[10] ^ 
					contentByte[11] ^ contentByte[12] ^ contentByte[13] ^ contentByte[14]);
			target_character.setValue(contentByte);
			mBluetoothLeService.writeCharacteristic(target_character);
		}
	}
	
	/**
	 * Returns the same bytes the five-argument sendPhoneIdSure writes; the long is named time here
	 * but is encoded with convertPhoneId exactly like phoneId.
	 */
	public static byte[] sendPhoneIdSure(int pwd,int deviceId,long time){
		byte[] contentByte = new byte[16];
		contentByte[0] = (byte) 0xAA;
		contentByte[1] = (byte) 0xBB;
		byte[] pwdByte = SystemUtil.convertPwd(pwd);
		for (int i = 0; i < pwdByte.length; i++) {
			contentByte[2+i] = pwdByte[i];
		}
		contentByte[5] = 0x06;

		byte[] deviceByte = SystemUtil.convertDevice(deviceId);
		for (int i = 0; i < deviceByte.length; i++) {
			contentByte[6+i] = deviceByte[i];
		}
		
		contentByte[10] = 0x0B;
		
		byte[] phoneIdByte = SystemUtil.convertPhoneId(time);
		for (int i = 0; i < phoneIdByte.length; i++) {
			contentByte[11+i] = phoneIdByte[i];
		}

		contentByte[contentByte.length -1] = (byte) (contentByte[5] ^ contentByte[6] ^ contentByte[7] ^ contentByte[8] ^ contentByte[9] ^ contentByte[10] ^ 
				contentByte[11] ^ contentByte[12] ^ contentByte[13] ^ contentByte[14]);
		return contentByte;
	}
	
	public static void sendStartCar(BluetoothLeService mBluetoothLeService,BluetoothGattCharacteristic target_character,int pwd,int deviceId) {
		Log.d(TAG, "send sendStartCar deviceId:" + deviceId);
		if (target_character != null) {
			byte[] contentByte = sendStartCar(pwd,deviceId);
			target_character.setValue(contentByte);
			mBluetoothLeService.writeCharacteristic(target_character);
		}
	}
	
	/**
	 * 14-byte layout shared by the start, lock, unlock, search and cushion frames: 0x04 at 5,
	 * device id at 6 to 9, 0x02 at 10, a command byte at 11, 0x00 at 12 and the checksum at 13.
	 * Only index 11 differs between them: 0x10 here, 0x80 for lock, 0x40 for unlock, 0x20 for
	 * search and 0x01 for cushion.
	 */
	public static byte[] sendStartCar(int pwd,int deviceId){
			byte[] contentByte = new byte[14];
			contentByte[0] = (byte) 0xAA;
			contentByte[1] = (byte) 0xBB;
			byte[] pwdByte = SystemUtil.convertPwd(pwd);
			for (int i = 0; i < pwdByte.length; i++) {
				contentByte[2+i] = pwdByte[i];
			}
			contentByte[5] = 0x04;

			byte[] deviceByte = SystemUtil.convertDevice(deviceId);
			for (int i = 0; i < deviceByte.length; i++) {
				contentByte[6+i] = deviceByte[i];
			}
			
			contentByte[10] = 0x02;
			contentByte[11] = (byte) 0x10;
			contentByte[12] = (byte) 0x00;

			contentByte[contentByte.length -1] = (byte) (contentByte[5] ^ contentByte[6] ^ contentByte[7] ^ contentByte[8] ^ contentByte[9] ^ contentByte[10] ^ 
					contentByte[11] ^ contentByte[12]);

		return contentByte;
	}
	
	
	/**
	 * The only sender that reports an outcome. It returns whatever writeCharacteristic returns,
	 * and false when target_character is null, since nothing was sent. The other senders discard
	 * that result.
	 */
	public static boolean sendCarLock(BluetoothLeService mBluetoothLeService,BluetoothGattCharacteristic target_character,int pwd,int deviceId) {
		boolean sent = false;
		Log.d(TAG, "send sendCarLock deviceId:" + deviceId);
		if (target_character != null) {
			byte[] contentByte = sendCarLock(pwd,deviceId);
			target_character.setValue(contentByte);
			sent = mBluetoothLeService.writeCharacteristic(target_character);
		}
		return sent;
	}
	
	public static byte[] sendCarLock(int pwd,int deviceId){
			byte[] contentByte = new byte[14];
			contentByte[0] = (byte) 0xAA;
			contentByte[1] = (byte) 0xBB;
			byte[] pwdByte = SystemUtil.convertPwd(pwd);
			for (int i = 0; i < pwdByte.length; i++) {
				contentByte[2+i] = pwdByte[i];
			}
			contentByte[5] = 0x04;

			byte[] deviceByte = SystemUtil.convertDevice(deviceId);
			for (int i = 0; i < deviceByte.length; i++) {
				contentByte[6+i] = deviceByte[i];
			}
			
			contentByte[10] = 0x02;
			contentByte[11] = (byte) 0x80;
			contentByte[12] = (byte) 0x00;

			contentByte[contentByte.length -1] = (byte) (contentByte[5] ^ contentByte[6] ^ contentByte[7] ^ contentByte[8] ^ contentByte[9] ^ contentByte[10] ^ 
					contentByte[11] ^ contentByte[12]);

		return contentByte;
	}
	
	/**
	 * send unlock cmd
	 */
	public static void sendCarUnLock(BluetoothLeService mBluetoothLeService,BluetoothGattCharacteristic target_character,int pwd,int deviceId) {
		Log.d(TAG, "send sendCarUnLock deviceId:" + deviceId);
		if (target_character != null) {
			byte[] contentByte = sendCarUnLock(pwd,deviceId);
			target_character.setValue(contentByte);
			mBluetoothLeService.writeCharacteristic(target_character);
		}
	}
	
	public static byte[] sendCarUnLock(int pwd,int deviceId){
			byte[] contentByte = new byte[14];
			contentByte[0] = (byte) 0xAA;
			contentByte[1] = (byte) 0xBB;
			byte[] pwdByte = SystemUtil.convertPwd(pwd);
			for (int i = 0; i < pwdByte.length; i++) {
				contentByte[2+i] = pwdByte[i];
			}
			contentByte[5] = 0x04;

			byte[] deviceByte = SystemUtil.convertDevice(deviceId);
			for (int i = 0; i < deviceByte.length; i++) {
				contentByte[6+i] = deviceByte[i];
			}
			
			contentByte[10] = 0x02;
			contentByte[11] = (byte) 0x40;
			contentByte[12] = (byte) 0x00;

			contentByte[contentByte.length -1] = (byte) (contentByte[5] ^ contentByte[6] ^ contentByte[7] ^ contentByte[8] ^ contentByte[9] ^ contentByte[10] ^ 
					contentByte[11] ^ contentByte[12]);

		return contentByte;
	}
	
	
	/**
	 * Builds the 14-byte frame inline instead of through a byte-returning builder. The bytes
	 * differ from sendStartCar's only at index 11 (0x20) and hence at the checksum.
	 */
	public static void sendSearchCar(BluetoothLeService mBluetoothLeService,BluetoothGattCharacteristic target_character,int pwd,int deviceId) {
		Log.d(TAG, "send sendSearchCar deviceId:" + deviceId);
		if (target_character != null) {
			byte[] contentByte = new byte[14];
			contentByte[0] = (byte) 0xAA;
			contentByte[1] = (byte) 0xBB;
			byte[] pwdByte = SystemUtil.convertPwd(pwd);
			for (int i = 0; i < pwdByte.length; i++) {
				contentByte[2+i] = pwdByte[i];
			}
			contentByte[5] = 0x04;

			byte[] deviceByte = SystemUtil.convertDevice(deviceId);
			for (int i = 0; i < deviceByte.length; i++) {
				contentByte[6+i] = deviceByte[i];
			}
			
			contentByte[10] = 0x02;
			contentByte[11] = (byte) 0x20;
			contentByte[12] = (byte) 0x00;

			contentByte[contentByte.length -1] = (byte) (contentByte[5] ^ contentByte[6] ^ contentByte[7] ^ contentByte[8] ^ contentByte[9] ^ contentByte[10] ^ 
					contentByte[11] ^ contentByte[12]);
			target_character.setValue(contentByte);
			mBluetoothLeService.writeCharacteristic(target_character);
		}
	}
	
	
	/**
	 * Same inline 14-byte layout with 0x01 at index 11; like sendSearchCar it has no separate
	 * builder, so its bytes cannot be obtained without writing them.
	 */
	public static void sendCarCushionOpen(BluetoothLeService mBluetoothLeService,BluetoothGattCharacteristic target_character,int pwd,int deviceId) {
		Log.d(TAG, "send sendCarCushionOpen deviceId:" + deviceId);
		if (target_character != null) {
			byte[] contentByte = new byte[14];
			contentByte[0] = (byte) 0xAA;
			contentByte[1] = (byte) 0xBB;
			byte[] pwdByte = SystemUtil.convertPwd(pwd);
			for (int i = 0; i < pwdByte.length; i++) {
				contentByte[2+i] = pwdByte[i];
			}
			contentByte[5] = 0x04;

			byte[] deviceByte = SystemUtil.convertDevice(deviceId);
			for (int i = 0; i < deviceByte.length; i++) {
				contentByte[6+i] = deviceByte[i];
			}
			
			contentByte[10] = 0x02;
			contentByte[11] = (byte) 0x01;
			contentByte[12] = (byte) 0x00;

			contentByte[contentByte.length -1] = (byte) (contentByte[5] ^ contentByte[6] ^ contentByte[7] ^ contentByte[8] ^ contentByte[9] ^ contentByte[10] ^ 
					contentByte[11] ^ contentByte[12]);
			target_character.setValue(contentByte);
			mBluetoothLeService.writeCharacteristic(target_character);
		}
	}
	
	/**
	 * 13-byte frame with 0x06 at index 10 and a single level byte at 11; the checksum at 12 covers
	 * indices 5 to 11.
	 */
	public static void sendCarSensitiveSet(BluetoothLeService mBluetoothLeService,BluetoothGattCharacteristic target_character,int pwd,int deviceId,int level) {
		Log.d(TAG, "send sendCarSensitiveSet deviceId:" + deviceId+ "  level:" + level);
		if (target_character != null) {
			byte[] contentByte = new byte[13];
			contentByte[0] = (byte) 0xAA;
			contentByte[1] = (byte) 0xBB;
			byte[] pwdByte = SystemUtil.convertPwd(pwd);
			for (int i = 0; i < pwdByte.length; i++) {
				contentByte[2+i] = pwdByte[i];
			}
			contentByte[5] = 0x03;

			byte[] deviceByte = SystemUtil.convertDevice(deviceId);
			for (int i = 0; i < deviceByte.length; i++) {
				contentByte[6+i] = deviceByte[i];
			}
			
			contentByte[10] = 0x06;
			// Levels 1 to 10 are sent as the same number. Anything else, including 0, negatives or
			// 11, falls back to 0x02, so an out-of-range level cannot be told apart from level 2
			// in the frame.
			switch (level) {
			case 1:
				contentByte[11] = (byte) 0x01;
				break;
			case 2:
				contentByte[11] = (byte) 0x02;
				break;
			case 3:
				contentByte[11] = (byte) 0x03;
				break;
			case 4:
				contentByte[11] = (byte) 0x04;
				break;
			case 5:
				contentByte[11] = (byte) 0x05;
				break;
			case 6:
				contentByte[11] = (byte) 0x06;
				break;
			case 7:
				contentByte[11] = (byte) 0x07;
				break;
			case 8:
				contentByte[11] = (byte) 0x08;
				break;
			case 9:
				contentByte[11] = (byte) 0x09;
				break;
			case 10:
				contentByte[11] = (byte) 0x0A;
				break;
			default:
				contentByte[11] = (byte) 0x02;
				break;
			}

			contentByte[contentByte.length -1] = (byte) (contentByte[5] ^ 
					contentByte[6] ^ contentByte[7] ^ contentByte[8] ^ contentByte[9] ^ contentByte[10] ^ contentByte[11]);

			target_character.setValue(contentByte);
			mBluetoothLeService.writeCharacteristic(target_character);
		}
	}
	
	/**
	 * 15-byte frame: the current password goes in the header at 2 to 4 and newPwd, also encoded
	 * with convertPwd, at 11 to 13. Index 10 is 0x08 and the checksum at 14 covers indices 5 to
	 * 13.
	 */
	public static void sendCarEdtPwd(BluetoothLeService mBluetoothLeService,BluetoothGattCharacteristic target_character,int pwd,int deviceId,int newPwd) {
		Log.d(TAG, "send sendCarEdtPwd deviceId:" + deviceId);
		if (target_character != null) {
			byte[] contentByte = new byte[15];
			contentByte[0] = (byte) 0xAA;
			contentByte[1] = (byte) 0xBB;
			byte[] pwdByte = SystemUtil.convertPwd(pwd);
			for (int i = 0; i < pwdByte.length; i++) {
				contentByte[2+i] = pwdByte[i];
			}
			contentByte[5] = 0x05;

			byte[] deviceByte = SystemUtil.convertDevice(deviceId);
			for (int i = 0; i < deviceByte.length; i++) {
				contentByte[6+i] = deviceByte[i];
			}
			
			contentByte[10] = 0x08;
			
			byte[] NewpwdByte = SystemUtil.convertPwd(newPwd);
			for (int i = 0; i < NewpwdByte.length; i++) {
				contentByte[11+i] = NewpwdByte[i];
			}

			contentByte[contentByte.length -1] = (byte) (contentByte[5] ^ 
					contentByte[6] ^ contentByte[7] ^ contentByte[8] ^ contentByte[9] ^ contentByte[10] ^ contentByte[11] ^ contentByte[12] ^ contentByte[13] );

			target_character.setValue(contentByte);
			mBluetoothLeService.writeCharacteristic(target_character);
		}
	}
	
	
	/**
	 * 12-byte frame whose payload is just the device id and the command byte 0x0c at index 10.
	 * sendCarRestoreFactory and sendCarHeardData use the same layout with 0x0A and 0x10.
	 */
	public static void sendCarAllState(BluetoothLeService mBluetoothLeService,BluetoothGattCharacteristic target_character,int pwd,int deviceId) {
		Log.d(TAG, "send sendCarAllState deviceId:" + deviceId);
		if (target_character != null) {
			byte[] contentByte = new byte[12];
			contentByte[0] = (byte) 0xAA;
			contentByte[1] = (byte) 0xBB;
			byte[] pwdByte = SystemUtil.convertPwd(pwd);
			for (int i = 0; i < pwdByte.length; i++) {
				contentByte[2+i] = pwdByte[i];
			}
			contentByte[5] = 0x02;

			byte[] deviceByte = SystemUtil.convertDevice(deviceId);
			for (int i = 0; i < deviceByte.length; i++) {
				contentByte[6+i] = deviceByte[i];
			}
			
			contentByte[10] = 0x0c;
			contentByte[11] = (byte) (contentByte[5] ^ contentByte[6] ^ contentByte[7] ^ contentByte[8] ^ contentByte[9] ^ contentByte[10]);

			target_character.setValue(contentByte);
			mBluetoothLeService.writeCharacteristic(target_character);
		}
	}
	
	
	
	/**
	 * Differs from sendCarAllState only in the command byte, so for the same password and device
	 * the checksum differs by 0x0c^0x0A = 0x06.
	 */
	public static void sendCarRestoreFactory(BluetoothLeService mBluetoothLeService,BluetoothGattCharacteristic target_character,int pwd,int deviceId) {
		Log.d(TAG, "send sendCarRestoreFactory deviceId:" + deviceId);
		if (target_character != null) {
			byte[] contentByte = new byte[12];
			contentByte[0] = (byte) 0xAA;
			contentByte[1] = (byte) 0xBB;
			byte[] pwdByte = SystemUtil.convertPwd(pwd);
			for (int i = 0; i < pwdByte.length; i++) {
				contentByte[2+i] = pwdByte[i];
			}
			contentByte[5] = 0x02;

			byte[] deviceByte = SystemUtil.convertDevice(deviceId);
			for (int i = 0; i < deviceByte.length; i++) {
				contentByte[6+i] = deviceByte[i];
			}
			
			contentByte[10] = 0x0A;
			contentByte[11] = (byte) (contentByte[5] ^ contentByte[6] ^ contentByte[7] ^ contentByte[8] ^ contentByte[9] ^ contentByte[10]);

			target_character.setValue(contentByte);
			mBluetoothLeService.writeCharacteristic(target_character);
		}
	}
	
	/**
	 * Logs only through sendCarHeardData, so unlike the other senders nothing is logged when
	 * target_character is null.
	 */
	public static void sendCarHeard(BluetoothLeService mBluetoothLeService,BluetoothGattCharacteristic target_character,int pwd,int deviceId) {
		if (target_character != null) {
			byte[] contentByte = sendCarHeardData(pwd,deviceId);
			target_character.setValue(contentByte);
			mBluetoothLeService.writeCharacteristic(target_character);
		}
	}
	
	/**
	 * Public so the same bytes can be built without writing them; it logs under its own tag rather
	 * than TAG, on every call including those from sendCarHeard.
	 */
	public static byte[] sendCarHeardData(int pwd,int deviceId){
		Log.d("sendCarHeard", "send sendCarHeard deviceId:" + deviceId);
			byte[] contentByte = new byte[12];
			contentByte[0] = (byte) 0xAA;
			contentByte[1] = (byte) 0xBB;
			byte[] pwdByte = SystemUtil.convertPwd(pwd);
			for (int i = 0; i < pwdByte.length; i++) {
				contentByte[2+i] = pwdByte[i];
			}
			contentByte[5] = 0x02;

			byte[] deviceByte = SystemUtil.convertDevice(deviceId);
			for (int i = 0; i < deviceByte.length; i++) {
				contentByte[6+i] = deviceByte[i];
			}
			
			contentByte[10] = 0x10;
			contentByte[11] = (byte) (contentByte[5] ^ contentByte[6] ^ contentByte[7] ^ contentByte[8] ^ contentByte[9] ^ contentByte[10]);

		return contentByte;
	}
}
