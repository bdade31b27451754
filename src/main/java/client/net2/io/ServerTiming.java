package client.net2.io;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the Server-Timing header as the W3C Server Timing spec defines it.
 */
public final class ServerTiming {
    private ServerTiming() {
    }

    /**
     * @return the metrics of all header values by name; of the same name the first wins
     */
    @NotNull
    public static Map<String, Metric> parse(@NotNull final List<String> headerValues) {
        final Map<String, Metric> metrics = new LinkedHashMap<>();
        for (final String headerValue : headerValues) {
            for (final String entry : split(headerValue, ',')) {
                final List<String> params = split(entry, ';');
                final String name = params.get(0).trim();
                BigDecimal duration = null;
                for (final String param : params.subList(1, params.size())) {
                    final int eq = param.indexOf('=');
                    // The first dur counts; a missing or unparsable value is 0.
                    if (duration == null && (eq < 0 ? param : param.substring(0, eq)).trim().equalsIgnoreCase("dur")) {
                        duration = toDecimal(eq < 0 ? "" : param.substring(eq + 1).replace("\"", "").trim());
                    }
                }
                if (!name.isEmpty()) {
                    metrics.putIfAbsent(name, new Metric(duration == null ? BigDecimal.ZERO : duration));
                }
            }
        }
        return metrics;
    }

    @NotNull
    private static BigDecimal toDecimal(@NotNull final String value) {
        try {
            return new BigDecimal(value);
        } catch (final NumberFormatException ex) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Splits at each separator outside a quoted string.
     */
    @NotNull
    private static List<String> split(@NotNull final String value, final char separator) {
        final List<String> parts = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (quoted && c == '\\') {
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == separator && !quoted) {
                parts.add(value.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(value.substring(start));
        return parts;
    }

    public static final class Metric {
        @NotNull
        private final BigDecimal duration;

        private Metric(@NotNull final BigDecimal duration) {
            this.duration = duration;
        }

        /**
         * @return the duration in milliseconds, 0 when none is given
         */
        @NotNull
        public BigDecimal getDurationAsDecimal() {
            return duration;
        }
    }
}
