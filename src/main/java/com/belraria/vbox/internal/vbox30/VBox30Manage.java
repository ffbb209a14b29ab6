/*
 * Adds no behaviour of its own; the VBoxSystem is passed straight up to AbstractManage.
 */
package com.belraria.vbox.internal.vbox30;

import com.belraria.vbox.internal.AbstractManage;
import com.belraria.vbox.internal.VBoxSystem;

public class VBox30Manage extends AbstractManage
{
  public VBox30Manage(VBoxSystem vbox) {
    super(vbox);
  }
}
