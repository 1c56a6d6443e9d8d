// Stand-in for Spark's DoubleAverageInfo: the average of the values measured in a window.
package me.lucko.spark.api.statistic.misc;

public interface DoubleAverageInfo {
    double mean();
}
