// Stand-in for Minecraft's Language: the en_us translations of every mod on the class path
// (assets/<mod id>/lang/en_us.json for each mod id named in a META-INF/neoforge.mods.toml).
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Language {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    private static volatile Language instance;

    private final Map<String, String> translations = new HashMap<>();

    private Language() {
        // Only en_us is read, from the mods named in a neoforge.mods.toml; the game's Language
        // instead holds whichever language is selected, loaded from resource packs.
        ClassLoader loader = Language.class.getClassLoader();
        try {
            for (URL mods : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
                Matcher matcher = MOD_ID.matcher(read(mods));
                while (matcher.find()) {
                    for (URL lang : Collections.list(loader.getResources("assets/" + matcher.group(1) + "/lang/en_us.json"))) {
                        translations.putAll(new Gson().fromJson(read(lang), new TypeToken<Map<String, String>>() {}.getType()));
                    }
                }
            }
        } catch (IOException ex) {
            throw new IllegalStateException("Could not load translations", ex);
        }
    }

    private static String read(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static Language getInstance() {
        if (instance == null) {
            synchronized (Language.class) {
                if (instance == null) instance = new Language();
            }
        }
        return instance;
    }

    public String getOrDefault(String key) {
        return translations.getOrDefault(key, key);
    }
}
