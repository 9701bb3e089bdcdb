/*
 * Checks the measured size of AspectRatioImageView showing a 200x100 drawable, under different
 * adjust flags, measure-spec modes and ancestor ratio caps. Each test builds the view from an
 * attribute set, measures it with given width and height specs and compares the result as a WxH
 * string, so a failure shows both sides at once.
 */
package com.miritix.felakuti;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

/** The view takes its drawable's aspect ratio from its XML attributes. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * An activity that is only created serves as the context; the views are measured directly and
     * never laid out in a window.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    @Test
    public void adjustingBothSidesFitsTheDrawableInsideTheSpace() {
        AspectRatioImageView view = view(adjust("width|height"));
        // Both sides at most 300: the 2:1 drawable is limited by width, giving 300x150.
        assertMeasures(view, 300, 150, AT_MOST, 300, AT_MOST, 300);
        // A height left open, as in a scrolling list, leaves the width to decide.
        assertMeasures(view, 300, 150, EXACTLY, 300, UNSPECIFIED, 0);
    }

    @Test
    public void oneAdjustedSideFollowsTheOtherSide() {
        AspectRatioImageView width = view(adjust("width"));
        // An exact width of 300 with room for the height gives 300 / 2 = 150.
        assertMeasures(width, 300, 150, EXACTLY, 300, AT_MOST, 1000);
        AspectRatioImageView height = view(adjust("height"));
        // An exact height of 80 gives a width of 80 x 2 = 160, well inside the 1000 allowed.
        assertMeasures(height, 160, 80, AT_MOST, 1000, EXACTLY, 80);
    }

    @Test
    public void ratiosCapTheSizeToAFractionOfTheNamedAncestor() {
        AspectRatioImageView view = view(adjust("width|height")
                .addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.25").addAttribute(R.attr.heightRatio, "0.75"));
        // The ancestor carries the id named by parentId, and the view sits one level below it, so
        // the lookup has to pass its direct parent.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        // Layout params give the ancestor its 400x400 size without it ever being measured.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        parent.addView(view);
        // 400 x 0.25 = 100 wide at most: the 200x100 drawable scales to 100x50.
        assertMeasures(view, 100, 50, EXACTLY, 400, EXACTLY, 400);
    }

    private static AttributeSetBuilder adjust(String flags) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, flags);
    }

    /** The view built from the attributes, showing a 200x100 drawable. */
    private AspectRatioImageView view(AttributeSetBuilder attrs) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        // An intrinsic size of 200x100 fixes the ratio at 2:1 in every test.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void assertMeasures(AspectRatioImageView view, int width, int height,
            int widthMode, int widthSize, int heightMode, int heightSize) {
        // Size and mode are packed into one int per side, the form a parent passes to measure.
        view.measure(MeasureSpec.makeMeasureSpec(widthSize, widthMode),
                MeasureSpec.makeMeasureSpec(heightSize, heightMode));
        assertEquals(width + "x" + height,
                view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }
}
