/*
 * Adds no behaviour of its own; the VBoxSystem is passed straight up to AbstractManage.
 */
package com.belraria.vbox.internal.vbox31;

import com.belraria.vbox.internal.AbstractManage;
import com.belraria.vbox.internal.VBoxSystem;

public class VBox31Manage extends AbstractManage
{
  public VBox31Manage(VBoxSystem vbox) {
    super(vbox);
  }
}
