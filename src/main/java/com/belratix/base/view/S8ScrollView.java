/*
 * Shows adapter-supplied item views as a horizontally paged grid, creating views only for the
 * columns near the visible area and reusing detached views by their class. setAdapter converts the
 * adapter's dip metrics to pixels, derives page and content sizes and resets the visible range.
 * onLayout, onScrollChanged and updateViews then lead into updateView, which maps the scroll
 * offset to an item range, adds or recycles views at either end of currentItemViews and positions
 * them by margins inside one RelativeLayout. Touch handling snaps each drag to a page, using the
 * fling direction and the page recorded at touch-down.
 */
package com.belratix.base.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.base.Deallocable;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class S8ScrollView extends HorizontalScrollView {
    /**
     * Supplies the grid metrics and item views; every dip value is multiplied by the screen
     * density in setAdapter, so later changes take effect only on the next setAdapter call.
     */
    public interface Adapter {
        public float getItemWidth(); // in dip
        public float getItemHeight(); // in dip

        public float getHorizontalSpacing(); // in dip
        public float getVerticalSpacing(); // in dip

        public float getContentPaddingLeft(); // in dip
        public float getContentPaddingRight(); // in dip
        public float getContentPaddingTop(); // in dip
        public float getContentPaddingBottom(); // in dip

        public int rowsPerPage();
        public int itemsPerRow();

        public int getNumberOfItems();

        /**
         * The returned class is instantiated reflectively through a public constructor taking only
         * a Context; if that fails, the exception is swallowed and setupView receives null.
         */
        public Class<? extends View> getItemViewClass(int position);

        public void setupView(int position, View view);

        public FillingOrder getScrollViewFillingOrder();
    }

    /**
     * onCurrentPageChanged fires from updateView when the page under the viewport's center
     * changes; onNumberOfPageChanged fires from setAdapter only when the page count differs from
     * the previous adapter's.
     */
    public interface PageChangeListener {
        public void onCurrentPageChanged(int currentPage);
        public void onNumberOfPageChanged(int numberOfPages);
    }

    /**
     * ColumnFirst fills each column top to bottom before moving right; RowFirst fills a page row
     * by row, so one page's items are consecutive positions.
     */
    public enum FillingOrder {
        ColumnFirst,
        RowFirst;
    }

    /**
     * When false, onInterceptTouchEvent never intercepts, so drags go to the item views instead of
     * scrolling.
     */
    public boolean scrollingEnabled = true;

    private static final Handler handler = new Handler();

    /**
     * Single child of the scroll view; all item views are added to it and placed with left and top
     * margins.
     */
    protected RelativeLayout contentView = null;

    protected Adapter adapter = null;


    protected PageChangeListener pageChangeListener = null;

    /**
     * Pixel width of this view, refreshed in onLayout; updateView uses it to find the page at the
     * viewport center and the last column to load.
     */
    protected float scrollWidth = 0;
    protected float contentWidth = 0;
    protected float contentHeight = 0;
    protected int numberOfColumns = 0;
    protected int numberOfPages = 0;
    protected int currentPage = -1;
    protected int initialPage = -1;

    protected int rowsPerPage = 0;
    protected int itemsPerRow = 0;
    protected int numberOfItemsPerPage = 0;

    protected float scale;

    protected float itemWidth;
    protected float itemHeight;

    protected float horizontalSpacing;
    protected float horizontalSpacingH;
    protected float verticalSpacing;

    /**
     * Extra pixels loaded before and after the viewport, each a third of the width, so views exist
     * slightly before they scroll into sight.
     */
    protected float bufferPrev = 0;
    protected float bufferNext = 0;

    protected float contentPaddingLeft = 0;
    protected float contentPaddingRight = 0;
    protected float contentPaddingTop = 0;
    protected float contentPaddingBottom = 0;

    /**
     * Item range currently backed by currentItemViews, inclusive; -1 means nothing is loaded and
     * forces a full rebuild.
     */
    protected int startPosition = -1;
    protected int endPosition = -1;

    /**
     * Page current at ACTION_DOWN, compared on ACTION_UP to decide whether a fling may move one
     * page.
     */
    protected int touchDownPage = -1;

    protected GestureDetector gestureDetector;
    protected boolean flingNext;
    protected boolean flingPrev;

    /**
     * Kept in position order from startPosition to endPosition, so views can be dropped or added
     * at either end as the range slides.
     */
    protected LinkedList<View> currentItemViews = null;
    /**
     * Pool of detached views keyed by exact runtime class, so a view is reused only for items
     * asking for that same class.
     */
    protected Map<Class<? extends View>, List<View>> recycledItemViews = null;

    public S8ScrollView(Context ctx) {
        super(ctx);
        initialize();
    }

    public S8ScrollView(Context ctx, AttributeSet attr) {
        super(ctx, attr);
        initialize();
    }

    protected void initialize() {
        // Density converts dip to pixels; a non-positive value falls back to 1 so dip and pixel
        // coincide.
        scale = getResources().getDisplayMetrics().density;
        if (scale <= 0.0) {
            scale = 1;
        }

        contentView = new RelativeLayout(getContext());
        addView(contentView);

        currentItemViews = new LinkedList<View>();
        recycledItemViews = new HashMap<Class<? extends View>, List<View>>();

        if (isInTouchMode()) {
            // A leftward fling gives negative vX and marks the next page; any other fling marks
            // the previous one, and onTouchEvent acts on the flag at ACTION_UP.
            gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float vX, float vY) {
                    if (vX < 0) {
                        flingNext = true;
                    } else {
                        flingPrev = true;
                    }
                    return super.onFling(motionEvent, motionEvent1, vX, vY);
                }
            });
        }
        flingNext = false;
        flingPrev = false;

        this.setSmoothScrollingEnabled(true);
        if (isInEditMode()) {
            this.setBackgroundColor(Color.argb(102, 0, 0, 0));
        }
    }

    public ViewGroup getContentView() { return contentView; }

    /**
     * These getters divide by scale, returning dip values rather than the stored pixels.
     */
    public int getScrollWidth() { return (int)(scrollWidth / scale); }
    public int getContentWidth() { return (int)(contentWidth / scale);  }
    public int getContentHeight() { return (int)(contentHeight / scale);  }

    public int getNumberOfPages() {return numberOfPages; }
    public int getCurrentPage() { return currentPage; }
    public int getNumberOfItemsPerPage() { return numberOfItemsPerPage; }

    /**
     * Pixel offset of a page's first column, ignoring left padding; with itemsPerRow 3, width 100
     * and spacing 10, page 2 starts at 3*2*110 = 660.
     */
    protected float getPosition(int page) {
        return page == 0 ? 0 : itemsPerRow * page * (itemWidth + horizontalSpacing);
    }

    /**
     * Returns the last page whose start is not beyond position; with starts 0, 330, 660 and
     * position 400 the loop stops at page 2 and returns 1. Positions past the last start return
     * numberOfPages - 1.
     */
    protected int getPage(float position) {
        if (position <= 0) {
            return 0;
        }
        int page = 0;
        while (page < numberOfPages) {
            if (getPosition(page) > position) {
                break;
            } else {
                ++page;
            }
        }
        return page - 1;
    }

    public void scrollToPrevPage(boolean withAnimation) {
        if (currentPage > 0) {
            scrollToPage(currentPage - 1, withAnimation);
        }
    }

    public void scrollToNextPage(boolean withAnimation) {
        if (currentPage < numberOfPages - 1) {
            scrollToPage(currentPage + 1, withAnimation);
        }
    }

    /**
     * Out-of-range pages, including any page when there are none, are ignored.
     */
    public void scrollToPage(int page, boolean withAnimation) {
        if (page >= 0 && page < numberOfPages) {
            if (withAnimation && isSmoothScrollingEnabled()) {
                this.smoothScrollTo((int)getPosition(page), 0);
            } else {
                this.scrollTo((int)getPosition(page), 0);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // While the tutorial is active the view consumes no touches and does not scroll.
        if (TutorialParser.instance().isUserInTutorial()) {
            return false;
        } else {
            boolean handled = super.onTouchEvent(motionEvent);

            if (gestureDetector != null) {
                gestureDetector.onTouchEvent(motionEvent);
            }

            // On release the scroll snaps: if the page has not changed since touch-down, a fling
            // moves one page and otherwise it settles back; if the drag already crossed into
            // another page, it settles on the page now under the center.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if (touchDownPage == currentPage) {
                    if (flingNext) {
                        scrollToNextPage(true);
                    } else if (flingPrev) {
                        scrollToPrevPage(true);
                    } else {
                        scrollToPage(currentPage, true);
                    }
                }  else {
                    scrollToPage(currentPage, true);
                }

                flingNext = false;
                flingPrev = false;
            }
            // Returns the superclass result, so later move and release events keep arriving.
            return handled;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // Without a gesture detector, created only when the view started in touch mode, touches
        // are never intercepted from the children.
        if (gestureDetector == null) {
            return false;
        }

        gestureDetector.onTouchEvent(motionEvent);

        // The starting page must be recorded here because children may receive the down event
        // instead of onTouchEvent.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownPage = currentPage;
        }

        return scrollingEnabled ? super.onInterceptTouchEvent(motionEvent) : false;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // Every scroll movement re-evaluates the loaded range and the current page.
        updateView(x, false);
    }

    public void setPageChangeListener(PageChangeListener listener) {
        pageChangeListener = listener;
    }

    /**
     * Views are only pooled here; they stay out of contentView until reused.
     */
    protected void recycleView(View v) {
        if (v != null) {
            Class<? extends View> clazz = v.getClass();
            List<View> recycled = recycledItemViews.get(clazz);
            if (recycled == null) {
                recycled = new LinkedList<View>();
                recycledItemViews.put(clazz, recycled);
            }
            recycled.add(v);
        }
    }

    protected View retrieveRecycledViews(Class<? extends View> clazz) {
        if (clazz == null) {
            return null;
        }
        List<View> recycled = recycledItemViews.get(clazz);
        if (recycled == null || recycled.size() == 0) {
            return null;
        }
        // Takes the oldest pooled view, removing it so it cannot be handed out twice.
        return recycled.remove(0);
    }

    /**
     * changeAnimation is an animation resource id; 0 skips the fade. initialPage is applied later
     * from onLayout.
     */
    public void setAdapter(Adapter newAdapter, int newInitialPage, int changeAnimation) {
        if (changeAnimation != 0) {
            Animation fade = AnimationUtils.loadAnimation(getContext(),	changeAnimation);
            fade.setDuration(250);
            contentView.startAnimation(fade);
        }

        adapter = newAdapter;
        startPosition = -1;
        endPosition = -1;
        contentView.removeAllViews();
        // With a new adapter the old views go to the pool for reuse; with a null adapter every
        // current and pooled view that is Deallocable is released and the pool emptied.
        if (adapter != null) {
            for (View child : currentItemViews) {
                recycleView(child);
            }
        } else {
            for (View child : currentItemViews) {
                if (child instanceof Deallocable) {
                    ((Deallocable)child).dealloc();
                }
            }
            for (Map.Entry<Class<? extends View>, List<View>> entry : recycledItemViews.entrySet()) {
                List<View> recycled = entry.getValue();
                for (View view : recycled)
                    if (view instanceof Deallocable) {
                        ((Deallocable) view).dealloc();
                    }
                recycled.clear();
            }
            recycledItemViews.clear();
        }
        currentItemViews.clear();

        int oldNumberOfPages = numberOfPages;
        if (adapter != null) {
            itemWidth = adapter.getItemWidth() * scale;
            itemHeight = adapter.getItemHeight() * scale;
            horizontalSpacing = adapter.getHorizontalSpacing() * scale;
            horizontalSpacingH = horizontalSpacing / 2;
            verticalSpacing = adapter.getVerticalSpacing() * scale;
            contentPaddingLeft = adapter.getContentPaddingLeft() * scale;
            contentPaddingRight = adapter.getContentPaddingRight() * scale;
            contentPaddingTop = adapter.getContentPaddingTop() * scale;
            contentPaddingBottom = adapter.getContentPaddingBottom() * scale;
            rowsPerPage = adapter.rowsPerPage();
            // Non-positive adapter counts fall back to 1 row and 3 items per row, which keeps the
            // divisions in updateView and getPage valid.
            if (rowsPerPage <= 0) {
                rowsPerPage = 1;
            }
            itemsPerRow = adapter.itemsPerRow();
            if (itemsPerRow <= 0) {
                itemsPerRow = 3;
            }

            numberOfItemsPerPage = rowsPerPage * itemsPerRow;
            numberOfColumns = (int) Math.ceil((float)adapter.getNumberOfItems() / rowsPerPage);
            // For 7 items with 2 rows of 3, 7/6 rounds up to 2 pages.
            numberOfPages = (int)Math.ceil((float)adapter.getNumberOfItems() / numberOfItemsPerPage);

            // Full pages are reserved even when the last is partly empty; 2 pages of 3 columns at
            // width 100 and spacing 10 give 2*3*110 - 10 = 650 plus padding.
            contentWidth = numberOfPages * itemsPerRow * (itemWidth + horizontalSpacing) - horizontalSpacing + contentPaddingLeft + contentPaddingRight;
            contentHeight = rowsPerPage * itemHeight + (rowsPerPage - 1) * verticalSpacing + contentPaddingTop + contentPaddingBottom;
            contentView.setMinimumWidth((int)contentWidth);
            contentView.setMinimumHeight((int)contentHeight);
        } else {
            itemWidth = 0;
            itemHeight = 0;
            horizontalSpacing = 0;
            horizontalSpacingH = 0;
            verticalSpacing = 0;
            rowsPerPage = 0;
            itemsPerRow = 0;
            numberOfColumns = 0;
            numberOfPages = 0;
            numberOfItemsPerPage = 0;

            contentWidth = 0;
            contentHeight = 0;
            contentView.setMinimumWidth(0);
            contentView.setMinimumHeight(0);
        }

        // Resetting to -1 makes the next updateView report the current page to the listener even
        // if it is still page 0.
        currentPage = -1;
        if (oldNumberOfPages != numberOfPages && pageChangeListener != null) {
            pageChangeListener.onNumberOfPageChanged(numberOfPages);
        }
        initialPage = newInitialPage;
        // Scrolling back to 0 triggers onScrollChanged, which rebuilds the views; if already at 0
        // no scroll event would come, so updateView is called directly.
        if (getScrollX() != 0) {
            scrollToPage(0, false);
        } else {
            updateView(0, false);
        }
    }

    public void updateViews(boolean force) {
        updateView(getScrollX(), force);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // A width change resets the buffers and posts a forced rebuild, since the visible column
        // range depends on the width.
        int newScrollWidth = getWidth();
        if (scrollWidth != newScrollWidth) {
            scrollWidth = newScrollWidth;
            bufferPrev = newScrollWidth / 3.0f;
            bufferNext = newScrollWidth / 3.0f;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateView(0, true);
                }
            });
        }

        if (initialPage >= 0) {
            // Posted so the jump happens after the current layout pass, when the content width is
            // known; initialPage is then cleared so later layouts do not scroll again.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    scrollToPage(initialPage, false);
                    initialPage = -1;
                }
            });
        }
    }

    protected int getColumnAt(int x) {
        // Half the spacing is added so a point in the gap maps to the column to its right; with
        // padding 0, width 100 and spacing 10, x = 215 gives 220 / 110 = 2.
        int column = (int)(x - contentPaddingLeft + horizontalSpacingH);
        return column < 0 ? 0 : (int)(column / (itemWidth + horizontalSpacing));
    }

    protected void updateView(int x, boolean force) {
        if (adapter == null || adapter.getNumberOfItems() == 0) {
            return;
        }

        int oldPage = currentPage;
        // The current page is the one containing the viewport's horizontal center.
        currentPage = getPage(x + scrollWidth / 2);
        if (oldPage != currentPage && pageChangeListener != null) {
            pageChangeListener.onCurrentPageChanged(currentPage);
        }

        int startColumn = getColumnAt(x - (int)bufferPrev);
        // In row-first order one page's items are consecutive, so the start is rounded down to a
        // page boundary; with 3 items per row, column 4 becomes 3.
        if (adapter.getScrollViewFillingOrder() == FillingOrder.RowFirst) {
            startColumn = startColumn / itemsPerRow * itemsPerRow;
        }
        // Positions count down each column, so a column's first item is column * rowsPerPage;
        // column 3 with 2 rows starts at item 6.
        int newStartPosition = startColumn * rowsPerPage;
        if (newStartPosition < 0) {
            newStartPosition = 0;
        }

        int endColumn = getColumnAt((int)(scrollWidth + bufferNext) + x);
        if (adapter.getScrollViewFillingOrder() == FillingOrder.RowFirst) {
            // Rounded up to the last column of its page; with 3 per row, column 7 becomes 8, and
            // with 2 rows the end is 9*2-1 = 17.
            endColumn = (endColumn / itemsPerRow + 1) * itemsPerRow - 1;
        }
        int newEndPosition = (endColumn + 1) * rowsPerPage - 1;
        if (newEndPosition >= adapter.getNumberOfItems()) {
            newEndPosition = adapter.getNumberOfItems() - 1;
        }

        if (newStartPosition != startPosition || newEndPosition != endPosition || force) {
            // A forced rebuild sends every loaded view to the pool and clears the range so the
            // full-creation branch runs.
            if (force) {
                while (!currentItemViews.isEmpty()) {
                    recycleView(currentItemViews.remove(0));
                }
                startPosition = -1;
                endPosition = -1;
            }

            try {
                if (startPosition < 0) {
                    for (int i = newStartPosition; i <= newEndPosition; ++i) {
                        Class<? extends View> clazz = adapter.getItemViewClass(i);
                        View child = retrieveRecycledViews(clazz);
                        if (child == null) {
                            try {
                                Constructor<? extends View> constructor = clazz.getConstructor(Context.class);
                                child = constructor.newInstance(getContext());
                            } catch (Exception e) {}
                        }
                        adapter.setupView(i, child);
                        currentItemViews.addLast(child);
                    }
                } else if (newStartPosition > startPosition || (newStartPosition == startPosition && newEndPosition > endPosition)) {
                    for (int i = startPosition; i <= newStartPosition - 1 && !currentItemViews.isEmpty(); ++i) {
                        recycleView(currentItemViews.removeFirst());
                    }
                    for (int i = Math.max(endPosition + 1, newStartPosition); i <= newEndPosition; ++i) {
                        Class<? extends View> clazz = adapter.getItemViewClass(i);
                        View child = retrieveRecycledViews(clazz);
                        if (child == null) {
                            try {
                                Constructor<? extends View> constructor = clazz.getConstructor(Context.class);
                                child = constructor.newInstance(getContext());
                            } catch (Exception e) {}
                        }
                        adapter.setupView(i, child);
                        currentItemViews.addLast(child);
                    }
                } else {
                    for (int i = endPosition; i >= newEndPosition + 1 && !currentItemViews.isEmpty(); --i) {
                        recycleView(currentItemViews.removeLast());
                    }
                    for (int i = Math.min(startPosition - 1, newEndPosition); i >= newStartPosition; --i) {
                        Class<? extends View> clazz = adapter.getItemViewClass(i);
                        View child = retrieveRecycledViews(clazz);
                        if (child == null) {
                            try {
                                Constructor<? extends View> constructor = clazz.getConstructor(Context.class);
                                child = constructor.newInstance(getContext());
                            } catch (Exception ex) {
                                Log.e("Storm8", "create market item view error", ex);
                            }
                        }
                        adapter.setupView(i, child);
                        currentItemViews.addFirst(child);
                    }
                }

                // All views are re-added with fresh margins; the first loaded view sits at
                // startColumn, row 0, because the start position was derived from that column.
                contentView.removeAllViews();
                int column = startColumn;
                int row = 0;
                int n = 0;
                FillingOrder fillingOrder = adapter.getScrollViewFillingOrder();
                for (View child : currentItemViews) {
                    if (child != null) {
                        // Existing layout params are copied so an item can keep its own size;
                        // otherwise the adapter's item size is used.
                        RelativeLayout.LayoutParams params = (child.getLayoutParams() != null) ? new RelativeLayout.LayoutParams(child.getLayoutParams()) : new RelativeLayout.LayoutParams((int)itemWidth, (int)itemHeight);
                        params.leftMargin = (int)(contentPaddingLeft + column * (itemWidth + horizontalSpacing));
                        params.topMargin = (int)(contentPaddingTop + row * (itemHeight + verticalSpacing));
                        child.setLayoutParams(params);
                        contentView.addView(child);

                        n += 1;
                        if (fillingOrder == FillingOrder.ColumnFirst) {
                            row = (row + 1) % rowsPerPage;
                            if (row == 0) {
                                column += 1;
                            }
                        } else {
                            // Row-first placement: with 2 rows of 3, the fifth view (n = 4) lands
                            // in row 1, column startColumn + 1, and n = 6 starts the next page at
                            // column startColumn + 3.
                            row = n / itemsPerRow % rowsPerPage;
                            column = startColumn + (n / (rowsPerPage * itemsPerRow)) * itemsPerRow + (n % itemsPerRow);
                        }
                    }
                }
            } catch (Exception ex) { }

            // The new range is stored even when building threw, since the surrounding catch
            // swallows the exception.
            startPosition = newStartPosition;
            endPosition = newEndPosition;
        }
    }

    /**
     * Returns the live list in position order, not a copy, so changing it alters the range
     * updateView believes is loaded.
     */
    public List<View> getItemViews() {
        return currentItemViews;
    }
}
