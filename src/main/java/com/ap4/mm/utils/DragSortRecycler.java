package com.ap4.mm.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drag and drop of RecyclerView rows. A long press on a row lifts it; it then follows the finger,
 * the list scrolls when the finger nears its top or bottom edge, and on release the listener gets
 * the row's adapter position and the adapter position under the row's centre.
 * Add it to the list both as an item decoration and as an item touch listener, and set
 * getScrollListener() on the list.
 */
public class DragSortRecycler extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

    public interface OnItemMovedListener {
        void onItemMoved(int from, int to);
    }

    public interface OnDragStateChangedListener {
        void onDragStart();

        void onDragStop();
    }

    private OnItemMovedListener moveInterface;
    private GestureDetector gestureDetector;
    private RecyclerView recyclerView;

    private int selectedDragItemPos = -1;
    private Bitmap floatingItem;
    private Rect floatingItemBounds;
    private int fingerAnchorY;
    private int fingerY;
    private final Paint floatingPaint = new Paint();

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
            // Keeps scrolling while the finger rests near an edge.
            final int step = getEdgeScroll(recyclerView);
            if (selectedDragItemPos != -1 && step != 0) {
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (selectedDragItemPos != -1) recyclerView.scrollBy(0, step);
                    }
                });
            }
        }
    };

    public DragSortRecycler() {
        floatingPaint.setAlpha(200);
    }

    public void setOnItemMovedListener(OnItemMovedListener listener) {
        this.moveInterface = listener;
    }

    public RecyclerView.OnScrollListener getScrollListener() {
        return scrollListener;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (gestureDetector == null || recyclerView != rv) {
            recyclerView = rv;
            gestureDetector = new GestureDetector(rv.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(MotionEvent e) {
                    startDrag(e);
                }
            });
        }
        if (selectedDragItemPos == -1) gestureDetector.onTouchEvent(e);
        return selectedDragItemPos != -1;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (selectedDragItemPos == -1) return;

        fingerY = (int) e.getY();
        floatingItemBounds.offsetTo(floatingItemBounds.left, fingerY - fingerAnchorY);

        if (e.getAction() == MotionEvent.ACTION_MOVE) {
            int step = getEdgeScroll(rv);
            if (step != 0) rv.scrollBy(0, step);
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            int from = selectedDragItemPos;
            int to = getNewPosition(rv);
            endDrag(rv);
            if (to != RecyclerView.NO_POSITION && to != from && moveInterface != null) {
                moveInterface.onItemMoved(from, to);
            }
            return;
        } else if (e.getAction() == MotionEvent.ACTION_CANCEL) {
            endDrag(rv);
            return;
        }
        rv.invalidate();
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The lifted row stays faint in the list while its copy follows the finger.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            boolean dragged = selectedDragItemPos != -1 && parent.getChildAdapterPosition(child) == selectedDragItemPos;
            child.setAlpha(dragged ? 0.3f : 1f);
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (floatingItem != null) {
            c.drawBitmap(floatingItem, floatingItemBounds.left, floatingItemBounds.top, floatingPaint);
        }
    }

    private void startDrag(MotionEvent e) {
        View itemView = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (itemView == null) return;
        int position = recyclerView.getChildAdapterPosition(itemView);
        if (position == RecyclerView.NO_POSITION || itemView.getWidth() == 0 || itemView.getHeight() == 0) return;

        floatingItem = Bitmap.createBitmap(itemView.getWidth(), itemView.getHeight(), Bitmap.Config.ARGB_8888);
        itemView.draw(new Canvas(floatingItem));
        floatingItemBounds = new Rect(itemView.getLeft(), itemView.getTop(), itemView.getRight(), itemView.getBottom());
        fingerY = (int) e.getY();
        fingerAnchorY = fingerY - itemView.getTop();
        selectedDragItemPos = position;
        recyclerView.invalidate();
    }

    private void endDrag(RecyclerView rv) {
        selectedDragItemPos = -1;
        floatingItem = null;
        for (int i = 0; i < rv.getChildCount(); i++) {
            rv.getChildAt(i).setAlpha(1f);
        }
        rv.invalidate();
    }

    /**
     * The adapter position of the row under the centre of the lifted row; above the first or
     * below the last row on screen, that row's position.
     */
    private int getNewPosition(RecyclerView rv) {
        if (rv.getChildCount() == 0) return RecyclerView.NO_POSITION;
        int centerY = floatingItemBounds.centerY();
        View under = rv.findChildViewUnder(rv.getWidth() / 2, centerY);
        if (under == null) {
            View first = rv.getChildAt(0);
            View last = rv.getChildAt(rv.getChildCount() - 1);
            under = centerY < first.getTop() ? first : last;
        }
        return rv.getChildAdapterPosition(under);
    }

    /**
     * Pixels to scroll for the finger's place: up or down when it is within an eighth of the
     * list's height from the top or bottom edge, else 0.
     */
    private int getEdgeScroll(RecyclerView rv) {
        int edge = rv.getHeight() / 8;
        if (selectedDragItemPos == -1 || edge == 0) return 0;
        if (fingerY < edge && rv.canScrollVertically(-1)) return -edge / 4;
        if (fingerY > rv.getHeight() - edge && rv.canScrollVertically(1)) return edge / 4;
        return 0;
    }
}
