/*
 * Checks the VM classes of each VirtualBox version against FakeVBox. It covers the AbstractVM
 * parsers for showvminfo, getextradata and createvm output, then the VBoxManage arguments each
 * version sends and the answers it accepts for create, modify, start, port maps and storage.
 * Indexes into calls count every VBoxManage call the fake saw, including lookups made before the
 * command under test. Queued answers must therefore follow that same order.
 */
package com.belraria.vbox.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.belraria.vbox.PortMap;
import com.belraria.vbox.StorageController;
import com.belraria.vbox.VBoxManageParseException;
import com.belraria.vbox.internal.vbox30.VBox30VM;
import com.belraria.vbox.internal.vbox31.VBox31VM;
import com.belraria.vbox.internal.vbox32.VBox32VM;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * How the virtual machines of each VirtualBox version read and write through VBoxManage.
 */
public class VBoxVMTest {
    /**
     * Answer that start expects before 3.2.
     */
    private static final String[] SESSION_OPENED = { "Waiting for the remote session to open...",
            "Remote session has been successfully opened (pid=23361)." };
    /**
     * Answer that start expects from 3.2 on.
     */
    private static final String[] VM_STARTED = { "Waiting for VM \"x\" to power on...", "VM \"x\" has been successfully started." };

    @Test
    public void vmInfoAndExtraDataLinesBecomeProperties() throws Exception {
        // Each line is split at its first '=', so "a=b" stays whole in the value; quotes are
        // removed from a value wrapped in double quotes, while keys keep theirs. A value opening
        // with a single quote stays as is, and "junk" (no '=') and "=x" (empty key) are dropped,
        // leaving 4 entries.
        Map<String, String> info = AbstractVM.parseVMInfo(new String[] { "name=\"a=b\"", "\"IDE-0-0\"=\"/d.vmdk\"", "junk",
                "=x", "memory=512", "ostype='Linux26\"" });
        assertEquals("a=b", info.get("name"));
        assertEquals("/d.vmdk", info.get("\"IDE-0-0\""));
        assertEquals("512", info.get("memory"));
        assertEquals("'Linux26\"", info.get("ostype"));
        assertEquals(4, info.size());

        Map<String, String> all = new HashMap<String, String>();
        all.put("GUI/LastCloseAction", "powerOff");
        all.put("a b", "c, d");
        // With "enumerate" each "Key: K, Value: V" line becomes an entry; a comma inside the
        // value, as in "c, d", stays part of it, and "No value set!" adds nothing.
        assertEquals(all, AbstractVM.parseGetExtraData("enumerate", new String[] { "Key: GUI/LastCloseAction, Value: powerOff",
                "Key: a b, Value: c, d", "No value set!" }));
        // For a single key, "Value: 7" is stored under the key asked for; "No value set!" gives an
        // empty map.
        assertEquals(new HashMap<String, String>(Map.of("k", "7")), AbstractVM.parseGetExtraData("k", new String[] { "Value: 7" }));
        assertEquals(0, AbstractVM.parseGetExtraData("k", new String[] { "No value set!" }).size());
    }

    @Test
    public void createVmNeedsTheCreatedLineAndAUuid() throws Exception {
        // Both the "created and registered" line and a UUID line are needed; the UUID is returned
        // and the settings line is ignored.
        assertEquals("12-34", AbstractVM.parseCreateVM(new String[] { "Virtual machine 'x' is created and registered.",
                "UUID: 12-34", "Settings file: '/x.vbox'" }));
        // Either line alone must throw VBoxManageParseException.
        for (String[] bad : new String[][] { { "UUID: 12" }, { "Virtual machine 'x' is created." } }) {
            try {
                AbstractVM.parseCreateVM(bad);
                fail();
            } catch (VBoxManageParseException expected) {
            }
        }
    }

    @Test
    public void optionsTakeOneDashBefore31AndTwoFrom31() throws Exception {
        // create makes one call before createvm, so the first, empty answer goes to it and the
        // second to createvm.
        FakeVBox v30 = new FakeVBox(3, 0).answer().answer("Virtual machine 'n' is created and registered.", "UUID: u30");
        VBox30VM vm30 = new VBox30VM(v30);
        vm30.create("n");
        vm30.modify("memory", "512MB");
        // 3.0 writes options with one dash; calls.get(0) is the call made before createvm.
        assertEquals(Arrays.asList("createvm", "-name", "n", "-register"), v30.calls.get(1));
        assertEquals(Arrays.asList("modifyvm", "u30", "-memory", "512MB"), v30.calls.get(2));

        // The first answer lists a VM named "n", so creating "n" must throw a VBoxException.
        FakeVBox v31 = new FakeVBox(3, 1).answer("\"n\" {u0}");
        try {
            new VBox31VM(v31).create("n");
            fail();
        } catch (com.belraria.vbox.VBoxException expected) {
        }
        // The failed create used call 0; creating "m" adds its earlier call at index 1 and
        // createvm at index 2.
        v31.answer().answer("Virtual machine 'm' is created and registered.", "UUID: u31");
        VBox31VM vm31 = new VBox31VM(v31);
        vm31.create("m");
        vm31.modify("memory", "512");
        // From 3.1 options take two dashes, and modify addresses the VM by the UUID from createvm.
        assertEquals(Arrays.asList("createvm", "--name", "m", "--register"), v31.calls.get(2));
        assertEquals(Arrays.asList("modifyvm", "u31", "--memory", "512"), v31.calls.get(3));
    }

    @Test
    public void startVmAnswerDiffersFrom32() throws Exception {
        // 3.1 accepts the session-opened answer and rejects the VM-started one.
        FakeVBox v31 = new FakeVBox(3, 1).answer(SESSION_OPENED).answer(VM_STARTED);
        VBox31VM vm31 = new VBox31VM(v31, "x", "u");
        vm31.startHeadless(false);
        // The VM is started by UUID, and false gives the headless type.
        assertEquals(Arrays.asList("startvm", "u", "--type", "headless"), v31.calls.get(0));
        try {
            vm31.start();
            fail();
        } catch (VBoxManageParseException expected) {
        }

        FakeVBox v32 = new FakeVBox(3, 2).answer(VM_STARTED).answer(SESSION_OPENED);
        VBox32VM vm32 = new VBox32VM(v32, "x", "u");
        // From 3.2 the answers swap: VM-started is accepted and session-opened is rejected; true
        // gives the vrdp type.
        vm32.startHeadless(true);
        assertEquals(Arrays.asList("startvm", "u", "--type", "vrdp"), v32.calls.get(0));
        try {
            vm32.start();
            fail();
        } catch (VBoxManageParseException expected) {
        }
        // A plain start sends no --type, and the call is recorded even though its answer is
        // rejected.
        assertEquals(Arrays.asList("startvm", "u"), v32.calls.get(1));

        // 3.0 accepts the session-opened answer for start, so no exception may occur.
        new VBox30VM(new FakeVBox(3, 0).answer(SESSION_OPENED), "x", "u").start();
    }

    @Test
    public void portMapsAreReadWhereEachVersionWritesThem() throws Exception {
        // 3.1 keeps port maps as extra data under this prefix, one entry per field of each named
        // map.
        String key = "Key: VBoxInternal/Devices/pcnet/0/LUN#0/Config/";
        VBox31VM vm31 = new VBox31VM(new FakeVBox(3, 1).answer(key + "ssh/HostPort, Value: 5522", key + "ssh/GuestPort, Value: 22",
                key + "ssh/Protocol, Value: TCP", key + "web/HostPort, Value: x", "Key: CustomVideoMode1, Value: 320x480x32"), "x", "u");
        PortMap[] maps = vm31.getPortMaps();
        assertEquals(2, maps.length);
        // The order of the maps is not fixed, so the one wanted is picked by name.
        PortMap ssh = maps[0].getName().equals("ssh") ? maps[0] : maps[1];
        assertArrayEquals(new Object[] { "TCP", 22, 5522 }, new Object[] { ssh.getProtocol(), ssh.getGuestPort(), ssh.getHostPort() });

        // 3.2 reads Forwarding(n)="name,protocol,host ip,host port,guest ip,guest port" from
        // showvminfo.
        FakeVBox v32 = new FakeVBox(3, 2).answer("name=\"x\"", "Forwarding(0)=\"ssh,tcp,,5523,,22\"",
                "Forwarding(1)=\"dns,udp,127.0.0.1,5353,,53\"");
        VBox32VM vm32 = new VBox32VM(v32, "x", "u");
        maps = vm32.getPortMaps();
        assertEquals(2, maps.length);
        PortMap dns = maps[0].getName().equals("dns") ? maps[0] : maps[1];
        // "udp" comes back as "UDP", with guest port 53 and host port 5353.
        assertArrayEquals(new Object[] { "UDP", 53, 5353 }, new Object[] { dns.getProtocol(), dns.getGuestPort(), dns.getHostPort() });

        vm32.removePortMap(dns);
        vm32.addPortMap(dns);
        // Index 0 was the showvminfo read; removal deletes the rule by name.
        assertEquals(Arrays.asList("modifyvm", "u", "--natpf1", "delete", "dns"), v32.calls.get(1));
        assertEquals(Arrays.asList("modifyvm", "u", "--natpf1", "dns,udp,,5353,,53"), v32.calls.get(2));
        try {
            // A rule with fewer than six fields must throw.
            new VBox32VM(new FakeVBox(3, 2).answer("Forwarding(0)=\"ssh,tcp,5523\""), "x", "u").getPortMaps();
            fail();
        } catch (VBoxManageParseException expected) {
        }
    }

    @Test
    public void attachedMediaAreScannedUntilAPortHasNoDevice() throws Exception {
        // Media keys are "<controller>-<port>-<device>"; "emptydrive" is skipped, and the scan
        // ends at port 2, which has no device 0, so port 3 is never read.
        VBox31VM vm = new VBox31VM(new FakeVBox(3, 1).answer("storagecontrollername0=\"IDE Controller\"",
                "storagecontrollertype0=\"PIIX4\"", "\"IDE Controller-0-0\"=\"/d.vmdk\"", "\"IDE Controller-0-1\"=\"emptydrive\"",
                "\"IDE Controller-1-0\"=\"/x.iso\"", "\"IDE Controller-3-0\"=\"/lost.iso\""), "x", "u");
        StorageController ide = vm.getStorageController("IDE Controller");
        // The chipset comes from storagecontrollertype with the same index as the matching name.
        assertEquals("PIIX4", ide.getChipset());
        assertArrayEquals(new String[] { "/d.vmdk", "/x.iso" }, vm.getAttachedMedia(ide));
        // A controller not in the output gives null rather than an exception.
        assertEquals(null, vm.getStorageController("SATA"));
    }
}
