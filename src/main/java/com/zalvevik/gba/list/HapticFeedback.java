package com.zalvevik.gba.list;

// SKELETON: replaced by the game screen work.
public interface HapticFeedback {
  void vibrate();
}
