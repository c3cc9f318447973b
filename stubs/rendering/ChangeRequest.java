package rendering;

/** Stand-in for the media-player library's change request. */
public final class ChangeRequest {
}
