/*
 * An ImageView that sizes itself to keep its drawable's aspect ratio inside the space it is
 * offered, optionally capped at a fraction of a chosen ancestor's size. The constructor reads the
 * styled attributes once into final fields. onMeasure first turns the incoming measure specs into
 * content-area ceilings by subtracting padding. It can then tighten those ceilings from the
 * ancestor whose id matches parentViewId. Finally it picks a fit mode from the adjust bits and
 * passes EXACTLY specs to ImageView.onMeasure, or falls back to the original specs.
 */
package com.mivorio.dev842139.app1074577;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * A value of -1 means no ancestor cap; otherwise it is the id searched for up the parent chain
     * in onMeasure.
     */
    private final int parentViewId;
    /**
     * Both ratios default to 1.0, and the ancestor cap is only looked up when at least one of them
     * differs from 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit set: bit 0x1 adjusts width and bit 0x2 adjusts height, so a value of 3
        // adjusts both.
        this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 1;
        this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 2;
        this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentView, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Recycling must come after every attribute read, since the TypedArray may not be used
        // once returned.
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The spec mode is ignored, so the size is treated as a ceiling whatever the mode is.
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int hpadding = this.getPaddingLeft() + this.getPaddingRight();
        final int vpadding = this.getPaddingTop() + this.getPaddingBottom();
        // Ceilings are content sizes without padding, kept as doubles for the ratio math, and go
        // negative if padding exceeds the offered size.
        double widthCeiling = widthSize - hpadding;
        double heightCeiling = heightSize - vpadding;
        if (this.parentViewId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            View parent = (View)this.getParent();
            // Climbs ancestors until one has the matching id or the chain ends; the first match
            // ends the search whether or not it has layout params.
            while (parent != null) {
                if (parent.getId() == this.parentViewId) {
                    final ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        // Limit the available space to a fraction of the referenced ancestor's size
                        final double maxWidth =
                                ((params.width > 0)       ? (this.widthRatio * params.width)
                                                        : (this.widthRatio * parent.getMeasuredWidth()))
                                  - hpadding;

                        // Example: heightRatio 0.5 with a MATCH_PARENT height (negative) and a
                        // measured height of 800 gives 400 minus vpadding, so 380 with 20 px of
                        // padding.
                        final double maxHeight =
                                ((params.height > 0)      ? (this.heightRatio * params.height)
                                                         : (this.heightRatio * parent.getMeasuredHeight()))
                                  - vpadding;

                        // The cap only ever lowers a ceiling, and a non-positive maximum, such as
                        // from an ancestor measured at 0, leaves it unchanged.
                        if (maxWidth > 0.0 && widthCeiling > maxWidth) {
                            widthCeiling = maxWidth;
                        }
                        if (maxHeight > 0.0 && heightCeiling > maxHeight) {
                            heightCeiling = maxHeight;
                        }
                        break;
                    } else {
                        break;
                    }
                } else {
                    parent = (View)parent.getParent();
                }
            }
        }
        final Drawable drawable = this.getDrawable();
        if (drawable != null) {
            // Both bits scale the drawable to fit both ceilings. For ceilings 300x400 and a
            // 600x400 drawable, wr 0.5 and hr 1.0 give ratio 0.5, so 300x200 plus padding, with
            // +0.5 rounding to the nearest pixel.
            if (this.adjustWidth && this.adjustHeight) {
                final double intrinsicWidth = drawable.getIntrinsicWidth();
                final double intrinsicHeight = drawable.getIntrinsicHeight();
                // A drawable with no intrinsic size reports a non-positive value and gets ordinary
                // ImageView measuring.
                if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
                    final double wr = Math.abs(widthCeiling / intrinsicWidth);
                    final double hr = Math.abs(heightCeiling / intrinsicHeight);
                    final double ratio = Math.min(wr, hr);
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(intrinsicWidth * ratio + 0.5) + hpadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(intrinsicHeight * ratio + 0.5) + vpadding, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.adjustWidth) {
                final double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0.0) {
                    final double intrinsicHeight = drawable.getIntrinsicHeight();
                    // The width spec passes through unchanged and the height follows the width
                    // ceiling. widthCeiling 300 with a 600x400 drawable gives 200 plus vpadding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(widthCeiling * intrinsicHeight / intrinsicWidth + 0.5) + vpadding, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.adjustHeight) {
                final double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0.0) {
                    final double intrinsicWidth = drawable.getIntrinsicWidth();
                    // This mirrors the width case: the height spec is kept and the width is
                    // derived from the height ceiling times the drawable's width-to-height ratio.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(heightCeiling * intrinsicWidth / intrinsicHeight + 0.5) + hpadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
