// Stand-in for Spark's DoubleStatistic: a number polled over a window (NaN when nothing was measured).
package me.lucko.spark.api.statistic.types;

import me.lucko.spark.api.statistic.StatisticWindow;

public interface DoubleStatistic<W extends StatisticWindow> {
    double poll(W window);
}
