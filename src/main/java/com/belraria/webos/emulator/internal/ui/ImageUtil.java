package com.belraria.webos.emulator.internal.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * This is a utility class that provides methods for common image manipulation tasks.
 */
public class ImageUtil
{
	/**
	 * Private constructor, as all methods available in this class are static.
	 */
	private ImageUtil() {
		// No need to instantiate this class
	}

	/**
	 * Resizes the given image with the given dimensions, returning the
	 * scaled image in a new Image.
	 * 
	 * @param display the existing Display we can attach the new Image to.
	 * @param image the existing Image to resize.
	 * @param width the new image's width.
	 * @param height the new image's height.
	 * @return a newly-allocated Image object containing the scaled image.
	 */
	public static Image resizeImage(Display display, Image image, int width, int height) {
		// The caller owns the returned Image and must dispose it. The whole source is stretched to
		// width by height, so the aspect ratio is not kept.
		Image scaledImage = new Image(display, width, height);
		GC gc = new GC(scaledImage);
		gc.setAntialias(SWT.ON);
		gc.setInterpolation(SWT.HIGH);
		Rectangle r = image.getBounds();
		gc.drawImage(image, 0, 0, r.width, r.height, 0, 0, width, height);
		// Releases the drawing context before the image is handed back.
		gc.dispose();
		return scaledImage;
	}

	/**
	 * Takes the given image and crops it to the given size, centering it in the new image.  If
	 * the size is bigger than the existing image, it is centered with margins around it.
	 * 
	 * @param display the existing Display we can attach the new Image to.
	 * @param image the existing Image to crop, which cannot be null.
	 * @param size the new size of the Image, which cannot be null.
	 * @return a newly-allocated Image object containing the cropped and centered image.
	 */
	public static Image cropAndCenterImage(Display display, Image image, Point size) {
		Rectangle r = image.getBounds();
		int ix = r.width;
		int iy = r.height;
		int sx = size.x;
		int sy = size.y;
		Image scaledImage = new Image(display, sx, sy);
		GC gc = new GC(scaledImage);
		int srcX, srcY, srcW, srcH, dstX, dstY, dstW, dstH;
		if (ix > sx) {
			// Takes the middle slice. For example, a 200-pixel-wide image cropped to 150 starts at
			// srcX 25. Odd differences round down.
			srcX = (ix - sx)/2;
			srcW = sx;
			dstX = 0;
			dstW = sx;
		} else {
			srcX = 0;
			srcW = ix;
			// A 100-pixel-wide image in a 150-wide result is drawn at dstX 25, which leaves a
			// margin on each side.
			dstX = (sx - ix)/2;
			dstW = ix;
		}
		if (iy > sy) {
			srcY = (iy - sy)/2;
			srcH = sy;
			dstY = 0;
			dstH = sy;
		} else {
			srcY = 0;
			srcH = iy;
			dstY = (sy - iy)/2;
			dstH = iy;
		}
		gc.drawImage(image, srcX, srcY, srcW, srcH, dstX, dstY, dstW, dstH);
		gc.dispose();
		return scaledImage;
	}
	
}
