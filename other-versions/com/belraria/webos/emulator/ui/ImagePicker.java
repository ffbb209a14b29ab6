/*
 * Window listing emulator virtual machines, one row per image and resolution, from which the user
 * starts one. A single click on a row enables the Start button, and a double click or the button
 * calls selectImage. selectImage refuses a VM that is already running. Otherwise it closes the
 * picker without quitting and launches the VM, then quits the app once the VM starts or reopens
 * the picker with an error if the launch fails. The quitAppOnClose flag, read by the shell's
 * dispose listener, decides whether closing the window ends the application.
 */
package com.belraria.webos.emulator.ui;

import com.belraria.webos.emulator.EmulatorException;
import com.belraria.webos.emulator.EmulatorImage;
import com.belraria.webos.emulator.EmulatorResolution;
import com.belraria.webos.emulator.EmulatorVM;
import com.belraria.webos.emulator.ImageManager;
import com.belraria.webos.emulator.shell.ImageComparator;
import com.belraria.webos.emulator.shell.ResolutionComparator;

import java.io.InputStream;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Displays a list of Images.
 * 
 */
public class ImagePicker {

    /**
     * Window size bounds: the shell starts at the minimum and cannot shrink below it, and after
     * packing it is cut down to at most the maximum.
     */
    private static final int MIN_WIDTH = 280;
    private static final int MIN_HEIGHT = 140;
    private static final int MAX_WIDTH = 640;
    private static final int MAX_HEIGHT = 480;

    private ImageManager manager;

    private PalmEmulatorApp app;
    private Display display;
    private String title;

    private Shell shell;
    private Image icon;

    /**
     * Read when the shell is disposed; true makes closing the window quit the app, and selectImage
     * clears it while handing over to a launch.
     */
    private boolean quitAppOnClose;
    private final Logger logger = Logger.getLogger("com.belraria.webos.emulator.ui");

    public ImagePicker(ImageManager manager, PalmEmulatorApp app) {
        this.manager = manager;
        this.app = app;
        // Display and title are read once here, so every reopen of the window uses the same ones.
        this.display = app.getDisplay();
        this.title = app.getAppName();
        this.quitAppOnClose = true;
    }

    public boolean isDisposed() {
        // True before the first open as well as after the window is gone.
        return shell == null || shell.isDisposed();
    }

    public void open() {
        // A new shell on each call, so open can run again after the window was disposed, as the
        // launch error path does.
        shell = new Shell(display, SWT.CLOSE | SWT.TITLE | SWT.MIN | SWT.MAX | SWT.RESIZE);
        shell.setText(title);
        shell.setSize(MIN_WIDTH, MIN_HEIGHT);
        shell.setMinimumSize(MIN_WIDTH, MIN_HEIGHT);

        InputStream appIcon = Images.getAppIcon();
        icon = Images.createImage(display, appIcon);
        shell.setImage(icon);
        shell.setLayout(new FillLayout());

        Control contents = createContents(shell);

        // Sizes the shell to fit the table and button before the clamp below; e.g. a packed width
        // of 720 becomes 640 while a height of 300 stays 300.
        shell.pack();

        // Limit the shell size to MAX_WIDTH and MAX_HEIGHT
        int initialWidth = shell.getSize().x;
        int initialHeight = shell.getSize().y;

        if (initialWidth > MAX_WIDTH) {
            initialWidth = MAX_WIDTH;
        }

        if (initialHeight > MAX_HEIGHT) {
            initialHeight = MAX_HEIGHT;
        }

        shell.setSize(initialWidth, initialHeight);

        // Position the shell in the center

        Rectangle contentsRect = contents.getBounds();
        Monitor monitor = display.getPrimaryMonitor();
        Rectangle rect = monitor.getBounds();
        // The returned control is the shell itself, so its size is centred on the primary monitor;
        // e.g. a 1280 by 800 monitor and a 640 by 300 shell give a location of 320, 250.
        int shellX = (rect.width - contentsRect.width) / 2;
        int shellY = (rect.height - contentsRect.height) / 2;
        shell.setLocation(shellX, shellY);

        shell.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                // Frees the window icon; the row icons are freed by their own dispose listeners.
                icon.dispose();
                if (quitAppOnClose) {
                    app.quit();
                }
            }
        });

        shell.open();
    }

    public void close() {
        // Disposes through syncExec so a caller on another thread is served; nothing happens if
        // the window was never opened or is already gone.
        if (shell != null && !shell.isDisposed() && !display.isDisposed()) {
            display.syncExec(new Runnable() {
                public void run() {
                    shell.dispose();
                }
            });
        }
    }

    private Control createContents(Shell shell) {
        FormLayout layout = new FormLayout();
        shell.setLayout(layout);

        final Table table = new Table(shell, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        table.setHeaderVisible(false);
        table.setLinesVisible(false);
        final TableColumn column = new TableColumn(table, SWT.NONE);
        column.setResizable(false);

        EmulatorImage[] images;
        try {
            // Images are listed in case-insensitive name order; if the manager fails, the error is
            // logged and the table is left empty so the window still opens.
            images = manager.getImages();
            Arrays.sort(images, new ImageComparator());
        } catch (EmulatorException e) {
            logger.log(Level.SEVERE, "Could not get images", e);
            images = new EmulatorImage[0];
        }

        // Indent of the item text, taken from the bounds of the last added item.
        int lastItemIndent = 0;
        ResolutionComparator sorter = new ResolutionComparator();
        for (EmulatorImage image : images) {
            EmulatorResolution[] resolutions = image.getResolutions();
            // Within an image, rows follow ResolutionComparator order, narrowest first.
            Arrays.sort(resolutions, sorter);
            for (EmulatorResolution res : resolutions) {
                String name = EmulatorVM.getVMName(image, res);
                // A combination for which EmulatorVM gives no name gets no row.
                if (name != null) {
                    TableItem item = new TableItem(table, SWT.NONE);
                    item.setText(0, name);
                    InputStream is = Images.getVMIcon(res);
                    // Each row has its own icon, freed when the row is disposed.
                    final Image icon = Images.createImage(shell.getDisplay(), is);
                    item.setImage(0, icon);
                    item.addDisposeListener(new DisposeListener() {
                        public void widgetDisposed(DisposeEvent e) {
                            icon.dispose();
                        }
                    });
                    // The image and resolution are stored on the row so the selection listeners
                    // can read them back.
                    item.setData("image", image);
                    item.setData("res", res);
                    lastItemIndent = item.getBounds(0).x;
                }
            }
        }
        final int itemIndent = lastItemIndent;

        // The column fills the table's client area minus the text indent, so rows span the visible
        // width; the resize listener below repeats this on every resize.
        column.setWidth(table.getClientArea().width - itemIndent);
        table.pack();
        column.pack();

        final Button launchButton = new Button(shell, SWT.PUSH);
        launchButton.setText(" Start Emulator ");
        launchButton.setAlignment(SWT.CENTER);
        // Disabled until a row carrying both values is selected.
        launchButton.setEnabled(false);

        table.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                // A single click only enables the button, and only when the row holds both an
                // image and a resolution.
                if (e != null && e.item != null) {
                    EmulatorImage image = (EmulatorImage)e.item.getData("image");
                    EmulatorResolution res = (EmulatorResolution)e.item.getData("res");
                    launchButton.setEnabled(image != null && res != null);
                }
            }
            // Double click or Enter on a row launches directly.
            public void widgetDefaultSelected(SelectionEvent e) {
                if (e != null && e.item != null) {
                    EmulatorImage image = (EmulatorImage)e.item.getData("image");
                    EmulatorResolution res = (EmulatorResolution)e.item.getData("res");
                    if (image != null && res != null) {
                        selectImage(image, res);
                    }
                }
            }
        });

        table.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                super.controlResized(e);
                column.setWidth(table.getClientArea().width - itemIndent);
            }
        });

        launchButton.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
            }
            public void widgetSelected(SelectionEvent e) {
                TableItem[] items = table.getSelection();
                // The table has no SWT.MULTI style, so at most one row can be selected.
                if (items.length == 1) {
                    TableItem item = items[0];
                    EmulatorImage image = (EmulatorImage)item.getData("image");
                    EmulatorResolution res = (EmulatorResolution)item.getData("res");
                    if (image != null && res != null) {
                        selectImage(image, res);
                    }
                }
            }
        });

        // Enter in the window presses the Start button.
        shell.setDefaultButton(launchButton);

        FormData buttonData = new FormData();
        // The button is pinned 4 pixels from the bottom-right corner, and the table fills the rest
        // of the window, stopping 4 pixels above the button.
        buttonData.bottom = new FormAttachment(100, -4);
        buttonData.right = new FormAttachment(100, -4);
        launchButton.setLayoutData(buttonData);

        // Lay out the table
        FormData tableData = new FormData();
        tableData.left = new FormAttachment(0, 0);
        tableData.top = new FormAttachment(0, 0);
        tableData.bottom = new FormAttachment(launchButton, -4, SWT.TOP);
        tableData.right = new FormAttachment(100, 0);
        table.setLayoutData(tableData);

        // Returns the shell, which open uses for centring.
        return shell;
    }

    private void selectImage(EmulatorImage image, EmulatorResolution res) {
        try {
            EmulatorVM vm = manager.getVM(image, res);
            // A running VM is reported and left alone, and the picker stays open.
            if (vm.isRunning()) {
                String message =
                    "The virtual machine \""
                    + image.getName()
                    + "\" is already in use";
                ErrorDialog dialog = new ErrorDialog(display, app.getAppName(), message);
                dialog.open();
                return;
            }

            // Cleared before closing so the dispose listener does not quit the app while the
            // launch goes on.
            quitAppOnClose = false;
            close();

            app.launchEmulator(vm, new PalmEmulatorApp.LaunchListener() {
                public void vmStarted() {
                    // Once the VM is up, the whole application quits.
                    app.quit();
                }
                public void vmError(final Exception e) {
                    // The callback may arrive on another thread, so the dialog and the reopen run
                    // through syncExec; nothing is shown if the display is already gone.
                    if (! display.isDisposed()) {
                        display.syncExec(new Runnable() {
                            public void run() {
                                ErrorDialog dialog = new ErrorDialog(display, app.getAppName(),
                                        e.getMessage());
                                dialog.open();
                                // Restored so that closing the reopened picker quits the app
                                // again.
                                quitAppOnClose = true;
                                open();
                            }
                        });
                    }
                }
            });
        } catch (EmulatorException e) {
            // Failures getting or launching the VM are logged and shown in an error dialog.
            logger.log(Level.SEVERE, "Emulator exception", e);
            ErrorDialog dialog = new ErrorDialog(display, app.getAppName(), e.getMessage());
            dialog.open();
        }
    }
}
