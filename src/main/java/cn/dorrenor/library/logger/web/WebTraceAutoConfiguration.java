/*
 * Registers TraceLoggingFilter as a bean in web applications unless the logging.trace.web property
 * is set to false; when the property is missing, the filter is still registered.
 */
package cn.dorrenor.library.logger.web;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;

/**
 * 请求跟踪配置
 *
 **/
@ConditionalOnWebApplication
@ConditionalOnProperty(name = "logging.trace.web", matchIfMissing = true)
public class WebTraceAutoConfiguration {

    @Bean
    AbstractLoggingFilter traceLoggingFilter() {
        return new TraceLoggingFilter();
    }

}
