/*
 * Parses a gpu.txt file of "key value" lines from a data folder into a fixed set of GPU flags,
 * then answers feature questions from them. read is the only way to build an instance, and it
 * never throws. The query methods treat a missing vendor line, or a missing file, as matching
 * every case.
 */
package io.github.lanberen.mhs2port;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

final class GpuInfo {
    final boolean known, bc, eds, vids;
    final int vendor;
    final String name;

    private GpuInfo(boolean known, int vendor, boolean bc, String name, boolean eds, boolean vids) {
        this.known = known;
        this.vendor = vendor;
        this.bc = bc;
        this.name = name;
        this.eds = eds;
        this.vids = vids;
    }

    /**
     * Each line is trimmed and split at its first space; lines with no value and unknown keys are
     * skipped, and later lines overwrite earlier ones. An I/O error or a bad number ends parsing
     * but keeps what was already read. Integer.decode accepts forms like 0x13B5 or 5067, and since
     * it runs before known is set, a bad first vendor line leaves known false.
     */
    static GpuInfo read(File dataDir) {
        boolean known = false, bc = true, eds = false, vids = false;
        int vendor = 0;
        String name = "";
        try {
            if (dataDir != null) {
                for (String line : Files.readAllLines(new File(dataDir, "gpu.txt").toPath())) {
                    String[] p = line.trim().split(" ", 2);
                    if (p.length < 2)
                        continue;
                    switch (p[0]) {
                        case "vendor":
                            vendor = Integer.decode(p[1]);
                            known = true;
                            break;
                        case "bc":
                            // bc starts true and only an explicit 0 clears it, while eds and vids
                            // need an explicit 1.
                            bc = !p[1].equals("0");
                            break;
                        case "name":
                            name = p[1];
                            break;
                        case "eds":
                            eds = p[1].equals("1");
                            break;
                        case "vids":
                            vids = p[1].equals("1");
                            break;
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
        }
        return new GpuInfo(known, vendor, bc, name, eds, vids);
    }

    /**
     * With no vendor read this is true, as are mali and noBc, so an unknown GPU counts as matching
     * every check.
     */
    boolean adreno() {
        return !known || vendor == 0x5143;
    }

    boolean mali() {
        return !known || vendor == 0x13B5;
    }

    boolean noBc() {
        return !known || !bc;
    }
}
