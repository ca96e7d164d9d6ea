/*
 * On each frame, interpolates HelpLayout's params from its recorded collapsed size to a target
 * width and height, then requests layout.
 */
package unnamed;

import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.dorrarex.lightscanner.gui.controls.HelpLayout;

/**
 * Grows the layout's params from the collapsed size HelpLayout recorded to the given size.
 */
public class ExpandAnimation extends Animation {
    private final HelpLayout layout;
    private final int width;
    private final int height;

    public ExpandAnimation(HelpLayout layout, int width, int height) {
        this.layout = layout;
        this.width = width;
        this.height = height;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Read on every frame, so the start point is whatever collapsed size HelpLayout holds at
        // that moment.
        int collapsedWidth = HelpLayout.getCollapsedWidth(layout);
        int collapsedHeight = HelpLayout.getCollapsedHeight(layout);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        // Example: collapsed 100, target 400 and time 0.25 give 100 + 75 = 175; time 1 gives
        // exactly 400.
        params.width = collapsedWidth + (int) ((width - collapsedWidth) * interpolatedTime);
        params.height = collapsedHeight + (int) ((height - collapsedHeight) * interpolatedTime);
        layout.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        // The layout's size changes as the animation runs.
        return true;
    }
}
