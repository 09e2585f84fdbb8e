import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Plays one action of an Animation, or a horizontal strip of w x h frames. A strip with w or h 0
 * has one frame, the whole image; a null strip draws nothing.
 */
public class AnimationPlayer {
	/** null for a strip player. */
	public Animation animation;
	/** Frames of the current action, at least 1. */
	public int frameCount = 1;

	private Image strip;
	private int w, h;
	private int action, frame;

	public AnimationPlayer(Animation animation) {
		this.animation = animation;
		setAction(0);
	}

	public AnimationPlayer(Image strip, int w, int h) {
		this.strip = strip;
		this.w = w;
		this.h = h;
		setAction(0);
	}

	public void setAction(int action) {
		this.action = action;
		frame = 0;
		int n = 1;
		if (animation != null) {
			n = animation.getFrameCount(action);
		} else if (strip != null && w > 0 && h > 0) {
			n = strip.getWidth() / w;
		}
		// Never below 1, so a missing or empty action still counts as one frame.
		frameCount = n < 1 ? 1 : n;
	}

	public void setFrame(int frame) {
		// Not range-checked. An out-of-range frame draws nothing: Animation.draw returns -1, and
		// the strip bounds test skips it.
		this.frame = frame;
	}

	public void draw(Graphics g, int x, int y) {
		if (animation != null) {
			animation.draw(g, action, frame, x, y);
		} else if (strip != null) {
			if (w <= 0 || h <= 0) {
				// With w or h 0 the whole image is one frame, bottom-centred like strip frames.
				g.drawImage(strip, x, y, Graphics.BOTTOM | Graphics.HCENTER);
			} else if (frame >= 0 && (frame + 1) * w <= strip.getWidth() && h <= strip.getHeight()) {
				g.drawRegion(strip, frame * w, 0, w, h, Sprite.TRANS_NONE, x, y, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
	}
}
