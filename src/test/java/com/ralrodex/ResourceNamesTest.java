/*
 * Finds the generated R.java through the test config's resource APK path and reads it as text into
 * a set of "type.name" entries. It then matches every R reference in each .java file under
 * src/main/java against that set and collects the names that are absent, sorted, so one assertion
 * reports them all.
 */
package com.ralrodex;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.Test;

/**
 * Every R.type.name in src/main/java must be in the R.java that aapt generates from src/main/res
 * (read as text: the app package, R included, may still be left out of the compile).
 */
public class ResourceNamesTest {

    @Test
    public void everyResourceTheCodeNamesExists() throws Exception {
        Properties config = new Properties();
        // The config on the classpath names the resource APK, and R.java is looked up in a folder
        // beside it.
        try (InputStream in = getClass().getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        Path rJava = Paths.get(config.getProperty("android_resource_apk"))
                .resolveSibling("generated-sources/r/com/ralrodex/birdlasser/R.java");
        Set<String> inR = new HashSet<>();
        // Each int field is filed under the most recent class header. For example, `public static
        // final int title=` after `class string {` adds "string.title".
        String type = null;
        Pattern typeLine = Pattern.compile("public static final class (\\w+) \\{");
        Pattern nameLine = Pattern.compile("public static final int (\\w+)=");
        for (String line : Files.readAllLines(rJava)) {
            Matcher t = typeLine.matcher(line);
            Matcher n = nameLine.matcher(line);
            if (t.find()) {
                type = t.group(1);
            } else if (n.find()) {
                // A field seen before any class header would be filed as "null.name".
                inR.add(type + "." + n.group(1));
            }
        }

        Set<String> missing = new TreeSet<>();
        // The lookbehind skips qualified names such as android.R.id.message. Spaces around the
        // dots are allowed, so a reference split across lines still matches; `R.id.trip_list`
        // yields "id" and "trip_list".
        Pattern named = Pattern.compile("(?<![\\w.])R\\s*\\.\\s*([a-z]+)\\s*\\.\\s*(\\w+)");
        // The path is relative, so the test must run from the module's folder.
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            // The method reference turns the stream into an Iterable, so checked IOExceptions from
            // reading can be thrown inside a plain loop.
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                // The whole text is matched, so references inside comments and string literals
                // count too.
                Matcher m = named.matcher(new String(Files.readAllBytes(file), "UTF-8"));
                while (m.find()) {
                    if (!inR.contains(m.group(1) + "." + m.group(2))) {
                        missing.add(m.group(1) + "." + m.group(2));
                    }
                }
            }
        }
        assertEquals("resources named in the code but missing from R", "[]", missing.toString());
    }
}
