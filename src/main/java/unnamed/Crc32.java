/*
 * Table-driven CRC-32 in reflected form with polynomial 0xEDB88320, the checksum PNG uses. The
 * register starts at all ones and the result is inverted.
 */
package unnamed;

public final class Crc32 {
  private static int[] crcTable = new int[256];

  static {
    for(int i=0; i<256; i++) {
      int c = i;
      int k = 8;
      while(--k >= 0) {
        if((c & 1) != 0) {
          c = 0xedb88320 ^ (c >>> 1);
          continue;
        }
        c >>>= 1;
      }
      crcTable[i] = c;
    }
  }

  public static final int crc32(byte[] buf, int offset, int length) {
    int r = -1;
    while(--length >= 0) {
      r = crcTable[(r ^ buf[offset++]) & 0xff] ^ (r >>> 8);
    }
    return ~r;
  }
}
