/*
 * Offers stateless static string helpers: gzip compression and decompression, stream reading,
 * substring counting, character stripping, id generation, joining, coordinate and CSV formatting,
 * and file-name cleaning. Each method stands alone. I/O failures are logged through Logger and
 * turned into empty or null results rather than thrown.
 */
package com.ralrodex.common.utils;

import android.text.TextUtils;

import com.ralrodex.common.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bson.types.ObjectId;

public class StringUtils {
	private final static String TAG = StringUtils.class.getSimpleName();
	private static final int MAX_ANDROID_FILE_NAME = 127;

	public static byte[] compress(String text) {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream(text.length());
			GZIPOutputStream gos = new GZIPOutputStream(os);
			// getBytes uses the platform default charset, while decompress reads the data back as
			// UTF-8.
			gos.write(text.getBytes());
			gos.close();
			byte[] compressed = os.toByteArray();
			os.close();
			return compressed;
		} catch (IOException ioException) {
			Logger.e(TAG, ioException.getMessage(), ioException);
		}

		// On failure an empty array is returned, not null.
		return new byte[0];
	}

	public static String convertStreamToString(InputStream is) {
		if (is == null)
			return null;
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line;
		try {
			// readLine strips \n, \r or \r\n, so every line ending comes back as \n.
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} catch (IOException e) {
			// A read error keeps the lines read so far, and the stream is closed in every case.
			Logger.e(TAG, e.getMessage(), e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				Logger.e(TAG, e.getMessage(), e);
			}
		}

		// Drop the trailing newline
		if (sb.length() > 0)
			sb.setLength(sb.length() - 1);

		return sb.toString();
	}

	public static int countOccurrences(String str, String substr) {
		int lastIndex = 0;
		int count = 0;
		int index;

		do {
			// Matches do not overlap because the search resumes after each match: "aaaa" with "aa"
			// counts 2.
			index = str.indexOf(substr, lastIndex);
			if (index != -1) {
				count++;
			}
			lastIndex = index + substr.length();
		} while (index != -1);

		return count;
	}

	public static String decompress(byte[] compressed) {
		try {
			final StringBuilder outStr = new StringBuilder();
			// Null or empty input returns null before any stream is opened.
			if ((compressed == null) || (compressed.length == 0)) {
				return null;
			}

			GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(compressed));
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(gis, "UTF-8"));

			String line;
			while ((line = bufferedReader.readLine()) != null) {
				// Line breaks are dropped, so multi-line text comes back joined on one line.
				outStr.append(line);
			}

			return outStr.toString();
		} catch (UnsupportedEncodingException unsupportedEncodingException) {
			Logger.e(TAG, unsupportedEncodingException.getMessage(), unsupportedEncodingException);
		} catch (IOException ioException) {
			Logger.e(TAG, ioException.getMessage(), ioException);
		}
		return null;
	}

	public static String escapeNonPrintableCharacters(String value) {
		if (TextUtils.isEmpty(value)) {
			return value;
		}

		// Removes control, format, private-use and unassigned code points. Null or empty input is
		// returned unchanged.
		return value.replaceAll("[\\p{Cc}\\p{Cf}\\p{Co}\\p{Cn}]", "");
	}

	public static String generateId() {
		ObjectId objectId = new ObjectId();

		// Returns the hex form of a new BSON ObjectId, 24 characters long.
		return objectId.toString();
	}

	/**
	 * No separator precedes the first item, and an empty list gives "".
	 */
	public static String join(String separator, List<String> items) {
		StringBuilder sb = new StringBuilder();
		int length = items.size();
		for (int index = 0; index < length; index++) {
			if (index > 0) {
				sb.append(separator);
			}
			String item = items.get(index);
			sb.append(item);
		}
		return sb.toString();
	}

	public static String locationToPreciseString(double location) {
		// Up to six fraction digits are kept and trailing zeros are dropped: 12.3400001 gives
		// "12.34".
		DecimalFormat df = new DecimalFormat("#.######");

		// Always use dot as decimal separator.
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');

		df.setDecimalFormatSymbols(dfs);
		return df.format(location);
	}

	public static String locationToString(double location) {
		// Up to three fraction digits are kept: 51.12345 gives "51.123".
		DecimalFormat df = new DecimalFormat("#.###");

		// Always use dot as decimal separator.
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');

		df.setDecimalFormatSymbols(dfs);
		return df.format(location);
	}

	public static String toCSVString(String dataString) {
		if (dataString == null) {
			return "";
		}
		// Example: a,"b" becomes "a,""b""" because the doubled quotes and the comma force
		// wrapping.
		String result = String.valueOf(dataString).replace("\"", "\"\""); //escape quotes.
		if (result.indexOf(',') > -1 || result.indexOf('"') > -1 || result.indexOf('\n') > -1) {
			result = '"' + result + '"';
		}
		return result;
	}

	public static String toValidFileName(String fileName) {
		int nameLength = Math.min(fileName.length(), MAX_ANDROID_FILE_NAME);
		// Each forbidden character becomes one space, so the length is unchanged and the cut keeps
		// at most the first 127 characters.
		fileName = fileName.replaceAll("[:\\\\/*\"?|<>']", " ").substring(0, nameLength);
		return fileName;
	}
}
