import javax.microedition.lcdui.Graphics;

/**
 * An Actor whose body is an Animation. Sequence played: action * 4 + facing if the animation has
 * it, else action, else 0.
 */
public class AnimatedFighter extends Actor {
	private Animation animation;

	public AnimatedFighter() {
	}

	public void setAnimation(Animation animation) {
		this.animation = animation;
		action = 0;
		frame = 0;
	}

	public int getAction() {
		return action;
	}

	public int getFrameIndex() {
		return frame;
	}

	/** Frames of the sequence (action, current facing) resolves to. */
	public int getFrameCount(int action) {
		return animation == null ? 0 : animation.getFrameCount(sequence(action));
	}

	public void advanceFrame() {
		int n = getFrameCount(action);
		// Wraps within the sequence for the current facing, whose length may differ per facing.
		frame = n > 0 ? (frame + 1) % n : 0;
	}

	public void draw(Graphics g) {
		if (visible && animation != null) {
			animation.draw(g, sequence(action), frame, x, y);
		}
	}

	private int sequence(int action) {
		int n = animation.getActionCount();
		// Four facings per action: action 2 with facing 1 gives sequence 9. If that sequence is
		// missing, the bare action index is tried, then 0.
		int s = action * 4 + facing;
		if (facing >= 0 && s < n) {
			return s;
		}
		return action < n ? action : 0;
	}
}
