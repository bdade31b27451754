/*
 * Checks ServerTiming.parse on two header values at once.
 */
package client.net2.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ServerTimingTest {
    @Test
    void parsesMetricsOfAllHeaderValues() {
        final Map<String, BigDecimal> durations = new LinkedHashMap<>();
        ServerTiming.parse(List.of("db;dur=5.5;desc=\"a, b; dur=9\", cache;desc=hit", "exec;DUR=\"12\";dur=7, db;dur=1, bad;dur=x"))
                .forEach((name, metric) -> durations.put(name, metric.getDurationAsDecimal()));
        // db keeps 5.5, ignoring the quoted desc and the later db. exec takes the first dur,
        // matched case-insensitively. cache and bad get 0.
        assertEquals("{db=5.5, cache=0, exec=12, bad=0}", durations.toString());
    }
}
