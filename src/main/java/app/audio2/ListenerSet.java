/*
 * Each event is posted to the looper's handler as its own task, and a single flush message is kept
 * queued behind the newest one. Several events sent in a row therefore share one flush rather than
 * each causing their own.
 */
package app.audio2;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArraySet;

import renderer.PlayerHolder;

/** Listeners told of events on one looper; MessageHandler type 0 flushes them as message 1. */
public final class ListenerSet {
    /**
     * Copy-on-write, so a task can iterate the holders while others are added.
     */
    public final CopyOnWriteArraySet<ListenerHolder> listeners = new CopyOnWriteArraySet<>();
    public final IterationFinishedEvent iterationFinishedEvent;
    public final PlayerHolder handlerWrapper;

    public ListenerSet(Looper looper, IterationFinishedEvent iterationFinishedEvent) {
        this.iterationFinishedEvent = iterationFinishedEvent;
        handlerWrapper = new PlayerHolder(new Handler(looper, new MessageHandler(this, 0)), null);
    }

    public void sendEvent(int flag, Dispatcher event) {
        Handler handler = handlerWrapper.handler;
        handler.post(new MicLevelTask(flag, 0, listeners, event));
        // One flush, queued behind the newest event.
        handler.removeMessages(1);
        // Removing first keeps at most one message 1 in the queue, always after the latest event
        // task.
        handler.sendEmptyMessage(1);
    }
}
