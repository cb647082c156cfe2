/*
 * Build step, run by the pom in generate-sources: rewrites the old support-library AARs named in the arguments to
 * androidx with Jetifier, unpacks every AAR, puts their classes in target/classes, links the app's and the AARs'
 * resources with Debian's aapt (R sources and target/resources.ap_) and writes Robolectric's config.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.InputStream;
import java.nio.file.*;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AarPrep {
    public static void main(String[] args) throws Exception {
        // Each argument is a prefix of an AAR directory name; a directory whose name starts with
        // any of them is jetified before it is unpacked.
        List<String> jetify = Arrays.asList(args);
        // The aapt command grows while the loop runs: the app's own src/main/res comes first, one
        // -S per AAR res directory is appended after it, and --extra-packages is added last; -m
        // with -J writes the R sources and -F the packaged resources.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", "target/generated-sources/r", "-F", "target/resources.ap_", "-S", "src/main/res"));
        List<String> packages = new ArrayList<>();
        Files.createDirectories(Paths.get("target/generated-sources/r"));
        List<Path> dirs;
        try (var list = Files.list(Paths.get("target/aar"))) {
            // Sorted so the AARs are processed, and their -S options and packages appended, in the
            // same order on every run.
            dirs = list.filter(Files::isDirectory).sorted().toList();
        }
        for (Path dir : dirs) {
            Path aar;
            try (var list = Files.list(dir)) {
                // The first .aar file in the directory is used; get() throws when there is none.
                aar = list.filter(p -> p.toString().endsWith(".aar")).findFirst().get();
            }
            if (jetify.stream().anyMatch(dir.getFileName().toString()::startsWith)) {
                // The jetified copy goes beside the directory, e.g. target/aar/foo gives
                // target/aar/foo.jetified.aar; being a file, it is never picked up by the
                // isDirectory filter on a later run.
                Path out = Paths.get(dir + ".jetified.aar");
                Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                        false, false, true, false, false, null)
                        .transform2(Set.of(new FileMapping(aar.toFile(), out.toFile())), true, false);
                aar = out;
            }
            Path ex = dir.resolve("ex");
            unzip(Files.newInputStream(aar), ex);
            // Every classes.jar is unpacked over the same target/classes, so a class found in two
            // AARs ends as the copy from the directory later in sort order.
            if (Files.exists(ex.resolve("classes.jar"))) {
                unzip(Files.newInputStream(ex.resolve("classes.jar")), Paths.get("target/classes"));
            }
            // The manifest's package attribute names an extra R class that aapt must generate; a
            // manifest without one adds no package.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(ex.resolve("AndroidManifest.xml")));
            if (m.find()) {
                packages.add(m.group(1));
            }
            Path res = ex.resolve("res");
            if (Files.isDirectory(res)) {
                try (var walk = Files.walk(res)) {
                    // Only files directly under a values* directory are rewritten in place; the
                    // result contains no <id name= any more, so running the step again changes
                    // nothing.
                    for (Path xml : walk.filter(p -> p.getParent().getFileName().toString().startsWith("values")).toList()) {
                        Files.writeString(xml, Files.readString(xml).replace("<id name=", "<item type=\"id\" name="));
                    }
                }
                cmd.addAll(List.of("-S", res.toString()));
            }
        }
        // Packages are joined with colons, e.g. a.b and c.d give a.b:c.d.
        cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
        // inheritIO puts aapt's output in the build log; a non-zero exit fails this step.
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        Path config = Paths.get("target/test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Both paths are made absolute so the properties file points at the manifest and resource
        // package wherever the tests run from.
        Files.writeString(config, "android_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath()
                + "\nandroid_resource_apk=" + Paths.get("target/resources.ap_").toAbsolutePath() + "\n");
    }

    static void unzip(InputStream in, Path to) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // normalize() collapses . and .. in the entry name before the parent directories
                // are created.
                Path out = to.resolve(e.getName()).normalize();
                // Directory entries are skipped because createDirectories makes every parent a
                // file needs.
                if (e.isDirectory()) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                // Files.copy reads only the current entry from the zip stream; REPLACE_EXISTING
                // lets reruns and overlapping jars overwrite earlier files.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
