// Stand-in for the Spark mod installed beside Cache Cleaner: measures the launcher's own server ticks.
// MSPT is the mean tick duration over the last minute, TPS the ticks counted in the last ten seconds, CPU the system load
// the JVM's OperatingSystemMXBean reports, in percent. A window with no measured tick has no value (NaN).
package host;

import java.lang.management.ManagementFactory;
import java.util.ArrayDeque;
import java.util.Deque;

import me.lucko.spark.api.Spark;
import me.lucko.spark.api.statistic.StatisticWindow;
import me.lucko.spark.api.statistic.misc.DoubleAverageInfo;
import me.lucko.spark.api.statistic.types.DoubleStatistic;
import me.lucko.spark.api.statistic.types.GenericStatistic;

public final class LauncherSpark implements Spark {
    private record Tick(long startNanos, long durationNanos) {}

    private final Deque<Tick> ticks = new ArrayDeque<>();
    private long firstTickNanos = -1L;

    public synchronized void recordTick(long startNanos, long durationNanos) {
        if (firstTickNanos < 0) firstTickNanos = startNanos;
        ticks.addLast(new Tick(startNanos, durationNanos));
        while (startNanos - ticks.peekFirst().startNanos() > 60_000_000_000L) ticks.removeFirst();
    }

    // The ticks started within the last windowSeconds: their count, their total milliseconds, and the seconds measured.
    private synchronized double[] window(long windowSeconds) {
        long windowNanos = windowSeconds * 1_000_000_000L;
        long since = System.nanoTime() - windowNanos;
        long count = 0;
        double totalMs = 0;
        for (Tick tick : ticks) {
            if (tick.startNanos() < since) continue;
            count++;
            totalMs += tick.durationNanos() / 1_000_000.0;
        }
        double spanSeconds = firstTickNanos < 0 ? 0 : Math.min(windowNanos, System.nanoTime() - firstTickNanos) / 1e9;
        return new double[] {count, totalMs, spanSeconds};
    }

    @Override
    public GenericStatistic<DoubleAverageInfo, StatisticWindow.MillisPerTick> mspt() {
        return new Mspt();
    }

    @Override
    public DoubleStatistic<StatisticWindow.TicksPerSecond> tps() {
        return new Tps();
    }

    @Override
    public DoubleStatistic<StatisticWindow.CpuUsage> cpuSystem() {
        return new Cpu();
    }

    public final class Mspt implements GenericStatistic<DoubleAverageInfo, StatisticWindow.MillisPerTick> {
        @Override
        public DoubleAverageInfo poll(StatisticWindow.MillisPerTick window) {
            double[] measured = window(60);
            double mean = measured[0] == 0 ? Double.NaN : measured[1] / measured[0];
            return () -> mean;
        }
    }

    public final class Tps implements DoubleStatistic<StatisticWindow.TicksPerSecond> {
        @Override
        public double poll(StatisticWindow.TicksPerSecond window) {
            double[] measured = window(10);
            return measured[0] == 0 || measured[2] <= 0 ? Double.NaN : Math.min(20.0, measured[0] / measured[2]);
        }
    }

    public static final class Cpu implements DoubleStatistic<StatisticWindow.CpuUsage> {
        @Override
        public double poll(StatisticWindow.CpuUsage window) {
            double load = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getCpuLoad();
            return load < 0 ? Double.NaN : load * 100.0;
        }
    }
}
