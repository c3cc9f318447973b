/*
 * Robolectric tests that run the program's tasks directly and check where their work ends up. They
 * cover replies forwarded to the main looper, listener events flushed once per batch, playback
 * updates applied once pending operations are acknowledged, playlist messages editing a
 * concatenated source, loading hand-offs and stream copying. Most tasks are AudioTask instances
 * whose third argument selects the behaviour, so each test pairs a target and a payload with one
 * kind. Main-looper work only runs when idle is called, which lets a test assert before and after
 * delivery. The told list records every listener call as event:payload.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.tika.pipes.async.AsyncProcessor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import analytics.AnalyticsHost;
import app.audio2.ListenerHolder;
import app.audio2.ListenerSet;
import app.audio2.MessageHandler;
import app.audio2.MicLevelTask;
import binding.ListenerBinding;
import binding.ServiceBinder;
import extractor.PlaceholderTimeline;
import extractor.SeekPoint;
import listeners.EventListener;
import loading.ChunkSourceRegistry;
import loading.LoaderTask;
import loading.SourceRequest;
import player.CompletionListener;
import player.MediaItemHolder;
import player.PlaybackInfoState;
import player.PlaybackUpdate;
import player.PlayerController;
import player.PlayerListener;
import player.PlaylistTimeline;
import playlist.ChunkSource;
import renderer.PlayerHolder;
import rendering.ChangeRequest;
import rendering.ServiceHost;
import source.ConcatenatedSource;
import source.LoadData;
import source.LoadingPeriod;
import source.PeriodId;
import source.ShuffleOrder;
import source.SourceHolder;
import source.UpdateMessage;
import state.StateHolder;
import timeline.MediaTimeline;
import timeline.SessionHolder;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
    /**
     * Long.MIN_VALUE plus one; the tests expect it wherever a position or duration is unset.
     */
    static final long UNSET = -9223372036854775807L;
    final List<String> told = new ArrayList<>();
    final EventListener listener = (event, payload) -> told.add(event + ":" + payload);

    /**
     * Robolectric holds posted main-looper work until this runs it on the test thread.
     */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Joins before returning, so anything the work posted is already queued but has not yet run.
     */
    Thread background(Runnable work) throws InterruptedException {
        Thread thread = new Thread(work);
        thread.start();
        thread.join();
        return thread;
    }

    @Test
    public void repliesAreForwardedToTheMainThread() throws Exception {
        StateHolder reply = new StateHolder() {
            public void onValue(Object value) {
                record("value " + value);
            }

            public void onEvent(String code, String message, Object details) {
                record("event " + code + " " + message + " " + details);
            }

            public void onPending() {
                record("pending");
            }

            public void emit(boolean granted) {
            }

            void record(String call) {
                // A call made on the background thread fails here instead of being recorded.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                told.add(call);
            }
        };
        // Both dispatcher kinds must forward all three calls the same way.
        for (int kind : new int[] {0, 1}) {
            MainThreadDispatcher dispatcher = new MainThreadDispatcher(reply, kind);
            background(() -> {
                dispatcher.postValue(kind);
                dispatcher.postEvent("code", "message", "details");
                dispatcher.postPending();
            });
            // Nothing is recorded before idling, which proves the calls were posted rather than
            // made inline.
            assertTrue(told.isEmpty());
            idle();
            assertEquals(List.of("value " + kind, "event code message details", "pending"), told);
            told.clear();
        }
        MainThreadDispatcher strict = new MainThreadDispatcher(reply, 1);
        // A null code or a null reply throws on the calling thread before anything is posted,
        // which the final idle confirms by recording nothing.
        assertThrows(NullPointerException.class, () -> strict.postEvent(null, "m", null));
        assertThrows(NullPointerException.class, () -> new MainThreadDispatcher(null, 0).postPending());
        idle();
        assertTrue(told.isEmpty());
    }

    @Test
    public void playerEventsReachLiveListenersAndFlushOnce() {
        List<String> finished = new ArrayList<>();
        // The finish callback records each listener with the flags it gathered in one flush.
        ListenerSet set = new ListenerSet(Looper.getMainLooper(),
                (who, flags) -> finished.add(who + " " + flags.flags));
        ListenerHolder live = new ListenerHolder(listener);
        ListenerHolder released = new ListenerHolder((EventListener) (e, p) -> told.add("released"));
        // A released holder must never be told, which the three-entry told list below confirms.
        released.released = true;
        set.listeners.add(live);
        set.listeners.add(released);
        AnalyticsHost analytics = new AnalyticsHost(set);
        PeriodId period = new PeriodId("p", -1);
        // Analytics read the current period from the tracker, so the stored event times carry this
        // id.
        analytics.periodTracker.currentPeriodId = period;
        PlayerHolder holder = new PlayerHolder(null,
                new PlayerListener(new PlayerController(set, analytics, null)));
        SessionHolder session = new SessionHolder("s");

        // Kinds 1, 2 and 10 each send one event through the controller; the shared flush runs
        // during idle.
        new AudioTask(holder, session, 1).run();
        new AudioTask(holder, new CompletionListener(), 2).run();
        new AudioTask(holder, new CompletionListener(), 10).run();
        idle();
        assertEquals(3, told.size());
        assertEquals("25:" + session, told.get(0));
        assertTrue(told.get(1).startsWith("15:analytics.EventTime"));
        assertEquals("29:null", told.get(2));
        // The event times analytics keeps under keys 1020 and 1013 point at the period set above.
        assertSame(period, analytics.eventTimes.get(1020).periodId);
        assertSame(period, analytics.eventTimes.get(1013).periodId);
        // One finish call for the live listener, carrying all three flags gathered before the
        // single flush.
        assertEquals(List.of(listener + " [25, 1020, 1013]"), finished);
        // The flush clears the mark after calling the finish callback.
        assertFalse(live.needsIterationFinishedEvent);

        // After a -1 event and one holder marked by hand, the next flush must give exactly one
        // more finish call, with no flags.
        new MicLevelTask(-1, 0, set.listeners, (app.audio2.Dispatcher) l -> { }).run();
        ListenerHolder second = new ListenerHolder(listener);
        second.needsIterationFinishedEvent = true;
        set.listeners.add(second);
        set.handlerWrapper.handler.sendEmptyMessage(1);
        // The message sent just before stays queued because the looper is not idled again, so this
        // direct call on a blank message is what flushes.
        new MessageHandler(set, 0).handleMessage(Message.obtain());
        assertEquals(listener + " []", finished.get(1));
        assertEquals(2, finished.size());
    }

    @Test
    public void playbackUpdatesApplyOnceAllOperationsAreAcknowledged() {
        MediaTimeline first = new MediaTimeline(1, 0);
        MediaTimeline second = new MediaTimeline(2, 0);
        PlayerController player = new PlayerController(null, null,
                new PlaybackInfoState(first, new PeriodId("a", -1), 0, 0));
        player.holders.add(new MediaItemHolder(null));
        player.holders.add(new MediaItemHolder(null));
        PlaybackInfoState next = new PlaybackInfoState(
                new PlaylistTimeline(1_000_000, first, second), new PeriodId("b", -1), 5_000_000, 0);
        // Each update below acknowledges one operation; the state is applied only when the count
        // reaches zero.
        player.pendingOperations = 2;
        new AudioTask(player, new PlaybackUpdate(next, 1, true, 3), 6).run();
        assertEquals(1, player.pendingOperations);
        assertNotSame(next, player.playbackInfo);
        // The second acknowledgement brings the count to zero, so this update and its reason 5 are
        // applied, not the first update's 3.
        new AudioTask(player, new PlaybackUpdate(next, 1, true, 5), 6).run();
        assertSame(next, player.playbackInfo);
        // The playlist timeline's children go to the item holders in order, so holder 1 gets
        // second.
        assertSame(second, player.holders.get(1).timeline);
        assertTrue(player.reportedDiscontinuity);
        assertEquals(5, player.reportedReason);
        // 6_000_000 is the period position 5_000_000 plus 1_000_000, the first value given to
        // PlaylistTimeline.
        assertEquals(6_000_000, player.reportedPositionUs);
        assertFalse(player.hasPendingDiscontinuity);

        PlaybackInfoState ad = new PlaybackInfoState(next.timeline, new PeriodId("b", 0), 7, 7);
        // The first update to this state reports position 7.
        new AudioTask(player, new PlaybackUpdate(ad, 0, true, 1), 6).run();
        assertEquals(7, player.reportedPositionUs);
        // An identical repeat reports no discontinuity and the unset position.
        new AudioTask(player, new PlaybackUpdate(ad, 0, true, 1), 6).run();
        assertFalse(player.reportedDiscontinuity);
        assertEquals(UNSET, player.reportedPositionUs);

        // Masking values set by hand must be reset when the update's timeline is empty.
        player.maskingIndex = 4;
        player.maskingPositionMs = 9;
        PlaybackInfoState empty = new PlaybackInfoState(new MediaTimeline(0, 0), ad.periodId, 3, 0);
        new AudioTask(player, new PlaybackUpdate(empty, 0, true, 2), 6).run();
        assertEquals(-1, player.maskingIndex);
        assertEquals(0, player.maskingPositionMs);
        // With an empty timeline the reported position is the update's own 3.
        assertEquals(3, player.reportedPositionUs);

        PlaybackInfoState mismatch = new PlaybackInfoState(
                new PlaylistTimeline(0, first), ad.periodId, 3, 0);
        // A timeline with one child while the player holds two items must be rejected.
        assertThrows(IllegalStateException.class,
                () -> new AudioTask(player, new PlaybackUpdate(mismatch, 0, false, 0), 6).run());
    }

    static MediaItemHolder item(int windows) {
        return new MediaItemHolder(new MediaTimeline(windows, 0));
    }

    static void update(ConcatenatedSource source, int what, Object obj) {
        Message message = Message.obtain();
        message.what = what;
        message.obj = obj;
        assertTrue(new MessageHandler(source, 1).handleMessage(message));
    }

    static int[] offsets(ConcatenatedSource source) {
        // Packs each child's index and offset as index * 100 + offset. For items of 1, 2 and 3
        // windows this gives 0, 101, 203, as each offset sums the windows before it.
        return source.children.stream().mapToInt(h -> h.index * 100 + h.offset).toArray();
    }

    @Test
    public void playlistUpdatesEditTheConcatenatedSource() {
        ConcatenatedSource source = new ConcatenatedSource();
        // Kind 1 inserts; the last UpdateMessage argument is recorded in committed once the edit
        // is applied.
        update(source, 1, new UpdateMessage(0, List.of(item(1), item(2), item(3)), "insert"));
        assertArrayEquals(new int[] {0, 1, 2}, source.shuffleOrder.indices);
        assertArrayEquals(new int[] {0, 101, 203}, offsets(source));
        SourceHolder one = source.children.get(0);

        // Kind 3 moves index 0 to 2, so the children become two, three, one.
        update(source, 3, new UpdateMessage(0, 2, "move"));
        assertSame(one, source.children.get(2));
        // Offsets are recomputed in the new order: 0, then 2, then 2 + 3 = 5.
        assertArrayEquals(new int[] {0, 102, 205}, offsets(source));

        SourceHolder two = source.children.get(0);
        SourceHolder three = source.children.get(1);
        // Kind 2 removes indices 1 up to but not including 3, which are three and one.
        update(source, 2, new UpdateMessage(1, 3, "remove"));
        // Released in reverse index order: one, at index 2, comes before three.
        assertEquals(List.of(one, three), source.released);
        assertTrue(one.removed && three.removed);
        assertEquals(List.of(two), source.children);
        assertEquals(Set.of(two.key), source.holderByKey.keySet());
        assertArrayEquals(new int[] {0}, source.shuffleOrder.indices);
        // Inserting at the front shifts two to index 1 with offset 4, the window count of the new
        // item.
        update(source, 1, new UpdateMessage(0, List.of(item(4)), "front"));
        assertArrayEquals(new int[] {0, 104}, offsets(source));
        // Removing index 1 takes two out again, leaving a single child.
        update(source, 2, new UpdateMessage(1, 2, "back"));
        assertArrayEquals(new int[] {0}, source.shuffleOrder.indices);
        // Removing the last child leaves an empty shuffle order.
        update(source, 2, new UpdateMessage(0, 1, "all"));
        assertEquals(0, source.shuffleOrder.indices.length);
        // Every applied edit records its tag once, in order.
        assertEquals(List.of("insert", "move", "remove", "front", "back", "all"), source.committed);

        ShuffleOrder order = new ShuffleOrder(0);
        // Kind 4 replaces the shuffle order, kind 6 stores lazy ids, and after kind 5 with no
        // payload the order is still empty.
        update(source, 4, new UpdateMessage(0, order, "order"));
        assertSame(order, source.shuffleOrder);
        update(source, 6, Set.of("id"));
        assertEquals(Set.of("id"), source.lazyIds);
        update(source, 5, null);
        assertEquals(0, source.shuffleOrder.indices.length);
        Message unknown = Message.obtain();
        unknown.what = 9;
        // Any other what throws instead of being ignored.
        assertThrows(IllegalStateException.class, () -> new MessageHandler(source, 1).handleMessage(unknown));
    }

    @Test
    public void mediaLoadingIsHandedOn() {
        ListenerSet set = new ListenerSet(Looper.getMainLooper(), (who, flags) -> { });
        set.listeners.add(new ListenerHolder(listener));
        PlayerListener playerListener = new PlayerListener(new PlayerController(set, null, null));
        ChangeRequest change = new ChangeRequest();
        // Kind 11 with a holder that has no handler delivers nothing, even after idle.
        new AudioTask(new ServiceBinder(new ServiceHost(new PlayerHolder(null, playerListener))), change, 11).run();
        idle();
        assertTrue(told.isEmpty());
        Handler main = new Handler(Looper.getMainLooper());
        // With the main handler the change reaches the listener after idle, recorded as 2:change.
        new AudioTask(new ServiceBinder(new ServiceHost(new PlayerHolder(main, playerListener))), change, 11).run();
        idle();
        assertEquals(List.of("2:" + change), told);

        Uri uri = Uri.parse("https://example.invalid/list.m3u8");
        ChunkSource chunks = new ChunkSource(uri, main);
        ChunkSourceRegistry registry = new ChunkSourceRegistry();
        registry.tracker.sources.put(uri, chunks);
        // Kind 12 marks the chunk source as loading at once; the load completes on its handler, so
        // loadPending clears only after idle.
        new AudioTask(new LoaderTask(new ServiceBinder(registry)), new SourceRequest(uri), 12).run();
        assertTrue(chunks.loadPending);
        idle();
        assertFalse(chunks.loadPending);
        assertEquals(List.of(uri), chunks.loaded);

        List<String> refreshed = new ArrayList<>();
        // The refresh callback records the duration, seekable and live values it is given.
        LoadingPeriod period = new LoadingPeriod((d, seekable, live) -> refreshed.add(d + " " + seekable + " " + live));
        SeekPoint seekable = new SeekPoint() {
            public long getDurationUs() {
                return 10;
            }

            public boolean isSeekable() {
                return true;
            }
        };
        // Kind 16 stores the seek point and marks the period prepared; before headers are set the
        // refresh callback is not called.
        new AudioTask(period, seekable, 16).run();
        assertSame(seekable, period.seekPoint);
        assertEquals(1, period.dataType);
        assertTrue(period.prepared);
        assertTrue(refreshed.isEmpty());
        period.headers = "icy";
        // Once headers are set, a placeholder timeline replaces the seek point with an unset
        // duration, sets data type 7 and reports unseekable and live.
        new AudioTask(period, new PlaceholderTimeline(UNSET), 16).run();
        assertEquals(UNSET, period.seekPoint.getDurationUs());
        assertEquals(7, period.dataType);
        assertEquals(List.of(UNSET + " false true"), refreshed);

        dispatch.PendingEvent pending = new dispatch.PendingEvent(1);
        PeriodId id = new PeriodId("p", -1);
        LoadData data = new LoadData();
        List<Object> dispatched = new ArrayList<>();
        // The window index is read when the call runs, not when it is built, so the later 4 is
        // passed.
        DeferredCall call = new DeferredCall(pending, (w, p, d) -> dispatched.addAll(List.of(w, p, d)), id, data);
        pending.windowIndex = 4;
        call.run();
        assertEquals(List.of(4, id, data), dispatched);

        // MicLevelTask kind 1 tells one bound listener directly with no looper; the entry is at
        // index 1 because the change entry already sits at index 0.
        new MicLevelTask(7, 1, new ListenerBinding(listener), "payload").run();
        assertEquals("7:payload", told.get(1));
    }

    @Test
    public void streamThreadsCopyFeedAndCount() throws Exception {
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Kind 5 copies the input stream to the output stream until end.
        new AudioTask(new ByteArrayInputStream("abc".getBytes()), copy, 5).run();
        assertEquals("abc", copy.toString());

        // Kind 7 writes the bytes to the process input. Reading cat's output to end only finishes
        // once that input is closed, so the task must close it.
        Process cat = new ProcessBuilder("cat").start();
        new AudioTask(cat, new ByteArrayInputStream("fed".getBytes()), 7).run();
        assertEquals("fed", new String(cat.getInputStream().readAllBytes()));

        AsyncProcessor processor = new AsyncProcessor();
        // Kind 8 stores the counter's total in the processor.
        new AudioTask(processor, (org.apache.tika.pipes.pipesiterator.TotalCounter) () -> 42L, 8).run();
        assertEquals(42L, processor.totalCount);
    }

    @Test
    public void resultAndTypefaceAreHandedOn() {
        List<Object> got = new ArrayList<>();
        // Kind 4 passes the holder's result to the receiver and kind 9 hands the typeface to the
        // callback; the order in got shows each ran once.
        new AudioTask((app.audio2.ResultHolder) () -> "result", (callback.ResultReceiver) got::add, 4).run();
        new AudioTask((font.TypefaceCallback) got::add, Typeface.DEFAULT, 9).run();
        assertEquals(List.of("result", Typeface.DEFAULT), got);
    }
}
