/*
 * Lets the app build and run without the Android build tools. main takes the AARs in sorted order;
 * unjar copies each library's jars, and its manifest package and R.txt feed writeR. The ids and
 * types maps are shared by every writeR call, so a resource gets one id across all libraries, and
 * the sorted order keeps the ids the same from run to run.
 */
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;

/**
 * Build step (run by exec-maven-plugin): unpacks the classes of every AAR in args[0] into the class
 * folder args[1] and writes one R class per library package into args[2], with every resource given
 * a unique id across all libraries as an app build would, then compiles them into args[1].
 */
public class UnpackAars {
    /**
     * Keyed by "type/name", so a resource already seen in an earlier library reuses that library's
     * id.
     */
    static final Map<String, Integer> ids = new HashMap<>();
    static final Map<String, int[]> types = new HashMap<>();

    public static void main(String[] args) throws Exception {
        Path out = Path.of(args[1]), src = Path.of(args[2]), services = out.resolve("META-INF/services");
        // unjar appends to service files, so leftovers from an earlier run are deleted first;
        // otherwise every entry would appear twice.
        if (Files.isDirectory(services)) try (Stream<Path> s = Files.list(services)) { for (Path p : s.toList()) Files.delete(p); }
        List<String> javaFiles = new ArrayList<>();
        try (Stream<Path> s = Files.list(Path.of(args[0]))) {
            for (Path aar : s.sorted().toList()) {
                // The AAR's file name tags kotlin_module files, so copies from different libraries
                // do not overwrite each other.
                String tag = aar.getFileName().toString().replace(".aar", "");
                String pkg = null;
                List<String> rTxt = List.of();
                try (ZipFile z = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : z.stream().toList()) {
                        String n = e.getName();
                        if (n.equals("classes.jar") || n.matches("libs/.*\\.jar")) unjar(z.getInputStream(e), out, tag);
                        else if (n.equals("AndroidManifest.xml")) {
                            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(z.getInputStream(e).readAllBytes()));
                            if (m.find()) pkg = m.group(1);
                        } else if (n.equals("R.txt")) rTxt = new String(z.getInputStream(e).readAllBytes()).lines().toList();
                    }
                }
                if (pkg != null && !rTxt.isEmpty()) javaFiles.add(writeR(src, pkg, rTxt).toString());
            }
        }
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", out.toString()));
        javac.addAll(javaFiles);
        // A nonzero javac result fails the build step with exit code 1.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) System.exit(1);
    }

    /** Copies a jar's entries; kotlin_module files get a name of their own and service files are merged. */
    static void unjar(InputStream in, Path out, String tag) throws Exception {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            if (e.isDirectory()) continue;
            String n = e.getName().replace(".kotlin_module", "_" + tag + ".kotlin_module");
            Path p = out.resolve(n);
            Files.createDirectories(p.getParent());
            // Service files from several jars are appended into one so that every provider stays
            // listed. Any other entry with the same path is overwritten by the later jar.
            if (n.startsWith("META-INF/services/")) Files.write(p, z.readAllBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            else Files.write(p, z.readAllBytes());
        }
    }

    static int id(String type, String name) {
        // One counter per type: {type number, next entry}, giving ids 0x7fTTNNNN.
        int[] t = types.computeIfAbsent(type, k -> new int[] {types.size() + 1, 0});
        // The first type seen gets number 1, so its first name is 0x7f010000 and its next is
        // 0x7f010001. A name already known keeps its id without advancing the counter.
        return ids.computeIfAbsent(type + "/" + name, k -> 0x7f000000 | t[0] << 16 | t[1]++);
    }

    static Path writeR(Path src, String pkg, List<String> rTxt) throws Exception {
        Map<String, StringBuilder> classes = new TreeMap<>();
        Map<String, TreeMap<Integer, String>> arrays = new TreeMap<>();
        for (String line : rTxt) {
            // R.txt lines are "type class name value". The split stops at four parts so that an
            // int[] value such as "{ 0x7f010000, 0x7f010001 }" stays whole, and shorter lines are
            // skipped.
            String[] f = line.split(" ", 4);
            if (f.length < 4) continue;
            StringBuilder c = classes.computeIfAbsent(f[1], k -> new StringBuilder());
            // An int[] only opens a slot here; its values are rebuilt from the index entries
            // below, because the library's own ids no longer match.
            if (f[0].equals("int[]")) arrays.put(f[2], new TreeMap<>());
            else if (f[1].equals("styleable")) {
                c.append("    public static final int ").append(f[2]).append(" = ").append(f[3]).append(";\n");
                // The longest array name that prefixes the entry wins, so Foo_Bar_baz goes to
                // Foo_Bar rather than to Foo. This needs the array's line to come before its
                // entries.
                String owner = arrays.keySet().stream().filter(a -> f[2].startsWith(a + "_")).reduce((a, b) -> b.length() > a.length() ? b : a).orElse(null);
                if (owner != null) arrays.get(owner).put(Integer.parseInt(f[3]), f[2].substring(owner.length() + 1));
            } else c.append("    public static int ").append(f[2]).append(" = ").append(id(f[1], f[2])).append(";\n");
        }
        arrays.forEach((name, attrs) -> {
            StringBuilder values = new StringBuilder();
            // Entries named android_ get 0; the others take the shared attr id in index order. An
            // int[] line has already created the styleable builder that get finds.
            attrs.values().forEach(a -> values.append(a.startsWith("android_") ? 0 : id("attr", a)).append(','));
            classes.get("styleable").append("    public static final int[] ").append(name).append(" = {").append(values).append("};\n");
        });
        StringBuilder r = new StringBuilder("package " + pkg + ";\npublic final class R {\n");
        classes.forEach((type, body) -> r.append("  public static final class ").append(type).append(" {\n").append(body).append("  }\n"));
        Path file = src.resolve(pkg.replace('.', '/') + "/R.java");
        Files.createDirectories(file.getParent());
        return Files.writeString(file, r.append("}\n"));
    }
}
