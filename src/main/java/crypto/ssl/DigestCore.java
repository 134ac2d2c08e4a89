package crypto.ssl;

public final class DigestCore {

    private static byte[] sbox = new byte[256];

    private static String sboxSource = "\051\056\103\311\242\330\174\001\075\066\124\241\354\360\006\023\142\247\005\363\300\307\163\214\230\223\053\331\274\114\202\312"
            + "\036\233\127\074\375\324\340\026\147\102\157\030\212\027\345\022\276\116\304\326\332\236\336\111\240\373\365\216\273\057\356\172"
            + "\251\150\171\221\025\262\007\077\224\302\020\211\013\042\137\041\200\177\135\232\132\220\062\047\065\076\314\347\277\367\227\003"
            + "\377\031\060\263\110\245\265\321\327\136\222\052\254\126\252\306\117\270\070\322\226\244\175\266\166\374\153\342\234\164\004\361"
            + "\105\235\160\131\144\161\207\040\206\133\317\145\346\055\250\002\033\140\045\255\256\260\271\366\034\106\141\151\064\100\176\017"
            + "\125\107\243\043\335\121\257\072\303\134\371\316\272\305\352\046\054\123\015\156\205\050\204\011\323\337\315\364\101\201\115\122"
            + "\152\334\067\310\154\301\253\372\044\341\173\010\014\275\261\112\170\210\225\213\343\143\350\155\351\313\325\376\073\000\035\071"
            + "\362\357\267\016\146\130\320\344\246\167\162\370\353\165\113\012\061\104\120\264\217\355\037\032\333\231\215\063\237\021\203\024";

    private static int initialized = 0;

    /** initSbox - initialize sBox from its source string
     */
    private static void initSbox(){
      for (int i = 256; i-- != 0; ) {
        sbox[i] = (byte) sboxSource.charAt(i);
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

        int offset = 32;
        int curmstop = 16;

        // copy the block into the state and update the checksum
        for (;;) {

          cur = sStatPtr[i] & 0xff;
          sStatPtr[offset + 16] = cur;
          sStatPtr[offset + 32] = (cur ^ sStatPtr[offset]) & 0xff;
          ++offset;
          sStatPtr[curmstop] ^= sbox[(cur ^ prev) & 0xff] & 0xff; // replacement on sBox
          prev = sStatPtr[curmstop] & 0xff;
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
                sStatPtr[curmstop] ^= sbox[cur] & 0xff;
                cur = sStatPtr[curmstop] & 0xff;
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
       if (length == 0) return; // nothing to do
       int posInBuffer = offset;
       int remaining = length;

       int baseOff = sStatPtr[80];
       int toCopy;
       int freeSpace;

       for (;;) { // do until end

          // get amount to read from blocklength and what is free
          freeSpace = 16 - sStatPtr[80];
          toCopy = freeSpace;

          // check if should use just some
          if (toCopy > remaining) {
            toCopy = remaining;
          }

          // either used up all remaining or just some
          for (i = toCopy; i > 0;--i) {
            sStatPtr[baseOff++] = input[posInBuffer++] & 0xff;
          }

          // all remaining was used up
          if (toCopy < freeSpace) { // didn't use up all
            sStatPtr[80] += toCopy;
            break;
          } else {
            baseOff = 0;
          }

          sStatPtr[80] = 0; // need new block
          transform(sStatPtr);

          remaining -= freeSpace;

          if (remaining == 0) {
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
