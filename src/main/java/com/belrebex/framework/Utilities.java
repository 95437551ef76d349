/*
 * Static helpers whose only shared state is the id counter. VariantData carries preference values
 * across the engine boundary, with getters that convert between the three held types.
 * KeyboardInputFilter strips characters by input type. Files reads, writes, hashes, zips, unzips
 * and deletes for the save sync, and its zip digest and getHash give the MD5 values compared on
 * upload.
 */
package com.belrebex.framework;

import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;

import androidx.annotation.Keep;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Small shared helpers: dialog ids, etag file names, preference values exchanged with the engine,
 * an input filter for text fields and file operations used by the save sync.
 */
public final class Utilities
{
	/**
	 * Digits only, so the value fits Integer.parseInt when it is not too long.
	 */
	public static final Pattern INTEGER_PATTERN = Pattern.compile("\\d+");

	public static final AtomicInteger lastId = new AtomicInteger(0);

	/**
	 * Ids start at 1 and increase on every call, from any thread.
	 */
	public static int generateId()
	{
		// incrementAndGet is atomic, so concurrent calls get distinct ids. Past Integer.MAX_VALUE
		// the value wraps to Integer.MIN_VALUE.
		return lastId.incrementAndGet();
	}

	/**
	 * The hidden sibling that holds a file's etag: "saves" gives ".saves.etag" in the same folder.
	 */
	public static File getEtagFile(File file)
	{
		// A file with no parent, such as new File("saves"), gives a relative .saves.etag, because
		// a null parent leaves only the child name.
		return new File(file.getParentFile(), "." + file.getName() + ".etag");
	}

	/**
	 * A preference value as the engine exchanges it. The engine reads and writes the fields by
	 * name. mType 0 is an integer (booleans are 0 or 1), 1 a float and 2 a string; the getters
	 * convert from whichever type is held.
	 */
	@Keep
	public static class VariantData
	{
		@Keep public int mType;
		@Keep public int mInt;
		@Keep public float mFloat;
		@Keep public String mString;

		public VariantData(int type)
		{
			mType = type;
		}

		public boolean isValid()
		{
			return mType >= 0 && mType <= 2;
		}

		/**
		 * Non-zero numbers are true; a string is true when it reads "true" or a non-zero number.
		 */
		public boolean getBoolean()
		{
			if (mType == 2)
			{
				// For example " TRUE " is true after trimming and "0.5" is true as a number. "abc"
				// or null fall through getFloat's 0 to false.
				return "true".equalsIgnoreCase(mString != null ? mString.trim() : null) || getFloat() != 0.0f;
			}
			// A float of 0.5 is true here, even though getInteger reads it as 0.
			return getFloat() != 0.0f;
		}

		/**
		 * Floats are cut towards zero (2.7 gives 2); a string that is no number gives 0.
		 */
		public int getInteger()
		{
			switch (mType)
			{
			case 0:
				return mInt;
			case 1:
				return (int) mFloat;
			case 2:
				try
				{
					// Text too large for an int, such as "99999999999", also fails here. The float
					// fallback then narrows it to Integer.MAX_VALUE.
					return Integer.parseInt(mString.trim());
				}
				catch (RuntimeException e)
				{
					// Not a plain integer ("2.5", null): read as a float
					return (int) getFloat();
				}
			default:
				return 0;
			}
		}

		public float getFloat()
		{
			switch (mType)
			{
			case 0:
				// Integers above 2^24 lose precision as a float: 16777217 comes back as 16777216.
				return mInt;
			case 1:
				return mFloat;
			case 2:
				try
				{
					// Float.parseFloat also accepts forms like "1e3" and "NaN". NaN counts as
					// non-zero for getBoolean and becomes 0 in getInteger.
					return mString == null ? 0.0f : Float.parseFloat(mString.trim());
				}
				catch (NumberFormatException e)
				{
					return 0.0f;
				}
			default:
				return 0.0f;
			}
		}

		public String getString()
		{
			switch (mType)
			{
			case 0:
				return Integer.toString(mInt);
			case 1:
				return Float.toString(mFloat);
			case 2:
				return mString;
			default:
				return null;
			}
		}
	}

	/**
	 * Drops the characters the input type does not allow. Number fields keep digits, plus '-'
	 * when signed and '.' when decimal; phone fields keep digits and dialling symbols; text
	 * fields drop line breaks unless multi-line. Other classes (and type 0) keep everything.
	 */
	public static class KeyboardInputFilter implements InputFilter
	{
		public final int inputType;

		public KeyboardInputFilter(int inputType)
		{
			this.inputType = inputType;
		}

		public boolean isAllowed(char c)
		{
			// The class bits pick the rule, while the SIGNED, DECIMAL and MULTI_LINE flags are
			// tested on the full inputType.
			switch (inputType & InputType.TYPE_MASK_CLASS)
			{
			case InputType.TYPE_CLASS_NUMBER:
				return (c >= '0' && c <= '9')
					|| (c == '-' && (inputType & InputType.TYPE_NUMBER_FLAG_SIGNED) != 0)
					|| (c == '.' && (inputType & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0);
			case InputType.TYPE_CLASS_PHONE:
				return (c >= '0' && c <= '9') || "+*#()-,;/. ".indexOf(c) >= 0;
			case InputType.TYPE_CLASS_TEXT:
				return (c != '\n' && c != '\r') || (inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0;
			default:
				return true;
			}
		}

		/**
		 * Returns null (keep the source as it is) when every character is allowed.
		 */
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			StringBuilder kept = new StringBuilder(end - start);
			for (int i = start; i < end; i++)
			{
				char c = source.charAt(i);
				if (isAllowed(c))
				{
					kept.append(c);
				}
			}
			// In an unsigned number field, typing "12-3" keeps "123". Its length 3 differs from 4,
			// so the filtered text replaces the input, and the returned builder carries none of
			// the source's spans.
			return kept.length() == end - start ? null : kept;
		}
	}

	public static final class Files
	{
		/**
		 * The whole file as UTF-8, or null when it cannot be read.
		 */
		public static String readString(File file)
		{
			try
			{
				return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			}
			catch (IOException e)
			{
				return null;
			}
		}

		public static boolean writeString(File file, String text)
		{
			if (text == null)
			{
				return false;
			}
			try
			{
				java.nio.file.Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
				return true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return false;
			}
		}

		public static String toHex(byte[] bytes)
		{
			StringBuilder sb = new StringBuilder(bytes.length * 2);
			for (byte b : bytes)
			{
				// The mask after the shift undoes sign extension. Byte 0xAB is -85, the shift
				// gives -6 and the mask gives 0xA, so it prints "ab"; 0x0F prints "0f" with its
				// leading zero.
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		}

		/**
		 * Lower-case hex MD5 of the file's bytes; "" when it cannot be read.
		 */
		public static String getHash(File file)
		{
			try (InputStream in = new FileInputStream(file))
			{
				MessageDigest md = MessageDigest.getInstance("MD5");
				// A null output makes copy only feed the digest, so no more than one buffer of the
				// file is held in memory.
				copy(in, null, md);
				return toHex(md.digest());
			}
			catch (IOException | NoSuchAlgorithmException e)
			{
				return "";
			}
		}

		/**
		 * Newest modification time of the file or folder and everything below it.
		 */
		public static long getLastModified(File dir)
		{
			// A missing file reports 0, and listFiles returns null for it and for plain files,
			// which ends the recursion.
			long newest = dir.lastModified();
			File[] children = dir.listFiles();
			if (children != null)
			{
				for (File child : children)
				{
					newest = Math.max(newest, getLastModified(child));
				}
			}
			return newest;
		}

		/**
		 * Copies in to out (when given) and feeds the bytes to digest (when given).
		 */
		public static void copy(InputStream in, OutputStream out, MessageDigest digest) throws IOException
		{
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0)
			{
				if (out != null)
				{
					out.write(buffer, 0, read);
				}
				if (digest != null)
				{
					digest.update(buffer, 0, read);
				}
			}
		}

		/**
		 * Writes target as a zip of the named files. Names are relative to baseDir and stored as
		 * given; with no baseDir they are absolute paths, stored under the file's own name. Each
		 * entry's time is its file's, so the same content gives the same archive. With a digest,
		 * each entry's name and bytes go into it and the zip comment is the hex digest; otherwise
		 * the comment is the given one. Returns false (and removes target) when anything fails.
		 */
		public static boolean zipFiles(File target, String[] names, File baseDir, String comment, MessageDigest digest)
		{
			boolean written = false;
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target)))
			{
				for (String name : names)
				{
					File file = baseDir != null ? new File(baseDir, name) : new File(name);
					// With baseDir, "sub\file" on a backslash platform is stored as "sub/file".
					// Without it, "/data/x/save.dat" is stored as "save.dat", so two files sharing
					// a name make putNextEntry throw and fail the call.
					String entryName = baseDir != null ? name.replace(File.separatorChar, '/') : file.getName();
					ZipEntry entry = new ZipEntry(entryName);
					entry.setTime(file.lastModified());
					zip.putNextEntry(entry);
					if (digest != null)
					{
						// The name goes into the digest before the bytes, so renaming a file
						// changes the digest even when its content does not.
						digest.update(entryName.getBytes(StandardCharsets.UTF_8));
					}
					try (InputStream in = new BufferedInputStream(new FileInputStream(file)))
					{
						copy(in, zip, digest);
					}
					zip.closeEntry();
				}
				String zipComment = digest != null ? toHex(digest.digest()) : comment;
				if (zipComment != null)
				{
					zip.setComment(zipComment);
				}
				written = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				written = false;
			}
			if (!written)
			{
				// The try block has already closed the stream here, which lets the partial target
				// be deleted.
				target.delete();
			}
			return written;
		}

		/**
		 * Extracts the zip into dir. An entry whose path leaves dir fails the whole call. Returns
		 * true when at least one entry was extracted and nothing failed.
		 */
		public static boolean unzip(InputStream in, File dir)
		{
			int count = 0;
			try
			{
				// The trailing separator stops a sibling such as dir-other from passing the prefix
				// test, and it also refuses an entry that resolves to dir itself.
				String root = dir.getCanonicalPath() + File.separator;
				ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in));
				ZipEntry entry;
				while ((entry = zip.getNextEntry()) != null)
				{
					File out = new File(dir, entry.getName());
					// Canonical paths resolve .. segments, so an entry like ../x is caught before
					// anything is written for it. Entries already extracted stay on disk.
					if (!out.getCanonicalPath().startsWith(root))
					{
						return false;
					}
					if (entry.isDirectory())
					{
						if (!out.isDirectory() && !out.mkdirs())
						{
							return false;
						}
					}
					else
					{
						File parent = out.getParentFile();
						if (parent != null && !parent.isDirectory() && !parent.mkdirs())
						{
							return false;
						}
						try (OutputStream os = new FileOutputStream(out))
						{
							copy(zip, os, null);
						}
						// An entry without a stored time reports -1, and the file keeps its
						// extraction time.
						if (entry.getTime() != -1)
						{
							out.setLastModified(entry.getTime());
						}
					}
					count++;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return false;
			}
			// An archive with no entries gives false even though nothing failed.
			return count > 0;
		}

		/**
		 * Deletes a file or a whole folder tree. Symbolic links are removed, not followed. True
		 * when nothing is left.
		 */
		public static boolean deleteRecursive(File file)
		{
			// isDirectory follows links, so the link test stops a link to a folder from having its
			// target's contents deleted.
			if (file.isDirectory() && !java.nio.file.Files.isSymbolicLink(file.toPath()))
			{
				File[] children = file.listFiles();
				if (children != null)
				{
					for (File child : children)
					{
						deleteRecursive(child);
					}
				}
			}
			// Also returns true when the file was already missing. A folder whose children could
			// not all be removed fails its own delete and stays.
			return file.delete() || !file.exists();
		}

		/**
		 * A new empty file with a unique name in dir (created when missing), tried up to tries
		 * times; the last failure is thrown.
		 */
		public static File createTempFile(String prefix, String suffix, File dir, int tries) throws IOException
		{
			// With tries 0 the loop never runs, and this generic exception is thrown even when dir
			// exists.
			IOException failure = new IOException("Could not create a file in " + dir);
			if (!dir.isDirectory() && !dir.mkdirs())
			{
				throw failure;
			}
			for (int i = 0; i < tries; i++)
			{
				try
				{
					return File.createTempFile(prefix, suffix, dir);
				}
				catch (IOException e)
				{
					failure = e;
				}
			}
			throw failure;
		}
	}
}
