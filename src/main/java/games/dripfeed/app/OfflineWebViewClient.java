package games.dripfeed.app;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

// Lets the base client show the configured error page only for genuine network failures of the main frame.
public class OfflineWebViewClient extends BridgeWebViewClient {
    /**
     * Held here to read the configured error URL on each failure.
     */
    private final Bridge bridge;

    public OfflineWebViewClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only take over the main frame; a failed subresource (an image, a beacon) is not a navigation.
        if (!request.isForMainFrame()) {
            super.onReceivedError(view, request, error);
            return;
        }
        // The error page itself failing to load is ignored, avoiding a load loop.
        String errorUrl = bridge.getErrorUrl();
        // Exact string match: the error URL with another query or fragment is treated as an
        // ordinary page.
        if (errorUrl != null && errorUrl.equals(request.getUrl().toString())) return;
        // Locally decided failures are dropped without showing the error page.
        if (!isNetworkFailure(error.getErrorCode())) return;
        // Render the error page in place of the failed navigation.
        super.onReceivedError(view, request, error);
    }

    // Errors decided locally (bad URLs, files, auth, redirects, unsafe resources) are not network
    // failures; everything else is treated as one.
    private static boolean isNetworkFailure(int code) {
        // Connection codes such as ERROR_HOST_LOOKUP, ERROR_CONNECT and ERROR_TIMEOUT, plus
        // ERROR_UNKNOWN and any code not listed, reach the default and count as network failures.
        switch (code) {
            case WebViewClient.ERROR_UNSAFE_RESOURCE:
            case WebViewClient.ERROR_TOO_MANY_REQUESTS:
            case WebViewClient.ERROR_FILE_NOT_FOUND:
            case WebViewClient.ERROR_FILE:
            case WebViewClient.ERROR_BAD_URL:
            case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
            case WebViewClient.ERROR_REDIRECT_LOOP:
            case WebViewClient.ERROR_PROXY_AUTHENTICATION:
            case WebViewClient.ERROR_AUTHENTICATION:
            case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
                return false;
            default:
                return true;
        }
    }

    // HTTP error responses are ignored.
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
    }
}
