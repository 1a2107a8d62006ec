/*
 * Reminder with title and time; memo starts empty rather than null.
 */
package app.model.data;

public class ReminderRecord {
    public String title;
    public Long time;
    public String memo = "";
}
