import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSprite extends Entity{
	private Image sheet;
	
	public static byte STATE_NONE = 0x00;
	public static byte STATE_SHOWN = 0x01;
	
	public byte frameIndex;
	public short animSpeed;
	public short layer;
	
	private byte width = 64, height = 16;
	
	public FrameSprite(Image img){
		super();
		sheet = img;
	}
	
	public final Rect getBounds(){
		return new Rect(x - width / 4, y - height, width / 2, height);
	}
	
	public final void draw(Graphics g){
		
		
		if(GameMIDlet.self.cutImg && sheet != null){
			Image cut = Image.createImage(sheet, frameIndex * (width / 2), 0, (width / 2), height, 0);
			if(visible == true) {
				g.drawImage(cut, x, y, Graphics.BOTTOM | Graphics.HCENTER);
			}
		} else {
			if(visible == true && sheet != null) {
				g.drawRegion(sheet, frameIndex * (width / 2), 0, (width / 2), height,
						0, x, y, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
	}
}
