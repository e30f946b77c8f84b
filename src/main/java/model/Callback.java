/*
 * A single no-argument method, onDone, for signalling that work has finished.
 */
package model;

public interface Callback {

    void onDone();

}
