/*
 * Static facade over one thread-local trace variable. Callers open a context per unit of work,
 * read or write the trace, span and parent span IDs inside it, then shut it down. The getters
 * return null when no Tracing is stored. The setters call straight into the stored Tracing, so
 * initializeContext or a set must come first on the same thread.
 */
package cn.dorrenor.library.logger.context;

import java.util.UUID;

/**
 * 调用链跟踪上下文，保存当前线程的跟踪变量
 *
 **/
public final class TraceContext {

    private static final TraceVariable VARIABLE = new ThreadLocalTraceVariable();

    private TraceContext() {
    }

    /**
     * 初始化上下文
     */
    public static void initializeContext() {
        VARIABLE.initializeContext();
    }

    /**
     * 关闭上下文
     */
    public static void shutdownContext() {
        VARIABLE.shutdownContext();
    }

    /**
     * 生成新的ID
     *
     * @return 32位十六进制的唯一ID
     */
    public static String generateId() {
        // A UUID's 36-character text minus its four hyphens leaves 32 hex digits.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * @return 当前调用链ID，上下文之外为null
     */
    public static String getTraceId() {
        Tracing tracing = VARIABLE.get();
        return tracing == null ? null : tracing.getTraceId();
    }

    /**
     * @return 当前Span ID，上下文之外为null
     */
    public static String getSpanId() {
        Tracing tracing = VARIABLE.get();
        return tracing == null ? null : tracing.getSpanId();
    }

    public static void setTraceId(String traceId) {
        VARIABLE.get().setTraceId(traceId);
    }

    public static void setSpanId(String spanId) {
        VARIABLE.get().setSpanId(spanId);
    }

    public static void setParentSpanId(String parentSpanId) {
        VARIABLE.get().setParentSpanId(parentSpanId);
    }

}
