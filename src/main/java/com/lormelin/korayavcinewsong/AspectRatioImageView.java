/*
 * An ImageView that sizes itself to keep its drawable's intrinsic aspect ratio, optionally capped
 * by a fraction of a chosen ancestor's size. The constructor reads a fit-mode bitmask, an ancestor
 * id and two ratios from styled attributes. onMeasure first works out the content-box size from
 * the measure specs, then shrinks it to the ancestor's scaled size when one is configured. It then
 * picks height-from-width, width-from-height or a fit both ways, and passes EXACTLY specs to
 * ImageView.onMeasure. With no drawable, or a drawable lacking intrinsic dimensions, it falls back
 * to the default measurement.
 */
package com.lormelin.korayavcinewsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Both flags are true when the fit attribute holds 3; both false for 0, which leaves measuring
	 * to ImageView.
	 */
	private final boolean fitHeightToWidth;
	private final boolean fitWidthToHeight;
	private final int targetParentId;
	private final double parentWidthRatio;
	private final double parentHeightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		// Attributes are read by position (0 to 3), so each index must match the order of entries
		// in R.styleable.AspectRatioImageView.
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// fit flags: 1 = height follows width, 2 = width follows height
		fitHeightToWidth = (typedArray.getInt(0, 0) & 1) == 1;
		fitWidthToHeight = (typedArray.getInt(0, 0) & 2) == 2;
		// -1 means no ancestor restriction; onMeasure checks for it before walking the parents.
		targetParentId = typedArray.getResourceId(2, -1);
		// Both ratios default to 1.0, and when both are 1.0 the ancestor lookup is skipped even if
		// an id was given.
		parentWidthRatio = typedArray.getFloat(3, 1.0f);
		parentHeightRatio = typedArray.getFloat(1, 1.0f);

		// The TypedArray goes back to the pool here and must not be read after this call.
		typedArray.recycle();

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();

		// Content-box size: the spec size minus padding. An UNSPECIFIED side sets no bound; the
		// fit below then follows the other side.
		double targetWidth = MeasureSpec.getSize(widthMeasureSpec)
				- paddingWidth;
		double targetHeight = MeasureSpec.getSize(heightMeasureSpec)
				- paddingHeight;

		// Parent size restriction
		if (this.targetParentId != -1
				&& (this.parentWidthRatio != 1.0f || this.parentHeightRatio != 1.0f)) {
			ViewParent tp = this.getParent();
			// Walks upward until an ancestor with the target id is found or the chain reaches a
			// parent that is not a View; only the first match is used.
			while (tp != null && tp instanceof View) {
				View parentView = (View) tp;
				if (parentView.getId() == this.targetParentId) {
					ViewGroup.LayoutParams lp = parentView.getLayoutParams();
					if (lp != null) {
						double restrainedWidth = -1;
						double restrainedHeight = -1;
						// Only a fixed pixel size is > 0; MATCH_PARENT and WRAP_CONTENT fall back
						// to the ancestor's last measured size. Example: lp.width 400, ratio 0.5,
						// padding 20 gives 180.
						if (lp.width > 0) {
							restrainedWidth = lp.width * parentWidthRatio
									- paddingWidth;
						} else {
							restrainedWidth = parentView.getMeasuredWidth()
									* parentWidthRatio - paddingWidth;
						}
						if (lp.height > 0) {
							restrainedHeight = lp.height * parentHeightRatio
									- paddingHeight;
						} else {
							restrainedHeight = parentView.getMeasuredHeight()
									* parentHeightRatio - paddingHeight;
						}
						// The cap only ever shrinks the target, and a non-positive restrained size
						// is ignored.
						if (restrainedWidth > 0 && targetWidth > restrainedWidth) {
							targetWidth = restrainedWidth;
						}
						if (restrainedHeight > 0
								&& targetHeight > restrainedHeight) {
							targetHeight = restrainedHeight;
						}
					}
					break;
				}
				tp = tp.getParent();
			}
		}

		Drawable d = getDrawable();
		if (d == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			if (this.fitHeightToWidth && this.fitWidthToHeight) {
				// fit both ways based on ratios

				double drawableWidth = d.getIntrinsicWidth();
				double drawableHeight = d.getIntrinsicHeight();

				// Drawables without an intrinsic size report -1, which sends measurement to the
				// default path.
				if (drawableWidth > 0 && drawableHeight > 0) {
					double widthRatio = targetWidth / drawableWidth;
					double heightRatio = targetHeight / drawableHeight;
					// Example: target 300x200, drawable 100x50 gives ratios 3 and 4; the smaller,
					// 3, yields 300x150 plus padding. An UNSPECIFIED side copies the other side's
					// ratio so it does not limit the result.
					if (heightMeasureMode == MeasureSpec.UNSPECIFIED)
						heightRatio = widthRatio;
					else if (widthMeasureMode == MeasureSpec.UNSPECIFIED)
						widthRatio = heightRatio;
					// abs keeps the ratio non-negative when padding exceeds the spec size and the
					// target goes below zero.
					double ratio = Math.min(Math.abs(widthRatio),
							Math.abs(heightRatio));

					// Adding 0.5 before the int cast rounds to the nearest pixel.
					super.onMeasure(
							MeasureSpec
									.makeMeasureSpec(
											(int) (drawableWidth * ratio + 0.5)
													+ paddingWidth,
											MeasureSpec.EXACTLY),
							MeasureSpec
									.makeMeasureSpec(
											(int) (drawableHeight * ratio + 0.5)
													+ paddingHeight,
											MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.fitHeightToWidth) {
				double drawableWidth = d.getIntrinsicWidth();

				if (drawableWidth > 0) {
					// Example: target width 200, drawable 400x300 gives (int)(0.5 + 200*300/400) =
					// 150. The width spec is passed through unchanged.
					int newHeight = (int) (0.5 + targetWidth
							* d.getIntrinsicHeight() / drawableWidth);

					super.onMeasure(widthMeasureSpec, MeasureSpec
							.makeMeasureSpec(newHeight + paddingHeight,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.fitWidthToHeight) {
				double drawableHeight = d.getIntrinsicHeight();

				if (drawableHeight > 0) {
					// Mirror of the branch above: width is derived from the target height, and the
					// height spec is passed on unchanged.
					int newWidth = (int) (0.5 + targetHeight
							* d.getIntrinsicWidth() / drawableHeight);

					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth
							+ paddingWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}
}
