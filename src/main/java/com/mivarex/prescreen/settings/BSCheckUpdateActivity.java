/*
 * Shows the installed version and, when OTAManager has stored a newer one, that version's name,
 * description and size, and lets the user download it. initViews registers a download listener on
 * the shared OTAManager, and onDestroy removes it. The manager's main-thread handler calls that
 * listener as a download starts, progresses, pauses, fails or finishes. Two views swap places: the
 * upgrade button while idle, and the progress layout while downloading or paused. The pause/resume
 * button keeps its state in its view tag, and onClick reads that tag to decide between pausing and
 * restarting the download.
 */
package com.mivarex.prescreen.settings;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivarex.prescreen.R;
import com.mivarex.prescreen.base.BaseActivity;
import com.mivarex.prescreen.upgrade.OTAManager;
import com.mivarex.prescreen.upgrade.Version;
import com.mivarex.prescreen.util.Utils;

import journeyui.support.v7.widget.Toolbar;

public class BSCheckUpdateActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "CheckUpdate";
    /**
     * These values are stored in the pause/resume button's tag; onClick casts the tag back to int
     * and compares it with them.
     */
    private static final int BUTTON_STATE_DOWNLOADING = 1;
    private static final int BUTTON_STATE_DOWNLOAD_PAUSE = 2;
    private Toolbar mToolbar;
    private TextView mCurrentVersion;
    private TextView mNewVersion;
    private TextView mUpgradeDesc;
    private TextView mAppSize;
    private Button mUpgradeNow;
    private View mDownloadingLayout;
    private TextView mProgressTextView;
    private TextView mPercentTextView;
    private ProgressBar mProgressBar;
    private Button mDownloadStateButton;

    /**
     * Read once from stored preferences in initViews. It is null when no newer version has been
     * saved, in which case the version texts stay unset and both buttons do nothing.
     */
    private Version mLatestVersion;

    @Override
    protected int attachLayoutRes() {
        return R.layout.bs_prescreen_settings_update;
    }

    /**
     * Uses the fields filled by initFindViewById, so those lookups must already have run.
     */
    protected void initViews() {
        mToolbar.setTitle(getString(R.string.found_new_version));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This reads only what an earlier version check stored; no network request is made here.
        mLatestVersion = OTAManager.getLatestVersion(this);
        mCurrentVersion.setText(getString(R.string.current_version, "2.1.0"));
        if (mLatestVersion != null) {
            mNewVersion.setText(getString(R.string.new_version, mLatestVersion.versionName));
            mUpgradeDesc.setText(mLatestVersion.description);
            mAppSize.setText(getString(R.string.app_size, Utils.getSizeString(mLatestVersion.fileSize)));
        }

        mUpgradeNow.setOnClickListener(this);
        mDownloadStateButton.setOnClickListener(this);

        // The manager holds a single download listener, so registering here replaces any other
        // one; onDestroy clears it again.
        OTAManager.getInstance().setOnDownloadListener(new OTAManager.OnDownloadListener() {

            @Override
            public void onDownloadStart(Version version) {
                // Swaps to the progress layout only if it is not already showing. It then marks
                // the button as downloading, so the next click on it pauses.
                if (mDownloadingLayout.getVisibility() != View.VISIBLE) {
                    mDownloadingLayout.setVisibility(View.VISIBLE);
                    mUpgradeNow.setVisibility(View.GONE);
                }
                mDownloadStateButton.setTag(BUTTON_STATE_DOWNLOADING);
                mDownloadStateButton.setText(R.string.downloading_pause);
                // Progress restarts at zero out of the size the version carries.
                updateDownloadingView(0, version.fileSize);
            }

            @Override
            public void onDownloading(long read, long total) {
                // Progress may be the first callback this activity receives, so when the layout is
                // hidden it sets up the layout and the button state itself.
                if (mDownloadingLayout.getVisibility() != View.VISIBLE) {
                    mDownloadingLayout.setVisibility(View.VISIBLE);
                    mUpgradeNow.setVisibility(View.GONE);
                    mDownloadStateButton.setTag(BUTTON_STATE_DOWNLOADING);
                    mDownloadStateButton.setText(R.string.downloading_pause);
                }
                updateDownloadingView(read, total);
            }

            private void updateDownloadingView(long read, long total) {
                // With a total of zero nothing is updated, which also avoids a division by zero.
                // Example: read 512 of total 2048 gives 100*512/2048 = 25, computed in long
                // integer arithmetic and truncated before the cast.
                if (total > 0) {
                    int percent = (int) (100 * read / total);
                    mProgressBar.setProgress(percent);
                    mPercentTextView.setText(percent + "%");

                    String readString = Utils.getSizeString(read);
                    String totalString = Utils.getSizeString(total);
                    SpannableString spannableString = new SpannableString(readString + "/" + totalString);
                    ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getColor(R.color.text_light_color));
                    // The span starts at 0 and ends one past the read text, so it colors the read
                    // size and the slash. For a five-character read string it covers indices 0 to
                    // 5 and leaves the total in the default color.
                    spannableString.setSpan(foregroundColorSpan, 0, readString.length() + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    mProgressTextView.setText(spannableString);
                }
            }

            @Override
            public void onDownloadPause(long read, long total) {
                Log.v(TAG, "onDownloadPause, progress:" + read + " / " + total);
                if (mDownloadingLayout.getVisibility() != View.VISIBLE) {
                    mDownloadingLayout.setVisibility(View.VISIBLE);
                    mUpgradeNow.setVisibility(View.GONE);
                }
                // Marked as paused, so the next click on this button resumes through
                // startDownload.
                mDownloadStateButton.setTag(BUTTON_STATE_DOWNLOAD_PAUSE);
                mDownloadStateButton.setText(R.string.downloading_resume);
                updateDownloadingView(read, total);
            }

            @Override
            public void onDownloadError() {
                Log.v(TAG, "onDownloadError");
                // Swaps back to the upgrade button. OTAManager clears its downloading version
                // right after this callback, so a later click starts a new download instead of
                // pausing.
                if (mUpgradeNow.getVisibility() != View.VISIBLE) {
                    mDownloadingLayout.setVisibility(View.GONE);
                    mUpgradeNow.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onDownloadSuccess(String filePath) {
                Log.v(TAG, "onDownloadSuccess, filePath:" + filePath);
                if (mUpgradeNow.getVisibility() != View.VISIBLE) {
                    mDownloadingLayout.setVisibility(View.GONE);
                    mUpgradeNow.setVisibility(View.VISIBLE);
                    // OTAManager starts the silent install right after this callback returns.
                    mUpgradeNow.setText(R.string.installing);
                }
            }

            @Override
            public void apkInstallFail(String apkFilePath) {
                // Only the text changes and the button stays visible. A click starts the download
                // again, because the manager no longer tracks a downloading version.
                mUpgradeNow.setText(R.string.download_again);

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the listener so the singleton stops calling into the views of a destroyed
        // activity.
        OTAManager.getInstance().setOnDownloadListener(null);
    }

    @Override
    protected void initFindViewById() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mCurrentVersion = (TextView) findViewById(R.id.current_version);
        mNewVersion = (TextView) findViewById(R.id.new_version);
        mUpgradeDesc = (TextView) findViewById(R.id.upgrade_desc);
        mAppSize = (TextView) findViewById(R.id.app_size);
        mUpgradeNow = (Button) findViewById(R.id.upgrade_now);
        mDownloadingLayout = findViewById(R.id.downloading_layout);
        mProgressTextView = (TextView) findViewById(R.id.download_size);
        mPercentTextView = (TextView) findViewById(R.id.download_percent);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // The pause/resume button has the id downloading_pause, which onClick matches on.
        mDownloadStateButton = (Button) findViewById(R.id.downloading_pause);

    }

    @Override
    public boolean onNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Both up-navigation paths behave like the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.upgrade_now:
                if (mLatestVersion != null) {
                    // The same button pauses when the manager is downloading this version, matched
                    // through Version.equals, and otherwise starts a download.
                    if (OTAManager.getInstance().appDownloading(mLatestVersion)) {
                        OTAManager.getInstance().downloadPause(this, mLatestVersion);
                    } else {
                        OTAManager.getInstance().startDownload(this, mLatestVersion);
                    }
                }
                break;
            case R.id.downloading_pause:
                // Only the download callbacks write this tag. The button's text and tag change
                // when the manager reports back, not on the click itself.
                int state = (int) v.getTag();
                switch (state) {
                    case BUTTON_STATE_DOWNLOADING:
                        if (mLatestVersion != null) {
                            OTAManager.getInstance().downloadPause(this, mLatestVersion);
                        }
                        break;
                    case BUTTON_STATE_DOWNLOAD_PAUSE:
                        if (mLatestVersion != null) {
                            OTAManager.getInstance().startDownload(this, mLatestVersion);
                        }
                        break;
                }
                break;
            default:
                break;
        }
    }
}
