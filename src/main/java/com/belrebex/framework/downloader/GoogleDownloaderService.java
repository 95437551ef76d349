/*
 * Holds process-wide statics for the expansion-file licence check: a key string assigned at run
 * time and a fixed salt array. Instances hold no state.
 */
package com.belrebex.framework.downloader;

/**
 * Base of the expansion-file downloader. gameName is the licence public key the check verifies
 * answers with; FeralGooglePlayServices.connect() sets it before each check. SALT keys the
 * obfuscation of the check's stored state.
 */
public class GoogleDownloaderService {
	public static String gameName;

	public static final byte[] SALT = {
			17, -42, 93, 4, -118, 61, 27, -7, 88, 120,
			-33, 54, 9, -76, 101, 36, -59, 72, 13, -95
	};

	public GoogleDownloaderService() {
	}
}
