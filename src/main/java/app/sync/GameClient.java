/*
 * Licence state that lives across launches. The constructor reads it back from preferences,
 * processResponse updates and saves it after each service answer, and allowAccess decides from it
 * whether to proceed.
 */
package app.sync;

import android.content.Context;

import java.util.Map;

import c.d.a.b.a.LicensingService;

/**
 * The licence policy of the startup check: the last response, until when a licensed response
 * holds, and the retries made and allowed, kept in preferences through the obfuscator. A fresh
 * install starts at "retry" (2584) with everything else 0, which allows nothing.
 */
public class GameClient {
	public final c.d.a.b.a.j preferences;

	public int lastResponse;
	public long validityTimestamp;
	public long retryCount;
	public long maxRetries;

	public GameClient(Context context, c.d.a.b.a.a obfuscator) {
		// A value missing, unreadable (stored for another device or package) or not a number
		// reads as its default.
		this.preferences = new c.d.a.b.a.j(context.getSharedPreferences("licence_policy", Context.MODE_PRIVATE), obfuscator);
		// The stored value is read as a long and then narrowed to int.
		this.lastResponse = (int) parse(this.preferences.b("lastResponse", null), LicensingService.RETRY);
		this.validityTimestamp = parse(this.preferences.b("validityTimestamp", null), 0);
		this.retryCount = parse(this.preferences.b("retryCount", null), 0);
		this.maxRetries = parse(this.preferences.b("maxRetries", null), 0);
	}

	/**
	 * Access is allowed only by a licensed or retry response that is still valid, or while
	 * retries remain.
	 */
	public boolean allowAccess() {
		long now = System.currentTimeMillis();
		// For example, a licensed response whose VT has passed, with retryCount 1 and maxRetries
		// 3, is still allowed. With retryCount 3 it is refused.
		return (this.lastResponse == LicensingService.LICENSED || this.lastResponse == LicensingService.RETRY) &&
				(now <= this.validityTimestamp || this.retryCount < this.maxRetries);
	}

	/**
	 * Records the service's response and saves it. values are those of a verified licensed
	 * response (VT valid until, GR retries allowed), else null. A retry counts one more retry; a
	 * refusal clears the validity and the retries allowed.
	 */
	public void processResponse(int response, Map<String, String> values) {
		// For example, two retries in a row leave retryCount at 2. Any other response resets it to
		// 0.
		this.retryCount = response == LicensingService.RETRY ? this.retryCount + 1 : 0;

		if (response == LicensingService.LICENSED && values != null) {
			// A licensed response with no VT stays valid for one minute, and one with no GR allows
			// no retries.
			this.validityTimestamp = parse(values.get("VT"), System.currentTimeMillis() + 60000);
			this.maxRetries = parse(values.get("GR"), 0);
		} else if (response != LicensingService.RETRY) {
			this.validityTimestamp = 0;
			this.maxRetries = 0;
		}

		this.lastResponse = response;

		// All four values are saved as decimal strings, and parse reads them back the same way.
		this.preferences.c("lastResponse", Integer.toString(this.lastResponse));
		this.preferences.c("validityTimestamp", Long.toString(this.validityTimestamp));
		this.preferences.c("retryCount", Long.toString(this.retryCount));
		this.preferences.c("maxRetries", Long.toString(this.maxRetries));
		this.preferences.a();
	}

	public static long parse(String value, long defaultValue) {
		try {
			// For example, null and "abc" both return defaultValue.
			return value == null ? defaultValue : Long.parseLong(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
