// The Android part of the Maven build, run by exec-maven-plugin in generate-sources:
//   java tools/AndroidBuild.java <target dir> <excluded source files...>
// 1. copies src/main/java into target/app-src, less the files on pom.xml's exclusion list;
// 2. puts the classes of every AAR on the class path (runtime AARs into target/classes, test-only
//    AARs into target/test-classes) and copies their res folders, rewritten for aapt v1;
// 3. links the resources with Debian's aapt (against a small shim of the android.R names newer than
//    framework-res.apk, built once), compiles the R classes of the app's packages and of every
//    library package into target/classes, and hands the result to Robolectric.
import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * Prepares an Android app's sources, library classes and linked resources so its code can be
 * compiled and tested on a plain JVM. main sets the static target first, and every other method
 * resolves its paths against it. For each listed AAR it unpacks the archive, extracts its jars,
 * and for runtime AARs collects rewritten res folders and R.txt directories. linkResources then
 * runs aapt against the shim from buildShim and framework-res, writes one R class per library
 * package, and compiles them. Reruns are cut short by marker files (.done, .aar-<name>), an
 * existing shim.apk, and the timestamp of resources.ap_ compared with its inputs.
 */
public class AndroidBuild {
  /**
   * The app's own package: its R.class marks a finished link, it is skipped as a library package,
   * and it is written as the custom package in the test config.
   */
  static final String APP_PACKAGE = "mx.com.galnorel.galnorel";
  /**
   * aapt writes R classes for these through --extra-packages, so AARs declaring them are skipped
   * when library R classes are generated.
   */
  static final String[] EXTRA_PACKAGES = {"www.galnorel.com.mx"};
  static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
  /**
   * Absolute target directory, assigned at the start of main before any other method reads it.
   */
  static Path target;

  public static void main(String[] args) throws Exception {
    // Each later argument may hold several whitespace-separated paths, e.g. "a/B.java  c/D.java"
    // gives two entries; a blank argument adds nothing.
    target = Paths.get(args[0]).toAbsolutePath();
    Set<String> excluded = new HashSet<>();
    for (int i = 1; i < args.length; i++)
      for (String s : args[i].trim().split("\\s+")) if (!s.isEmpty()) excluded.add(s);
    copySources(Paths.get("src/main/java"), target.resolve("app-src"), excluded);

    List<Path> runtime = aarList("aars-runtime.txt");
    List<Path> all = aarList("aars-all.txt");
    List<Path> resDirs = new ArrayList<>();
    List<Path> rTxts = new ArrayList<>();
    // An AAR listed only in aars-all has its classes put into test-classes and contributes no
    // resources or R symbols.
    for (Path aar : all) {
      Path dir = unpackAar(aar);
      Path classesOut = target.resolve(runtime.contains(aar) ? "classes" : "test-classes");
      extractClasses(dir, classesOut);
      if (!runtime.contains(aar)) continue;
      if (Files.isDirectory(dir.resolve("res-aapt"))) resDirs.add(dir.resolve("res-aapt"));
      // The unpacked directory is stored, not the R.txt path, because linkResources also reads
      // that directory's AndroidManifest.xml.
      if (Files.exists(dir.resolve("R.txt"))) rTxts.add(dir);
    }
    linkResources(resDirs, rTxts);
  }

  static List<Path> aarList(String name) throws IOException {
    // The file holds paths joined by File.pathSeparator; trimming drops a trailing newline, and an
    // empty file gives an empty list because the lone "" is filtered out.
    String text = new String(Files.readAllBytes(target.resolve(name)), StandardCharsets.UTF_8).trim();
    List<Path> out = new ArrayList<>();
    for (String p : text.split(File.pathSeparator)) if (!p.isEmpty()) out.add(Paths.get(p));
    return out;
  }

  // ---- sources -------------------------------------------------------------------------------

  static void copySources(Path from, Path to, Set<String> excluded) throws IOException {
    // Records every destination that should exist, so the sweep at the end deletes stale copies,
    // including files that were excluded after an earlier run.
    Set<Path> wanted = new HashSet<>();
    try (Stream<Path> files = Files.walk(from)) {
      for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
        // Forward slashes let exclusion entries written as a/B.java match on any platform.
        String rel = from.relativize(f).toString().replace(File.separatorChar, '/');
        if (excluded.contains(rel)) continue;
        Path dest = to.resolve(rel);
        wanted.add(dest);
        // COPY_ATTRIBUTES keeps the source's modification time on the copy, so an untouched file
        // matches on time and size next run and is not rewritten.
        if (Files.exists(dest) && Files.getLastModifiedTime(dest).equals(Files.getLastModifiedTime(f))
            && Files.size(dest) == Files.size(f)) continue;
        Files.createDirectories(dest.getParent());
        Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
      }
    }
    // A missing exclusion is only reported; the build goes on.
    for (String e : excluded)
      if (!Files.exists(from.resolve(e))) System.out.println("[android-build] excluded file not found: " + e);
    // Only regular files are deleted; empty directories left behind remain.
    if (Files.isDirectory(to))
      try (Stream<Path> files = Files.walk(to)) {
        for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList()))
          if (!wanted.contains(f)) Files.delete(f);
      }
  }

  // ---- AARs ----------------------------------------------------------------------------------

  static Path unpackAar(Path aar) throws IOException {
    String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
    Path dir = target.resolve("aars").resolve(name);
    Path stamp = dir.resolve(".done");
    // The stamp is created last, so a run interrupted while unzipping leaves no stamp and the AAR
    // is unpacked again next time.
    if (Files.exists(stamp)) return dir;
    unzip(aar, dir, n -> n.equals("classes.jar") || n.startsWith("libs/") || n.startsWith("res/")
        || n.equals("R.txt") || n.equals("AndroidManifest.xml"));
    Path res = dir.resolve("res");
    if (Files.isDirectory(res)) rewriteRes(res, dir.resolve("res-aapt"));
    Files.createFile(stamp);
    return dir;
  }

  static void extractClasses(Path dir, Path out) throws IOException {
    // One stamp per AAR per output directory, e.g. .aar-foo in classes; an AAR that moves from
    // test-only to runtime is extracted again into classes.
    Path stamp = out.resolve(".aar-" + dir.getFileName());
    if (Files.exists(stamp)) return;
    List<Path> jars = new ArrayList<>();
    if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
    if (Files.isDirectory(dir.resolve("libs")))
      try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
        s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
      }
    // module-info.class and multi-release entries are dropped, so only base-version classes land
    // in the flat directory; a later jar overwrites same-named entries from an earlier one.
    for (Path jar : jars) unzip(jar, out, n -> !n.equals("module-info.class") && !n.startsWith("META-INF/versions/"));
    // Created even when the AAR has no jars, so the stamp can still be written.
    Files.createDirectories(out);
    Files.createFile(stamp);
  }

  interface NameFilter { boolean accept(String name); }

  static void unzip(Path zip, Path out, NameFilter filter) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        if (e.isDirectory() || !filter.accept(e.getName())) continue;
        // Entries whose normalized path leaves out, such as names containing ../, are skipped
        // rather than written.
        Path dest = out.resolve(e.getName()).normalize();
        if (!dest.startsWith(out)) continue;
        Files.createDirectories(dest.getParent());
        Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /**
   * Turns <id name="x"/> into <item type="id" name="x"/>.
   */
  static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
  /**
   * Captures a macro's name and text and also consumes trailing whitespace, so removing a
   * definition leaves no blank line.
   */
  static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>([^<]*)</macro>\\s*");
  /**
   * Keeps only the name of an android: attr, dropping a format placed before or after it: <attr
   * format="color" name="android:textColor"/> becomes <attr name="android:textColor"/>.
   */
  static final Pattern ANDROID_ATTR_FORMAT =
      Pattern.compile("<attr\\s+(?:format=\"[^\"]*\"\\s+)?(name=\"android:[^\"]+\")(?:\\s+format=\"[^\"]*\")?");
  /**
   * A dimen whose value ends in %, e.g. 50%, is rewritten as a fraction-format dimen item.
   */
  static final Pattern PERCENT_DIMEN = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)</dimen>");

  // aapt2 accepts what aapt v1 does not; these rewrites make the AARs' resources link with v1.
  static void rewriteRes(Path res, Path out) throws IOException {
    List<Path> files;
    // Collected into a list because the files are walked twice: once to gather macros, once to
    // rewrite.
    try (Stream<Path> s = Files.walk(res)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
    Map<String, String> macros = new HashMap<>();
    // Macros from every values* folder are gathered before any rewrite, so a file may use a macro
    // defined elsewhere; a repeated name keeps the last definition walked.
    for (Path f : files)
      if (f.getParent().getFileName().toString().startsWith("values") && f.toString().endsWith(".xml")) {
        Matcher m = MACRO.matcher(read(f));
        while (m.find()) macros.put(m.group(1), m.group(2).trim());
      }
    for (Path f : files) {
      Path dest = out.resolve(res.relativize(f));
      Files.createDirectories(dest.getParent());
      if (!f.toString().endsWith(".xml")) { Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING); continue; }
      String text = read(f);
      boolean values = f.getParent().getFileName().toString().startsWith("values");
      if (values) {
        // Definitions are removed because their uses are inlined below.
        text = MACRO.matcher(text).replaceAll("");
        text = ID_TAG.matcher(text).replaceAll("<item type=\"id\" name=\"$1\"/>");
        text = ANDROID_ATTR_FORMAT.matcher(text).replaceAll("<attr $1");
        text = PERCENT_DIMEN.matcher(text).replaceAll("<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
      } else {
        // In layouts and other non-values XML, each @id/ reference becomes @+id/, so the referring
        // file also declares the id.
        text = text.replace("=\"@id/", "=\"@+id/");
      }
      // Matching only before < or " keeps @macro/foo from rewriting part of @macro/foobar;
      // repeated passes resolve chains, e.g. a = @macro/b and b = 12dp give 12dp within two
      // passes, up to five levels.
      for (int pass = 0; pass < 5 && text.contains("@macro/"); pass++)
        for (Map.Entry<String, String> e : macros.entrySet())
          text = text.replace("@macro/" + e.getKey() + "<", e.getValue() + "<")
              .replace("@macro/" + e.getKey() + "\"", e.getValue() + "\"");
      Files.write(dest, text.getBytes(StandardCharsets.UTF_8));
    }
  }

  static String read(Path f) throws IOException {
    return new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
  }

  // ---- resources -----------------------------------------------------------------------------

  static void linkResources(List<Path> aarRes, List<Path> aarsWithR) throws Exception {
    Path manifest = Paths.get("src/main/AndroidManifest.xml").toAbsolutePath();
    Path appRes = Paths.get("src/main/res").toAbsolutePath();
    Path apk = target.resolve("resources.ap_");
    Path rTxtDir = target.resolve("r-txt");
    // newest is the latest modification time among the manifest, the runtime AAR list, every path
    // under src/main/res (directories included) and this script.
    long newest = Math.max(Files.getLastModifiedTime(manifest).toMillis(),
        Files.getLastModifiedTime(target.resolve("aars-runtime.txt")).toMillis());
    if (Files.isDirectory(appRes))
      try (Stream<Path> s = Files.walk(appRes)) {
        for (Path p : (Iterable<Path>) s::iterator) newest = Math.max(newest, Files.getLastModifiedTime(p).toMillis());
      }
    newest = Math.max(newest, Files.getLastModifiedTime(Paths.get("tools/AndroidBuild.java")).toMillis());
    // Written before the up-to-date check, so the test config exists even when linking is skipped.
    writeTestConfig(manifest, apk);
    // The app's R.class is required as well, since target/classes may have been emptied while
    // resources.ap_ remained.
    if (Files.exists(apk) && Files.getLastModifiedTime(apk).toMillis() > newest
        && Files.exists(target.resolve("classes/" + APP_PACKAGE.replace('.', '/') + "/R.class"))) return;

    Path shim = buildShim();
    // New ids: javac must recompile every class that inlined the old ones.
    deleteTree(target.resolve("maven-status"));
    // Cleared so R.java files of packages no longer present are not compiled.
    Path rSrc = target.resolve("r-src");
    deleteTree(rSrc);
    Files.createDirectories(rSrc);
    Files.createDirectories(rTxtDir);
    // -m writes each R.java in a directory for its package under -J; the app's res folder is
    // passed before the AAR folders, and the shim is included before framework-res.
    List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "--no-crunch", "-M", manifest.toString()));
    if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
    for (Path r : aarRes) { cmd.add("-S"); cmd.add(r.toString()); }
    cmd.addAll(Arrays.asList("-I", shim.toString(), "-I", FRAMEWORK_RES, "-J", rSrc.toString(),
        "--output-text-symbols", rTxtDir.toString(), "-F", apk.toString(),
        "--extra-packages", String.join(":", EXTRA_PACKAGES)));
    run(cmd, null);

    // One R class for each library package, with the names of its own R.txt and the final ids.
    Map<String, String[]> finalSymbols = readRTxt(rTxtDir.resolve("R.txt"));
    Map<String, Set<String>> libraries = new TreeMap<>();
    for (Path dir : aarsWithR) {
      String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
      // The app and extra packages already got R.java from aapt; AARs sharing a package merge
      // their names into one sorted set.
      if (pkg == null || pkg.equals(APP_PACKAGE) || Arrays.asList(EXTRA_PACKAGES).contains(pkg)) continue;
      libraries.computeIfAbsent(pkg, k -> new TreeSet<>()).addAll(readRTxt(dir.resolve("R.txt")).keySet());
    }
    for (Map.Entry<String, Set<String>> lib : libraries.entrySet()) {
      Map<String, StringBuilder> byType = new TreeMap<>();
      for (String key : lib.getValue()) {
        String[] sym = finalSymbols.get(key);
        // A name in a library's R.txt that aapt did not emit is left out of that library's R.
        if (sym == null) continue;
        // "int attr foo 0x7f010000" becomes "public static int foo = 0x7f010000;" in class attr;
        // an int[] value has its outer braces stripped and put back. The fields are not final, so
        // they are not compile-time constants.
        byType.computeIfAbsent(sym[1], k -> new StringBuilder()).append("    public static ")
            .append(sym[0]).append(' ').append(sym[2]).append(" = ")
            .append(sym[0].equals("int") ? sym[3] : "{" + sym[3].replaceAll("^\\{|\\}$", "") + "}")
            .append(";\n");
      }
      // Sorted maps give the same source text for the same symbols on every run.
      StringBuilder src = new StringBuilder("package " + lib.getKey() + ";\npublic final class R {\n");
      for (Map.Entry<String, StringBuilder> t : byType.entrySet())
        src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
      src.append("}\n");
      Path f = rSrc.resolve(lib.getKey().replace('.', '/')).resolve("R.java");
      Files.createDirectories(f.getParent());
      Files.write(f, src.toString().getBytes(StandardCharsets.UTF_8));
    }
    List<File> sources;
    try (Stream<Path> s = Files.walk(rSrc)) {
      sources = s.filter(p -> p.toString().endsWith(".java")).map(Path::toFile).collect(Collectors.toList());
    }
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
      Files.createDirectories(target.resolve("classes"));
      boolean ok = javac.getTask(null, fm, null, Arrays.asList("-nowarn", "-d", target.resolve("classes").toString(),
          "--release", "17", "-encoding", "UTF-8"), null, fm.getJavaFileObjectsFromFiles(sources)).call();
      if (!ok) throw new IllegalStateException("compiling the R classes failed");
    }
    // Stamps resources.ap_ after the R classes compiled, so the next run's timestamp check sees it
    // as newer than the inputs.
    Files.setLastModifiedTime(apk, java.nio.file.attribute.FileTime.fromMillis(System.currentTimeMillis()));
  }

  // key "int attr foo" / "int[] styleable Bar" -> {javaType, type, name, value}
  static Map<String, String[]> readRTxt(Path f) throws IOException {
    Map<String, String[]> out = new LinkedHashMap<>();
    for (String line : Files.readAllLines(f)) {
      // The limit of 4 keeps an array value whole: "int[] styleable Bar { 0x7f010000, 0x7f010001
      // }" yields a fourth field "{ 0x7f010000, 0x7f010001 }"; shorter lines are skipped.
      String[] p = line.split(" ", 4);
      if (p.length < 4) continue;
      out.put(p[0] + " " + p[1] + " " + p[2], new String[] {p[0], p[1], p[2], p[3].trim()});
    }
    return out;
  }

  static String manifestPackage(Path manifest) throws IOException {
    if (!Files.exists(manifest)) return null;
    // Takes the first package="..." anywhere in the file; null when there is no manifest or no
    // such attribute.
    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(manifest));
    return m.find() ? m.group(1) : null;
  }

  static void writeTestConfig(Path manifest, Path apk) throws IOException {
    // The properties file Robolectric reads from the test class path, naming the manifest, the
    // resource apk and the package whose R it uses.
    Path f = target.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(f.getParent());
    String text = "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
        + "\nandroid_custom_package=" + APP_PACKAGE + "\n";
    Files.write(f, text.getBytes(StandardCharsets.UTF_8));
  }

  // A resource package "android" (id 0x01) declaring, with their real ids, the public android.R
  // names that android-all has and framework-res.apk (API 29) lacks, such as attr/lStar.
  static Path buildShim() throws Exception {
    Path dir = target.resolve("shim");
    Path apk = dir.resolve("shim.apk");
    // Built once; deleting target/shim forces a rebuild.
    if (Files.exists(apk)) return apk;
    Set<String> known = new HashSet<>();
    Map<String, Map<Integer, Integer>> typeBytes = new HashMap<>();
    Pattern spec = Pattern.compile("spec resource 0x([0-9a-f]{8}) android:([a-z]+)/([^:\\s]+)");
    for (String line : run(Arrays.asList("aapt", "dump", "resources", FRAMEWORK_RES), null).split("\n")) {
      Matcher m = spec.matcher(line);
      if (!m.find()) continue;
      known.add(m.group(2) + "/" + m.group(3));
      // The type byte is bits 16–23 of the id, e.g. 0x0102abcd gives 0x02; typeBytes counts, per
      // resource type, how many framework names use each type byte.
      int typeByte = (int) ((Long.parseLong(m.group(1), 16) >> 16) & 0xff);
      typeBytes.computeIfAbsent(m.group(2), k -> new HashMap<>()).merge(typeByte, 1, Integer::sum);
    }
    String androidAll = read(target.resolve("android-all.txt")).trim();
    StringBuilder values = new StringBuilder("<resources>\n");
    StringBuilder publics = new StringBuilder("<resources>\n");
    // A null parent means only the android-all jar is searched, and forName with false does not
    // initialize the class.
    try (URLClassLoader cl = new URLClassLoader(new URL[] {Paths.get(androidAll).toUri().toURL()}, null)) {
      for (String type : new String[] {"attr", "color", "dimen", "string", "id", "drawable", "integer", "bool"}) {
        Map<Integer, Integer> counts = typeBytes.getOrDefault(type, Collections.emptyMap());
        // The most common type byte for this type in framework-res; -1 when the type is absent,
        // and since a masked byte is never -1, such a type adds no entries.
        int usual = counts.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(-1);
        for (Field f : Class.forName("android.R$" + type, false, cl).getFields()) {
          if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) continue;
          String name = f.getName();
          int id = f.getInt(null);
          // Skips names framework-res already has and ids outside that type's usual byte, so every
          // shim entry falls in a type block framework-res already uses.
          if (known.contains(type + "/" + name) || ((id >> 16) & 0xff) != usual) continue;
          publics.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id));
          // Values are placeholders that only declare the names; public.xml pins each to its
          // android-all id. lStar is declared as a float, every other attr with a broad union of
          // formats.
          switch (type) {
            case "attr": values.append("  <attr name=\"").append(name).append(name.equals("lStar")
                ? "\" format=\"float\"/>\n" : "\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>\n"); break;
            case "color": values.append("  <color name=\"" + name + "\">#ff000000</color>\n"); break;
            case "dimen": values.append("  <dimen name=\"" + name + "\">0dp</dimen>\n"); break;
            case "string": values.append("  <string name=\"" + name + "\">" + name + "</string>\n"); break;
            case "id": values.append("  <item type=\"id\" name=\"" + name + "\"/>\n"); break;
            case "drawable": values.append("  <drawable name=\"" + name + "\">#00000000</drawable>\n"); break;
            case "integer": values.append("  <integer name=\"" + name + "\">0</integer>\n"); break;
            case "bool": values.append("  <bool name=\"" + name + "\">false</bool>\n"); break;
          }
        }
      }
    }
    Path valuesDir = dir.resolve("res/values");
    Files.createDirectories(valuesDir);
    Files.write(valuesDir.resolve("values.xml"), (values + "</resources>\n").getBytes(StandardCharsets.UTF_8));
    Files.write(valuesDir.resolve("public.xml"), (publics + "</resources>\n").getBytes(StandardCharsets.UTF_8));
    Files.write(dir.resolve("AndroidManifest.xml"),
        "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n"
            .getBytes(StandardCharsets.UTF_8));
    run(Arrays.asList("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
        "-S", dir.resolve("res").toString(), "-F", apk.toString()), null);
    return apk;
  }

  // ---- helpers -------------------------------------------------------------------------------

  static String run(List<String> cmd, Path dir) throws Exception {
    // Merges stderr into stdout and drains all output before waitFor, so the process cannot stall
    // on a full pipe; dir is not used.
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
    Process p = pb.start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    p.getInputStream().transferTo(out);
    int rc = p.waitFor();
    String text = out.toString(StandardCharsets.UTF_8);
    if (rc != 0) {
      for (String line : text.split("\n"))
        if (!line.contains("entry count inconsistent") && !line.contains("ResourceType")) System.out.println(line);
      throw new IllegalStateException(cmd.get(0) + " " + cmd.get(1) + " failed with exit code " + rc);
    }
    return text;
  }

  static void deleteTree(Path dir) throws IOException {
    if (!Files.exists(dir)) return;
    try (Stream<Path> s = Files.walk(dir)) {
      // Reverse order puts children before their parent, so each directory is empty when deleted.
      for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
    }
  }
}
