package loading;

import android.net.Uri;

/** Stand-in for the media-player library's load request of one uri. */
public final class SourceRequest {
    public final Uri uri;

    public SourceRequest(Uri uri) {
        this.uri = uri;
    }
}
