/*
 * Each allowed refresh replaces the owned list wholesale from BillingStore. offline starts false,
 * so refreshing works until the activity reports Play services offline.
 */
package com.belrebex.framework;

import java.util.ArrayList;
import java.util.List;

import store.BillingStore;

/**
 * Keeps the list of in-app products the store says this user owns. Created only when the
 * manifest asks for the billing permission. While Play services are offline a refresh does
 * nothing and the last list stays.
 */
public class FeralGoogleBillingServices
{
	public final FeralGameActivity activity;
	public final FeralGooglePlayServices googlePlay;
	public boolean offline;
	/**
	 * Starts empty, so callers see no products until the first refresh that is not skipped.
	 */
	public List<String> ownedProducts = new ArrayList<>();

	public FeralGoogleBillingServices(FeralGameActivity activity, FeralGooglePlayServices googlePlay)
	{
		this.activity = activity;
		this.googlePlay = googlePlay;
	}

	public void setPlayServicesOffline(boolean offline)
	{
		this.offline = offline;
	}

	public void refreshInAppPurchases()
	{
		if (!offline)
		{
			ownedProducts = BillingStore.getOwned();
		}
	}

	public void onPlayServicesConnected()
	{
		// Clearing offline first keeps the refresh below from being skipped.
		offline = false;
		refreshInAppPurchases();
	}
}
