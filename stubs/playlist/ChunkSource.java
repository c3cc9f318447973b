package playlist;

import android.net.Uri;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import app.audio.AudioTask;

/** Stand-in for the media-player library's playlist bundle of one uri. */
public final class ChunkSource {
    public final Uri uri;
    public final Handler handler;
    public boolean loadPending;
    /** Every uri loaded so far, in order. */
    public final List<Uri> loaded = new ArrayList<>();

    public ChunkSource(Uri uri, Handler handler) {
        this.uri = uri;
        this.handler = handler;
    }

    public void refresh(boolean allowDeferring) {
        if (allowDeferring) {
            loadPending = true;
            handler.post(new AudioTask(this, uri, 13));
        } else {
            load(uri);
        }
    }

    public void load(Uri uri) {
        loaded.add(uri);
    }
}
