/*
 * Manages one on-screen touch button at a time, and does nothing unless GameState.useTouchScreen
 * is set. setActiveButton replaces the hit areas with a single rectangle in the bottom-right
 * corner and records which button is active. drawButtons draws the image for that button, and
 * findArea maps a touch point back to the area it falls in. All state is static.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TouchButtons {

    private static Vector touchAreas;
    private static byte activeButton;
    private static Image cmcdImage;
    private static Image returnImage;
    private static Image closeImage;

    public static void setActiveButton(int buttonName) {
        if (!GameState.useTouchScreen) {
            return;
        }

        // Each accepted value clears the old areas first; any value other than 0 to 3 leaves both
        // the areas and activeButton unchanged.
        if (buttonName == 0) {
            clearAreas();
            activeButton = 0;
            return;
        }
        if (buttonName == 1) {
            clearAreas();
            TouchArea touchArea = new TouchArea();
            touchArea.type = 1;
            // On a 240x320 screen this is Rect(204, 294, 36, 26). Buttons 2 and 3 use a 26x26
            // square, giving area types 3 and 2 respectively.
            touchArea.bounds = new Rect(GameState.screenWidth - 36, GameState.screenHeight - 26, 36, 26);
            addArea(touchArea);
            activeButton = 1;
            return;
        }
        if (buttonName == 2) {
            clearAreas();
            TouchArea touchArea = new TouchArea();
            touchArea.type = 3;
            touchArea.bounds = new Rect(GameState.screenWidth - 26, GameState.screenHeight - 26, 26, 26);
            addArea(touchArea);
            activeButton = 2;
            return;
        }
        if (buttonName == 3) {
            clearAreas();
            TouchArea touchArea = new TouchArea();
            touchArea.type = 2;
            touchArea.bounds = new Rect(GameState.screenWidth - 26, GameState.screenHeight - 26, 26, 26);
            addArea(touchArea);
            activeButton = 3;
        }
    }

    public static void drawButtons(Graphics g) {
        if (!GameState.useTouchScreen) {
            return;
        }
        if (activeButton == 1) {
            // The first call after activation only loads the image and draws nothing; the button
            // appears from the next call.
            if (cmcdImage != null) {
                g.drawImage(cmcdImage, GameState.screenWidth, GameState.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
            } else {
                cmcdImage = GraphicsUtil.loadImage("/sys/cmcd.ps");
            }
            return;
        }
        if (activeButton == 3) {
            if (returnImage != null) {
                // Buttons 2 and 3 are anchored one pixel in from the corner, while button 1 sits
                // exactly at the screen edge.
                g.drawImage(returnImage, GameState.screenWidth - 1, GameState.screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
            } else {
                returnImage = GraphicsUtil.loadImage("/sys/return.ps");
            }
            return;
        }
        if (activeButton == 2) {
            if (closeImage != null) {
                g.drawImage(closeImage, GameState.screenWidth - 1, GameState.screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
            } else {
                closeImage = GraphicsUtil.loadImage("/sys/close.ps");
            }
            return;
        }
        // With no active button the cached images are released, so they are loaded again the next
        // time a button is shown.
        cmcdImage = null;
        returnImage = null;
        closeImage = null;
    }

    private static void addArea(TouchArea e) {
        if (!GameState.useTouchScreen) {
            return;
        }
        if (touchAreas == null) {
            touchAreas = new Vector(1, 1);
        }
        touchAreas.addElement(e);
    }

    /**
     * The point is tested as a zero-size rectangle, and the loop keeps going after a hit, so the
     * last matching area in the vector is returned.
     */
    public static TouchArea findArea(int x, int y) {
        if (!GameState.useTouchScreen) {
            return null;
        }
        TouchArea me = null;
        for (int i = 0; touchAreas != null && i < touchAreas.size(); i++) {
            Rect r = ((TouchArea) touchAreas.elementAt(i)).bounds;
            if (GraphicsUtil.intersects(r, new Rect(x, y, 0, 0))) {
                me = (TouchArea) touchAreas.elementAt(i);
            }
        }
        return me;
    }

    /**
     * The whole vector is dropped, and addArea creates a new one with capacity 1 that grows by 1.
     */
    private static void clearAreas() {
        if (!GameState.useTouchScreen) {
            return;
        }
        touchAreas = null;
    }
}
