/*
 * Reads the two AAR lists, unpacks every AAR under target/aar and merges its jars into the class
 * output, while one aapt command grows a -S entry per runtime library. fixRes patches each runtime
 * library's res in place and fills a shared set of id names, which is written to ids.xml before
 * aapt runs. aapt must finish first: it writes into GEN, which is cleared just before, and its
 * target/aapt/R.txt supplies the ids the library R classes are generated from.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Does what Android's Gradle plugin would before compiling: unpacks the AARs (runtime list, test list),
 * copies their jars into target/classes or target/test-classes, runs aapt over the app's and the
 * libraries' resources, writes the libraries' R classes with aapt's final ids (except for the packages
 * src/main/java already holds R classes for) and Robolectric's test_config.properties.
 * Args: runtime AAR list, test AAR list, aapt extra packages, packages to skip (comma-separated).
 */
public class PrepareAndroid {
    static final Path T = Path.of("target").toAbsolutePath(), GEN = T.resolve("generated-sources/r");
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] a) throws Exception {
        // Each argument names a file holding a path-separator list; removing runtime entries from
        // the test list makes an AAR on both lists handled once, as runtime.
        List<String> main = list(a[0]), test = list(a[1]);
        test.removeAll(main);
        Set<String> skip = Set.of(a[3].split(","));
        // The app's res is added before any library's; with several -S dirs aapt takes the first
        // match, so the app's resources win over the libraries'.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK));
        if (Files.isDirectory(Path.of("src/main/res"))) cmd.addAll(List.of("-S", "src/main/res"));
        Map<String, List<Path>> libR = new TreeMap<>();
        Set<String> ids = new TreeSet<>();
        for (String aar : Stream.concat(main.stream(), test.stream()).toList()) {
            Path dir = T.resolve("aar").resolve(Path.of(aar).getFileName().toString().replace(".aar", ""));
            // Cleared first so nothing left from an earlier run, such as a file the AAR no longer
            // has, is merged in.
            delete(dir);
            unzip(Path.of(aar), dir);
            Path out = T.resolve(main.contains(aar) ? "classes" : "test-classes");
            List<Path> jars = new ArrayList<>(List.of(dir.resolve("classes.jar")));
            if (Files.isDirectory(dir.resolve("libs"))) try (var s = Files.list(dir.resolve("libs"))) { s.forEach(jars::add); }
            for (Path j : jars) if (Files.exists(j)) unzip(j, out);
            Path res = dir.resolve("res");
            // Test-only AARs contribute classes alone: no resources for aapt and no R class.
            if (!main.contains(aar)) continue;
            if (Files.isDirectory(res)) {
                fixRes(res, ids);
                cmd.addAll(List.of("-S", res.toString()));
            }
            String pkg = pkg(dir.resolve("AndroidManifest.xml"));
            if (Files.exists(dir.resolve("R.txt")) && !skip.contains(pkg))
                libR.computeIfAbsent(pkg, k -> new ArrayList<>()).add(dir.resolve("R.txt"));
        }
        Path idsRes = T.resolve("aar-ids/res/values");
        Files.createDirectories(idsRes);
        // Declares each collected name as an id, e.g. @id/title seen in a layout becomes <item
        // type="id" name="title"/>, so library references resolve even where no library declares
        // that id.
        Files.writeString(idsRes.resolve("ids.xml"), ids.stream().map(i -> "<item type=\"id\" name=\"" + i + "\"/>\n")
                .collect(Collectors.joining("", "<resources>\n", "</resources>\n")));
        cmd.addAll(List.of("-S", idsRes.getParent().toString()));
        if (Files.isDirectory(Path.of("src/main/assets"))) cmd.addAll(List.of("-A", "src/main/assets"));
        delete(GEN);
        Files.createDirectories(GEN);
        Files.createDirectories(T.resolve("aapt"));
        // aapt writes R.java for the app and for each --extra-packages package into GEN, the
        // resource package to resources.ap_, and its symbol table to target/aapt/R.txt.
        cmd.addAll(List.of("-J", GEN.toString(), "-F", T.resolve("resources.ap_").toString(),
                "--output-text-symbols", T.resolve("aapt").toString(), "--extra-packages", a[2]));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));

        Map<String, String> ids2 = new HashMap<>();
        for (String l : Files.readAllLines(T.resolve("aapt/R.txt"))) {
            // Lines look like "int attr foo 0x7f010000" or "int[] styleable Bar { 0x7f010000,
            // 0x7f010001 }"; a limit of 4 keeps a spaced array value whole in f[3].
            String[] f = l.split(" ", 4);
            ids2.put(f[1] + " " + f[2], f[3]);
        }
        for (var e : libR.entrySet()) {
            Map<String, Map<String, String>> types = new TreeMap<>();
            for (Path r : e.getValue())
                for (String l : Files.readAllLines(r)) {
                    String[] f = l.split(" ", 4);
                    if (f.length < 4) continue;
                    // Names aapt did not assign keep their field but get 0 or an empty array, so
                    // the class still compiles; a later R.txt with the same type and name replaces
                    // the field.
                    String v = ids2.getOrDefault(f[1] + " " + f[2], f[0].equals("int") ? "0" : "{ }");
                    types.computeIfAbsent(f[1], k -> new TreeMap<>()).put(f[2], "public static final " + f[0] + " " + f[2] + " = " + v + ";");
                }
            StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            types.forEach((t, m) -> sb.append("public static final class ").append(t).append(" {\n")
                    .append(String.join("\n", m.values())).append("\n}\n"));
            Path f = GEN.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, sb.append("}\n"));
        }
        // Placed in test-classes so it is on the test classpath; it points Robolectric at the
        // manifest, the aapt resource package and the app's package.
        Path cfg = T.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + Path.of("src/main/AndroidManifest.xml").toAbsolutePath()
                + "\nandroid_resource_apk=" + T.resolve("resources.ap_")
                + "\nandroid_custom_package=" + pkg(Path.of("src/main/AndroidManifest.xml")) + "\n");
    }

    /** Rewrites what aapt v1 rejects; collects the ids referenced with @id/. */
    static void fixRes(Path res, Set<String> ids) throws IOException {
        List<Path> files;
        try (var s = Files.walk(res)) { files = s.filter(Files::isRegularFile).toList(); }
        // api reads a trailing -vNN qualifier of the resource folder: values-v31 gives 31 and the
        // file is deleted, layout-v21 gives 21 and stays.
        Pattern idRef = Pattern.compile("@id/([\\w.]+)"), api = Pattern.compile("-v(\\d+)$");
        for (Path f : files) {
            String dir = f.getParent().getFileName().toString();
            Matcher m = api.matcher(dir);
            if (m.find() && Integer.parseInt(m.group(1)) > 29) { Files.delete(f); continue; }
            if (!f.toString().endsWith(".xml")) continue;
            String s = Files.readString(f), o = s;
            for (m = idRef.matcher(s); m.find(); ) ids.add(m.group(1));
            // Only in values folders: <id name="x"/> becomes an id item, formats are dropped from
            // android: attrs in either attribute order, and <dimen name="w">50%</dimen> becomes a
            // fraction item.
            if (dir.startsWith("values")) s = s
                    .replaceAll("<id (name=\"[^\"]*\")\\s*/>", "<item type=\"id\" $1/>")
                    .replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1")
                    .replaceAll("(<attr name=\"android:[^\"]*\")\\s+format=\"[^\"]*\"", "$1")
                    .replaceAll("<dimen (name=\"[^\"]*\")>([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" $1>$2</item>");
            if (!s.equals(o)) Files.writeString(f, s);
        }
    }

    static String pkg(Path manifest) throws IOException {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : "";
    }

    /**
     * A mutable list comes back even for a blank file, since main calls removeAll on it; entries
     * split on File.pathSeparator, ':' on Unix.
     */
    static List<String> list(String file) throws IOException {
        String s = Files.readString(Path.of(file)).trim();
        return s.isEmpty() ? new ArrayList<>() : new ArrayList<>(List.of(s.split(File.pathSeparator)));
    }

    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path f = to.resolve(e.getName()).normalize();
                // Entries whose normalized path would fall outside to are skipped, as are folders,
                // since parents are made per file, and each jar's manifest, which would otherwise
                // overwrite the last one in the shared folder; REPLACE_EXISTING lets a later jar's
                // copy win.
                if (e.isDirectory() || !f.startsWith(to) || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                Files.createDirectories(f.getParent());
                Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void delete(Path p) throws IOException {
        if (!Files.exists(p)) return;
        // Reverse order puts children before their parents, so each folder is empty when deleted.
        try (var s = Files.walk(p)) { for (Path f : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(f); }
    }
}
