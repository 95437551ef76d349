/*
 * Stand-in for the Google Drive server (the user's Drive). Not the real service: the Drive is the
 * local directory in the static field `directory`, which defaults to "drive" under java.io.tmpdir.
 * The start and the tests set it (to a temp folder) before any sync; every activity shares it.
 *
 * A folder is a sub-directory named by its title (the app folder by the package, roots inside it).
 * A file is stored as <folder>/<name>. Drive allows several files with one name in a folder: a
 * further copy is stored as <name>~<n>, and a name that itself ends in ~<digits> is always stored
 * with such a suffix, so a listing strips exactly one. Hashes are the hex MD5 of the content.
 */
package c.d.b.b.a;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DriveServer
{
	/** The directory that stands for the user's Drive. */
	public static volatile File directory = new File(System.getProperty("java.io.tmpdir"), "drive");

	private static final Pattern COPY = Pattern.compile("(.*)~(\\d+)");

	private DriveServer()
	{
	}

	/** Finds or creates the folder titled title inside parent. */
	public static File folder(File parent, String title) throws IOException
	{
		File dir = new File(parent, title);
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Drive: cannot create folder " + dir);
		return dir;
	}

	/** The name a stored file lists under. */
	public static String nameOf(File stored)
	{
		Matcher m = COPY.matcher(stored.getName());
		return m.matches() ? m.group(1) : stored.getName();
	}

	private static long copyOf(File stored)
	{
		Matcher m = COPY.matcher(stored.getName());
		return m.matches() ? Long.parseLong(m.group(2)) : -1;
	}

	/** The files of folder named name (all when null), the first stored copy of a name first. */
	public static ArrayList<File> list(File folder, String name)
	{
		ArrayList<File> found = new ArrayList<>();
		File[] files = folder.listFiles(File::isFile);
		if (files != null)
			for (File f : files)
				if (name == null || name.equals(nameOf(f)))
					found.add(f);
		found.sort(Comparator.comparing(DriveServer::nameOf).thenComparingLong(DriveServer::copyOf));
		return found;
	}

	/** A free place in folder for a new file named name. */
	public static File place(File folder, String name)
	{
		File f = new File(folder, name);
		for (int n = 0; COPY.matcher(name).matches() || f.exists(); n++)
		{
			f = new File(folder, name + "~" + n);
			if (!f.exists())
				break;
		}
		return f;
	}

	/** Hex MD5 (lower case) of a stored file's content. */
	public static String md5(File file) throws IOException
	{
		try (InputStream in = Files.newInputStream(file.toPath()))
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
				md.update(buffer, 0, n);
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest())
				sb.append(String.format("%02x", b));
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IOException(e);
		}
	}
}
