package org.apache.tika.pipes.async;

import org.apache.tika.pipes.pipesiterator.TotalCounter;

/** Stand-in for Apache Tika's async processor: the body of its total counting thread. */
public class AsyncProcessor {
    public volatile long totalCount = -1;

    public static void updateTotalCount(AsyncProcessor processor, TotalCounter counter) {
        processor.totalCount = counter.countTotal();
    }
}
