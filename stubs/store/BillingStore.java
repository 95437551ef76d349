// Stand-in for the app store's billing service (its record of the products this user bought).
// Not the real library. It answers unpaid: nothing is owned unless a test's own call adds it.
package store;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class BillingStore
{
	private static final Set<String> owned = new LinkedHashSet<>();

	public static synchronized List<String> getOwned()
	{
		return new ArrayList<>(owned);
	}

	/**
	 * For tests only: marks a product as bought (or not).
	 */
	public static synchronized void setOwnedForTest(String productId, boolean isOwned)
	{
		if (isOwned)
		{
			owned.add(productId);
		}
		else
		{
			owned.remove(productId);
		}
	}
}
