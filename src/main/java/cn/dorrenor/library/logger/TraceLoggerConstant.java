package cn.dorrenor.library.logger;

/**
 * 调用链跟踪透传头定义
 *
 **/
public interface TraceLoggerConstant {

    /**
     * 调用链透传KEY
     */
    String TRACE_ID_KEY = "X-Trace-Id";

    /**
     * 父级SPAN-ID透传KEY
     */
    String PARENT_SPAN_ID_KEY = "X-From-Span-ID";

}
