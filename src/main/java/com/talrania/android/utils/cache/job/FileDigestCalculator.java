package com.talrania.android.utils.cache.job;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.download.CacheFile;

/**
 * Computes a digest to represent the content of a local file.
 * <p>The pattern passed to the constructor is either the name of a digest algorithm,
 * or a text in which "{Algorithm}" names the algorithm and marks where the digest is inserted.</p>
 *
 */
public class FileDigestCalculator implements DigestCalculator
{
	private String algorithm;
	private String messagePattern;

	/**
	 * @param pattern Name of the algorithm, or a text containing "{Algorithm}".
	 * @throws NoSuchAlgorithmException No name was recognized on the pattern.
	 */
	public FileDigestCalculator (String pattern) throws NoSuchAlgorithmException
	{
		// Scans each {...} group, and the first one that names an available MessageDigest
		// algorithm wins. For example, "sha:{SHA-256}" gives algorithm SHA-256 and message pattern
		// "sha:{0}".
		int a = 0, b = 0;
		while (a >= 0)
		{
			a = pattern.indexOf('{', a);
			if (a >= 0)
			{
				b = pattern.indexOf('}', a);
				// No closing brace makes b -1, and copying it into a ends the scan.
				if (b <= a)
				{
					a = b;
					continue;
				}
				String alg = pattern.substring(a + 1, b);
				try
				{
					MessageDigest.getInstance(alg);
				}
				catch (NoSuchAlgorithmException e)
				{
					// Unknown names are skipped and the search resumes after the closing brace.
					a = b;
					continue;
				}
				algorithm = alg;
				String prefix = a > 0 ? pattern.substring(0, a) : "", suffix = pattern.length() > b ? pattern.substring(b + 1) : "";
				messagePattern = prefix + "{0}" + suffix;
				break;
			}
		}
		if (algorithm == null)
		{
			// b stays 0 only when the pattern has no '{'. Any brace that yields no algorithm is an
			// error rather than a whole-pattern name.
			if (b != 0)
				throw new NoSuchAlgorithmException("No supported message digest algorithm found");
			// the whole pattern must name an algorithm
			MessageDigest.getInstance(pattern);
			algorithm = pattern;
			// With no message pattern, toHex returns the bare hex digest.
			messagePattern = null;
		}
	}

	/**
	 * Accessor for the actual digest algorithm name, extracted from pattern passed to constructor.
	 * @return Name of the MessageDigest.
	 */
	public String getAlgorithm ()
	{
		return algorithm;
	}

	@Override
	public String computeDigest (CmisStorage storage, CmisEntry p, long now) throws IOException, NoSuchAlgorithmException
	{
		// Entries that are not documents yield their label, not a digest.
		if (!(p instanceof DocumentItem))
			return p.getLabel();
		MessageDigest crypto = MessageDigest.getInstance(algorithm);
		CacheFile doc = p.getLocalFile(storage);
		// Null when there is no local copy to hash.
		if (doc == null || !doc.exists())
			return null;
		InputStream is = new FileInputStream(doc);
		try
		{
			// Reads in 32 KiB chunks until read returns -1; empty reads add nothing.
			byte[] buf = new byte[32768];
			int l = 0;
			while (l >= 0)
			{
				l = is.read(buf);
				if (l > 0)
					crypto.update(buf, 0, l);
			}
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException ignored)
				{}
			}
		}
		return toHex(crypto.digest());
	}

	/**
	 * Converts the digest to text, inserted into the pattern passed to the constructor if it had one.
	 * @param trying Result of the computation.
	 * @return Text form of the digest.
	 */
	public String toHex (byte[] trying)
	{
		// The prefix and suffix pass through MessageFormat, so an apostrophe or brace in them is
		// read as format syntax.
		return messagePattern != null ? MessageFormat.format(messagePattern, StringUtils.bytesToHex(trying)) : StringUtils.bytesToHex(trying);
	}

	// Diagnostic

	@Override
	public String toString ()
	{
		return getClass().getSimpleName() + " " + algorithm + " (" + messagePattern + ")";
	}
}
