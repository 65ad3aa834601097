/*
 * Measures an AspectRatioImageView that shows a 600x400 drawable, with its adjust, ratio and
 * parentView attributes supplied through a Robolectric attribute set. measure places the view in a
 * plain FrameLayout inside an ancestor FrameLayout that has a square size and the id
 * android.R.id.content. It then measures the view with 1000 AT_MOST on both axes, so the ancestor
 * is the only other bound on its size.
 */
package com.mivorio.dev842139.app1074577;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * Only the intrinsic size matters here; the ShapeDrawable has no shape, so it draws nothing.
     */
    private static ShapeDrawable drawable(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    private static AspectRatioImageView measure(Activity activity, AttributeSet attrs, int ancestorSize) {
        FrameLayout ancestor = new FrameLayout(activity);
        // This id is what the "@android:id/content" parentView attribute in the first test
        // resolves to.
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(ancestorSize, ancestorSize));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(drawable(600, 400));
        parent.addView(view);
        // The same 1000 AT_MOST spec on both sides acts as the ceiling whenever no ancestor ratio
        // applies.
        int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        view.measure(spec, spec);
        return view;
    }

    @Test
    public void fitsDrawableRatioCappedByNamedAncestor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "3")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5")
                .addAttribute(R.attr.parentView, "@android:id/content")
                .build();
        AspectRatioImageView view = measure(activity, attrs, 600);
        // Ceilings of 300x300 from half the 600 ancestor; 600x400 scales by 0.5.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void adjustsOneSideFromTheOtherWithoutAncestor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet widthOnly = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "1").build();
        // Adjust "1" derives the height from the width, as the 667 below shows; the 600 ancestor
        // is passed but no parentView names it.
        AspectRatioImageView view = measure(activity, widthOnly, 600);
        // Height derived from the 1000 width ceiling: 1000 * 400 / 600.
        assertEquals(667, view.getMeasuredHeight());

        AttributeSet heightOnly = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "2").build();
        view = measure(activity, heightOnly, 600);
        // Adjust "2" derives the width from the 1000 height ceiling: 1000 * 600 / 400 = 1500,
        // which is larger than the 1000 AT_MOST width spec.
        assertEquals(1500, view.getMeasuredWidth());
    }
}
