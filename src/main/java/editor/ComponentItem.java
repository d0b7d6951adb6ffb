package editor;

/**
 * One component offered by the component picker; the picker hands it to its caller as is.
 */
public final class ComponentItem {
}
