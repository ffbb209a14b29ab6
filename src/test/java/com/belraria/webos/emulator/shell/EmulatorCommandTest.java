/*
 * Drives the emulator command end to end through Program. Each test runs it with arguments, then
 * checks the exit code, the text on out and err, and the machine state read back through p.info,
 * p.forwarding and p.vbox. The exit codes seen here are 0 for success, 1 for a job that fails, and
 * 2 for an argument mistake. setUp builds a fresh Program with its sample images for every test,
 * so no state passes between tests. Within one test, runs build on one another, for example create
 * before configure. The VirtualBox install path and version come from p.env, and JVM properties
 * from p.jvmArgs.
 */
package com.belraria.webos.emulator.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belraria.webos.emulator.Program;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of the emulator command, run as a user runs them, against the VirtualBox stand-in.
 */
public class EmulatorCommandTest {
    /**
     * The image name plus its screen size, the form in which --list prints machines and the other
     * jobs take them.
     */
    private static final String VM = "Local_Image (320x480)";

    private Program p;
    private String dir;

    @Before
    public void setUp() throws Exception {
        p = new Program();
        p.addImages();
        // Without --images-dir the command finds no image at all, as the last --list run shows, so
        // most runs pass this folder.
        dir = p.images.getPath();
    }

    /**
     * Splits output into its lines, after trim has removed the surrounding blank space and the
     * final newline.
     */
    private String[] lines(String text) {
        return text.trim().split("\n");
    }

    @Test
    public void helpPrintsTheUsageOfTheCommand() throws Exception {
        assertEquals(0, p.run("--help"));
        assertTrue(p.out.startsWith("Usage: emulator [OPTION]..."));
        assertTrue(p.out.contains("--addportmap"));
        // The usage text is a template, and a left-over ${command} would mean the command name was
        // never filled in.
        assertFalse(p.out.contains("${command}"));
    }

    @Test
    public void versionPrintsBuildAndVirtualBoxVersions() throws Exception {
        assertEquals(0, p.run("--version"));
        assertArrayEquals(new String[] { "Version: 2.0", "Build: 1-20261217 (main)", "VirtualBox: 4.1.18r78361" }, lines(p.out));

        // Pointing VBOX_INSTALL_PATH at the test's own folder, where VirtualBox is not found,
        // still lets --version exit 0 and report that VirtualBox is missing.
        p.env.put("VBOX_INSTALL_PATH", p.dir.getPath());
        assertEquals(0, p.run("--version"));
        assertTrue(p.out.endsWith("VirtualBox: not installed\n"));
    }

    @Test
    public void listOffersEachValidImageAtTheResolutionsItsFamilyKeeps() throws Exception {
        assertEquals(0, p.run("--list", "--images-dir", dir));
        // With no --resolutions, Local_Image is offered at four sizes and sdk-3.0 only at
        // 1024x768. notes.txt gets no row, and the first line is the header.
        assertArrayEquals(new String[] { "Available images:", "Local_Image (320x400)", "Local_Image (320x480)",
                "Local_Image (480x800)", "Local_Image (1024x768)", "sdk-3.0 (1024x768)" }, lines(p.out));
        assertEquals("", p.err);

        // --resolutions adds sizes to those the families keep. 200x300x16 is accepted and listed
        // without its depth, as Local_Image (200x300).
        assertEquals(0, p.run("--list", "--images-dir", dir, "--resolutions", "800x600,200x300x16"));
        assertTrue(p.out.contains("\nLocal_Image (200x300)\n"));
        assertTrue(p.out.endsWith("\nsdk-3.0 (800x600)\nsdk-3.0 (1024x768)\n"));

        // One malformed entry, 80x, rejects the whole option with exit 2, and the message echoes
        // the option as given.
        assertEquals(2, p.run("--list", "--images-dir", dir, "--resolutions", "320x480,80x"));
        assertEquals("emulator: illegal arguments: --resolutions 320x480,80x\nTry 'emulator --help' for more information.\n", p.err);

        // Without --images-dir, and with the user folder still empty, nothing is found.
        assertEquals(0, p.run("--list"));
        assertEquals("No images available\n", p.out);
    }

    @Test
    public void imagesFolderPropertyActsAsImagesDirOption() throws Exception {
        // The palm.emulator.images property, passed to the command's JVM, does the job of
        // --images-dir. The six lines are the header and the five rows listed above.
        p.jvmArgs.add("-Dpalm.emulator.images=" + dir);
        assertEquals(0, p.run("--list"));
        assertEquals(6, lines(p.out).length);
    }

    @Test
    public void installCopiesAValidImageIntoTheUserFolderOnce() throws Exception {
        File image = Program.vmdk(p.dir, "mine.vmdk", 500);
        assertEquals(0, p.run("--install", image.getPath()));
        File installed = new File(p.userImages, "mine.vmdk");
        // The installed copy in the user folder must match the source byte for byte.
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(installed.toPath()));

        // A second install under the same file name fails with exit 1 and leaves the first copy in
        // place.
        assertEquals(1, p.run("--install", image.getPath()));
        assertTrue(p.err.startsWith("emulator: file already exists: "));
        assertTrue(installed.exists());

        // A file that is not an image is refused, so the user folder still holds only mine.vmdk.
        assertEquals(1, p.run("--install", new File(dir, "notes.txt").getPath()));
        assertTrue(p.err.startsWith("emulator: invalid image file:"));
        assertEquals(1, p.userImages.list().length);
    }

    @Test
    public void removeDeletesOnlyUserImages() throws Exception {
        p.userImages.mkdirs();
        // A zipped image is removed by its image name, mine, which comes from the file name
        // mine.vmdk.zip.
        File mine = Program.zip(p.userImages, "mine.vmdk.zip", "mine.vmdk", 100);
        assertEquals(0, p.run("--remove", "mine"));
        assertFalse(mine.exists());

        assertEquals(1, p.run("--remove", "mine"));
        assertEquals("emulator: Image \"mine\" not found\n", p.err);

        // Images found through --images-dir cannot be removed, and their file stays.
        assertEquals(1, p.run("--images-dir", dir, "--remove", "sdk-3.0"));
        assertEquals("emulator: Image \"sdk-3.0\" is not removable\n", p.err);
        assertTrue(new File(dir, "sdk-3.0.vmdk").exists());

        // The same image name in the SDK images folder (found through PalmSDK) and in the user
        // folder makes twin not removable, and neither copy is deleted.
        File sdkImages = new File(p.dir, "sdk/share/emulator/images");
        sdkImages.mkdirs();
        File sdk = Program.vmdk(sdkImages, "twin.vmdk", 20);
        File user = Program.vmdk(p.userImages, "twin.vmdk", 30);
        p.env.put("PalmSDK", new File(p.dir, "sdk").getPath());
        assertEquals(1, p.run("--remove", "twin"));
        assertEquals("emulator: Image \"twin\" is not removable\n", p.err);
        assertTrue(sdk.exists() && user.exists());
    }

    @Test
    public void removeAllDeletesEveryValidUserImage() throws Exception {
        p.userImages.mkdirs();
        Program.vmdk(p.userImages, "a.vmdk", 10);
        Program.zip(p.userImages, "b.zip", "b.vmdk", 10);
        // notes.txt is not an image, so --remove-all leaves it as the folder's only file.
        Files.write(new File(p.userImages, "notes.txt").toPath(), "no image".getBytes());
        assertEquals(0, p.run("--remove-all"));
        assertArrayEquals(new String[] { "notes.txt" }, p.userImages.list());
    }

    @Test
    public void createRegistersAConfiguredMachine() throws Exception {
        assertEquals(0, p.run("--images-dir", dir, "--create", VM));
        // Progress prints the message, ten dots and done on one line.
        assertEquals("Creating Virtual Machine... .......... done\n", p.out);

        Map<String, String> info = p.info(VM);
        assertEquals("poweroff", info.get("VMState"));
        assertEquals("512", info.get("memory"));
        assertEquals("dvd", info.get("boot1"));
        // The machine folder is the one that holds its settings file (CfgFile). The disk on the
        // first IDE slot and the ISO both sit in it.
        File folder = new File(info.get("CfgFile")).getParentFile();
        File disk = new File(info.get("IDE Controller-0-0"));
        // The disk name is derived from the machine name: Local_Image (320x480) becomes
        // Local-Image-320x480.
        assertEquals(new File(folder, "Local-Image-320x480.vmdk"), disk);
        assertEquals(3000, disk.length());
        assertTrue(new File(folder, "Local-Image-320x480.iso").exists());
        // Each rule reads name,protocol,host IP,host port,guest IP,guest port. For example, ssh
        // maps host 5522 to guest 22, with both IPs left empty.
        assertEquals(new HashSet<String>(Arrays.asList("palm.emulator.ls2.public,tcp,,5511,,4411",
                "palm.emulator.ls2.private,tcp,,5512,,4412", "palm.emulator.ssh,tcp,,5522,,22",
                "palm.emulator.hostmode,tcp,,5580,,8080", "palm.emulator.debugger,tcp,,5858,,5858",
                "palm.emulator.inspector,tcp,,9991,,9991")), new HashSet<String>(p.forwarding(VM)));
        List<String> extra = Arrays.asList(p.vbox("getextradata", VM, "enumerate"));
        assertTrue(extra.contains("Key: palm.emulator.image.name, Value: Local_Image"));
        assertTrue(extra.contains("Key: palm.emulator.image.screen, Value: 320x480"));
        // The image name and screen size are kept as extra data. The two custom video modes at
        // 32-bit depth give the portrait size and the same size swapped for landscape.
        assertTrue(extra.contains("Key: CustomVideoMode1, Value: 320x480x32"));
        assertTrue(extra.contains("Key: CustomVideoMode2, Value: 480x320x32"));

        // An image name that matches no image fails with exit 1, not 2, since the arguments
        // themselves are well formed.
        assertEquals(1, p.run("--images-dir", dir, "--create", "Nothing (320x480)"));
        assertEquals("emulator: Image \"Nothing (320x480)\" not found\n", p.err);
    }

    @Test
    public void deleteRemovesTheMachineAndItsFilesButNotWhileRunning() throws Exception {
        // A headless start creates the machine first, so its folder can be read from CfgFile.
        assertEquals(0, p.run("--images-dir", dir, "--start", VM, "--headless"));
        File folder = new File(p.info(VM).get("CfgFile")).getParentFile();
        // A running machine cannot be deleted, and the attempt exits 1.
        assertEquals(1, p.run("--images-dir", dir, "--delete", VM));
        assertEquals("emulator: The virtual machine \"" + VM + "\" is currently in use\n", p.err);

        // Powering off directly through VBoxManage is enough for delete to proceed. Delete then
        // unregisters the machine and removes its folder.
        p.vbox("controlvm", VM, "poweroff");
        assertEquals(0, p.run("--images-dir", dir, "--delete", VM));
        assertNull(p.info(VM));
        assertFalse(folder.exists());
    }

    @Test
    public void resetCreatesTheMachineAnew() throws Exception {
        assertEquals(0, p.run("--images-dir", dir, "--create", VM));
        String uuid = p.info(VM).get("UUID");
        // --reset deletes the machine and creates it again, so the UUID changes while still only
        // one machine is registered.
        assertEquals(0, p.run("--images-dir", dir, "--reset", VM));
        assertEquals("Deleting Virtual Machine... .......... done\nCreating Virtual Machine... .......... done\n", p.out);
        assertNotEquals(uuid, p.info(VM).get("UUID"));
        assertEquals(1, p.vbox("list", "vms").length);
    }

    @Test
    public void headlessStartCreatesTheMachineAndMovesBusyHostPorts() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        try (ServerSocket ls2 = new ServerSocket(5511, 1, local); ServerSocket ssh = new ServerSocket(5522, 1, local)) {
            assertEquals(0, p.run("--images-dir", dir, "--start", VM, "--headless"));
        }
        assertEquals("Starting Emulator... .......... done\n", p.out);
        assertEquals("running", p.info(VM).get("VMState"));
        List<String> rules = p.forwarding(VM);
        // Only the ssh rule moved, to the next port, 5523. ls2.public keeps 5511 although it was
        // held too, and there are still six rules.
        assertTrue(rules.contains("palm.emulator.ssh,tcp,,5523,,22"));
        assertTrue(rules.contains("palm.emulator.ls2.public,tcp,,5511,,4411"));
        assertEquals(6, rules.size());

        // A second start of a running machine fails with exit 1.
        assertEquals(1, p.run("--images-dir", dir, "--start", VM, "--headless"));
        assertEquals("emulator: The virtual machine \"" + VM + "\" is already in use\n", p.err);
    }

    @Test
    public void headlessStartRepairsAnExistingMachineAndStopPowersItOff() throws Exception {
        assertEquals(0, p.run("--images-dir", dir, "--create", VM));
        String iso = p.info(VM).get("IDE Controller-0-1");
        // Detaching the ISO from IDE port 0, device 1 breaks the machine, and the next start
        // reattaches the same ISO path.
        p.vbox("storageattach", VM, "--storagectl", "IDE Controller", "--port", "0", "--device", "1", "--medium", "none");
        assertEquals(0, p.run("--images-dir", dir, "--start", VM, "--headless"));
        assertEquals(iso, p.info(VM).get("IDE Controller-0-1"));

        assertEquals(0, p.run("--images-dir", dir, "--stop", VM));
        assertEquals("Stopping Virtual Machine... .......... done\n", p.out);
        assertEquals("poweroff", p.info(VM).get("VMState"));

        // Stopping a machine that is already off succeeds silently, with nothing on out or err.
        assertEquals(0, p.run("--images-dir", dir, "--stop", VM));
        assertEquals("", p.out + p.err);
    }

    @Test
    public void configureAddsAPortMap() throws Exception {
        assertEquals(0, p.run("--images-dir", dir, "--create", VM));
        // The port map form is protocol:guest:host:name. For example, udp:53:5353:dns gives a rule
        // named dns from host 5353 to guest 53.
        assertEquals(0, p.run("--images-dir", dir, "--configure", VM, "--addportmap", "udp:53:5353:dns"));
        // Protocol and name may be left out: 8000:8001 becomes tcp, named tcp_8000_8001, from host
        // 8001 to guest 8000.
        assertEquals(0, p.run("--images-dir", dir, "--configure", VM, "--addportmap", "8000:8001"));
        List<String> rules = p.forwarding(VM);
        assertTrue(rules.contains("dns,udp,,5353,,53"));
        assertTrue(rules.contains("tcp_8000_8001,tcp,,8001,,8000"));

        // A map with only one port is malformed, so the run exits 2. The eight rules, six default
        // plus the two added, are unchanged.
        assertEquals(2, p.run("--images-dir", dir, "--configure", VM, "--addportmap", "tcp:8000"));
        assertEquals("emulator: illegal arguments: --addportmap tcp:8000\nTry 'emulator --help' for more information.\n", p.err);
        assertEquals(8, p.forwarding(VM).size());
    }

    @Test
    public void machineLifeCycleRunsOnVirtualBox30() throws Exception {
        // With VBOX_STANDIN_VERSION at 3.0, machine info uses other keys. The disk appears under
        // hda in vbox/HardDisks of the test folder, and memory reads 512MB.
        p.env.put("VBOX_STANDIN_VERSION", "3.0.14r61468");
        assertEquals(0, p.run("--images-dir", dir, "--create", VM));
        Map<String, String> info = p.info(VM);
        File disk = new File(info.get("hda"));
        assertEquals(new File(p.dir, "vbox/HardDisks/Local-Image-320x480.vmdk"), disk);
        assertEquals(3000, disk.length());
        assertEquals("512MB", info.get("memory"));

        assertEquals(0, p.run("--images-dir", dir, "--configure", VM, "--addportmap", "tcp:2222:6022:myssh"));
        try (ServerSocket ssh = new ServerSocket(5522, 1, InetAddress.getByName("127.0.0.1"))) {
            assertEquals(0, p.run("--images-dir", dir, "--start", VM, "--headless"));
        }
        assertEquals("running", p.info(VM).get("VMState"));
        // On 3.0 no forwarding rules appear. The port maps are kept instead as pcnet extra data
        // keys, with ssh moved to 5523 because 5522 was held and the added myssh map at 6022.
        assertTrue(p.forwarding(VM).isEmpty());
        List<String> extra = Arrays.asList(p.vbox("getextradata", VM, "enumerate"));
        String config = "Key: VBoxInternal/Devices/pcnet/0/LUN#0/Config/";
        assertTrue(extra.contains(config + "palm.emulator.ssh/HostPort, Value: 5523"));
        assertTrue(extra.contains(config + "myssh/HostPort, Value: 6022"));

        assertEquals(0, p.run("--images-dir", dir, "--stop", VM));
        assertEquals("poweroff", p.info(VM).get("VMState"));
        assertEquals(0, p.run("--images-dir", dir, "--delete", VM));
        assertNull(p.info(VM));
        // Deleting on 3.0 also removes the disk from HardDisks.
        assertFalse(disk.exists());
    }

    @Test
    public void argumentMistakesExitWithTwo() throws Exception {
        // Options tied to another job exit 2 when that job is absent.
        assertEquals(2, p.run("--addportmap", "1:2"));
        assertTrue(p.err.startsWith("emulator: illegal arguments: option --addportmap can only be used with --configure\n"));
        assertEquals(2, p.run("--headless"));
        assertTrue(p.err.startsWith("emulator: illegal arguments: option --headless can only be used with --start\n"));
        assertEquals(2, p.run("--bogus"));
        assertEquals("emulator: Unknown option '--bogus'\nTry 'emulator --help' for more information.\n", p.err);
        assertEquals(2, p.run("--list", "extra"));
        assertEquals("emulator: illegal arguments: extra\nTry 'emulator --help' for more information.\n", p.err);
        // A non-numeric --port, and an --enable-logging value with an empty logger name, are
        // argument mistakes too.
        assertEquals(2, p.run("--port", "x", "--list"));
        assertEquals(2, p.run("--enable-logging", "=FINE", "--list"));

        // An unknown command name exits 2 and creates no machine.
        Process other = p.start("nothing", "--list");
        assertEquals(2, other.waitFor());
        assertEquals(0, p.vbox("list", "vms").length);
    }

    @Test
    public void virtualBoxCheckRefusesMissingOrUnsupportedVersionsUnlessSkipped() throws Exception {
        String versions = "\n\nThe currently supported versions are 3.0 to 4.1.\n";
        // With VirtualBox missing, create fails with exit 1, and the message names the supported
        // range, 3.0 to 4.1.
        p.env.put("VBOX_INSTALL_PATH", p.dir.getPath());
        assertEquals(1, p.run("--images-dir", dir, "--create", VM));
        assertTrue(p.err.startsWith("emulator: VirtualBox not detected.\n\n"));
        assertTrue(p.err.endsWith(" requires VirtualBox to be installed." + versions));

        // The folder of Program.STUB holds a VBoxManage that reports version 5.0.2, which is above
        // the range.
        p.env.put("VBOX_INSTALL_PATH", new File(Program.STUB).getParent());
        p.env.put("VBOX_STANDIN_VERSION", "5.0.2r102096");
        assertEquals(1, p.run("--images-dir", dir, "--start", VM, "--headless"));
        assertTrue(p.err.startsWith("emulator: VirtualBox version not supported.\n\n"));
        assertTrue(p.err.endsWith(" requires a previous version of VirtualBox to be installed." + versions));
        // 2.2.4 is below the range, and the failed create leaves no machine behind.
        p.env.put("VBOX_STANDIN_VERSION", "2.2.4r47978");
        assertEquals(1, p.run("--images-dir", dir, "--create", VM));
        assertTrue(p.err.contains("requires a more recent version"));
        assertNull(p.info(VM));

        // --no-vbox-check skips the check, so create succeeds even with 2.2.4 still reported.
        assertEquals(0, p.run("--images-dir", dir, "--create", VM, "--no-vbox-check"));
        assertEquals("poweroff", p.info(VM).get("VMState"));
    }

    @Test
    public void convertSettingsFlagReachesEveryVBoxManageCall() throws Exception {
        File bin = new File(p.dir, "bin");
        bin.mkdirs();
        File script = new File(bin, "VBoxManage");
        // The wrapper VBoxManage appends each call's arguments to the calls file, then runs
        // Program.STUB with the same arguments.
        Files.write(script.toPath(), ("#!/bin/sh\necho \"$@\" >> " + new File(p.dir, "calls") + "\nexec " + Program.STUB + " \"$@\"\n").getBytes());
        script.setExecutable(true);
        p.env.put("VBOX_INSTALL_PATH", bin.getPath());
        assertEquals(0, p.run("--images-dir", dir, "--create", VM, "--convertSettingsIgnore", "--convertSettingsBackup"));
        List<String> calls = Files.readAllLines(new File(p.dir, "calls").toPath());
        // The first call is the bare version query -v. Every later call starts with --nologo and
        // then --convertSettingsBackup.
        assertEquals("-v", calls.get(0));
        for (String call : calls.subList(1, calls.size())) {
            assertTrue(call, call.startsWith("--nologo --convertSettingsBackup "));
        }
    }

    @Test
    public void loggingIsOffUnlessAskedFor() throws Exception {
        // Without a logging option nothing is logged to err.
        assertEquals(0, p.run("--list", "--images-dir", dir));
        assertEquals("", p.err);
        assertEquals(0, p.run("--list", "--images-dir", dir, "--debug"));
        assertTrue(p.err.contains("INFO: adding image "));
        // --enable-logging sets a logger name to a level, and FINE on the package brings out the
        // warnings about invalid images.
        assertEquals(0, p.run("--list", "--images-dir", dir, "--enable-logging", "com.belraria.webos.emulator=FINE"));
        assertTrue(p.err.contains("WARNING: skipping invalid image "));
    }
}
