/*
 * Draws a list of colours as filled rectangles, either in a two-column grid or as a single column
 * of strips, and measures its height to fit them. onMeasure derives the item size from the width,
 * and both onDraw and FoilsScrollerCustomView use that size. Two sentinel values in the list mark
 * a header band and an empty cell.
 */
package com.meldenex.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.logging.Logger;

public class FoilsView extends View {

	private static final Logger LOG = Logger.getLogger(FoilsView.class.getName());
	
	public static final int EMPTY_COLOR = -2;
	public static final int HEADER_COLOR = -3;
	
	private int widthOfItem;
	private int heightOfItem;
	
	private ArrayList<Integer> colors = new ArrayList<Integer>();
	private boolean isFan = false;
	
	public FoilsView(Context context) {
		super(context);
	}

	public FoilsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FoilsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setColors(ArrayList<Integer> colors) {
		this.colors = colors;
		invalidate();
		requestLayout();
	}

	public void setFan(boolean isFan) {
		this.isFan = isFan;
		invalidate();
		requestLayout();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		if (!this.isFan) {
			// Grid items are half the width and fan strips the full width, and items are three
			// quarters as high as they are wide: a 400 pixel width gives 200 by 150 items in grid
			// mode.
			widthOfItem = MeasureSpec.getSize(widthMeasureSpec) / 2;
		} else {
			widthOfItem = MeasureSpec.getSize(widthMeasureSpec);
		}
		heightOfItem = (int) (widthOfItem * 0.75f);

		// Rows are half the entry count rounded up, headers included; 5 entries with items 150
		// high give the padding + 450 + 75, the last term being the extra half item below the
		// rows.
		setMeasuredDimension(widthMeasureSpec, getPaddingTop() + heightOfItem * getRowCount() + getPaddingBottom() + heightOfItem / 2);
	}
	
	public int getHeightOfItem() {
		return heightOfItem;
	}
	
	private int getRowCount() {
		return (int) Math.ceil((float)colors.size() / 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int counter = 0;
		int x = getPaddingLeft();
		int y = getPaddingTop();
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		
		if (!this.isFan) {
			for (final Integer color : colors) {
				if (color == HEADER_COLOR) {
					paint.setColor(Color.WHITE);
					
					// A header spans both columns at half an item's height, and the next entry
					// starts at the left edge.
					canvas.drawRect(x, y, x + widthOfItem * 2, y + heightOfItem / 2, paint);
					
					x = getPaddingLeft();
					y += heightOfItem / 2;
					continue;
				}
				
				if (color == EMPTY_COLOR) {
					paint.setColor(Color.TRANSPARENT);
					
					canvas.drawRect(x, y, x + widthOfItem, y + heightOfItem, paint);

					x += widthOfItem;
					counter ++;
					if (counter == 2) {
						x = getPaddingLeft();
						y += heightOfItem;
						counter = 0;
					}
					continue;
				}
				
				paint.setColor(color);
				
				canvas.drawRect(x, y, x + widthOfItem, y + heightOfItem, paint);

				x += widthOfItem;
				counter ++;
				if (counter == 2) {
					x = getPaddingLeft();
					y += heightOfItem;
					counter = 0;
				}
			}
		} else {
			for (final Integer color : colors) {
				if (color == HEADER_COLOR) {
					continue;
				}
				
				// An empty entry keeps its strip but draws nothing visible.
				paint.setColor(color == EMPTY_COLOR ? Color.TRANSPARENT : color);
	
				// Each fan entry is a full-width strip half an item high, stacked down the view;
				// headers take no space.
				canvas.drawRect(x, y, x + widthOfItem, y + heightOfItem / 2, paint);
	
				y += heightOfItem / 2;
			}
		}
	}
}
