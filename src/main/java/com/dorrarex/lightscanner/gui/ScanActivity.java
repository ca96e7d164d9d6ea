/*
 * Runs the scan and shows its progress. onCreate registers this activity as the shared scanner's
 * listener, starts the scan, and sets a spinner rotating while a ProgressUpdater holds the circle
 * and text views. Listener callbacks hand their UI work to runOnUiThread. A found threat pauses
 * the scanner until the MalwareFoundRunnable request code returns in onActivityResult. onDestroy
 * detaches the listener and stops an unfinished scan.
 */
package com.dorrarex.lightscanner.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrarex.lightscanner.App;
import com.dorrarex.lightscanner.R;
import com.dorrarex.lightscanner.agent.Scanner;
import com.dorrarex.lightscanner.gui.controls.CircleProgressBar;

import unnamed.Analytics;
import unnamed.MalwareFoundRunnable;
import unnamed.ProgressUpdater;
import unnamed.ScanFinishRunnable;
import unnamed.ScanListener;

public class ScanActivity extends BaseActivity implements ScanListener {
	
    private Scanner scanner;
    /**
     * A single updater is reused for every progress callback, holding the latest value until it
     * runs on the UI thread.
     */
    private ProgressUpdater progressUpdater;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_screen);        
    
        ((TextView)findViewById(R.id.headerTitle)).setText(getResources().getString(R.string.app_name_short));
        // Back is hidden because onBackPressed sends the user home instead of leaving the scan.
        findViewById(R.id.back).setVisibility(View.GONE);  

        Analytics.sendTracking();

        App app = App.fromContext(this);
        scanner = app.getScanner();
        
        CircleProgressBar progressCircle = ((CircleProgressBar)findViewById(R.id.ic_scan_progress));
        TextView progressText = (TextView)findViewById(R.id.scan_progress);
        
        // Shows the scanner's current progress before any callback arrives.
        progressText.setText(getString(R.string.scan_screen_progress, scanner.getProgress()));
        progressUpdater = new ProgressUpdater(this, progressCircle, progressText);
        
        scanner.setListener(this);
        scanner.start(1);

        ImageView progressAnimation = (ImageView)findViewById(R.id.ic_scan_progress_spinner);
        // Pivot values of 0.5 relative to self rotate the spinner around its centre.
        RotateAnimation rotateAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        
        rotateAnimation.setInterpolator(new LinearInterpolator());
        // The spinner rotates once every 1700 ms until the view goes away.
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(1700L);

        progressAnimation.startAnimation(rotateAnimation);
    }

    // ScanListener Implementation Start 
    
	@Override
    public final void onProgress(int progress) {
        // The value is stored first so the posted updater shows it when it runs.
        progressUpdater.setProgress(progress);
        runOnUiThread(progressUpdater);
    }

	@Override
    public final void onComplete() {
        runOnUiThread(new ScanFinishRunnable(this));
    }
    
	@Override
    public final void onThreatFound(String threatName, String packageName) {
        // The scan is paused before the threat screen is posted. onActivityResult resumes it when
        // the MalwareFoundRunnable request comes back.
        scanner.pause();

        runOnUiThread(new MalwareFoundRunnable(this, packageName, threatName));     
        
        scanner.checkOnScannerThread();
    }
    
    // ScanListener Implementation Stop
    
    @Override
    public void onBackPressed() {
        // Going to the home screen instead of calling super keeps this activity and its scan
        // alive.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the threat screen's request code resumes the scan, whatever result it returns.
        if (requestCode == MalwareFoundRunnable.REQUEST_CODE) {
            scanner.resume();
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onDestroy() {
        // Clears the field and detaches the listener so no callback reaches a destroyed activity.
        // A scan not yet Completed is stopped so it does not outlive the screen.
        final Scanner scanner = this.scanner;
        
        this.scanner = null;        
        scanner.setListener(null);
        
        if (scanner.getState() != Scanner.ScannerState.Completed) {
            scanner.stop();
        }
        
        super.onDestroy();
    }
}
