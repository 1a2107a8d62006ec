/*
 * Orders contacts with "#" sections after all lettered ones, lettered sections by
 * String.compareTo, and ties by the names' PinyinConverter.toLatin forms compared ignoring case.
 */
package core.base.utils.pinyin;

import java.util.Comparator;

/**
 * Sorts by letter, "#" last, then by name.
 */
public class ContactComparator implements Comparator<ContactItem> {
    @Override
    public int compare(ContactItem a, ContactItem b) {
        boolean aOther = "#".equals(a.letter);
        boolean bOther = "#".equals(b.letter);
        if (aOther != bOther) {
            return aOther ? 1 : -1;
        }
        int c = a.letter.compareTo(b.letter);
        if (c != 0) {
            return c;
        }
        return PinyinConverter.toLatin(a.name).compareToIgnoreCase(PinyinConverter.toLatin(b.name));
    }
}
