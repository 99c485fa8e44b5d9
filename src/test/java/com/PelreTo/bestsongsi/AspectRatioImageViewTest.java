/*
 * Measures AspectRatioImageView under Robolectric with a 200x100 drawable, so every expected size
 * keeps a 2:1 ratio. One test checks the size taken from the drawable alone for each
 * drivenDimensions value. The other checks the cap set by a referenced ancestor's size times the
 * width and height ratios.
 */
package com.PelreTo.bestsongsi;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * Gives each view a drawable whose intrinsic 200x100 size fixes the 2:1 ratio that every
     * assertion below traces.
     */
    private static AspectRatioImageView view(AttributeSet attributes) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attributes);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static AspectRatioImageView view(String dimensions) {
        return view(Robolectric.buildAttributeSet().addAttribute(R.attr.drivenDimensions, dimensions).build());
    }

    /**
     * Returns the measured size as "WxH" so that one assertEquals checks both dimensions.
     */
    private static String measure(AspectRatioImageView view, int width, int widthMode, int height, int heightMode) {
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test public void takesItsSizeFromTheDrawablesAspectRatio() {
        // Both sides are only bounded. The 300 width gives 300 / 2 = 150 for the height, which is
        // under the 400 bound, so the height limit goes unused.
        assertEquals("300x150", measure(view("width|height"), 300, MeasureSpec.AT_MOST, 400, MeasureSpec.AT_MOST));
        // The width is fixed at 300 exactly, and the height follows the ratio to 150 instead of
        // taking the 400 bound.
        assertEquals("300x150", measure(view("width"), 300, MeasureSpec.EXACTLY, 400, MeasureSpec.AT_MOST));
        // The height is fixed at 150, and the width follows as 150 x 2 = 300, inside the 400
        // bound.
        assertEquals("300x150", measure(view("height"), 400, MeasureSpec.AT_MOST, 150, MeasureSpec.EXACTLY));
    }

    private static AspectRatioImageView referring(String referenceView) {
        return view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.drivenDimensions, "width|height")
                .addAttribute(R.attr.referenceView, referenceView)
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5")
                .build());
    }

    @Test public void referenceAncestorTimesItsRatiosCapsTheSize() {
        AspectRatioImageView view = referring("@android:id/content");
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 200));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(parent);
        parent.addView(view);
        // The ancestor's 400x200 layout size times 0.5 caps the view at 200x100. Without the cap
        // it would measure 300x150 as above. The view finds this ancestor without being attached
        // to a window.
        assertEquals("200x100", measure(view, 300, MeasureSpec.AT_MOST, 400, MeasureSpec.AT_MOST));

        // attached to a window, with no ancestor of that id: the search stops at the root, uncapped
        AspectRatioImageView unreferenced = referring("@id/audio_download_notification");
        // setup() takes the activity through its start-up lifecycle, so the view is attached to a
        // window.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(unreferenced);
        assertEquals("300x150", measure(unreferenced, 300, MeasureSpec.AT_MOST, 400, MeasureSpec.AT_MOST));
    }
}
