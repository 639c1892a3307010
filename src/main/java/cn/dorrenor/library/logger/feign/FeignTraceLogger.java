/*
 * Turns Feign's request, response, retry and I/O-failure events into multi-line SLF4J info entries
 * that carry trace and span IDs. Feign calls logRequest before sending, then
 * logAndRebufferResponse or logIOException; each fills a positional argument array for its
 * template and passes it to the overridden log method. Request and response IDs are read back from
 * the headers FeignTraceInterceptor put on the request, so the log shows what was actually sent.
 * Detail follows the Feign log level: headers from HEADERS up, bodies only at FULL.
 */
package cn.dorrenor.library.logger.feign;

import cn.dorrenor.library.logger.TraceLoggerConstant;
import cn.dorrenor.library.logger.context.TraceContext;

import feign.Logger;
import feign.Request;
import feign.Response;
import feign.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Map;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@SuppressWarnings({"ReturnValueIgnored", "unused"})
public class FeignTraceLogger extends Logger {

    private static final org.slf4j.Logger log = LoggerFactory.getLogger(FeignTraceLogger.class);

    // Each {} is filled in order from the args array built in the matching method, so slot order
    // here and in those arrays must change together.
    private static final String REQUEST_LOG_TEMPLATE = "TraceId: {},SpanId: {}, Call: {}\n---> FeignCall\n{} {}\n{}\n{}\n\n---> End ({}-byte body)";
    private static final String RESPONSE_LOG_TEMPLATE = "TraceId: {},SpanId: {}, Call: {}\n<--- {} FeignCallback {}ms\n{} {}\n{}\n{}\n\n<--- End({}-byte body)";
    private static final String EXCEPTION_LOG_TEMPLATE = "TraceId: {},SpanId: {}, Call: {}\n<--- FeignIOException {}ms\n{}\n\n<--- End";

    /**
     * 跟踪响应日志的字段限制，大于此值的直接舍弃
     */
    @Value("${logging.trace.print-max-body-length:1024}")
    private int maxBodyLength;

    // Every Feign log line goes to SLF4J at info level regardless of configKey, so the Feign level
    // decides what is built and the SLF4J level decides whether it is written.
    @Override
    protected void log(String configKey, String format, Object... args) {
        log.info(format, args);
    }

    /**
     *
     * 请求日志格式：
     *
     * <pre>
     * TraceId: {},SpanId: {}, Call: {}
     * ---> FeignCall
     * {} {}
     * {key:	[value1, value2, ...]}
     * {请求体}
     *
     * ---> End ({}-byte body)
     * </pre>
     */
    @Override
    protected void logRequest(String configKey, Level logLevel, Request request) {
        // 请求前，按照以下顺序拼接日志
        // 1、TraceId; 2、SpanId; 3、Call; 4、Method请求,终端地址 5、请求头 6、请求体 7、请求体长度
        Object[] args = new Object[8];
        // The SpanId slot shows the parent-span header, which carries the caller's current span ID
        // as sent by the interceptor; a missing header logs as an empty string.
        args[0] = getHeader(TraceLoggerConstant.TRACE_ID_KEY, request.headers());
        args[1] = getHeader(TraceLoggerConstant.PARENT_SPAN_ID_KEY, request.headers());
        args[2] = configKey;
        args[3] = request.httpMethod().name();
        args[4] = request.url();
        args[6] = "<The feign log level is not 'FULL', the body is hide.>";

        // Feign levels rank NONE, BASIC, HEADERS, FULL, so ordinals gate detail; below HEADERS the
        // header and length slots stay null and print as null.
        if (logLevel.ordinal() >= Level.HEADERS.ordinal()) {
            args[5] = headersJoin(request.headers());
            int bodyLength = request.requestBody().length();
            args[7] = bodyLength;
            if (logLevel.ordinal() >= Level.FULL.ordinal()) {
                // Unlike the response body, the request body is not limited by maxBodyLength.
                if (bodyLength > 0) {
                    args[6] = request.requestBody().asString();
                } else {
                    args[6] = "<Empty>";
                }
            }
        }

        log(
                configKey,
                REQUEST_LOG_TEMPLATE,
                args
        );

    }

    /**
     *
     * 请求回调日志格式：
     *
     * <pre>
     * TraceId: {},SpanId: {}, Call: {}
     * <--- {status} FeignCallback {duration}ms
     * {} {}
     * {key:	[value1, value2, ...]}
     * {响应体}
     *
     * <--- End({}-byte body)
     * </pre>
     */
    @Override
    @SuppressWarnings("UnstableApiUsage")
    protected Response logAndRebufferResponse(String configKey, Level logLevel, Response response, long elapsedTime)
            throws IOException {
        // 回调时，按照以下顺序拼接日志
        // 1、TraceId; 2、SpanId; 3、Call; 4、Status code 5、Response time 6、Method请求,终端地址 7、响应头 8、响应体 9、响应体长度
        Object[] args = new Object[10];
        // IDs come from the request attached to the response, i.e. the headers this call was sent
        // with.
        Request request = response.request();
        args[0] = getHeader(TraceLoggerConstant.TRACE_ID_KEY, request.headers());
        args[1] = getHeader(TraceLoggerConstant.PARENT_SPAN_ID_KEY, request.headers());
        args[2] = configKey;
        int status = response.status();
        args[3] = status;
        args[4] = elapsedTime;
        args[5] = request.httpMethod().name();
        args[6] = request.url();
        args[8] = "<The feign log level is not 'FULL', the body is hide.>";
        if (logLevel.ordinal() >= Level.HEADERS.ordinal()) {
            args[7] = headersJoin(response.headers());
            int bodyLength = 0;
            // Reading the body consumes its stream, so it is read only when a body exists and the
            // status may carry one; otherwise the original response is returned untouched and the
            // length slot stays null.
            if (response.body() != null && status != 204 && status != 205) {
                // HTTP 204 No Content "...response MUST NOT include a message-body"
                // HTTP 205 Reset Content "...response MUST NOT include an entity"
                byte[] bodyData = Util.toByteArray(response.body().asInputStream());
                bodyLength = bodyData.length;
                args[9] = bodyLength;
                if (logLevel.ordinal() >= Level.FULL.ordinal()) {
                    if (bodyLength > 0) {
                        // Example: with the default limit of 1024, a 2048-byte body logs the
                        // placeholder, yet all 2048 bytes are still re-buffered below; a
                        // zero-length body keeps the initial placeholder text.
                        if (bodyData.length > this.maxBodyLength) {
                            args[8] = "<The response body is too long to display.>";
                        } else {
                            args[8] = Util.decodeOrDefault(bodyData, Util.UTF_8, "<Empty>");
                        }
                    }
                }
                log(
                        configKey,
                        RESPONSE_LOG_TEMPLATE,
                        args
                );

                // The stream was drained above, so a new response carrying the buffered bytes is
                // returned for the caller to read.
                return response.toBuilder().body(bodyData).build();
            }
        }

        log(
                configKey,
                RESPONSE_LOG_TEMPLATE,
                args
        );

        return response;
    }

    @Override
    protected void logRetry(String configKey, Level logLevel) {
        log(configKey, "---> RETRYING");
    }

    /**
     *
     * 请求异常日志格式：
     *
     * <pre>
     * TraceId: {},SpanId: {}, Call: {}
     * <--- FeignIOException {duration}ms
     * {异常堆栈}
     *
     * <--- End
     * </pre>
     */
    @Override
    @SuppressWarnings("UnstableApiUsage")
    protected IOException logIOException(String configKey, Level logLevel, IOException ioe, long elapsedTime) {
        // IO异常时，按照以下顺序拼接日志
        // 1、TraceId; 2、SpanId; 3、Call; 4、Response time 5、异常堆栈
        Object[] args = new Object[5];
        // No request is passed here, so the IDs come from TraceContext instead of the sent
        // headers.
        args[0] = TraceContext.getTraceId();
        args[1] = TraceContext.getSpanId();
        args[2] = configKey;
        args[3] = elapsedTime;
        // The stack trace is captured only at FULL; at lower levels the last slot stays null.
        if (logLevel.ordinal() >= Level.FULL.ordinal()) {
            StringWriter sw = new StringWriter();
            ioe.printStackTrace(new PrintWriter(sw));
            args[4] = sw.toString();
        }

        log(
                configKey,
                EXCEPTION_LOG_TEMPLATE,
                args
        );

        return ioe;
    }

    /**
     * 获取所有头部参数
     *
     * @param headers 所有头部参数
     * @return 自增参数列表
     */
    private String headersJoin(Map<String, Collection<String>> headers) {
        // Produces one line per header as name, tab, then the value collection's text, e.g.
        // Accept:\t[application/json].
        StringBuilder headersSb = new StringBuilder(headers.size() * 16);
        for (String field : headers.keySet()) {
            headersSb.append(field).append(":\t");
            headersSb.append(Util.valuesOrEmpty(headers, field)).append('\n');
        }
        return headersSb.toString();
    }

    /**
     * 获取头部指定的参数
     *
     * @param key     头部KEY
     * @param headers 所有头部参数
     * @return 参数值
     */
    private String getHeader(String key, Map<String, Collection<String>> headers) {
        // Returns the first value of the header, or an empty string when it is absent or has no
        // values.
        Collection<String> values = headers.get(key);
        if (values == null || values.isEmpty()) {
            return "";
        }

        return values.iterator().next();
    }

}
