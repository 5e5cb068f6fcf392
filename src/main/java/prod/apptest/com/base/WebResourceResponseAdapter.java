/*
 * Wraps a WebView resource response so its body can be read more than once. Metadata getters
 * forward to the wrapped response. getCloneData drains the wrapped body into memory, keeps one
 * in-memory stream for getData and hands the caller a second, independent stream over the same
 * bytes. Until getCloneData succeeds, getData returns the wrapped stream itself.
 */
package prod.apptest.com.base;

import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class WebResourceResponseAdapter extends WebResourceResponse {

    private WebResourceResponse mWebResourceResponse;
    private InputStream data;
    private WebResourceResponseAdapter(WebResourceResponse webResourceResponse) {
        // The super constructor gets only mime type, encoding and stream; status, reason and
        // headers are reported through the overrides below.
        super(webResourceResponse.getMimeType(),
                webResourceResponse.getEncoding(),
                webResourceResponse.getData());
        this.mWebResourceResponse = webResourceResponse;
    }

    /**
     * Null in gives null out, so callers can pass a missing response straight through.
     */
    public static WebResourceResponseAdapter adapter(WebResourceResponse webResourceResponse) {
        if (webResourceResponse == null) {
            return null;
        }
        return new WebResourceResponseAdapter(webResourceResponse);
    }

    @Override
    public String getMimeType() {
        return this.mWebResourceResponse.getMimeType();
    }

    @Override
    public InputStream getData() {
        // data is set only by a successful getCloneData.
        if (this.data == null) {
            return this.mWebResourceResponse.getData();
        }
        return this.data;
    }

    // Buffers the wrapped stream so getData() stays readable, and returns a separate copy
    public InputStream getCloneData() {
        if (this.mWebResourceResponse.getData() == null) {
            return null;
        }
        try {
            // try-with-resources closes the wrapped stream once it is fully read, so afterwards
            // its bytes exist only in the buffered copies.
            try (InputStream is = this.mWebResourceResponse.getData()) {
                try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {

                    int nRead;
                    byte[] data = new byte[1024];

                    // read returns -1 at end of stream; each pass copies up to 1024 bytes, e.g. a
                    // 2500-byte body arrives as 1024, 1024 and 452.
                    while ((nRead = is.read(data)) > -1) {
                        buffer.write(data, 0, nRead);
                    }

                    buffer.flush();
                    // Two separate ByteArrayInputStreams give getData and the caller their own
                    // read positions, so reading one does not consume the other.
                    this.data = new ByteArrayInputStream(buffer.toByteArray());

                    return new ByteArrayInputStream(buffer.toByteArray());
                }
            }
        } catch (IOException e) {
            // On a read failure null is returned and data keeps its earlier value, so getData
            // still falls back to the wrapped stream if data was never set.
            return null;
        }
    }

    @Override
    public int getStatusCode() {
        return this.mWebResourceResponse.getStatusCode();
    }

    @Override
    public Map<String, String> getResponseHeaders() {
        return this.mWebResourceResponse.getResponseHeaders();
    }

    @Override
    public String getEncoding() {
        return this.mWebResourceResponse.getEncoding();
    }

    @Override
    public String getReasonPhrase() {
        return this.mWebResourceResponse.getReasonPhrase();
    }
}
