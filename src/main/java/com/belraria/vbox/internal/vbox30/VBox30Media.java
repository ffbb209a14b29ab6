/*
 * Adds nothing to AbstractMedia; the constructor only hands the VBoxSystem to the superclass.
 */
package com.belraria.vbox.internal.vbox30;

import com.belraria.vbox.internal.AbstractMedia;
import com.belraria.vbox.internal.VBoxSystem;

public class VBox30Media extends AbstractMedia
{
  public VBox30Media(VBoxSystem vbox) {
    super(vbox);
  }
}
