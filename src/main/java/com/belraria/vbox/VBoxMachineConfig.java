package com.belraria.vbox;

/**
 * VBoxMachineConfig. This class is a skeleton of the structure used to store information about
 * a virtualbox machine. Do not depend on this class to be time stable. A prime reason for this
 * class to exist is to allow finding information not available through the VBoxManage
 * command line tool.
 *
 */
public class VBoxMachineConfig {

    /** Machine element */
    public Machine machine;

    /** Machine element */
    public static class Machine {
        /** hardware in machine */
        public Hardware hardware;
    }

    /** Hardware element */
    public static class Hardware {
        /** BIOS in hardware */
        public Bios bios;
    }

    /** BIOS element */
    public static class Bios {
        /** Logo in BIOS, if any is set */
        public Logo logo;
    }

    /** Logo element */
    public static class Logo {
        /**
         * Plain public fields default to false, 0 and null until filled in. Per the field comment,
         * Bios.logo is null when no logo is set, so walk the chain with null checks.
         */
        public boolean fadeIn;
        public boolean fadeOut;
        public int displayTime;
        public String imagePath;
    }
}
