/*
 * Game activity that loads two native libraries when the class is first initialized. It then fills
 * in base-class hooks for the overlay and options menus, the locale list, the display title and
 * the folders handed to cloud sync. Each override only supplies data or registers pages, and the
 * class keeps no state of its own.
 */
package com.belrebex.xcom2_android;

import android.content.Context;

import app.sync.SyncManager;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.fragments.FeralOverlay_FeralNet;

public class MainActivity extends FeralGameActivity
{
	/**
	 * Both libraries load before any native method of this class can run, with curl loaded first;
	 * if either is missing, class initialization fails with UnsatisfiedLinkError.
	 */
	static
	{
		System.loadLibrary("curl");
		System.loadLibrary("XCOM2WotC");
	}
	
	@Override
	public void showFeralNetOverlay()
	{
		// Only the network overlay page at index 0 depends on pregameUiEnabled; the options items
		// and settings menus below are added in every case.
		if ( pregameUiEnabled )
		{
			FeralOverlay_FeralNet feralNetTab = new FeralOverlay_FeralNet();
			feralNetTab.host = this;
			addOverlayPage(0,R.string.FeralNetUI_PublicName,feralNetTab);
		}

		showOptionsItem(true,R.string.GenericUI_MenuTitleOptions,0,null);

		addSettingsMenu(1,0);

		showOptionsItem(false,R.string.XCOM2_FeralNew_AndroidDataManagement,R.xml.settings_data,"data");
		showOptionsItem(false,R.string.XCOM2_IOSSetting_DLCConfig,R.xml.settings_xpacs,"xpacs");

		// The last settings menu, at position 9, is built from the internal settings XML.
		addSettingsMenu(9,R.xml.settings_internal);	
	}
	
	@Override
	public String getGameName()
	{
		return "YOUR_LICENSE_PUBLIC_KEY";
	}
	
	@Override
	public String[] getLocaleList(Context context)
	{
		return context.getResources().getStringArray(R.array.feral_PreferenceLanguage_values);
	}
	
	@Override
	public String getGameTitle()
	{
		return getResources().getString(R.string.XCOM2_GameInfo_AppDisplayName);
	}
	
	@Override
	public void setDriveSyncListener(SyncManager driveSync)
	{
		// Each call maps one save-related folder under the VFS local path to a short root name,
		// giving four synced roots.
		driveSync.addRoot("VFS/Local/my games/XCOM2 War of the Chosen/XComGame/CharacterPool","CharacterPool");
		driveSync.addRoot("VFS/Local/my games/XCOM2 War of the Chosen/XComGame/Photobooth","Photobooth");
		driveSync.addRoot("VFS/Local/my games/XCOM2 War of the Chosen/XComGame/SaveData","SaveData");
		driveSync.addRoot("VFS/Local/my games/XCOM2 War of the Chosen/XComGame/Config","Config");
	}
}
