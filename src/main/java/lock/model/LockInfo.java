/*
 * Groups a lock data record with two plain int fields, status and count.
 */
package lock.model;

import com.ttlock.bl.sdk.entity.LockData;

public class LockInfo {


    public LockData lockData;
    public int status;

    public int count;


}
