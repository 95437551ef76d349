/*
 * Keeps the last seen headset state and a count of Bluetooth connections between broadcasts,
 * because each report to the engine carries both values at once. Audio focus uses one request,
 * built on the first call and reused after that, with this object as its change listener.
 */
package com.belrebex.framework;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Tells the engine about external audio outputs and audio focus. FeralGameActivity registers it
 * for the headset and Bluetooth broadcasts while resumed. nativeExternalAudioChanges(tv,
 * bluetooth): tv is true while a wired headset is plugged in (HEADSET_PLUG state 1), bluetooth
 * while at least one Bluetooth device is connected (ACL connected minus disconnected; the adapter
 * turning off clears it). Focus changes go to nativeAudiofocusChanges, true when focus is gained.
 */
public class FeralAudioDeviceDetector extends BroadcastReceiver implements AudioManager.OnAudioFocusChangeListener
{
	/**
	 * Marks the owner of the detector (the activity).
	 */
	public interface AudioDeviceListener
	{
	}

	public final Context context;
	public final AudioDeviceListener listener;
	public boolean registered;
	public boolean headsetPlugged;
	public int bluetoothConnections;
	public AudioFocusRequest focusRequest;

	public FeralAudioDeviceDetector(Context context, AudioDeviceListener listener)
	{
		this.context = context;
		this.listener = listener;
	}

	/**
	 * A granted request counts as gaining focus; later changes arrive in onAudioFocusChange.
	 */
	public void requestAudioFocus()
	{
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The request is built once and reused, so later calls ask for focus with the same request
		// and listener.
		if (focusRequest == null)
		{
			AudioAttributes attributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build();
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
				.setAudioAttributes(attributes)
				.setOnAudioFocusChangeListener(this)
				.build();
		}
		// A delayed or failed request sends nothing. The engine hears about focus only from a
		// grant here or from a later change callback.
		if (audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
		{
			FeralGameActivity.nativeAudiofocusChanges(true);
		}
	}

	/**
	 * Gains are positive (AUDIOFOCUS_GAIN...), losses negative.
	 */
	@Override
	public void onAudioFocusChange(int focusChange)
	{
		// For example AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK (-3) reports false and AUDIOFOCUS_GAIN
		// (1) reports true.
		FeralGameActivity.nativeAudiofocusChanges(focusChange > 0);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("android.intent.action.HEADSET_PLUG".equals(action))
		{
			// A broadcast without the state extra reads as 0, that is, unplugged.
			headsetPlugged = intent.getIntExtra("state", 0) == 1;
		}
		else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
		{
			bluetoothConnections++;
		}
		else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
		{
			// Clamped at zero so a disconnect of a device that connected before registration
			// cannot make the count negative. Connect, connect, disconnect leaves 1, which is
			// still reported as connected.
			bluetoothConnections = Math.max(0, bluetoothConnections - 1);
		}
		else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
		{
			if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_OFF)
			{
				bluetoothConnections = 0;
			}
		}
		else
		{
			// Any other action is ignored and nothing is reported.
			return;
		}
		FeralGameActivity.nativeExternalAudioChanges(headsetPlugged, bluetoothConnections > 0);
	}
}
