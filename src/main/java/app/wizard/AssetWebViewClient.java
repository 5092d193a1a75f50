package app.wizard;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

/**
 * Serves the app's assets to the configuration page through the asset loader.
 */
public final class AssetWebViewClient extends WebViewClient {
    public final WebViewAssetLoader assetLoader;

    public AssetWebViewClient(WebViewAssetLoader assetLoader) {
        this.assetLoader = assetLoader;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Requests the loader does not claim return null, so the WebView then loads them itself.
        return this.assetLoader.shouldInterceptRequest(request.getUrl());
    }
}
