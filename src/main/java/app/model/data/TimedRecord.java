/*
 * Timed entry whose compareTo reverses time order, so larger times sort first; both times must be
 * non-null and obj must be a TimedRecord.
 */
package app.model.data;

public class TimedRecord implements Comparable {
    public Integer index;
    public Integer count;
    public int type;
    public String name;
    public String content;
    public Long time;
    public Long deadline;

    // 按时间倒序
    @Override
    public int compareTo(Object obj) {
        // E.g. times 100 and 200 put 200 first.
        return Long.compare(((TimedRecord)obj).time, this.time);
    }
}
