/*
 * Modal about dialog: open builds its own shell under the parent, fills it through createContents,
 * and then runs the event loop until the shell is disposed. The contents are a two-column grid
 * holding a 100 by 100 copy of the app image beside the app name and version. Systems other than
 * macOS also get an OK button row. Both images created here are disposed together with the shell.
 */
package com.belraria.webos.emulator.ui;

import com.belraria.osutil.OSUtil;
import com.belraria.webos.emulator.internal.ui.ImageUtil;

import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Displays About Dialog
 * 
 */
public class AboutBox extends Dialog {
    private final Logger logger = Logger.getLogger("com.belraria.webos.emulator.ui");

    public AboutBox(Shell parent) {
        // Application-modal, so the application's other windows take no input while it is open.
        super(parent, SWT.TITLE | SWT.CLOSE | SWT.BORDER | SWT.APPLICATION_MODAL);
        setText(Labels.getAboutLabel());
    }

    /**
     * Opens the dialog and blocks until it is closed.
     * 
     * @return 0 indicates dialog was create and launched correctly; it does not indicate that
     *          the images loaded correctly.
     */
    public int open() {
        // A fresh shell on each call, styled with the flags passed to the superclass.
        Shell shell = new Shell(getParent(), getStyle());
        shell.setText(getText());
        createContents(shell);
        shell.open();

        Display display = getParent().getDisplay();
        // Nested event loop: it keeps dispatching events until the user closes the dialog, which
        // is what makes open block.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        // Always 0 once the dialog is gone.
        return 0;
    }

    /**
     * Creates the about dialog contents.
     */
    protected void createContents(final Shell shell) {

        RowLayout rlayout = new RowLayout(SWT.VERTICAL);
        // Each row takes the dialog's width, so the OK button can be centered in its row.
        rlayout.fill = true;
        shell.setLayout(rlayout);
        // Two columns put the image in the first cell and the text in the second.
        Composite parent = new Composite(shell, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        parent.setLayout(layout);

        InputStream appIcon = Images.getAppIcon();
        // Used as the dialog's window icon and freed by the dispose listener below.
        final Image icon = Images.createImage(shell.getDisplay(), appIcon);
        shell.setImage(icon);

        // Add the app icon image
        final Label imageLabel = new Label(parent, SWT.NONE);
        try {
            InputStream aboutImage = Images.getAboutImage();
            Image original = Images.createImage(shell.getDisplay(), aboutImage);
            // The resized copy is a separate image, so the original can be freed at once; only the
            // copy stays on the label.
            Image newImg = ImageUtil.resizeImage(shell.getDisplay(), original, 100, 100);
            original.dispose();
            imageLabel.setImage(newImg);
        } catch (Exception e) {
            // Any failure to load or resize only logs a warning and leaves the label without an
            // image, so the dialog still opens.
            logger.log(Level.WARNING, "failed to load splash image", e);
        }
        // The icon and the resized image go with the dialog.
        shell.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent event) {
                icon.dispose();
                // Checked because the label has no image when loading failed.
                if (imageLabel.getImage() != null) {
                    imageLabel.getImage().dispose();
                }
            }
        });


        Label versionLabel = new Label(parent, SWT.NONE);
        String name = Labels.getAppName();
        String version = Labels.getAppVersion();
        // Starts with a newline so the name sits lower beside the image, followed by a line of
        // "Version " and the version string.
        versionLabel.setText("\n" + name
                                                + "\n"
                                                + "Version " + version);
        versionLabel.setAlignment(SWT.CENTER);

        // On macOS no button row is added, so the dialog has no OK button and is closed through
        // the window controls.
        if (!OSUtil.isMacOSX()) {
            // Placeholder for button row
            Composite buttonRow = new Composite(shell, SWT.NONE);
            layout = new GridLayout();
            GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
            buttonRow.setLayout(layout);
            buttonRow.setData(data);

            // OK Button
            Button ok = new Button(buttonRow, SWT.PUSH | SWT.CENTER);
            ok.setText("OK");
            data = new GridData(SWT.CENTER, SWT.CENTER, true, false);
            data.widthHint = 75;
            ok.setLayoutData(data);
            ok.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent event) {
                    // Closing the shell disposes it, which ends the loop in open and runs the
                    // dispose listener.
                    shell.close();
                }
            });
            // Makes Enter activate OK.
            shell.setDefaultButton(ok);
        }
        // Sizes the shell to its contents, since no fixed size is set.
        shell.pack();
    }
}
