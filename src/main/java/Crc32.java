/**
 * Computes the standard reflected CRC-32 of a byte range: the first call builds a 256-entry lookup
 * table, then each byte is folded into a register that starts at all ones, and the final value is
 * inverted.
 */
final class Crc32 {

  private static int[] crcTable;

  private static void buildTable() {
    crcTable = new int[256];
    for (int n = 0; n < 256; n++) {
      int c = n;
      for (int k = 0; k < 8; k++) {
        if ( (c & 1) == 1) {
          // Reflected form of the CRC-32 polynomial; eight shift steps give the remainder for one
          // byte value.
          c = 0xEDB88320 ^ (c >>> 1);
        }
        else {
          c >>>= 1;
        }
      }
      crcTable[n] = c;
    }
  }

  private static int update(byte[] buf, int off, int len) {
    int c = 0xFFFFFFFF;
    if (crcTable == null) {
      buildTable();
    }
    for (int b = off; b < len + off; b++) {
      c = crcTable[ (c ^ buf[b]) & 0xff] ^ (c >>> 8);
    }
    return c;
  }

  public static int compute(byte[] buf, int off, int len) {
    return update(buf, off, len) ^ 0xFFFFFFFF;
  }

  private Crc32() {}

}
