/*
 * A record with a code plus photo, note and owner strings.
 */
package app.model.data;

public class DetailRecord extends BaseRecord {
    public String photo;
    public String note;
    public String owner;
}
