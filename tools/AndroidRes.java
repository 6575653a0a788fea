/*
 * Runs as a one-shot script whose static fields carry state from step to step. main reads the
 * classpath list and skips all work when a SHA-256 fingerprint of the inputs matches the saved
 * stamp. Otherwise it unpacks the aars, rewrites the resources and calls aapt twice. The first
 * aapt run only writes an R.java to a throwaway directory; its keys tell writePublicXml which of
 * the app's R.java entries really exist, and the second run builds the resource apk.
 * preparePublicXml sets swapB, which mapType, remapApk and writeLibraryRs all read, so they must
 * run after it. The pins from writePublicXml are checked against the final R.java, and any
 * mismatch fails the build.
 */
import java.io.*;
import java.nio.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Android resource step of the Maven build (run by exec-maven-plugin in generate-sources as
 * {@code java tools/AndroidRes.java target/dependency-files.txt}, a file that
 * dependency:build-classpath wrote; JDK 11+ runs this source file directly).
 *
 * <ol>
 *   <li>unpacks every .aar of the classpath into target/aar/NAME and its classes.jar (and
 *       libs/*.jar) into target/classes, where javac and surefire see them;
 *   <li>rewrites the aapt2-era syntax that Debian's aapt (v1) rejects (&lt;id&gt;, &lt;macro&gt;,
 *       android: attrs redeclared with a format, @id/ used before its @+id/);
 *   <li>builds target/android-sup.apk: the public framework symbols of API 30+ (ids from the
 *       android-all jar) that framework-res.apk (API 29) lacks, e.g. android:lStar;
 *   <li>runs aapt: target/app.ap_ (resources.arsc, binary XML, assets) and the libraries'
 *       R.java into target/generated-sources/aapt (the app's own R.java is not generated);
 *   <li>aapt v1 aborts ("First type is not attr!") unless attr is type 0x01, so when
 *       res/values/public.xml pins attr elsewhere (e.g. 0x7f04....) aapt gets a public.xml with
 *       the two type ids swapped and this tool swaps them back in resources.arsc, in every binary
 *       XML file and in the generated R.java files;
 *   <li>writes com/android/tools/test_config.properties (Robolectric binary resources).
 * </ol>
 */
public class AndroidRes {
  /**
   * Every output lives under target, resolved once against the working directory the build starts
   * in, so all later paths are absolute.
   */
  static final Path T = Paths.get("target").toAbsolutePath();
  /**
   * The -Dfw system property overrides this path; aapt links against the apk with -I, and
   * buildSupplement reads its resources.arsc.
   */
  static final String FW =
      System.getProperty("fw", "/usr/share/android-framework-res/framework-res.apk");
  /**
   * Both start at 1, so mapType is the identity until preparePublicXml finds attr pinned under
   * another type id and sets swapB to that id.
   */
  static int swapA = 1, swapB = 1; // type ids swapped between aapt's table and the final one

  public static void main(String[] args) throws Exception {
    // The argument file holds one classpath string; splitting on the platform path separator gives
    // each jar or aar, and trim drops a trailing newline.
    List<Path> cp = Arrays.stream(Files.readString(Paths.get(args[0])).trim().split(File.pathSeparator))
        .map(Paths::get)
        .collect(Collectors.toList());
    List<Path> aars = cp.stream().filter(p -> p.toString().endsWith(".aar")).collect(Collectors.toList());
    // The first android-all jar, if there is one, supplies the framework symbol ids for
    // buildSupplement; without it no supplement is built.
    Path androidAll = cp.stream().filter(p -> p.getFileName().toString().startsWith("android-all"))
        .findFirst().orElse(null);
    Path res = Paths.get("src/main/res"), manifest = Paths.get("src/main/AndroidManifest.xml"),
        assets = Paths.get("src/main/assets"), apk = T.resolve("app.ap_"),
        gen = T.resolve("generated-sources/aapt"), self = Paths.get("tools/AndroidRes.java");

    // Touching any classpath file, anything under the app's res, assets or manifest, this script,
    // pom.xml or the app's R.java changes the stamp and forces a full run.
    String stamp = fingerprint(cp, res, manifest, assets, self, Paths.get("pom.xml"), APP_R);
    Path stampFile = T.resolve("android-res.stamp"), marker = T.resolve("classes/.aar-classes");
    // Skipping needs all three outputs and an equal stamp; the test config is still rewritten
    // because it lives under test-classes, outside the outputs checked here.
    if (Files.exists(apk) && Files.isDirectory(gen) && Files.exists(marker)
        && Files.exists(stampFile) && Files.readString(stampFile).equals(stamp)) {
      writeTestConfig(manifest, apk, assets);
      return; // up to date
    }
    // Earlier outputs are removed so that resources of an aar no longer on the classpath do not
    // linger; classes already unpacked into target/classes are not removed.
    delete(T.resolve("aar"));
    delete(gen);
    delete(T.resolve("app-res"));
    Files.createDirectories(gen);
    Files.createDirectories(T.resolve("classes"));

    // 1. unpack aars
    List<Path> resDirs = new ArrayList<>(), assetDirs = new ArrayList<>();
    List<String> rPackages = new ArrayList<>();
    for (Path aar : aars) {
      // The folder is the aar's file name without .aar, e.g. core-1.9.0.aar unpacks to
      // target/aar/core-1.9.0.
      Path dir = T.resolve("aar").resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
      unpackAar(aar, dir);
      if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
      if (Files.isDirectory(dir.resolve("assets"))) assetDirs.add(dir.resolve("assets"));
      Path rtxt = dir.resolve("R.txt");
      // Only libraries with a non-empty R.txt get an R class; the package comes from their
      // manifest's package attribute and is listed once, in classpath order.
      if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"")
            .matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
        if (m.find() && !rPackages.contains(m.group(1))) rPackages.add(m.group(1));
      }
    }
    // The marker only records that classes were unpacked; the up-to-date check above requires it.
    Files.writeString(marker, "");

    // 2. app resources (copy; public.xml, made from the app's R.java, gets its ids declared and,
    // if needed, swapped)
    Path appRes = T.resolve("app-res");
    // aapt works on a copy, so the rewrites in normalize and the generated public.xml never touch
    // src/main/res.
    copyTree(res, appRes);
    // writePublicXml and preparePublicXml write into values, so it must exist even when the app
    // has no values folder.
    Files.createDirectories(appRes.resolve("values"));
    List<Path> allRes = new ArrayList<>();
    // The order of allRes is the order of the -S options passed to aapt below, with the app's copy
    // first.
    allRes.add(appRes);
    allRes.addAll(resDirs);
    normalize(allRes);

    // 3. aapt, with framework-res.apk plus the framework symbols it lacks
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "-M", manifest.toString(), "-I", FW));
    // buildSupplement returns null when framework-res.apk already has every symbol, and then no
    // second -I is added.
    if (androidAll != null) {
      Path sup = buildSupplement(androidAll);
      if (sup != null) cmd.addAll(List.of("-I", sup.toString()));
    }
    for (Path r : allRes) cmd.addAll(List.of("-S", r.toString()));
    // aapt writes a single R.java in the first library's package; writeLibraryRs derives the other
    // packages' R classes from it.
    if (!rPackages.isEmpty()) cmd.addAll(List.of("--custom-package", rPackages.get(0)));
    // a first pass names every resource that exists; each R.java entry among them is pinned
    Path probe = T.resolve("aapt-probe");
    delete(probe);
    Files.createDirectories(probe);
    // The probe copy is taken before -A and -F are added to cmd, so the probe run only writes an
    // R.java.
    List<String> first = new ArrayList<>(cmd);
    first.addAll(List.of("-J", probe.toString()));
    run(first);
    // readR of the probe's R.java gives every resource aapt sees, and that set filters the app's
    // R.java entries before public.xml is written.
    Map<String, Integer> pins = writePublicXml(appRes, readR(onlyFile(probe)).keySet());
    // Must follow writePublicXml, since it reads that file and sets swapB, which the remap and
    // writeLibraryRs use later.
    preparePublicXml(appRes.resolve("values/public.xml"));
    if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
    for (Path a : assetDirs) cmd.addAll(List.of("-A", a.toString()));
    // aapt writes its apk here with the swapped type ids; app.ap_ is the final copy.
    Path raw = T.resolve("app-aapt.ap_");
    cmd.addAll(List.of("-F", raw.toString(), "-J", gen.toString()));
    run(cmd);

    // 4. swap the type ids back
    if (swapA != swapB) remapApk(raw, apk);
    else Files.copy(raw, apk, StandardCopyOption.REPLACE_EXISTING);

    // 5. library R classes: aapt wrote one full R (ids as in app.ap_) for the first library;
    // every other library gets an R whose nested classes extend it (the JVM resolves
    // getstatic androidx/core/R$attr.x through the superclass), which keeps javac fast.
    if (!rPackages.isEmpty()) writeLibraryRs(gen, rPackages);
    // got is read after writeLibraryRs has swapped the ids back, so it can be compared directly
    // with the pins taken from the app's R.java.
    Map<String, Integer> got = readR(gen.resolve(rPackages.get(0).replace('.', '/')).resolve("R.java"));
    // Every pin must land exactly at its R.java id; an entry missing from got also fails, since
    // equals(null) is false.
    for (Map.Entry<String, Integer> e : pins.entrySet())
      if (!e.getValue().equals(got.get(e.getKey())))
        throw new IllegalStateException(e.getKey() + " got " + got.get(e.getKey()) + ", R.java has " + e.getValue());
    writeTestConfig(manifest, apk, assets);
    // The stamp is written last, so a run that fails at any earlier step is redone on the next
    // build.
    Files.writeString(stampFile, stamp);
  }

  // ---------------------------------------------------------------- steps

  static void unpackAar(Path aar, Path dir) throws IOException {
    // The aar is read as a stream; nested jars are read through a second ZipInputStream laid over
    // the same stream at that entry's bytes.
    try (ZipInputStream z = new ZipInputStream(Files.newInputStream(aar))) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        String n = e.getName();
        if (e.isDirectory()) continue;
        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
          // The inner stream wraps z and is not closed, so reading goes on with the aar's next
          // entry afterwards; a later jar overwrites classes of the same name.
          unpackJar(new ZipInputStream(z), T.resolve("classes"));
        } else if (n.startsWith("res/") || n.startsWith("assets/") || n.equals("R.txt")
            || n.equals("AndroidManifest.xml")) {
          // Only res, assets, R.txt and the manifest are kept; every other entry of the aar is
          // skipped.
          Path out = dir.resolve(n);
          Files.createDirectories(out.getParent());
          Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  static void unpackJar(ZipInputStream z, Path dest) throws IOException {
    for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
      String n = e.getName();
      // module-info.class and META-INF are left out except META-INF/services, so ServiceLoader
      // registration files still reach target/classes; a later jar's file of the same name
      // replaces an earlier one.
      if (e.isDirectory() || n.equals("module-info.class")
          || (n.startsWith("META-INF/") && !n.startsWith("META-INF/services/"))) continue;
      Path out = dest.resolve(n);
      Files.createDirectories(out.getParent());
      Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /** aapt2-era resource syntax that aapt v1 rejects. */
  static void normalize(List<Path> resDirs) throws IOException {
    // Collects every .xml under every res dir, the aars' unpacked res dirs included.
    List<Path> xmls = new ArrayList<>();
    for (Path r : resDirs)
      try (Stream<Path> s = Files.walk(r)) {
        s.filter(p -> p.toString().endsWith(".xml")).forEach(xmls::add);
      }
    // Macros from the values files of all dirs share one map, so a later definition of the same
    // name wins.
    Map<String, String> macros = new HashMap<>();
    Pattern macro = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>([^<]*)</macro>");
    for (Path x : xmls)
      if (isValues(x)) {
        Matcher m = macro.matcher(Files.readString(x));
        while (m.find()) macros.put(m.group(1), m.group(2).trim());
      }
    Pattern macroRef = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    for (Path x : xmls) {
      String s = Files.readString(x), o = s;
      // An @macro/x with no known macro is left as written, because getOrDefault then returns the
      // whole match.
      if (!macros.isEmpty() && s.contains("@macro/")) {
        StringBuilder b = new StringBuilder();
        Matcher m = macroRef.matcher(s);
        while (m.find())
          m.appendReplacement(b, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
        s = m.appendTail(b).toString();
      }
      if (isValues(x)) {
        // The <macro> elements themselves are dropped once their values have been inlined.
        s = macro.matcher(s).replaceAll("");
        // E.g. <id name="foo"/> becomes <item type="id" name="foo"/>; the next line handles the
        // form with an empty body.
        s = s.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        s = s.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
        // <attr format="x" name="android:y"/> inside declare-styleable: aapt v1 says "already defined"
        s = s.replaceAll("<attr\\s+format=\"[^\"]*\"\\s+name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
        // The second form puts name before format, e.g. <attr name="android:textColor"
        // format="color"/> loses its format.
        s = s.replaceAll("(<attr\\s+name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
        // aapt2 allows a fraction in <dimen>; aapt v1 only in an <item format="fraction">
        s = s.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([-0-9.]+%p?)\\s*</dimen>",
            "<item type=\"dimen\" name=\"$1\" format=\"fraction\">$2</item>");
      } else {
        // aapt v1 needs an id created (@+id) before it is referenced (@id) in a file
        s = s.replace("\"@id/", "\"@+id/");
        // android:lStar (API 31) cannot be compiled against framework-res API 29: use core's app:lStar
        if (s.contains("android:lStar=")) {
          // Every android:lStar in the file is renamed; when the file has no xmlns:app, one is
          // declared just before the first xmlns:android.
          s = s.replace("android:lStar=", "app:lStar=");
          if (!s.contains("xmlns:app="))
            s = s.replaceFirst("xmlns:android=", "xmlns:app=\"http://schemas.android.com/apk/res-auto\" xmlns:android=");
        }
      }
      // A file is written only when a rewrite changed it, so other files keep their mtimes.
      if (!s.equals(o)) Files.writeString(x, s);
    }
  }

  static boolean isValues(Path x) {
    // Decided by the parent folder, so qualified folders count too, e.g.
    // res/values-v21/styles.xml.
    return x.getParent().getFileName().toString().startsWith("values");
  }

  /**
   * Also an input of the fingerprint, so editing the app's R.java forces a full run.
   */
  static final Path APP_R = Paths.get("src/main/java/com/solmenix/archiveshot/R.java");

  /** "type/name" -> id of the int fields of an R.java (styleables left out). */
  static Map<String, Integer> readR(Path r) throws IOException {
    // Keys keep file order, and class headers and int fields are matched in one pass, so each
    // field is filed under the last class seen: "static final int app_name=0x7f120001;" after
    // "class string" gives string/app_name. Values are parsed as long and then narrowed, so a
    // value above 0x7fffffff still loads.
    Map<String, Integer> out = new LinkedHashMap<>();
    String type = null;
    Matcher m = Pattern.compile("static (?:final )?class (\\w+)|static (?:final )?int (\\w+) ?= ?0x([0-9a-fA-F]+);")
        .matcher(Files.readString(r));
    while (m.find()) {
      if (m.group(1) != null) type = m.group(1);
      else if (!"styleable".equals(type)) out.put(type + "/" + m.group(2), (int) Long.parseLong(m.group(3), 16));
    }
    return out;
  }

  static Path onlyFile(Path dir) throws IOException {
    try (Stream<Path> s = Files.walk(dir)) {
      // Throws NoSuchElementException when the directory holds no file; here the probe directory
      // holds only aapt's R.java output.
      return s.filter(Files::isRegularFile).findFirst().orElseThrow();
    }
  }

  /**
   * public.xml for the app's res: every entry of the app's R.java whose resource exists (ids
   * always, as they are declared), at R.java's id, and material's textInputStyle, whose raw id
   * the code passes. Returns the pins, "type/name" as in R.java -> id.
   */
  static Map<String, Integer> writePublicXml(Path appRes, Set<String> existing) throws IOException {
    Map<String, String> styles = new HashMap<>(); // R name (underscores) -> resource name (dots)
    try (Stream<Path> s = Files.walk(appRes)) {
      // Style names are gathered from all values files of the app copy, so R's Theme_App maps back
      // to Theme.App.
      for (Path x : s.filter(p -> p.toString().endsWith(".xml") && isValues(p)).collect(Collectors.toList())) {
        Matcher m = Pattern.compile("<style\\s+name=\"([^\"]+)\"").matcher(Files.readString(x));
        while (m.find()) styles.put(m.group(1).replace('.', '_'), m.group(1));
      }
    }
    Map<String, Integer> pins = new LinkedHashMap<>();
    StringBuilder b = new StringBuilder("<resources>\n");
    Map<String, Integer> all = readR(APP_R);
    // It is added because it is not in the app's R.java, and it is pinned only if the probe run
    // saw it.
    all.put("attr/textInputStyle", 0x7f040468);
    for (Map.Entry<String, Integer> e : all.entrySet()) {
      String key = e.getKey(), type = key.substring(0, key.indexOf('/')), name = key.substring(type.length() + 1);
      // Ids are pinned even when the probe lacks them, because preparePublicXml declares every
      // pinned id in zz_public_ids.xml.
      if (!type.equals("id") && !existing.contains(key)) continue;
      pins.put(key, e.getValue());
      // %08x always gives eight hex digits, e.g. 0x7f040468.
      b.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type,
          type.equals("style") ? styles.getOrDefault(name, name) : name, e.getValue()));
    }
    Files.writeString(appRes.resolve("values/public.xml"), b.append("</resources>\n"));
    return pins;
  }

  /** Declares the ids named in public.xml and swaps attr's type id to 0x01 for aapt. */
  static void preparePublicXml(Path pub) throws IOException {
    // With no public.xml nothing is declared and swapB keeps its value.
    if (!Files.exists(pub)) return;
    String s = Files.readString(pub);
    // Only the first attr entry decides: the type byte after 0x7f becomes swapB, e.g. 0x7f040468
    // gives 4, so attr and type 1 trade ids.
    Matcher m = Pattern.compile("<public\\s+type=\"attr\"[^>]*id=\"0x7f([0-9a-fA-F]{2})").matcher(s);
    if (m.find()) swapB = Integer.parseInt(m.group(1), 16);
    if (swapA != swapB) {
      StringBuilder b = new StringBuilder();
      // Every 0x7fTTEEEE id has its type byte TT passed through mapType; with swapB 4, 0x7f040468
      // becomes 0x7f010468, and an id of type 1 becomes type 4.
      Matcher id = Pattern.compile("id=\"0x7f([0-9a-fA-F]{2})([0-9a-fA-F]{4})\"").matcher(s);
      while (id.find())
        id.appendReplacement(b, String.format("id=\"0x7f%02x%s\"",
            mapType(Integer.parseInt(id.group(1), 16)), id.group(2)));
      s = id.appendTail(b).toString();
      Files.writeString(pub, s);
    }
    // Each <public type="id"> gets a matching <item type="id"> in a sibling values file, so aapt
    // finds those ids defined; the regex needs type written before name.
    StringBuilder ids = new StringBuilder("<resources>\n");
    Matcher idm = Pattern.compile("<public\\s+type=\"id\"\\s+name=\"([^\"]+)\"").matcher(s);
    while (idm.find()) ids.append("  <item type=\"id\" name=\"").append(idm.group(1)).append("\"/>\n");
    Files.writeString(pub.resolveSibling("zz_public_ids.xml"), ids.append("</resources>\n"));
  }

  /**
   * An "android" package (id 0x01) with the public framework symbols that are newer than
   * framework-res.apk, at their real ids (read from android-all's android.R classes), for aapt -I.
   */
  static Path buildSupplement(Path androidAll) throws Exception {
    Set<String> have = frameworkNames(readZipEntry(Paths.get(FW), "resources.arsc"));
    StringBuilder v = new StringBuilder("<resources>\n");
    int n = 0;
    // A null parent keeps this tool's own classpath out of the loader, so android.R comes only
    // from android-all.
    try (java.net.URLClassLoader cl = new java.net.URLClassLoader(
        new java.net.URL[] {androidAll.toUri().toURL()}, null)) {
      for (String type : List.of("attr", "color", "dimen", "string", "integer", "bool", "style")) {
        // The class is loaded without being initialised; its static int fields are then read by
        // reflection.
        Class<?> c = Class.forName("android.R$" + type, false, cl);
        Map<Integer, Integer> typeIds = new HashMap<>(); // API 35 also has "flagged" type ids (0xb7..)
        for (java.lang.reflect.Field f : c.getFields())
          if (f.getType() == int.class) typeIds.merge(f.getInt(null) >>> 16, 1, Integer::sum);
        // The most common prefix is taken as the type's real id; fields under any other prefix are
        // skipped below.
        int main = Collections.max(typeIds.entrySet(), Map.Entry.comparingByValue()).getKey();
        for (java.lang.reflect.Field f : c.getFields()) {
          if (f.getType() != int.class) continue;
          int id = f.getInt(null);
          // Style fields use underscores where resource names use dots, e.g. Theme_Material
          // becomes Theme.Material.
          String name = type.equals("style") ? f.getName().replace('_', '.') : f.getName();
          // A symbol is skipped when its prefix differs from main or when framework-res.apk
          // already has that name.
          if ((id >>> 16) != main || have.contains(type + "/" + name)) continue;
          switch (type) {
            // Each symbol gets a placeholder value; the <public> line appended below is what fixes
            // its id to the one read from android-all.
            case "attr": v.append("<attr name=\"").append(name)
                .append("\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>"); break;
            case "color": v.append("<color name=\"").append(name).append("\">#00000000</color>"); break;
            case "dimen": v.append("<dimen name=\"").append(name).append("\">0dp</dimen>"); break;
            case "string": v.append("<string name=\"").append(name).append("\">x</string>"); break;
            case "integer": v.append("<integer name=\"").append(name).append("\">0</integer>"); break;
            case "bool": v.append("<bool name=\"").append(name).append("\">false</bool>"); break;
            default: v.append("<style name=\"").append(name).append("\" parent=\"\"/>");
          }
          v.append(String.format("<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id));
          n++;
        }
      }
    }
    // Null tells main that framework-res.apk already has every symbol, so no extra -I is added.
    if (n == 0) return null;
    Path dir = T.resolve("android-sup");
    delete(dir);
    Files.createDirectories(dir.resolve("res/values"));
    Files.writeString(dir.resolve("res/values/sup.xml"), v.append("</resources>\n"));
    Files.writeString(dir.resolve("AndroidManifest.xml"),
        "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
    Path out = T.resolve("android-sup.apk");
    // -x makes aapt give the package the framework id 0x01 instead of 0x7f, which matches the ids
    // in the <public> lines.
    run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
        "-S", dir.resolve("res").toString(), "-F", out.toString()));
    return out;
  }

  static void writeLibraryRs(Path gen, List<String> pkgs) throws IOException {
    String base = pkgs.get(0);
    Path full = gen.resolve(base.replace('.', '/')).resolve("R.java");
    String r = Files.readString(full);
    // Block comments and blank lines are stripped, which shrinks the one full R.java.
    r = r.replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("\n\\s*\n", "\n");
    // Nested classes lose final so that the other packages' R classes can extend them.
    r = r.replace("public static final class ", "public static class ");
    // aapt wrote the swapped ids, so the full R.java gets the real ones back here; the derived R
    // classes only inherit their fields and need no remap.
    if (swapA != swapB) r = remapJava(r);
    Files.writeString(full, r);
    List<String> types = new ArrayList<>();
    Matcher m = Pattern.compile("public static class (\\w+)").matcher(r);
    while (m.find()) types.add(m.group(1));
    // With a single library the sublist is empty, and only the full R is written.
    for (String pkg : pkgs.subList(1, pkgs.size())) {
      StringBuilder s = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
      for (String t : types)
        s.append("  public static final class ").append(t).append(" extends ").append(base)
            .append(".R.").append(t).append(" {}\n");
      Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
      Files.createDirectories(f.getParent());
      Files.writeString(f, s.append("}\n"));
    }
  }

  static void writeTestConfig(Path manifest, Path apk, Path assets) throws IOException {
    // Written under test-classes at this resource path, where the Robolectric config is read from.
    Path f = T.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(f.getParent());
    Properties p = new Properties();
    // The manifest and assets are stored as absolute paths; apk already is one, because T is
    // absolute.
    p.setProperty("android_merged_manifest", manifest.toAbsolutePath().toString());
    p.setProperty("android_resource_apk", apk.toString());
    p.setProperty("android_merged_assets", assets.toAbsolutePath().toString());
    Matcher pkg = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
    // The custom package is set only when the manifest has a package attribute.
    if (pkg.find()) p.setProperty("android_custom_package", pkg.group(1));
    try (Writer w = Files.newBufferedWriter(f)) {
      p.store(w, "written by tools/AndroidRes.java");
    }
  }

  // ------------------------------------------------------- type id swap

  static int mapType(int t) {
    // Applying it twice gives back the input: with swapA 1 and swapB 4, 1 maps to 4, 4 to 1 and 2
    // to 2.
    return t == swapA ? swapB : t == swapB ? swapA : t;
  }

  static int mapId(int id) {
    // Only app ids with package byte 0x7f change; framework ids such as 0x0101xxxx pass through
    // unchanged.
    if ((id >>> 24) != 0x7f) return id;
    // Keeps the package and entry bits and replaces the type byte: with swapB 4, 0x7f010468
    // becomes 0x7f040468.
    return (id & 0xff00ffff) | (mapType((id >> 16) & 0xff) << 16);
  }

  static String remapJava(String s) {
    // Rewrites every 0x7f followed by six hex digits in the text, so all R.java constants are
    // covered; mapId leaves the other types as they are.
    Matcher m = Pattern.compile("0x7f([0-9a-fA-F]{6})").matcher(s);
    StringBuilder b = new StringBuilder();
    while (m.find())
      m.appendReplacement(b, String.format("0x%08x", mapId(0x7f000000 | Integer.parseInt(m.group(1), 16))));
    return m.appendTail(b).toString();
  }

  static void remapApk(Path in, Path out) throws IOException {
    try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(in));
        ZipOutputStream zout = new ZipOutputStream(Files.newOutputStream(out))) {
      for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
        // Each entry is read whole, and resources.arsc and binary XML are patched in this array
        // before it is written out.
        byte[] data = zin.readAllBytes();
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Binary XML is recognised by its header, chunk type 0x0003 with header size 8; every
        // other entry is copied unchanged.
        if (e.getName().equals("resources.arsc")) remapTable(b);
        else if (data.length > 8 && b.getShort(0) == 0x0003 && b.getShort(2) == 8) remapXml(b);
        ZipEntry o = new ZipEntry(e.getName());
        o.setMethod(e.getMethod());
        // A STORED entry needs its size and CRC set before putNextEntry; for a DEFLATED entry
        // ZipOutputStream computes them itself.
        if (e.getMethod() == ZipEntry.STORED) {
          CRC32 crc = new CRC32();
          crc.update(data);
          o.setSize(data.length);
          o.setCompressedSize(data.length);
          o.setCrc(crc.getValue());
        }
        zout.putNextEntry(o);
        zout.write(data);
        zout.closeEntry();
      }
    }
  }

  static void remapValue(ByteBuffer b, int at) { // Res_value at 'at'
    int type = b.get(at + 3) & 0xff;
    // Data types 1, 2, 7 and 8 hold resource ids (reference, attribute and their dynamic forms);
    // every other type is literal data and stays untouched.
    if (type == 1 || type == 2 || type == 7 || type == 8) b.putInt(at + 4, mapId(b.getInt(at + 4)));
  }

  static void remapTable(ByteBuffer b) {
    // Chunks are walked from the end of the table header (header size at offset 2) up to the total
    // size at offset 4, each step advancing by the chunk's own size; 0x0200 is a package chunk.
    int end = b.getInt(4);
    for (int c = b.getShort(2); c < end; c += b.getInt(c + 4))
      if (b.getShort(c) == 0x0200) remapPackage(b, c);
  }

  static void remapPackage(ByteBuffer b, int p) {
    // Only the 0x7f package is changed; its id sits at offset 8 of the package header.
    if (b.getInt(p + 8) != 0x7f) return;
    // type names are indexed by type id - 1: swap the two offsets in the type string pool
    int pool = p + b.getInt(p + 268);
    // In the string pool header the count is at 8, and the offsets array starts right after the
    // header.
    int count = b.getInt(pool + 8), offs = pool + b.getShort(pool + 2);
    // The sorted flag is cleared because the two offsets swapped below change the pool's order.
    b.putInt(pool + 16, b.getInt(pool + 16) & ~1); // not sorted
    int hi = Math.max(swapA, swapB);
    // Both swapped ids must name an entry in the pool; e.g. swapB 4 needs at least four type
    // names.
    if (hi > count) throw new IllegalStateException("type string pool has " + count + " types");
    // Swapping the two offsets swaps the two type names, so the names follow the ids changed
    // below.
    int x = b.getInt(offs + 4 * (swapA - 1));
    b.putInt(offs + 4 * (swapA - 1), b.getInt(offs + 4 * (swapB - 1)));
    b.putInt(offs + 4 * (swapB - 1), x);
    int end = p + b.getInt(p + 4);
    for (int c = p + b.getShort(p + 2); c < end; c += b.getInt(c + 4)) {
      int type = b.getShort(c) & 0xffff;
      if (type == 0x0202) { // typeSpec
        // The type id byte of a typeSpec is at offset 8, the same place as in the type chunk
        // below.
        b.put(c + 8, (byte) mapType(b.get(c + 8) & 0xff));
      } else if (type == 0x0201) { // type
        b.put(c + 8, (byte) mapType(b.get(c + 8) & 0xff));
        // Only the dense layout with 32-bit offsets is handled; a set sparse bit (0x01) or
        // offset16 bit (0x02) in the flags byte at 9 stops the build.
        if ((b.get(c + 9) & 0x03) != 0) throw new IllegalStateException("sparse/offset16 type chunk");
        // entryCount is at 12 and entriesStart at 16, and the offsets array follows the header.
        int n = b.getInt(c + 12), entries = c + b.getInt(c + 16), offsets = c + b.getShort(c + 2);
        for (int i = 0; i < n; i++) {
          int o = b.getInt(offsets + 4 * i);
          // -1 marks an entry that is absent in this configuration.
          if (o == -1) continue;
          int e = entries + o, size = b.getShort(e) & 0xffff, flags = b.getShort(e + 2) & 0xffff;
          if ((flags & 1) != 0) { // map entry: parent, count, then name + Res_value pairs
            // The parent ref is at 8 and the count at 12; each map item is a 4-byte name ref
            // followed by an 8-byte Res_value, 12 bytes in all.
            b.putInt(e + 8, mapId(b.getInt(e + 8)));
            int m = b.getInt(e + 12);
            for (int k = 0, at = e + size; k < m; k++, at += 12) {
              b.putInt(at, mapId(b.getInt(at)));
              remapValue(b, at + 4);
            }
          } else {
            // A plain entry's Res_value follows its header, whose size is in the entry's first two
            // bytes.
            remapValue(b, e + size);
          }
        }
      }
    }
  }

  static void remapXml(ByteBuffer b) {
    int end = b.getInt(4);
    for (int c = b.getShort(2); c < end; c += b.getInt(c + 4)) {
      int type = b.getShort(c) & 0xffff, hs = b.getShort(c + 2) & 0xffff;
      if (type == 0x0180) { // resource map
        // The resource map is an array of 32-bit attribute ids running from the chunk header to
        // the chunk's end.
        for (int at = c + hs; at < c + b.getInt(c + 4); at += 4) b.putInt(at, mapId(b.getInt(at)));
      } else if (type == 0x0102) { // start element
        // In the attribute extension, attributeStart is at 8, attributeSize at 10 and
        // attributeCount at 12.
        int ext = c + hs, start = b.getShort(ext + 8) & 0xffff, size = b.getShort(ext + 10) & 0xffff;
        int n = b.getShort(ext + 12) & 0xffff;
        // Each attribute's typed value sits 12 bytes in, after the namespace, name and raw value
        // refs.
        for (int i = 0; i < n; i++) remapValue(b, ext + start + i * size + 12);
      } else if (type == 0x0104) { // cdata
        // A CDATA extension holds a 4-byte string ref, followed by the typed value.
        remapValue(b, c + hs + 4);
      }
    }
  }

  /** "type/name" of every resource of package 0x01 in a resources.arsc. */
  static Set<String> frameworkNames(byte[] arsc) {
    ByteBuffer b = ByteBuffer.wrap(arsc).order(ByteOrder.LITTLE_ENDIAN);
    Set<String> names = new HashSet<>();
    for (int c = b.getShort(2); c < b.getInt(4); c += b.getInt(c + 4)) {
      if (b.getShort(c) != 0x0200) continue;
      // Type names and key names come from the package's two string pools, whose offsets are at
      // 268 and 276 of its header.
      List<String> types = strings(b, c + b.getInt(c + 268)), keys = strings(b, c + b.getInt(c + 276));
      int end = c + b.getInt(c + 4);
      for (int k = c + b.getShort(c + 2); k < end; k += b.getInt(k + 4)) {
        if (b.getShort(k) != 0x0201) continue;
        // Type ids start at 1, so type id 1 names pool entry 0.
        String type = types.get((b.get(k + 8) & 0xff) - 1);
        int n = b.getInt(k + 12), entries = k + b.getInt(k + 16), offsets = k + b.getShort(k + 2);
        for (int i = 0; i < n; i++) {
          int o = b.getInt(offsets + 4 * i);
          // The key index is at offset 4 of the entry, after its size and flags.
          if (o != -1) names.add(type + "/" + keys.get(b.getInt(entries + o + 4)));
        }
      }
    }
    return names;
  }

  static List<String> strings(ByteBuffer b, int pool) {
    // In the pool header the count is at 8, the flags at 16 (0x100 means UTF-8) and the string
    // data offset at 20.
    int count = b.getInt(pool + 8), flags = b.getInt(pool + 16);
    int data = pool + b.getInt(pool + 20), offs = pool + b.getShort(pool + 2);
    List<String> out = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      int at = data + b.getInt(offs + 4 * i);
      if ((flags & 0x100) != 0) { // UTF-8: utf16 length, utf8 length, bytes
        // The UTF-16 length prefix is skipped: two bytes when its high bit is set, else one.
        at += (b.get(at) & 0x80) != 0 ? 2 : 1;
        int len = b.get(at) & 0xff;
        // A UTF-8 length with its high bit set spans two bytes, e.g. 0x81 0x05 gives (1 << 8) | 5
        // = 261.
        if ((len & 0x80) != 0) len = ((len & 0x7f) << 8) | (b.get(++at) & 0xff);
        at++;
        byte[] s = new byte[len];
        b.get(at, s);
        out.add(new String(s, StandardCharsets.UTF_8));
      } else {
        int len = b.getShort(at) & 0xffff;
        // A UTF-16 length with its top bit set spans two 16-bit units, and the data starts after
        // both.
        if ((len & 0x8000) != 0) { len = ((len & 0x7fff) << 16) | (b.getShort(at + 2) & 0xffff); at += 2; }
        at += 2;
        char[] s = new char[len];
        for (int k = 0; k < len; k++) s[k] = b.getChar(at + 2 * k);
        out.add(new String(s));
      }
    }
    return out;
  }

  // ---------------------------------------------------------------- util

  static byte[] readZipEntry(Path zip, String name) throws IOException {
    try (ZipFile z = new ZipFile(zip.toFile())) {
      return z.getInputStream(z.getEntry(name)).readAllBytes();
    }
  }

  static void run(List<String> cmd) throws Exception {
    // stderr is merged into stdout so that a single read drains the process and no second pipe can
    // fill up and block it.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // aapt warns about the two "android" packages having different entry counts: expected
    String shown = out.lines()
        .filter(l -> !l.contains("entry count inconsistent") && !l.contains("is beyond type entryCount"))
        .collect(Collectors.joining("\n"));
    // The filtered output is printed only on failure, or when -Dverbose=true is set.
    if (p.waitFor() != 0) {
      System.err.println(shown);
      throw new IllegalStateException("failed (" + p.exitValue() + "): " + String.join(" ", cmd));
    }
    if (Boolean.getBoolean("verbose") && !shown.isBlank()) System.out.println(shown);
  }

  static String fingerprint(List<Path> cp, Path... inputs) throws IOException {
    StringBuilder s = new StringBuilder();
    // A classpath entry adds only its path and mtime, and directories on the classpath are not
    // walked.
    for (Path p : cp) if (Files.isRegularFile(p)) s.append(p).append(Files.getLastModifiedTime(p)).append('\n');
    for (Path in : inputs)
      if (Files.exists(in))
        try (Stream<Path> w = Files.walk(in)) {
          // Sorting makes the text, and with it the hash, independent of the order in which
          // directories are listed.
          for (Path p : w.sorted().collect(Collectors.toList()))
            s.append(p).append(Files.getLastModifiedTime(p)).append('\n');
        }
    try {
      byte[] h = java.security.MessageDigest.getInstance("SHA-256")
          .digest(s.toString().getBytes(StandardCharsets.UTF_8));
      // java.util.HexFormat needs JDK 17 or later.
      return java.util.HexFormat.of().formatHex(h);
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  static void copyTree(Path from, Path to) throws IOException {
    try (Stream<Path> s = Files.walk(from)) {
      for (Path p : s.collect(Collectors.toList())) {
        // The walk lists a directory before its contents, so each directory is created before any
        // file is copied into it.
        Path q = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(q);
        else Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void delete(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      // Reverse order puts children before their parents, so each directory is already empty when
      // it is deleted.
      for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
    }
  }
}
