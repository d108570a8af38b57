package com.dalrinor.ruthsahanayathebestsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that adjust its content in size while keeping its aspect ratio.
 * The adjusted size will never be larger then the size of its parents.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int targetViewId;
	private final double widthRatio;
	private final double heightRatio;

	/**
	 * @see ImageView#ImageView(Context, AttributeSet)
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * @see ImageView#ImageView(Context, AttributeSet, int)
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray arr = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// The adjust attribute is a bit mask: bit 1 adjusts the width and bit 2 the height, so a value of 3
		// adjusts both.
		this.adjustWidth = (arr.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		this.adjustHeight = (arr.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// With no target view (View.NO_ID) the ancestor walk below is skipped.
		this.targetViewId = arr.getResourceId(R.styleable.AspectRatioImageView_targetViewId, View.NO_ID);
		this.widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		arr.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// get width and height of the parent
		final int wmode = MeasureSpec.getMode(widthMeasureSpec);
		final int hmode = MeasureSpec.getMode(heightMeasureSpec);
		final int wsize = MeasureSpec.getSize(widthMeasureSpec);
		final int hsize = MeasureSpec.getSize(heightMeasureSpec);

		// ...with paddings taking into account
		final int pw = this.getPaddingLeft() + this.getPaddingRight();
		final int ph = this.getPaddingTop() + this.getPaddingBottom();
		// This is the room left for the content once padding is taken off the size given by the
		// parent.
		double rw = MeasureSpec.getSize(widthMeasureSpec) - pw;
		double rh = MeasureSpec.getSize(heightMeasureSpec) - ph;

		// Scale the width and height with resp. to the target view using the
		// provided ratios.
		if (this.targetViewId != View.NO_ID
				&& ((this.widthRatio != 1.0) || (this.heightRatio != 1.0))) {
			ViewParent v = this.getParent();
			// Walks up the ancestors until the first one with the target id. It stops there even
			// if that view has no layout params.
			while (v != null) {
				if (((View) v).getId() == this.targetViewId) {
					ViewGroup.LayoutParams lp = ((View) v).getLayoutParams();
					if (lp != null) {
						// without an explicit size in the layout params, use
						// the measured size instead.
						final double trw = ((lp.width > 0) ? lp.width
								: ((View) v).getMeasuredWidth());

						final double trh = ((lp.height > 0) ? lp.height :
								((View) v).getMeasuredHeight());

						final double sw = (trw * this.widthRatio) - pw;
						final double sh = (trh * this.heightRatio) - ph;

						// The target can only shrink the room, never grow it. A non-positive
						// scaled size is ignored. For example, a target 400 wide with ratio 0.5
						// and padding 20 gives sw = 180.
						if ((sw > 0) && (rw > sw)) {
							rw = sw;
						}

						if ((sh > 0) && (rh > sh)) {
							rh = sh;
						}
					}
					break;
				}
				v = v.getParent();
			}
		}

		final Drawable dr = this.getDrawable();
		if ((dr != null)) {
			if (this.adjustWidth && this.adjustHeight) {
				final double w = dr.getIntrinsicWidth();
				final double h = dr.getIntrinsicHeight();
				// A drawable with no intrinsic size cannot be scaled, so the default measuring
				// applies.
				if ((w <= 0) || (h <= 0)) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

				// One scale factor fits both sides. For example, a 200x100 drawable in a 300x300
				// room gives s = min(1.5, 3) = 1.5, so the view is 300x150 plus padding.
				final double s = Math.min(Math.abs(rw / w), Math.abs(rh / h));

				super.onMeasure(
						MeasureSpec.makeMeasureSpec(
								(int) (w * s + 0.5) + pw,
								MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(
								(int) (h * s + 0.5) + ph,
								MeasureSpec.EXACTLY));
				return;
			} else if (this.adjustWidth) {
				final double w = dr.getIntrinsicWidth();
				if (w > 0) {
					final double h = dr.getIntrinsicHeight();
					// The width stays as the parent asked and the height follows the drawable's
					// ratio. For example, rw = 300 and a 200x100 drawable give 150.
					final double s = (rw * h) / w;
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(
									(int) (s + 0.5) + ph,
									MeasureSpec.EXACTLY));
					return;
				} else {
					// not suitable, leave it to super to handle.
				}
			} else if (this.adjustHeight) {
				final double h = dr.getIntrinsicHeight();
				if (h > 0) {
					final double w = dr.getIntrinsicWidth();
					// The height stays as the parent asked and the width follows the drawable's
					// ratio. For example, rh = 100 and a 200x100 drawable give 200.
					final double s = (rh * w) / h;
					super.onMeasure(MeasureSpec.makeMeasureSpec(
							(int) (s + 0.5) + pw, MeasureSpec.EXACTLY),
							heightMeasureSpec);
					return;
				} else {
					// not suitable, leave it to super to handle.
				}
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
