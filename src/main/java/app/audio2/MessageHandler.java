/*
 * Handles Handler messages for one of two kinds of owner, chosen by type. With type 0 the owner is
 * a ListenerSet, and each unreleased listener that was marked for an iteration-finished event gets
 * its accumulated flags as a snapshot. Any other type treats the owner as a ConcatenatedSource and
 * applies the playlist edit named by msg.what: insert, remove a range, move, set the shuffle
 * order, reset, or set lazy ids. Each edit keeps the shuffle order, the children list and each
 * holder's index and window offset in step, then commits the update. The flags and the needs-event
 * mark consumed by the type 0 flush are set by MicLevelTask's type 0 branch.
 */
package app.audio2;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import errors.Errors;
import flags.EventFlags;
import source.ConcatenatedSource;
import source.ShuffleOrder;
import source.SourceHolder;
import source.UpdateMessage;
import state.EventSnapshot;

public final class MessageHandler implements Handler.Callback {
    public final int type;
    public final Object owner;

    public MessageHandler(Object owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        int kind = this.type;
        boolean handled = false;
        Object obj = this.owner;
        switch (kind) {
            case 0:
                ListenerSet listenerSet = (ListenerSet) obj;
                for (ListenerHolder holder : listenerSet.listeners) {
                    IterationFinishedEvent event = listenerSet.iterationFinishedEvent;
                    if (!holder.released && holder.needsIterationFinishedEvent) {
                        // The builder is swapped for a fresh one and the mark cleared before the
                        // listener runs, so flags added after this point go into the next flush
                        // rather than this one.
                        EventSnapshot flags = holder.flagsBuilder.build();
                        holder.flagsBuilder = new EventFlags();
                        holder.needsIterationFinishedEvent = false;
                        event.invoke(holder.listener, flags);
                    }
                    // Stop early when another flush is already queued.
                    if (listenerSet.handlerWrapper.handler.hasMessages(1)) {
                        break;
                    }
                }
                // The listener flush reports the message as handled whether or not any listener
                // was invoked.
                return true;
            default:
                ConcatenatedSource concatSource = (ConcatenatedSource) obj;
                ArrayList children = concatSource.children;
                switch (msg.what) {
                    case 1: {
                        UpdateMessage update = (UpdateMessage) msg.obj;
                        // The shuffle order grows by the payload size at update.index before the
                        // sources are added; for example, inserting 3 sources at index 2 into an
                        // order of 5 gives 8 entries.
                        concatSource.shuffleOrder = concatSource.shuffleOrder.cloneAndInsert(update.index, ((Collection) update.payload).size());
                        concatSource.addMediaSourcesInternal(update.index, (Collection) update.payload);
                        concatSource.commitUpdate(update.commit);
                        break;
                    }
                    case 2: {
                        UpdateMessage update = (UpdateMessage) msg.obj;
                        int start = update.index;
                        int end = ((Integer) update.payload).intValue();
                        // Removing the full range [0, length) clears the order instead of cutting
                        // a slice; any other range [start, end) is cut out with end exclusive.
                        if (start != 0 || end != concatSource.shuffleOrder.indices.length) {
                            concatSource.shuffleOrder = concatSource.shuffleOrder.cloneAndRemove(start, end);
                        } else {
                            concatSource.shuffleOrder = concatSource.shuffleOrder.cloneAndClear();
                        }
                        // Children are removed from the highest index down, so the lower indices
                        // stay valid while the loop runs; each removal shifts the later offsets
                        // back by that child's window count.
                        for (int i = end - 1; i >= start; i--) {
                            SourceHolder removed = (SourceHolder) children.remove(i);
                            concatSource.holderByKey.remove(removed.key);
                            concatSource.updateOffsets(i, -1, -removed.wrapper.mediaSource.timeline.getWindowCount());
                            removed.removed = true;
                            concatSource.releaseHolder(removed);
                        }
                        concatSource.commitUpdate(update.commit);
                        break;
                    }
                    case 3: {
                        UpdateMessage update = (UpdateMessage) msg.obj;
                        Object target = update.payload;
                        // The shuffle order mirrors the move: the entry at from is removed, then
                        // one entry is inserted at to.
                        concatSource.shuffleOrder = concatSource.shuffleOrder.cloneAndRemove(update.index, update.index + 1).cloneAndInsert(((Integer) target).intValue(), 1);
                        int from = update.index;
                        int to = ((Integer) target).intValue();
                        int min = Math.min(from, to);
                        int max = Math.max(from, to);
                        // Only holders between min and max change position, so renumbering starts
                        // from the offset the holder at min had before the move, which is the
                        // window total of every holder before it. For example, moving 1 to 3
                        // refreshes indices 1 to 3, each offset being the previous one plus that
                        // holder's window count.
                        int offset = ((SourceHolder) children.get(min)).offset;
                        children.add(to, children.remove(from));
                        while (min <= max) {
                            SourceHolder holder = (SourceHolder) children.get(min);
                            holder.index = min;
                            holder.offset = offset;
                            offset = holder.wrapper.mediaSource.timeline.getWindowCount() + offset;
                            min++;
                        }
                        concatSource.commitUpdate(update.commit);
                        break;
                    }
                    case 4: {
                        UpdateMessage update = (UpdateMessage) msg.obj;
                        concatSource.shuffleOrder = (ShuffleOrder) update.payload;
                        concatSource.commitUpdate(update.commit);
                        break;
                    }
                    case 5:
                        concatSource.reset();
                        break;
                    case 6: {
                        concatSource.setLazyIds((Set) msg.obj);
                        break;
                    }
                    default:
                        // An unknown what value leaves handled false, so the message is reported
                        // as not handled.
                        Errors.fail();
                        return handled;
                }
                handled = true;
                return handled;
        }
    }
}
