/*
 * Measures AspectRatioImageView with a 200 by 100 drawable under each fit setting and under a cap
 * taken from a reference view, and checks that SlidingPanel hides itself when its animation ends.
 * measure fixes the width exactly and gives an at-most height, and the expected numbers follow
 * from those specs.
 */
package com.garvevik.gong;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * widthRatio also points the view at the reference id recycler; the drawable's 2:1 ratio
     * drives every expected size.
     */
    private AspectRatioImageView image(String fit, String widthRatio, int referenceId) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.referenceViewId, "@id/recycler");
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int[] measure(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewFitsTheDrawableAndTheReferenceCap() {
        // Fit to width: 400 wide gives 400 / 2 = 200 high.
        assertEquals(200, measure(image("width", null, 0), 400, 1000)[1]);
        // Fit to height: a 200 high limit gives 2 * 200 = 400 wide.
        assertEquals(400, measure(image("height", null, 0), 1000, 200)[0]);
        // Both: 300 wide gives 150 high, which stays under the 300 limit.
        int[] both = measure(image("width|height", null, 0), 300, 300);
        assertEquals(300, both[0]);
        assertEquals(150, both[1]);

        // Capped at half the width of the reference ancestor (600 wide): 300 wide content gives 150 high
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(R.id.recycler);
        AspectRatioImageView capped = image("width", "0.5", R.id.recycler);
        reference.addView(capped);
        activity.setContentView(reference, new FrameLayout.LayoutParams(600, 600));
        assertEquals(150, measure(capped, 600, 1000)[1]);
    }

    @Test
    public void slidingPanelInflatesAndHidesWhenItsAnimationEnds() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build();
        SlidingPanel panel = new SlidingPanel(activity, attrs);
        // Calls the listener directly with no animation; the panel ends up GONE.
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }
}
