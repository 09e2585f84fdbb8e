/*
 * Keeps one static, growing list of rectangles shared by all callers, used to test a rectangle for
 * overlap and to draw every stored rectangle as a red outline.
 */
import javax.microedition.lcdui.Graphics;

public final class RectList {

    private static Rect[] items;
    private static short count;

    public RectList() {
    }

    /**
     * The array is created with 10 slots and grows by 10 when full: the 11th add copies 10 items
     * into a 20-slot array.
     */
    public static void add(Rect rect) {
        if (items == null) {
            items = new Rect[10];
        } else if (count > items.length - 1) {
            Rect[] tmp = new Rect[items.length + 10];
            System.arraycopy(items, 0, tmp, 0, items.length);
            items = null;
            items = tmp;
        }
        items[count] = rect;
        count++;
    }

    public static void clear() {
        items = null;
        count = 0;
    }

    /**
     * Returns true as soon as any of the first count items intersects rect according to
     * GraphicsUtil.intersects.
     */
    public static boolean contains(Rect rect) {
        if (rect == null) {
            return false;
        }
        for (int i = 0; items != null && i < items.length && i < count; i++) {
            if (GraphicsUtil.intersects(rect, items[i])) {
                return true;
            }
        }
        return false;
    }

    public static void drawAll(Graphics g) {
        for (int i = 0; items != null && i < items.length && i < count; i++) {
            g.setColor(0xff0000);
            g.drawRect(items[i].x, items[i].y, items[i].width, items[i].height);
        }
    }
}
