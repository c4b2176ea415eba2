// Stands in for android.webkit.ClientCertRequestHandler, a hidden class of the old (4.x) WebView that newer
// platforms dropped: the answer to a client certificate request, handed to the framework's ClientCertRequest.
package android.webkit;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class ClientCertRequestHandler {

    private final ClientCertRequest request;

    public ClientCertRequestHandler(ClientCertRequest request) {
        this.request = request;
    }

    public void proceed(PrivateKey privateKey, X509Certificate[] chain) {
        request.proceed(privateKey, chain);
    }

    public void ignore() {
        request.ignore();
    }

    public void cancel() {
        request.cancel();
    }
}
