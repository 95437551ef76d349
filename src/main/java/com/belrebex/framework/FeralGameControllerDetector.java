/*
 * Holds two flags. active is the state the activity asks for, and listening is whether
 * registration with the InputManager has actually happened, so a refresh can tell what to change.
 * Its device callbacks do nothing.
 */
package com.belrebex.framework;

import android.hardware.input.InputManager;

/**
 * Listens for input devices while the activity is resumed. FeralGameActivity sets active and
 * posts app.sync.ControllerRefreshRunnable, which registers or unregisters the listener to match.
 * The engine reads controllers through its own input path, so device changes need no report.
 */
public class FeralGameControllerDetector implements InputManager.InputDeviceListener
{
	public final FeralGameActivity activity;
	public boolean active;
	/**
	 * True while registered with the InputManager, so a refresh never registers twice.
	 */
	public boolean listening;

	public FeralGameControllerDetector(FeralGameActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onInputDeviceAdded(int deviceId)
	{
	}

	@Override
	public void onInputDeviceRemoved(int deviceId)
	{
	}

	@Override
	public void onInputDeviceChanged(int deviceId)
	{
	}
}
