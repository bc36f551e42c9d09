/*
 * Draws dividers between RecyclerView items only where an item's view holder opts in through
 * DividerFilter, and adds spacing at the start and end of the list. The constructor takes the
 * divider drawable from the theme's listDivider attribute and one padding dimension for both gaps.
 * getItemOffsets reserves room for the divider and its padding, and onDraw paints the divider into
 * that room. Both passes ask isDividerVisible, so the space and the drawing stay in step. The
 * orientation decides whether the space goes above and below each item or to its left and right.
 */
package com.mivorio.dev459376.app653025;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private boolean hasHeader;
    private boolean defaultDivider;
    private int orientation;
    private int edgeSpacing;
    private int dividerPadding;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Only one attribute is requested, so the drawable sits at index 0 of the typed array.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.listDivider });
        divider = a.getDrawable(0);
        a.recycle();

        // Only the two LinearLayoutManager orientations are accepted; any other value throws
        // before any field is set.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }

        this.orientation = orientation;

        // Position 0 is treated as a header, so the leading edge spacing goes to position 1
        // instead.
        this.hasHeader = true;

        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeSpacing = dividerPadding;
    }

    /**
     * Holders that implement DividerFilter decide for their own item; every other holder gets the
     * defaultDivider value.
     */
    private boolean isDividerVisible(View child, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
        if (holder instanceof DividerFilter)
            return ((DividerFilter) holder).isEnabled();

        return defaultDivider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int count = parent.getAdapter().getItemCount();

        int paddingTop = 0;
        int paddingBottom = 0;

        // Leading spacing goes to the first item after the header, and trailing spacing to the
        // last item. With 5 items, position 1 gets the top spacing and position 4 the bottom. With
        // only 2 items, position 1 is both first and last, but the else-if gives it the top
        // spacing only.
        if (position == (hasHeader ? 1 : 0)) {
            paddingTop = edgeSpacing;
        } else if (position == count - 1) {
            paddingBottom = edgeSpacing;
        }

        // Position 0 never gets a divider, so its offset holds only edge spacing.
        if (position > 0) {
            if (isDividerVisible(view, parent)) {
                paddingTop += dividerPadding;

                if (orientation == LinearLayoutManager.VERTICAL) {
                    outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                    // The second set decides the offset: the divider's height plus the leading
                    // padding. For example, with a 1px divider and 16px for both dimensions,
                    // position 1 gets 1 + 16 + 16 = 33px above it.
                    outRect.set(0, divider.getIntrinsicHeight() + paddingTop, 0, paddingBottom);
                } else {
                    outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                    // In horizontal lists, the leading and trailing amounts become the left and
                    // right offsets.
                    outRect.set(divider.getIntrinsicWidth() + paddingTop, 0, paddingBottom, 0);
                }
                return;
            }
        }

        // Without a divider, only the edge spacing from above is applied.
        if (orientation == LinearLayoutManager.VERTICAL)
            outRect.set(0, paddingTop, 0, paddingBottom);
        else
            outRect.set(paddingTop, 0, paddingBottom, 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            int size = divider.getIntrinsicHeight();

            // Starting at index 1 means the first attached child never has a divider drawn above
            // it.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);

                if (isDividerVisible(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                            .getLayoutParams();
                    // The divider sits right against the child's top edge, minus its margin. The
                    // rounded translation makes it follow items while they animate. The padding
                    // reserved in getItemOffsets stays above the divider.
                    final int top = (int) (child.getTranslationY() + 0.5f)
                            + child.getTop() - params.topMargin - size;
                    final int bottom = top + size;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            int size = divider.getIntrinsicWidth();

            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);

                if (isDividerVisible(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                            .getLayoutParams();
                    // Same placement as the vertical case, using the left edge, margin and X
                    // translation.
                    final int left = (int) (child.getTranslationX() + 0.5f)
                            + child.getLeft() - params.leftMargin - size;
                    final int right = left + size;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * Implemented by view holders; returning true both reserves the space and draws the divider
     * for that item.
     */
    public interface DividerFilter {
        boolean isEnabled();
    }
}
