/*
 * Robolectric tests that drive the app from the scan screen to the result screen, and from there
 * to the help, report, share, store and rescan screens. Each test installs package files through
 * Phone and runs a whole scan with Phone.scanToEnd. It then builds ResultActivity from the intent
 * that scan returns and checks view text and visibility. Intents that a click starts are only
 * recorded, so they are read back from the activity's shadow and passed to
 * Robolectric.buildActivity to open the next screen.
 */
package com.dorrarex.lightscanner.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrarex.lightscanner.App;
import com.dorrarex.lightscanner.Phone;
import com.dorrarex.lightscanner.R;
import com.dorrarex.lightscanner.agent.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Holds the package files handed to Phone.install. JUnit empties it after each test, and
     * deleting one file in the refresh test is what makes that app count as removed.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by scanToResult and kept so the share test can rebuild the result screen from the same
     * scan after installing more apps; it stays null in tests that never call scanToResult.
     */
    private Intent resultIntent;

    /**
     * Scans a freshly launched scan screen, ignores its log lines, keeps the returned intent and
     * builds the result screen from it. Packages the scan should find must be installed before
     * this call.
     */
    private ResultActivity scanToResult() throws Exception {
        resultIntent = Phone.scanToEnd(Phone.launch(), line -> { });
        return Robolectric.buildActivity(ResultActivity.class, resultIntent).setup().get();
    }

    /**
     * Searches the whole window, so the id must be unique on the screen; a missing id or a view
     * that is not a TextView makes the test throw.
     */
    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /**
     * Searches only below parent, which is how the four rows, which all reuse R.id.vulnStatus, are
     * told apart.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void scanMovesPausesOnAThreatAndEndsOnTheResultScreen() throws Exception {
        Phone.install("com.example.dup", Phone.withDuplicateEntry(folder.getRoot(), "dup"), 1);
        ScanActivity scan = Phone.launch();
        Scanner scanner = App.fromContext(scan).getScanner();
        List<String> log = new ArrayList<>();
        // Filled in step with log, so the index of a log line also picks the scanner state at the
        // moment that line was written.
        List<Scanner.ScannerState> states = new ArrayList<>();

        Intent next = Phone.scanToEnd(scan, line -> {
            log.add(line);
            states.add(scanner.getState());
        });

        // indexOf gives -1 if the prompt never appears, and states.get(-1) then throws, so a
        // missing prompt also fails the test.
        int prompt = log.indexOf("Prompt 101 android.intent.action.DELETE package:com.example.dup: "
                + "MasterKey found in com.example.dup. Uninstall it to stay safe.");
        assertEquals(Scanner.ScannerState.Paused, states.get(prompt));
        assertTrue(log.size() > 4);
        assertEquals("Scanning: 100%", log.get(log.size() - 1));
        // Reads the field named progress on the progress view by reflection and expects it full.
        assertEquals(100, (int) ReflectionHelpers.getField(scan.findViewById(R.id.ic_scan_progress), "progress"));
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void backOnTheScanScreenGoesHomeWhileTheScanGoesOn() throws Exception {
        // setup() takes the activity through create, start and resume, so the scan is running
        // before back is pressed.
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();

        controller.get().onBackPressed();

        // Back must launch the home screen, not finish the activity, and the next assertion shows
        // the scanner keeps Running.
        assertTrue(shadowOf(controller.get()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(Scanner.ScannerState.Running, App.fromContext(controller.get()).getScanner().getState());
        // Destroys the activity so the running scan does not outlive this test.
        controller.destroy();
    }

    @Test
    public void cleanPhoneGetsTheSafeVerdictAndRowsOpenTheirHelp() throws Exception {
        // Nothing is installed, so every check comes out clean and the recommendations and report
        // button stay hidden.
        ResultActivity result = scanToResult();

        assertEquals("Your phone is safe", text(result, R.id.result_title));
        assertEquals(View.GONE, result.findViewById(R.id.result_recommends).getVisibility());
        assertEquals("Your system is patched", text(result.findViewById(R.id.fakeid), R.id.vulnStatus));
        assertEquals("Your system is patched", text(result.findViewById(R.id.heartbleed), R.id.vulnStatus));
        assertEquals("Vulnerable apps found: 0", text(result.findViewById(R.id.masterkey), R.id.vulnStatus));
        assertEquals("No vulnerable browsers", text(result.findViewById(R.id.freak), R.id.vulnStatus));
        assertEquals(View.GONE, result.findViewById(R.id.show_report).getVisibility());

        // A click only records the started intent, which is then used to build the help dialog by
        // hand.
        result.findViewById(R.id.heartbleed).performClick();
        HelpDialogActivity help = Robolectric.buildActivity(HelpDialogActivity.class,
                shadowOf(result).getNextStartedActivity()).setup().get();
        assertEquals("Heartbleed", text(help, R.id.dialog_title));
        assertTrue(text(help, R.id.dialog_text).contains("OpenSSL"));
        help.findViewById(R.id.dialog_close).performClick();
        assertTrue(help.isFinishing());

        result.findViewById(R.id.back).performClick();
        assertTrue(result.isFinishing());
    }

    @Test
    public void removedAppsCountAfterTheRefreshAndRescanStartsANewScan() throws Exception {
        File first = Phone.withDuplicateEntry(folder.getRoot(), "first");
        Phone.install("com.example.first", first, 1);
        Phone.install("com.example.second", Phone.withDuplicateEntry(folder.getRoot(), "second"), 1);
        ResultActivity result = scanToResult();
        View masterKey = result.findViewById(R.id.masterkey);
        assertEquals("Your phone is at risk", text(result, R.id.result_title));
        // Right after the scan both duplicate-entry apps still count as installed and none as
        // removed.
        assertEquals("0 apps removed. 2 apps left installed", text(masterKey, R.id.vulnStatus));

        assertTrue(first.delete());
        // Advances the main looper clock by five seconds and runs what was posted in that time.
        // The row's text then changes without the screen being rebuilt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals("1 app removed. 1 app left installed", text(masterKey, R.id.vulnStatus));
        // The row's button starts a new ScanActivity and finishes this screen.
        masterKey.findViewById(R.id.vulnButton).performClick();
        assertEquals(ScanActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
        assertTrue(result.isFinishing());
    }

    @Test
    public void reportListsTheBrowsersOpenToFreak() throws Exception {
        // A package named com.android.browser is enough for the FREAK row to report a vulnerable
        // browser and for the report button to appear.
        Phone.install("com.android.browser", Phone.make(folder.getRoot(), "browser", null, "classes.dex"), 1);
        ResultActivity result = scanToResult();
        assertEquals("Vulnerable browsers found", text(result.findViewById(R.id.freak), R.id.vulnStatus));

        result.findViewById(R.id.show_report).performClick();

        FreakDialogActivity report = Robolectric.buildActivity(FreakDialogActivity.class,
                shadowOf(result).getNextStartedActivity()).setup().get();
        LinearLayout list = (LinearLayout) report.findViewById(R.id.dialog_list);
        assertEquals(1, list.getChildCount());
        assertEquals("com.android.browser", ((TextView) list.getChildAt(0)).getText().toString());
        // Index 0 of getCompoundDrawables is the left drawable, so each listed browser carries an
        // icon beside its name.
        assertNotNull(((TextView) list.getChildAt(0)).getCompoundDrawables()[0]);
    }

    @Test
    public void shareGoesToTheSocialAppsAndTheBannerToTheStore() throws Exception {
        ResultActivity result = scanToResult();
        // Share stays hidden while no social app is installed.
        assertEquals(View.GONE, result.findViewById(R.id.share).getVisibility());
        result.findViewById(R.id.getit).performClick();
        assertEquals("market://details?id=com.kms.free", shadowOf(result).getNextStartedActivity().getDataString());

        Phone.install("com.twitter.android", folder.newFile(), 1);
        // Built again from the same scan intent, so the new install is seen without scanning
        // again.
        result = Robolectric.buildActivity(ResultActivity.class, resultIntent).setup().get();
        result.findViewById(R.id.share).performClick();
        Intent send = shadowOf(result).getNextStartedActivity();
        // With exactly one social app installed, share goes straight to that app.
        assertEquals("com.twitter.android", send.getPackage());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("My phone is safe"));

        Phone.install("com.facebook.katana", folder.newFile(), 1);
        Phone.install("com.kms.free", folder.newFile(), 1);
        result = Robolectric.buildActivity(ResultActivity.class, resultIntent).setup().get();
        result.findViewById(R.id.share).performClick();
        // With two social apps a chooser is started instead, offering one initial intent.
        // Installing com.kms.free also hides the store banner.
        Intent chooser = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(1, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        assertEquals(View.GONE, result.findViewById(R.id.getit).getVisibility());
        assertFalse(result.isFinishing());
    }
}
