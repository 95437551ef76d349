/*
 * Stand-in for the Google API client's file content (FileContent): a media type and a local file.
 * Not the real library.
 */
package c.d.b.a.b;

import java.io.File;

public class e
{
	public final String type;
	public final File file;

	public e(String type, File file)
	{
		this.type = type;
		this.file = file;
	}
}
