/*
 * VM for 4.0 and later, inheriting the 3.2 startvm parsing and NAT port-forwarding rule handling
 * unchanged.
 */
package com.belraria.vbox.internal.vbox40;

import com.belraria.vbox.VBoxException;
import com.belraria.vbox.internal.VBoxSystem;
import com.belraria.vbox.internal.vbox32.VBox32VM;

public class VBox40VM extends VBox32VM {

	public VBox40VM(VBoxSystem vbox) {
		super(vbox);
	}

	public VBox40VM(VBoxSystem vbox, String name, String uuid) throws VBoxException {
		super(vbox, name, uuid);
	}
}
