/*
 * Adds nothing to AbstractMedia; the constructor only hands the VBoxSystem to the superclass.
 */
package com.belraria.vbox.internal.vbox31;

import com.belraria.vbox.internal.AbstractMedia;
import com.belraria.vbox.internal.VBoxSystem;

public class VBox31Media extends AbstractMedia
{
  public VBox31Media(VBoxSystem vbox) {
    super(vbox);
  }
}
