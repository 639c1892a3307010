/*
 * Registers the trace-aware Feign logger and the header-propagating interceptor, but only when
 * Feign's Logger and RequestInterceptor classes are on the classpath and the logging.trace.feign
 * property is absent or not false.
 */
package cn.dorrenor.library.logger.feign;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;

/**
 * Feign 请求调用链自动配置
 *
 **/
@ConditionalOnProperty(name = "logging.trace.feign", matchIfMissing = true)
@ConditionalOnClass({feign.Logger.class, feign.RequestInterceptor.class})
public class FeignTraceAutoConfiguration {

    @Bean
    feign.Logger traceLogger() {
        return new FeignTraceLogger();
    }

    @Bean
    FeignTraceInterceptor feignLoggerTraceInterceptor() {
        return new FeignTraceInterceptor();
    }
}
