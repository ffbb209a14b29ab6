/*
 * Draws SWT images into new images of a requested size. resizeImage stretches the whole source to
 * fit, while cropAndCenterImage keeps the source's scale and centers it, cropping on any axis
 * where it is too large and leaving margins where it is too small. Both methods dispose their GC
 * before returning a new Image, which the caller then owns.
 */
package com.belraria.webos.emulator.ui.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class ImageUtil {

   private ImageUtil() {
      
   }
   
   
   public static Image resizeImage(Display display, Image image, int width, int height) {
      Image resizedImage = new Image(display, width, height);
      GC gc = new GC(resizedImage);
      gc.setAntialias(SWT.ON);
      gc.setInterpolation(SWT.HIGH);
      // Source and target rectangles differ, so SWT scales the image without keeping its aspect
      // ratio; a 200x100 source drawn into 50x50 is squeezed horizontally.
      gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, 0, 0, width,
            height);
      gc.dispose();
      return resizedImage;
   }

   
   public static Image cropAndCenterImage(Display display, Image image, int w, int h) {
      int imageW = image.getBounds().width;
      int imageH = image.getBounds().height;

      Image croppedImage = new Image(display, w, h);
      GC gc = new GC(croppedImage);
      
      int srcX, srcW, destX, destW, srcY, srcH, destY, destH;
      
      // Example: an image 300 wide in w 200 copies source x 50 to 250 to dest x 0, while an image
      // 120 wide in w 200 copies all of it to dest x 40.
      if (imageW > w) {
         // croppedImage is smaller than image
         srcX = (imageW - w)/2;
         srcW = w;
         destX = 0;
         destW = w;
      } else {
         // croppedImage is larger than or equal to image
         srcX = 0;
         srcW = imageW;
         destX = (w - imageW)/2;
         destW = imageW;
      }
      
      // The same rule applies vertically, independently of width, so one axis may crop while the
      // other pads.
      if (imageH > h) {
         // croppedImage is smaller than image
         srcY = (imageH - h)/2;
         srcH = h;
         destY = 0;
         destH = h;
      } else {
         // croppedImage is larger than or equal to image
         srcY = 0;
         srcH = imageH;
         destY = (h - imageH)/2;
         destH = imageH;
      }
      
      gc.drawImage(image, srcX, srcY, srcW, srcH, destX, destY, destW, destH);
      gc.dispose();
      return croppedImage;
   }
}
