/*
 * Measures AspectRatioImageView under its keepRatio flags, built from Robolectric attribute sets.
 * In these tests 1 keeps the height in ratio to the width, 2 the width to the height and 3 both.
 * Every view shows a 600x400 bitmap, a 3:2 ratio. Most tests measure it in AT_MOST bounds of
 * 300x400, so the expected sizes follow from that ratio. The last two add ratioParentId, which
 * takes the bounds from an ancestor found by id, scaled by widthRatio and heightRatio.
 */
package com.prirenia.bests;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /** A view measured in bounds of 300x400 showing a 600x400 image; attrs as "name", "value" pairs. */
    private AspectRatioImageView measure(String... attrs) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        for (int i = 0; i < attrs.length; i += 2) {
            // Names are resolved to this app's attr ids at run time; a name the app lacks resolves
            // to 0.
            builder.addAttribute(context.getResources().getIdentifier(attrs[i], "attr", context.getPackageName()), attrs[i + 1]);
        }
        AspectRatioImageView view = new AspectRatioImageView(context, builder.build());
        view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static void measure(AspectRatioImageView view) {
        // AT_MOST lets the view choose any size up to 300 wide and 400 high.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
    }

    @Test
    public void bothFlagsFitTheImageInsideTheBounds() {
        AspectRatioImageView view = measure("keepRatio", "3");
        measure(view);
        // Both flags: the width is the tighter bound, so 300 wide gives 300 * 400 / 600 = 200
        // high.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void widthFlagSetsTheHeightFromTheWidth() {
        AspectRatioImageView view = measure("keepRatio", "1");
        measure(view);
        // The height follows the 300 width: 300 * 2 / 3 = 200.
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void heightFlagSetsTheWidthFromTheHeight() {
        AspectRatioImageView view = measure("keepRatio", "2");
        // Width bounds of 1000 take width out of the limit, so the 400 height sets the width: 400
        // * 3 / 2 = 600.
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
        assertEquals(600, view.getMeasuredWidth());
    }

    @Test
    public void ancestorFoundByIdLimitsTheBounds() {
        FrameLayout page = new FrameLayout(context);
        page.setId(android.R.id.content);
        // The 1000 height halves to 500, which does not limit, so only the width ratio counts.
        page.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
        FrameLayout middle = new FrameLayout(context);
        page.addView(middle);
        AspectRatioImageView view = measure("keepRatio", "3", "ratioParentId", "@android:id/content", "widthRatio", "0.5", "heightRatio", "0.5");
        middle.addView(view);
        measure(view);
        // 400 * 0.5 = 200 wide at most, so the 600x400 image becomes 200x133.
        assertEquals(200, view.getMeasuredWidth());
        // 200 * 400 / 600 = 133.3, and the fraction is dropped.
        assertEquals(133, view.getMeasuredHeight());
    }

    @Test
    public void searchEndsAtTheWindowWhenNoAncestorHasTheId() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // No ancestor carries music_controls, so the search runs up to the window and the width
        // stays at the 300 of the measure spec.
        AspectRatioImageView view = measure("keepRatio", "3", "ratioParentId", "@id/music_controls", "widthRatio", "0.5");
        activity.setContentView(view);
        measure(view);
        assertEquals(300, view.getMeasuredWidth());
    }
}
