/*
 * Checks, on the executor at run time, that the account is still connected and that the local
 * content still hashes to the uploader's expected MD5. Only then does it execute the request.
 */
package app.sync.cloud;

import com.belrebex.framework.Utilities;
import com.google.api.client.http.FileContent;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Runs an upload request on the backend. The content must still have the hash the uploader was
 * given, so the remote file never holds anything the caller did not hash.
 */
public class UploadTask implements Callable<Void>
{
	public final DriveStorage.Uploader uploader;
	public final c.d.b.b.a.c.a_2 request;
	public final FileContent content;

	public UploadTask(DriveStorage.Uploader uploader, c.d.b.b.a.c.a_2 request, FileContent content)
	{
		this.uploader = uploader;
		this.request = request;
		this.content = content;
	}

	@Override
	public Void call() throws IOException
	{
		if (!uploader.getStorage().isConnected())
			throw new IOException("Drive: no signed-in account with " + DriveStorage.SCOPE);
		// The file is hashed again here, so a change since the caller hashed it fails the task; a
		// null expected hash skips the check.
		if (uploader.hash != null && !uploader.hash.equals(Utilities.Files.getHash(content.getFile())))
			throw new IOException("Drive: " + content.getFile() + " does not have the hash " + uploader.hash + " to upload");
		request.execute(content);
		return null;
	}
}
