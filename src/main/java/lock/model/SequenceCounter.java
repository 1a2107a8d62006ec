/*
 * Wraps a single public int count, starting at zero, which callers can share and change.
 */
package lock.model;

public class SequenceCounter {

    public int count;
}
