/*
 * Tests ModFiles, which installs mods from documents opened through the content resolver into the
 * game folder's mods directory and also stores cheat files. The archives are built in memory by
 * the helpers here: zips, small 7z files, bare RAR5 headers and a PC ARC encrypted with Blowfish.
 * They are handed over as Docs.put Uris, either straight to ModFiles.importZip and importCheats or
 * through the game's picker and menu. Results are checked by the returned message, the dialog text
 * and the files left under mods.
 */
package io.github.lanberen.mhs2port;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class ModFilesTest {
    private File game;
    /**
     * The Robolectric application's resolver, which the direct importZip and importCheats calls
     * read the Docs.put Uris through.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void setUp() throws IOException {
        game = Ui.gameFolder();
        Docs.install();
    }

    /**
     * Builds a zip in memory from alternating entry names and texts; an odd count of arguments
     * fails at namesAndTexts[i + 1].
     */
    static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the central directory, so the bytes are taken only
        // after the try block ends.
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                z.putNextEntry(new ZipEntry(namesAndTexts[i]));
                z.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toByteArray();
    }

    /**
     * File.list returns null when mods doesn't exist yet, which is read here as no mods.
     */
    private String[] mods() {
        String[] names = new File(game, "mods").list();
        return names != null ? names : new String[0];
    }

    @Test
    public void aZipModFromThePickerInstallsAndAsksForARestart() throws Exception {
        GameActivity a = Ui.game();
        a.importMod();
        // Everything sits under one Wrap/ folder, and romfs/a.txt later lands directly in the mod
        // folder, so a single top folder is dropped; readme.txt still counts toward the two files.
        Uri uri = Docs.put("Cool Mod.zip", zip("Wrap/romfs/a.txt", "a", "Wrap/readme.txt", "b"));
        // Answers the picker that importMod started with the document, as the system picker would.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(uri));
        // Waits for ModImport to finish so that the result dialog is on screen.
        Ui.join("ModImport");

        assertNotNull(Ui.find(Ui.root(Ui.dialog()), "Mod added: Cool Mod: 2 files."));
        assertTrue(a.restartPending);
        File mod = new File(game, "mods/Cool Mod");
        assertEquals(mod, ModFiles.lastImported);
        assertTrue(new File(mod, "romfs/a.txt").isFile());
        // The same name again gets a number; a lone romfs/ is kept; nothing temporary is left.
        assertEquals("Cool Mod (2): 1 file.",
                ModFiles.importZip(resolver, Docs.put("Cool Mod.zip", zip("romfs/b.txt", "b")), game));
        assertTrue(new File(game, "mods/Cool Mod (2)/romfs/b.txt").isFile());
        // Sorted because File.list gives no fixed order; the listing shows exactly the two mod
        // folders.
        assertEquals(List.of("Cool Mod", "Cool Mod (2)"), List.of(mods()).stream().sorted().toList());
    }

    /** A PC archive holding one PC material, encrypted as the PC version ships it. */
    private static byte[] encryptedArc() throws Exception {
        // A 20-byte material: the MRL magic and a zero byte, then ArcPort.MRL_PC as a
        // little-endian int at offset 16.
        byte[] mrl = new byte[20];
        ByteBuffer.wrap(mrl).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] {'M', 'R', 'L', 0})
                .putInt(16, ArcPort.MRL_PC);
        Deflater d = new Deflater();
        d.setInput(mrl);
        d.finish();
        // 64 bytes is room enough for 20 deflated bytes; n is the compressed length actually
        // written.
        byte[] packed = new byte[64];
        int n = d.deflate(packed);
        // The ARC is 152 bytes of header plus the packed data, rounded up to a multiple of 8 for
        // the 8-byte Blowfish blocks; for example n = 20 gives (152 + 20 + 7) & ~7 = 176.
        byte[] arc = new byte[(152 + n + 7) & ~7];
        // After ARCC and two shorts, the one entry at 136 holds its type ArcPort.MATERIAL, the
        // packed size n, the unpacked size 20 and the data offset 152, where the packed bytes are
        // copied next.
        ByteBuffer.wrap(arc).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] {'A', 'R', 'C', 'C'})
                .putShort((short) 7).putShort((short) 1).putInt(136, ArcPort.MATERIAL)
                .putInt(140, n).putInt(144, mrl.length).putInt(148, 152);
        System.arraycopy(packed, 0, arc, 152, n);
        Cipher c = Cipher.getInstance("Blowfish/ECB/NoPadding");
        // Only the bytes after the first 8 are encrypted, so ARCC and the two shorts stay
        // readable; NoPadding works because that length is a multiple of 8.
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("QZHaM;-5:)dV#".getBytes(), "Blowfish"));
        // The words are byte-swapped before and after the cipher, so Blowfish sees each
        // little-endian word in big-endian order.
        byte[] body = swap(c.doFinal(swap(Arrays.copyOfRange(arc, 8, arc.length))));
        System.arraycopy(body, 0, arc, 8, body.length);
        return arc;
    }

    /**
     * Reads little-endian ints and writes them to a buffer that is big-endian by default,
     * reversing the bytes of each 4-byte word; the length must be a multiple of 4.
     */
    private static byte[] swap(byte[] b) {
        ByteBuffer in = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN), out = ByteBuffer.allocate(b.length);
        while (in.hasRemaining()) out.putInt(in.getInt());
        return out.array();
    }

    /** A 7z holding one stored (Copy) file; sizes as two-byte numbers. */
    private static byte[] sevenZip(String name, byte[] data) {
        byte[] n = (name + "\0").getBytes(StandardCharsets.UTF_16LE);
        // A 7z number whose first byte has the top bit set takes one more byte, so 0x8000 | length
        // encodes lengths below 0x4000 in two bytes.
        short size = (short) (0x8000 | data.length);
        // Raw 7z property ids: one packed stream of the given size, one folder with a single Copy
        // coder and the same unpacked size, then a files block with one UTF-16LE name.
        ByteBuffer h = ByteBuffer.allocate(40 + n.length).put(new byte[] {1, 4, 6, 0, 1, 9}).putShort(size)
                .put(new byte[] {0, 7, 0x0B, 1, 0, 1, 1, 0, 0x0C}).putShort(size)
                .put(new byte[] {0, 0, 5, 1, 0x11, (byte) (n.length + 1), 0}).put(n).put((byte) 0);
        byte[] header = Arrays.copyOf(h.array(), h.position());
        // The 32-byte start header gives the signature and version, the offset of the header (the
        // data length, since the header follows the data at once) and its size; both CRC fields
        // are left at 0.
        return ByteBuffer.allocate(32 + data.length + header.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[] {'7', 'z', (byte) 0xBC, (byte) 0xAF, 0x27, 0x1C, 0, 4}).putInt(0)
                .putLong(data.length).putLong(header.length).putInt(0).put(data).put(header).array();
    }

    private static int crc(String s) {
        CRC32 c = new CRC32();
        // getBytes uses the default charset, which is enough for the ASCII texts hashed here; the
        // cast keeps the low 32 bits for putInt.
        c.update(s.getBytes());
        return (int) c.getValue();
    }

    /** A 7z of two stored folders: "a" alone, with its CRC in the coders info, then "b" and "c". */
    private static byte[] twoFolders7z() {
        byte[] n = "a\0b\0c\0".getBytes(StandardCharsets.UTF_16LE);
        // The three packed streams are 3, 3 and 5 bytes of onetwothree. Folder one unpacks to 3
        // bytes and folder two to 8, split by substream counts 1 and 2, and b is stated as 3
        // bytes.
        ByteBuffer h = ByteBuffer.allocate(80).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[] {1, 4, 6, 0, 2, 9, 3, 8, 0, 7, 0x0B, 2, 0, 1, 1, 0, 1, 1, 0, 0x0C, 3, 8, 0x0A, 0,
                    (byte) 0x80}).putInt(crc("one")).put(new byte[] {0, 8, 0x0D, 1, 2, 9, 3, 0x0A, 1})
                .putInt(crc("two")).putInt(crc("three")).put(new byte[] {0, 0, 5, 3, 0x11, (byte) (n.length + 1), 0})
                .put(n).put(new byte[] {0, 0});
        byte[] header = Arrays.copyOf(h.array(), h.position());
        // The data is the 11 bytes of onetwothree, so the header's offset is 11.
        return ByteBuffer.allocate(32 + 11 + header.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[] {'7', 'z', (byte) 0xBC, (byte) 0xAF, 0x27, 0x1C, 0, 4}).putInt(0)
                .putLong(11).putLong(header.length).putInt(0).put("onetwothree".getBytes()).put(header).array();
    }

    private static byte[] rar5(byte... headers) {
        // Arrays.copyOf pads with zeros, so the bytes between the signature and offset 12 are zero
        // and the given headers start at 12.
        byte[] out = Arrays.copyOf(Rar5.SIGNATURE, 12 + headers.length);
        System.arraycopy(headers, 0, out, 12, headers.length);
        return out;
    }

    @Test
    public void sevenZipAndRar5ModsInstallAndPcArchivesComeOutPorted() throws Exception {
        String done = ModFiles.importZip(resolver, Docs.put("Big.7z", sevenZip("data.arc", encryptedArc())), game);
        // The one ARC inside is recognised as a PC archive and ported, and its single entry counts
        // as a material.
        assertEquals("Big: 1 file, 1 PC archive ported (0 textures, 0 sounds, 1 material).", done);
        byte[] arc = Files.readAllBytes(new File(game, "mods/Big/data.arc").toPath());
        // The ported copy starts with ARC and a zero byte instead of the encrypted ARCC magic.
        assertArrayEquals(new byte[] {'A', 'R', 'C', 0}, Arrays.copyOf(arc, 4));
        assertEquals("Two: 3 files.", ModFiles.importZip(resolver, Docs.put("Two.7z", twoFolders7z()), game));
        // c gets folder two's 8 bytes minus b's 3, so the last 5, three.
        assertEquals("three", Files.readString(new File(game, "mods/Two/c").toPath()));

        // A stored file: header size, file header with a data area, no flags, stored, name "r".
        byte[] rar = rar5((byte) 10, (byte) 2, (byte) 2, (byte) 2, (byte) 0, (byte) 2, (byte) 0, (byte) 0, (byte) 0,
                (byte) 1, (byte) 'r', (byte) 'h', (byte) 'i');
        // Header size 10 counts the ten bytes from the type through the name r, so the two bytes
        // after them, hi, are the data area of size 2.
        assertEquals("Rar Mod: 1 file.", ModFiles.importZip(resolver, Docs.put("Rar Mod.rar", rar), game));
        assertEquals("hi", Files.readString(new File(game, "mods/Rar Mod/r").toPath()));
    }

    /**
     * Passes only if the import throws an IOException whose message contains why; a normal return
     * reaches fail, whose AssertionError is not caught here.
     */
    private void assertRefused(String name, byte[] data, String why) throws IOException {
        try {
            ModFiles.importZip(resolver, Docs.put(name, data), game);
            fail(name);
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(why));
        }
    }

    @Test
    public void unsafeUnknownAndEncryptedArchivesAreRefusedLeavingNothing() throws IOException {
        // ../evil.txt climbs out of the mod folder; since mods is empty afterwards, ok.txt, which
        // comes first in the zip, is not left behind either.
        assertRefused("Bad.zip", zip("ok.txt", "a", "../evil.txt", "b"), "leaves its folder");
        // Text bytes match no archive signature, so the message names the kinds that are accepted.
        assertRefused("Notes.zip", "hello".getBytes(), "zip, RAR or 7z");
        // Header type 4 is RAR5's archive encryption header.
        assertRefused("Locked.rar", rar5((byte) 2, (byte) 4, (byte) 0), "encrypted RAR");
        // Checked after all three refusals: none of them left a folder in mods.
        assertEquals(0, mods().length);
    }

    /** Picks the document for "Import a mod" in the menu; returns the page shown after. */
    private View importThroughTheMenu(String name, byte[] data) throws Exception {
        GameActivity a = Ui.game();
        a.openMenu();
        Ui.click(Ui.root(Ui.dialog()), "Mods and cheats");
        Ui.click(Ui.root(Ui.dialog()), "Import a mod");
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Docs.put(name, data)));
        Ui.join("ModImport");
        return Ui.root(Ui.dialog());
    }

    @Test
    public void aSolidRar5KeepsItsWindowAndAnOldRarIsRefusedAsOld() throws Exception {
        byte[] solid;
        // A solid RAR5 from the test resources; solid archives carry their dictionary from one
        // file to the next, so later files decode only if it is kept between them.
        try (var in = getClass().getResourceAsStream("/rar5-solid.rar")) {
            solid = in.readAllBytes();
        }
        assertNotNull(Ui.find(importThroughTheMenu("Solid.rar", solid), "Mod added: Solid: 4 files."));
        // Each of the four unpacked files must come out at its full 4096 bytes.
        for (int i = 1; i <= 4; i++) assertEquals(4096, new File(game, "mods/Solid/test" + i + ".bin").length());

        // Rar! 1A 07 00 is the signature used before RAR5, followed by a short header.
        byte[] old = {'R', 'a', 'r', '!', 0x1A, 0x07, 0x00, (byte) 0xCF, (byte) 0x90, 0x73, 0};
        // Through the menu a refusal shows up as dialog text rather than a thrown exception.
        assertNotNull(Ui.find(importThroughTheMenu("Old.rar", old), "Couldn't add it: old RAR (version 4)"));
        // The old archive left no folder, so only Solid remains.
        assertEquals(List.of("Solid"), List.of(mods()));
    }

    @Test
    public void cheatsLandUnderTheBuildIdAndTurnOnThroughEnabledTxt() throws IOException {
        // Two cheats, each a bracketed name followed by its code lines, with a blank line between
        // them.
        Uri uri = Docs.put("Speed.txt", "[Fast walk]\n04000000 00A0 00000001\n\n[Max money]\n04000000 0B 0\n".getBytes());
        assertEquals("Speed", ModFiles.importCheats(resolver, uri, game));
        // The mod folder is named after the document without .txt, and the cheats go into its
        // cheats folder under a fixed file name.
        assertTrue(new File(game, "mods/Speed/cheats/E0CCC6BB309EBB8D.txt").isFile());
        assertEquals(List.of("Speed"), ModFiles.mods(game));

        // enabled.txt holds one enabled cheat name per line: enabling Max money and then turning
        // it off again leaves only Fast walk.
        ModFiles.setEnabled(game, "Speed", "Max money", true);
        ModFiles.setEnabled(game, "Speed", "Fast walk", true);
        ModFiles.setEnabled(game, "Speed", "Max money", false);
        assertEquals("Fast walk\n", Files.readString(new File(game, "mods/Speed/cheats/enabled.txt").toPath()));
        assertEquals(Set.of("Fast walk"), ModFiles.enabled(game, "Speed"));
        // Both cheats are listed whether enabled or not, in the order they appear in the file.
        assertEquals(List.of("Fast walk", "Max money"), ModFiles.cheats(game, "Speed"));

        // Two bad inputs: a code line with no bracketed name before it, and 1048577 zero bytes,
        // one more than 1 << 20.
        for (byte[] bad : new byte[][] {"04000000 00A0 1\n".getBytes(), new byte[(1 << 20) + 1]}) {
            try {
                ModFiles.importCheats(resolver, Docs.put("Bad.txt", bad), game);
                fail();
            } catch (IOException expected) {
            }
        }
        // Neither failed import left a Bad folder behind.
        assertFalse(new File(game, "mods/Bad").exists());
    }
}
