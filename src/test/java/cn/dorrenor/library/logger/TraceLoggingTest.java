/*
 * Starts the example application on a free port and checks trace logging by capturing everything
 * written to System.out and matching it with regexes. Each test posts through a shared
 * TestRestTemplate, waits for an expected log line with awaitLog, then asserts on trace and span
 * IDs, header masking, body display and the on/off switches. One application started in @BeforeAll
 * serves most tests. Tests that need other properties start their own in try-with-resources so it
 * closes afterwards. The capture is cleared before each test, so each test sees only its own
 * output.
 */
package cn.dorrenor.library.logger;

import static org.assertj.core.api.Assertions.assertThat;

import cn.dorrenor.library.logger.example.ExampleApplication;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.SocketUtils;

/**
 * 通过示例应用验证调用链跟踪：过滤器日志、Feign日志与各开关
 */
class TraceLoggingTest {

    /**
     * Capture buffer filled by the tee installed in startExample; reset before each test and
     * between phases of a test.
     */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    private static final TestRestTemplate REST = new TestRestTemplate();

    /**
     * Matches the outer relay's response log: "Response", the elapsed milliseconds, a line break,
     * then a POST line ending in /relay; tests wait on it as the last line of a relay.
     */
    private static final String RELAY_RESPONSE_LOG = "Response \\d+ms\\RPOST \\S+/relay";

    /**
     * Shared by all tests and closed in stopExample.
     */
    private static ConfigurableApplicationContext example;

    @BeforeAll
    static void startExample() {
        // The real console is kept so output still shows while it is captured.
        PrintStream console = System.out;
        // Each byte goes to both the console and LOG; autoflush pushes each println through at
        // once. The tee is in place before start() runs.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                LOG.write(b);
            }
        }, true));
        example = start();
    }

    @AfterAll
    static void stopExample() {
        example.close();
    }

    @BeforeEach
    void clearLog() {
        LOG.reset();
    }

    @Test
    void relayIsTracedEndToEndUnderOneTraceId() throws Exception {
        // The non-ASCII JSON body checks that the text survives the filter, the Feign hop and the
        // echo unchanged.
        ResponseEntity<String> response = post(example, "/relay", MediaType.APPLICATION_JSON, "{\"name\":\"你好\"}");
        String traceId = response.getHeaders().getFirst(TraceLoggerConstant.TRACE_ID_KEY);
        // /relay prefixes its reply with the trace ID it saw, so it must equal the ID returned in
        // the response header.
        assertThat(response.getBody()).isEqualTo(traceId + " {\"name\":\"你好\"}");

        String log = awaitLog(RELAY_RESPONSE_LOG);
        // The outer hop's request log has no parent span; its 32-character span ID is captured for
        // the downstream checks.
        Matcher relay = find(log, "TraceId: " + traceId + ", SpanId: (\\w{32}), ParentSpanId: null\\R---> \\S+ Request");
        String spanId = relay.group(1);
        // The Feign call and callback lines carry the caller's span, and the outgoing request
        // carries X-From-Span-ID and X-Trace-Id headers with those IDs just before the body.
        assertThat(log).contains("TraceId: " + traceId + ",SpanId: " + spanId + ", Call: EchoClient#echo(String)\n---> FeignCall")
            .contains("X-From-Span-ID:\t[" + spanId + "]\nX-Trace-Id:\t[" + traceId + "]\n\n{\"name\":\"你好\"}")
            .contains("TraceId: " + traceId + ",SpanId: " + spanId + ", Call: EchoClient#echo(String)\n<--- 200 FeignCallback");
        // The /echo hop is logged under the same trace with the relay's span as its parent.
        find(log, "TraceId: " + traceId + ", SpanId: \\w{32}, ParentSpanId: " + spanId + "\\R---> \\S+ Request\\RPOST \\S+/echo");
        // 上下游的请求、响应日志及Feign日志共6条，均为同一TraceId
        assertThat(log.split("TraceId: " + traceId + ",")).hasSize(7);
        // Every INFO line must begin with this host's address followed by a space.
        String ip = InetAddress.getLocalHost().getHostAddress();
        for (String line : log.split("\\R")) {
            if (line.contains(" INFO  [")) {
                assertThat(line).startsWith(ip + " ");
            }
        }

        // Second phase: a caller-supplied trace ID must be kept rather than replaced, and
        // credential headers must not leak.
        LOG.reset();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_PLAIN);
        headers.set(TraceLoggerConstant.TRACE_ID_KEY, "abc123");
        headers.setBearerAuth("s3cret");
        headers.set(HttpHeaders.COOKIE, "SESSION=s3cret");
        response = REST.postForEntity(url(example, "/relay"), new HttpEntity<>("kept", headers), String.class);
        assertThat(response.getBody()).isEqualTo("abc123 kept");
        assertThat(response.getHeaders().getFirst(TraceLoggerConstant.TRACE_ID_KEY)).isEqualTo("abc123");
        log = awaitLog(RELAY_RESPONSE_LOG);
        // With an inbound trace ID, the downstream hop is still logged under abc123 with a new
        // span and a parent span.
        find(log, "TraceId: abc123, SpanId: \\w{32}, ParentSpanId: \\w{32}\\R---> \\S+ Request\\RPOST \\S+/echo");
        // 凭证类头部只打印掩码
        assertThat(log).containsIgnoringCase("authorization:\t[******]").containsIgnoringCase("cookie:\t[******]")
            .doesNotContain("s3cret");
    }

    @Test
    void feignCallOutsideRequestStartsNewTrace() throws Exception {
        // Calling the Feign client directly runs outside any HTTP request and outside the filter.
        assertThat(example.getBean(ExampleApplication.EchoClient.class).echo("outside")).isEqualTo("outside");

        // The FeignCall line's trace and span IDs are captured. The /echo request log must show
        // that trace with that span as its parent, so the client call started a trace of its own.
        Matcher call = find(awaitLog("Call: EchoClient#echo\\(String\\)\\R<--- 200 FeignCallback"),
            "TraceId: (\\w{32}),SpanId: (\\w{32}), Call: EchoClient#echo\\(String\\)\\R---> FeignCall");
        find(LOG.toString("UTF-8"), "TraceId: " + call.group(1) + ", SpanId: \\w{32}, ParentSpanId: " + call.group(2));
    }

    @Test
    void feignIOExceptionIsLoggedWithTheError() throws Exception {
        // A free port with nothing listening makes the Feign call fail to connect.
        String deadUrl = "http://localhost:" + SocketUtils.findAvailableTcpPort();
        try (ConfigurableApplicationContext app = start("--example.echo-url=" + deadUrl)) {
            ResponseEntity<String> response = post(app, "/relay", MediaType.TEXT_PLAIN, "lost");
            String traceId = response.getHeaders().getFirst(TraceLoggerConstant.TRACE_ID_KEY);

            String log = awaitLog(RELAY_RESPONSE_LOG);
            // The Feign log records the IOException and its duration, then the ConnectException.
            // NestedServletException and RetryableException appear after the relay's response log.
            find(log, "TraceId: " + traceId + ",SpanId: \\w{32}, Call: \\S+\\R<--- FeignIOException \\d+ms\\R"
                + "java.net.ConnectException");
            find(log, RELAY_RESPONSE_LOG + "[\\s\\S]*NestedServletException[\\s\\S]*RetryableException");
        }
    }

    @Test
    void eachSwitchTurnsItsPartOff() throws Exception {
        // With web tracing off, /relay sees a null trace ID, no trace header is returned, and the
        // filter logs nothing while Feign logging still appears.
        try (ConfigurableApplicationContext app = start("--logging.trace.web=false")) {
            ResponseEntity<String> response = post(app, "/relay", MediaType.TEXT_PLAIN, "web off");
            assertThat(response.getBody()).isEqualTo("null web off");
            assertThat(response.getHeaders()).doesNotContainKey(TraceLoggerConstant.TRACE_ID_KEY);
            assertThat(awaitLog("<--- 200 FeignCallback")).doesNotContain("TraceLoggingFilter");
        }
        LOG.reset();
        // With Feign tracing off, the filter still logs, but there is no Feign call log and no
        // x-from-span-id header in the log.
        try (ConfigurableApplicationContext app = start("--logging.trace.feign=false")) {
            assertThat(post(app, "/relay", MediaType.TEXT_PLAIN, "feign off").getBody()).endsWith(" feign off");
            assertThat(awaitLog(RELAY_RESPONSE_LOG)).contains("TraceLoggingFilter").doesNotContain("FeignCall")
                .doesNotContain("x-from-span-id");
        }
    }

    @Test
    void bodyReachesBothLogAndController() throws Exception {
        // Both bodies must reach the controller whole even though the filter has already read
        // them; the form body tests the form-encoded path.
        assertThat(post(example, "/echo", MediaType.APPLICATION_JSON, "{\"name\":\"你好\"}").getBody())
            .isEqualTo("{\"name\":\"你好\"}");
        assertThat(post(example, "/echo", MediaType.APPLICATION_FORM_URLENCODED, "a=1&b=2").getBody())
            .isEqualTo("a=1&b=2");

        // The wait targets the form response body, then checks that both request logs show their
        // bodies before the request end marker.
        assertThat(awaitLog("\na=1&b=2\n\n\n<--- End")).contains("\n{\"name\":\"你好\"}\n\n---> End")
            .contains("\na=1&b=2\n\n---> End");
    }

    @Test
    void tooLongBodiesAreNotDisplayedButPassWhole() throws Exception {
        // new char[1024] is 1024 NUL characters, each replaced by 'x', giving a body too long to
        // display.
        String body = new String(new char[1024]).replace('\0', 'x');
        assertThat(post(example, "/echo", MediaType.TEXT_PLAIN, body).getBody()).isEqualTo(body);

        // The log shows placeholders for the request and response bodies, yet /echo returns all
        // 1024 characters.
        assertThat(awaitLog("<The response body is too long to display.>"))
            .contains("<The request body is too long to display.>").doesNotContain(body);
    }

    @Test
    void excludedUrlAnswersWholeBodyAndIsNotLogged() throws Exception {
        // The shared application answers the health check with its full body.
        assertThat(REST.getForObject(url(example, "/actuator/health"), String.class)).isEqualTo("{\"status\":\"UP\"}");

        // The test expects that listing /echo among the health-check paths stops the downstream
        // /echo request from being logged, while /relay is still logged and works.
        try (ConfigurableApplicationContext app = start("--eureka.instance.health-check-url-path=/actuator/health,/echo")) {
            assertThat(REST.getForObject(url(app, "/actuator/health"), String.class)).isEqualTo("{\"status\":\"UP\"}");
            assertThat(post(app, "/relay", MediaType.TEXT_PLAIN, "skip").getBody()).endsWith(" skip");

            assertThat(awaitLog(RELAY_RESPONSE_LOG)).doesNotContain("/actuator/health")
                .doesNotContainPattern("Request\\RPOST \\S+/echo");
        }
    }

    /**
     * Each context gets its own free port, so a second app can run beside the shared one; args
     * override properties.
     */
    private static ConfigurableApplicationContext start(String... args) {
        return new SpringApplicationBuilder(ExampleApplication.class)
            .properties("server.port=" + SocketUtils.findAvailableTcpPort())
            .run(args);
    }

    private static String url(ConfigurableApplicationContext app, String path) {
        // Reads back the port chosen in start.
        return "http://localhost:" + app.getEnvironment().getProperty("server.port") + path;
    }

    private static ResponseEntity<String> post(ConfigurableApplicationContext app, String path, MediaType type,
        String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(type);
        return REST.postForEntity(url(app, path), new HttpEntity<>(body, headers), String.class);
    }

    /**
     * 过滤器的响应日志在响应发出之后才打印，等待日志出现
     */
    private static String awaitLog(String regex) throws Exception {
        Pattern pattern = Pattern.compile(regex);
        // Polls up to 100 times, 50 ms apart, about 5 seconds. On timeout it still returns the log
        // and leaves the failure to the caller's assertion.
        for (int i = 0; i < 100 && !pattern.matcher(LOG.toString("UTF-8")).find(); i++) {
            Thread.sleep(50);
        }
        return LOG.toString("UTF-8");
    }

    private static Matcher find(String log, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(log);
        // The failure message names the regex. The returned matcher stays on the first match, so
        // callers can read its groups.
        assertThat(matcher.find()).as("log matches %s", regex).isTrue();
        return matcher;
    }

}
