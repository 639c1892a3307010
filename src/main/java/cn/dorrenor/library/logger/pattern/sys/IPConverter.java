/*
 * A Logback converter that outputs the host's IP address, resolved once when the class loads and
 * cached; if lookup fails it outputs Unknown, whatever the event.
 */
package cn.dorrenor.library.logger.pattern.sys;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.pattern.CompositeConverter;

import java.net.InetAddress;

public class IPConverter extends CompositeConverter<ILoggingEvent> {

    private static String IP;

    static {
        try {
            IP = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            IP = "Unknown";
        }
    }

    @Override
    protected String transform(ILoggingEvent event, String in) {
        return IP;
    }
}
