// Stand-in for Spark's GenericStatistic: a value object polled over a window.
package me.lucko.spark.api.statistic.types;

import me.lucko.spark.api.statistic.StatisticWindow;

public interface GenericStatistic<T, W extends StatisticWindow> {
    T poll(W window);
}
