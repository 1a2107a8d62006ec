/*
 * Paints section headers and dividers into gaps it reserves above RecyclerView items, and pins the
 * current section's header over the list. Each choice starts from the provider's name for a
 * position. sectionStart finds the first position with the same name, and isHeaderRow treats the
 * first spanCount positions of a named run as its header row. getItemOffsets sizes the gap from
 * that, and onDraw fills it. Counting positions as rows matches the screen only when each section
 * begins a new row, as GridSpanLookup arranges for a grid.
 */
package core.base.widget.decoration;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import core.base.widget.decoration.section.SectionNameProvider;

/**
 * Draws a header with the section name above the first row of each section, a divider above the
 * other rows, and keeps the current section's header pinned at the top.
 */
public class RecyclerDecoration extends RecyclerView.ItemDecoration {
    /**
     * Asked for names several times per child on every draw. A null name marks positions without a
     * header, and TextUtils.equals makes consecutive nulls one run too.
     */
    public final SectionNameProvider provider;
    /**
     * Drawn instead of the divider colour when not null.
     */
    public final Drawable divider;

    /**
     * Colours and text size are plain fields copied into the paints at the start of every onDraw,
     * so setting them takes effect on the next draw. Heights are pixels, used both for the
     * reserved gap and for drawing.
     */
    public int headerColor;
    public Paint headerPaint = new Paint();
    public int headerHeight = 60;
    public int dividerColor;
    public Paint dividerPaint = new Paint();
    public int dividerHeight = 1;
    public int textColor = Color.BLACK;
    public Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public float textSize = 36;
    public int textPadding = 20;

    public RecyclerDecoration(SectionNameProvider provider, Drawable divider) {
        this.provider = provider;
        this.divider = divider;
    }

    /**
     * Position where the section of this position starts. Only valid positions are asked for.
     */
    public int sectionStart(int position) {
        // Walks back one position at a time, so the cost grows with the section's length and is
        // paid per child per draw. For names A,A,B,B,B, sectionStart(4) steps to 3 and then 2, and
        // stops because position 1 is A, giving 2.
        String name = provider.getSectionName(position);
        while (position > 0 && TextUtils.equals(name, provider.getSectionName(position - 1))) {
            position--;
        }
        return position;
    }

    public int spanCount(RecyclerView parent) {
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        // Any other layout manager counts as one column, so only a section's first item forms its
        // header row.
        return lm instanceof GridLayoutManager ? ((GridLayoutManager) lm).getSpanCount() : 1;
    }

    /**
     * True when the row of this position is the first row of a named section.
     */
    public boolean isHeaderRow(int position, int spanCount) {
        // With three columns and a section starting at 4, positions 4, 5 and 6 are the header row
        // and 7 is not. A null-named run never has a header row.
        return provider.getSectionName(position) != null && position - sectionStart(position) < spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // A view being removed can report no adapter position, and it gets no offset.
        int position = parent.getChildAdapterPosition(view);
        if (position < 0) {
            return;
        }
        // Every cell of the header row gets the header's height, so the row stays level. onDraw
        // paints into exactly this gap.
        outRect.top = isHeaderRow(position, spanCount(parent)) ? headerHeight : dividerHeight;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // the colour and size fields win over what the paints were given
        headerPaint.setColor(headerColor);
        dividerPaint.setColor(dividerColor);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        // Headers span the padded width of the list, while dividers span only their own child, so
        // each grid cell gets its own divider.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int spanCount = spanCount(parent);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position < 0) {
                continue;
            }
            int top = child.getTop();
            if (!isHeaderRow(position, spanCount)) {
                if (divider != null) {
                    // The one shared Drawable is given new bounds for each child before it draws.
                    divider.setBounds(child.getLeft(), top - dividerHeight, child.getRight(), top);
                    divider.draw(c);
                } else {
                    c.drawRect(child.getLeft(), top - dividerHeight, child.getRight(), top, dividerPaint);
                }
            } else if (position == sectionStart(position)) {
                drawHeader(c, provider.getSectionName(position), left, right, top);
            }
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildCount() == 0) {
            return;
        }
        // The first attached child is taken as the top of the list, and its section names the
        // pinned header.
        View first = parent.getChildAt(0);
        int position = parent.getChildAdapterPosition(first);
        if (position < 0 || provider.getSectionName(position) == null) {
            return;
        }
        String name = provider.getSectionName(position);
        // The pinned header normally covers the top headerHeight pixels of the view, measured from
        // its top edge, not from its top padding.
        int bottom = headerHeight;
        // the next section's header pushes the pinned one up
        int next = position + spanCount(parent);
        RecyclerView.Adapter adapter = parent.getAdapter();
        // next is the position one row below the first child. If next belongs to another section,
        // the first child sits in its section's last row, and the header follows that row's bottom
        // upward. With headerHeight 60 and the first child's bottom at 40, the header is drawn
        // from -20 to 40. With no adapter, or no item that far down, the header keeps its full
        // height.
        if (adapter != null && next < adapter.getItemCount() && !TextUtils.equals(name, provider.getSectionName(next))) {
            bottom = Math.min(bottom, first.getBottom());
        }
        drawHeader(c, name, parent.getPaddingLeft(), parent.getWidth() - parent.getPaddingRight(), bottom);
    }

    /**
     * bottom is the header's lower edge, and the baseline is placed so the text's vertical middle
     * meets the header's middle. With bottom 60, headerHeight 60, ascent -28 and descent 8, the
     * baseline is 30 + 10 = 40. Callers in this class pass only non-null names.
     */
    public void drawHeader(Canvas c, String name, int left, int right, int bottom) {
        c.drawRect(left, bottom - headerHeight, right, bottom, headerPaint);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float baseline = bottom - headerHeight / 2f - (fm.ascent + fm.descent) / 2;
        c.drawText(name, left + textPadding, baseline, textPaint);
    }
}
