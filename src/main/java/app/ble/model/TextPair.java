/*
 * Public holder for two strings, first and second, both null until set.
 */
package app.ble.model;

public class TextPair {

    public String first = null;
    public String second = null;

    public void setFirst(String first) { this.first = first; }

    public void setSecond(String second) { this.second = second; }

}
