/*
 * Unit tests of Mime's static lookups. They run under a plain Application, without the app's own
 * startup. getMimeByType must return the shared constants, so assertSame is used, whatever the
 * letter case. It must return null for empty, null and unsupported types. The is* checks are
 * tested separately from getMimeByType.
 */
package com.velvivex.itofoolibrary.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** How chat and group messages decide what a content type shows as (text, image, vehicle). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MimeTest {

    @Test
    public void mapsContentTypesToTheKindsAMessageShows() {
        // "TEXT/plain" still maps to plain text, so the type match ignores case.
        assertSame(Mime.MIME_PLAN_TEXT, Mime.getMimeByType("TEXT/plain"));
        assertSame(Mime.MIME_IMAGE, Mime.getMimeByType("image/png"));
        assertSame(Mime.MIME_DUPLICATE_IMAGE, Mime.getMimeByType("duplicate_image"));
        assertSame(Mime.MIME_VEHICLE, Mime.getMimeByType("vehicle/*"));
    }

    @Test
    public void leavesUnsupportedAndEmptyTypesOut() {
        // No match gives null rather than an exception, including for null input.
        assertNull(Mime.getMimeByType(""));
        assertNull(Mime.getMimeByType(null));
        assertNull(Mime.getMimeByType("application/pdf"));
    }

    @Test
    public void tellsImagesTextAndEmojiApart() {
        assertTrue(Mime.isMimeImage("duplicate_image"));
        // isMimeImage is false for "image/png" yet true for "duplicate_image", so it does not
        // agree with getMimeByType's MIME_IMAGE.
        assertFalse(Mime.isMimeImage("image/png"));
        assertTrue(Mime.isMimePlainText("text/plain"));
        assertTrue(Mime.isMimeVideo("VIDEO/*"));
        // An emoji is recognized from an image path string.
        assertTrue(Mime.isEmoji("/static/kidsrun/images/emoji/1.png"));
        assertFalse(Mime.isEmoji(null));
    }
}
