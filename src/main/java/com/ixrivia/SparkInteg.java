/*
 * Connects to the Spark profiler's API only through reflection, so the code runs whether or not
 * Spark is installed. The first public call probes two classloaders for Spark's provider class and
 * checks that every needed class, constant and method exists. It then records a state and the
 * loader that worked, and never probes again. metrics() polls MSPT, TPS and CPU one at a time, and
 * a failed metric becomes null instead of turning the bridge off. CPU falls back to the JVM's own
 * load reading, and the shared volatile failure text and fallback flag feed health() and
 * cpuSource().
 */
package com.ixrivia;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SparkInteg {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * INCOMPATIBLE means the provider class loaded but validation failed, while UNAVAILABLE means
     * no candidate loader had it.
     */
    private enum State {
        UNINITIALIZED,
        AVAILABLE,
        UNAVAILABLE,
        INCOMPATIBLE
    }

    private static volatile State state = State.UNINITIALIZED;

    /**
     * Later Class.forName calls reuse this loader, so the resolved API types match the objects
     * Spark hands back.
     */
    private static volatile ClassLoader sparkLoader;
    private static volatile Class<?> sparkProviderClass;
    /**
     * An empty string means the latest metrics() call recorded no failure; a later failing metric
     * overwrites an earlier message.
     */
    private static volatile String lastMetricFailure = "";

    private static volatile boolean cpuFallbackActive;

    /**
     * A component is null when that metric could not be read, so hasAny is false only when all
     * three are missing.
     */
    public record Metrics(Double msptMinute, Double tps10s, Double cpuMinute) {
        public boolean hasAny() {
            return msptMinute != null || tps10s != null || cpuMinute != null;
        }
    }

    /**
     * Lets reflective calls that throw the checked ReflectiveOperationException be passed as
     * lambdas, which java.util.function.Supplier does not allow.
     */
    @FunctionalInterface
    private interface MetricSupplier {
        Double get() throws ReflectiveOperationException;
    }

    private SparkInteg() {}

    public static boolean available() {
        ensureInitialized();
        return state == State.AVAILABLE;
    }

    public static String state() {
        ensureInitialized();
        return state.name();
    }

    public static String health() {
        ensureInitialized();
        if (state != State.AVAILABLE) return state.name();
        // The fallback note is shown only without a failure; for example, a failed MSPT with a JMX
        // CPU reading yields "DEGRADED: MSPT unavailable".
        if (cpuFallbackActive && lastMetricFailure.isEmpty()) return "OK (CPU fallback)";
        return lastMetricFailure.isEmpty() ? "OK" : "DEGRADED: " + lastMetricFailure;
    }

    public static String cpuSource() {
        ensureInitialized();
        if (state != State.AVAILABLE) return "UNAVAILABLE";
        return cpuFallbackActive ? "JVM JMX fallback" : "Spark";
    }

    /**
     * Synchronized so that only one thread probes. Because state is volatile, other threads then
     * see the result, and since state is assigned nowhere else, probing happens at most once.
     */
    private static synchronized void ensureInitialized() {
        if (state != State.UNINITIALIZED) return;

        // The context loader is tried first, and a null loader is skipped.
        ClassLoader[] candidates = new ClassLoader[] {
                Thread.currentThread().getContextClassLoader(),
                SparkInteg.class.getClassLoader(),
        };

        boolean found = false;
        for (ClassLoader loader : candidates) {
            if (loader == null) continue;
            try {
                Class<?> provider = Class.forName("me.lucko.spark.api.SparkProvider", true, loader);
                // Set before validation, so a loader that has the provider but fails validation
                // yields INCOMPATIBLE unless a later loader fully succeeds.
                found = true;
                validateApi(provider, loader);
                sparkProviderClass = provider;
                sparkLoader = loader;
                state = State.AVAILABLE;
                LOGGER.info("[CacheCleaner] Spark integration available (isolated reflection bridge).");
                return;
            } catch (ClassNotFoundException | LinkageError ignored) {
            } catch (ReflectiveOperationException | RuntimeException ex) {
                // Missing classes are skipped silently, while validation failures are logged at
                // debug level and the next loader is tried.
                LOGGER.debug("[CacheCleaner] Spark API validation failed for classloader", ex);
            }
        }

        state = found ? State.INCOMPATIBLE : State.UNAVAILABLE;
        LOGGER.warn("[CacheCleaner] Spark was not available through a compatible API bridge; continuing without Spark metrics.");
    }

    /**
     * Throws on the first missing class, field or method, and initializes each window class so
     * that its constants can be read later.
     */
    private static void validateApi(Class<?> provider, ClassLoader loader) throws ReflectiveOperationException {
        provider.getMethod("get");
        Class<?> spark = Class.forName("me.lucko.spark.api.Spark", true, loader);
        Class.forName("me.lucko.spark.api.statistic.StatisticWindow", true, loader);
        Class<?> mspt = Class.forName("me.lucko.spark.api.statistic.StatisticWindow$MillisPerTick", true, loader);
        Class<?> tps = Class.forName("me.lucko.spark.api.statistic.StatisticWindow$TicksPerSecond", true, loader);
        Class<?> cpu = Class.forName("me.lucko.spark.api.statistic.StatisticWindow$CpuUsage", true, loader);
        mspt.getField("MINUTES_1");
        tps.getField("SECONDS_10");
        cpu.getField("MINUTES_1");
        spark.getMethod("mspt");
        spark.getMethod("tps");
        spark.getMethod("cpuSystem");
    }

    public static Metrics metrics() {
        // Returns all-null metrics without touching lastMetricFailure.
        if (!available()) return new Metrics(null, null, null);

        Object spark;
        try {
            spark = getSparkProvider();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            LOGGER.debug("[CacheCleaner] Spark provider retrieval failed.", ex);
            return new Metrics(null, null, null);
        }

        if (spark == null) return new Metrics(null, null, null);

        // Cleared first so a message from an earlier call does not linger; failures then overwrite
        // it in MSPT, TPS, CPU order.
        lastMetricFailure = "";
        // MSPT unwraps the mean from the polled average object, while the TPS poll result is used
        // directly as a number.
        Double mspt = safeMetric("MSPT", () -> pollNumber(spark, "mspt", "StatisticWindow$MillisPerTick", "MINUTES_1", true));
        Double tps = safeMetric("TPS", () -> pollNumber(spark, "tps", "StatisticWindow$TicksPerSecond", "SECONDS_10", false));

        Double cpu = null;
        try {
            // Not run through safeMetric, so a Spark CPU failure alone records no failure; only
            // losing both sources sets "CPU unavailable".
            cpu = pollNumber(spark, "cpuSystem", "StatisticWindow$CpuUsage", "MINUTES_1", false);
            if (cpu != null) {
                cpuFallbackActive = false;
            }
        } catch (LinkageError | RuntimeException | ReflectiveOperationException ex) {
            LOGGER.debug("[CacheCleaner] Spark CPU metric unavailable; trying JDK CPU fallback.", ex);
        }
        // A null Spark reading triggers the fallback just as an exception does.
        if (cpu == null) {
            cpu = jvmCpuPercent();
            cpuFallbackActive = cpu != null;
            if (!cpuFallbackActive) {
                lastMetricFailure = "CPU unavailable";
            }
        }
        return new Metrics(mspt, tps, cpu);
    }

    private static Double safeMetric(String name, MetricSupplier supplier) {
        try {
            return supplier.get();
        } catch (LinkageError | RuntimeException | ReflectiveOperationException ex) {
            lastMetricFailure = name + " unavailable";
            LOGGER.debug("[CacheCleaner] Spark metric {} is unavailable; keeping integration active.", name, ex);
            return null;
        }
    }

    private static Double pollNumber(Object spark, String statMethod, String windowType, String constant, boolean useMean)
            throws ReflectiveOperationException {
        // A null stat, a null poll result, a non-number, or a non-finite or negative value gives
        // null rather than an exception.
        Object stat = invoke(spark, statMethod);
        if (stat == null) return null;

        ClassLoader loader = sparkLoader != null ? sparkLoader : spark.getClass().getClassLoader();
        Class<?> windowClass = Class.forName("me.lucko.spark.api.statistic." + windowType, true, loader);
        Field field = windowClass.getField(constant);
        Object window = field.get(null);
        // Uses the runtime class of the constant, which may be a subclass, so the poll method is
        // matched by assignability rather than by exact type.
        Method poll = findPollMethod(stat.getClass(), window.getClass());
        Object info = poll.invoke(stat, window);
        if (info == null) return null;

        Object value = info;
        if (useMean) {
            value = invokePublicInterface(info, "me.lucko.spark.api.statistic.misc.DoubleAverageInfo", "mean");
        }

        if (value instanceof Number number) {
            double result = number.doubleValue();
            return Double.isFinite(result) && result >= 0.0 ? result : null;
        }
        return null;
    }

    private static Object getSparkProvider() throws ReflectiveOperationException {
        // The provider's get method is looked up on every call, and a null return is handled by
        // metrics().
        Method get = sparkProviderClass.getMethod("get");
        return get.invoke(null);
    }

    private static Object invoke(Object target, String method) throws ReflectiveOperationException {
        return invokePublicInterface(target, "me.lucko.spark.api.Spark", method);
    }

    private static Object invokePublicInterface(Object target, String interfaceName, String method)
            throws ReflectiveOperationException {
        // The method is resolved on the public API interface rather than the implementation class,
        // so the call does not depend on that class being accessible.
        ClassLoader loader = sparkLoader != null ? sparkLoader : target.getClass().getClassLoader();
        Class<?> apiType = Class.forName(interfaceName, true, loader);
        Method m = apiType.getMethod(method);
        try {
            return m.invoke(target);
        } catch (InvocationTargetException e) {
            // Rethrows an unchecked cause unwrapped so callers' catch clauses see the real
            // exception; checked causes stay wrapped.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) throw runtime;
            if (cause instanceof Error error) throw error;
            throw e;
        }
    }

    private static Double jvmCpuPercent() {
        try {
            OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
            // getCpuLoad exists only on the com.sun.management extension, so a JVM without it
            // yields null.
            if (!(bean instanceof com.sun.management.OperatingSystemMXBean sunBean)) return null;

            double load = sunBean.getCpuLoad();
            // A negative value signals that no reading is available, so the older system-load
            // method is tried next.
            if (!Double.isFinite(load) || load < 0.0) load = sunBean.getSystemCpuLoad();
            if (!Double.isFinite(load) || load < 0.0) return null;
            // Fractions up to 1.0 are scaled, so 0.42 becomes 42.0; larger values are taken as
            // percents, and anything above 1000 is rejected.
            double percent = load <= 1.0 ? load * 100.0 : load;
            return percent <= 1000.0 ? percent : null;
        } catch (LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    private static Method findPollMethod(Class<?> type, Class<?> windowClass) throws NoSuchMethodException {
        // getMethods includes inherited public methods and has no set order, so the first matching
        // single-argument poll wins.
        for (Method method : type.getMethods()) {
            if (!method.getName().equals("poll") || method.getParameterCount() != 1) continue;
            Class<?> parameter = method.getParameterTypes()[0];
            if (parameter.isAssignableFrom(windowClass)) return method;
        }
        // Callers catch this as a ReflectiveOperationException, which turns the metric into null.
        throw new NoSuchMethodException(type.getName() + ".poll(" + windowClass.getName() + ")");
    }
}
