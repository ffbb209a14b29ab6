/*
 * Holds one storage controller's name, bus type and chipset as mutable strings. The constructor
 * takes all three, and each setter replaces one, with no validation.
 */
package com.belraria.vbox;

/**
 * StorageController is a simple class for storing VirtualBox storage controller values.
 *
 */
public class StorageController {
    /**
     * These are the media type arguments that IVBoxVM.attachMedia and detachMedia take. The DVD
     * constant's value is "dvddrive", not "dvd", so use the constant rather than the name.
     */
    public static final String MEDIA_TYPE_HDD = "hdd";
    public static final String MEDIA_TYPE_DVD = "dvddrive";
    
    
    /**
     * CONTROLLER_TYPE_* values are meant for the type field and CHIPSET_* values for the chipset
     * field. Nothing here checks that a chipset fits the type, so mismatched pairs are stored as
     * given.
     */
    public static final String CONTROLLER_TYPE_IDE = "ide";
    public static final String CONTROLLER_TYPE_SATA = "sata";
    public static final String CONTROLLER_TYPE_SCSI = "scsi";
    public static final String CONTROLLER_TYPE_FLOPPY = "floppy";

    public static final String CHIPSET_LSILOGIC = "LsiLogic";
    public static final String CHIPSET_BUSLOGIC = "BusLogic";
    public static final String CHIPSET_INTELAHCI = "IntelAhci";
    public static final String CHIPSET_PIIX3 = "PIIX3";
    public static final String CHIPSET_PIIX4 = "PIIX4";
    public static final String CHIPSET_ICH6 = "ICH6";
    public static final String CHIPSET_I82078 = "I82078";

    /**
     * Any of these may be null, because neither the constructor nor the setters reject null.
     */
    private String name, type, chipset;

    public StorageController(String name, String type, String chipset) {
        this.name = name;
        this.type = type;
        this.chipset = chipset;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getChipset() {
        return chipset;
    }

    public void setChipset(String chipset) {
        this.chipset = chipset;
    }
}
