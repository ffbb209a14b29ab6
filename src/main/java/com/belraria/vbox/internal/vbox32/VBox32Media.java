package com.belraria.vbox.internal.vbox32;

import com.belraria.vbox.internal.AbstractMedia;
import com.belraria.vbox.internal.VBoxSystem;

/**
 * VirtualBox 3.2 uses the shared media behaviour unchanged.
 */
public class VBox32Media extends AbstractMedia {

	public VBox32Media(VBoxSystem vbox) {
		super(vbox);
	}

}
