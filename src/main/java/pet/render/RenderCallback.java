package pet.render;

/**
 * Receives the result of one render request.
 */
public interface RenderCallback {
    /** The rendered image's path, or null when rendering failed. */
    void onResult(String result);
}
