/*
 * Records a start time on construction. stop reports a labelled elapsed time and may be called
 * repeatedly, each time measuring from creation.
 */
package com.privonor.android.mobile;

import java.util.Locale;
import java.util.function.Consumer;

/**
 * Measures the time from its creation; used for the debug timings in the logs.
 */
final class StartStopWatch {

    private final long startNanos = System.nanoTime();

    /**
     * Hands the label with the milliseconds elapsed since creation to the sink.
     */
    public void stop(String label, Consumer<String> sink) {
        // Integer division truncates, so 1,999,999 ns prints as "label: 1 ms".
        sink.accept(String.format(Locale.getDefault(), "%s: %d ms", label, (System.nanoTime() - startNanos) / 1_000_000L));
    }
}
