package core.base.utils.pinyin;

import android.icu.text.Transliterator;

import java.util.Locale;

/**
 * Turns a name into its first letter (A-Z, or "#" for anything else). Chinese characters are
 * read through their pinyin.
 */
public class PinyinConverter {
    public static Transliterator latin;

    /**
     * Pinyin (without tones) or plain Latin letters of the text, lower case.
     */
    public static synchronized String toLatin(String text) {
        if (text == null) {
            return "";
        }
        if (latin == null) {
            latin = Transliterator.getInstance("Han-Latin; Latin-ASCII");
        }
        return latin.transliterate(text).toLowerCase(Locale.ENGLISH);
    }

    public String convert(String name) {
        String text = toLatin(name).trim();
        char c = text.isEmpty() ? '#' : Character.toUpperCase(text.charAt(0));
        return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
    }
}
