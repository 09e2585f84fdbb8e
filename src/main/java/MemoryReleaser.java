public final class MemoryReleaser {
	public static boolean release(){
		System.gc();
		AppContext.instance.game.releaseAssets();
		GameScreen.freeResources();
		AppContext.instance.game.animFrame = 0;
		AppContext.instance.game.animTick = 0;
		TouchButtons.setActiveButton(1);
		System.gc();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		AppContext.instance.game.action = 1;
		return true;
	}
}
