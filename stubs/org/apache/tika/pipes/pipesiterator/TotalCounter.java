package org.apache.tika.pipes.pipesiterator;

/** Stand-in for Apache Tika's total counter of a pipes iterator. */
public interface TotalCounter {
    long countTotal();
}
