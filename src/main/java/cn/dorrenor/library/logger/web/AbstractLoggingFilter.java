/*
 * A per-request servlet filter base that wraps the request and response so their bodies can be
 * read for logging, then brackets the rest of the chain with the subclass's inbound and outbound
 * hooks. inbound runs before the chain and outbound runs in a finally block, receiving any
 * exception the chain threw.
 */
package cn.dorrenor.library.logger.web;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.ContentCachingResponseWrapper;

/**
 * 日志抽象类
 *
 **/
@SuppressWarnings("unused")
public abstract class AbstractLoggingFilter extends OncePerRequestFilter {

    /**
     * 跟踪响应日志的字段限制，大于此值的直接舍弃
     */
    @Value("${logging.trace.print-max-body-length:1024}")
    protected int maxBodyLength;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
        throws ServletException, IOException {

        // On an async dispatch nothing is wrapped and the original request and response are passed
        // on.
        boolean isFirstRequest = !isAsyncDispatch(request);
        HttpServletRequest requestToUse = request;
        HttpServletResponse responseToUse = response;
        // 包装请求
        if (isFirstRequest) {
            requestToUse = new RequestWrapper(request);
        }
        // 包装响应
        if (isFirstRequest && !(response instanceof ContentCachingResponseWrapper)) {
            // An existing ContentCachingResponseWrapper is reused so the body is not cached twice.
            responseToUse = new ContentCachingResponseWrapper(response);
        }
        // 请求入口
        inbound(requestToUse);
        Exception error = null;
        // inbound has already run outside this try, so an exception thrown from it skips outbound
        // entirely.
        try {
            filterChain.doFilter(requestToUse, responseToUse);
        } catch (Exception e) {
            // 响应异常
            error = e;
            // Only Exceptions are captured; an Error still reaches outbound through finally, but
            // with a null error.
            throw e;
        } finally {
            // 请求出口，异常时携带异常对象
            outbound(requestToUse, responseToUse, error);
        }

    }

    /**
     * 请求入口
     *
     * @param request 请求对象
     */
    protected abstract void inbound(HttpServletRequest request) throws ServletException, IOException;

    /**
     * 请求出口
     *
     * @param request  请求对象
     * @param response 响应对象
     * @param e        异常对象
     */
    protected abstract void outbound(HttpServletRequest request, HttpServletResponse response, Exception e)
        throws ServletException, IOException;

}
