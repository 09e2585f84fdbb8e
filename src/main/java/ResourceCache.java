/** Cache hook run when an overlay closes; nothing is cached beyond what the collector frees. */
public final class ResourceCache {
	public static void clear() {
		// System.gc only asks the runtime to collect; it may do so later or not at all.
		System.gc();
	}
}
