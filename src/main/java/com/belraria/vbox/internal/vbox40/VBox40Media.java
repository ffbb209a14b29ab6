/*
 * Media handling for 4.0 and later, using AbstractMedia unchanged.
 */
package com.belraria.vbox.internal.vbox40;

import com.belraria.vbox.internal.AbstractMedia;
import com.belraria.vbox.internal.VBoxSystem;

public class VBox40Media extends AbstractMedia {

	public VBox40Media(VBoxSystem vbox) {
		super(vbox);
	}

}
