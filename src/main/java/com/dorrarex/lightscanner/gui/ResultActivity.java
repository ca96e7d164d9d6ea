/*
 * Shows the outcome of a finished scan held by the app-wide Scanner. onCreate closes the screen
 * unless the scanner state is Completed, then wires click listeners, fills the summary and four
 * result rows through updateResultViews, and posts a delayed ResultRunnable. updateResultViews
 * reads detected names and counts from the scanner and turns each row's numbers into a
 * status/recommendation pair with buildVulnStatus or buildFreakStatus. It hands that pair to a
 * binder that sets icon, colors and button. onClick routes taps to help dialogs, the report
 * dialog, a new scan, an external link or sharing, and share targets are limited to enabled
 * packages from this fixed list.
 */
package com.dorrarex.lightscanner.gui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrarex.lightscanner.App;
import com.dorrarex.lightscanner.R;
import com.dorrarex.lightscanner.agent.Scanner;

import java.util.ArrayList;
import java.util.List;

import unnamed.Analytics;
import unnamed.ResultRunnable;

public class ResultActivity extends BaseActivity {

    /**
     * Package names tested with isPackageEnabled. Only enabled ones become share targets, and if
     * none is enabled, onCreate hides the share button.
     */
    private static final String[] socialAppPackages = new String[] {
        "com.facebook.katana",        // Facebook
        "com.twitter.android",        // Twitter
        "com.linkedin.android",       // LinkedIn
        "com.google.android.apps.plus"//GooglePlus
    };

    /**
     * Shared scanner taken from App. onCreate requires its state to be Completed, and every result
     * shown or shared is read from it.
     */
    private Scanner scanner;
    /**
     * Delayed task posted in onCreate. onDestroy removes it from handler only while both fields
     * are still non-null.
     */
    private Runnable refreshTask;
    private Handler handler;

    /**
     * Whatever handler is passed, sets the activity's handler field to null and returns null,
     * which makes onDestroy skip removing callbacks.
     */
    @SuppressWarnings("unused")
    public static Handler clearHandler(ResultActivity resultActivity, Handler handler) {
        return resultActivity.handler = null;
    }

    /**
     * Sets refreshTask to null and returns null, which likewise makes onDestroy skip
     * removeCallbacks.
     */
    @SuppressWarnings("unused")
    public static Runnable clearRefreshTask(ResultActivity resultActivity, Runnable refreshTask) {
        return resultActivity.refreshTask = null;
    }

    /**
     * Lets code outside the class rerun the private updateResultViews so the screen reflects
     * current scanner data.
     */
    @SuppressWarnings("unused")
    public static void refreshViews(ResultActivity resultActivity) {
        resultActivity.updateResultViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App app = App.fromContext(this);
        scanner = app.getScanner();

        // Without a completed scan there is nothing to show, so the activity closes before
        // inflating any layout.
        if (scanner.getState() != Scanner.ScannerState.Completed) {
            finish();
            return;
        }

        setContentView(R.layout.result_screen);

        ((TextView)findViewById(R.id.headerTitle)).setText(getResources().getString(R.string.app_name_short));

        // The activity itself is the click listener for every view, and onClick dispatches on the
        // view id.
        findViewById(R.id.getit).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);

        // Each of these rows keeps its inner button id vulnButton, which onClick maps to starting
        // a new scan.
        setupVulnItem(R.id.fakeid);
        setupVulnItem(R.id.heartbleed);
        setupVulnItem(R.id.masterkey);
        // Must run before updateResultViews, because bindFreakItem finds the FREAK button only by
        // the id assigned here.
        setupFreakItem();

        updateResultViews();

        // The Handler is created on the main thread and runs a ResultRunnable tied to this
        // activity once after 5000 ms. Both references are kept so onDestroy can cancel it.
        handler = new Handler();
        refreshTask = new ResultRunnable(this);
        handler.postDelayed(refreshTask, 5000L);

        if (!hasSocialAppInstalled()) {
            findViewById(R.id.share).setVisibility(View.GONE);
        }
    }

    /**
     * Makes the row and its inner button clickable. The row id opens a help dialog, and the button
     * id vulnButton starts a rescan.
     */
    private void setupVulnItem(int id) {
        View item = findViewById(id);
        item.setOnClickListener(this);

        View button = item.findViewById(R.id.vulnButton);
        button.setOnClickListener(this);
    }

    private void setupFreakItem() {
        View item = findViewById(R.id.freak);
        item.setOnClickListener(this);

        View button = item.findViewById(R.id.vulnButton);

        // Renaming the FREAK button to show_report makes its tap open the report instead of the
        // rescan handled for vulnButton.
        button.setId(R.id.show_report);
        button.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Both must be non-null, so after clearHandler or clearRefreshTask has run, no callback is
        // removed here.
        if (handler != null && refreshTask != null) {
            handler.removeCallbacks(refreshTask);
            handler = null;
        }

        super.onDestroy();
    }

    /**
     * Returns status text as first and a recommendation as second. An empty second makes
     * setupVulnItemStatus hide the row's button. removedCount is detectedCount minus totalCount,
     * so detected 3 and total 1 give 2, which deletedAppsText renders with its 2-to-4 form.
     */
    private Pair<String, String> buildVulnStatus(boolean found, int detectedCount, int totalCount, boolean isMasterKey) {
        String status = "";
        String recommended = "";

        int removedCount = detectedCount - totalCount;

        // For the master-key row, zero detected and zero total gives the good text with
        // removedCount 0. Otherwise the deleted-apps text appears when removedCount or totalCount
        // is positive, and status stays empty if neither is.
        if (isMasterKey) {
            if (detectedCount == 0 && totalCount == 0) {
                status = getString(R.string.vuln_apps_good, removedCount);
            } else {
                if (removedCount > 0 || totalCount > 0) {
                    status = deletedAppsText(removedCount);
                }
            }
        } else {
            // For the other rows with a zero count, status depends only on found: true gives
            // vuln_exists and false gives vuln_patched.
            if (detectedCount == 0) {
                status = getString(found ? R.string.vuln_exists : R.string.vuln_patched);
            } else {
                if (removedCount > 0 || totalCount > 0) {
                    status = deletedAppsText(removedCount);
                }
            }
        }

        // A recommendation needs both counts positive. For example, detected 2 and total 2 give
        // removedCount 0 with the _5 deleted text and the skipped text for 2.
        if (detectedCount > 0 && totalCount > 0) {
            recommended = skippedAppsText(totalCount);
        }

        return new Pair<String, String>(status, recommended);
    }

    /**
     * A found result sets both strings, so bindFreakItem shows the report button. Otherwise the
     * recommendation stays empty and the button is hidden.
     */
    private Pair<String, String> buildFreakStatus(boolean foundMalware) {
        String status;
        String recommended = "";

        if (foundMalware) {
            status = getString(R.string.vuln_freak_exists);
            recommended = getString(R.string.vuln_freak_report);
        } else {
            status = getString(R.string.vuln_freak_good);
        }

        return new Pair<String, String>(status, recommended);
    }


    /**
     * The plural form is chosen by count: 1 uses the _1 string, 2 through 4 use the _2 string, and
     * anything else, including 0, negatives and 5 or more, uses the _5 string.
     */
    private String deletedAppsText(int removedCount) {
        if (removedCount == 1) return getString(R.string.vuln_apps_bad_deleted_1, removedCount);
        if (removedCount > 1 && removedCount < 5) return getString(R.string.vuln_apps_bad_deleted_2, removedCount);
        return getString(R.string.vuln_apps_bad_deleted_5, removedCount);
    }

    /**
     * Same selection as deletedAppsText: 3 skipped apps use the _2 string and 12 use the _5
     * string.
     */
    private String skippedAppsText(int skippedCount) {
        if (skippedCount == 1) return getString(R.string.vuln_apps_bad_skipped_1, skippedCount);
        if (skippedCount > 1 && skippedCount < 5) return getString(R.string.vuln_apps_bad_skipped_2, skippedCount);
        return getString(R.string.vuln_apps_bad_skipped_5, skippedCount);
    }

    /**
     * Rebuilds the summary and all four rows from current scanner data, so it can be called
     * repeatedly, for example by refreshViews.
     */
    private void updateResultViews() {
        TextView titleView = (TextView)findViewById(R.id.result_title);
        TextView resultView = (TextView)findViewById(R.id.result_subtitle);
        TextView recommendedView = (TextView)findViewById(R.id.result_recommends);

        // This flag selects between two sets of summary strings and, at the end, whether the
        // get-it button or the clickable protection area is used.
        boolean kisaInstalled = scanner.isSecurityAppInstalled();

        // With no results the title is green and the recommendation line is hidden. Otherwise the
        // title is red and the recommendation text is set.
        if (scanner.hasNoResults()) {
            titleView.setText(R.string.result_device_is_safe);
            titleView.setTextColor(0xFF08977A);

            resultView.setText(Html.fromHtml(
                getString(kisaInstalled ? R.string.result_device_is_safe_subtext_and_promo_app_installed : R.string.result_device_is_safe_subtext)));

            recommendedView.setVisibility(View.GONE);
        } else {
            titleView.setText(kisaInstalled ? R.string.result_device_is_not_safe_but_promo_installed : R.string.result_device_is_not_safe);
            titleView.setTextColor(0xFFD14848);

            resultView.setText(Html.fromHtml(
                getString(kisaInstalled ? R.string.result_device_is_not_safe_subtext_and_promo_app_installed : R.string.result_device_is_not_safe_subtext)));

            recommendedView.setText(
                getString(kisaInstalled ? R.string.result_recommends_promo_app_installed : R.string.result_recommends_promo_app_not_installed));
        }

        //////////////////////
        // Format results
        /////////////////////

        List<String> threatNames = scanner.getDetectedNames();

        // Threats are matched by exact name in the detected list, while the counts come from
        // separate scanner getters.
        boolean detectedFakeId = threatNames.contains("FakeId");
        boolean detectedHeartbleed = threatNames.contains("Heartbleed");
        int fakeIdCount = scanner.getFakeIdCount();

        int masterKeyCount = scanner.getMasterKeyCount();

        // Each row uses red 0xFFD14848 when something was found and green 0xFF08977A otherwise.
        // Both binders compare the color to red to pick the button background.
        boolean detectedMalware = scanner.hasMalware();

        // FakeId

        setupVulnItemStatus(R.id.fakeid, getString(R.string.vuln_fakeid), buildVulnStatus(
            detectedFakeId, fakeIdCount, scanner.getFakeIdFiles().size(), false),
            detectedFakeId || fakeIdCount > 0 ? R.drawable.ic_threat_red : R.drawable.ic_threat_green,
            detectedFakeId || fakeIdCount > 0 ? 0xFFD14848 : 0xFF08977A);

        // Heartbleed

        setupVulnItemStatus(R.id.heartbleed, getString(R.string.vuln_heartbleed), buildVulnStatus(
            detectedHeartbleed, 0, 0, false),
            detectedHeartbleed ? R.drawable.ic_heart_red : R.drawable.ic_heart_green,
            detectedHeartbleed ? 0xFFD14848 : 0xFF08977A);

        // MasterKey

        setupVulnItemStatus(R.id.masterkey, getString(R.string.vuln_master_key), buildVulnStatus(
            detectedFakeId, masterKeyCount, scanner.getMasterKeyFiles().size(), true),
            masterKeyCount > 0 ? R.drawable.ic_apps_red : R.drawable.ic_apps_green,
            masterKeyCount > 0 ? 0xFFD14848 : 0xFF08977A);

        // FREAK

        bindFreakItem(R.id.freak, getString(R.string.vuln_freak), buildFreakStatus(detectedMalware),
            detectedMalware ? R.drawable.ic_freak_red : R.drawable.ic_freak_green,
            detectedMalware ? 0xFFD14848 : 0xFF08977A);

        // With kisaInstalled, the get-it button is hidden and the subtitle is left-aligned with 20
        // dp side padding. 20 dp is converted with display density, so density 2.0 gives 40 px.
        if (kisaInstalled) {
            findViewById(R.id.getit).setVisibility(View.GONE);
            resultView.setGravity(Gravity.LEFT);

            int dp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

            resultView.setPadding(dp, resultView.getPaddingTop(), dp, resultView.getPaddingBottom());
        } else {
            // Without kisaInstalled, the protection area opens the same link as getit in onClick.
            findViewById(R.id.protection).setClickable(true);
            findViewById(R.id.protection).setOnClickListener(this);
        }
    }

    /**
     * With no recommendation, hides the button and shows the status alone. Otherwise the status
     * view shows status + ". " + recommendation, so "A" and "B" become "A. B", and the button is
     * styled by color.
     */
    private void setupVulnItemStatus(int resId, String title, Pair<String, String> data, int icon, int color) {
        View item = findViewById(resId);

        ImageView iconView = (ImageView)item.findViewById(R.id.icon);
        TextView titleView = (TextView)item.findViewById(R.id.vulnName);
        TextView statusView = (TextView)item.findViewById(R.id.vulnStatus);
        Button button = (Button)item.findViewById(R.id.vulnButton);

        iconView.setImageResource(icon);
        titleView.setText(title);
        statusView.setTextColor(color);

        if (TextUtils.isEmpty(data.second)) {
            button.setVisibility(View.GONE);
            statusView.setText(data.first);
        } else {
            button.setTextColor(color);
            button.setBackgroundResource(
                color == 0xFFD14848 ? R.drawable.button_result_delete_apps_bad : R.drawable.button_result_delete_apps_promo);
            statusView.setText(data.first + ". " + data.second);
        }
    }

    /**
     * Looks up the FREAK row and its button by show_report, which exists only after
     * setupFreakItem. Status goes to the status view, and a non-empty recommendation becomes the
     * button label.
     */
    private void bindFreakItem(int resId, String title, Pair<String, String> data, int icon, int color) {
        View item = findViewById(R.id.freak);

        ImageView iconView = (ImageView)item.findViewById(R.id.icon);
        TextView titleView = (TextView)item.findViewById(R.id.vulnName);
        TextView statusView = (TextView)item.findViewById(R.id.vulnStatus);
        Button button = (Button)item.findViewById(R.id.show_report);

        iconView.setImageResource(icon);
        titleView.setText(title);
        statusView.setTextColor(color);

        statusView.setText(data.first);

        if (TextUtils.isEmpty(data.second)) {
            button.setVisibility(View.GONE);
        } else {
            button.setTextColor(color);
            button.setBackgroundResource(
                color == 0xFFD14848 ? R.drawable.button_result_delete_apps_bad : R.drawable.button_result_delete_apps_promo);
            button.setText(data.second);
        }
    }

    @Override
    public void onClick(View v) {
        // Several ids share one branch: getit and protection, show_report and freak.
        switch (v.getId()) {
        case R.id.getit:
        case R.id.protection:
            // Any failure to open the link is caught and printed, so the tap cannot crash the
            // screen. The banner event is sent either way.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_kisa)));
                startActivity(intent);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }

            Analytics.sendOpenBannerEvent();

            break;
        case R.id.fakeid:
            showHelp(getString(R.string.fake_id_title), getString(R.string.fake_id_message));
            break;
        case R.id.heartbleed:
            showHelp(getString(R.string.heartbleed_title), getString(R.string.heartbleed_message));
            break;
        case R.id.masterkey:
            showHelp(getString(R.string.masterkey_title), getString(R.string.masterkey_message));
            break;
        case R.id.show_report:
        case R.id.freak:
            // The report dialog gets the full scanner results and is kept out of recents.
            Intent reportActivity = FreakDialogActivity.createIntent(this, scanner.getResults());
            reportActivity.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(reportActivity);
            break;
        case R.id.vulnButton:
            // A rescan replaces this screen: ScanActivity is started and this activity finishes.
            Intent intent = new Intent(this, ScanActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
            finish();
            break;
        case R.id.share:
            shareResults();
            break;
        case R.id.back:
            finish();
            break;
        }
    }

    /**
     * Returns true at the first enabled package in socialAppPackages, and false if none is enabled
     * or installed.
     */
    private boolean hasSocialAppInstalled() {
        boolean result = false;

        for (String packageName : socialAppPackages) {
            if (isPackageEnabled(packageName)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Appends each found threat's name plus ", ", then cuts the last two characters. Entries A and
     * B give "A, B, " and then "A, B" inside the bad verdict. An empty builder yields the good
     * verdict.
     */
    private String buildShareText() {
        List<String> threatNames = scanner.getDetectedNames();
        StringBuilder stringBuilder = new StringBuilder();

        if (threatNames.contains("FakeId") || scanner.getFakeIdCount() > 0) {
            stringBuilder.append(getString(R.string.vuln_fakeid)).append(", ");
        }

        if (threatNames.contains("Heartbleed")) {
            stringBuilder.append(getString(R.string.vuln_heartbleed)).append(", ");
        }

        // MasterKey counts as found either by name in the detected list or by a positive
        // master-key count.
        if (threatNames.contains("MasterKey") || scanner.getMasterKeyCount() > 0) {
            stringBuilder.append(getString(R.string.vuln_master_key)).append(", ");
        }

        if (scanner.hasMalware()) {
            stringBuilder.append(getString(R.string.vuln_freak)).append(", ");
        }

        if (stringBuilder.length() > 1) {
            return getString(R.string.result_share_data_bad_verdict, stringBuilder.substring(0, stringBuilder.length() - 2));
        } else {
            return getString(R.string.result_share_data_good_verdict);
        }
    }

    /**
     * Builds one plain-text ACTION_SEND intent per enabled package. A single target is launched
     * directly, and several go through a chooser.
     */
    private void shareResults() {
        List<Intent> targetsIntents = new ArrayList<Intent>();

        for (String packageName : socialAppPackages) {
            if (isPackageEnabled(packageName)) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setPackage(packageName);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, buildShareText());
                targetsIntents.add(intent);
            }
        }

        if (!targetsIntents.isEmpty()) {
            try {
                if (targetsIntents.size() == 1) {
                    startActivity(targetsIntents.get(0));
                } else {
                    // With at least two intents, the last is removed to become the chooser's main
                    // intent, so it is not also listed among the initial intents.
                    Intent chooserIntent = Intent.createChooser(
                        targetsIntents.remove(targetsIntents.size() - 1), getString(R.string.result_share_chooser_title));

                    if (!targetsIntents.isEmpty()) {
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                            targetsIntents.toArray(new Parcelable[targetsIntents.size()]));
                    }

                    startActivity(chooserIntent);
                }
            } catch (ActivityNotFoundException e) {
                // Shown when the chosen intent cannot be resolved. A toast replaces the crash that
                // startActivity would otherwise cause.
                Toast.makeText(this, R.string.result_share_error_app_not_found, Toast.LENGTH_LONG).show();
            }
        } else {
            // No enabled package from the list was found, so nothing is started.
            Toast.makeText(this, R.string.result_share_error_no_apps, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * False both for packages that are not installed, caught as NameNotFoundException, and for
     * installed ones that are disabled.
     */
    private boolean isPackageEnabled(String packageName) {
        boolean result = false;

        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packageName, 0);
            result = applicationInfo.enabled;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return result;
    }

    /**
     * The help dialog gets the title and text as extras and stays out of the recents list.
     */
    private void showHelp(String title, String details) {
        Intent helpActivity = HelpDialogActivity.createIntent(this, title, details);
        helpActivity.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(helpActivity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any child activity returning RESULT_OK closes this screen, whatever the request code.
        if (resultCode == Activity.RESULT_OK) {
            finish();
        }
    }
}
