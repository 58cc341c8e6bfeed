package net.elbenia.sermonnet.utils;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when the list has been scrolled to within a few items of its end. The
 * screen loads page 0 itself, so the first page asked for here is 1. Each page is asked for once,
 * after the previous one has added items; a list that shrinks, as on a fresh search, starts again
 * from page 0. A screen whose list outlives its view hands the same listener on to each new view,
 * so that it goes on from the pages the list holds; it reads the layout manager of the list it
 * scrolls.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;

    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = true;

    /** Callers give their list's layout manager; each scroll reads that of the list scrolled. */
    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) view.getLayoutManager();
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            loading = totalItemCount == 0;
        }
        // The page asked for last has arrived once the list grows.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        if (!loading && totalItemCount > 0 && lastVisibleItem + VISIBLE_THRESHOLD > totalItemCount) {
            currentPage++;
            loading = true;
            onLoadMore(currentPage, totalItemCount);
        }
    }

    /**
     * Loads the given page (1 for the second page) and appends it; totalItemsCount is the number
     * of items already in the list.
     */
    public abstract void onLoadMore(int page, int totalItemsCount);
}
