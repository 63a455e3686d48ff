/*
 * Decorates a RecyclerView laid out by a LinearLayoutManager with the theme's listDivider, placed
 * before each item past position 0 whose ViewHolder implements DividerProvider and returns true.
 * getItemOffsets reserves room for the divider plus padding, with extra edge padding at the first
 * content item and the last item, and onDraw paints the divider at the start of that room.
 * ViewHolders without DividerProvider fall back to defaultVisible, which this class never sets, so
 * they get none.
 */
package com.dortalin.find;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

	private Drawable       divider;
	private int            dividerPadding;
	private int            edgePadding;
	private int            orientation;
	private boolean        hasHeader;
	private boolean        defaultVisible;
	
	/**
	 * Orientation must be LinearLayoutManager.HORIZONTAL or VERTICAL, otherwise
	 * IllegalArgumentException; hasHeader is always set, making position 1 the first content item,
	 * and both paddings take R.dimen.material_padding.
	 */
	public SelectiveDividerItemDecoration(Context context, AttributeSet attrs,int orientation) {
		TypedArray styledAttributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
		divider = styledAttributes.getDrawable(0);
		styledAttributes.recycle();

		if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
			throw new IllegalArgumentException("invalid orientation");
		} else {
			this.orientation = orientation;
			hasHeader = true;
		}
		dividerPadding  = edgePadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
	}

	private boolean shouldDrawDivider(View view, RecyclerView parent) {
		boolean visible    = defaultVisible;
		RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
		if (viewHolder instanceof DividerProvider) {
			visible = ((DividerProvider)viewHolder).isDividerEnabled();
		}				
		return visible;
	}
	
	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView recyclerView, RecyclerView.State state) {
		// Vertical example, divider 1 px, both paddings 16: position 1 with a divider gets top 1 +
		// 16 + 16 = 33; a middle item with a divider gets 17, one without gets 0; the last item
		// gets bottom 16. In a two-item list position 1 matches the header test first, so it never
		// also gets the footer padding.
		int itemPosition                  = recyclerView.getChildLayoutPosition(view);
		RecyclerView.Adapter adapter      = recyclerView.getAdapter();
		int adapterItemCount              = adapter.getItemCount();
		int headerEndPadding, footerEndPadding;
		headerEndPadding = footerEndPadding = 0;
		if (itemPosition == (hasHeader ? 1 : 0)) {
			headerEndPadding = edgePadding;
		} else if (itemPosition == adapterItemCount-1) {
			footerEndPadding = edgePadding;
		}
		    // only check for items from the second position on
		if (itemPosition > 0) {
			if (shouldDrawDivider(view, recyclerView)) {
				// dividerPadding is added only when a divider is drawn, so hidden dividers leave
				// no gap.
				headerEndPadding += dividerPadding;
				if (orientation == LinearLayoutManager.VERTICAL) {
					outRect.set(0, divider.getIntrinsicHeight()+headerEndPadding, 0, footerEndPadding);
				} else {
					outRect.set(divider.getIntrinsicWidth()+headerEndPadding, 0, footerEndPadding, 0);
				}
			} else {
				if (orientation == LinearLayoutManager.VERTICAL) {
					outRect.set(0, headerEndPadding, 0, footerEndPadding);
				} else {
					outRect.set(headerEndPadding, 0, footerEndPadding, 0);
				}
			}
		} else {
			if (orientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, headerEndPadding, 0, footerEndPadding);
			} else {
				outRect.set(headerEndPadding, 0, footerEndPadding, 0);
			}
		}
	}

	@Override
	public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
		int left, right, top, bottom;
		if (orientation == LinearLayoutManager.VERTICAL) {
			left             = parent.getPaddingLeft();
			right            = parent.getWidth() - parent.getPaddingRight();
			final int childCount = parent.getChildCount();
			int dividerHeight    = divider.getIntrinsicHeight();
			// As in getItemOffsets, the item at position 0 gets no divider.
			for (int i = 0; i < childCount; i++) {
				final View child             = parent.getChildAt(i);
				if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
					final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					final int dividerOffset  = (int)(child.getTranslationY() + 0.5f);
					// Subtracting the margin and full decoration height puts the divider at the
					// very start of the space getItemOffsets reserved, with the padding between it
					// and the item; adding translationY, rounded half up by the + 0.5f, makes it
					// follow animating items.
					top              = child.getTop() - params.topMargin - parent.getLayoutManager().getTopDecorationHeight(child) + dividerOffset;
					bottom           = top + dividerHeight;
					divider.setBounds(left, top, right, bottom);
					divider.draw(canvas);
				}
			}
	
		} else {  // horizontal orientation
			top               = parent.getPaddingTop();
			bottom            = parent.getHeight() - parent.getPaddingBottom();
			final int childCount     = parent.getChildCount();
			int dividerWidth  = divider.getIntrinsicWidth();
			for (int i = 0; i < childCount; i++) {
				final View child             = parent.getChildAt(i);
				if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
					final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					final int dividerOffset  = (int) (child.getTranslationX() + 0.5f);
					// Horizontal counterpart: the divider sits at the left edge of the reserved
					// space and follows translationX.
					left             = child.getLeft() - params.leftMargin - parent.getLayoutManager().getLeftDecorationWidth(child) + dividerOffset;
					right            = left + dividerWidth;
					divider.setBounds(left, top, right, bottom);
					divider.draw(canvas);
				}
			}
		}
	}

	/**
	 * Implemented by ViewHolders to decide per item whether a divider precedes them.
	 */
	public static interface DividerProvider {
		boolean isDividerEnabled();
	}

}
