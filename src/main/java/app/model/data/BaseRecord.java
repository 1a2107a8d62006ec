/*
 * Holds only a code string shared by the record types that extend it.
 */
package app.model.data;

public class BaseRecord {
    public String code;
}
