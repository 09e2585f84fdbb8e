import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an entry out of a resource pack. No pack ships with the game (maps are plain resources)
 * and the pack layout cannot be derived from the code, so no entry is ever returned.
 */
public final class PackReader {

	/** Returns the bytes of {@code entry} in pack resource {@code pack}, or null. */
	public static byte[] readEntry(String pack, String entry) {
		// A name starting with '/' is absolute. Any other name resolves against this class's
		// package.
		InputStream in = PackReader.class.getResourceAsStream(pack);
		if (in == null) {
			return null;
		}
		// A pack is present but its format is unknown: report it and return nothing.
		System.out.println("PackReader: unknown pack format " + pack + ", entry " + entry);
		try {
			// The stream was opened only to test whether the pack exists. A close failure changes
			// nothing, since null is returned anyway.
			in.close();
		} catch (IOException e) {
		}
		return null;
	}
}
