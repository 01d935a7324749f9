package io.github.lanberen.mhs2port;

/**
 * The constants of the only game the app contains.
 */
final class Game {

    /** The title id of the base game. */
    static final long APP_ID = 0x0100E21011446000L;

    /** Build id of the tested ExeFS. */
    static final String BUILD_ID = "e0ccc6bb309ebb8d80976a2b5d419a003ed204d2";

    /** Name of the game. */
    static final String NAME = "Monster Hunter Stories 2: Wings of Ruin";

    // Where each part of the game files lives: the first copy found wins.
    /** A file that marks a folder as the game's RomFS. */
    static final String ROMFS_MARKER = "nativeNXx64/appshader/AppShaderPackage.mfx";
    /** Files that must sit next to main in the ExeFS. */
    static final String[] EXEFS_EXTRA = {"subsdk0"};
    /** File name of a DLC's data; a glob, since the name is not fixed. */
    static final String DLC_MARKER = "data_dlc*.bin";
    /** A file that only an updated RomFS has, or null when it is not checked. */
    static final String UPDATE_MARKER = null;
    /** RomFS file whose length must match the known build's metadata size, or null. */
    static final String VERSION_FILE = null;
    /** The version the app was tested with. */
    static final String VERSION = "1.5.2";
    /** Known builds: build id, version, metadata size (or null). */
    static final String[][] KNOWN_BUILDS = {
            /* 1.5.2 */ {"e0ccc6bb309ebb8d80976a2b5d419a003ed204d2", "1.5.2", null},
    };
    /** Whether unknown builds are refused. */
    static final boolean STRICT_VERSION = false;

    /**
     * This class holds constants only, and the private constructor means no instance is ever made.
     * DumpScanner reads KNOWN_BUILDS rows by index: 0 is the 40-hex-digit build id, 1 the version
     * shown, and an optional 2 the metadata size, parsed as a decimal long.
     */
    private Game() {}
}
