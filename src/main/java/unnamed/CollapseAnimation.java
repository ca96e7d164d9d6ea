/*
 * Animates HelpLayout's layout params toward its recorded collapsed size, with one requestLayout
 * per frame.
 */
package unnamed;

import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.dorrarex.lightscanner.gui.controls.HelpLayout;

/**
 * Shrinks the layout's params back to the collapsed size HelpLayout recorded at expand. The
 * height shrinks from currentHeight by the distance between height and the collapsed height.
 */
public class CollapseAnimation extends Animation {
    private final HelpLayout layout;
    private final int height;
    private final int currentHeight;
    private final int currentWidth;

    public CollapseAnimation(HelpLayout layout, int height, int currentHeight) {
        this.layout = layout;
        this.height = height;
        this.currentHeight = currentHeight;
        // Read once at construction, so the width animates from the size measured before
        // collapsing starts.
        this.currentWidth = layout.getMeasuredWidth();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Read from HelpLayout on every frame rather than stored.
        int collapsedWidth = HelpLayout.getCollapsedWidth(layout);
        int collapsedHeight = HelpLayout.getCollapsedHeight(layout);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        // Example: currentWidth 400, collapsed width 100 and time 0.5 give 400 - 150 = 250; at
        // time 1 the width is 100.
        params.width = currentWidth - (int) ((currentWidth - collapsedWidth) * interpolatedTime);
        params.height = currentHeight - (int) ((height - collapsedHeight) * interpolatedTime);
        layout.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        // True because width and height both change while the animation runs.
        return true;
    }
}
