import static org.junit.Assert.*;

import org.junit.Test;

/** The start behind the check reaches the title menu, and keys move its selection. */
public class TitleTest extends GameTest {
	@Test
	public void titleMenuTakesKeys() {
		MenuScreen title = GameCanvas.instance.menuScreen;
		// the loading bar and the title animation come first; FIRE skips the animation
		assertSoon("title animation", () -> num(title, "state") == 2);
		// FIRE during the animation skips to the menu, state 3.
		press(FIRE);
		assertSoon("title menu", () -> num(title, "state") == 3);
		int before = num(title, "selectedIndex");
		press(RIGHT);
		// One RIGHT must change the selection.
		assertNotEquals(before, num(title, "selectedIndex"));
	}
}
