/*
 * Shows a launcher window that lists each supported image and resolution pair as a table row, and
 * starts the chosen virtual machine. open() builds the shell, calls createContents to fill the
 * table and wire the listeners, then sizes and centers the window. A double-click on a row, or the
 * launch button, passes that row's stored image and resolution to selectImage. The quitAppOnClose
 * flag is shared by the shell's dispose listener and selectImage. It is cleared before the window
 * closes for a launch, so closing does not quit the app, and it is set again when a launch error
 * reopens the window.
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
 * <p>The <code>ImagePicker</code> class displays a simple launcher dialog that 
 * allows the user to choose a virtual machine image and resolution if 
 * provided no other command line parameters.</p>
 */
public class ImagePicker {

	/** The minimum width of this window. */
    private final static int MIN_WIDTH = 280;

    /** The minimum height of this window. */
    private final static int MIN_HEIGHT = 140;
    
	/** The maximum width of this window. */
    private final static int MAX_WIDTH = 640;

    /** The maximum height of this window. */
    private final static int MAX_HEIGHT = 480;

    /** The image manager. */
    private ImageManager manager;

    /** The emulator application that owns this dialog. */
    private PalmEmulatorApp app;

    /** The display for the UI. */
	private Display display;

	/** The title of the dialog. */
	private String title;
	
    /** The application shell. */
    private Shell shell;

    /** The icon image. */
    private Image icon;

    /** Flag indicating if app needs to quit on shell close. */
    private boolean quitAppOnClose;

	/** Logger instance. */
    private final Logger logger = Logger.getLogger("com.belraria.webos.emulator.ui");

	/**
	 * <p>Creates a new dialog that prompts the user to select an image 
	 * and resolution when not provded on the command line.</p> 

	 * @param manager The image manager. 
	 * @param app The emulator application.
	 */
	public ImagePicker(ImageManager manager, PalmEmulatorApp app) {
		this.manager = manager;
		this.app = app;
		this.display = app.getDisplay();
		this.title = app.getAppName();
		// Closing the picker quits the app by default; selectImage clears this only while a launch
		// is under way.
		this.quitAppOnClose = true;
	}
	
	/**
	 * <p>Returns <code>true</code> if this window is disposed. Returns 
	 * <code>false</code> if it is shown.</p>
	 * 
	 * @return Disposed state flag.
	 */
	public boolean isDisposed() {
		// The shell is null before the first open(), so a picker that was never opened also counts
		// as disposed.
		return shell == null || shell.isDisposed();
	}
	
	/**
	 * <p>Creates the UI and opens the shell.</p>
	 *
	 */
	public void open() {
		
		shell = new Shell(display, SWT.TITLE | SWT.CLOSE | SWT.MIN | SWT.MAX | SWT.RESIZE);
		shell.setText(title);
		shell.setSize(MIN_WIDTH, MIN_HEIGHT);
		// The minimum of 280 by 140 still applies after the packed size below replaces this
		// initial size.
		shell.setMinimumSize(MIN_WIDTH, MIN_HEIGHT);

		InputStream appIcon = Images.getAppIcon();
		icon = Images.createImage(display, appIcon);
		shell.setImage(icon);
		
		shell.setLayout(new FillLayout());
		
		Control contents = createContents(shell);
		
		shell.pack();
		
		// Pads the packed size by 10 pixels and clamps it to 640 by 480: a packed 300 by 200 shell
		// becomes 310 by 210, while a packed 700 by 500 becomes 640 by 480.
		int initialWidth = shell.getSize().x + 10;
		int initialHeight = shell.getSize().y + 10;
		
		if (initialWidth > MAX_WIDTH) {
			initialWidth = MAX_WIDTH;
		}

		if (initialHeight > MAX_HEIGHT) {
			initialHeight = MAX_HEIGHT;
		}
		
		shell.setSize(initialWidth, initialHeight);
		
		// createContents returns the shell itself, so these are the shell's bounds after the
		// resize above; the offsets center that size on the primary monitor's width and height.
		Rectangle contentsRect = contents.getBounds();
		Monitor monitor = display.getPrimaryMonitor();
		Rectangle rect = monitor.getBounds();

		int shellX = (rect.width - contentsRect.width) / 2;
		int shellY = (rect.height - contentsRect.height) / 2;
		shell.setLocation(shellX, shellY);
		
		// Releases the window icon, and quits the app unless selectImage cleared quitAppOnClose
		// before closing for a launch.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				icon.dispose();
				if (quitAppOnClose) {
					app.quit();		
				}
			}
		});
		
		shell.open();
	}

	/** 
	 * Closes this window and releases system resources.
	 */
	public void close() {
		if (shell != null && !shell.isDisposed() && !display.isDisposed()) {
			// syncExec runs the dispose on the UI thread and waits for it, so close() can be
			// called from other threads; the guard skips this when the shell was never opened or
			// is already gone.
			display.syncExec(new Runnable() {
				public void run() {
					shell.dispose();
				}
			});
		}
	}

	/**
	 * Create content into the shell for the select dialog.
	 */
	private Control createContents(Shell shell) {

		FormLayout layout = new FormLayout();
		// Replaces the FillLayout set by open(), so the table and button are placed by the
		// FormData attachments at the end of this method.
		shell.setLayout(layout);
		
		// Without SWT.MULTI the table allows at most one selected row, which matches the launch
		// button's single-item check.
		final Table table = new Table(shell, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        table.setHeaderVisible(false);
        table.setLinesVisible(false);
        
        final TableColumn column = new TableColumn(table, SWT.NONE);
        column.setResizable(false);
        
		EmulatorImage[] images;
		try {
			
			images = manager.getImages();
		
			Arrays.sort(images, new ImageComparator());
			
		} catch (EmulatorException e) {
			
			logger.log(Level.SEVERE, "Could not get images", e);
			// On failure the table stays empty and the launch button never becomes enabled.
			images = new EmulatorImage[0];

		}
		
		int lastItemIndent = 0;
		ResolutionComparator sorter = new ResolutionComparator();
		for (EmulatorImage image : images) {

			String imageName = image.getName();
			// Normalizes the name for the prefix tests below: for example "nova-cust-image-foo-bar
			// 1" becomes "FOOBAR1". Dots are kept, which is why "SDK3.0" is tested alongside
			// "SDK30".
			imageName = imageName
					.replace("nova-cust-image-", "")
					.replace("-", "")
					.replace(" ", "")
					.toUpperCase();
			
			EmulatorResolution[] resolutions = image.getResolutions();
			
			Arrays.sort(resolutions, sorter);
			
			// A row is listed only if all three tests pass. The TAB size requires one of the first
			// prefix group, the PRE3 size requires LOCAL, CAT or SDK22, and SDK30 or SDK3.0 images
			// drop both the DEFAULT and ALT sizes. For example, a CAT image at the TAB size fails
			// the first test and is skipped.
			for (EmulatorResolution res : resolutions) {
			
				// only list resolutions that the image family supports
				if ((res.getWidth() != ImageManager.TAB_WIDTH || res.getHeight() != ImageManager.TAB_HEIGHT 
							|| imageName.startsWith("LOCAL") 
		        			|| imageName.startsWith("MAIN")
		        			|| imageName.startsWith("DART")
		        			|| imageName.startsWith("DUVAL")
		        			|| imageName.startsWith("DUBO")
		        			|| imageName.startsWith("DAIQ")
		        			|| imageName.startsWith("SDK30")
		        			|| imageName.startsWith("SDK3.0")) &&
					(res.getWidth() != ImageManager.PRE3_WIDTH || res.getHeight() != ImageManager.PRE3_HEIGHT 
								|| imageName.startsWith("LOCAL") 
		        			|| imageName.startsWith("CAT")
		        			|| imageName.startsWith("SDK22")) &&
		        	((res.getWidth() != ImageManager.DEFAULT_WIDTH || res.getHeight() != ImageManager.DEFAULT_HEIGHT)
		        	&&
		        	(res.getWidth() != ImageManager.ALT_WIDTH || res.getHeight() != ImageManager.ALT_HEIGHT)
		        				|| !imageName.startsWith("SDK30") 
		        				&& !imageName.startsWith("SDK3.0"))) {
		        	
			        // A resolution with no VM name gets no row.
			        String name = EmulatorVM.getVMName(image, res);
			        
			        if (name != null) {
			        	TableItem item = new TableItem(table, SWT.NONE);
				        item.setText(0, name);
			        	
				        InputStream is = Images.getVMIcon(res);
		    	        // Each row owns its own icon, which the item's dispose listener releases
		    	        // when the table is disposed.
		    	        final Image icon = Images.createImage(shell.getDisplay(), is);
		    	        item.setImage(0, icon);
		    	        item.addDisposeListener(new DisposeListener() {
		    	        	public void widgetDisposed(DisposeEvent e) {
		    	        		icon.dispose();
		    	        	}
		    	        });
		    	        
		        		// These keys are read back by the table's selection listener and by the
		        		// launch button to recover the chosen pair.
		        		item.setData("image", image);
		        		item.setData("res", res);
	
		        		// Records the cell's x offset. Only the value from the last added row is
		        		// kept, and it stays 0 when no row is added.
		        		lastItemIndent = item.getBounds(0).x;
			        }
		        }
		        
			}
		}

		final int itemIndent = lastItemIndent;
		// The column width is the table's client width less that offset; the resize listener below
		// reapplies the same formula.
		column.setWidth(table.getClientArea().width - itemIndent);
		table.pack();
		column.pack();

        final Button launchButton = new Button(shell, SWT.PUSH);
		launchButton.setText(" Start Emulator ");
		launchButton.setAlignment(SWT.CENTER);
		// Stays disabled until a row carrying both keys is selected.
		launchButton.setEnabled(false);
		
		table.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				if (e != null && e.item != null) {
			
	        		EmulatorImage image = (EmulatorImage) e.item.getData("image");
	            	EmulatorResolution res = (EmulatorResolution) e.item.getData("res");
			                
	        		launchButton.setEnabled(image != null && res != null);
				}
			}
			
			// A double-click or Enter on a row launches directly, without going through the
			// button.
			public void widgetDefaultSelected(SelectionEvent e) {
				if (e != null && e.item != null) {
					
	        		EmulatorImage image = (EmulatorImage) e.item.getData("image");
	            	EmulatorResolution res = (EmulatorResolution) e.item.getData("res");
			                
	        		if (image != null && res != null) {
	        			selectImage(image, res);
	        		}
				}
			}
		});
		
		
		/** Resize in width the single column according to the
		 * client area of the table. */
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
		        // Does nothing when no row is selected.
		        if (items.length == 1) {
		        	TableItem item = items[0];
		        	
		        	EmulatorImage image = (EmulatorImage) item.getData("image");
	            	EmulatorResolution res = (EmulatorResolution) item.getData("res");
			                
	        		if (image != null && res != null) {
	        			selectImage(image, res);
	        		}
		        }
			}
		});

		// As the default button, it is triggered by Enter pressed in the shell.
		shell.setDefaultButton(launchButton);
		
		FormData buttonData = new FormData();
		buttonData.bottom = new FormAttachment(100, -4);
		buttonData.right = new FormAttachment(100, -4);
		launchButton.setLayoutData(buttonData);

		FormData tableData = new FormData();
		tableData.left = new FormAttachment(0, 0);
		tableData.top = new FormAttachment(0, 0);
		// The table fills the shell above the button with a 4 pixel gap, and the button sits 4
		// pixels in from the bottom right corner.
		tableData.bottom = new FormAttachment(launchButton, -4, SWT.TOP);
		tableData.right = new FormAttachment(100, 0);
		table.setLayoutData(tableData);

		return shell;
	}
	

	/**
	 * <p>Launches the virtual machine with the specified <code>image</code>
	 * from which the virtual machine will be launched.</p>
	 * 
	 * @param image The VM image.
	 * @param res The VM resolution.
	 */
	private void selectImage(EmulatorImage image, EmulatorResolution res) {
		
		try {
			
			EmulatorVM vm = manager.getVM(image, res);
			
			// A VM that is already running keeps the picker open and only reports an error.
			if (vm.isRunning()) {
				String message = "The virtual machine \"" + image.getName() + "\" is already in use";
				ErrorDialog dialog = new ErrorDialog(display, app.getAppName(), message);
				dialog.open();
				return;
			}
			
			// Cleared before close() so the dispose listener does not quit the app while the
			// launch proceeds.
			quitAppOnClose = false;
			close();
			
			app.launchEmulator(vm, new PalmEmulatorApp.LaunchListener() {
				 
				public void vmStarted() {
					// Ends the app once the launch reports that the VM started.
					app.quit();
				}
				
				public void vmError(Exception e) {
					if (!display.isDisposed()) {
	    				// Runs on the UI thread: shows the error, restores quitAppOnClose, and
	    				// opens a fresh shell and icon, because the earlier ones were disposed by
	    				// close().
	    				display.syncExec(new Runnable() {
	    					public void run() {
	    						ErrorDialog dialog = new ErrorDialog(display, app.getAppName(), e.getMessage());
	    						dialog.open();
	    						
	    						quitAppOnClose = true;
	    						open();
	    					}
	    				});
					}
				}
			});
			
				
		} catch (EmulatorException e) {
			
			// Logs and reports the failure; when it comes from getVM, the picker has not been
			// closed and stays usable.
			logger.log(Level.SEVERE, "Emulator exception", e);
			ErrorDialog dialog = new ErrorDialog(display, app.getAppName(), e.getMessage());
			dialog.open();
			
		}
	}
}
