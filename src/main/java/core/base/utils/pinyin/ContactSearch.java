/*
 * Returns, in input order, the contacts whose lowercased name or raw number contains the trimmed,
 * lowercased query, or whose pinyin without spaces contains the query without spaces. A blank
 * query matches every item.
 */
package core.base.utils.pinyin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Filters contacts by name, number or pinyin.
 */
public class ContactSearch {
    public static List<ContactItem> search(String text, List<ContactItem> items) {
        String key = text.trim().toLowerCase(Locale.ENGLISH);
        ArrayList<ContactItem> result = new ArrayList<>();
        for (ContactItem item : items) {
            String name = item.name == null ? "" : item.name.toLowerCase(Locale.ENGLISH);
            if (name.contains(key) || (item.number != null && item.number.contains(key))
                    || PinyinConverter.toLatin(item.name).replace(" ", "").contains(key.replace(" ", ""))) {
                result.add(item);
            }
        }
        return result;
    }
}
