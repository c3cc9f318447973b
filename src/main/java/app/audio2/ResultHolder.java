/*
 * A task reads getResult once and passes the value on to a receiver.
 */
package app.audio2;

/** Holds a result to hand on. */
public interface ResultHolder {
    Object getResult();
}
