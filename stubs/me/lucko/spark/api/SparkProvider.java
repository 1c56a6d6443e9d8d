// Stand-in for Spark's SparkProvider: the installed Spark, registered when Spark loads.
package me.lucko.spark.api;

public final class SparkProvider {
    private static volatile Spark instance;

    private SparkProvider() {
    }

    public static Spark get() {
        Spark spark = instance;
        if (spark == null) throw new IllegalStateException("spark has not loaded yet!");
        return spark;
    }

    public static void register(Spark spark) {
        instance = spark;
    }
}
