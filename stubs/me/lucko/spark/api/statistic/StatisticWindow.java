// Stand-in for Spark's StatisticWindow: the time windows a statistic is polled over.
package me.lucko.spark.api.statistic;

import java.time.Duration;

public interface StatisticWindow {
    Duration length();

    enum MillisPerTick implements StatisticWindow {
        MINUTES_1(Duration.ofMinutes(1));

        private final Duration length;

        MillisPerTick(Duration length) {
            this.length = length;
        }

        @Override
        public Duration length() {
            return length;
        }
    }

    enum TicksPerSecond implements StatisticWindow {
        SECONDS_10(Duration.ofSeconds(10));

        private final Duration length;

        TicksPerSecond(Duration length) {
            this.length = length;
        }

        @Override
        public Duration length() {
            return length;
        }
    }

    enum CpuUsage implements StatisticWindow {
        MINUTES_1(Duration.ofMinutes(1));

        private final Duration length;

        CpuUsage(Duration length) {
            this.length = length;
        }

        @Override
        public Duration length() {
            return length;
        }
    }
}
