package net.minecraft.network.chat;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.util.FormattedCharSequence;

/**
 * Stand-in for Minecraft's text component: a literal, or a key translated through the
 * {@code assets/<namespace>/lang/en_us.json} files on the class path, where only {@code %s} and
 * {@code %N$s} are placeholders and a missing key shows as itself.
 */
public class Component {
    private static final Pattern PLACEHOLDER = Pattern.compile("%(?:(\\d+)\\$)?s");
    private static final Map<String, Map<String, String>> LANG = new ConcurrentHashMap<>();

    private final String text;
    private final String key;
    private final Object[] args;

    private Component(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public static Component translatable(String key, Object... args) {
        return new Component(null, key, args);
    }

    public static Component literal(String text) {
        return new Component(text, null, new Object[0]);
    }

    /** Colours don't reach the console. */
    public Component withStyle(ChatFormatting format) {
        return this;
    }

    public FormattedCharSequence getVisualOrderText() {
        return new FormattedCharSequence(getString());
    }

    public String getString() {
        if (key == null) return text;
        // This stub looks a key up only in the en_us file of the namespace named by the key's text
        // before its first dot. Minecraft instead merges every namespace's lang files for the
        // chosen language into one table.
        String pattern = lang(key.substring(0, Math.max(key.indexOf('.'), 0))).getOrDefault(key, key);
        Matcher m = PLACEHOLDER.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            m.appendReplacement(out, Matcher.quoteReplacement(i < args.length ? String.valueOf(args[i]) : ""));
        }
        return m.appendTail(out).toString();
    }

    @Override
    public String toString() {
        return getString();
    }

    private static Map<String, String> lang(String namespace) {
        return LANG.computeIfAbsent(namespace, ns -> {
            Map<String, String> entries = new HashMap<>();
            try {
                for (URL url : Collections.list(Component.class.getClassLoader()
                        .getResources("assets/" + ns + "/lang/en_us.json"))) {
                    try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        Map<?, ?> file = new Gson().fromJson(in, Map.class);
                        file.forEach((k, v) -> entries.put((String) k, (String) v));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return entries;
        });
    }
}
