import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven in generate-sources: unpacks each AAR that copy-dependencies put in target/aars
 * (classes.jar and libs/*.jar into target/classes, or target/test-classes for the test libraries, res/ beside it),
 * then runs Debian's aapt over the app's and the libraries' resources to make R and the resource apk Robolectric loads.
 */
public class AndroidResources {
    static final String EXTRA_PACKAGES = "android.support.v7.appcompat:android.support.coordinatorlayout:"
            + "android.support.compat:com.bumptech.glide:de.hdodenhof.circleimageview";

    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]);
        List<String> command = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", target.resolve("generated-sources/r").toString(), "-F", target.resolve("resources.ap_").toString(),
                "-S", "src/main/res"));
        File[] aars = target.resolve("aars").toFile().listFiles();
        // listFiles gives no set order, so the names are sorted to keep the -S order and the class
        // overwrites the same on every run.
        Arrays.sort(aars);
        for (File aar : aars) {
            String name = aar.getName().replace(".aar", "");
            // Test libraries go to test-classes so they stay off the main classpath.
            Path classes = target.resolve(name.startsWith("androidx.test") ? "test-classes" : "classes");
            Path res = target.resolve("aar-res").resolve(name);
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar.toPath()))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    if (entry.getName().equals("classes.jar") || entry.getName().matches("libs/.*\\.jar")) {
                        // The entry is itself a jar, read in place from the AAR's stream up to the
                        // end of that entry.
                        unzip(zip, classes);
                    } else if (entry.getName().startsWith("res/") && !entry.isDirectory()) {
                        copy(zip, res.resolve(entry.getName()));
                    }
                }
            }
            // Only libraries that ship resources add an -S directory.
            if (Files.isDirectory(res.resolve("res"))) {
                command.addAll(Arrays.asList("-S", res.resolve("res").toString()));
            }
        }
        // --extra-packages makes aapt write an R class for each listed library package as well, so
        // their code finds its resource ids.
        command.addAll(Arrays.asList("-A", "src/main/assets", "--extra-packages", EXTRA_PACKAGES));
        // aapt writes R.java under the -J directory, which is made first.
        Files.createDirectories(target.resolve("generated-sources/r"));
        int exit = new ProcessBuilder(command).inheritIO().start().waitFor();
        // A failing aapt fails the build step with the same exit code.
        if (exit != 0) {
            System.exit(exit);
        }
    }

    /** Extracts the class files of a jar read from the stream into the directory. */
    static void unzip(InputStream jar, Path dir) throws IOException {
        ZipInputStream zip = new ZipInputStream(jar);
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            // Only class files are kept; other jar content is dropped.
            if (entry.getName().endsWith(".class")) {
                copy(zip, dir.resolve(entry.getName()));
            }
        }
    }

    static void copy(InputStream in, Path file) throws IOException {
        Files.createDirectories(file.getParent());
        // REPLACE_EXISTING lets reruns overwrite, and a class found in a later jar replaces an
        // earlier one of the same name.
        Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
    }
}
