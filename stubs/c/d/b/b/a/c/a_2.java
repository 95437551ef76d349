/*
 * Stand-in for the Google Drive client's file request (files create / update with media). Not the
 * real library: executing it writes to the stand-in server, c.d.b.b.a.DriveServer.
 */
package c.d.b.b.a.c;

import c.d.b.b.a.DriveServer;

import com.google.api.client.http.FileContent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class a_2
{
	/** The folder a new file goes to; null when the folder was not open. */
	public final File folder;
	public final String name;
	/** The stored file whose content an update replaces; null for a create. */
	public final File target;

	public a_2(File folder, String name, File target)
	{
		this.folder = folder;
		this.name = name;
		this.target = target;
	}

	/** Sends the content; returns the stored file. */
	public File execute(FileContent content) throws IOException
	{
		if (target != null)
		{
			if (!target.isFile())
				throw new IOException("Drive: file not found: " + name);
			Files.copy(content.getFile().toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return target;
		}
		if (folder == null || !folder.isDirectory())
			throw new IOException("Drive: folder not found for " + name);
		File stored = DriveServer.place(folder, name);
		Files.copy(content.getFile().toPath(), stored.toPath());
		return stored;
	}
}
