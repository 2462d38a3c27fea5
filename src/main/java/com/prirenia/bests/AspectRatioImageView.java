package com.prirenia.bests;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/*
	If "keepWidthRatio" is true, changes the height of view to keep a constant aspect ratio determined
	by the width of attached image. 'keepHeightRatio' does similar thing, but based on attached image's height.
	Also, if "ratioParentId" is set (not View.NO_ID), tries to limit the bounds of this view to some fraction of the bounds
	of that ancestor view: widthRatio * its width and heightRatio * its height.
*/
public class AspectRatioImageView extends ImageView {
	/**
	 * Both flags are bits of one integer attribute at index 0: bit 0x1 sets keepWidthRatio and bit
	 * 0x2 sets keepHeightRatio, so a value of 3 sets both.
	 */
	private final boolean keepWidthRatio;
	private final boolean keepHeightRatio;
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;


	public AspectRatioImageView (Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}


	public AspectRatioImageView (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		keepWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_keepRatio, 0) & 0x1) == 0x1;
		keepHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_keepRatio, 0) & 0x2) == 0x2;
		// View.NO_ID means no ancestor limit, and onMeasure then skips the ancestor search.
		ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParentId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		a.recycle();
	}


	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		int paddingW = getPaddingLeft() + getPaddingRight();
		int paddingH = getPaddingTop() + getPaddingBottom();

		// These are content sizes, the spec size less padding. For example, a spec of 400 with 16
		// px padding on each side gives 368.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingH;


		// Attempt to get the dimensions of the parent with a certain ID.
		if (ratioParentId != View.NO_ID && (widthRatio != 1.00000 || heightRatio != 1.00000)) {
			ViewParent parent = getParent();
			View p = null;

			// Get parent view for this view:
			// The window's root has a parent that is not a view, and the search ends there.
			while (parent instanceof View && (p = (View) parent) != null) {
				int pid = p.getId();

				if (pid == ratioParentId) {
					double widthLimit = -1;
					double heightLimit = -1;

					// Found the parent view we're interested in;
					// get its current set dimensions; may be EXACTLY, MAX, or unset...
					ViewGroup.LayoutParams viewLayoutParams = p.getLayoutParams();

					if (viewLayoutParams != null) {
						// A positive layout width is a fixed pixel size. MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's measured width is used
						// instead, which may still be 0 if it has not been measured yet.
						double pageWidth = (viewLayoutParams.width > 0) ? viewLayoutParams.width : p.getMeasuredWidth();

						// For example, an ancestor 1000 px wide with widthRatio 0.5 and 32 px of
						// padding gives a limit of 468.
						widthLimit = pageWidth * widthRatio - paddingW;

						if (viewLayoutParams.height > 0) {        // Forced at this size...
							heightLimit = viewLayoutParams.height * heightRatio - paddingH;
						}
						else {
							double pageHeight = p.getMeasuredHeight();

							heightLimit = pageHeight * heightRatio - paddingH;
						}

						// A limit only ever shrinks the bounds. A limit of zero or less, as from
						// an unmeasured ancestor, is ignored.
						if (widthLimit > 0 && maxWidth > widthLimit) {
							maxWidth = widthLimit;
						}
						if (heightLimit > 0 && maxHeight > heightLimit) {
							maxHeight = heightLimit;
						}
					}

					// Only the first ancestor with a matching id is used.
					break;
				}
				else {
					parent = p.getParent();

					if (parent == null) {    // We never found the parent...
						break;
					}
				}
			}
		}


		Drawable d = getDrawable();

		if (d != null) {
			if (keepWidthRatio && keepHeightRatio) {    // If neither dimension can exceed the maximum allowed dimension...
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();

				// A drawable with no intrinsic size reports -1, and then the incoming specs pass
				// through unchanged.
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					double dw = Math.abs(maxWidth / intrinsicWidth);
					double dh = Math.abs(maxHeight / intrinsicHeight);
					// The smaller scale keeps both sides inside the bounds. For example, bounds of
					// 300x400 and an image of 600x400 give 0.5 and 1.0, so the image is sized to
					// 300x200 before padding; adding 0.5 rounds to the nearest pixel.
					double scale = Math.min(dw, dh);

					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * scale + 0.5) + paddingW, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (intrinsicHeight * scale + 0.5) + paddingH, MeasureSpec.EXACTLY);
				}

				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (keepWidthRatio) {    // If width is variable or exact, multiply set width, or if exact, adjusted width, by aspect ratio
				// For example, maxWidth 300 with a 600x400 image gives a height of 200.
				double intrinsicWidth = d.getIntrinsicWidth();

				if (intrinsicWidth > 0) {
					double intrinsicHeight = d.getIntrinsicHeight();
					double adjustedHeight = maxWidth * intrinsicHeight / intrinsicWidth;

					// Only the height becomes EXACTLY; the width spec passes through unchanged.
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (adjustedHeight + 0.5) + paddingH, MeasureSpec.EXACTLY);

					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (keepHeightRatio) {    // If height is variable or exact, multiply set height, or if exact, adjusted height, by aspect ratio
				double intrinsicHeight = d.getIntrinsicHeight();

				if (intrinsicHeight > 0) {
					double intrinsicWidth = d.getIntrinsicWidth();
					// For example, maxHeight 200 with a 600x400 image gives a width of 300; the
					// height spec is left unchanged.
					double adjustedWidth = maxHeight * intrinsicWidth / intrinsicHeight;

					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (adjustedWidth + 0.5) + paddingW, MeasureSpec.EXACTLY);

					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {        // No aspect ratio to preserve; use dimensions passed to this view
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
