/*
 * Gives each item of a grid offsets that share `spacing` evenly between spanCount columns, and
 * paints a vertical divider in the gap to the right of items outside the last column. The
 * constructor fixes all sizes once, and getItemOffsets and onDraw only read them, taking the
 * column as the adapter position modulo spanCount.
 */
package com.ap4.mm.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spacing for a grid of spanCount columns (spacing in px, on the outer edges too when includeEdge
 * is set), and a vertical line of lineWidth dp, in the theme's list divider, between columns.
 */
public class GridItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;
    private int lineWidth;
    private boolean includeEdge;
    private Drawable mDivider;

    public GridItemDecoration(int spanCount, int spacing, int lineWidth, boolean includeEdge, Context context) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        // lineWidth arrives in dp and is kept in px: at density 1.5, 1 dp rounds to 2 px.
        this.lineWidth = Math.round(lineWidth * context.getResources().getDisplayMetrics().density);
        this.includeEdge = includeEdge;
        // The drawable must be read before recycle() hands the TypedArray back; it can be null,
        // which onDraw checks.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        mDivider = a.getDrawable(0);
        a.recycle();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;

        if (includeEdge) {
            // Each column takes spacing/spanCount less on the left and more on the right than the
            // one before, so each gap sums to spacing: with 3 columns and 30 px, lefts are 30, 20,
            // 10 and rights 10, 20, 30, giving inner gaps of 10+20.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            if (position < spanCount) {
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        } else {
            // Without edges the split starts at zero: lefts 0, 10, 20 and rights 20, 10, 0 for 3
            // columns and 30 px, so the outer edges get nothing and only rows after the first get
            // top spacing.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            if (position >= spanCount) {
                outRect.top = spacing;
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) return;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The last column gets no line; the others get one lineWidth px wide, starting at the
            // child's right edge inside its right offset.
            if (parent.getChildAdapterPosition(child) % spanCount == spanCount - 1) continue;
            int left = child.getRight();
            mDivider.setBounds(left, child.getTop(), left + lineWidth, child.getBottom());
            mDivider.draw(c);
        }
    }
}
