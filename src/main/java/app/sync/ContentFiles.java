/*
 * Static helpers that place files in shareable folders and turn them into content URIs.
 */
package app.sync;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Folders under the app's files dir whose files other apps may read through the FileProvider
 * (authority <package>.fileprovider, paths in res/xml/file_paths.xml).
 */
public class ContentFiles {
	/**
	 * Kind 0: email attachments ("email"); any other kind: shared content ("share").
	 */
	public static File getDirectory(Context context, int kind) {
		File dir = new File(context.getFilesDir(), kind == 0 ? "email" : "share");
		// The result of mkdirs is ignored. The path is returned even when the folder could not be
		// created.
		dir.mkdirs();
		return dir;
	}

	/**
	 * Null when the file is outside the provider's folders.
	 */
	public static Uri getUri(Context context, File file) {
		try {
			// The authority must match the one the FileProvider is declared with. A file outside
			// its paths throws IllegalArgumentException, which is turned into null here.
			return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}
	}
}
