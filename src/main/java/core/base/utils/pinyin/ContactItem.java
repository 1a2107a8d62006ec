package core.base.utils.pinyin;

/**
 * One row of the country list or the address book; letter is its section letter.
 */
public class ContactItem {
    public String name;
    public String number;
    public String letter;

    public ContactItem(String name, String number, String letter) {
        this.name = name;
        this.number = number;
        this.letter = letter;
    }
}
