/**
 * Releases menu resources and the resource cache, resets menu counters and the touch button,
 * pauses 200 ms, then sets game state 1.
 */
public final class MemoryReleaser {
	public static boolean release(){
		System.gc();
		GameCanvas.instance.game.releaseMenu();
		ResourceCache.clear();
		GameCanvas.instance.game.menuFrame = 0;
		GameCanvas.instance.game.menuTick = 0;
		TouchButtons.setActiveButton(1);
		System.gc();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		GameCanvas.instance.game.state = 1;
		return true;
	}
}
