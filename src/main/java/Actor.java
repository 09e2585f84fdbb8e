import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A party member or map character, on the map and in battle.
 * stats (25 ints): 0 level, 1 exp, 2 exp needed, 3/4 HP/max, 5/6 MP/max, 7/8 AP/max,
 * 9-12 STR DEX MAG INT, 13 speed, 14 crit (per mille), 15 skill points, 16-18 max HP/MP/AP bonus,
 * 19-22 STR/DEX/MAG/INT bonus, 23 speed bonus, 24 crit bonus. It is assigned from outside
 * (loadMemberStats), null until then.
 * buffs [7][2] {level/flag, turns}: 0 excited, 1 magic shield, 2 physical shield, 3 curse,
 * 4 poison, 5 silence, 6 scout.
 */
public class Actor extends Entity {
	public int[] stats;
	public byte[][] buffs;
	public byte roleId; // 1-based
	public String name;
	public byte side, roleType;
	public boolean standalone, hasSpecialItem;
	/** Leader's position history, rows {x, y, facing}; followers read row i * followGap. */
	public short[][] trail;
	public byte facing;
	/** Followers advance their walk frame every frameDelay frames (must be at least 1). */
	public int frameDelay = 1;
	public short originX, originY;

	// battle
	public String battleAniName;
	public AnimationPlayer actAnimPlayerRef;
	public byte actionType; // 0 attack, 1 skill, 2 item, 3 skip
	public byte[] targets; // < 10 role index, >= 10 enemy index + 10
	public byte selectedSkill, choosedItem;
	public byte[] skills; // 1-based skill ids
	public int lastHp, lastMp;
	public short height;

	protected int action, frame;
	private boolean active;
	private Image sheet;
	private int frameW, frameH;

	public Actor() {
		buffs = new byte[7][2];
	}

	/** Sheet of frameW x frameH cells: columns are walk frames, rows are directions. */
	public Actor(Image sheet, int frameW, int frameH) {
		this();
		this.sheet = sheet;
		this.frameW = frameW;
		this.frameH = frameH;
	}

	/** Marks a live map object; drawing does not depend on it. */
	public void setActive(boolean active) {
		this.active = active;
	}

	public void setAction(int action) {
		this.action = action;
		// A new action always restarts at its first frame.
		frame = 0;
	}

	/** Sets the direction. */
	public void setFacing(int facing) {
		this.facing = (byte) facing;
	}

	public void advanceFrame() {
		// Frame count is the number of whole cells across the sheet. With no sheet or a zero frame
		// width, the frame stays 0 instead of dividing by zero.
		int n = sheet != null && frameW > 0 ? sheet.getWidth() / frameW : 0;
		frame = n > 0 ? (frame + 1) % n : 0;
	}

	/** Called once when joining the party. */
	public void prepare() {
		frame = 0;
		visible = true;
	}

	public void createTrail() {
		// Dropping the old array makes refreshTrail size it for the party as it is now.
		trail = null;
		refreshTrail();
	}

	/** Makes the trail long enough for every follower and fills it with the current position. */
	public void refreshTrail() {
		// One leader row plus followGap rows per follower: 4 members with followGap 3 give 3 * 3 +
		// 1 = 10 rows. A missing party needs only row 0.
		int n = (GameState.party == null ? 0 : GameState.party.length - 1) * GameState.followGap + 1;
		// A trail that is already long enough is reused, never shrunk.
		if (trail == null || trail.length < n) {
			trail = new short[n][3];
		}
		for (int i = 0; i < trail.length; i++) {
			trail[i][0] = x;
			trail[i][1] = y;
			trail[i][2] = facing;
		}
	}

	/** Draws cell (frame, facing) with its bottom centre at (x, y). */
	public void draw(Graphics g) {
		if (!visible || sheet == null || frameW <= 0 || frameH <= 0) {
			return;
		}
		int cols = sheet.getWidth() / frameW;
		int rows = sheet.getHeight() / frameH;
		if (cols < 1 || rows < 1) {
			return;
		}
		// A facing outside the sheet's rows falls back to row 0.
		int row = facing >= 0 && facing < rows ? facing : 0;
		g.drawRegion(sheet, (frame % cols) * frameW, row * frameH, frameW, frameH, Sprite.TRANS_NONE,
				x, y, Graphics.BOTTOM | Graphics.HCENTER);
	}

	public int getAttack() {
		// Each getter adds base stat and bonus. stats must be assigned first, or these throw
		// NullPointerException.
		return stats[9] + stats[19];
	}

	public int getDefense() {
		return stats[10] + stats[20];
	}

	public int getMagicAttack() {
		return stats[11] + stats[21];
	}

	public int getMagicDefense() {
		return stats[12] + stats[22];
	}

	/** Per mille. */
	public int getCritRate() {
		return stats[14] + stats[24];
	}
}
