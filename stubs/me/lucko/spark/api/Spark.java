// Stand-in for the Spark profiler's API entry point: the server statistics the mod polls.
package me.lucko.spark.api;

import me.lucko.spark.api.statistic.StatisticWindow;
import me.lucko.spark.api.statistic.misc.DoubleAverageInfo;
import me.lucko.spark.api.statistic.types.DoubleStatistic;
import me.lucko.spark.api.statistic.types.GenericStatistic;

public interface Spark {
    GenericStatistic<DoubleAverageInfo, StatisticWindow.MillisPerTick> mspt();

    DoubleStatistic<StatisticWindow.TicksPerSecond> tps();

    DoubleStatistic<StatisticWindow.CpuUsage> cpuSystem();
}
