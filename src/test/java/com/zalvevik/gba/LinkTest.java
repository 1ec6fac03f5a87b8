/*
 * Writes a ROM and a patch into a temporary folder, runs Link.patchRom and checks each return
 * code. For the cases that succeed, it also checks the bytes written. It covers both the IPS and
 * the UPS format.
 */
package com.zalvevik.gba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {
  /**
   * Each test method gets a fresh folder, so the game.ips written in ipsResults cannot take
   * precedence over game.ups in upsResults.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static byte[] bytes(int... values) {
    byte[] data = new byte[values.length];
    for (int i = 0; i < values.length; i++) {
      data[i] = (byte) values[i];
    }
    return data;
  }

  private static byte[] concat(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] part : parts) {
      out.write(part, 0, part.length);
    }
    return out.toByteArray();
  }

  private static byte[] crc(byte[] data) {
    CRC32 crc = new CRC32();
    crc.update(data);
    // Four little-endian bytes, the order crcAt reads them in.
    return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) crc.getValue()).array();
  }

  /** Writes game.gba and game.<patchType>, patches to out.gba and returns the code. */
  private int patch(byte[] rom, String patchType, byte[] patch) throws IOException {
    Files.write(new File(folder.getRoot(), "game.gba").toPath(), rom);
    Files.write(new File(folder.getRoot(), "game." + patchType).toPath(), patch);
    // patchRom drops the ".gba" extension to find game.ips, or else game.ups, beside the ROM.
    return Link.patchRom(output().getPath(), new File(folder.getRoot(), "game.gba").getPath());
  }

  private File output() {
    return new File(folder.getRoot(), "out.gba");
  }

  @Test
  public void ipsResults() throws IOException {
    byte[] rom = bytes(0, 1, 2, 3);
    byte[] header = "PATCH".getBytes();
    // Offset 1, size 2: 0xaa and 0xbb replace rom[1] and rom[2].
    byte[] record = bytes(0, 0, 1, 0, 2, 0xaa, 0xbb);
    // Offset 5, size 0, count 3 of 0xcc: the 4-byte ROM grows to 8 bytes, and rom[4] stays 0 from
    // the padding.
    byte[] rle = bytes(0, 0, 5, 0, 0, 0, 3, 0xcc);
    byte[] eof = "EOF".getBytes();
    // none.gba has no patch file beside it, so the result is -1.
    assertEquals(-1, Link.patchRom(output().getPath(), folder.newFile("none.gba").getPath()));
    assertEquals(0, patch(rom, "ips", concat(header, record, rle, eof)));
    assertArrayEquals(bytes(0, 0xaa, 0xbb, 3, 0, 0xcc, 0xcc, 0xcc), Files.readAllBytes(output().toPath()));
    // The output folder does not exist, so opening the output throws an IOException, which gives
    // -2. The game.ips from the last call is still there and reads fine.
    assertEquals(-2, Link.patchRom(folder.getRoot() + "/missing/out.gba", folder.getRoot() + "/game.gba"));
    // The wrong header is rejected before any record is read.
    assertEquals(-3, patch(rom, "ips", concat("PATCX".getBytes(), record, eof)));
    // The record claims 2 data bytes but holds 1, so the read underflows.
    assertEquals(-3, patch(rom, "ips", concat(header, bytes(0, 0, 1, 0, 2, 0xaa))));
    // With no "EOF" marker, reading the next offset runs past the end.
    assertEquals(-3, patch(rom, "ips", concat(header, record)));
  }

  @Test
  public void upsResults() throws IOException {
    byte[] rom = bytes(1, 2, 3, 4);
    // rom[1] is 2 ^ 0x0f = 0x0d. Bytes 4 and 5 are 0x41 and 0x42 XORed onto the zero padding from
    // copyOf, since pos reaches 4 after the first hunk's end byte and one skip.
    byte[] patched = bytes(1, 0x0d, 3, 4, 0x41, 0x42);
    // Sizes 4 and 6; skip 1, XOR 0x0f, end; skip 1, XOR 0x41 0x42, end.
    byte[] body = concat("UPS1".getBytes(), bytes(0x84, 0x86, 0x81, 0x0f, 0, 0x81, 0x41, 0x42, 0),
        crc(rom), crc(patched));
    // The final CRC covers everything before it, including the two ROM CRCs.
    byte[] patch = concat(body, crc(body));
    assertEquals(0, patch(rom, "ups", patch));
    assertArrayEquals(patched, Files.readAllBytes(output().toPath()));
    byte[] badHeader = patch.clone();
    // Index 3 is the '1' of "UPS1".
    badHeader[3] = '2';
    assertEquals(-3, patch(rom, "ups", badHeader));
    byte[] badCrc = patch.clone();
    // Byte 7 lies in the hunks, so the patch's own CRC no longer matches; this is checked before
    // the ROM.
    badCrc[7] ^= 1;
    assertEquals(-3, patch(rom, "ups", badCrc));
    // The ROM size 3 differs from the stated input size 4.
    assertEquals(-4, patch(bytes(1, 2, 3), "ups", patch));
    // The size is right, but the last byte changes the ROM's CRC.
    assertEquals(-4, patch(bytes(1, 2, 3, 5), "ups", patch));
  }
}
