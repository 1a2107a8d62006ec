/*
 * Public status holder: a message that is null by default, an int code, and their setters.
 */
package app.ble.model;

public class StatusRecord {

    public String message = null;
    public int code;

    public void setMessage(String message) { this.message = message; }

    public void setCode(int code) { this.code = code; }

}
