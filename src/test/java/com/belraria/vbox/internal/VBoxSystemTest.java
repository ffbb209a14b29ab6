/*
 * Checks how VirtualBox versions are read from VBoxManage output, which implementation classes
 * VBoxSystem picks for each major.minor, and how system properties, VM lists, sethduuid answers
 * and error lines are parsed. Most cases use FakeVBox, which queues the lines each VBoxManage call
 * returns in order and records the arguments.
 */
package com.belraria.vbox.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.belraria.osutil.ShellCommand;
import com.belraria.vbox.VBoxCommandFailedException;
import com.belraria.vbox.VBoxCommandParseException;
import com.belraria.vbox.VBoxException;
import com.belraria.vbox.VBoxManageParseException;
import com.belraria.vbox.VBoxVersion;
import com.belraria.vbox.internal.vbox30.VBox30Manage;
import com.belraria.vbox.internal.vbox30.VBox30Media;
import com.belraria.vbox.internal.vbox30.VBox30SystemProperties;
import com.belraria.vbox.internal.vbox31.VBox31Manage;
import com.belraria.vbox.internal.vbox31.VBox31Media;
import com.belraria.vbox.internal.vbox31.VBox31SystemProperties;
import com.belraria.vbox.internal.vbox32.VBox32Manage;
import com.belraria.vbox.internal.vbox32.VBox32Media;
import com.belraria.vbox.internal.vbox32.VBox32SystemProperties;
import com.belraria.vbox.internal.vbox40.VBox40Manage;
import com.belraria.vbox.internal.vbox40.VBox40Media;
import com.belraria.vbox.internal.vbox40.VBox40SystemProperties;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * The VirtualBox version, the classes chosen for it, and the parsing of what VBoxManage prints.
 */
public class VBoxSystemTest {

    @Test
    public void versionLineGivesNumbersTagAndBuild() throws Exception {
        // The banner line before the version is passed over; "4.1.18r78361" gives 4, 1, 18, build
        // 78361 and no tag.
        assertEquals(new VBoxVersion(4, 1, 18, 78361, null),
                VBoxSetup.parseVersion(new String[] { "Oracle VM VirtualBox Command Line Management Interface", "4.1.18r78361" }));
        // "_OSE" between the patch number and 'r' becomes the build tag, and toString gives back
        // the exact input text.
        VBoxVersion ose = VBoxSetup.parseVersion(new String[] { "3.2.8_OSEr64453" });
        assertEquals("OSE", ose.getBuildTag());
        assertEquals("3.2.8_OSEr64453", ose.toString());
        // Each must throw VBoxManageParseException: no revision, an empty revision, and a major of
        // 99999999999, which exceeds the int maximum of 2147483647.
        for (String bad : new String[] { "4.1.18", "4.1.18r", "99999999999.1.0r1" }) {
            try {
                VBoxSetup.parseVersion(new String[] { bad });
                fail(bad);
            } catch (VBoxManageParseException expected) {
            }
        }
    }

    @Test
    public void eachVersionGetsItsOwnClasses() throws Exception {
        // Each row holds the major, the minor, and the expected Manage, SystemProperties and Media
        // classes; 4.1 has no classes of its own and gets the 4.0 ones.
        Object[][] cases = {
            { 3, 0, VBox30Manage.class, VBox30SystemProperties.class, VBox30Media.class },
            { 3, 1, VBox31Manage.class, VBox31SystemProperties.class, VBox31Media.class },
            { 3, 2, VBox32Manage.class, VBox32SystemProperties.class, VBox32Media.class },
            { 4, 0, VBox40Manage.class, VBox40SystemProperties.class, VBox40Media.class },
            { 4, 1, VBox40Manage.class, VBox40SystemProperties.class, VBox40Media.class },
        };
        // One VBoxSystem serves every row, so assumeVersion has to replace the classes chosen for
        // the previous version.
        VBoxSystem vbox = new VBoxSystem();
        for (Object[] c : cases) {
            // The patch number 12 is the same in every row; only major and minor vary.
            vbox.assumeVersion(new VBoxVersion((Integer) c[0], (Integer) c[1], 12));
            assertEquals(c[2], vbox.getVBoxManage().getClass());
            assertEquals(c[3], vbox.getSystemProperties().getClass());
            assertEquals(c[4], vbox.getMedia().getClass());
        }
    }

    @Test
    public void systemPropertiesNeedTheHardDiskFolderOnlyBefore40() throws Exception {
        // Output without a "Default hard disk folder" line; the padding after the colon must not
        // reach the result.
        String[] without = { "Default machine folder:          C:\\VMs", "Log history count: 3" };
        try {
            // Before 4.0 the hard disk folder line is required, so parsing fails even when only
            // the machine folder is asked for.
            new FakeVBox(3, 2).answer(without).getMachineFolder();
            fail();
        } catch (VBoxManageParseException expected) {
        }
        // From 4.0 the same output is enough, and the value comes back trimmed.
        assertEquals("C:\\VMs", new FakeVBox(4, 0).answer(without).getMachineFolder());
        assertEquals("/hd", new FakeVBox(3, 1).answer("Default machine folder: /vms", "Default hard disk folder: /hd").getHardDiskFolder());
        try {
            // 4.0 still requires the machine folder line.
            new FakeVBox(4, 0).answer("Default hard disk folder: /hd").getMachineFolder();
            fail();
        } catch (VBoxManageParseException expected) {
        }
        try {
            // On 4.1 asking for the hard disk folder throws a VBoxException, with no output
            // queued.
            new FakeVBox(4, 1).getHardDiskFolder();
            fail();
        } catch (VBoxException expected) {
        }
    }

    @Test
    public void vmListKeepsTheNameAndUuidOfEachQuotedLine() throws Exception {
        // Only a quoted name followed by a braced UUID counts; the inaccessible entry, the line
        // without an id and the empty line are dropped, while the parentheses inside the name are
        // kept.
        assertEquals(Collections.singletonMap("My VM (320x480)", "1a2b-3c"), AbstractSystemProperties.parseVMList(
                new String[] { "\"My VM (320x480)\" {1a2b-3c}", "<inaccessible> {99}", "\"noid\"", "" }));
        // findVM looks the name up in the list output and gives a VM carrying that line's UUID,
        // "2" for "b".
        FakeVBox vbox = new FakeVBox(4, 1).answer("\"a\" {1}", "\"b\" {2}");
        assertEquals("2", ((AbstractVM) vbox.findVM("b")).getUUID());
    }

    @Test
    public void setHdUuidAnswersTheNewUuid() throws Exception {
        // The "UUID changed to:" line supplies the new UUID returned by setHdUuid.
        FakeVBox vbox = new FakeVBox(4, 1).answer("UUID changed to: 5e1f-2");
        assertEquals("5e1f-2", vbox.setHdUuid("/d.vmdk"));
        // The disk path is passed unchanged after internalcommands sethduuid.
        assertEquals(Arrays.asList("internalcommands", "sethduuid", "/d.vmdk"), vbox.calls.get(0));
        try {
            // An answer without the "UUID changed to:" line must throw.
            vbox.answer("done").setHdUuid("/d.vmdk");
            fail();
        } catch (VBoxManageParseException expected) {
        }
    }

    @Test
    public void errorLinesFailACommandAndMakeItsMessage() throws Exception {
        ShellCommand command = new ShellCommand(new File("VBoxManage"), new String[] { "list", "vms" });
        // An indented "error:" and a "Warning:" line pass without an exception.
        AbstractManage.detectErrors(command, new String[] { "  error: indented", "Warning: old settings" });
        // Each of these prefixes fails the command, and the message joins the command line with
        // the offending line.
        for (String line : new String[] { "ERROR: gone", "Syntax error: bad", "[!] broken" }) {
            try {
                AbstractManage.detectErrors(command, new String[] { "fine", line });
                fail(line);
            } catch (VBoxCommandParseException expected) {
                assertEquals("VBoxManage list vms returned unexpected output: " + line, expected.getMessage());
            }
        }

        // The message keeps the text after "Error:", "Details:" and "[!]", one line each with a
        // trailing newline, and drops the "VBoxManage: error:" line; when no line matches, it
        // falls back to "<command> failed with result <code>".
        assertEquals("busy\ncode 5\nmore\n", new VBoxCommandFailedException("VBoxManage startvm x", 1,
                new String[] { "VBoxManage: error: skipped", "Error: busy", "Details: code 5", "[!] more" }).getMessage());
        assertEquals("VBoxManage startvm x failed with result 1",
                new VBoxCommandFailedException("VBoxManage startvm x", 1, new String[] { "oops" }).getMessage());
    }
}
