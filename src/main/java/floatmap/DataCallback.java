/*
 * Receives the untyped result of Cell.fetchData; receivers cast it themselves.
 */
package floatmap;

public interface DataCallback {
    void onResult(Object data);
}
