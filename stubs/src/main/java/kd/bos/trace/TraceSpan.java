// Stand-in for the host platform's trace span: logs how long the span lasted.
package kd.bos.trace;

import java.util.logging.Logger;

public class TraceSpan implements AutoCloseable {
    private final String name;
    private final long start = System.nanoTime();

    TraceSpan(String name) {
        this.name = name;
    }

    public void close() {
        Logger.getLogger(Tracer.class.getName()).fine(name + " took " + (System.nanoTime() - start) / 1000 + " us");
    }
}
