/*
 * Writes a download stream to disk by staging it in a temporary file and moving it into place.
 */
package app.sync;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Where a downloaded archive goes: the entry's local archive. The content is written to a
 * .download sibling first, so a failed download leaves the old archive in place.
 */
public class DownloadEntry
{
	public final SyncManager manager;
	public final SyncManager.SyncEntry entry;

	public DownloadEntry(SyncManager manager, SyncManager.SyncEntry entry)
	{
		this.manager = manager;
		this.entry = entry;
	}

	public void write(InputStream in) throws IOException
	{
		File target = new File(manager.activity.getFilesDir(), entry.localPath);
		File parent = target.getParentFile();
		// A parent that is not a folder and cannot be created stops the write before anything is
		// written.
		if (parent != null && !parent.isDirectory() && !parent.mkdirs())
			throw new IOException("cannot create " + parent);

		File part = new File(target.getPath() + ".download");
		try
		{
			// REPLACE_EXISTING overwrites a .download left behind by an earlier failed write. The
			// input stream is read to its end but not closed here.
			Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// The move replaces the existing archive, so the old one is kept until the copy has
			// fully succeeded.
			Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		finally
		{
			// After a successful move the part file is gone and this does nothing. After a failure
			// it removes the partial copy.
			part.delete();
		}
	}
}
