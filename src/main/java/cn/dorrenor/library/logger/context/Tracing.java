/*
 * Holds the trace ID, the current span ID and the upstream span ID for one traced call. Getters
 * are public, while setters are protected, so only subclasses and classes in this package can fill
 * the values.
 */
package cn.dorrenor.library.logger.context;

/**
 * 跟踪变量
 *
 **/
public class Tracing {

    /**
     * 调用链ID
     */
    private String traceId;

    /**
     * 调用链SpanID
     */
    private String spanId;

    /**
     * 上游调用链Span ID
     */
    private String parentSpanId;

    public String getTraceId() {
        return traceId;
    }

    protected void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getSpanId() {
        return spanId;
    }

    protected void setSpanId(String spanId) {
        this.spanId = spanId;
    }

    public String getParentSpanId() {
        return parentSpanId;
    }

    protected void setParentSpanId(String parentSpanId) {
        this.parentSpanId = parentSpanId;
    }
}
