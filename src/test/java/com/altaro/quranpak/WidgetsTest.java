/*
 * Checks two custom views built in Robolectric: SlidingPanel's duration attribute with its
 * default, and ScrollingTextView's focus.
 */
package com.altaro.quranpak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void slidingPanelReadsDurationAndLoadsFade() {
        SlidingPanel set = new SlidingPanel(app,
                Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
        // Private fields are read by reflection: the duration attribute value, 500, is stored, and
        // the slide animation is loaded.
        assertEquals(500, (int) ReflectionHelpers.getField(set, "duration"));
        assertNotNull(ReflectionHelpers.getField(set, "slideAnimation"));

        SlidingPanel plain = new SlidingPanel(app, Robolectric.buildAttributeSet().build());
        // Without the attribute, duration falls back to 300.
        assertEquals(300, (int) ReflectionHelpers.getField(plain, "duration"));
    }

    @Test
    public void scrollingTextViewAlwaysFocused() {
        // The view reports focus right after construction, with no requestFocus call.
        assertTrue(new ScrollingTextView(app).isFocused());
    }
}
