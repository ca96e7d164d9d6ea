/*
 * Robolectric tests that build each custom control from an attribute set made in code and check
 * how it renders text, picks a typeface, measures, reacts to clicks or animates. The font helper
 * reads the family name Robolectric records for a typeface, which for these controls is the asset
 * path of the font file. The HelpLayout test has to end each animation by hand, because
 * Robolectric runs animations but never draws.
 */
package com.dorrarex.lightscanner.gui.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dorrarex.lightscanner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own set-up activity
     * and its own record of started intents.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static String font(Typeface typeface) {
        return shadowOf(typeface).getFontDescription().getFamilyName();
    }

    @Test
    public void fontTextViewSetsHtmlLinksAndTypeface() {
        FontTextView view = new FontTextView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.htmlText, "<b>Safe</b> <a href=\"https://localhost/\">more</a>")
                .addAttribute(R.attr.htmlAllowLinks, "true")
                .addAttribute(R.attr.typeface, "1").build());
        // The HTML is parsed: the tags are stripped, <b> becomes the one StyleSpan and the link
        // becomes a URL span, which is not counted.
        Spanned text = (Spanned) view.getText();
        assertEquals("Safe more", text.toString());
        assertEquals(1, text.getSpans(0, text.length(), StyleSpan.class).length);
        assertTrue(view.getMovementMethod() instanceof LinkMovementMethod);
        // Typeface value "1" picks the bold file, the same as the value "bold" at the FontButton
        // test.
        assertEquals("fonts/RCB.TTF", font(view.getTypeface()));

        FontTextView plain = new FontTextView(activity, Robolectric.buildAttributeSet().build());
        // With no attributes there is no movement method and the regular font file is used.
        assertNull(plain.getMovementMethod());
        assertEquals("fonts/RCR.TTF", font(plain.getTypeface()));
    }

    @Test
    public void fontButtonGetsItsTypeface() {
        assertEquals("fonts/RCB.TTF", font(new FontButton(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.typeface, "bold").build()).getTypeface()));
        assertEquals("fonts/RCR.TTF", font(new FontButton(activity, Robolectric.buildAttributeSet().build()).getTypeface()));
    }

    @Test
    public void circleProgressBarMeasuresToItsBaseBitmapAndNeedsAProgressBitmap() {
        CircleProgressBar circle = new CircleProgressBar(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.baseBitmap, "@drawable/scan_circle_base")
                .addAttribute(R.attr.progressBitmap, "@drawable/scan_circle_progress")
                .addAttribute(android.R.attr.padding, "5px").build());
        // The exact 50 px width is overridden. Both sides come out at 210, square, taken from the
        // base bitmap rather than from the spec.
        circle.measure(MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        assertEquals(210, circle.getMeasuredWidth());
        assertEquals(210, circle.getMeasuredHeight());

        // Leaving out progressBitmap makes the constructor throw.
        assertThrows(RuntimeException.class, () -> new CircleProgressBar(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.baseBitmap, "@drawable/scan_circle_base").build()));
    }

    @Test
    public void boundedLinearLayoutBoundsOnlyScreensLargerThanMaxDpiInches() {
        int width = MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY);
        // The default screen is 320 x 470 px at 160 dpi: 2 inches across.
        BoundedLinearLayout bounded = new BoundedLinearLayout(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.maxInches, "1").build());
        // maxInches 1 at 160 dpi caps the width at 1 × 160 = 160 px, half of the 320 px asked for.
        bounded.measure(width, height);
        assertEquals(160, bounded.getMeasuredWidth());

        BoundedLinearLayout unbounded = new BoundedLinearLayout(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.maxInches, "3").build());
        // A 3-inch limit is 480 px, wider than the 2-inch screen, so the width passes through at
        // 320.
        unbounded.measure(width, height);
        assertEquals(320, unbounded.getMeasuredWidth());
    }

    @Test
    public void urlImageViewOpensItsUrlOnClick() {
        UrlImageView image = new UrlImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.url, "https://localhost/help").build());
        // The click starts an intent whose data is the url attribute.
        image.performClick();
        assertEquals("https://localhost/help", shadowOf(activity).getNextStartedActivity().getDataString());

        // With no url, no click listener is set.
        assertFalse(new UrlImageView(activity, Robolectric.buildAttributeSet().build()).hasOnClickListeners());
    }

    @Test
    public void spaceMeasuresAndStaysInvisible() {
        // This is the Space of this package, not the Android widget.
        Space space = new Space(activity);
        space.setMinimumHeight(40);
        // The width takes the exact 100. The height wants its 40 px minimum, but AT_MOST 30 caps
        // it at 30.
        space.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(30, MeasureSpec.AT_MOST));
        assertEquals(100, space.getMeasuredWidth());
        assertEquals(30, space.getMeasuredHeight());
        assertEquals(View.INVISIBLE, space.getVisibility());
    }

    @Test
    public void helpLayoutExpandsToItsOpenedSizeAndCollapsesBack() {
        HelpLayout help = new HelpLayout(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(help, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Setting the root as content attaches the layout, so layout params exist to be animated.
        activity.setContentView(root);
        help.setOpenedStateSize(300, 400);
        // Runs the pending layout pass so the opened size applies from a laid-out state.
        shadowOf(Looper.getMainLooper()).idle();

        help.findViewById(R.id.HelpImg).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(300, help.getLayoutParams().width);
        assertEquals(400, help.getLayoutParams().height);
        // After the expand the layout has its opened 300 × 400 size, but the web view stays hidden
        // until onAnimationEnd.
        assertEquals(View.INVISIBLE, help.findViewById(R.id.HelpWebView).getVisibility());
        // Robolectric runs the animation but draws nothing, so the end that drawing reports is called here.
        help.onAnimationEnd();
        assertEquals(View.VISIBLE, help.findViewById(R.id.HelpWebView).getVisibility());

        help.findViewById(R.id.CloseImg).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Closing animates the height down to the collapsed height. Only onAnimationEnd then
        // restores WRAP_CONTENT, shows the help icon and hides the content.
        assertEquals(HelpLayout.getCollapsedHeight(help), help.getLayoutParams().height);
        help.onAnimationEnd();
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, help.getLayoutParams().height);
        assertEquals(View.VISIBLE, help.findViewById(R.id.HelpImg).getVisibility());
        assertEquals(View.GONE, help.findViewById(R.id.HelpContent).getVisibility());
    }
}
