// AarTool: the Android bits that Maven lacks, as one JDK-only source file.
// Run with the JDK's source launcher (Java 11+), no compile step:
//
//   java tools/AarTool.java classes   <aar-list-file> <classes-dir>
//       Unpacks classes.jar (and libs/*.jar) of every AAR named in <aar-list-file>
//       into <classes-dir>, so that a plain jar-packaged module exposes them.
//
//   java tools/AarTool.java resources --aars <aar-list-file> --manifest <AndroidManifest.xml>
//       --res <app res dir> [--res <dir> ...] [--assets <dir>] --package <R package of the app>
//       --gen <dir for R.java> --apk <resource apk out> --work <scratch dir>
//       --test-config <dir that gets com/android/tools/test_config.properties>
//       [--aapt <aapt binary>] [--framework <framework-res.apk>] [--r-packages used|all]
//       [--merge-manifests true|false] [--extra-package <R package of the app's own code> ...]
//       Extracts res/ and assets/ of every AAR, orders libraries so that a library comes before the
//       libraries it depends on (read from the .pom beside each .aar), runs aapt v1 once over the app's
//       res and all libraries' res (app first = highest priority, --auto-add-overlay, --extra-packages
//       with every library package so each gets its own R class), and writes the properties that
//       Robolectric reads to find the binary resources. With --merge-manifests true (the default) the
//       libraries' manifest entries (components, permissions, meta-data) are merged into a copy of the
//       app manifest first (a simple merger, see mergeManifests), which aapt and Robolectric then use.
//       Library res/ written for aapt2 is adapted for aapt v1 on extraction (see aapt1Compatible,
//       inlineMacros): <id> tags, <macro>, fraction dimens, android: attrs redefined in styleables,
//       forward @id references.
//
// <aar-list-file> is what `maven-dependency-plugin:build-classpath` writes with includeTypes=aar:
// absolute paths of the .aar files in the local repository, joined by the path separator.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

public class AarTool {

  public static void main(String[] args) throws Exception {
    if (args.length == 0) usage();
    switch (args[0]) {
      case "classes": classes(Paths.get(args[1]), Paths.get(args[2])); break;
      case "resources": resources(Arrays.copyOfRange(args, 1, args.length)); break;
      default: usage();
    }
  }

  static void usage() {
    System.err.println("usage: AarTool classes <aar-list> <classes-dir> | resources --aars <aar-list> ...");
    System.exit(2);
  }

  // ---------------------------------------------------------------- classes
  static void classes(Path listFile, Path outDir) throws IOException {
    List<Path> aars = readAarList(listFile);
    Path stamp = outDir.toAbsolutePath().getParent().resolve("aar-classes.stamp");
    String want = aars.stream().map(AarTool::describe).collect(Collectors.joining("\n"));
    if (Files.exists(stamp) && Files.readString(stamp).equals(want)) {
      log("classes of " + aars.size() + " AARs already unpacked in " + outDir);
      return;
    }
    Files.createDirectories(outDir);
    // files written by the previous unpack (another AAR set) are removed first
    Path written = outDir.toAbsolutePath().getParent().resolve("aar-classes.files");
    if (Files.exists(written)) for (String f : Files.readAllLines(written)) Files.deleteIfExists(outDir.resolve(f));
    List<String> names = new ArrayList<>();
    for (Path aar : aars) {
      try (ZipFile zip = new ZipFile(aar.toFile())) {
        for (ZipEntry e : Collections.list(zip.entries())) {
          String n = e.getName();
          if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
            try (InputStream in = zip.getInputStream(e)) { unjar(in, outDir, names); }
          }
        }
      }
    }
    int files = names.size();
    Files.write(written, names);
    Files.writeString(stamp, want);
    log("unpacked " + files + " files from " + aars.size() + " AARs into " + outDir);
  }

  static void unjar(InputStream in, Path outDir, List<String> names) throws IOException {
    ZipInputStream jar = new ZipInputStream(in);
    for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
      String name = e.getName();
      if (e.isDirectory() || name.equals("META-INF/MANIFEST.MF") || name.endsWith("module-info.class")
          || name.matches("META-INF/[^/]*\\.(SF|RSA|DSA|EC)")) continue;
      Path target = outDir.resolve(name).normalize();
      if (!target.startsWith(outDir)) continue; // zip-slip guard
      Files.createDirectories(target.getParent());
      Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
      names.add(name);
    }
  }

  // -------------------------------------------------------------- resources
  static final class Lib {
    final Path aar; String group, artifact, version, pkg; final Set<String> deps = new LinkedHashSet<>();
    Path res, assets; int index; boolean usesOwnR;
    Lib(Path aar) { this.aar = aar; }
    String ga() { return group + ":" + artifact; }
  }

  static void resources(String[] a) throws Exception {
    Map<String, List<String>> o = new HashMap<>();
    for (int i = 0; i < a.length; i += 2) {
      if (!a[i].startsWith("--") || i + 1 >= a.length) usage();
      o.computeIfAbsent(a[i].substring(2), k -> new ArrayList<>()).add(a[i + 1]);
    }
    Path aarList = Paths.get(one(o, "aars", null));
    Path manifest = Paths.get(one(o, "manifest", null)).toAbsolutePath();
    List<Path> appRes = o.getOrDefault("res", List.of()).stream().map(Paths::get)
        .filter(Files::isDirectory).collect(Collectors.toList());
    List<Path> appAssets = o.getOrDefault("assets", List.of()).stream().map(Paths::get)
        .filter(Files::isDirectory).collect(Collectors.toList());
    String pkg = one(o, "package", null);
    Path gen = Paths.get(one(o, "gen", null)).toAbsolutePath();
    Path apk = Paths.get(one(o, "apk", null)).toAbsolutePath();
    Path work = Paths.get(one(o, "work", null)).toAbsolutePath();
    Path testConfig = Paths.get(one(o, "test-config", null)).toAbsolutePath();
    String aapt = one(o, "aapt", "aapt");
    String framework = one(o, "framework", "/usr/share/android-framework-res/framework-res.apk");
    if (!Files.isRegularFile(Paths.get(framework))) fail("framework-res.apk not found: " + framework);

    // 1. read and order the libraries
    List<Lib> libs = new ArrayList<>();
    for (Path p : readAarList(aarList)) libs.add(readLib(p, libs.size()));
    libs = dependentsFirst(libs);

    // 2. extract res/ and assets/ (skipped when this AAR set was already extracted)
    Path libDir = work.resolve("libs");
    Path stamp = work.resolve(".extracted.stamp");
    String want = EXTRACT_VERSION + "\n" + libs.stream().map(l -> describe(l.aar)).collect(Collectors.joining("\n"));
    boolean fresh = Files.exists(stamp) && Files.readString(stamp).equals(want);
    if (!fresh) { deleteTree(libDir); Files.createDirectories(libDir); }
    for (Lib l : libs) {
      Path dir = libDir.resolve(l.group + "_" + l.artifact);
      if (!fresh) extract(l.aar, dir);
      if (Files.isDirectory(dir.resolve("res")) && hasFiles(dir.resolve("res"))) l.res = dir.resolve("res");
      if (Files.isDirectory(dir.resolve("assets")) && hasFiles(dir.resolve("assets"))) l.assets = dir.resolve("assets");
    }
    if (!fresh) Files.writeString(stamp, want);

    // 2b. merged manifest: the app's plus the libraries' components, permissions and meta-data
    Path merged = manifest;
    if (!"false".equals(one(o, "merge-manifests", "true"))) {
      merged = work.resolve("AndroidManifest.xml");
      String text = mergeManifests(manifest, libs, libDir);
      if (!Files.exists(merged) || !Files.readString(merged).equals(text)) Files.writeString(merged, text);
    }

    // 3. aapt, unless everything it would write is newer than everything it reads
    List<Path> inputs = new ArrayList<>(List.of(manifest, merged, aarList, stamp));
    inputs.addAll(appRes); inputs.addAll(appAssets);
    Path rJava = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
    if (Files.exists(apk) && Files.exists(rJava) && newest(inputs) < Math.min(mtime(apk), mtime(rJava))) {
      log("resources up to date: " + apk);
    } else {
      // An R class for each library that has resources or whose classes use its own R class
      // (--r-packages all: for every library package).
      boolean allR = "all".equals(one(o, "r-packages", "used"));
      List<String> extra = libs.stream().filter(l -> allR || l.res != null || l.usesOwnR).map(l -> l.pkg)
          .filter(p -> p != null && !p.equals(pkg)).distinct().collect(Collectors.toList());
      // further R packages of the app itself (--extra-package, repeatable): same resources, own R class
      for (String p : o.getOrDefault("extra-package", List.of())) if (!extra.contains(p)) extra.add(p);
      List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
          "--no-version-vectors", "-M", merged.toString(), "-I", framework));
      for (Path r : appRes) { cmd.add("-S"); cmd.add(r.toAbsolutePath().toString()); }
      for (Lib l : libs) if (l.res != null) { cmd.add("-S"); cmd.add(l.res.toString()); }
      for (Path r : appAssets) { cmd.add("-A"); cmd.add(r.toAbsolutePath().toString()); }
      for (Lib l : libs) if (l.assets != null) { cmd.add("-A"); cmd.add(l.assets.toString()); }
      cmd.addAll(List.of("--custom-package", pkg));
      if (!extra.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extra)); }
      cmd.addAll(List.of("-J", gen.toString(), "-F", apk.toString()));
      deleteTree(gen);
      Files.createDirectories(gen); Files.createDirectories(apk.getParent());
      Files.writeString(work.resolve("aapt-command.txt"), String.join("\n", cmd) + "\n");
      log("aapt over app res + " + libs.stream().filter(l -> l.res != null).count() + " library res dirs, "
          + (extra.size() + 1) + " R classes");
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      int rc = p.waitFor();
      if (!out.isBlank()) System.out.print(out);
      if (rc != 0) fail("aapt failed with exit code " + rc + " (command in " + work.resolve("aapt-command.txt") + ")");
    }

    // 4. what Robolectric reads (binary resources mode)
    Path props = testConfig.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(props.getParent());
    String text = "# written by tools/AarTool.java\n"
        + "android_merged_manifest=" + esc(merged) + "\n"
        + "android_resource_apk=" + esc(apk) + "\n"
        + "android_custom_package=" + pkg + "\n";
    if (!Files.exists(props) || !Files.readString(props).equals(text)) Files.writeString(props, text);

    // a readable list of the libraries, in aapt priority order
    Files.writeString(work.resolve("libraries.txt"), libs.stream()
        .map(l -> l.ga() + ":" + l.version + "\t" + l.pkg + "\t" + (l.res != null ? "res" : "-")
            + (l.assets != null ? "+assets" : "") + (l.usesOwnR ? "\tuses-own-R" : ""))
        .collect(Collectors.joining("\n")) + "\n");
  }

  static Lib readLib(Path aar, int index) throws Exception {
    Lib l = new Lib(aar);
    l.index = index;
    // local repository layout: .../<group path>/<artifact>/<version>/<artifact>-<version>[-classifier].aar
    l.version = aar.getParent().getFileName().toString();
    l.artifact = aar.getParent().getParent().getFileName().toString();
    l.group = "?";
    try (ZipFile zip = new ZipFile(aar.toFile())) {
      ZipEntry m = zip.getEntry("AndroidManifest.xml");
      if (m != null) try (InputStream in = zip.getInputStream(m)) {
        l.pkg = parse(in).getDocumentElement().getAttribute("package");
        if (l.pkg.isEmpty()) l.pkg = null;
      }
      ZipEntry c = zip.getEntry("classes.jar");
      if (l.pkg != null && c != null) try (InputStream in = zip.getInputStream(c)) {
        l.usesOwnR = referencesClassPrefix(in, (l.pkg.replace('.', '/') + "/R$").getBytes(StandardCharsets.UTF_8));
      }
    }
    Path pom = aar.resolveSibling(l.artifact + "-" + l.version + ".pom");
    if (Files.exists(pom)) {
      Element root;
      try (InputStream in = Files.newInputStream(pom)) { root = parse(in).getDocumentElement(); }
      String g = childText(root, "groupId");
      if (g == null) { Element parent = child(root, "parent"); if (parent != null) g = childText(parent, "groupId"); }
      if (g != null) l.group = g;
      Element deps = child(root, "dependencies");
      if (deps != null) for (Element d : children(deps, "dependency")) {
        String scope = childText(d, "scope");
        if ("test".equals(scope) || "provided".equals(scope)) continue;
        String dg = childText(d, "groupId");
        if (dg == null) continue;
        dg = dg.replace("${project.groupId}", l.group).replace("${pom.groupId}", l.group);
        l.deps.add(dg + ":" + childText(d, "artifactId"));
      }
    } else {
      log("warning: no POM beside " + aar + "; its position among the libraries is a guess");
    }
    return l;
  }

  /** Stable topological order: every library before the libraries it depends on. */
  static List<Lib> dependentsFirst(List<Lib> libs) {
    Map<String, Lib> byGa = new HashMap<>();
    for (Lib l : libs) byGa.put(l.ga(), l);
    Map<Lib, Integer> inDegree = new HashMap<>();
    for (Lib l : libs) inDegree.putIfAbsent(l, 0);
    for (Lib l : libs) for (String d : l.deps) { Lib t = byGa.get(d); if (t != null && t != l) inDegree.merge(t, 1, Integer::sum); }
    PriorityQueue<Lib> ready = new PriorityQueue<>(Comparator.comparingInt(x -> x.index));
    for (Lib l : libs) if (inDegree.get(l) == 0) ready.add(l);
    List<Lib> out = new ArrayList<>();
    while (!ready.isEmpty()) {
      Lib l = ready.poll(); out.add(l);
      for (String d : l.deps) { Lib t = byGa.get(d); if (t != null && t != l && inDegree.merge(t, -1, Integer::sum) == 0) ready.add(t); }
    }
    for (Lib l : libs) if (!out.contains(l)) out.add(l); // a cycle: keep Maven's order for the rest
    return out;
  }

  /** Bump when extract() changes what it writes, so that old extractions are redone. */
  static final String EXTRACT_VERSION = "extract-v3";

  static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
  static final String TOOLS_NS = "http://schemas.android.com/tools";

  /**
   * A small manifest merger (not AGP's): copies each library's uses-permission / permission /
   * uses-feature elements and the children of its application element (activity, service,
   * receiver, provider, meta-data, ...) into the app manifest unless an element of the same kind and
   * android:name is already there (then only its missing children, e.g. meta-data, are added); the
   * app wins, tools:node="remove" in the app drops the element.
   * Relative class names are qualified with the library package, ${applicationId} is replaced.
   */
  static String mergeManifests(Path appManifest, List<Lib> libs, Path libDir) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    Document app;
    try (InputStream in = Files.newInputStream(appManifest)) { app = f.newDocumentBuilder().parse(in); }
    Element root = app.getDocumentElement();
    String appPkg = root.getAttribute("package");
    Element application = null;
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && n.getNodeName().equals("application")) application = (Element) n;
    Map<String, Element> present = new HashMap<>();
    Set<String> removed = new HashSet<>();
    collectNames(root, present, removed, appPkg);
    if (application != null) collectNames(application, present, removed, appPkg);
    int added = 0;
    for (Lib l : libs) {
      Path m = libDir.resolve(l.group + "_" + l.artifact).resolve("AndroidManifest.xml");
      if (!Files.exists(m)) continue;
      Document lib;
      String raw = Files.readString(m).replace("${applicationId}", appPkg);
      try (InputStream in = new ByteArrayInputStream(raw.getBytes(StandardCharsets.UTF_8))) { lib = f.newDocumentBuilder().parse(in); }
      Element lroot = lib.getDocumentElement();
      for (Element e : elementChildren(lroot)) {
        String tag = e.getNodeName();
        if (tag.equals("application")) {
          if (application == null) { application = app.createElement("application"); root.appendChild(application); }
          for (Element c : elementChildren(e)) added += adopt(app, application, c, l.pkg, present, removed);
        } else if (tag.startsWith("uses-permission") || tag.equals("permission") || tag.equals("uses-feature")
            || tag.equals("permission-group")) {
          Node before = application != null ? application : null;
          added += adopt(app, root, e, l.pkg, present, removed, before);
        }
      }
    }
    stripTools(root);
    javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "no");
    StringWriter w = new StringWriter();
    t.transform(new javax.xml.transform.dom.DOMSource(app), new javax.xml.transform.stream.StreamResult(w));
    log("merged manifest: " + added + " elements from library manifests");
    return w.toString();
  }

  static int adopt(Document app, Element parent, Element e, String libPkg, Map<String, Element> present, Set<String> removed) {
    return adopt(app, parent, e, libPkg, present, removed, null);
  }

  static int adopt(Document app, Element parent, Element e, String libPkg, Map<String, Element> present, Set<String> removed, Node before) {
    if (e.getAttributeNS(ANDROID_NS, "name").isEmpty() && !e.getNodeName().equals("uses-feature")) return 0;
    String key = e.getNodeName() + "|" + qualify(e.getAttributeNS(ANDROID_NS, "name"), libPkg);
    if (removed.contains(key)) return 0;
    Element existing = present.get(key);
    if (existing != null) {
      // same component declared again (e.g. Firebase's ComponentDiscoveryService in every
      // firebase-* AAR): merge its children, meta-data by name, other children if not identical
      int n = 0;
      Map<String, Element> kids = new HashMap<>();
      for (Element c : elementChildren(existing)) kids.put(c.getNodeName() + "|" + c.getAttributeNS(ANDROID_NS, "name"), c);
      for (Element c : elementChildren(e)) {
        String ck = c.getNodeName() + "|" + c.getAttributeNS(ANDROID_NS, "name");
        boolean named = !c.getAttributeNS(ANDROID_NS, "name").isEmpty();
        if (named && kids.containsKey(ck)) continue;
        Element copy = (Element) app.importNode(c, true);
        if (!named && elementChildren(existing).stream().anyMatch(x -> x.isEqualNode(copy))) continue;
        existing.appendChild(copy);
        if (named) kids.put(ck, copy);
        n++;
      }
      return n;
    }
    Element copy = (Element) app.importNode(e, true);
    qualifyNames(copy, libPkg);
    present.put(key, copy);
    if (before != null) parent.insertBefore(copy, before); else parent.appendChild(copy);
    return 1;
  }

  static void collectNames(Element parent, Map<String, Element> present, Set<String> removed, String appPkg) {
    for (Element c : elementChildren(parent)) {
      String key = c.getNodeName() + "|" + qualify(c.getAttributeNS(ANDROID_NS, "name"), appPkg);
      if ("remove".equals(c.getAttributeNS(TOOLS_NS, "node"))) { removed.add(key); parent.removeChild(c); }
      else present.put(key, c);
    }
  }

  static void qualifyNames(Element e, String libPkg) {
    String tag = e.getNodeName();
    if (tag.equals("activity") || tag.equals("activity-alias") || tag.equals("service") || tag.equals("receiver")
        || tag.equals("provider")) {
      String n = e.getAttributeNS(ANDROID_NS, "name");
      if (!n.isEmpty()) e.setAttributeNS(ANDROID_NS, "android:name", qualify(n, libPkg));
    }
  }

  static String qualify(String name, String pkg) {
    if (pkg == null || name.isEmpty()) return name;
    if (name.startsWith(".")) return pkg + name;
    return name;
  }

  static void stripTools(Element e) {
    NamedNodeMap attrs = e.getAttributes();
    for (int i = attrs.getLength() - 1; i >= 0; i--) {
      Node a = attrs.item(i);
      if (TOOLS_NS.equals(a.getNamespaceURI()) || (a.getNodeName().equals("xmlns:tools"))) e.removeAttributeNode((Attr) a);
    }
    for (Element c : elementChildren(e)) stripTools(c);
  }

  static List<Element> elementChildren(Element e) {
    List<Element> r = new ArrayList<>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) r.add((Element) n);
    return r;
  }

  static void extract(Path aar, Path dir) throws IOException {
    Files.createDirectories(dir);
    Map<String, byte[]> files = new LinkedHashMap<>();
    try (ZipFile zip = new ZipFile(aar.toFile())) {
      for (ZipEntry e : Collections.list(zip.entries())) {
        String n = e.getName();
        if (e.isDirectory() || !(n.startsWith("res/") || n.startsWith("assets/") || n.equals("AndroidManifest.xml") || n.equals("R.txt"))) continue;
        try (InputStream in = zip.getInputStream(e)) { files.put(n, in.readAllBytes()); }
      }
    }
    // aapt2-only <macro> definitions (Material 1.6+): collect them, then inline every @macro/ reference
    Map<String, String> macros = new HashMap<>();
    java.util.regex.Pattern macroDef = java.util.regex.Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", java.util.regex.Pattern.DOTALL);
    for (Map.Entry<String, byte[]> f : files.entrySet()) {
      if (!f.getKey().matches("res/values[^/]*/[^/]+\\.xml")) continue;
      java.util.regex.Matcher m = macroDef.matcher(new String(f.getValue(), StandardCharsets.UTF_8));
      while (m.find()) macros.put(m.group(1), m.group(2).trim());
    }
    for (Map.Entry<String, byte[]> f : files.entrySet()) {
      String n = f.getKey();
      Path target = dir.resolve(n).normalize();
      if (!target.startsWith(dir)) continue;
      Files.createDirectories(target.getParent());
      if (n.startsWith("res/") && n.endsWith(".xml")) {
        String xml = new String(f.getValue(), StandardCharsets.UTF_8);
        if (!macros.isEmpty()) xml = inlineMacros(macroDef.matcher(xml).replaceAll(""), macros);
        if (n.matches("res/values[^/]*/[^/]+\\.xml")) xml = aapt1Compatible(xml);
        // aapt v1 rejects forward references to ids declared later in the same file; @+id is accepted anywhere
        else xml = xml.replace("\"@id/", "\"@+id/");
        Files.writeString(target, xml);
      } else {
        Files.write(target, f.getValue());
      }
    }
  }

  static String inlineMacros(String xml, Map<String, String> macros) {
    for (int round = 0; round < 5 && xml.contains("@macro/"); round++) {
      java.util.regex.Matcher m = java.util.regex.Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(xml);
      StringBuilder sb = new StringBuilder();
      while (m.find()) {
        String body = macros.get(m.group(1));
        m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(body != null ? body : m.group()));
      }
      m.appendTail(sb);
      xml = sb.toString();
    }
    return xml;
  }

  /**
   * aapt v1 compatibility of AAR values files written by newer AGP/aapt2:
   * ids written as <id name="x"/> become <item type="id" name="x"/>, and an attribute listed twice
   * in one declare-styleable (aapt2 tolerates it, aapt v1 does not) is kept once, and a format
   * given to an android: attribute there (a redefinition for aapt v1) is dropped.
   */
  static String aapt1Compatible(String xml) {
    java.util.regex.Matcher t = java.util.regex.Pattern.compile("<attr\\b[^>]*\\bname=\"android:[^\"]+\"[^>]*>").matcher(xml);
    StringBuilder tb = new StringBuilder();
    while (t.find()) t.appendReplacement(tb, java.util.regex.Matcher.quoteReplacement(t.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
    t.appendTail(tb);
    xml = tb.toString();
    // a fraction as a dimen (Material 3's 30% corner sizes): aapt v1 wants an explicit format
    xml = xml.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*(-?[0-9.]+%p?)\\s*</dimen>",
        "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
    xml = xml.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
        .replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("(<declare-styleable\\b[^>]*>)(.*?)(</declare-styleable>)",
        java.util.regex.Pattern.DOTALL).matcher(xml);
    StringBuilder sb = new StringBuilder();
    while (m.find()) {
      Set<String> seen = new HashSet<>();
      java.util.regex.Matcher a = java.util.regex.Pattern.compile("<attr\\s+name=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)",
          java.util.regex.Pattern.DOTALL).matcher(m.group(2));
      StringBuilder body = new StringBuilder();
      while (a.find()) a.appendReplacement(body, java.util.regex.Matcher.quoteReplacement(seen.add(a.group(1)) ? a.group() : ""));
      a.appendTail(body);
      m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(m.group(1) + body + m.group(3)));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  // ---------------------------------------------------------------- helpers
  /** True if any .class in the jar mentions the given internal-name prefix (e.g. "a/b/R$"). */
  static boolean referencesClassPrefix(InputStream jarStream, byte[] needle) throws IOException {
    ZipInputStream jar = new ZipInputStream(jarStream);
    for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
      if (!e.getName().endsWith(".class")) continue;
      byte[] b = jar.readAllBytes();
      outer:
      for (int i = 0; i + needle.length <= b.length; i++) {
        for (int j = 0; j < needle.length; j++) if (b[i + j] != needle[j]) continue outer;
        return true;
      }
    }
    return false;
  }

  static List<Path> readAarList(Path listFile) throws IOException {
    String s = Files.exists(listFile) ? Files.readString(listFile).trim() : "";
    if (s.isEmpty()) return List.of();
    return Arrays.stream(s.split(File.pathSeparator)).map(String::trim).filter(x -> x.endsWith(".aar"))
        .map(Paths::get).collect(Collectors.toList());
  }

  static String describe(Path p) {
    try { return p + "|" + Files.size(p) + "|" + Files.getLastModifiedTime(p).toMillis(); }
    catch (IOException e) { return p.toString(); }
  }

  static Document parse(InputStream in) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(false);
    f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return f.newDocumentBuilder().parse(in);
  }

  static Element child(Element e, String name) {
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && n.getNodeName().equals(name)) return (Element) n;
    return null;
  }

  static List<Element> children(Element e, String name) {
    List<Element> r = new ArrayList<>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && n.getNodeName().equals(name)) r.add((Element) n);
    return r;
  }

  static String childText(Element e, String name) {
    Element c = child(e, name);
    return c == null ? null : c.getTextContent().trim();
  }

  static String one(Map<String, List<String>> o, String k, String def) {
    List<String> v = o.get(k);
    if (v == null || v.isEmpty()) { if (def == null) fail("missing --" + k); return def; }
    return v.get(v.size() - 1);
  }

  static boolean hasFiles(Path dir) throws IOException {
    try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
  }

  static long mtime(Path p) throws IOException { return Files.getLastModifiedTime(p).toMillis(); }

  static long newest(List<Path> paths) throws IOException {
    long max = 0;
    for (Path p : paths) {
      if (!Files.exists(p)) return Long.MAX_VALUE;
      try (Stream<Path> s = Files.walk(p)) {
        for (Path f : (Iterable<Path>) s::iterator) max = Math.max(max, mtime(f));
      }
    }
    return max;
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
    }
  }

  static String esc(Path p) { return p.toString().replace("\\", "\\\\"); }

  static void log(String s) { System.out.println("[AarTool] " + s); }

  static void fail(String s) { System.err.println("[AarTool] ERROR: " + s); System.exit(1); }
}
