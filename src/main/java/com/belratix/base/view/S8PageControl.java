/*
 * Draws the page dots of a pager: callers set the page count and the current page, each setter
 * invalidates, and onDraw lays the dots out. No bounds are checked, so a current page outside 0 to
 * count-1 leaves every dot dim, and zero pages draw nothing.
 */
package com.belratix.base.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of page dots, centred; the current page's dot is opaque, the others dim.
 */
public class S8PageControl extends View {
	protected int numberOfPages;
	protected int currentPage;
	protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public S8PageControl(Context context) {
		super(context);
	}

	public S8PageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getNumberOfPages() {
		return numberOfPages;
	}

	public void setNumberOfPages(int pages) {
		numberOfPages = pages;
		invalidate();
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int page) {
		currentPage = page;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float density = getResources().getDisplayMetrics().density;
		float radius = 3 * density;
		float step = 12 * density;
		// Centres the row on the span between the first and last dot centres, (n-1)*step. Example
		// at density 2 with 3 pages on a 200-pixel width: step 24, span 48, dots at 76, 100 and
		// 124.
		float x = (getWidth() - (numberOfPages - 1) * step) / 2;
		for (int i = 0; i < numberOfPages; i++) {
			paint.setColor(i == currentPage ? Color.WHITE : Color.argb(100, 255, 255, 255));
			canvas.drawCircle(x + i * step, getHeight() / 2f, radius, paint);
		}
	}
}
