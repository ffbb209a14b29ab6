/*
 * Test harness that starts the emulator shell in a JVM of its own, with the same Java and
 * classpath. Each instance gets a temporary folder holding the user home, an images folder and the
 * VBOX_USER_HOME folder, and VBOX_INSTALL_PATH points at the folder of stubs/VBoxManage. Standard
 * output and error go to files in that folder and are read into out and err after the process
 * ends. vbox, info and forwarding query the stub's registry directly, so tests can check what a
 * command changed. vmdk, zip and addImages create image files with repeatable contents.
 */
package com.belraria.webos.emulator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Runs the program as the README starts it, in a JVM of its own, with a user home, an images
 * folder and a VirtualBox stand-in registry of its own.
 */
public class Program {
    /**
     * Resolved against the working directory when the class loads, so tests must run where stubs/
     * exists.
     */
    public static final String STUB = new File("stubs/VBoxManage").getAbsolutePath();

    public final File dir;
    public final File home;
    public final File images;
    public final File userImages;
    public final Map<String, String> env = new HashMap<String, String>();
    public final List<String> jvmArgs = new ArrayList<String>();
    public String out;
    public String err;

    public Program() throws IOException {
        // A new temporary folder for every instance; nothing here deletes it.
        dir = Files.createTempDirectory("emulator").toFile();
        home = new File(dir, "home");
        images = new File(dir, "images");
        images.mkdirs();
        // Only a path; the constructor creates neither home nor this folder.
        userImages = new File(home, ".Palm/SDK/Images");
        // The stub's parent folder stands as the VirtualBox install folder.
        env.put("VBOX_INSTALL_PATH", new File(STUB).getParent());
        env.put("VBOX_USER_HOME", new File(dir, "vbox").getPath());
    }

    /** Runs "emulator ARGS..." and returns its exit code. */
    public int run(String... args) throws Exception {
        Process p = start("emulator", args);
        // After 60 seconds the process is killed and the test fails instead of hanging.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("emulator did not end");
        }
        // The files are read only after exit, so they hold the complete output.
        out = read(new File(dir, "out"));
        err = read(new File(dir, "err"));
        return p.exitValue();
    }

    public Process start(String command, String... args) throws IOException {
        // user.home is set to the private home, so the program never sees the real user folder.
        List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home));
        // Placed before the main class name, so they act as JVM options, not program arguments.
        cmd.addAll(jvmArgs);
        cmd.add("com.belraria.webos.emulator.shell.Shell");
        cmd.add(command);
        cmd.addAll(Arrays.asList(args));
        // Redirecting to a File truncates it, so each run starts from empty out and err files.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectOutput(new File(dir, "out")).redirectError(new File(dir, "err"));
        // These variables are added to the environment inherited from the test JVM.
        pb.environment().putAll(env);
        return pb.start();
    }

    /** Runs the VirtualBox stand-in on this program's registry and returns what it printed. */
    public String[] vbox(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(STUB));
        cmd.addAll(Arrays.asList(args));
        // Standard error is merged into the output, so the "error:" text that info checks appears
        // in the returned lines.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().putAll(env);
        Process p = pb.start();
        // Output is read to the end before waitFor, so a full pipe cannot block the stub.
        String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        // No output gives an empty array; split drops trailing empty strings, so a final newline
        // adds no empty line.
        return text.isEmpty() ? new String[0] : text.split("\n");
    }

    /** showvminfo --machinereadable of a machine, or null when it is not registered. */
    public Map<String, String> info(String vm) throws Exception {
        String[] lines = vbox("showvminfo", vm, "--machinereadable");
        // Only the first line is checked for the "error:" text that marks an unregistered machine.
        if (lines.length > 0 && lines[0].contains("error:")) {
            return null;
        }
        Map<String, String> info = new HashMap<String, String>();
        for (String line : lines) {
            // Splits at the last '="': "\"IDE-0-0\"=\"/d.vmdk\"" gives key IDE-0-0 once quotes are
            // removed, and value /d.vmdk without its closing quote.
            int x = line.lastIndexOf("=\"");
            info.put(line.substring(0, x).replace("\"", ""), line.substring(x + 2, line.length() - 1));
        }
        return info;
    }

    public List<String> forwarding(String vm) throws Exception {
        List<String> rules = new ArrayList<String>();
        // Forwarding(n) entries come back in map order, not by n.
        for (Map.Entry<String, String> e : info(vm).entrySet()) {
            if (e.getKey().startsWith("Forwarding(")) {
                rules.add(e.getValue());
            }
        }
        return rules;
    }

    public static File vmdk(File folder, String name, int size) throws IOException {
        byte[] data = new byte[size];
        // Seeding with the size makes the bytes repeatable: the same size always gives the same
        // content.
        new Random(size).nextBytes(data);
        File f = new File(folder, name);
        Files.write(f.toPath(), data);
        return f;
    }

    /** A zip holding one entry of the given name and size. */
    public static File zip(File folder, String name, String entry, int size) throws IOException {
        File f = new File(folder, name);
        // Closing the stream writes the zip's central directory; without it the archive would be
        // incomplete.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            zip.putNextEntry(new ZipEntry(entry));
            byte[] data = new byte[size];
            new Random(size).nextBytes(data);
            zip.write(data);
        }
        return f;
    }

    /** The images the job tests list: a zipped image, a plain vmdk and two files that are none. */
    public void addImages() throws IOException {
        // One zip holds a vmdk entry, one vmdk is plain, one zip holds only a text file, and one
        // plain text file.
        zip(images, "Local_Image.zip", "disk/local.vmdk", 3000);
        vmdk(images, "sdk-3.0.vmdk", 2000);
        zip(images, "empty.zip", "readme.txt", 10);
        Files.write(new File(images, "notes.txt").toPath(), "no image".getBytes());
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
