/*
 * Shows a synchronized CMS layout on the player canvas and refreshes licence and content state
 * when the refresh button is pressed. On create it draws a status summary from stored preferences
 * and, once the canvas has been posted a layout pass, loads the stored scene. A refresh runs a
 * licence check and a CMS sync on one background thread, then returns to the UI thread to show
 * diagnostics and reload the scene. Each region of the scene becomes a RegionRuntime that owns an
 * image, video and web view and cycles through its playlist using delayed callbacks on the shared
 * main-thread handler. Every render first stops and removes the previous runtimes, so only one
 * scene's regions run at a time.
 */
package com.bratelix.playerlicensetest;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

public class PlayerActivity extends AppCompatActivity {
    private PlayerLicensePrefs licensePrefs;
    private CmsSettingsPrefs cmsPrefs;
    private FrameLayout playerCanvas;
    private TextView playerSummaryView;
    private TextView diagnosticsView;
    private TextView placeholderView;
    /**
     * A single worker queues a second refresh tap behind the first, so the licence check and the
     * sync never run twice at once; onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Shared by all region runtimes for their item timers, and cleared entirely in onDestroy.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runtimes of the scene now on the canvas; stopRegionRuntimes empties it before each render.
     */
    private final List<RegionRuntime> regionRuntimes = new ArrayList<>();
    /**
     * Read by renderLocalState for the active layout and region count; null until a load succeeds,
     * and left as it was when a load throws.
     */
    private CmsLayoutScene currentScene;
    /**
     * Value of the summary's em_execucao line: the layout id plus the region count, or empty when
     * no regions are shown.
     */
    private String currentPlaybackLabel = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        licensePrefs = new PlayerLicensePrefs(this);
        cmsPrefs = new CmsSettingsPrefs(this);
        playerCanvas = findViewById(R.id.playerCanvas);
        playerSummaryView = findViewById(R.id.playerSummaryView);
        diagnosticsView = findViewById(R.id.playerDiagnosticsView);
        placeholderView = findViewById(R.id.playerPlaceholderView);
        Button refreshButton = findViewById(R.id.refreshPlayerStatusButton);
        Button settingsButton = findViewById(R.id.openSettingsButton);

        refreshButton.setOnClickListener(view -> refreshOperationalState());
        // Finishing this activity leads to onDestroy, which stops the regions and the worker.
        settingsButton.setOnClickListener(view -> {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });

        renderLocalState("Player inicializado.");
        // Deferring the load to the canvas's message queue lets the first layout give the canvas a
        // size; renderScene also reposts itself while the size is still zero.
        playerCanvas.post(this::loadSceneAndRender);
    }

    /**
     * Runs the licence check only when an API base URL is stored, and the CMS sync only when both
     * the CMS URL and the secret are stored. Each step has its own try, so a licence failure still
     * lets the sync run, and each error becomes a key=message line in the diagnostics.
     */
    private void refreshOperationalState() {
        playerSummaryView.setText("Sincronizando conteúdo e atualizando layout...");

        executor.execute(() -> {
            StringBuilder diagnostics = new StringBuilder();
            try {
                String apiBaseUrl = licensePrefs.getApiBaseUrl();
                if (!TextUtils.isEmpty(apiBaseUrl)) {
                    PlayerLicenseManager manager = new PlayerLicenseManager(this, new PlayerLicenseApiClient(apiBaseUrl, new OkHttpClient()));
                    PlayerLicenseResponse response = manager.check();
                    diagnostics.append("licenca_status=").append(response.status).append('\n');
                    diagnostics.append("pode_reproduzir=").append(response.canPlay).append('\n');
                    diagnostics.append("expira_em=").append(response.expiresAt).append('\n');
                }
            } catch (Exception error) {
                diagnostics.append("licenca_erro=").append(error.getMessage()).append('\n');
            }

            try {
                if (!TextUtils.isEmpty(cmsPrefs.getCmsBaseUrl()) && !TextUtils.isEmpty(cmsPrefs.getCmsSecretKey())) {
                    CmsSyncResult syncResult = new CmsSyncManager(this).syncNow();
                    diagnostics.append("xmds_code=").append(syncResult.registerResult.code).append('\n');
                    diagnostics.append("required_files=").append(syncResult.requiredFilesResult.fileCount).append('\n');
                    diagnostics.append("schedule_layouts=").append(syncResult.scheduleResult.layoutCount).append('\n');
                    diagnostics.append("default_layout=").append(syncResult.scheduleResult.defaultLayoutId).append('\n');
                    diagnostics.append("downloaded_files=").append(syncResult.contentSyncResult.downloadedFiles).append('\n');
                    diagnostics.append("reused_files=").append(syncResult.contentSyncResult.reusedFiles).append('\n');
                    diagnostics.append("playlist_items=").append(syncResult.contentSyncResult.playlistItems).append('\n');
                } else {
                    diagnostics.append("cms=nao configurado").append('\n');
                }
            } catch (Exception error) {
                diagnostics.append("cms_erro=").append(error.getMessage()).append('\n');
            }

            // Views may only be touched on the UI thread; reloading the scene here picks up files
            // the sync just fetched.
            runOnUiThread(() -> {
                diagnosticsView.setText(diagnostics.toString().trim());
                loadSceneAndRender();
            });
        });
    }

    private void loadSceneAndRender() {
        try {
            currentScene = new CmsContentManager(this).loadLayoutScene();
            renderScene(currentScene);
            // renderLocalState writes its argument back to the diagnostics view, so passing the
            // view's current text refreshes the summary without losing the refresh results.
            renderLocalState(diagnosticsView.getText().toString());
        } catch (Exception error) {
            stopRegionRuntimes();
            showPlaceholder("Não foi possível carregar o layout sincronizado.");
            diagnosticsView.setText("scene_erro=" + error.getMessage());
            renderLocalState(diagnosticsView.getText().toString());
        }
    }

    /**
     * Maps scene coordinates onto the canvas. For example, a 1920×1080 scene on a 960×540 canvas
     * gives scaleX = scaleY = 0.5, so a region at left 100 with width 400 gets margin 50 and width
     * 200. A scene width or height of zero falls back to the canvas size, which gives a scale of
     * 1.
     */
    private void renderScene(CmsLayoutScene scene) {
        // Old runtimes are stopped even on the placeholder path, so their pending timers and web
        // views do not outlive their scene.
        stopRegionRuntimes();
        if (scene == null || !scene.hasRegions()) {
            currentPlaybackLabel = "";
            showPlaceholder(getString(R.string.player_placeholder));
            return;
        }

        int canvasWidth = playerCanvas.getWidth();
        int canvasHeight = playerCanvas.getHeight();
        // Before layout the canvas reports zero, which would give a zero scale and 1-pixel
        // regions, so the render is retried after the next layout pass.
        if (canvasWidth <= 0 || canvasHeight <= 0) {
            playerCanvas.post(() -> renderScene(scene));
            return;
        }

        // stopRegionRuntimes made the placeholder visible; hiding it here lets the regions show.
        placeholderView.setVisibility(View.GONE);
        double baseWidth = scene.width > 0 ? scene.width : canvasWidth;
        double baseHeight = scene.height > 0 ? scene.height : canvasHeight;
        double scaleX = canvasWidth / baseWidth;
        double scaleY = canvasHeight / baseHeight;

        // FrameLayout draws children in the order they were added, so where regions overlap, later
        // regions in the list cover earlier ones.
        for (CmsRegionScene region : scene.regions) {
            RegionRuntime runtime = createRegionRuntime(region, scaleX, scaleY);
            regionRuntimes.add(runtime);
            runtime.start();
        }

        currentPlaybackLabel = scene.layoutId + " (" + scene.regions.size() + " regiões)";
    }

    /**
     * Builds a positioned container holding three stacked children, all hidden until showOnly
     * picks one. Sizes are clamped to at least 1 pixel and margins to at least 0; a width of 0.4
     * at scale 1 rounds to 0 and is kept at 1.
     */
    private RegionRuntime createRegionRuntime(CmsRegionScene region, double scaleX, double scaleY) {
        FrameLayout regionContainer = new FrameLayout(this);
        FrameLayout.LayoutParams regionParams = new FrameLayout.LayoutParams(
                Math.max(1, (int) Math.round(region.width * scaleX)),
                Math.max(1, (int) Math.round(region.height * scaleY)));
        regionParams.leftMargin = Math.max(0, (int) Math.round(region.left * scaleX));
        regionParams.topMargin = Math.max(0, (int) Math.round(region.top * scaleY));
        regionContainer.setLayoutParams(regionParams);
        regionContainer.setBackgroundColor(Color.TRANSPARENT);

        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // FIT_XY stretches the image to the region's box without keeping its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setVisibility(View.GONE);

        VideoView videoView = new VideoView(this);
        videoView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        videoView.setVisibility(View.GONE);

        WebView webView = new WebView(this);
        webView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        webView.setVisibility(View.GONE);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);

        regionContainer.addView(imageView);
        regionContainer.addView(videoView);
        regionContainer.addView(webView);
        playerCanvas.addView(regionContainer);

        return new RegionRuntime(region, regionContainer, imageView, videoView, webView);
    }

    /**
     * Stops each runtime (its timer, video and web view) before detaching its container. The
     * placeholder is then shown, and renderScene hides it again once it has regions to draw.
     */
    private void stopRegionRuntimes() {
        for (RegionRuntime runtime : regionRuntimes) {
            runtime.stop();
            playerCanvas.removeView(runtime.container);
        }
        regionRuntimes.clear();
        placeholderView.setVisibility(View.VISIBLE);
    }

    private void showPlaceholder(String text) {
        placeholderView.setText(text);
        placeholderView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the summary from stored preferences plus currentScene and currentPlaybackLabel, so it
     * reflects the last load. The manager is created only to read the device id, which makes no
     * network call.
     */
    private void renderLocalState(String diagnostics) {
        PlayerLicenseManager manager = new PlayerLicenseManager(this, new PlayerLicenseApiClient(licensePrefs.getApiBaseUrl(), new OkHttpClient()));
        String summary = "display=" + cmsPrefs.getDisplayName()
                + "\ndevice_id=" + manager.resolveDeviceId()
                + "\nlicenca_status=" + licensePrefs.getLastStatus()
                + "\nlicenca_expira=" + licensePrefs.getLastExpiresAt()
                + "\ncms=" + cmsPrefs.getCmsBaseUrl()
                + "\nsync_code=" + cmsPrefs.getLastSyncCode()
                + "\ndefault_layout=" + cmsPrefs.getLastSyncDefaultLayout()
                + "\nlayout_ativo=" + (currentScene != null ? currentScene.layoutId : "")
                + "\nregioes_ativas=" + (currentScene != null ? currentScene.regions.size() : 0)
                + "\nem_execucao=" + currentPlaybackLabel
                + "\nboot=" + (cmsPrefs.isStartOnBootEnabled() ? "ativado" : "desativado");
        playerSummaryView.setText(summary);
        diagnosticsView.setText(diagnostics);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the regions also destroys their web views; the next line drops every queued
        // timer on the shared handler, including ones posted by runtimes already removed.
        stopRegionRuntimes();
        mainHandler.removeCallbacksAndMessages(null);
        // shutdownNow interrupts a refresh that is still running and discards any refresh still
        // queued.
        executor.shutdownNow();
    }

    /**
     * Loops one region's playlist. Images and HTML advance on a timer for their duration, while
     * video advances from its completion or error callback.
     */
    private final class RegionRuntime {
        private final CmsRegionScene region;
        private final FrameLayout container;
        private final ImageView imageView;
        private final VideoView videoView;
        private final WebView webView;
        /**
         * A single instance lets removeCallbacks find the pending advance, because it matches by
         * identity; a new lambda for each post could not be cancelled.
         */
        private final Runnable nextRunnable = this::playNext;
        /**
         * Index of the next item to play, not the one currently showing.
         */
        private int currentIndex = 0;

        private RegionRuntime(CmsRegionScene region, FrameLayout container, ImageView imageView, VideoView videoView, WebView webView) {
            this.region = region;
            this.container = container;
            this.imageView = imageView;
            this.videoView = videoView;
            this.webView = webView;
        }

        private void start() {
            playNext();
        }

        private void stop() {
            mainHandler.removeCallbacks(nextRunnable);
            // Any exception from the video check is swallowed so the web view is still stopped and
            // destroyed; after this the runtime cannot be started again.
            try {
                if (videoView.isPlaying()) {
                    videoView.stopPlayback();
                }
            } catch (Exception ignored) {
            }
            webView.stopLoading();
            webView.destroy();
        }

        private void playNext() {
            // Cancelling first keeps a video completion and a timer from both advancing the
            // playlist.
            mainHandler.removeCallbacks(nextRunnable);
            // With an empty playlist nothing is shown and no timer is set, so the region stays
            // blank.
            if (region.items.isEmpty()) {
                return;
            }
            // With 3 items the index runs 0, 1, 2, then reaches 3 and wraps back to 0.
            if (currentIndex >= region.items.size()) {
                currentIndex = 0;
            }
            CmsPlaylistItem item = region.items.get(currentIndex);
            currentIndex++;
            if ("image".equals(item.type)) {
                playImage(item);
            } else if ("video".equals(item.type)) {
                playVideo(item);
            } else {
                playHtml(item);
            }
        }

        /**
         * The duration is at least one second: 0 or a negative value gives 1000 ms, and 15 gives
         * 15000 ms.
         */
        private void playImage(CmsPlaylistItem item) {
            File file = new File(item.filePath);
            // A missing file holds its slot for its duration and then moves on, so a playlist
            // whose files are all missing keeps cycling instead of recursing without end.
            if (!file.isFile()) {
                diagnosticsView.setText("arquivo_inexistente=" + item.filePath);
                mainHandler.postDelayed(nextRunnable, Math.max(item.durationSeconds, 1) * 1000L);
                return;
            }
            showOnly(imageView);
            imageView.setImageURI(Uri.fromFile(file));
            mainHandler.postDelayed(nextRunnable, Math.max(item.durationSeconds, 1) * 1000L);
        }

        /**
         * No timer is set for a video that exists; only the completion or error listener advances
         * the playlist. A missing file waits out its duration like the other types.
         */
        private void playVideo(CmsPlaylistItem item) {
            File file = new File(item.filePath);
            if (!file.isFile()) {
                diagnosticsView.setText("arquivo_inexistente=" + item.filePath);
                mainHandler.postDelayed(nextRunnable, Math.max(item.durationSeconds, 1) * 1000L);
                return;
            }
            showOnly(videoView);
            // Stopping first releases the previous clip, which matters when two videos play one
            // after the other in the same view.
            videoView.stopPlayback();
            videoView.setVideoURI(Uri.fromFile(file));
            videoView.setOnPreparedListener(mediaPlayer -> {
                mediaPlayer.setLooping(false);
                videoView.start();
            });
            videoView.setOnCompletionListener(mediaPlayer -> playNext());
            videoView.setOnErrorListener((mediaPlayer, what, extra) -> {
                diagnosticsView.setText("erro_video_regiao_" + region.regionId + "=" + what + "," + extra);
                playNext();
                // Returning true marks the error as handled, so the completion listener does not
                // fire too and advance a second time.
                return true;
            });
        }

        private void playHtml(CmsPlaylistItem item) {
            File file = new File(item.filePath);
            if (!file.isFile()) {
                diagnosticsView.setText("arquivo_inexistente=" + item.filePath);
                mainHandler.postDelayed(nextRunnable, Math.max(item.durationSeconds, 1) * 1000L);
                return;
            }
            showOnly(webView);
            webView.loadUrl("file://" + file.getAbsolutePath());
            mainHandler.postDelayed(nextRunnable, Math.max(item.durationSeconds, 1) * 1000L);
        }

        /**
         * Leaves exactly one of the three children visible; a view that is none of them hides all
         * three.
         */
        private void showOnly(View activeView) {
            imageView.setVisibility(activeView == imageView ? View.VISIBLE : View.GONE);
            videoView.setVisibility(activeView == videoView ? View.VISIBLE : View.GONE);
            webView.setVisibility(activeView == webView ? View.VISIBLE : View.GONE);
        }
    }
}
