package io.github.lanberen.mhs2port;

import java.io.IOException;

// PLACEHOLDER: replaced by the real class (issue 3).
final class SteamSave {
    static long parseSteamId(String text) { return 0; }
    static byte[] decrypt(byte[] steamSlot) throws IOException { throw new IOException("todo"); }
    static byte[] toSwitch(byte[] decrypted) { return null; }
    static byte[] fromSwitch(byte[] switchSlot, long steamId64) { return null; }
}
