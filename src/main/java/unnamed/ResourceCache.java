/*
 * The game's cache of images and animations keyed by resource path (GameScreen.imageCache):
 * clear drops them all, so later loads read the resources again.
 */
package unnamed;

public class ResourceCache {

    public static void clear() {
        GameScreen.imageCache.clear();
        ImageUtil.clearCache();
    }
}
