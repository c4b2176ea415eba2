package com.talrania.android.utils.common;

import java.io.ByteArrayOutputStream;

/**
 * Static methods encode or decode a whole array in one call; an instance instead collects encoded
 * chunks in its buffer and carries the line position from one chunk to the next.
 */
public class Base64 {

	/*
	 * Base64 encoder and decoder modelled on
	 * org.apache.commons.codec.binary.Base64, adapted to the Android platform.
	 */

	/**
	 * This array is a lookup table that translates 6-bit positive integer index
	 * values into their "Base64 Alphabet" equivalents as specified in Table 1
	 * of RFC 2045.
	 */
	private static final char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/" //$NON-NLS-1$
			.toCharArray();
	/**
	 * Indexed by character code; every entry is -1 except the 64 alphabet characters, so '=',
	 * whitespace and line breaks read as -1 and decodeInto skips them.
	 */
	private static final int[] decodeTable = new int[128];
	private StringBuilder buffer;
	private int lineLength;
	private int linePos = 0;
	static {
		// Fill with -1 first, so the loop below leaves only alphabet entries non-negative.
		for (int i = 0; i < decodeTable.length; decodeTable[i++] = -1)
			;
		for (int i = 0; i < alphabet.length; i++) {
			decodeTable[alphabet[i]] = i;
		}
	}

	public Base64() {
		this(1024, 76);
	}

	private static int decodeChar(char c) {
		return c < decodeTable.length ? decodeTable[c] : -1;
	}

	public Base64(int bufferSize, int lineLength) {
		// Each 3-byte group becomes 4 characters, and a break is inserted only when linePos equals
		// lineLength exactly, so a length that is not a multiple of 4 would never trigger a break.
		if (lineLength > 0 && (lineLength % 4) != 0) {
			throw new IllegalArgumentException(
					"Line length must be a multiple of 4"); //$NON-NLS-1$
		}

		this.lineLength = lineLength;
		// Only zero or negative values reach here, because 1 to 3 already failed the check above;
		// all of them mean no wrapping.
		if (lineLength < 4) {
			this.lineLength = 0; // we do not support invalid line lengths
		}

		final int baseCapacity = bufferSize / 3;

		// This is only a starting capacity; the builder grows as needed. With the defaults: 1024 /
		// 3 = 341, plus 341 / 76 * 2 = 8, gives 349.
		buffer = new StringBuilder((this.lineLength > 0 ? baseCapacity
				/ this.lineLength * 2 : 0) + baseCapacity);
	}

	/**
	 * <p>
	 * Encodes a sequence of data bytes as a Unicode sequence starting at
	 * strPos. Does no padding; inserts a line break whenever the current line
	 * reaches the line length.
	 * </p>
	 * 
	 * @param data
	 *            the bytes to be encoded. Assumes offset values and length are
	 *            multiples of 3.
	 * @param strPos
	 *            starting position in the given byte array
	 * @param length
	 *            to encode
	 * @param sb
	 *            the StringBuilder to hold the encoded characters.
	 * @param linePos
	 *            the current position in the output line
	 * @param lineLength
	 *            the maximum length of the output lines or 0 for no wrapping
	 * @return the line position where to continue with the next chunk
	 * @throws IllegalArgumentException
	 *             if length is not multiple of 3
	 */
	private static int encodeBlocks(StringBuilder sb, final byte[] data,
			int strPos, final int length, int linePos, final int lineLength) {

		// The loop below reads three bytes per step, so any other length would read past the
		// intended range.
		if (length % 3 != 0) {
			throw new IllegalArgumentException(
					"Byte array length must be a multiple of 3"); //$NON-NLS-1$
		}
		int pos = strPos;
		final int dataLen = length + strPos;

		while (pos < dataLen) {
			// The break is written before a group, and only once a line is full, so the output
			// never ends with a line break.
			if (lineLength > 0 && linePos == lineLength) {
				sb.append("\r\n");
				linePos = 0;
			}

			// GET 3 BYTES AND ENCODE THEM INTO 4 CHARACTERS
			int byte0 = data[pos++];
			int byte1 = data[pos++];
			int byte2 = data[pos++];
			// Masking with 0xff undoes the sign extension of Java bytes. For example, "Man" is
			// 0x4D 0x61 0x6E, which gives 0x4D616E; split into 6-bit indices that is 19, 22, 5 and
			// 46, or "TWFu".
			int b = ((byte0 & 0xff) << 16) + ((byte1 & 0xff) << 8) + (byte2 & 0xff);// big
																			// endian
			sb.append(alphabet[(b >> 18) & 0x3f]).append(alphabet[(b >> 12) & 0x3f])
					.append(alphabet[(b >> 6) & 0x3f]).append(alphabet[b & 0x3f]);
			linePos += 4;
		}
		return linePos;
	}

	/**
	 * Encodes the given byte array to base64.
	 * 
	 * @param input
	 *            the bytes to encode
	 * @return the input in the base64 alphabet
	 */
	public static CharSequence encode(final byte[] input) {
		return encode(input, true);
	}

	/**
	 * Encodes the given byte array to base64. Optionally applies line breaks.
	 * No line breaks are applied if the line length is lower than 4.
	 * 
	 * @param input
	 *            the bytes to encode
	 * @param lineLen
	 *            the maximum length of the output lines or 0 for no wrapping.
	 *            No line breaks are applied if the line length is lower than 4
	 * @return the input in the base64 alphabet
	 */
	public static CharSequence encode(final byte[] input, final int lineLen) {
		return encode(input, 0, input.length, lineLen);
	}

	/**
	 * Encodes the given part of the byte array to base64. Optionally applies
	 * line breaks. No line breaks are applied if the line length is lower than
	 * 4.
	 * 
	 * @param input
	 *            the bytes to encode
	 * @param start
	 *            the start offset
	 * @param length
	 *            the number of bytes to encode
	 * @param lineLen
	 *            the maximum length of the output lines or 0 for no wrapping.
	 *            No line breaks are applied if the line length is lower than 4
	 * @return the input in the base64 alphabet
	 */
	public static CharSequence encode(final byte[] input, final int start,
			final int length, final int lineLen) {
		if (lineLen > 0 && (lineLen % 4) != 0) {
			throw new IllegalArgumentException(
					"Line length must be a multiple of 4"); //$NON-NLS-1$
		}
		final int safeLineLen = lineLen < 4 ? 0 : lineLen;
		final StringBuilder buf = new StringBuilder(safeLineLen > 0 ? length
				/ safeLineLen * 2 + length : length);
		encodeWithPadding(buf, input, start, length, 0, safeLineLen);
		return buf;
	}

	/**
	 * Encodes the given byte array to base64.
	 * 
	 * @param input
	 *            the bytes to encode
	 * @param chunking
	 *            true to add line breaks after 76 characters output
	 * @return the input in the base64 alphabet
	 */
	public static CharSequence encode(final byte[] input, boolean chunking) {
		int lineLen;
		if (chunking) {
			lineLen = 76;
		} else {
			// Without chunking, the line length is the output length rounded up to a multiple of
			// 4, so the line never fills before the data ends. For example, 10 bytes gives 40 / 3
			// = 13, rounded up to 16. Empty input gives 0, which means no wrapping.
			lineLen = (input.length * 4) / 3;
			if (lineLen % 4 != 0) {
				lineLen = lineLen + 4 - (lineLen % 4);
			}
		}
		return encode(input, 0, input.length, lineLen);
	}

	/**
	 * Reads groups of up to four alphabet characters and skips everything else. A trailing partial
	 * group still writes its leftover bits. With ignoreZeros, a final byte made only of zero bits
	 * is dropped, which is what padding leaves behind. For example, "TQ==" gives 77, and the
	 * trailing 0 is dropped.
	 */
	private static void decodeInto(TrimmingByteArrayStream out, CharSequence data,
			int start, int length, boolean ignoreZeros) {

		int dataLen = start + length;
		int strPos = start;

		while (strPos < dataLen) {
			int sextet0 = -1;
			int sextet1 = -1;
			int sextet2 = -1;
			int sextet3 = -1;

			// skip unknown characters
			while (sextet0 < 0 && strPos < dataLen) {
				sextet0 = decodeChar(data.charAt(strPos++));
			}
			if (sextet0 < 0) {
				// only characters outside the alphabet were left
				break;
			}
			while (sextet1 < 0 && strPos < dataLen) {
				sextet1 = decodeChar(data.charAt(strPos++));
			}
			if (sextet1 < 0) {
				int bits = (sextet0 << 2) & 0xff;
				if (!ignoreZeros || bits > 0) {
					out.write(bits);
				}
				break;
			}
			out.write(((sextet0 << 2) | (sextet1 >> 4)) & 0xff);
			while (sextet2 < 0 && strPos < dataLen) {
				sextet2 = decodeChar(data.charAt(strPos++));
			}
			if (sextet2 >= 0) {
				out.write(((sextet1 << 4) | (sextet2 >> 2)) & 0xff);
				while (sextet3 < 0 && strPos < dataLen) {
					sextet3 = decodeChar(data.charAt(strPos++));
				}
				if (sextet3 < 0) {
					int bits = (sextet2 << 6) & 0xff;
					if (!ignoreZeros || bits > 0) {
						out.write(bits);
					}
					break;
				}
				out.write(((sextet2 << 6) | sextet3) & 0xff);
				continue;
			} else {
				int bits = (sextet1 << 4) & 0xff;
				if (!ignoreZeros || bits > 0) {
					out.write(bits);
				}
				break;
			}
		}
	}

	/**
	 * base64 string to byte array
	 * 
	 * @param b64
	 *            base64 string to decode
	 * @return the byte array of the data
	 */
	public static byte[] decode(CharSequence b64) {
		return decode(b64, 0, b64.length());
	}

	/**
	 * base64 string to byte array
	 * 
	 * @param b64
	 *            base64 string to decode
	 * @param start
	 *            the starting position in the string to decode
	 * @param len
	 *            the length of the string to decode
	 * @return the byte array of the data
	 */
	public static byte[] decode(CharSequence b64, int start, int len) {
		// count padding chars
		int padding = 0;
		if (len > 0 && b64.charAt(start + len - 1) == '=') {
			padding = b64.charAt(start + len - 2) == '=' ? 2 : 1;
		}
		// expected number of decoded bytes
		int slen = len / 4 * 3 - padding;
		// decode the string into a ByteArrayOutputStream
		TrimmingByteArrayStream bas = new TrimmingByteArrayStream(slen);
		decodeInto(bas, b64, start, len, true);
		return bas.toByteArray();
	}

	/**
	 * <p>
	 * Encodes a sequence of data bytes as a Unicode sequence. Takes care of the
	 * padding; inserts a line break whenever the current line reaches the line
	 * length.
	 * </p>
	 * 
	 * @param data
	 *            the bytes to be encoded.
	 * @param strPos
	 *            starting position in the given byte array
	 * @param length
	 *            to encode
	 * @param sb
	 *            the StringBuilder to hold the encoded characters.
	 * @param linePos
	 *            the current position in the output line
	 * @param lineLength
	 *            the maximum length of the output lines or 0 for no wrapping
	 * @return the line position where to continue with the next chunk
	 */
	private static int encodeWithPadding(StringBuilder sb, final byte[] data,
			int strPos, final int length, int linePos, final int lineLength) {
		// Encode the largest multiple of 3 first; the last one or two bytes are padded below.
		int pos = encodeBlocks(sb, data, strPos, length - (length %3), linePos, lineLength);
		// padding
		final int remains = length % 3;
		if (remains > 0) {
			// Uses the same break rule as encodeBlocks, so the padded group also starts a new line
			// when the current one is full.
			if (lineLength > 0 && pos == lineLength) {
				sb.append("\r\n");
				pos = 0;
			}
			if (remains == 1) {
				int b = (data[strPos + length - 1] & 0xff) << 16;
				sb.append(alphabet[(b >> 18) & 0x3f])
						.append(alphabet[(b >> 12) & 0x3f]).append("==");
			} else if (remains == 2) {
				int b = ((data[strPos + length - 2] & 0xff) << 16)
						+ ((data[strPos + length - 1] & 0xff) << 8);
				sb.append(alphabet[(b >> 18) & 0x3f])
						.append(alphabet[(b >> 12) & 0x3f])
						.append(alphabet[(b >> 6) & 0x3f]).append('=');
			}
			pos += 4;
		}
		return pos;
	}

	/**
	 * ByteArrayOutputStream, which allows to read the contents without
	 * duplicating the memory, as long as possible.
	 */
	protected static class TrimmingByteArrayStream extends
			ByteArrayOutputStream {

		/**
		 * constructor
		 * 
		 * @param size
		 *            buffer size of the stream
		 */
		public TrimmingByteArrayStream(int size) {
			super(size);
		}

		/**
		 * Returns the internal buffer without duplicating it, if possible. When
		 * the buffer has a different size, a new one is allocated.
		 * 
		 * @return the content as byte array
		 */
		@Override
		public byte[] toByteArray() {
			// When the buffer is exactly full, the caller receives the stream's own array. An
			// empty stream returns a fresh zero-length array.
			return buf.length == count ? buf : count > 0 ? super.toByteArray() : new byte[0];
		}
	}

	/**
	 * Returns the line length for the base64 output.
	 * 
	 * @return 0 when no line breaks are added or the line length
	 */
	public int getLineLength() {
		return lineLength;
	}
	
	/**
	 * Adds the next byte chunk to this encoder.
	 * 
	 * @param in byte array containing the bytes to encode
	 * @param start start offset in the byte array
	 * @param length number of bytes to encode
	 */
	public Base64 encodeChunk(byte[] in, int start, int length) {
		// The length must be a multiple of 3, and no padding is written. linePos carries over, so
		// line breaks continue correctly across chunks.
		linePos = encodeBlocks(buffer, in, start, length, linePos, lineLength);
		return this;
	}

	/**
	 * Returns the encoded block and resets this encoder.
	 * @return encoded string
	 */
	public CharSequence drain() {
		String result = buffer.toString();
		buffer.setLength(0); // clear instance for re-use
		return result;
	}

	/**
	 * Adds the next byte chunk to this encoder. Avoids copying, if possible.
	 * Note: Updates the internal buffer and returns a direct pointer to it.
	 * 
	 * @param in byte array containing the bytes to encode
	 * @param start start offset in the byte array
	 * @param length number of bytes to encode
	 * @return the current block
	 */
	public CharSequence encodeChunkView(byte[] in, int start, int length) {
		// Returns the live builder, whose content changes with the next encodeChunk,
		// encodeChunkView or drain call.
		linePos = encodeWithPadding(buffer, in, start, length, linePos, lineLength);
		return buffer;
	}
}
