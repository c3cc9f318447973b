package loading;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import playlist.ChunkSource;

/** Stand-in for the media-player library's playlist tracker registry. */
public final class ChunkSourceRegistry {
    /** Stand-in for the tracker of the playlists under their uris. */
    public static final class Tracker {
        public final Map<Uri, ChunkSource> sources = new HashMap<>();
    }

    public final Tracker tracker = new Tracker();
}
