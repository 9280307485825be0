/*
 * Checks that the push icon resource loads as a bitmap 48 pixels wide; the cast fails if the
 * drawable is not a BitmapDrawable.
 */
package app.fenrotec.mobile.push;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushIconTest {
    @Test
    public void pushIconLoads() {
        BitmapDrawable icon = (BitmapDrawable)
            RuntimeEnvironment.getApplication().getDrawable(R.drawable.pt_push_icon);
        assertEquals(48, icon.getBitmap().getWidth());
    }
}
