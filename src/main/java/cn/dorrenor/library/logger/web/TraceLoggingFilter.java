/*
 * Logs each incoming HTTP request and its response as multi-line info entries tied together by
 * trace and span IDs, skipping URLs that match the configured health-check path. inbound takes the
 * trace ID from the incoming header or generates one, always creates a new span ID, stores the IDs
 * in TraceContext and as request attributes, and logs the request. outbound shuts the context
 * down, reads the IDs back from the attributes, echoes the trace ID as a response header, logs
 * status, duration, headers, body and any exception, and releases the cached response body to the
 * client.
 */
package cn.dorrenor.library.logger.web;

import cn.dorrenor.library.logger.TraceLoggerConstant;
import cn.dorrenor.library.logger.context.TraceContext;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.web.util.ContentCachingResponseWrapper;
import org.springframework.web.util.WebUtils;

/**
 * 请求调用链跟踪日志
 *
 **/
@SuppressWarnings({ "NullableProblems", "unused" })
public class TraceLoggingFilter extends AbstractLoggingFilter {

    private static final Logger log = LoggerFactory.getLogger(TraceLoggingFilter.class);

    // Supplies the health-check path, which may be a comma-separated list of URL suffixes to leave
    // untraced.
    @Autowired
    private EnvConfiguration envConfiguration;

    /**
     * 请求实际时间戳KEY
     */
    public static final String INBOUND_TIMESTAMP_KEY = TraceLoggingFilter.class.getName().concat(".INBOUND_TIMESTAMP");

    /**
     * 调用链ID KEY
     */
    public static final String TRACE_ID_KEY = TraceLoggingFilter.class.getName().concat(".TRACE_ID");

    /**
     * 传递上游Span ID KEY
     */
    public static final String PARENT_SPAN_ID_KEY = TraceLoggingFilter.class.getName().concat(".PARENT_SPAN_ID");

    /**
     * SPAN ID KEY
     */
    public static final String SPAN_ID_KEY = TraceLoggingFilter.class.getName().concat(".SPAN_ID_KEY");

    /**
     * 日志中隐藏取值的凭证类头部（小写）
     */
    private static final Collection<String> SENSITIVE_HEADERS =
        Arrays.asList("authorization", "proxy-authorization", "cookie", "set-cookie");

    /**
     * 请求打印日志的模板，如下。
     *
     * <pre>
     * TraceId: {}, SpanId: {}, ParentSpanId: {}
     * ---> {remoteAddr} Request
     * {} {}
     * {key:	[value1, value2, ...]}
     * {请求体}
     *
     * ---> End
     * </pre>
     */
    private static final String REQUEST_LOG_TEMPLATE =
        "TraceId: {}, SpanId: {}, ParentSpanId: {}\n" +
            "---> {} Request\n" +
            "{} {}\n" +
            "{}\n{}\n\n" +
            "---> End";

    /**
     * 响应打印的日志模板，如下。
     *
     * <pre>
     * TraceId: {}, SpanId: {}, ParentSpanId: {}
     * <--- {status} Response {duration}ms
     * {} {}
     * {key:	[value1, value2, ...]}
     * {响应体}
     * {errorMsg}
     *
     * <--- End
     * </pre>
     *
     */
    private static final String RESPONSE_LOG_TEMPLATE =
        "TraceId: {}, SpanId: {}, ParentSpanId: {}\n" +
            "<--- {} Response {}ms\n" +
            "{} {}\n" +
            "{}\n{}\n{}\n\n" +
            "<--- End";

    /**
     * 在跟踪日志之前进行一些前置的初始化拦截工作， 例如:
     * <ul>
     * <li>解析以及保存调用链关联的日志上下文数据</li>
     * <li>保存请求过来的入口时间戳等操作</li>
     * </ul>
     *
     * @param request 请求对象
     */
    @Override
    protected void inbound(HttpServletRequest request) {

        // Excluded requests get no timestamp, context or IDs; outbound checks the same condition
        // first, so it never reads the missing attributes.
        if (exclude(envConfiguration.getHealthCheckUrlPath(), request)) {
            return;
        }

        // 保存入口时间戳
        request.setAttribute(INBOUND_TIMESTAMP_KEY, System.currentTimeMillis());

        // 上下文初始化
        TraceContext.initializeContext();

        // 获取和设置TraceId
        String traceId = Optional.ofNullable(request.getHeader(TraceLoggerConstant.TRACE_ID_KEY))
            .orElse(TraceContext.generateId());
        // The trace ID continues the caller's chain when the header is present, while the span ID
        // is new for every request.
        TraceContext.setTraceId(traceId);
        // Without the header the parent span ID is null, stored as such and logged as null.
        String parentSpanId = request.getHeader(TraceLoggerConstant.PARENT_SPAN_ID_KEY);
        TraceContext.setParentSpanId(parentSpanId);
        String spanId = TraceContext.generateId();
        TraceContext.setSpanId(spanId);
        // Copies kept as request attributes let outbound read the IDs after TraceContext has been
        // shut down.
        request.setAttribute(TRACE_ID_KEY, traceId);
        request.setAttribute(PARENT_SPAN_ID_KEY, parentSpanId);
        request.setAttribute(SPAN_ID_KEY, spanId);

        // 请求体
        String requestBody = Optional.ofNullable(requestBody(request))
            .orElse("<Request Body read failure.>");

        // 调用链日志拼装参数
        Object[] params = new Object[8];

        // 1、TraceId; 2、SpanId; 3、ParentSpanId; 4、请求ip(remote address); 5、Method请求,终端URL(request url) 6、请求头; 7、请求体
        params[0] = traceId;
        params[1] = spanId;
        params[2] = parentSpanId;
        params[3] = request.getRemoteAddr();
        params[4] = request.getMethod().toUpperCase();
        params[5] = url(request);
        params[6] = headersJoin(Collections.list(request.getHeaderNames()),
            key -> Collections.list(request.getHeaders(key)));
        // element 7 requestBody
        params[7] = requestBody;

        log.info(REQUEST_LOG_TEMPLATE, params);

    }

    /**
     * 在跟踪日志之后进行一些后置的收尾处理工作， 例如：
     * <ul>
     * <li>关涉调用链的上下文数据清理工作</li>
     * <li>在此之后，无法再进入当前请求调用链</li>
     * </ul>
     *
     * @param request 请求对象
     */
    @Override
    protected void outbound(HttpServletRequest request, HttpServletResponse response, Exception e) throws IOException {

        // Even for excluded URLs the cached body must be copied out, or the client would receive
        // nothing from the caching wrapper.
        if (exclude(envConfiguration.getHealthCheckUrlPath(), request)) {
            // 不打印日志，但仍写回缓存的响应体
            responseBody(response);
            return;
        }

        // 关闭上下文
        TraceContext.shutdownContext();
        // 计算请求耗时
        Long inboundTimestamp = (Long)request.getAttribute(INBOUND_TIMESTAMP_KEY);
        // The timestamp is unboxed, so it relies on inbound having set it for this request; e.g.
        // stored 1000 and now 1250 gives 250 ms.
        long timeConsuming = System.currentTimeMillis() - inboundTimestamp;

        // 调用链日志拼装参数
        Object[] params = new Object[10];
        // String.valueOf turns a missing attribute into the text null rather than failing.
        String traceId = String.valueOf(request.getAttribute(TRACE_ID_KEY));
        // 请求完成后传递TraceId
        response.setHeader(TraceLoggerConstant.TRACE_ID_KEY, traceId);

        // 1、TraceId; 2、当前SpanId; 3、上游Span ID, 4、响应状态码 5、耗时(timeConsuming) 6、Method请求,终端URL 7、响应头; 8、响应体
        params[0] = traceId;
        params[1] = request.getAttribute(SPAN_ID_KEY);
        params[2] = request.getAttribute(PARENT_SPAN_ID_KEY);
        // The trace header above is set before responseBody flushes the cached body, since headers
        // added after the response is committed may be dropped.
        params[3] = response.getStatus();
        params[4] = timeConsuming;
        params[5] = request.getMethod().toUpperCase();
        params[6] = url(request);
        // element 8 responseBody
        String responseBody = Optional.ofNullable(responseBody(response))
            .orElse("<Response Body read failure.>");

        // Stays empty when the chain succeeded, so the template's error line is blank; otherwise
        // it holds the full stack trace.
        String errorMsg = "";

        if (e != null) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            errorMsg = sw.toString();
        }

        // Response header values are read per name through getHeaders, with the same masking as
        // request headers.
        params[7] = headersJoin(response.getHeaderNames(), response::getHeaders);
        params[8] = responseBody;
        // element 9 errorMsg
        params[9] = errorMsg;

        log.info(RESPONSE_LOG_TEMPLATE, params);

    }

    /**
     * 获取请求拼装的URL
     *
     * @param request 请求对象
     * @return URL
     */
    protected String url(HttpServletRequest request) {
        String uri = request.getRequestURL().toString();
        String query = request.getQueryString();
        if (!StringUtils.isEmpty(query)) {
            return uri.concat("?").concat(query);
        }
        return uri;
    }

    /**
     * 获取请求消息主体
     *
     * @param request 请求对象
     * @return 编码后的消息主体字符串
     */
    protected String requestBody(HttpServletRequest request) {
        // The cast relies on AbstractLoggingFilter having wrapped the request in RequestWrapper,
        // which happens on the first, non-async dispatch.
        RequestWrapper wrapper = (RequestWrapper)request;
        String requestBodyStr = wrapper.getBody();
        // Length is in characters and the check is inclusive: with the default 1024, a body of
        // exactly 1024 characters already logs the placeholder.
        if (requestBodyStr.length() >= maxBodyLength) {
            return "<The request body is too long to display.>";
        }
        return requestBodyStr;
    }

    /**
     * 获取响应消息主体
     *
     * @param response 响应对象
     * @return 编码后的消息主体字符串
     * @throws IOException IO异常
     */
    protected String responseBody(HttpServletResponse response) throws IOException {
        String responseBodyStr = "";

        // getNativeResponse finds the caching wrapper even when other wrappers surround it;
        // without one, an empty string is returned and nothing is copied.
        ContentCachingResponseWrapper wrapper =
            WebUtils.getNativeResponse(response, ContentCachingResponseWrapper.class);

        if (wrapper != null) {
            byte[] contentBytes = wrapper.getContentAsByteArray();
            // Inclusive byte limit checked before decoding; each path through this block copies
            // the body to the real response so the client receives it.
            if (contentBytes.length >= maxBodyLength) {
                wrapper.copyBodyToResponse();
                return "<The response body is too long to display.>";
            }
            try {
                responseBodyStr = new String(contentBytes, 0, contentBytes.length, wrapper.getCharacterEncoding());
            } catch (UnsupportedEncodingException ex) {
                // A null result makes outbound log the read-failure placeholder instead.
                responseBodyStr = null;
            }
            wrapper.copyBodyToResponse();
        }

        return responseBodyStr;

    }

    /**
     * 获取所有请求头参数
     *
     * @param headerNames  响应头参数名
     * @param getValues 各参数名匹配的参数值（可能为多个）
     * @return 自增参数列表
     */
    protected String headersJoin(Collection<String> headerNames, Function<String, Collection<String>> getValues) {
        StringBuilder headersSb = new StringBuilder(headerNames.size() * 16);
        for (String headerName : headerNames) {
            Collection<String> headerItems = getValues.apply(headerName);
            // Matching is case-insensitive, e.g. a Cookie header prints as Cookie:\t[******]
            // whatever its values.
            if (SENSITIVE_HEADERS.contains(headerName.toLowerCase(Locale.ROOT))) {
                headerItems = Collections.singletonList("******");
            }
            headersSb.append(headerName).append(":\t[")
                .append(String.join(", ", headerItems)).append("]").append('\n');
        }
        return headersSb.toString();
    }

    /**
     * 查看跟踪链的请求是否需要跟踪，如外部的定时任务之类的不予跟踪管理
     *
     * @param urls    排除URL列表
     * @param request 实际请求对象
     * @return 返回判断的结果
     */
    private boolean exclude(String urls, HttpServletRequest request) {
        if (StringUtils.isEmpty(urls)) {
            return false;
        }
        String[] excludeUrls = urls.split(",");
        String requestUrl = request.getRequestURL().toString();
        for (String excludeUrl : excludeUrls) {
            if (requestUrl.endsWith(excludeUrl)) {
                return true;
            }
        }
        return false;
    }

}
