/*
 * Adds pull-up loading at the end of a list to swipe-down refresh. The layout finds the first
 * ListView inside itself during layout. It records where the finger went down and where it last
 * was, and when the list shows its last row after an upward pull of at least the touch slop, it
 * sets loading, adds the footer and calls onLoad. This check runs both when the finger lifts and,
 * from API 23 on, on every scroll. The loading flag blocks further loads until the caller's
 * setLoading(false) removes the footer and clears the recorded pull.
 */
package com.mivavel.gf.widget;

import android.content.Context;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mivavel.gf.R;

/**
 * A SwipeRefreshLayout that also loads more: when the master pulls its ListView up past the last
 * row, it shows the refresh_footer under the list and calls OnLoadListener.onLoad. The caller ends
 * the load with setLoading(false).
 */
public class RefreshLayout extends SwipeRefreshLayout {

    private ListView listView;
    private View footerView;
    private OnLoadListener onLoadListener;
    /**
     * While true, canLoad is false, so a pull or scroll during a load never calls onLoad again.
     */
    private boolean loading = false;
    /**
     * This is the platform's scaled distance in pixels that a finger must move before it counts as
     * a drag.
     */
    private int touchSlop;
    /**
     * Raw y of the last finger down and of the last move. A pull up is yDown - lastY of at least
     * touchSlop; both are reset when a load ends, so a later layout pass does not start another
     * load.
     */
    private float yDown;
    private float lastY;

    public RefreshLayout(Context context) {
        this(context, null);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The footer is inflated without attaching it, and the same view is reused by every load.
        footerView = LayoutInflater.from(context).inflate(R.layout.refresh_footer, null, false);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Layout runs often, but the search only happens until a list has been found.
        findListView();
    }

    /**
     * Takes the first ListView among the descendants and listens to its scrolling. The list's own
     * OnScrollListener is left to the screen.
     */
    private void findListView() {
        // The first list found is kept for good. If the child list is later replaced, the old one
        // is still the one used.
        if (listView == null) {
            listView = findListView(this);
            // View.OnScrollChangeListener came with API 23; below it a load starts only when the
            // finger lifts at the bottom.
            if (listView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                listView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX,
                                               int oldScrollY) {
                        // This fires on every scroll step; the loading check inside canLoad makes
                        // the first match start a load and the others do nothing.
                        if (canLoad()) {
                            loadData();
                        }
                    }
                });
            }
        }
    }

    private ListView findListView(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The search is depth-first in child order, so a list inside an earlier child wins
            // over a later, shallower one.
            if (child instanceof ListView) {
                return (ListView) child;
            } else if (child instanceof ViewGroup) {
                ListView found = findListView((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // getAction carries pointer index bits, so events for a second finger fall into default
        // and do not change yDown or lastY.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used so that the list scrolling under the finger does
                // not shift the values.
                yDown = event.getRawY();
                lastY = yDown;
                break;
            case MotionEvent.ACTION_MOVE:
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                if (canLoad()) {
                    loadData();
                }
                break;
            default:
                break;
        }
        // The event is always passed on, so the list still scrolls and swipe refresh still works
        // after the check.
        return super.dispatchTouchEvent(event);
    }

    private boolean canLoad() {
        // The cheap field checks come before isBottom, which asks the adapter, and isPullUp.
        return onLoadListener != null && !loading && isBottom() && isPullUp();
    }

    /**
     * The last row, header and footer rows included, is on screen.
     */
    private boolean isBottom() {
        // For example, with 20 rows and no footer the count is 20, so the bottom is reached when
        // position 19 is the last one visible.
        return listView != null && listView.getAdapter() != null
                && listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1;
    }

    private boolean isPullUp() {
        // For example, with a slop of 8 px, a finger down at 900 and then at 880 gives 20, which
        // is a pull up. Dragging down gives a negative value and no load.
        return yDown - lastY >= touchSlop;
    }

    private void loadData() {
        // Loading is set before onLoad so that scroll events raised while onLoad runs already see
        // loading as true.
        setLoading(true);
        onLoadListener.onLoad();
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * true shows the footer under the list; false removes it and forgets the last pull.
     */
    public void setLoading(boolean loading) {
        // findListView is called here too, so setLoading works even if it runs before the first
        // layout has found the list.
        this.loading = loading;
        findListView();
        if (listView != null) {
            // Removing first keeps the footer from being added twice.
            listView.removeFooterView(footerView);
            if (loading) {
                listView.addFooterView(footerView);
            }
        }
        if (!loading) {
            // Clearing both values makes yDown - lastY 0, so a scroll without a new touch cannot
            // pass isPullUp.
            yDown = 0;
            lastY = 0;
        }
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    public interface OnLoadListener {
        void onLoad();
    }
}
