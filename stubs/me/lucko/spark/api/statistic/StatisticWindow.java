// Stand-in for Spark's StatisticWindow: the time windows a statistic is polled over.
package me.lucko.spark.api.statistic;

public interface StatisticWindow {
    enum MillisPerTick implements StatisticWindow {
        MINUTES_1
    }

    enum TicksPerSecond implements StatisticWindow {
        SECONDS_10
    }

    enum CpuUsage implements StatisticWindow {
        MINUTES_1
    }
}
