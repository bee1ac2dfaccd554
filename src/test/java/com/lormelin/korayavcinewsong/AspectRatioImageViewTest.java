/*
 * Checks how AspectRatioImageView measures itself. Each test builds the view from styleable
 * attributes, gives it a 2:1 drawable and measures it with given specs. In the first test an
 * ancestor whose id matches parentId limits the box by its own size times the ratios. In the
 * second test, with no ancestor, only the width spec decides.
 */
package com.lormelin.korayavcinewsong;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * AspectRatioImageView (issue 2 item 9): built from its styleable attributes, it measures itself to
 * its drawable's aspect ratio within the box its spec and its capped ancestor leave.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** Fit both ways, ancestor 400x1000 capped to half its width: a 200x100 drawable gets 200x100. */
    @Test
    public void keepsAspectRatioWithinCappedAncestor() {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        // This id is what parentId names, so the view finds this frame as the ancestor that limits
        // its box.
        ancestor.setId(R.id.recycler);
        // The caps come from this 400x1000 size: width 400 × 0.5 = 200 and height 1000 × 0.9 =
        // 900.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        // The fit flags allow the view to scale in both directions. parentWidthRatio and
        // parentHeightRatio scale the ancestor's size into upper bounds.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "heightToWidth|widthToHeight")
                .addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.parentWidthRatio, "0.5")
                .addAttribute(R.attr.parentHeightRatio, "0.9")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // The view is attached before measuring, so it can reach the ancestor at measure time.
        ancestor.addView(view);

        // The spec alone would allow 600x600, which gives 600x300.
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
        // The width is limited to min(600, 200) = 200. The 2:1 drawable then needs 100 of height,
        // which fits under both 600 and 900.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    /** Fit both ways in a vertical scroll (height UNSPECIFIED, size 0): the width alone decides. */
    @Test
    public void unspecifiedHeightFollowsWidth() {
        // There is no parentId here, so no ancestor limits the box and only the measure specs
        // apply.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "heightToWidth|widthToHeight").build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);

        // UNSPECIFIED with size 0 sets no height limit. The exact width of 300 yields a height of
        // 300 / 2 = 150.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
