/*
 * Shows a small centred window with a splash image, the given name, the VM's name, and a message
 * label and progress bar that stay hidden until progress arrives. The progress callbacks inherited
 * from BasicProgressReporter update the superclass state first. They then forward to setText and
 * setProgress, which run their widget changes on the UI thread through display.syncExec, so a
 * worker thread can call them. open must run before the progress methods or close, because those
 * use the shell, label and bar that open creates. close disposes the shell along with the image,
 * colour and fonts this class allocated.
 */
package com.belraria.webos.emulator.ui;

import com.belraria.webos.emulator.EmulatorVM;
import com.belraria.osutil.BasicProgressReporter;

import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 Displays splash screen details while a VM loads.
*/
public class SplashScreen extends BasicProgressReporter
{
	private Display display;
	private String name;
	private Shell shell;
	private Image icon;
	private Image splashImage;	
	private Color whiteBackgroundColor;
	private Font nameFont;
	private Font messageFont;
	private Label messageLabel;
	private ProgressBar progressBar;
	private EmulatorVM vm;

	public SplashScreen(Display display, String name, EmulatorVM vm)
	{
		this.display = display;
		this.name = name;
		this.vm = vm;
	}
	
	/**
	 * Before open the shell is still null, so an unopened splash reports that it is not disposed.
	 */
	public boolean isDisposed()
	{
		if (shell != null)
		{
			return shell.isDisposed();
		}
		
		return false;
	}
	
	public Shell getShell()
	{
		return shell;
	}
	
	public void open()
	{
        shell = new Shell(display, 1);
        shell.setText(name);
        InputStream appIcon = Images.getAppIcon();
        icon = Images.createImage(display, appIcon);
        shell.setImage(icon);
        // The size must be set before createContents, which reads the shell width to size the
        // progress bar.
        shell.setSize(320, 480);
        
        Composite composite = createContents(shell);
        // createContents returns the shell itself, so these are the shell bounds. On a 1920x1080
        // primary monitor a 320x480 shell lands at (800, 300).
        Rectangle splashRect = composite.getBounds();
        Monitor monitor = display.getPrimaryMonitor();
        Rectangle rect = monitor.getBounds();
        int shellX = (rect.width - splashRect.width) / 2;
        int shellY = (rect.height - splashRect.height) / 2;
        shell.setLocation(shellX, shellY);
		
        shell.open();
	}
	
    private Composite createContents(Shell shell)
    {
        // This colour is allocated here and released in close.
        whiteBackgroundColor = new Color(shell.getDisplay(), 255,255,255);        
        shell.setBackground(whiteBackgroundColor);

        InputStream splash = Images.getSplashImage(vm);
        splashImage = Images.createImage(shell.getDisplay(), splash);
        
        // Widgets are placed directly on the shell in a single-column grid, so they stack top to
        // bottom in creation order.
        Composite parent = shell;
        
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        parent.setLayout(layout);		
        
        // App images
        Label splashImageLabel = new Label(parent, SWT.NONE);
        splashImageLabel.setBackground(parent.getBackground());
        splashImageLabel.setAlignment(SWT.CENTER);
        splashImageLabel.setImage(splashImage);
        
        GridData gd = new GridData(SWT.CENTER, SWT.BEGINNING, true, false);
        gd.verticalIndent = 20;
        splashImageLabel.setLayoutData(gd);
               
        // App name
        Label appName = new Label(parent, SWT.NONE);
        appName.setBackground(parent.getBackground());
        // The label's default font data is copied and set to 14 points. The new Font belongs to
        // this class and is disposed in close.
        FontData fontData[] = appName.getFont().getFontData();
        for (int i = 0; i < fontData.length; i++)
        {
        	fontData[i].setHeight(14);
        }
        nameFont = new Font(shell.getDisplay(), fontData);
        appName.setFont(nameFont);
        
        appName.setAlignment(SWT.CENTER);
        appName.setText(name);

        gd = new GridData(SWT.CENTER, SWT.BEGINNING, true, false);
        gd.verticalIndent = 20;
        appName.setLayoutData(gd);

        // VM info
        Label vmText = new Label(parent, SWT.CENTER | SWT.WRAP);
        vmText.setBackground(parent.getBackground());
        gd = new GridData();
        gd.verticalIndent = 10;
        gd.verticalSpan = 2;
        gd.horizontalAlignment = SWT.CENTER;
        gd.grabExcessHorizontalSpace = true;
        gd.verticalAlignment = SWT.FILL;
        gd.grabExcessVerticalSpace = false;
        vmText.setLayoutData(gd);        
        vmText.setAlignment(SWT.CENTER);
        vmText.setText(vm.getName());

        // Composite        
        Composite progressGroup = new Composite(shell, SWT.NONE);
        progressGroup.setBackground(shell.getBackground());
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        progressGroup.setLayout(gridLayout);
        gd = new GridData(SWT.CENTER, SWT.BEGINNING, true, false);
        gd.verticalIndent = 50;
        progressGroup.setLayoutData(gd);        

        // Message label
        messageLabel = new Label(progressGroup, SWT.NONE);
        messageLabel.setBackground(progressGroup.getBackground());
        fontData = messageLabel.getFont().getFontData();
        for (int i = 0; i < fontData.length; i++)
        {
        	fontData[i].setHeight(9);
        }
        messageFont = new Font(shell.getDisplay(), fontData);
        messageLabel.setFont(messageFont);        
        messageLabel.setAlignment(SWT.CENTER);
        // The label stays hidden until setText shows it with the first message.
        messageLabel.setVisible(false);
        gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        messageLabel.setLayoutData(gd);
        
        // Progress bar        
        progressBar = new ProgressBar(progressGroup, SWT.NONE);
        progressBar.setBackground(progressGroup.getBackground());
        gd = new GridData(SWT.CENTER, SWT.BEGINNING, false, false);
        // With the fixed 320-pixel shell width the bar gets a width hint of 213 pixels.
        gd.widthHint = shell.getSize().x * 2 / 3;
        progressBar.setLayoutData(gd);
        progressBar.setMinimum(0);
        progressBar.setMaximum(100);
        // While hidden the bar is full. setProgress resets its range and position when it first
        // shows it.
        progressBar.setSelection(100);
        progressBar.setVisible(false);
        
        return shell;
    }
    
	public void close()
	{
		// The check comes before syncExec because a disposed display cannot run it.
		if (!display.isDisposed())
		{
			display.syncExec(new Runnable()
			{
				@Override
				public void run()
				{
					// A second close finds the shell already disposed and skips the disposals, so
					// resources are not released twice.
					if (!shell.isDisposed())
					{					
				        splashImage.dispose();
						shell.dispose();
						icon.dispose();
						whiteBackgroundColor.dispose();
						nameFont.dispose();
						messageFont.dispose();
					}
				}			
			});
		}
	}
	
	public void setText(final String message)
	{
		if (!display.isDisposed())
		{
			display.syncExec(new Runnable()
			{
				@Override
				public void run()
				{
					if (!messageLabel.isDisposed())
					{
						// The first message reveals the label; later messages only replace its
						// text.
						if (!messageLabel.isVisible())
						{
							messageLabel.setVisible(true);
						}
						messageLabel.setText(message);
					}
				}			
			});
		}
	}
	
	public void setProgress(final long progress, final long total)
	{
		if (!display.isDisposed())
		{
			display.syncExec(new Runnable()
			{
				@Override
				public void run()
				{
					if (!progressBar.isDisposed())
					{
						if (!progressBar.isVisible())
						{
							progressBar.setVisible(true);
						}
						progressBar.setMinimum(0);
						
						// Totals that fit in an int are used directly as the bar's maximum.
						if (total <= Integer.MAX_VALUE)
						{
							progressBar.setMaximum((int)total);
							progressBar.setSelection((int)progress);
						}
						else
						{
							// Scale the values down to fit the progress bar's int range
							int ntotal = Integer.MAX_VALUE;
							// Larger totals are scaled to the int range by ratio. For example,
							// progress 2147483648 of total 4294967296 gives 0.5 × 2147483647,
							// which is about 1073741823.
							int nprogress = (int)((double)progress / total * ntotal);
							progressBar.setMaximum(ntotal);
							progressBar.setSelection(nprogress);
						}
					}
				}
				
			});
		}
	}
	
	@Override
	public void begin(String message, long total)
	{
		// The superclass records the message and total first, then the label shows the message and
		// the bar restarts at 0 of that total.
		super.begin(message, total);
		setMessage(message);
		setProgress(0, total);
	}
	
	@Override
	public void setMessage(String message)
	{
		// The superclass keeps its copy of the message before the label is updated.
		super.setMessage(message);
		setText(message);
	}
	
	@Override
	public void worked(long work)
	{
		super.worked(work);
		// The bar is redrawn from the superclass's counts after it has recorded the work, so the
		// display follows its running totals.
		setProgress(super.getWorked(), super.getTotal());
	}
	
	@Override
	public void done()
	{
		super.done();		
		// The bar is redrawn with the final counts, but the window stays open until close is
		// called.
		setProgress(super.getWorked(), super.getTotal());
	}
}
