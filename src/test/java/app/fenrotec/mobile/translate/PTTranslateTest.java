/*
 * Checks PTTranslate's language identification, model download, listing and deletion, translation
 * and error replies. Each reply goes to one callback, recorded as "id ok value", and replies
 * appear only after the main looper is idled. setUp calls init, deletes every model the tests
 * download and drains those replies, so each test starts with no models and an empty list. Each
 * test queues several calls and compares the whole reply list in call order.
 */
package app.fenrotec.mobile.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PTTranslateTest {
    private final List<String> replies = new ArrayList<>();

    @Before
    public void setUp() {
        assertTrue(PTTranslate.init((id, ok, value) -> replies.add(id + " " + ok + " " + value)));
        // Models stay on the stand-in device from one test to the next.
        for (String tag : new String[] {"en", "de", "fr"}) PTTranslate.delete(0, tag);
        // Drains the delete replies so they are not mixed into the test's own assertions.
        idle();
    }

    /**
     * Returns the replies gathered since the last call and clears the list, so each assertion sees
     * only the calls that come after the previous idle.
     */
    private List<String> idle() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>(replies);
        replies.clear();
        return out;
    }

    @Test
    public void identifiesLanguageOfSentence() {
        PTTranslate.identify(1, "Der schnelle braune Fuchs springt über den faulen Hund.");
        String reply = idle().get(0);
        // An identify reply holds the tag, a tab and the confidence, which must begin with 0.9 for
        // this sentence.
        assertTrue(reply, reply.startsWith("1 true de\t0.9"));
    }

    @Test
    public void emptyTextIsUndetermined() {
        PTTranslate.identify(2, "");
        // Empty text gives the tag "und" with confidence 0.
        assertEquals(Arrays.asList("2 true und\t0"), idle());
    }

    @Test
    public void translatesOnceBothModelsAreDownloaded() {
        PTTranslate.translate(1, "en", "de", "Good morning");
        PTTranslate.download(2, "en", true);
        PTTranslate.download(3, "de-DE", false);
        PTTranslate.translate(4, "en-US", "de", "Good morning");
        // Call 1 fails because no model is downloaded yet, and it names en, so the source language
        // is checked first. "de-DE" and "en-US" are cut down to de and en. A successful download
        // reply has an empty value.
        assertEquals(Arrays.asList("1 false model not downloaded: en", "2 true ", "3 true ",
            "4 true [de] Good morning"), idle());
    }

    @Test
    public void downloadsListsAndDeletesModels() {
        PTTranslate.download(1, "fr", false);
        PTTranslate.downloaded(2);
        PTTranslate.delete(3, "fr");
        PTTranslate.downloaded(4);
        assertEquals(Arrays.asList("1 true ", "2 true fr", "3 true ", "4 true "), idle());
    }

    @Test
    public void unsupportedTagsAreRefused() {
        PTTranslate.translate(1, "xx", "de", "Hallo");
        PTTranslate.download(2, "xx", true);
        PTTranslate.delete(3, "tlh");
        // Refusals give "unsupported" with the tag, or with "source>target" for a translation.
        assertEquals(Arrays.asList("1 false unsupported xx>de", "2 false unsupported xx",
            "3 false unsupported tlh"), idle());
    }

    @Test
    public void switchingPairsAndClosingKeepTranslating() {
        for (String tag : new String[] {"en", "de", "fr"}) PTTranslate.download(0, tag, true);
        PTTranslate.translate(1, "en", "de", "one");
        PTTranslate.translate(2, "en", "fr", "two");
        PTTranslate.translate(3, "en", "de", "three");
        PTTranslate.close();
        PTTranslate.translate(4, "en", "de", "four");
        // Downloads all reply with id 0. Switching between en>de and en>fr, and calling close, do
        // not stop later translations from succeeding.
        assertEquals(Arrays.asList("0 true ", "0 true ", "0 true ", "1 true [de] one",
            "2 true [fr] two", "3 true [de] three", "4 true [de] four"), idle());
    }
}
