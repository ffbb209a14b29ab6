/*
 * VBoxManage command for 4.0 and later, using AbstractManage unchanged.
 */
package com.belraria.vbox.internal.vbox40;

import com.belraria.vbox.internal.AbstractManage;
import com.belraria.vbox.internal.VBoxSystem;

public class VBox40Manage extends AbstractManage {

	public VBox40Manage(VBoxSystem vbox) {
		super(vbox);
	}
}
