/*
 * Test-only Spring Boot app with Feign clients enabled. /echo returns its request body unchanged,
 * or null when there is none. /relay forwards its body to /echo through EchoClient and prefixes
 * the reply with the current trace ID. The client's base URL comes from the example.echo-url
 * property, so tests can point it at a dead port. Tests use the relay to follow one trace across a
 * Feign hop.
 */
package cn.dorrenor.library.logger.example;

import cn.dorrenor.library.logger.context.TraceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例应用：引入本库的Spring Boot应用，/relay 通过Feign调用 /echo
 *
 **/
@SpringBootApplication
@EnableFeignClients
@RestController
public class ExampleApplication {

    @Autowired
    private EchoClient echoClient;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @RequestMapping("/echo")
    public String echo(@RequestBody(required = false) String body) {
        return body;
    }

    @PostMapping("/relay")
    public String relay(@RequestBody String body) {
        // String concatenation prints null when no trace context is set, as the test with web
        // tracing off expects ("null web off").
        return TraceContext.getTraceId() + " " + echoClient.echo(body);
    }

    @FeignClient(name = "echo", url = "${example.echo-url}")
    public interface EchoClient {

        @PostMapping("/echo")
        String echo(@RequestBody String body);

    }

}
