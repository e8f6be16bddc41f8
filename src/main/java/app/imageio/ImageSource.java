/*
 * Lists the three places an image can be loaded from: network, disc cache or memory cache.
 */
package app.imageio;

public enum ImageSource {
    NETWORK,
    DISC_CACHE,
    MEMORY_CACHE
}
