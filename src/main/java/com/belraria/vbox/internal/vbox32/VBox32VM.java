/*
 * Builds VBoxManage command lines to start a VM and to manage NAT port-forwarding rules through
 * the "natpf1" option, and parses the text the tool prints. startVM runs startvm through the
 * owning VBoxSystem's VBoxManage command and hands the output to parseStartVM. addPortMap writes a
 * comma-joined rule with modify, getPortMaps reads those rules back from getVMInfo, and
 * removePortMap deletes a rule by its name.
 */
package com.belraria.vbox.internal.vbox32;

import com.belraria.vbox.PortMap;
import com.belraria.vbox.VBoxException;
import com.belraria.vbox.VBoxManageParseException;
import com.belraria.vbox.internal.VBoxSystem;
import com.belraria.vbox.internal.vbox31.VBox31VM;

import java.util.ArrayList;
import java.util.Map;

public class VBox32VM extends VBox31VM {

	public VBox32VM(VBoxSystem vbox) {
		super(vbox);
	}

	public VBox32VM(VBoxSystem vbox, String name, String uuid) throws VBoxException {
		super(vbox, name, uuid);
	}

	/*
	 * @see com.belraria.vbox.internal.vbox31.VBox31VM#startVM
	 */
	@Override
	protected void startVM(String name, String type) throws VBoxException {
		
		ArrayList<String> args = new ArrayList<String>();
		args.add("startvm");
		args.add(name);
		// With a null type no --type pair is added, so VBoxManage chooses how to start the VM.
		if(type != null) {
			args.add("--type");
			args.add(type);
		}
		
		String[] output = vbox.getVBoxManage().run(args);
		parseStartVM(output);
	}

	protected static void parseStartVM(String[] output) throws VBoxException {

		// look for the success message from the startvm command
		//      eg. 'VM "Sample VM" has been successfully started.'

		for(int i = 0; i < output.length; i++) {
			String text = output[i].trim();

			if(text.length() == 0)
				continue;

			// A line counts as success if it starts with "VM " and contains the phrase; if the
			// scan finds none, including on empty output, the method throws.
			if(text.startsWith("VM ") && text.contains("has been successfully started.")) {
				return;
			}
		}
		throw new VBoxManageParseException("failed to start VM", output);
	}

	@Override
	public void addPortMap(PortMap map) throws VBoxException {
		
        String name = map.getName();
        String protocol = map.getProtocol();
        int guestPort = map.getGuestPort();
        int hostPort = map.getHostPort();
		
		if(name == null || name.length() == 0)
			throw new VBoxException("name not set");
		if(protocol == null || protocol.length() == 0)
			throw new VBoxException("protocol not set");

		// Uppercasing makes "tcp" and "Tcp" pass the check; the rule itself stores the protocol
		// lowercased.
		protocol = protocol.toUpperCase();

		if(!(protocol.equals("TCP") || protocol.equals("UDP")))
			throw new VBoxException("protocol must be TCP or UDP");
		if(guestPort == 0)
			throw new VBoxException("guest port not set");
		if(hostPort == 0)
			throw new VBoxException("host port not set");
		// Zero is reported separately above; this catches negative ports and ports above 65535.
		if(guestPort < 1 || guestPort > 65535 || hostPort < 1 || hostPort > 65535)
			throw new VBoxException("invalid port range");

		String hostip = "";
		String guestip = "";
		
		// The IP fields stay blank, e.g. name "ssh", TCP, host 2222, guest 22 gives
		// "ssh,tcp,,2222,,22".
		String value = name + "," + protocol.toLowerCase() + "," + hostip + "," + hostPort + "," + guestip + "," + guestPort;
		modify("natpf1", value);
	}

	/**
	 * Reads the NAT rules that addPortMap writes. showvminfo lists each one as
	 * Forwarding(N)="name,proto,hostip,hostport,guestip,guestport".
	 */
	@Override
	public PortMap[] getPortMaps() throws VBoxException {
		ArrayList<PortMap> maps = new ArrayList<PortMap>();
		for(Map.Entry<String, String> entry : getVMInfo().entrySet()) {
			if(!entry.getKey().startsWith("Forwarding("))
				continue;
			// Limit -1 keeps trailing empty fields, so rules with blank IP fields still split into
			// six parts.
			String[] rule = entry.getValue().split(",", -1);
			if(rule.length != 6 || !rule[3].matches("[0-9]+") || !rule[5].matches("[0-9]+"))
				throw new VBoxManageParseException("invalid forwarding rule " + entry.getValue());
			// Field 5 is the guest port and field 3 the host port, in the order addPortMap writes
			// them.
			maps.add(new PortMap(rule[0], rule[1].toUpperCase(), Integer.parseInt(rule[5]), Integer.parseInt(rule[3])));
		}
		return maps.toArray(new PortMap[maps.size()]);
	}

	@Override
	public void removePortMap(PortMap map)  throws VBoxException {
		String name = map.getName();
		if(name == null || name.length() == 0)
			throw new VBoxException("name not set");

		// Deletion matches on the name alone; the map's protocol and ports are ignored.
		modify("natpf1", "delete", name);
	}

}
