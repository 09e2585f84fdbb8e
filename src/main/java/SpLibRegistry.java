/**
 * Caches Animation objects by file name so that each name is loaded only once. getSpLib searches
 * spLibs in order and returns the first one whose fileName equals spName. On a reused entry
 * spLibPath is ignored. On a miss, getSpLib builds a new Animation, loads its data and images,
 * cuts the images when cutSpLibImg is set, and appends it by copying the array into one a single
 * slot longer.
 */
public final class SpLibRegistry {
    public static Animation[] spLibs;

    public SpLibRegistry() {
    }

    public static Animation getSpLib(String spName, String spLibPath) {
        int i = 0;
        boolean found = false;
        Animation spLib = null;
        for (; spLibs != null && i < spLibs.length; i++) {
            if (spLibs[i].fileName.equals(spName)) {
                if (GameMIDlet.self.debug) {
                    System.out.println("重用旧的spLib:" + spName);
                }
                found = true;
                spLib = spLibs[i];
                break;
            }
        }

        if (found == false) {
            if (GameMIDlet.self.debug) {
                System.out.println("生成新的spLib:" + spName);
            }
            spLib = new Animation();
            spLib.load(spName);
            spLib.loadImages(spLibPath);
            if (GameMIDlet.self.cutSpLibImg) {
                spLib.cutImages();
            }
            if (spLibs == null) {
                spLibs = new Animation[1];
            } else {
                Animation[] tmp = new Animation[spLibs.length + 1];
                System.arraycopy(spLibs, 0, tmp, 0, spLibs.length);
                spLibs = tmp;
            }
            spLibs[spLibs.length - 1] = spLib;
        }
        return spLib;
    }
}
