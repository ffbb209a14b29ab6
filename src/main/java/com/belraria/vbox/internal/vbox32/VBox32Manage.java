package com.belraria.vbox.internal.vbox32;

import com.belraria.vbox.internal.AbstractManage;
import com.belraria.vbox.internal.VBoxSystem;

/**
 * VirtualBox 3.2 uses the shared manage behaviour unchanged.
 */
public class VBox32Manage extends AbstractManage {

	public VBox32Manage(VBoxSystem vbox) {
		super(vbox);
	}
}
