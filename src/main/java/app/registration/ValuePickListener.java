/*
 * Callback that reports a picked value only by its integer position.
 */
package app.registration;

public interface ValuePickListener {
    void onPicked(int position);
}
