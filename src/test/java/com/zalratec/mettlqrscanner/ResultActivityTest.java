/*
 * Robolectric tests for the result screen, each opening it with a company exam link in the url
 * extra, the same extra the scanner test finds in its result intent. They check that the link is
 * shown, that copy puts it on the clipboard with a toast, and that both the rescan button and Back
 * start the scanner again and finish this screen.
 */
package com.zalratec.mettlqrscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    private static final String URL = "https://tests.zalratec.com/exam/42";

    @Test
    public void showsTheUrl() {
        ResultActivity activity = open();

        assertEquals(URL, ((TextView) activity.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void copyPutsTheUrlOnTheClipboard() {
        ResultActivity activity = open();
        activity.findViewById(R.id.copyBtn).performClick();

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        // The clip is labeled "URL" and carries the link as its first item.
        assertEquals("URL", clip.getDescription().getLabel().toString());
        assertEquals(URL, clip.getItemAt(0).getText().toString());
        assertEquals("URL copied successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rescanAndBackStartTheScannerAndFinish() {
        // Separate instances are used because the first one is already finishing after rescan.
        ResultActivity rescanned = open();
        rescanned.findViewById(R.id.resetBtn).performClick();
        assertScannerStartedAndFinished(rescanned);

        ResultActivity backed = open();
        backed.onBackPressed();
        assertScannerStartedAndFinished(backed);
    }

    /**
     * Takes the next started intent, so it fails with a NullPointerException if nothing was
     * started.
     */
    private static void assertScannerStartedAndFinished(ResultActivity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static ResultActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class).putExtra("url", URL);
        // setup runs create, start and resume, so the views are filled before the test reads them.
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }
}
