/*
 * Shows a modal error message box with an optional title and message, both settable through the
 * constructors or setters before open. open creates a hidden parent shell carrying the app icon
 * and blocks on the box, then disposes the shell and the icon.
 */
package com.belraria.webos.emulator.ui;

import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Displays an error dialog.
 * 
 */
public class ErrorDialog {

    private Display display;
    private String title;
    private String message;

    private Shell shell;
    private MessageBox box;

    public ErrorDialog(Display display) {
        this.display = display;
    }

    public ErrorDialog(Display display, String title) {
        this.display = display;
        this.title = title;
    }

    public ErrorDialog(Display display, String title, String message) {
        this.display = display;
        this.title = title;
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Opens the dialog and blocks until it is dismissed.
     * 
     * @return the result of the message box
     */
    public int open() {

        // Never opened itself; it only parents the message box and supplies its icon.
        shell = new Shell(display);
        if (title != null) {
            shell.setText(title);
        }

        InputStream appIcon = Images.getAppIcon();
        Image icon = Images.createImage(display, appIcon);
        shell.setImage(icon);

        box = new MessageBox(shell, SWT.ICON_ERROR);
        if (title != null) {
            box.setText(title);
        }

        if (message != null) {
            box.setMessage(message);
        }

        // Blocks until the box is dismissed and returns the id of the button used.
        int result = box.open();
        close();
        // Freed only after the shell that used it is gone.
        icon.dispose();
        return result;
    }

    public void close() {
        if (shell != null && !shell.isDisposed() && !display.isDisposed()) {
            // Runs the dispose on the UI thread, so close can be called from another thread; it
            // does nothing once the shell or the display is already disposed.
            display.syncExec(new Runnable() {
                public void run() {
                    shell.dispose();
                }
            });
        }
    }
}
