/*
 * Keeps one Tracing per thread in a ThreadLocal: initializeContext installs a fresh one, set
 * replaces it, get reads it, and shutdownContext clears it.
 */
package cn.dorrenor.library.logger.context;

/**
 * 以线程变量保存跟踪对象
 *
 **/
class ThreadLocalTraceVariable implements TraceVariable {

    private final ThreadLocal<Tracing> holder = new ThreadLocal<>();

    @Override
    public void initializeContext() {
        holder.set(new Tracing());
    }

    @Override
    public void shutdownContext() {
        // Removing the entry, rather than setting null, stops a pooled thread from carrying this
        // trace into its next task.
        holder.remove();
    }

    @Override
    public void set(Tracing tracing) {
        holder.set(tracing);
    }

    @Override
    public Tracing get() {
        return holder.get();
    }

}
