/*
 * Task built from a start index, a command type and a response class.
 */
package app.model.lock;

public class LockTask {
    public LockTask(int fromIndex, int cmdType, Class responseClass) {}
}
