package com.belraria.webos.emulator.ui;

import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 Renders a simple dialog indicating some sort of severe warning occurred.
*/
public class WarningDialog
{
	private Display display;
	private String title;
	private String message;
	private int buttons;
	private Shell shell;
	private MessageBox box;

	/**
	 Creates a dialog with an title and a message.
	
	 @param display The display that owns the dialog
	 @param title The dialog title
	 @param message The dialog text message
	 @param buttons The buttons to appear in the dialog box
	*/
	public WarningDialog(Display display, String title, String message, int buttons)
	{
		this.display = display;
		this.title = title;
		this.message = message;
		this.buttons = buttons;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	/**
	 * Blocks until a button is pressed and returns that button's SWT constant, e.g. SWT.RETRY.
	 * Must run on the UI thread. The shell exists only to carry the title and icon.
	 */
	public int open()
	{
        shell = new Shell(display);
        shell.setText(title);
        InputStream appIcon = Images.getAppIcon();
        Image icon = Images.createImage(display, appIcon);
        shell.setImage(icon);

        // The warning icon is always shown alongside the caller's buttons, e.g. SWT.ABORT |
        // SWT.RETRY | SWT.IGNORE.
        box = new MessageBox(shell, SWT.ICON_WARNING | buttons);
        if (title != null)
        {
        	box.setText(title);
        }
        if (message != null)
        {
        	box.setMessage(message);
		}
        int result = box.open();
        close();
        icon.dispose();
        return result;
	}

	public void close()
	{
		// The checks make repeat calls, or calls before open(), do nothing.
		if (shell != null && !shell.isDisposed() && !display.isDisposed())
		{
			display.syncExec(new Runnable()
			{
				@Override
				public void run()
				{
					shell.dispose();
				}				
			});
		}
	}
}
