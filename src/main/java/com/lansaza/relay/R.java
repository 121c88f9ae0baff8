package com.lansaza.relay;

/** Resource IDs for this package. */
public final class R {
  private R() {}
}
