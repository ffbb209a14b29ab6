/*
 * Checks the building blocks behind the command without running it. These are the VirtualBox
 * version check, image names derived from file names, how a SubprogressReporter scales its work
 * into its share of a parent, and the ten-dot line that ConsoleProgress prints.
 */
package com.belraria.webos.emulator.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belraria.osutil.BasicProgressReporter;
import com.belraria.osutil.SubprogressReporter;
import com.belraria.vbox.VBoxVersion;
import com.belraria.vbox.internal.VBoxSystem;
import com.belraria.webos.emulator.internal.ImageHelper;
import com.belraria.webos.shell.MessageConsole;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;

import org.junit.Test;

/**
 * The rules the emulator jobs rest on: the VirtualBox versions it accepts, image names, and the
 * progress that the console shows.
 */
public class EmulatorRulesTest {

    /**
     * The version is set through assumeVersion, and the test passes only if checkVBox throws
     * nothing for it.
     */
    private static void check(int major, int minor, int micro) throws Exception {
        VBoxSystem vbox = new VBoxSystem();
        vbox.assumeVersion(new VBoxVersion(major, minor, micro));
        new EmulatorRequirements(vbox, null).checkVBox();
    }

    @Test
    public void virtualBoxFrom30To41IsAccepted() throws Exception {
        check(3, 0, 0);
        // The micro number plays no part: 4.1.99 is still inside 3.0 to 4.1.
        check(4, 1, 99);
    }

    @Test
    public void imageNameComesFromTheFileName() {
        ImageHelper helper = new ImageHelper();
        assertEquals("vic_Image_2.6.1.84", helper.getImageName(new File("/x/vic_Image_2.6.1.84.vmdk")));
        // Suffixes match regardless of case, and .vmdk.zip and a bare .zip are both dropped.
        assertEquals("vic_Image_2.6.1.84", helper.getImageName(new File("vic_Image_2.6.1.84.VMDK.zip")));
        assertEquals("vic_Image_2.6.1.84", helper.getImageName(new File("vic_Image_2.6.1.84.zip")));
        // Only the last .vmdk is taken off.
        assertEquals("a.vmdk.b", helper.getImageName(new File("a.vmdk.b.vmdk")));
        assertNull(helper.getImageName(new File("image.iso")));
        // A file without an image suffix, or with nothing before it, has no name.
        assertNull(helper.getImageName(new File(".vmdk")));
    }

    @Test
    public void subprogressScalesIntoItsShareOfTheParent() {
        BasicProgressReporter parent = new BasicProgressReporter();
        parent.begin("all", 110);
        SubprogressReporter create = new SubprogressReporter(parent, 80, false);
        create.begin("create", 400);
        // 150 of 400, scaled to the share of 80, is 30 of the parent's 110.
        create.worked(150);
        assertEquals(30, parent.getWorked());
        // Work past the total is capped at the share, 80, and done adds nothing more.
        create.worked(1000);
        assertEquals(80, parent.getWorked());
        create.done();
        assertEquals(80, parent.getWorked());

        // With the flag true, the message given to begin becomes the parent's message.
        SubprogressReporter start = new SubprogressReporter(parent, 20, true);
        start.begin("start", 3);
        assertEquals("start", parent.getMessage());
        start.worked(1);
        // 1 of 3 times 20 is 6.67, counted as 6, so the parent reaches 86. done then fills the
        // share up to 100.
        assertEquals(86, parent.getWorked());
        start.done();
        assertEquals(100, parent.getWorked());
    }

    @Test
    public void consoleShowsTenDotsHoweverTheWorkComesIn() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        MessageConsole console = new MessageConsole("emulator") {
            public OutputStream getOutputStream() {
                return out;
            }
        };
        ConsoleProgress progress = new ConsoleProgress(console);
        progress.begin("Starting Emulator...", 110);
        // Each dot stands for 11 of 110, so 6 then 17 then 57 worked gives 0, 1 and finally 5
        // dots.
        progress.worked(6);
        progress.worked(11);
        progress.worked(40);
        assertEquals("Starting Emulator... .....", out.toString());
        // done prints the missing dots, then done and a newline.
        progress.done();
        assertEquals("Starting Emulator... .......... done\n", out.toString());

        out.reset();
        progress = new ConsoleProgress(console);
        // With a total of 0, no dot shows until done prints all ten.
        progress.begin("Copying", 0);
        progress.worked(0);
        progress.done();
        assertEquals("Copying .......... done\n", out.toString());
    }
}
