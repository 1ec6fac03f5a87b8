package com.zalvevik.gba;

// SKELETON: replaced by the ROM browser work.
public class Link {
  static int patchRom(String outputPath, String romPath) {
    return -2;
  }
}
