/*
 * Wraps a servlet request so its body can be read more than once. The constructor drains the body
 * into a byte array once. Each getInputStream or getReader call then serves a new stream over that
 * array, and getBody decodes it for logging. Decoding uses the request's character encoding, or
 * UTF-8 when none is set.
 */
package cn.dorrenor.library.logger.web;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.util.StreamUtils;

/**
 * 缓存请求体的请求包装，请求体可被日志读取后再交给应用读取
 *
 **/
public class RequestWrapper extends HttpServletRequestWrapper {

    /**
     * 请求体（表单提交由请求参数重建）
     */
    private final byte[] body;

    public RequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        // For a form-encoded POST, ServletServerHttpRequest.getBody rebuilds the body from the
        // request parameters, so form submissions still yield bytes here.
        this.body = StreamUtils.copyToByteArray(new ServletServerHttpRequest(request).getBody());
    }

    /**
     * @return 按请求编码（默认UTF-8）解码的请求体
     */
    public String getBody() {
        return new String(body, charset());
    }

    @Override
    public ServletInputStream getInputStream() {
        // A new stream per call lets the logger and then the application each read from the start.
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream() {

            @Override
            public boolean isFinished() {
                // The stream is finished once the in-memory bytes are used up; for an empty body
                // that is true from the start.
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                // The bytes are already in memory, so reads never block; non-blocking listeners
                // are not supported.
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                throw new UnsupportedOperationException();
            }

            @Override
            public int read() {
                return in.read();
            }
        };
    }

    @Override
    public BufferedReader getReader() {
        // Decodes with the same charset as getBody, so the application and the log see the same
        // text.
        return new BufferedReader(new InputStreamReader(getInputStream(), charset()));
    }

    private Charset charset() {
        String encoding = getCharacterEncoding();
        return encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
    }

}
