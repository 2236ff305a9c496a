/*
 * Prepares an Android build in three passes that must run in order: each AAR from the two path
 * lists is unpacked, a supplementary framework resource apk is built once, and then aapt runs over
 * the app and AAR resources. The static services map links explode and mergeServices. While one
 * AAR's jars are extracted, explode collects its META-INF/services lines there, and mergeServices
 * writes them into that AAR's class directory and empties the map. checkHandWrittenR can only run
 * after aapt, because it reads the R.txt that aapt writes through --output-text-symbols.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Run by the build (exec-maven-plugin, phase generate-sources) with the JDK's source launcher:
 *   java tools/AndroidPrep.java BASEDIR BUILDDIR FRAMEWORK ANDROID_ALL_JAR APP_PACKAGE MAIN_AARS ALL_AARS
 * MAIN_AARS / ALL_AARS: path lists (File.pathSeparator) of the .aar files Maven resolved
 * (dependency:build-classpath -DincludeTypes=aar, compile scope / test scope).
 * 1. Unpacks every AAR: classes.jar (+ libs/*.jar) entries into target/classes (test-only AARs
 *    into target/test-classes), which Maven already puts on the compile/test class paths;
 *    res/, R.txt and AndroidManifest.xml into target/aar/NAME/.
 * 2. Debian's framework-res.apk is API 29; AARs refer to newer public framework resources
 *    (android:attr/lStar, ...). Every public android.R.* entry of ANDROID_ALL_JAR missing from
 *    FRAMEWORK is declared, at its real id, in target/framework-extra.apk (aapt -x, package 0x01),
 *    which is passed as a second -I.
 * 3. Runs Debian's aapt over src/main/res + all AAR res/ dirs: target/app.ap_ (resource apk
 *    for Robolectric), target/R.txt, and R.java for each AAR package with resources into
 *    target/generated-sources/aapt. aapt's R.java for the app package is moved aside
 *    (target/aapt-app-R.java.txt): the app's R.java is hand-written, ids pinned by public.xml.
 */
public class AndroidPrep {
    /**
     * Maps each META-INF/services entry path to its distinct trimmed lines in first-seen order,
     * for the AAR being unpacked; mergeServices clears it after each AAR.
     */
    static final Map<String, Set<String>> services = new TreeMap<>();

    public static void main(String[] a) throws Exception {
        Path base = Paths.get(a[0]), out = Paths.get(a[1]);
        String framework = a[2], androidAll = a[3], appPkg = a[4];
        List<String> main = split(a[5]), all = split(a[6]);
        Path aarDir = out.resolve("aar"), gen = out.resolve("generated-sources/aapt");
        Files.createDirectories(aarDir);
        List<String> pkgs = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        for (String f : all) {
            // An AAR counts as test-only when it is in ALL_AARS but not in MAIN_AARS, so its
            // classes go to test-classes instead of classes.
            boolean test = !main.contains(f);
            Path src = Paths.get(f);
            // For example "core-1.0.aar" becomes "core-1.0", which names both the target/aar
            // subdirectory and the suffix for renamed .kotlin_module files.
            String name = src.getFileName().toString().replaceAll("\\.aar$", "");
            Path dst = aarDir.resolve(name);
            Path classesOut = out.resolve(test ? "test-classes" : "classes");
            // The marker name includes the scope, so an AAR that moves between main and test is
            // unpacked again into the other class directory. It is also unpacked again if that
            // class directory has been deleted.
            Path marker = dst.resolve(".unpacked-" + (test ? "test" : "main"));
            boolean fresh = !Files.exists(marker) || !Files.exists(classesOut);
            try (ZipFile z = new ZipFile(src.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    boolean jar = n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"));
                    // A non-fresh AAR writes nothing, but it still goes through the R.txt and res
                    // checks below using the files from its earlier unpack.
                    if (jar && fresh) {
                        try (InputStream in = z.getInputStream(e)) { explode(in, classesOut, name); }
                    } else if (fresh && (n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml"))) {
                        Path p = dst.resolve(n);
                        Files.createDirectories(p.getParent());
                        byte[] b;
                        try (InputStream in = z.getInputStream(e)) { b = in.readAllBytes(); }
                        // Only values XML files pass through aapt1Values; every other res file,
                        // R.txt and the manifest are copied byte for byte.
                        if (n.matches("res/values[^/]*/[^/]+\\.xml")) b = aapt1Values(new String(b, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                        Files.write(p, b);
                    }
                }
            }
            // The marker is written last, so an exception partway through an unpack leaves the AAR
            // fresh and it is extracted again on the next run.
            if (fresh) { mergeServices(classesOut); Files.createDirectories(dst); Files.write(marker, new byte[0]); }
            Path rtxt = dst.resolve("R.txt"), man = dst.resolve("AndroidManifest.xml");
            // Only AARs with a non-empty R.txt and a manifest contribute their manifest package to
            // --extra-packages, and a package seen twice is added once.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0 && Files.exists(man)) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(man));
                if (m.find() && !pkgs.contains(m.group(1))) pkgs.add(m.group(1));
            }
            if (Files.isDirectory(dst.resolve("res"))) resDirs.add(dst.resolve("res"));
        }
        // aapt
        deleteTree(gen);
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        // The app's res directory comes first, then the AAR res directories in ALL_AARS order.
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        Path extra = out.resolve("framework-extra.apk");
        // The extra apk is built only when it is absent, so deleting target/framework-extra.apk
        // forces it to be built again.
        if (!Files.exists(extra)) frameworkExtra(framework, androidAll, out.resolve("framework-extra"), extra);
        cmd.addAll(List.of("-I", framework, "-I", extra.toString(), "-J", gen.toString(), "--output-text-symbols", out.toString(),
                "-F", out.resolve("app.ap_").toString()));
        if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
        if (!pkgs.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", pkgs)); }
        // The command is saved before it runs so that the failure message can point to it.
        Files.writeString(out.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        if (run(cmd) != 0) throw new IllegalStateException("aapt failed, command in " + out.resolve("aapt-command.txt"));
        // For example, app package com.example.app gives com/example/app/R.java under the
        // generated directory.
        Path appR = gen.resolve(appPkg.replace('.', '/')).resolve("R.java");
        if (Files.exists(appR)) Files.move(appR, out.resolve("aapt-app-R.java.txt"), StandardCopyOption.REPLACE_EXISTING);
        checkHandWrittenR(base.resolve("src/main/java").resolve(appPkg.replace('.', '/')).resolve("R.java"), out.resolve("R.txt"));
        System.out.println("[AndroidPrep] " + all.size() + " AARs (" + (all.size() - main.size()) + " test-only), "
                + resDirs.size() + " res dirs, R classes for " + pkgs.size() + " packages");
    }

    /** aapt2-only syntax in AAR values files that Debian's aapt 1 rejects. */
    static String aapt1Values(String x) {
        // For example, <id name="x"/> becomes <item type="id" name="x"/>. The \s+ before name=
        // keeps longer tag names that begin with "id" from matching.
        return x.replaceAll("<id(\\s+name=)", "<item type=\"id\"$1").replace("</id>", "</item>");
    }

    /** Fails if an id in the hand-written R.java differs from what aapt assigned (see res/values/public.xml);
     *  ids of resources that res/ does not define are skipped. */
    static void checkHandWrittenR(Path rJava, Path rTxt) throws IOException {
        // With no hand-written R.java there is nothing to compare.
        if (!Files.exists(rJava)) return;
        Map<String, String> ids = new HashMap<>();
        for (String l : Files.readAllLines(rTxt)) {
            String[] f = l.split(" ");
            // An R.txt line such as "int id foo 0x7f080001" is stored as "id/foo" mapped to
            // "0x7f080001". Lines whose first field is "int[]" (styleables) or that split into
            // another field count are ignored.
            if (f.length == 4 && f[0].equals("int")) ids.put(f[1] + "/" + f[2], f[3].toLowerCase());
        }
        List<String> bad = new ArrayList<>();
        String type = null;
        Pattern cls = Pattern.compile("class\\s+(\\w+)\\s*\\{"), fld = Pattern.compile("int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+)");
        for (String l : Files.readAllLines(rJava)) {
            Matcher c = cls.matcher(l), f = fld.matcher(l);
            // A nested class such as "public static final class id {" sets the current type; the
            // outer R class is skipped, and fields seen before any nested class are ignored
            // because type is still null.
            if (c.find() && !c.group(1).equals("R")) type = c.group(1);
            else if (f.find() && type != null) {
                // The ids are compared as lower-cased text, so the hand-written value needs the
                // same digit count as R.txt: 0x7f080001 matches 0x7F080001 but would not match a
                // version with extra leading zeros.
                String want = f.group(2).toLowerCase(), got = ids.get(type + "/" + f.group(1));
                // R.java lists more ids than the app uses; res/ defines only the used ones.
                if (got != null && !want.equals(got)) bad.add("R." + type + "." + f.group(1) + " = " + want + " but aapt assigned " + got);
            }
        }
        if (!bad.isEmpty()) throw new IllegalStateException("hand-written " + rJava + " disagrees with aapt "
                + "(pin the ids in res/values/public.xml):\n  " + String.join("\n  ", bad));
    }

    /** Runs a command, passing on its output except aapt's noise about the two -I packages. */
    static int run(List<String> cmd) throws Exception {
        // Merging stderr into stdout lets a single reader filter both streams. Reading to the end
        // before waitFor keeps the process from blocking on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String l; (l = r.readLine()) != null; )
                if (!l.startsWith("ResourceType W") && !l.isBlank()) System.out.println(l);
        }
        return p.waitFor();
    }

    static void frameworkExtra(String framework, String androidAll, Path dir, Path apk) throws Exception {
        Set<String> have = new HashSet<>();
        // Collects the type/name of every resource spec already in FRAMEWORK. Dots in names become
        // underscores to match android.R field names, so Theme.Material is recorded as
        // Theme_Material.
        Process p = new ProcessBuilder("aapt", "dump", "resources", framework).redirectErrorStream(true).start();
        Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z]+)/(\\S+):");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String l; (l = r.readLine()) != null; ) {
                Matcher m = spec.matcher(l);
                if (m.find()) have.add(m.group(1) + "/" + m.group(2).replace('.', '_'));
            }
        }
        if (p.waitFor() != 0) throw new IllegalStateException("aapt dump resources " + framework + " failed");
        // Each type gets a fixed placeholder value, since only the names and ids are needed. %<s
        // reuses the name as the string's text, and 0%% yields a literal 0%.
        Map<String, String> value = Map.of("attr", "<attr name=\"%s\"/>", "color", "<color name=\"%s\">#00000000</color>",
                "string", "<string name=\"%s\">%<s</string>", "id", "<item type=\"id\" name=\"%s\"/>",
                "bool", "<bool name=\"%s\">false</bool>", "dimen", "<dimen name=\"%s\">0dp</dimen>",
                "integer", "<integer name=\"%s\">0</integer>", "drawable", "<drawable name=\"%s\">#00000000</drawable>",
                "array", "<array name=\"%s\"></array>", "fraction", "<fraction name=\"%s\">0%%</fraction>");
        StringBuilder pub = new StringBuilder("<resources>\n"), val = new StringBuilder("<resources>\n");
        int n = 0;
        // android.R is loaded from the android-all jar through a loader whose parent is the
        // platform loader, so classes on this tool's class path do not take its place.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{Paths.get(androidAll).toUri().toURL()}, ClassLoader.getPlatformClassLoader())) {
            for (String type : value.keySet()) {
                Class<?> c;
                // Types that android-all lacks are skipped.
                try { c = Class.forName("android.R$" + type, true, cl); } catch (ClassNotFoundException e) { continue; }
                for (java.lang.reflect.Field f : c.getFields()) {
                    // constants only
                    if (f.getType() != int.class || !java.lang.reflect.Modifier.isFinal(f.getModifiers())
                            || have.contains(type + "/" + f.getName())) continue;
                    int id = f.getInt(null);
                    // Only package byte 0x01 with a type byte below 0x40 is kept. For example,
                    // 0x01010000 is kept, while 0x01b70000 has type byte 0xb7 and is dropped.
                    if ((id >>> 24) != 0x01 || ((id >>> 16) & 0xff) >= 0x40) continue; // staged (0x01b7....) ids
                    // Each <public> entry pins the name to its android.R id, so the built apk uses
                    // the same ids as android-all.
                    pub.append(String.format("<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, f.getName(), id));
                    val.append(String.format(value.get(type), f.getName())).append('\n');
                    n++;
                }
            }
        }
        deleteTree(dir);
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("res/values/public.xml"), pub.append("</resources>\n"));
        Files.writeString(dir.resolve("res/values/values.xml"), val.append("</resources>\n"));
        Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest package=\"android\"/>\n");
        if (run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString())) != 0)
            throw new IllegalStateException("aapt failed for " + apk);
        System.out.println("[AndroidPrep] " + apk.getFileName() + ": " + n + " public framework resources newer than " + framework);
    }

    static List<String> split(String s) {
        List<String> r = new ArrayList<>();
        // An empty or blank path list gives an empty list; each entry is trimmed.
        for (String x : s.split(File.pathSeparator)) if (!x.isBlank()) r.add(x.trim());
        return r;
    }

    /** Extracts a jar's entries into dir; META-INF/services are merged, clashing .kotlin_module files renamed. */
    static void explode(InputStream jarIn, Path dir, String owner) throws IOException {
        ZipInputStream z = new ZipInputStream(jarIn);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            String n = e.getName();
            // Jar manifests and signature files are skipped because every jar carries its own copy
            // at the same paths.
            if (e.isDirectory() || n.equalsIgnoreCase("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) continue;
            byte[] b = z.readAllBytes();
            if (n.startsWith("META-INF/services/")) {
                Set<String> lines = services.computeIfAbsent(n, k -> new LinkedHashSet<>());
                // Trimming removes the \r of CRLF lines, and the set drops duplicate providers
                // across jars.
                for (String l : new String(b, StandardCharsets.UTF_8).split("\n")) if (!l.isBlank()) lines.add(l.trim());
                continue;
            }
            Path p = dir.resolve(n);
            // When a different jar has already written a .kotlin_module with different bytes, this
            // one is renamed with the owner name, for example META-INF/foo.kotlin_module becomes
            // META-INF/foo_core-1.0.kotlin_module. Identical content is simply overwritten.
            if (n.endsWith(".kotlin_module") && Files.exists(p) && !Arrays.equals(Files.readAllBytes(p), b))
                p = dir.resolve(n.replace(".kotlin_module", "_" + owner + ".kotlin_module"));
            Files.createDirectories(p.getParent());
            Files.write(p, b);
        }
    }

    /**
     * Lines already in a services file on disk are kept and the collected ones are appended after
     * them, without duplicates.
     */
    static void mergeServices(Path dir) throws IOException {
        for (Map.Entry<String, Set<String>> s : services.entrySet()) {
            Path p = dir.resolve(s.getKey());
            Set<String> lines = new LinkedHashSet<>();
            if (Files.exists(p)) for (String l : Files.readAllLines(p)) if (!l.isBlank()) lines.add(l.trim());
            lines.addAll(s.getValue());
            Files.createDirectories(p.getParent());
            Files.write(p, lines);
        }
        services.clear();
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        // Reverse path order deletes children before their parent directories; the results of
        // File.delete are ignored.
        try (var w = Files.walk(p)) { w.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete()); }
    }
}
