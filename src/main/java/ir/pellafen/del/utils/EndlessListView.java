/*
 * Registers itself as its own scroll listener and calls onLoadMore when the last row comes into
 * view. The loading flag blocks further calls until loadMoreCompleat() clears it.
 */
package ir.pellafen.del.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that asks its OnLoadMoreListener for more rows when scrolled to the end, once until
 * loadMoreCompleat() is called.
 */
public class EndlessListView extends ListView implements AbsListView.OnScrollListener {
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * True while a load that the listener accepted is running.
     */
    private boolean loading = false;

    public interface OnLoadMoreListener {
        /**
         * Returning false keeps loading off, so the next scroll event at the end asks again.
         */
        boolean onLoadMore();
    }

    public EndlessListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Setting another OnScrollListener later replaces this one and stops load-more.
        setOnScrollListener(this);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public void loadMoreCompleat() {
        loading = false;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: first visible row 7 with 3 visible and 10 rows gives 7 + 3 >= 10, so it fires.
        // An empty list (0 rows) never fires.
        if (onLoadMoreListener != null && !loading && totalItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            loading = onLoadMoreListener.onLoadMore();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
