package cn.dorrenor.library.logger.web;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Eureka 服务注册配置对象
 *
 **/

@Configuration
@ConfigurationProperties(prefix = "eureka.instance")
@Data
public class EnvConfiguration {

    /**
     * 服务健康检查URL
     */
    @Value("${health-check-url-path:/actuator/health}")
    private String healthCheckUrlPath;

}
