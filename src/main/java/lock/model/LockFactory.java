/*
 * Each create call returns a new, fieldless factory. Only appId is touched, so a null appId throws
 * NullPointerException.
 */
package lock.model;

public class LockFactory {

    public static LockFactory create(int clientType, int appCode, String appId, long appSec) {

        LockFactory lockFactory = new LockFactory();

        // result unused; only dereferences appId
        appId.length();

        return lockFactory;
    }

}
