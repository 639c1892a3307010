/*
 * Before each Feign request, copies the current trace ID and span ID from TraceContext into
 * outgoing headers, so the span ID becomes the downstream service's parent span ID. When no span
 * ID is set, both IDs are freshly generated instead.
 */
package cn.dorrenor.library.logger.feign;

import cn.dorrenor.library.logger.TraceLoggerConstant;
import cn.dorrenor.library.logger.context.TraceContext;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.springframework.util.StringUtils;

/**
 * feign调用向下传递调用链信息的拦截
 *
 **/
public class FeignTraceInterceptor implements RequestInterceptor {

    @Override
    public void apply(RequestTemplate requestTemplate) {
        String traceId = TraceContext.getTraceId();
        String spanId = TraceContext.getSpanId();
        if (!StringUtils.hasText(spanId)) {
            traceId = TraceContext.generateId();
            spanId = TraceContext.generateId();
        }
        requestTemplate.header(TraceLoggerConstant.TRACE_ID_KEY, traceId);
        requestTemplate.header(TraceLoggerConstant.PARENT_SPAN_ID_KEY, spanId);
    }

}
