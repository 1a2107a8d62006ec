/*
 * Holds one operation record with its type, ids, passwords, dates, battery level and key id, and
 * renders every field as text for logging.
 */
package log;

public class LogOperate {

    public int recordType;
    public int recordId;
    public int uid;
    public String password;
    public String newPassword;
    public long operateDate;
    public long deleteDate;
    public int electricQuantity;
    public int keyId;

    @Override
    public String toString() {

        // String fields are wrapped in single quotes, so a null password prints as 'null'.
        return "LogOperate{" +
                "recordType=" + recordType +
                ", recordId=" + recordId +
                ", uid=" + uid +
                ", password='" + password + '\'' +
                ", newPassword='" + newPassword + '\'' +
                ", operateDate=" + operateDate +
                ", deleteDate=" + deleteDate +
                ", electricQuantity=" + electricQuantity +
                ", keyId=" + keyId +
                '}';
    }
}
