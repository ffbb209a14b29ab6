/*
 * Opens bundled picture resources as streams, chosen by use: splash pictures and list icons by
 * screen height, and the app icon by operating system. createImage turns such a stream into an SWT
 * image and closes the stream.
 */
package com.belraria.webos.emulator.ui;

import com.belraria.osutil.OSUtil;
import com.belraria.webos.emulator.EmulatorResolution;
import com.belraria.webos.emulator.EmulatorVM;
import com.belraria.webos.emulator.ImageManager;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Loads images from a jar file.
 * 
 */
public class Images {

    private static final String PIXI_LISTITEM = "/com/belraria/webos/emulator/ui/pixi-listitem.png";
    private static final String PRE_LISTITEM = "/com/belraria/webos/emulator/ui/pre-listitem.png";
    private static final String PRE = "/com/belraria/webos/emulator/ui/pre.png";
    private static final String PIXI = "/com/belraria/webos/emulator/ui/pixi.png";
    private static final String APP_ICON = "/com/belraria/webos/emulator/ui/app-icon.png";
    private static final String APP_ICON_WIN = "/com/belraria/webos/emulator/ui/app-icon.ico";

    public static InputStream getSplashImage(EmulatorVM vm) {
        // Only an exact match with ImageManager.ALT_HEIGHT selects the PIXI picture, and every
        // other height gets the PRE one; getVMIcon below applies the same rule to a resolution's
        // height.
        if (vm.getScreenHeight() == ImageManager.ALT_HEIGHT) {
            return Images.class.getResourceAsStream(PIXI);
        } else {
            return Images.class.getResourceAsStream(PRE);
        }
    }

    public static InputStream getAboutImage() {
        // Always the PNG icon, whatever the operating system.
        return Images.class.getResourceAsStream(APP_ICON);
    }

    public static InputStream getVMIcon(EmulatorResolution res) {
        if (res.getHeight() == ImageManager.ALT_HEIGHT) {
            return Images.class.getResourceAsStream(PIXI_LISTITEM);
        } else {
            return Images.class.getResourceAsStream(PRE_LISTITEM);
        }
    }

    public static InputStream getAppIcon() {
        // Windows gets the .ico resource, and every other system the .png one.
        if (OSUtil.isWindows()) {
            return Images.class.getResourceAsStream(APP_ICON_WIN);
        } else {
            return Images.class.getResourceAsStream(APP_ICON);
        }
    }

    /**
     * Makes an image of one of the streams above and closes the stream. The caller disposes the
     * image.
     */
    public static Image createImage(Display display, InputStream stream) {
        try {
            return new Image(display, stream);
        } finally {
            // The stream is closed whether or not decoding succeeds; a failure while closing is
            // ignored, so the image or the decoding error still reaches the caller.
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }
}
