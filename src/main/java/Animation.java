import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An animation library ("spLib") read from an .ani file: image names and actions, each action a
 * list of frames, each frame a list of clip pieces placed relative to the anchor.
 *
 * .ani (big-endian): u1 imageCount, imageCount x UTF name; u1 actionCount, per action u1
 * frameCount, per frame u1 pieceCount, per piece s1 image, s2 srcX, srcY, w, h, s2 dx, dy
 * (dx, dy = the piece's top-left relative to the anchor).
 */
public class Animation {
	/** The .ani path; cache key of SpLibRegistry. */
	public String fileName;
	/** Bare image names, resolved against the directory given to loadImages. */
	public String[] imageNames;
	/** Mirrored left to right: dx becomes -(dx + w). */
	public boolean mirrored;

	private Image[] images;
	/** [action][frame] = pieces, 7 shorts each: image, srcX, srcY, w, h, dx, dy. */
	private short[][][] actions = new short[0][][];
	/** [action][frame][piece], set by cutImages. */
	private Image[][][] cut;

	public Animation() {
	}

	/** Reads the .ani file; loads no images. */
	public void load(String aniPath) {
		fileName = aniPath;
		InputStream in = getClass().getResourceAsStream(aniPath);
		if (in == null) {
			System.out.println("Animation: " + aniPath + " not found");
			return;
		}
		DataInputStream dis = new DataInputStream(in);
		try {
			String[] names = new String[dis.readUnsignedByte()];
			for (int i = 0; i < names.length; i++) {
				names[i] = dis.readUTF();
			}
			// imageNames is set before the actions are read, so a truncated file leaves new names
			// with the previous actions (empty by default).
			imageNames = names;
			short[][][] acts = new short[dis.readUnsignedByte()][][];
			for (int a = 0; a < acts.length; a++) {
				acts[a] = new short[dis.readUnsignedByte()][];
				for (int f = 0; f < acts[a].length; f++) {
					// Seven shorts per piece. The image index is read as a signed byte; a negative
					// index finds no image and draws nothing.
					short[] p = new short[dis.readUnsignedByte() * 7];
					for (int i = 0; i < p.length; i += 7) {
						p[i] = dis.readByte();
						for (int j = 1; j < 7; j++) {
							p[i + j] = dis.readShort();
						}
					}
					acts[a][f] = p;
				}
			}
			actions = acts;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Closed whether or not reading failed.
		try {
			dis.close();
		} catch (IOException e) {
		}
	}

	public void loadImages(String dir) {
		if (imageNames == null) {
			return;
		}
		// A slash is appended so that "dir" and "dir/" both work.
		if (!dir.endsWith("/")) {
			dir = dir + "/";
		}
		images = new Image[imageNames.length];
		for (int i = 0; i < imageNames.length; i++) {
			images[i] = GraphicsUtil.loadImage(dir + imageNames[i]);
		}
	}

	/** Cuts every piece into its own image (mirrored if set); pieces of missing images stay null. */
	public void cutImages() {
		// Run after loadImages and after setting mirrored. The mirror is baked in, and once cut
		// exists draw uses only cut images, so cutting before loading draws nothing.
		cut = new Image[actions.length][][];
		for (int a = 0; a < actions.length; a++) {
			cut[a] = new Image[actions[a].length][];
			for (int f = 0; f < actions[a].length; f++) {
				short[] p = actions[a][f];
				cut[a][f] = new Image[p.length / 7];
				for (int i = 0; i < p.length; i += 7) {
					Image img = image(p[i]);
					if (img != null) {
						cut[a][f][i / 7] = Image.createImage(img, p[i + 1], p[i + 2], p[i + 3], p[i + 4],
								mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
					}
				}
			}
		}
	}

	public int getActionCount() {
		return actions.length;
	}

	public int getFrameCount(int action) {
		return action >= 0 && action < actions.length ? actions[action].length : 0;
	}

	/**
	 * Draws a frame anchored at (x, y). Returns the next frame, or -1 after the last frame or when
	 * out of range.
	 */
	public int draw(Graphics g, int action, int frame, int x, int y) {
		if (frame < 0 || frame >= getFrameCount(action)) {
			return -1;
		}
		short[] p = actions[action][frame];
		for (int i = 0; i < p.length; i += 7) {
			int w = p[i + 3];
			// Mirroring reflects the piece about the anchor: dx 4, w 10 gives left -14, so the
			// piece spans -14 to -4.
			int px = x + (mirrored ? -(p[i + 5] + w) : p[i + 5]);
			int py = y + p[i + 6];
			if (cut != null) {
				Image c = cut[action][frame][i / 7];
				if (c != null) {
					g.drawImage(c, px, py, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				Image img = image(p[i]);
				if (img != null) {
					g.drawRegion(img, p[i + 1], p[i + 2], w, p[i + 4],
							mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, px, py, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		// A caller can draw until -1 to play the action once.
		return frame + 1 < actions[action].length ? frame + 1 : -1;
	}

	/**
	 * {left, top, width, height} of the frame's pieces anchored at (x, y), or null out of range.
	 * transform Sprite.TRANS_MIRROR flips the box (on top of mirrored).
	 */
	public short[] getFrameRect(int action, int frame, int x, int y, int transform) {
		if (frame < 0 || frame >= getFrameCount(action)) {
			return null;
		}
		// A TRANS_MIRROR request on a mirrored animation cancels out to no flip.
		boolean flip = mirrored != (transform == Sprite.TRANS_MIRROR);
		short[] p = actions[action][frame];
		if (p.length == 0) {
			// A frame without pieces gives a zero-size box at the anchor.
			return new short[] { (short) x, (short) y, 0, 0 };
		}
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
		int right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
		for (int i = 0; i < p.length; i += 7) {
			int l = flip ? -(p[i + 5] + p[i + 3]) : p[i + 5];
			left = Math.min(left, l);
			top = Math.min(top, p[i + 6]);
			right = Math.max(right, l + p[i + 3]);
			bottom = Math.max(bottom, p[i + 6] + p[i + 4]);
		}
		// Results are cut to short, so coordinates beyond the short range wrap.
		return new short[] { (short) (x + left), (short) (y + top), (short) (right - left), (short) (bottom - top) };
	}

	private Image image(int index) {
		return images != null && index >= 0 && index < images.length ? images[index] : null;
	}
}
