import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared helpers: text data readers, image loading, small array helpers, text layout and drawing.
 *
 * Text data (UTF-8, CRLF or LF lines) holds scalars "key=value", inline arrays "key=v1,v2",
 * sections "start ... end", lists of "label=value" lines and tables of "label=c1,c2" lines.
 * Every reader tolerates null text: absent data gives null for objects and 0 for numbers.
 */
public class GraphicsUtil {

	/** The only font used; nothing calls setFont, so measuring matches drawing. */
	public static final Font font = Font.getDefaultFont();
	/** Height of one text line. */
	public static final int fontHeight = font.getHeight();

	// ---------------------------------------------------------------- resources and text

	/** Whole class-path resource decoded as UTF-8, leading BOM removed; null if missing. */
	public static String readText(String path) {
		// Declared outside the try so the finally block can close the stream on every path,
		// including when read throws.
		InputStream in = null;
		try {
			in = GraphicsUtil.class.getResourceAsStream(path);
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			String s = new String(out.toByteArray(), "UTF-8");
			// UTF-8 with a byte order mark decodes to a leading U+FEFF. Left in place, it would
			// stop the first line's key from matching in readString.
			if (s.length() > 0 && s.charAt(0) == '\uFEFF') {
				s = s.substring(1);
			}
			return s;
		} catch (Exception e) {
			// Any failure while reading or decoding is reported the same way as a missing
			// resource.
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/** Text between the first startKey and the next endKey after it; null if text or a key is missing. */
	public static String getSection(String text, String startKey, String endKey) {
		if (text == null) {
			return null;
		}
		int s = text.indexOf(startKey);
		if (s < 0) {
			return null;
		}
		s += startKey.length();
		// The search for endKey starts after startKey, so an endKey that also occurs before the
		// section is not found there.
		int e = text.indexOf(endKey, s);
		if (e < 0) {
			return null;
		}
		return text.substring(s, e);
	}

	/** Trimmed value of the line "key=value" (key at a line start); null if absent. */
	public static String readString(String text, String key) {
		if (text == null) {
			return null;
		}
		String k = key + "=";
		// Splitting on "\n" leaves a trailing '\r' on CRLF lines. The trim below removes it along
		// with spaces.
		String[] lines = split(text, "\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			// Match is by prefix on the trimmed line, "=" included: key "hp" does not match
			// "hpmax=5". The first matching line in the whole text wins, even if it sits inside a
			// section.
			if (line.startsWith(k)) {
				return line.substring(k.length()).trim();
			}
		}
		return null;
	}

	public static int getInt(String text, String key) {
		return toInt(readString(text, key));
	}

	public static short getShort(String text, String key) {
		// The cast keeps the low 16 bits: 40000 becomes -25536.
		return (short) toInt(readString(text, key));
	}

	public static byte readByte(String text, String key) {
		// The cast keeps the low 8 bits: 200 becomes -56.
		return (byte) toInt(readString(text, key));
	}

	/** Value of "key=v1,v2,..." split on commas; null if absent. */
	public static String[] readStringArray(String text, String key) {
		String v = readString(text, key);
		return v == null ? null : splitTrim(v, ",");
	}

	public static byte[] getByteArray(String text, String key) {
		return toBytes(readStringArray(text, key));
	}

	public static short[] getShortArray(String text, String key) {
		return toShorts(readStringArray(text, key));
	}

	/**
	 * Values of the "label=value" lines of a section, in file order (labels ignored, lines
	 * without sep skipped); null if the section is absent.
	 */
	public static String[] readStringList(String text, String start, String end, String sep) {
		String section = getSection(text, start, end);
		if (section == null) {
			return null;
		}
		String[] lines = split(section, "\n");
		Vector v = new Vector();
		for (int i = 0; i < lines.length; i++) {
			// Only the first sep splits label from value, so the value may itself contain sep.
			int p = lines[i].indexOf(sep);
			if (p >= 0) {
				// The trim drops the '\r' that CRLF text leaves at line ends.
				v.addElement(lines[i].substring(p + sep.length()).trim());
			}
		}
		String[] r = new String[v.size()];
		v.copyInto(r);
		return r;
	}

	public static byte[] getByteList(String text, String start, String end, String sep) {
		return toBytes(readStringList(text, start, end, sep));
	}

	public static short[] getShortList(String text, String start, String end, String sep) {
		return toShorts(readStringList(text, start, end, sep));
	}

	public static int[] readIntList(String text, String start, String end, String sep) {
		return toInts(readStringList(text, start, end, sep));
	}

	/** A list whose values are comma-separated rows; rows may differ in length. */
	public static String[][] readStringTable(String text, String start, String end, String sep) {
		String[] list = readStringList(text, start, end, sep);
		if (list == null) {
			return null;
		}
		// Rows keep their own lengths; nothing pads short rows.
		String[][] r = new String[list.length][];
		for (int i = 0; i < list.length; i++) {
			r[i] = splitTrim(list[i], ",");
		}
		return r;
	}

	public static byte[][] getByteTable(String text, String start, String end, String sep) {
		String[][] t = readStringTable(text, start, end, sep);
		if (t == null) {
			return null;
		}
		byte[][] r = new byte[t.length][];
		for (int i = 0; i < t.length; i++) {
			r[i] = toBytes(t[i]);
		}
		return r;
	}

	public static short[][] readShortTable(String text, String start, String end, String sep) {
		String[][] t = readStringTable(text, start, end, sep);
		if (t == null) {
			return null;
		}
		short[][] r = new short[t.length][];
		for (int i = 0; i < t.length; i++) {
			r[i] = toShorts(t[i]);
		}
		return r;
	}

	public static int[][] parseIntTable(String text, String start, String end, String sep) {
		String[][] t = readStringTable(text, start, end, sep);
		if (t == null) {
			return null;
		}
		int[][] r = new int[t.length][];
		for (int i = 0; i < t.length; i++) {
			r[i] = toInts(t[i]);
		}
		return r;
	}

	/** Splits s on sep (no regex, CLDC has no String.split); "" gives one empty piece. */
	private static String[] split(String s, String sep) {
		Vector v = new Vector();
		int from = 0;
		int p;
		// sep must not be empty: indexOf("", from) returns from, so the loop would never advance.
		while ((p = s.indexOf(sep, from)) >= 0) {
			v.addElement(s.substring(from, p));
			from = p + sep.length();
		}
		// The piece after the last sep is always added: "a,b," gives "a", "b", "", and the empty
		// piece parses to 0.
		v.addElement(s.substring(from));
		String[] r = new String[v.size()];
		v.copyInto(r);
		return r;
	}

	private static String[] splitTrim(String s, String sep) {
		String[] r = split(s, sep);
		for (int i = 0; i < r.length; i++) {
			r[i] = r[i].trim();
		}
		return r;
	}

	/** Lenient number parse: null, empty or malformed gives 0. */
	private static int toInt(String s) {
		if (s == null) {
			return 0;
		}
		try {
			// Values outside the int range also throw NumberFormatException and give 0.
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static int[] toInts(String[] s) {
		if (s == null) {
			return null;
		}
		int[] r = new int[s.length];
		for (int i = 0; i < s.length; i++) {
			r[i] = toInt(s[i]);
		}
		return r;
	}

	private static short[] toShorts(String[] s) {
		if (s == null) {
			return null;
		}
		short[] r = new short[s.length];
		for (int i = 0; i < s.length; i++) {
			r[i] = (short) toInt(s[i]);
		}
		return r;
	}

	private static byte[] toBytes(String[] s) {
		if (s == null) {
			return null;
		}
		byte[] r = new byte[s.length];
		for (int i = 0; i < s.length; i++) {
			r[i] = (byte) toInt(s[i]);
		}
		return r;
	}

	// ---------------------------------------------------------------- images

	/** Image.createImage(path); any failure (missing resource, bad data) gives null. */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	/** Loads dir + name (battle backgrounds named without extension). */
	public static Image loadImageFromDir(String name, String dir) {
		return loadImage(dir + name);
	}

	// ---------------------------------------------------------------- array helpers

	/** Copy of a with v appended; null a gives {v}. */
	public static byte[] appendByte(byte[] a, int v) {
		int n = a == null ? 0 : a.length;
		byte[] r = new byte[n + 1];
		// Skips the copy for a null or empty array; r[n] is then the only element.
		if (n > 0) {
			System.arraycopy(a, 0, r, 0, n);
		}
		r[n] = (byte) v;
		return r;
	}

	/** Copy of a with v appended; null a gives {v}. */
	public static short[] appendShort(short[] a, int v) {
		int n = a == null ? 0 : a.length;
		short[] r = new short[n + 1];
		if (n > 0) {
			System.arraycopy(a, 0, r, 0, n);
		}
		r[n] = (short) v;
		return r;
	}

	public static boolean containsShort(short[] a, int v) {
		for (int i = 0; a != null && i < a.length; i++) {
			if (a[i] == v) {
				return true;
			}
		}
		return false;
	}

	public static boolean containsByte(byte[] a, int v) {
		for (int i = 0; a != null && i < a.length; i++) {
			if (a[i] == v) {
				return true;
			}
		}
		return false;
	}

	/** Copy of a without the element at index (an index, not a value). */
	public static byte[] removeByteAt(byte[] a, int index) {
		if (a == null || index < 0 || index >= a.length) {
			return a;
		}
		byte[] r = new byte[a.length - 1];
		// Example: {5,6,7} at index 1 copies 5, then copies 3-1-1 = 1 element (7) into slot 1,
		// giving {5,7}.
		System.arraycopy(a, 0, r, 0, index);
		System.arraycopy(a, index + 1, r, index, r.length - index);
		return r;
	}

	/** Copy of a without the element at index (an index, not a value). */
	public static short[] removeShortAt(short[] a, int index) {
		if (a == null || index < 0 || index >= a.length) {
			return a;
		}
		short[] r = new short[a.length - 1];
		System.arraycopy(a, 0, r, 0, index);
		System.arraycopy(a, index + 1, r, index, r.length - index);
		return r;
	}

	/** Copy of a without row index; removing the last row gives a 0-length array, not null. */
	public static short[][] removeRowAt(short[][] a, int index) {
		if (a == null || index < 0 || index >= a.length) {
			return a;
		}
		short[][] r = new short[a.length - 1][];
		System.arraycopy(a, 0, r, 0, index);
		System.arraycopy(a, index + 1, r, index, r.length - index);
		return r;
	}

	/** Debug text "1,2,3"; null gives "null". */
	public static String arrayToString(byte[] a) {
		if (a == null) {
			return "null";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < a.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(a[i]);
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- geometry and lookup

	/** Inclusive overlap test (touching edges count, so a zero-size point on an edge hits). */
	public static boolean intersects(Rect a, Rect b) {
		if (a == null || b == null) {
			return false;
		}
		// Example: a at x 0 width 10 and b at x 10 width 0 give 0 <= 10 and 10 <= 10, so they
		// touch and count as overlapping.
		return a.x <= b.x + b.width && b.x <= a.x + a.width
				&& a.y <= b.y + b.height && b.y <= a.y + a.height;
	}

	/** In rows {from, key, to}, the "to" of the first row matching from and key; 0 if none. */
	public static byte findTransition(byte[][] table, int from, int key) {
		for (int i = 0; table != null && i < table.length; i++) {
			byte[] row = table[i];
			// Rows shorter than 3 are skipped. A matching row whose "to" is 0 gives the same
			// result as no match.
			if (row != null && row.length >= 3 && row[0] == from && row[1] == key) {
				return row[2];
			}
		}
		return 0;
	}

	// ---------------------------------------------------------------- layout and drawing

	/**
	 * Greedy per-character wrap: a line breaks before the character that would make it wider
	 * than maxWidth; '\n' is a hard break, '\r' is dropped. Null gives an empty array.
	 */
	public static String[] wrapText(String text, int maxWidth) {
		if (text == null) {
			return new String[0];
		}
		Vector v = new Vector();
		wrapInto(v, text, maxWidth);
		String[] r = new String[v.size()];
		v.copyInto(r);
		return r;
	}

	/** Splits on lineSep, wraps each piece; empty pieces stay as empty lines. Null gives an empty array. */
	public static String[] wrapText(String text, String lineSep, int maxWidth) {
		if (text == null) {
			return new String[0];
		}
		Vector v = new Vector();
		String[] pieces = split(text, lineSep);
		for (int i = 0; i < pieces.length; i++) {
			wrapInto(v, pieces[i], maxWidth);
		}
		String[] r = new String[v.size()];
		v.copyInto(r);
		return r;
	}

	/** Adds the wrapped lines of text to v; always adds at least one (possibly empty) line. */
	private static void wrapInto(Vector v, String text, int maxWidth) {
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\r') {
				continue;
			}
			if (c == '\n') {
				v.addElement(line.toString());
				line.setLength(0);
				continue;
			}
			// A single character wider than maxWidth still goes on its own line.
			if (line.length() > 0 && font.stringWidth(line.toString() + c) > maxWidth) {
				v.addElement(line.toString());
				line.setLength(0);
			}
			line.append(c);
		}
		// The last line is always added: "ab\n" gives "ab" and "", and "" gives one empty line.
		v.addElement(line.toString());
	}

	/**
	 * Draws value with the digit strip (digits 0-9 side by side, each digitW x digitH).
	 * Anchor RIGHT ends the number at x, HCENTER centres it, otherwise it starts at x; the top
	 * is at y. There is no minus glyph: negative values draw as 0.
	 */
	public static void drawNumber(Graphics g, int value, int x, int y, Image strip, int digitW, int digitH, int anchor) {
		if (strip == null) {
			return;
		}
		// 0 and every negative value draw the single digit "0".
		String s = String.valueOf(value < 0 ? 0 : value);
		int w = s.length() * digitW;
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			// Example: 3 digits of width 8 give w = 24, so x moves 12 to the left.
			x -= w / 2;
		}
		for (int i = 0; i < s.length(); i++) {
			// Digit d is read from d * digitW in the strip: '7' with digitW 8 starts at x 56.
			int d = s.charAt(i) - '0';
			// The anchor only shifts x. Each digit is always placed top-left, with its top at y.
			g.drawRegion(strip, d * digitW, 0, digitW, digitH, 0, x + i * digitW, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws s with a 1-pixel outline: c1 (outline) at the four neighbours, then c2 (fill) at
	 * (x, y). Leaves the colour set to c2.
	 */
	public static void drawHighlightText(Graphics g, String s, int x, int y, int c1, int c2, int anchor) {
		g.setColor(c1);
		// The four offset copies go first so the fill drawn last covers their centre.
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(c2);
		g.drawString(s, x, y, anchor);
	}
}
