/*
 * Input filter that keeps an insertion only when it parses as an integer from 1 to 5; the
 * constructor argument is ignored.
 */
package app.dialog;

import android.text.InputFilter;
import android.text.Spanned;

// 只接受 1 到 5 的数字
public class NumberRangeFilter implements InputFilter {

    public NumberRangeFilter(app.dialog.PasswordDialog passwordDialog) {

    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        String text = source.toString();
        try {
            // E.g. "3" is kept, while "7", "a" or a pasted "12" are dropped; a deletion has empty
            // source, fails parsing and returns empty, so deleting still works.
            if (Integer.parseInt(text) <= 5 && Integer.parseInt(text) > 0)
                return source;
        }
        catch (Exception ignore) {}

        return "";
    }
}
