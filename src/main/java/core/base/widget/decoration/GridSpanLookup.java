package core.base.widget.decoration;

import android.text.TextUtils;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Lets the last item of a section fill the rest of its row, so that every section starts on a new
 * row under its own header.
 */
public class GridSpanLookup extends GridLayoutManager.SpanSizeLookup {
    public final RecyclerDecoration decoration;
    public final int spanCount;

    public GridSpanLookup(RecyclerDecoration decoration, int spanCount) {
        this.decoration = decoration;
        this.spanCount = spanCount;
    }

    @Override
    public int getSpanSize(int position) {
        String name = decoration.provider.getSectionName(position);
        String next = decoration.provider.getSectionName(position + 1);
        if (next != null && TextUtils.equals(name, next)) {
            return 1;
        }
        return spanCount - (position - decoration.sectionStart(position)) % spanCount;
    }
}
