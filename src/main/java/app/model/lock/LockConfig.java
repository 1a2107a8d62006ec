/*
 * Plain holder for a lock command setup. The constructor copies its values into public fields and
 * turns the finished task array into a HashSet. That step throws on a null array, and because
 * LockTask keeps default equality, the set merges only repeated instances.
 */
package app.model.lock;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class LockConfig {
    public int protocol;
    public int index;
    public int count;
    public String[] codes;
    public Class target;
    public int flags;
    public Set<LockTask> records;

    public LockConfig(int protocol, int index, int count, String[] codes, Class cls, Class target, boolean append, LockTask[] remain, LockTask[] finished, int flags) {
        this.protocol = protocol;
        this.index = index;
        this.count = count;
        this.codes = codes;
        this.target = target;
        this.records = new HashSet<>(Arrays.asList(finished));
        this.flags = flags;
    }
}
