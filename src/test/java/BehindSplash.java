/**
 * Starts the game behind the anti-crack check, for tests and tries. It shows no splash: it puts
 * the guard values into SplashScreen.keyTable (read from the guard constants; nothing is
 * decoded), then starts the game as SplashScreen.startGame does. GameMIDlet keeps the check.
 */
public class BehindSplash extends GameMIDlet {
	protected void startApp() {
		// Later calls only show the game again.
		if (SplashScreen.midlet == this) {
			super.startApp();
			return;
		}
		int[] k = SplashScreen.keyTable;
		k[0] = BattleScene.guardKey0;
		k[1] = BattleScene.guardKey1;
		k[2] = BattleScene.guardKey2;
		k[3] = BattleScene.guardKey3;
		k[4] = BattleScene.guardKey4;
		k[5] = BattleScene.guardKey5;
		k[6] = BattleScene.guardKey6;
		k[7] = BattleScene.guardKey7;
		k[14] = GameMenuScreen.checkKey14;
		k[15] = GameMenuScreen.checkKey15;
		k[16] = GameMenuScreen.checkKey16;
		k[17] = GameMenuScreen.checkKey17;
		k[18] = GameState.integrityTokenA;
		k[19] = GameState.integrityTokenB;
		SplashScreen.midlet = this;
		_a_a();
		_b_b();
	}
}
