package io.github.lanberen.mhs2port;

/** What the engine stand-in (stubs/engine/nier.c) last received. */
final class Engine {
    /** The last line of the named native call, such as "nativePad", or null when none came. */
    static native String last(String call);
}
