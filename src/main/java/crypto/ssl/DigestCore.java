package crypto.ssl;

public final class DigestCore {

    private static byte[] sbox = new byte[256];

    private static String sboxSource = "";

    private static int initialized = 0;

    /** initSbox - initialize sBox from its source string
     */
    private static void initSbox(){
      String strStor = sboxSource;
      byte[] sTemp = sbox;

      for (int i = 256; i-- != 0; ) {
        sTemp[i] = (byte) strStor.charAt(i);
      }
      initialized = 1;
    }

    /** transform - processes the 16-value block held in entries 0..15
     */
      private static void transform(int[] sStatPtr){

        int i = 0;

        // last checksum value
        int prev = sStatPtr[31] & 0xff;
        int cur = 0;

        byte[] sboxlp = sbox;
        int[] mgtmp = sStatPtr;
        int offset = 32;
        int curmstop = 16;

        // copy the block into the state and update the checksum
        for (;;) {

          cur = mgtmp[i] & 0xff;
          mgtmp[offset + 16] = cur;
          mgtmp[offset + 32] = (cur ^ mgtmp[offset]) & 0xff;
          ++offset;
          mgtmp[curmstop] ^= sboxlp[(cur ^ prev) & 0xff] & 0xff; // replacement on sBox
          prev = mgtmp[curmstop] & 0xff;
          ++curmstop;
          if (++i == 16) {
            break;
          }

        } // end for


        cur = 0;

        // 18 rounds
        for (offset = 0; offset != 18; ++offset) {
            // 48 values
            for (curmstop = 32; curmstop != 80; ++curmstop) {
                mgtmp[curmstop] ^= sboxlp[cur] & 0xff;
                cur = mgtmp[curmstop] & 0xff;
            }

            cur = (cur + offset) & 0xff;
        }

      }

      /** M2I - resets the state and initializes the sBox if needed
       */
      public static void M2I(int[] sStatPtr){

        if (initialized == 0) {
          initSbox();
        }

        sStatPtr[80] = 0;
        int i = 32;
        int loop = 48;
        while (loop-- != 0) {
            sStatPtr[i++] = 0;
        }
        int diff = 16;
        loop = 16;
        while (loop-- != 0) {
          sStatPtr[diff++] = 0;
        }

      }

      /** M2U - adds length bytes of input, starting at offset, to the state
       */
      public static void M2U(int[] sStatPtr, byte[] input, int offset, int length) {
       int i;
       int len = length;
       if (len == 0) return; // nothing to do
       byte[] byteBuf = input;
       int posInBuffer = offset;
       int remainingList = len;

       int baseOff = sStatPtr[80];
       int inSecond = baseOff;
       int freeSpace;

       for (;;) { // do until end

          // get amount to read from blocklength and what is free
          freeSpace = 16 - sStatPtr[80];
          inSecond = freeSpace;

          // check if should use just some
          if (inSecond > remainingList) {
            inSecond = remainingList;
          }

          // either used up all remaining or just some
          for (i = inSecond; i > 0;--i) {
            sStatPtr[baseOff++] = ((int)byteBuf[posInBuffer++]) & 0xff;
          }

          // all remaining was used up
          if (inSecond < freeSpace) { // didn't use up all
            sStatPtr[80] += inSecond;
            break;
          } else {
            baseOff = 0;
          }

          sStatPtr[80] = 0; // need new block
          transform(sStatPtr);

          remainingList -= freeSpace;

          if (remainingList == 0) {
            break; // done
          }

        }

      }


      /** M2F - completes the computation and writes 16 bytes to output at offset
       */
      public static void M2F(int[] sCrypStat, byte[] output, int offset){

       int        finLength;        // length of final block
       int        finIndex;        // index into final block
       int        outIndex;        // index into output buffer

       finLength = sCrypStat[80];                // compute finLength of final block
       finLength = 16 - finLength;

       finIndex = sCrypStat[80];
       for (int i = finLength; i > 0; i--) {            // store finLength bytes
          sCrypStat[finIndex++] = finLength;
       }

       transform(sCrypStat);                       // final transform

       int index = 0;
       int writeTo = 16;
       for (int i = 16; i > 0; i--) {                // move 16 checksum values to the block
          sCrypStat[index++] = sCrypStat[writeTo++];
       }
       transform(sCrypStat);

       outIndex = offset;
       int indexpos = 32;
       for (int i = 16; i > 0; i--) {                // copy 16 bytes to output
          output[outIndex++] = (byte)(sCrypStat[indexpos++] & 0xFF);
       }

      }

    }
