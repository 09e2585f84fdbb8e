import javax.microedition.lcdui.Canvas;

public final class KeyMapper {
	public static int KEY_UP = -1;
	public static int KEY_RIGHT = -2;
	public static int KEY_DOWN = -3;
	public static int KEY_LEFT = -4;
	public static int KEY_FIRE = -5;
	public static byte KEY_SOFT_LEFT = -7;
	public static byte KEY_SOFT_RIGHT = -6;
	
	public static int mapKey(int keyState){
		// Letter keys on QWERTY keyboards
		if(GameMIDlet.self.model.equals("")){
			if(keyState == 't' || keyState == 'y')
				return Canvas.UP;
			if(keyState == 'v' || keyState == 'b')
				return Canvas.DOWN;
			if(keyState == 'd' || keyState == 'f')
				return Canvas.LEFT;
			if(keyState == 'j' || keyState == 'k')
				return Canvas.RIGHT;
			if(keyState == 'g' || keyState == 'h')
				return Canvas.FIRE;
			if(keyState == 'q' || keyState == 'w')
				return KEY_SOFT_RIGHT;
			if(keyState == 'o' || keyState == 'p')
				return KEY_SOFT_LEFT;
		}
		
		if (keyState == KEY_UP) {
			keyState = Canvas.UP;
		} else if (keyState == KEY_RIGHT) {
			keyState = Canvas.DOWN;
		} else if (keyState == KEY_DOWN) {
			keyState = Canvas.LEFT;
		} else if (keyState == KEY_LEFT) {
			keyState = Canvas.RIGHT;
		} else if (keyState == KEY_FIRE) {
			keyState = Canvas.FIRE;
		} else if (keyState == KEY_SOFT_LEFT) {
			if(GameMIDlet.self.model.equals("")
					|| GameMIDlet.self.model.equals("")
					|| GameMIDlet.self.model.equals("")
					|| GameMIDlet.self.model.equals("")
					|| GameMIDlet.self.model.equals("")
					|| GameMIDlet.self.model.equals("")
					|| GameMIDlet.self.model.equals("")){
				keyState = KEY_SOFT_LEFT;
			}else{
				keyState = KEY_SOFT_RIGHT;
			}
		} else if (keyState == KEY_SOFT_RIGHT) {
			if(GameMIDlet.self.model.equals("")
					|| GameMIDlet.self.model.equals("")
					|| GameMIDlet.self.model.equals("")
					|| GameMIDlet.self.model.equals("")
					|| GameMIDlet.self.model.equals("")
					|| GameMIDlet.self.model.equals("")
					|| GameMIDlet.self.model.equals("")){	
				keyState = KEY_SOFT_RIGHT;
			}else{
				keyState = KEY_SOFT_LEFT;
			}
			
		} else if (keyState == '2') {
			keyState = Canvas.UP;
		} else if (keyState == '8') {
			keyState = Canvas.DOWN;
		} else if (keyState == '4') {
			keyState = Canvas.LEFT;
		} else if (keyState == '6') {
			keyState = Canvas.RIGHT;
		} else if (keyState == '5') {
			keyState = Canvas.FIRE;
		}else if (keyState == '7') {
			keyState = '7';
		}else if (keyState == '9') {
			keyState = '9';
		}else if (keyState == '1') {
			keyState = '1';
		}else if (keyState == '3') {
			keyState = '3';
		}else if (keyState == '0') {
			keyState = '0';
		}else if (keyState == '#') {
			if(GameMIDlet.self.model.equals("")
					|| GameMIDlet.self.model.equals("")
					|| GameMIDlet.self.model.equals("")
					|| GameMIDlet.self.model.equals("")
					|| GameMIDlet.self.model.equals("")
					|| GameMIDlet.self.model.equals("")){
				keyState = KEY_SOFT_LEFT;
			}else{
				keyState = KEY_SOFT_RIGHT;
			}
			
		}else if (keyState == '*') {
			if(GameMIDlet.self.model.equals("")
					|| GameMIDlet.self.model.equals("")
					|| GameMIDlet.self.model.equals("")
					|| GameMIDlet.self.model.equals("")
					|| GameMIDlet.self.model.equals("")
					|| GameMIDlet.self.model.equals("")){
				keyState = KEY_SOFT_RIGHT;
			}else{
				keyState = KEY_SOFT_LEFT;
			}
		}else {
			keyState = 0;
		}
		
		return keyState;
	}
}
