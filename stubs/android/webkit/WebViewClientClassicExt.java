// Stands in for android.webkit.WebViewClientClassicExt, a hidden class of the old (4.x) WebView that newer platforms
// dropped: a framework WebViewClient with the old form of the client certificate callback, which the old WebView
// answered by cancelling unless a subclass handled it. Newer platforms call onReceivedClientCertRequest(WebView,
// ClientCertRequest) instead.
package android.webkit;

public class WebViewClientClassicExt extends WebViewClient {

    public void onReceivedClientCertRequest(WebView view, ClientCertRequestHandler handler, String hostAndPort) {
        handler.cancel();
    }
}
