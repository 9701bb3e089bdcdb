/*
 * An ImageView that measures itself to keep its drawable's aspect ratio inside the space it is
 * offered. The constructor reads XML attributes once: an adjust bit mask, an optional ancestor id,
 * and width and height ratios. onMeasure turns the measure specs into content-area limits by
 * subtracting padding, and can narrow them to a fraction of the named ancestor's size. It then
 * scales the drawable to those limits according to the adjust flags and hands EXACTLY specs to
 * ImageView's own measuring. Any case it cannot scale falls back to default measuring.
 */
package com.miritix.felakuti;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {

		super(context, attrs, defStyle);

		final TypedArray arr = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// The adjust attribute is read as a bit mask: 1 sets adjustWidth, 2 sets adjustHeight and
		// 3 sets both. The default of 0 leaves ImageView's measuring unchanged.
		adjustWidth = (arr.getInt(R.styleable.AspectRatioImageView_adjust, 0) & ADJUST_WIDTH) == ADJUST_WIDTH;
		adjustHeight = (arr.getInt(R.styleable.AspectRatioImageView_adjust, 0) & ADJUST_HEIGHT) == ADJUST_HEIGHT;
		// View.NO_ID means no ancestor is named, and the cap block below is skipped.
		parentId = arr.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		arr.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int w = widthMeasureSpec;
		int h = heightMeasureSpec;
		final int wMode = MeasureSpec.getMode(w);
		final int hMode = MeasureSpec.getMode(h);
		final int wPaddings = getPaddingLeft() + getPaddingRight();
		final int hPaddings = getPaddingTop() + getPaddingBottom();
		double scale, maxW, maxH;

		// An UNSPECIFIED side sets no limit; only an ancestor cap below can narrow it.
		maxW = wMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : MeasureSpec.getSize(w) - wPaddings;
		maxH = hMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : MeasureSpec.getSize(h) - hPaddings;

		// limit the size to a fraction of the given ancestor's size
		if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {

			ViewParent parent = this.getParent();
			// Walks up the parent chain until it finds the id, stopping at the first parent that
			// is not a View, such as the view root. An ancestor that is never found leaves the
			// limits as they are.
			while (parent != null && parent instanceof View) {
				if (((View) parent).getId() == parentId) {
					final android.view.ViewGroup.LayoutParams ancestorParams = ((View) parent)
							.getLayoutParams();
					if (ancestorParams != null) {
						// A fixed layout size in pixels takes precedence over the measured size,
						// which comes from an earlier pass and can be 0 on the first one. Example:
						// ancestor width 400, widthRatio 0.5 and padding 20 give capW = 180.
						double ref = ancestorParams.width > 0 ? ancestorParams.width
								: ((View) parent).getMeasuredWidth();
						double capW = ref * widthRatio - wPaddings;
						if (ancestorParams.height > 0) {
							ref = ancestorParams.height;
						} else {
							ref = ((View) parent).getMeasuredHeight();
						}
						double capH = ref * heightRatio - hPaddings;
						// A cap of zero or less is ignored, and a cap only ever lowers a limit.
						if (capW > 0 && maxW > capW) {
							maxW = capW;
						}
						if (capH > 0 && maxH > capH) {
							maxH = capH;
						}
					}
					break;
				}
				parent = ((View) parent).getParent();
			}
		}

		final Drawable d = getDrawable();

		if (d == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else if (adjustWidth && adjustHeight) {
			double dh = d.getIntrinsicHeight();
			double dw = d.getIntrinsicWidth();
			// Drawables without an intrinsic size report -1 and get default measuring, as do
			// views with no limit on either side.
			if (dw <= 0 || dh <= 0 || (Double.isInfinite(maxW) && Double.isInfinite(maxH))) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				// The smaller ratio fits both sides. Example: a 200x100 drawable with maxW 300 and
				// maxH 300 gives scale min(1.5, 3) = 1.5, so the content is 300x150 plus padding.
				// An infinite side yields an infinite ratio, so the finite side decides.
				scale = Math.min(Math.abs(maxW / dw), Math.abs(maxH / dh));
				w = wPaddings + (int) ((dw * scale) + 0.5);
				h = hPaddings + (int) ((dh * scale) + 0.5);
				w = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
				h = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
				super.onMeasure(w, h);
			}
		} else if (adjustWidth) {
			double dw = d.getIntrinsicWidth();
			if (dw <= 0 || Double.isInfinite(maxW)) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				double dh = d.getIntrinsicHeight();
				// With only adjustWidth, the width spec passes through unchanged and the height is
				// derived from maxW. Example: a 200x100 drawable with maxW 300 gives a content
				// height of 150.
				w = widthMeasureSpec;
				h = hPaddings + (int) ((dh * maxW / dw) + 0.5);
				h = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
				super.onMeasure(w, h);
			}
		} else if (adjustHeight) {
			double dh = d.getIntrinsicHeight();
			if (dh <= 0 || Double.isInfinite(maxH)) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				double dw = d.getIntrinsicWidth();
				// The mirror case keeps the height spec and derives the width from maxH.
				h = heightMeasureSpec;
				w = wPaddings + (int) ((dw * maxH / dh) + 0.5);
				w = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
				super.onMeasure(w, h);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}

	/**
	 * Every field is set once in the constructor.
	 */
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	private static final int ADJUST_WIDTH = 1;
	private static final int ADJUST_HEIGHT = 2;

}
