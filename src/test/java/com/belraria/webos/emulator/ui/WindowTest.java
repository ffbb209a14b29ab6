/*
 * Runs the emulator command with its windows, which needs a display. The tests cover a start that
 * passes the novacom check or skips it, and a start that stays held when novacom does not answer.
 * The last test drives the image picker from a helper thread that clicks as a user would. That
 * test runs the command in this JVM through CommandShell, so the helper can reach the SWT Display
 * and its shells.
 */
package com.belraria.webos.emulator.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belraria.webos.emulator.Program;
import com.belraria.webos.emulator.shell.Emulator;
import com.belraria.webos.sdk.SDK;
import com.belraria.webos.shell.CommandSet;
import com.belraria.webos.shell.CommandShell;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.Before;
import org.junit.Test;

/**
 * The window jobs: the start with a splash window, the novacom check before it, and the image
 * picker. They need a display (xvfb-run).
 */
public class WindowTest {
    private static final String VM = "Local_Image (320x480)";

    private Program p;

    @Before
    public void setUp() throws Exception {
        p = new Program();
        p.addImages();
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free port, and closing the socket leaves a port on
        // which nothing listens.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void windowStartCreatesAndStartsTheMachineThenEnds() throws Exception {
        assertEquals(0, p.run("--images-dir", p.images.getPath(), "--start", VM, "--no-novacom-check"));
        assertEquals("running", p.info(VM).get("VMState"));
    }

    @Test
    public void novacomCheckPassesWhenTheServiceAnswersOrIsNotAsked() throws Exception {
        int port = freePort();
        Process novacomd = new ProcessBuilder(new File("stubs/novacomd").getAbsolutePath(), String.valueOf(port)).start();
        try {
            // The sleep gives stubs/novacomd time to start listening on the port before the check
            // connects.
            Thread.sleep(1000);
            assertEquals(0, p.run("--images-dir", p.images.getPath(), "--start", VM, "--host", "localhost", "--port", String.valueOf(port)));
            assertEquals("running", p.info(VM).get("VMState"));
        } finally {
            novacomd.destroy();
        }
        p.vbox("controlvm", VM, "poweroff");
        // With --protocol tcp the start passes although novacomd has been stopped, so no novacom
        // check is asked for.
        assertEquals(0, p.run("--images-dir", p.images.getPath(), "--start", VM, "--protocol", "tcp", "--port", String.valueOf(port)));
        assertEquals("running", p.info(VM).get("VMState"));
    }

    @Test
    public void novacomNotAnsweringHoldsTheStartAtItsWarning() throws Exception {
        // Nothing listens on the fresh port, so the check gets no answer.
        Process emulator = p.start("emulator", "--images-dir", p.images.getPath(), "--start", VM, "--port", String.valueOf(freePort()));
        try {
            // The process is still running after 5 seconds and no machine exists, so the start
            // never got past the check.
            assertTrue(!emulator.waitFor(5, TimeUnit.SECONDS));
            assertNull(p.info(VM));
        } finally {
            // The process is killed and awaited so that it cannot outlive the test.
            emulator.destroyForcibly().waitFor();
        }
    }

    @Test
    public void pickerListsTheMachinesAndStartsTheChosenOne() throws Exception {
        // This run uses the test process's own VBOX_USER_HOME, so registry.json there is deleted
        // first, and the final check expects exactly one machine.
        File vboxHome = new File(System.getenv("VBOX_USER_HOME"));
        new File(vboxHome, "registry.json").delete();
        p.env.put("VBOX_USER_HOME", vboxHome.getPath());
        // user.home is set for this JVM because the command runs inside it.
        System.setProperty("user.home", p.home.getPath());

        final Thread ui = Thread.currentThread();
        final List<String> rows = new ArrayList<String>();
        Thread user = new Thread() {
            public void run() {
                // Polls every 100 ms, up to 300 times (about 30 seconds), until rows holds the
                // picker's entries.
                for (int i = 0; i < 300 && rows.isEmpty(); i++) {
                    // findDisplay gives null until the UI thread has made its Display, and the
                    // resulting NullPointerException is caught below.
                    final Display display = Display.findDisplay(ui);
                    try {
                        // syncExec runs the scan on the UI thread, the only thread that may touch
                        // SWT widgets.
                        display.syncExec(new Runnable() {
                            public void run() {
                                for (Shell shell : display.getShells()) {
                                    for (Control c : shell.getChildren()) {
                                        if (c instanceof Table && ((Table) c).getItemCount() > 0) {
                                            clickStart(shell, (Table) c, rows);
                                        }
                                    }
                                }
                            }
                        });
                    } catch (RuntimeException notYetUp) {
                        // no display yet, or one still being set up
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        user.start();

        CommandSet commands = new CommandSet();
        commands.addCommand("emulator", "emulator", Emulator.class);
        // parseCommand runs the picker's event loop on this thread until it ends. Without --start,
        // the picker is shown.
        int result = new CommandShell(SDK.getInfo(), commands, Logger.getLogger("test"))
                .parseCommand("emulator", new String[] { "--images-dir", p.images.getPath(), "--no-novacom-check" });
        // join waits until rows is complete before the asserts read it.
        user.join();

        assertEquals(0, result);
        // The picker lists the same five images as --list, in the same order, and the second row
        // is VM.
        assertArrayEquals(new String[] { "Local_Image (320x400)", VM, "Local_Image (480x800)", "Local_Image (1024x768)",
                "sdk-3.0 (1024x768)" }, rows.toArray());
        assertEquals("running", p.info(VM).get("VMState"));
        // Only the chosen machine was created.
        assertEquals(1, p.vbox("list", "vms").length);
    }

    /** Chooses the second row and presses Start, as a user would. */
    private static void clickStart(Shell shell, Table table, List<String> rows) {
        for (int i = 0; i < table.getItemCount(); i++) {
            rows.add(table.getItem(i).getText());
        }
        // setSelection sends no event in SWT, so the Selection event with the chosen item is sent
        // by hand.
        table.setSelection(1);
        Event select = new Event();
        select.item = table.getItem(1);
        table.notifyListeners(SWT.Selection, select);
        // Pressing the shell's default button starts the selected image, as the asserts after
        // parseCommand show.
        shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
    }
}
