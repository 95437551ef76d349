/*
 * Builds the name pattern once from the package name, then tests whole file names against it.
 */
package app.sync;

import com.belrebex.framework.FeralGooglePlayServices;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Accepts this package's main expansion files: main.<version>.<package>.obb.
 */
public class ObbFileFilter implements FilenameFilter {
	public final Pattern pattern;

	public ObbFileFilter(FeralGooglePlayServices googlePlay) {
		// Pattern.quote makes the package's dots literal: for package a.b, main.7.a.b.obb matches
		// while main.7.aXb.obb does not.
		pattern = Pattern.compile("main\\.\\d+\\." + Pattern.quote(googlePlay.activity.getPackageName()) + "\\.obb");
	}

	@Override
	public boolean accept(File dir, String name) {
		return pattern.matcher(name).matches();
	}
}
