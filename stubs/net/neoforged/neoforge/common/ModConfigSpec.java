// Stand-in for NeoForge's ModConfigSpec: typed config values that start at their defaults, are read from a
// flat TOML file (name = value lines, lists as ["a", "b"]) when it exists, and are written back by save().
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    public synchronized void load(Path file) {
        this.file = file;
        if (!Files.exists(file)) {
            save();
            return;
        }
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                int eq = line.indexOf('=');
                // Only flat name = value lines count here, and a dotted name is matched literally,
                // where the real spec nests dotted paths and section headers as TOML tables.
                if (line.isBlank() || line.trim().startsWith("#") || eq < 0) continue;
                String name = line.substring(0, eq).trim();
                for (ConfigValue<?> value : values) {
                    if (value.name.equals(name)) value.read(line.substring(eq + 1).trim());
                }
            }
        } catch (IOException ex) {
            throw new IllegalStateException("Could not read config " + file, ex);
        }
    }

    synchronized void save() {
        if (file == null) return;
        StringBuilder out = new StringBuilder();
        for (ConfigValue<?> value : values) {
            for (String comment : value.comment) out.append("# ").append(comment).append('\n');
            out.append(value.name).append(" = ").append(write(value.get())).append("\n\n");
        }
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            Files.writeString(file, out, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new IllegalStateException("Could not write config " + file, ex);
        }
    }

    private static String write(Object value) {
        if (value instanceof String text) return "\"" + text + "\"";
        if (value instanceof List<?> list) return list.stream().map(ModConfigSpec::write).collect(Collectors.joining(", ", "[", "]"));
        return String.valueOf(value);
    }

    private static String unquote(String text) {
        String value = text.trim();
        if (value.length() < 2 || !value.startsWith("\"") || !value.endsWith("\"")) throw new IllegalArgumentException("not a string: " + text);
        return value.substring(1, value.length() - 1);
    }

    private static List<String> readList(String text) {
        String value = text.trim();
        if (!value.startsWith("[") || !value.endsWith("]")) throw new IllegalArgumentException("not a list: " + text);
        String inner = value.substring(1, value.length() - 1).trim();
        if (inner.isEmpty()) return List.of();
        // Every comma splits the list and no escapes are handled, so an element holding a comma or
        // quote is not read back as written, unlike a TOML parser.
        return Arrays.stream(inner.split(",")).map(ModConfigSpec::unquote).toList();
    }

    private static boolean readBoolean(String text) {
        if (!text.equals("true") && !text.equals("false")) throw new IllegalArgumentException("not a boolean: " + text);
        return Boolean.parseBoolean(text);
    }

    public static class ConfigValue<T> {
        private final String name;
        private final T defaultValue;
        private final List<String> comment;
        private final Function<String, T> parser;
        private final Predicate<T> validator;
        private ModConfigSpec spec;
        private volatile T value;

        ConfigValue(String name, T defaultValue, List<String> comment, Function<String, T> parser, Predicate<T> validator) {
            this.name = name;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.parser = parser;
            this.validator = validator;
            this.value = defaultValue;
        }

        // A value that cannot be read or is out of its range is corrected to the default, as the real spec does.
        private void read(String text) {
            try {
                T parsed = parser.apply(text);
                value = validator.test(parsed) ? parsed : defaultValue;
            } catch (RuntimeException ex) {
                value = defaultValue;
            }
        }

        /**
         * This returns the default before any load, where the real value throws until its config
         * is loaded.
         */
        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }

        public void save() {
            if (spec != null) spec.save();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String name, boolean defaultValue, List<String> comment) {
            super(name, defaultValue, comment, ModConfigSpec::readBoolean, value -> true);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String name, int defaultValue, int min, int max, List<String> comment) {
            super(name, defaultValue, comment, text -> Integer.parseInt(text.replace("_", "")), value -> value >= min && value <= max);
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(String name, long defaultValue, long min, long max, List<String> comment) {
            super(name, defaultValue, comment, text -> Long.parseLong(text.replace("_", "")), value -> value >= min && value <= max);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String name, double defaultValue, double min, double max, List<String> comment) {
            // Underscores are not stripped here as they are for integers, so a TOML float such as
            // 1_000.5 falls back to the default.
            super(name, defaultValue, comment, Double::parseDouble, value -> value >= min && value <= max);
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private List<String> comment = List.of();

        public Builder comment(String... lines) {
            comment = List.of(lines);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = List.of();
            return value;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, defaultValue, comment));
        }

        @SuppressWarnings("unchecked")
        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            Function<String, T> parser = text -> (T) unquote(text);
            return add(new ConfigValue<>(path, defaultValue, comment, parser, validator::test));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path, defaultValue, min, max, comment));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(new LongValue(path, defaultValue, min, max, comment));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path, defaultValue, min, max, comment));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            @SuppressWarnings("unchecked")
            Function<String, List<? extends T>> parser = text -> (List<? extends T>) readList(text);
            return add(new ConfigValue<>(path, defaultValue, comment, parser, list -> list.stream().allMatch(elementValidator)));
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(values);
            values.forEach(value -> value.spec = spec);
            return spec;
        }
    }
}
