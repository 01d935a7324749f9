/*
 * Tests SteamSave, which turns a Switch save slot into a Steam one and back. A slot of seeded
 * random bytes with a zeroed id field is converted with fromSwitch for a fixed account, and
 * SaveFiles.install converts it back to the same bytes. decrypt opens it so that the header can be
 * checked: the id, the fixed opening words, a SHA-1 of the content and a JAMCRC of the account's
 * key. It also checks that decrypt refuses an unreadable slot and that parseSteamId accepts only
 * well-formed Steam64 ids.
 */
package io.github.lanberen.mhs2port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Random;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class SteamSaveTest {
    /** Steam32 12345: its seed is the 266th, not the first. */
    private static final long ACCOUNT = 76561197960265728L + 12345;

    /** A Switch slot of random bytes, with 0 where the Steam32 id goes. */
    private static byte[] switchSlot() {
        byte[] slot = new byte[8421496];
        // A fixed seed makes the slot the same on every run.
        new Random(3).nextBytes(slot);
        Arrays.fill(slot, 8407256, 8407260, (byte) 0);
        return slot;
    }

    @Test
    public void installConvertsASteamSlotBackToTheSwitchOne() throws Exception {
        byte[] slot = switchSlot();
        SaveFiles.Incoming in = new SaveFiles.Incoming();
        in.offer("remote/data00-1.sav", SteamSave.fromSwitch(slot, ACCOUNT));
        File root = Ui.gameFolder();
        // The file under remote/ is taken as a Steam slot and written back as save/data00-1.sav.
        assertTrue(SaveFiles.install(root, in).startsWith("1 Steam slot(s) decrypted and converted"));
        assertArrayEquals(slot, Files.readAllBytes(new File(root, "save/data00-1.sav").toPath()));
    }

    @Test
    public void steamSlotHoldsTheIdAndAHeaderOfItsContentAndKey() throws Exception {
        byte[] steam = SteamSave.fromSwitch(switchSlot(), ACCOUNT);
        // the 8 zero bytes under the account's key, words flipped (worked out apart from the app)
        assertEquals("566ad87916fedde3", HexFormat.of().formatHex(steam, steam.length - 8, steam.length));
        byte[] plain = SteamSave.decrypt(steam);
        ByteBuffer le = ByteBuffer.wrap(plain).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(12345, le.getInt(8407304));
        // The first 12 decrypted bytes are the little-endian words 1, 0 and 0x18.
        assertEquals("010000000000000018000000", HexFormat.of().formatHex(plain, 0, 12));
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(plain, 0x40, plain.length - 0x40);
        ByteBuffer digest = ByteBuffer.wrap(sha1.digest());
        // The digest is read big-endian and the slot little-endian, so each 4-byte word of the
        // SHA-1 is stored with its bytes reversed.
        for (int i = 0; i < 5; i++) {
            assertEquals(digest.getInt(4 * i), le.getInt(12 + 4 * i));
        }
        // JAMCRC of the key NOTES.md gives for Steam32 12345
        CRC32 crc = new CRC32();
        crc.update("52p<NZ|}ZT3=LGcy/z-P'&Oq!j+/4=.twFv'2jjDt--anM/O=/YlS;+G".getBytes("US-ASCII"));
        assertEquals("70808000", HexFormat.of().formatHex(plain, 32, 36));
        // JAMCRC is the bitwise NOT of the standard CRC-32, hence the ~ on CRC32's value.
        assertEquals(~(int) crc.getValue(), le.getInt(36));
    }

    @Test
    public void decryptRefusesASlotNoKeyOpens() {
        // A zero-filled slot of the Steam size, which no account's key opens.
        IOException e = assertThrows(IOException.class, () -> SteamSave.decrypt(new byte[8421552]));
        assertTrue(e.getMessage().contains("no Steam account's key"));
    }

    @Test
    public void parseSteamIdTakesOnly17DigitsStartingWith7656() {
        // Spaces around the id are trimmed.
        assertEquals(76561198000000000L, SteamSave.parseSteamId(" 76561198000000000 "));
        // Sixteen digits, a wrong prefix and a non-number all come back as 0.
        assertEquals(0, SteamSave.parseSteamId("7656119800000000"));
        assertEquals(0, SteamSave.parseSteamId("12345678901234567"));
        assertEquals(0, SteamSave.parseSteamId("null"));
    }
}
