package app.media;

import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.display2.MediaFiles;
import app.support.TypefaceCompatBase;
import app.web.ConsoleChromeClient;
import app.web.PageClient;
import geometry.Bounds;
import logging.LogMessage;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.xmds.TaskQueue;

/**
 * Base for the widgets shown in a web view. The page named by the uri option is loaded into a
 * WebView that waits off screen in the scene and moves into the region when the widget starts.
 * A subclass's markRunning sets the uri and marks the widget running, either for a page it built
 * itself or, through expireAfter, for the page the CMS renders; until then it is not running.
 */
public abstract class BaseMediaItem extends MediaWidget {
    public WebView webView;
    public boolean transparent = false;
    public boolean useWebCache = false;
    // Set while the widget waits for its page to load before it shows.
    public boolean startPending = false;
    public boolean navigated = false;
    public String pageLoadTrigger;
    // The CMS-rendered page and the seconds after which it expires and is fetched again; 0 when
    // the page is built here.
    public File resourceFile;
    public int resourceSeconds = 0;
    /**
     * Kept as one object, since each evaluation of this::start makes a new Runnable, and posted
     * callbacks are matched by identity.
     */
    public final Runnable startRunnable = this::start;

    @Override
    public void markRunning() {
        // Reads only the trigger option; whether the widget is running stays as it was.
        this.pageLoadTrigger = this.options.getRawOption("pageLoadErrorTrigger");
    }

    @Override
    public boolean canRun() {
        return true;
    }

    @Override
    public boolean isOverlay() {
        // Counts as an overlay only while a web view exists: not before createWebView, and not
        // after removeView.
        return this.webView != null;
    }

    @Override
    public View getView() {
        return this.webView;
    }

    /**
     * The page is the one the CMS renders for this widget. It is kept in the library and expires
     * after the given number of seconds, when it is fetched again.
     */
    public final void expireAfter(int seconds) {
        this.resourceSeconds = seconds;
        // Example: layout 5, region "r1" and media "m2" give 5_r1_m2.htm in the library. The name
        // is fixed per widget, so each fetch overwrites the last.
        this.resourceFile = new File(MediaFiles.getLibraryPath(this.player), this.region.layout.layoutId + "_" + this.region.regionId + "_" + this.mediaId + ".htm");
        // The uri points at the library copy, so the page loads from local storage even when a
        // fetch fails.
        this.options.setOption("uri", "file://" + this.resourceFile.getAbsolutePath());
        setRunning(true);
    }

    /**
     * The render mode of a widget that builds no page of its own: it always shows the page the CMS
     * renders, which expires after the given number of seconds.
     */
    public final void setRenderMode(int seconds) {
        expireAfter(seconds);
    }

    /**
     * The template of the pages built here, from the app's assets.
     */
    public final String loadTemplate() throws IOException {
        try (InputStream in = this.player.getAssets().open("template.html")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8, the same encoding writeHtmlFile uses for the pages.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Script tags for the legacy scripts kept in the library, beside the pages built here.
     */
    public final String getJavaScript() {
        // The relative src values resolve against the page's folder, so they find these scripts
        // only for pages written into the library.
        return "<script type='text/javascript' src='legacy_jquery.min.js'></script>"
                + "<script type='text/javascript' src='legacy_jquery-cycle.min.js'></script>"
                + "<script type='text/javascript' src='legacy_jquery.marquee.js'></script>"
                + "<script type='text/javascript' src='legacy_jquery.fittext.js'></script>"
                + "<script type='text/javascript' src='legacy_xibo-text-render.js'></script>";
    }

    public final void writeHtmlFile(String fileName, String html) {
        // Overwrites any earlier file of that name. A failure is reported, not thrown, so loadPage
        // still goes on to load whatever copy exists.
        try (FileOutputStream out = new FileOutputStream(new File(MediaFiles.getLibraryPath(this.player), fileName))) {
            out.write(html.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            ErrorReporter.report(new LogMessage(this.player.getApplicationContext(), 1, "XFA:WebView",
                    "writeHtmlFile: unable to write " + fileName + ": " + e.getMessage()), true);
        }
    }

    /**
     * Builds the web view and parks it off screen in the scene. Off screen it is hidden unless
     * isForceVisibleOffScreen asks for it to keep rendering there.
     */
    public final void createWebView() {
        this.webView = new WebView(this.player);
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        // Without useWebCache the cache is bypassed on every load.
        settings.setCacheMode(this.useWebCache ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
        if (this.transparent) {
            this.webView.setBackgroundColor(Color.TRANSPARENT);
        }
        this.webView.setWebViewClient(new PageClient(this, 1));
        this.webView.setWebChromeClient(new ConsoleChromeClient(this, 1));
        if (!this.options.getBooleanOption("isForceVisibleOffScreen")) {
            this.webView.setVisibility(View.INVISIBLE);
        }
        // A new view has loaded nothing, so the next preload or start must navigate.
        this.navigated = false;
        positionOffScreen();
        // Placed off screen before it joins the scene, so it never appears in the region before
        // start.
        addViewToScene();
    }

    /**
     * Navigates to the uri. A CMS-rendered page missing from the library or older than
     * resourceSeconds is fetched first on the background queue; if that fails, an older copy is
     * shown.
     */
    public final void loadPage() {
        // Set before any fetch finishes, so another preload or start does not navigate again while
        // the page is being fetched.
        this.navigated = true;
        final String uri = this.options.getRawOption("uri");
        final File file = this.resourceFile;
        // Example: with resourceSeconds 300, a file last modified more than 300000 ms ago is
        // fetched again; 1000L keeps the product in long arithmetic. With 0 the file is never
        // checked, and only then may resourceFile be null.
        if (this.resourceSeconds > 0 && (!file.exists() || file.lastModified() < System.currentTimeMillis() - this.resourceSeconds * 1000L)) {
            // Read on the calling thread for use in the background task.
            final Context context = this.player.getApplicationContext();
            final int layoutId = this.region.layout.layoutId;
            final String regionId = this.region.regionId;
            TaskQueue.submit(() -> {
                try {
                    String html = TypefaceCompatBase.createDefaultXmdsClient(context).getResource(regionId, layoutId, this.mediaId);
                    writeHtmlFile(file.getName(), html);
                } catch (Exception e) {
                    LogManager.getLogger("XFA:WebView").warn("loadPage: %s, unable to fetch the page: %s", describe(), e.getMessage());
                }
                // The player and the web view are checked again, since the widget may have been
                // removed while the fetch ran.
                Player player = this.player;
                if (player != null) {
                    player.runOnUiThread(() -> {
                        if (this.webView != null) {
                            this.webView.loadUrl(uri);
                        }
                    });
                }
            });
        } else {
            this.webView.loadUrl(uri);
        }
    }

    /**
     * Navigates at preload only when isPreNavigate is set; otherwise the page loads at start.
     */
    @Override
    public void preload() {
        LogManager.getLogger("XFA:WebView").debug("preLoad: %s", describe());
        // While paused, the preload is only recorded and runs later.
        if (this.paused) {
            this.preloadRequested = true;
            return;
        }
        if (this.webView == null) {
            createWebView();
        }
        // navigated stops a repeated preload from loading the page again.
        if (!this.navigated && this.options.getBooleanOption("isPreNavigate")) {
            loadPage();
        }
        super.preload();
    }

    @Override
    public void start2(int offset) {
        super.start2(offset);
        start();
    }

    /**
     * Shows the page in the region, with the transIn transition when there is one. A page not yet
     * navigated to is loaded first and shown when it has finished loading (PageClient calls this
     * again while startPending is set).
     */
    public void start() {
        if (this.webView == null) {
            createWebView();
        }
        if (!this.navigated) {
            this.startPending = true;
            loadPage();
            return;
        }
        // Cleared before showing, so a later page load does not call start again.
        this.startPending = false;
        // Made visible here even when it was created hidden off screen.
        this.webView.setVisibility(View.VISIBLE);
        boolean animated = false;
        if (hasTransIn()) {
            try {
                AnimatorSet set = this.options.createAnimation(this.region.layout.screenSize, this.webView, new Bounds(this.top, this.left, this.width, this.height), "transIn", "transInDuration", "transInDirection");
                set.addListener(new MediaAnimationListener(this, 0));
                set.start();
                animated = true;
            } catch (Exception e) {
                // Fall back to placing the view without a transition
            }
        }
        // Without a transition, or when building one failed, the view goes straight to the
        // widget's bounds.
        if (!animated) {
            // AbsoluteLayout takes width, height, x, then y.
            this.webView.setLayoutParams(new AbsoluteLayout.LayoutParams(this.width, this.height, this.left, this.top));
            onAnimationFinished();
        }
    }

    /**
     * The page is told it is visible once the widget is in place.
     */
    public final void onAnimationFinished() {
        if (this.webView != null) {
            // The typeof check keeps pages without xiboIC from throwing.
            this.webView.evaluateJavascript("if (typeof xiboIC !== 'undefined') {xiboIC.setVisible();}", new WebCallback(this, 0));
        }
    }

    /**
     * Takes the web view out of the scene and destroys it.
     */
    public final void removeView() {
        if (this.webView != null) {
            removeViewFromScene();
            // Taken out of the scene before it is destroyed; the field is cleared so that later
            // calls see no view.
            this.webView.destroy();
            this.webView = null;
        }
        // Cleared even when there was no view, so the next start navigates again.
        this.navigated = false;
    }

    @Override
    public void stop() {
        // Cleared first, so a page that finishes loading after stop does not start the widget.
        this.startPending = false;
        removeView();
        super.stop();
    }

    @Override
    public void destroy() {
        removeView();
        super.destroy();
    }
}
