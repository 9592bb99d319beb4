/*
 * Wheel picker built on a LinearLayout that always holds three adapter views, rebuilt by bindItems
 * whenever the adapter, the cyclic mode or the current item changes. A press records downY and
 * downItem. Once the finger passes the touch slop, each move maps the total distance to an
 * absolute item through setCurrentItem, which clamps or wraps it and notifies the changing
 * listeners. Scroll listeners hear the start and finish of a drag, and a press that never became a
 * drag is reported to the clicking listeners as a tap.
 */
package com.allanor.timerplus.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of the adapter's items: the current item in the middle, a neighbour above and
 * below. Dragging turns it by one item per item height, a tap reports the item under the finger.
 */
public class WheelView extends LinearLayout {
    private static final int VISIBLE_ITEMS = 3;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
    private final int touchSlop;

    private WheelViewAdapter adapter;
    private int currentItem;
    private boolean cyclic;

    private float downY;
    /**
     * This is the item at the press, so each move sets the item from the total distance instead of
     * adding steps.
     */
    private int downItem;
    private boolean scrolling;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        adapter = viewAdapter;
        bindItems();
    }

    /**
     * A cyclic wheel goes from its last item on to its first, and back.
     */
    public void setCyclic(boolean isCyclic) {
        cyclic = isCyclic;
        bindItems();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * A cyclic wheel wraps the index, any other clamps it to its first or last item. The changing
     * listeners hear every change, whether the user or the code made it. The wheel moves at once.
     */
    public void setCurrentItem(int index, boolean animated) {
        // With no adapter or no items, nothing changes and no listener is called.
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count == 0) {
            return;
        }
        // With 60 items, index 61 wraps to 1 and -1 wraps to 59 on a cyclic wheel. Otherwise they
        // clamp to 59 and 0.
        index = cyclic ? wrap(index, count) : Math.max(0, Math.min(count - 1, index));
        if (index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        bindItems();
        for (OnWheelChangedListener listener : changingListeners) {
            listener.onChanged(this, old, currentItem);
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        clickingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private static int wrap(int index, int count) {
        // Adding count after the first % makes negative indexes wrap forward: wrap(-1, 60) is (-1
        // + 60) % 60 = 59.
        return ((index % count) + count) % count;
    }

    private void bindItems() {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        int count = adapter.getItemsCount();
        // VISIBLE_ITEMS / 2 is 1, so the rows are currentItem - 1, currentItem and currentItem +
        // 1.
        for (int i = currentItem - VISIBLE_ITEMS / 2; i <= currentItem + VISIBLE_ITEMS / 2; i++) {
            // The count > 0 check keeps wrap from taking a remainder by zero. On a non-cyclic
            // wheel, an index outside 0..count-1 gets an empty row instead.
            int index = cyclic && count > 0 ? wrap(i, count) : i;
            View item = index >= 0 && index < count
                    ? adapter.getItem(index, null, this)
                    : adapter.getEmptyItem(null, this);
            addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
    }

    private int getItemHeight() {
        // The result is at least 1, so the distance and tap divisions stay finite before layout
        // gives the view a height.
        return Math.max(1, getHeight() / VISIBLE_ITEMS);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || adapter == null) {
            // Returning false leaves the gesture to other views. Returning true below keeps this
            // view receiving the moves that follow a down.
            return false;
        }
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downY = event.getY();
            downItem = currentItem;
            break;
        case MotionEvent.ACTION_MOVE:
            // Dragging up brings the later items to the middle.
            float distance = downY - event.getY();
            if (!scrolling && Math.abs(distance) > touchSlop) {
                scrolling = true;
                for (OnWheelScrollListener listener : scrollingListeners) {
                    listener.onScrollingStarted(this);
                }
            }
            if (scrolling) {
                // With a 300 px wheel an item is 100 px tall, so a drag up of 60 px rounds to +1,
                // 40 px to 0 and 160 px to +2.
                setCurrentItem(downItem + Math.round(distance / getItemHeight()));
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // A cancel ends a drag just as a lift does, but only a lift without a drag counts as a
            // tap.
            if (scrolling) {
                scrolling = false;
                for (OnWheelScrollListener listener : scrollingListeners) {
                    listener.onScrollingFinished(this);
                }
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                // The tapped row, 0 to 2 from the top, is shifted so the middle row is the current
                // item. On a 300 px wheel, a tap at y 250 is row 2, which gives currentItem + 1.
                int tapped = currentItem + (int) (event.getY() / getItemHeight()) - VISIBLE_ITEMS / 2;
                for (OnWheelClickedListener listener : clickingListeners) {
                    listener.onItemClicked(this, tapped);
                }
            }
            break;
        default:
            break;
        }
        return true;
    }
}
