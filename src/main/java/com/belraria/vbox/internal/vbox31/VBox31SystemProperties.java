/*
 * Plugs VBox31VM into the AbstractSystemProperties factory hooks, binding each VM to this
 * VBoxSystem. createVM builds an empty VM through the no-argument hook, then has it create itself
 * under the given name and returns it.
 */
package com.belraria.vbox.internal.vbox31;

import com.belraria.vbox.IVBoxVM;
import com.belraria.vbox.VBoxException;
import com.belraria.vbox.internal.AbstractSystemProperties;
import com.belraria.vbox.internal.AbstractVM;
import com.belraria.vbox.internal.VBoxSystem;

public class VBox31SystemProperties
    extends AbstractSystemProperties
{
  public VBox31SystemProperties(VBoxSystem vbox) {
    super(vbox);
  }

  @Override
  protected AbstractVM newVM(String name, String uuid) throws VBoxException {
    return new VBox31VM(vbox, name, uuid);
  }

  @Override
  protected AbstractVM newVM() throws VBoxException {
    return new VBox31VM(vbox);
  }

  @Override
  public IVBoxVM createVM(String name) throws VBoxException {
    final AbstractVM vm = newVM();
    vm.create(name);

    return vm;
  }
}
