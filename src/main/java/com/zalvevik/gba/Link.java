package com.zalvevik.gba;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * IPS and UPS patching.
 */
public class Link {
  /**
   * Carries the code patchRom returns.
   */
  private static class PatchException extends Exception {
    final int code;

    PatchException(int code) {
      this.code = code;
    }
  }

  /**
   * Applies "<rom path less extension>.ips", else ".ups", and writes the result to outputPath.
   * Returns 0 when written, -1 with no patch file, -2 on a read or write failure, -3 for a
   * malformed patch and -4 when the patch is for another ROM.
   */
  static int patchRom(String outputPath, String romPath) {
    // Example: "/roms/game.gba" looks for "/roms/game.ips", then "/roms/game.ups"; the IPS file
    // wins when both exist.
    int dotPos = romPath.lastIndexOf('.');
    String base = dotPos >= 0 ? romPath.substring(0, dotPos) : romPath;
    File ips = new File(base + ".ips");
    File patchFile = ips.exists() ? ips : new File(base + ".ups");
    if (!patchFile.exists()) {
      return -1;
    }
    try {
      byte[] patch = readFile(patchFile);
      byte[] rom = readFile(new File(romPath));
      // patchFile is the ips object only when that file exists.
      byte[] patched = patchFile == ips ? applyIps(patch, rom) : applyUps(patch, rom);
      FileOutputStream out = new FileOutputStream(outputPath);
      try {
        out.write(patched);
      } finally {
        out.close();
      }
      return 0;
    } catch (IOException e) {
      return -2;
    } catch (BufferUnderflowException e) {
      return -3;
    } catch (PatchException e) {
      return e.code;
    }
  }

  private static byte[] readFile(File file) throws IOException {
    byte[] data = new byte[(int) file.length()];
    DataInputStream in = new DataInputStream(new FileInputStream(file));
    try {
      // If the file is shorter than length() reported, this throws EOFException, an IOException,
      // giving -2.
      in.readFully(data);
    } finally {
      in.close();
    }
    return data;
  }

  private static boolean hasHeader(byte[] patch, String header) {
    // copyOf pads a short patch with zeros, so a patch shorter than the header fails the compare
    // instead of throwing.
    return Arrays.equals(Arrays.copyOf(patch, header.length()), header.getBytes());
  }

  /**
   * Records of a 3-byte offset and a 2-byte size, then the data, or for size 0 a 2-byte count and
   * the byte to repeat, up to the offset "EOF". All big-endian; the ROM grows as records need.
   */
  private static byte[] applyIps(byte[] patch, byte[] rom) throws PatchException {
    if (!hasHeader(patch, "PATCH")) {
      throw new PatchException(-3);
    }
    ByteBuffer in = ByteBuffer.wrap(patch);
    // Records begin after the 5 header bytes.
    in.position(5);
    int offset;
    // 0x454f46 is "EOF" read as a 3-byte offset, so no record can start there. A patch lacking it
    // runs out of bytes and gives -3.
    while ((offset = (in.get() & 0xff) << 16 | in.getShort() & 0xffff) != 0x454f46) {
      int size = in.getShort() & 0xffff;
      // An RLE record reads its count from 2 more bytes; otherwise count is size.
      int count = size == 0 ? in.getShort() & 0xffff : size;
      // Example: a 3-byte record at offset 5 grows a 4-byte ROM to 8, and index 4 stays 0.
      if (offset + count > rom.length) {
        rom = Arrays.copyOf(rom, offset + count);
      }
      if (size == 0) {
        Arrays.fill(rom, offset, offset + count, in.get());
      } else {
        in.get(rom, offset, size);
      }
    }
    return rom;
  }

  /**
   * Input and output sizes, then hunks of a skip length and XOR bytes ended by 0 (the 0 also takes
   * a byte), then the little-endian CRC32s of input, output and the patch before its own CRC.
   */
  private static byte[] applyUps(byte[] patch, byte[] rom) throws PatchException {
    // Start of the 12-byte CRC trailer; below 4, the patch cannot hold the header and the trailer.
    int end = patch.length - 12;
    // The patch CRC covers everything before its own last 4 bytes, which is end + 8 bytes.
    if (end < 4 || !hasHeader(patch, "UPS1") || crc(patch, end + 8) != crcAt(patch, end + 8)) {
      throw new PatchException(-3);
    }
    // Limited to end, so the hunk loop never reads the CRCs as data.
    ByteBuffer in = ByteBuffer.wrap(patch, 4, end - 4);
    long inputSize = readSize(in);
    long outputSize = readSize(in);
    if (inputSize != rom.length || crc(rom, rom.length) != crcAt(patch, end)) {
      throw new PatchException(-4);
    }
    // The ROM is cut or zero-padded to outputSize.
    byte[] out = Arrays.copyOf(rom, (int) outputSize);
    long pos = 0;
    while (in.hasRemaining()) {
      pos += readSize(in);
      // Each XOR byte advances pos. Bytes past outputSize are skipped, and the closing 0 is
      // counted by pos++ below.
      for (byte x = in.get(); x != 0; x = in.get(), pos++) {
        if (pos < out.length) {
          out[(int) pos] ^= x;
        }
      }
      pos++;
    }
    return out;
  }

  /**
   * Seven bits per byte, low group first, and a set high bit ends the number. Each continued byte
   * adds the next shift, so every value has one encoding. Examples: 0x84 is 4; 0x00 0x80 is 128.
   */
  private static long readSize(ByteBuffer in) {
    long value = 0;
    long shift = 1;
    int x;
    while (((x = in.get()) & 0x80) == 0) {
      value += (x & 0x7f) * shift;
      shift <<= 7;
      value += shift;
    }
    return value + (x & 0x7f) * shift;
  }

  private static long crc(byte[] data, int length) {
    CRC32 crc = new CRC32();
    crc.update(data, 0, length);
    return crc.getValue();
  }

  private static long crcAt(byte[] data, int index) {
    // Unsigned little-endian 32 bits, in the same range as CRC32.getValue().
    return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(index) & 0xffffffffL;
  }
}
