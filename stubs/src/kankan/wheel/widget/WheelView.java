// Stand-in for kankan.wheel.widget.WheelView (the android-wheel library, not served here): a plain
// column of the items around the current one, without scrolling; a tap on an item makes it current.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelAdapter;

public class WheelView extends LinearLayout {
    private AbstractWheelAdapter adapter;
    private int currentItem;
    private boolean cyclic;
    private int visibleItems = 5;
    private final List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();
    /** The item index each child shows, in child order. */
    private final List<Integer> shownItems = new ArrayList<Integer>();
    private View currentView;
    private final Paint currentPaint = new Paint();

    private final OnClickListener itemClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = shownItems.get(indexOfChild(v));
            setCurrentItem(index);
            for (OnWheelClickedListener listener : clickingListeners) {
                listener.onItemClicked(WheelView.this, index);
            }
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        currentPaint.setColor(0x330099CC);
    }

    public void setViewAdapter(AbstractWheelAdapter adapter) {
        this.adapter = adapter;
        removeAllViews();
        showItems();
    }

    public AbstractWheelAdapter getViewAdapter() {
        return adapter;
    }

    /** Wraps an index outside the items when cyclic, else does nothing with it, as the library does. */
    public void setCurrentItem(int index) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        if (cyclic) {
            index = (index % count + count) % count;
        } else if (index < 0 || index >= count) {
            return;
        }
        currentItem = index;
        showItems();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        showItems();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        showItems();
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        clickingListeners.add(listener);
    }

    /** The view shown for item index, or null when it is not shown. */
    public View getItemView(int index) {
        int child = shownItems.indexOf(index);
        return child < 0 ? null : getChildAt(child);
    }

    /**
     * Lays out the visible items with the current one in the middle, reusing the views shown
     * before. A cyclic wheel shows each item at most once.
     */
    private void showItems() {
        List<View> old = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            old.add(getChildAt(i));
        }
        removeAllViews();
        shownItems.clear();
        currentView = null;
        if (adapter == null) {
            return;
        }
        int count = adapter.getItemsCount();
        int shown = cyclic ? Math.min(visibleItems, count) : visibleItems;
        int first = currentItem - (shown - 1) / 2;
        for (int i = first; i < first + shown; i++) {
            int index = cyclic ? (i % count + count) % count : i;
            if (index < 0 || index >= count) {
                continue;
            }
            View view = adapter.getItem(index, old.isEmpty() ? null : old.remove(0), this);
            view.setOnClickListener(itemClick);
            addView(view);
            shownItems.add(index);
            if (index == currentItem) {
                currentView = view;
            }
        }
    }

    /** Marks the current item with a tinted band over it. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (currentView != null) {
            canvas.drawRect(0, currentView.getTop(), getWidth(), currentView.getBottom(), currentPaint);
        }
    }
}
