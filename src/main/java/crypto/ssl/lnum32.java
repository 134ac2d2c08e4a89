/*
 * Implements unsigned multiple-precision integer arithmetic on BigNum values, stored as
 * little-endian arrays of 32-bit words where used counts the significant words and capacity the
 * allocated ones. Word-level helpers carry through longs masked to 32 bits, and the public
 * operations grow their result with resizeNum before writing; status results are 0 on success.
 * Division normalizes the divisor so its top bit is set and then relies on estimateQuotient and
 * subMulWords; modular products, exponentiation (Montgomery form for odd moduli, plain reduction
 * for even ones), gcd and inverses build on it. Scratch numbers come from a BigNumPool used as a
 * stack, so borrowed nodes are released by count in reverse order, and a missing pool is replaced
 * by a temporary one. Prime generation chains a small-prime sieve, a candidate search and
 * Miller-Rabin rounds, with progress reported through an optional reflected callback.
 */
package crypto.ssl;

import java.lang.reflect.Method;

/**
 * All members are static; results are written into caller-supplied BigNum objects by setting their
 * values, used and capacity fields directly.
 */
public class lnum32 {
   /**
    * Bit length of each 4-bit value: entry k is the number of bits needed to write k, so 5 maps to
    * 3 and 8 to 4; usedBits adds it to the bits below the top nonzero nibble.
    */
   static private final int[] UsedBitTab =
   {0,1,2,2,3,3,3,3,4,4,4,4,4,4,4,4};

   /**
    * Calls m(code) on o; any failure, including an exception from the method, gives -1.
    */
   private static int DoCallback(Object o,Method m,int code) {
      try {
         // Method.invoke unboxes the Integer to match the single int parameter that
         // GetCallbackMethodPtr looked up; the callee's own return value is discarded.
         m.invoke(o,Integer.valueOf(code));
         return 0;
      }
      catch(Throwable t) {
         return -1;
      }
   }

   /**
    * Looks up a public method called Name taking one int on the class of oa (getMethod also finds
    * inherited public methods) and probes it once with -1. The method is returned only when that
    * probe call completes without throwing; later calls pass the progress codes 0, 1 and 2 through
    * DoCallback.
    */
   private static Method GetCallbackMethodPtr(Object oa,String Name) {
      Method f;

      if(oa == null || Name == null)
         return null;
      try {
         f = oa.getClass().getMethod(Name,new Class[]{int.class});
      }
      catch(NoSuchMethodException e) {
         return null;
      }
      if(DoCallback(oa,f,-1) == 0)
         return f;
      return null;
   }

   /**
    * Writes num zero bytes from offset; the guard before the do-while makes a num of 0 or less
    * write nothing.
    */
   static private void zeroBytes(byte[]b,int offset,int num) {
     if(num > 0) {
       do {
         b[offset++] = 0;
       } while (--num != 0);
     }
   }

   /**
    * Word version of zeroBytes with the same guard: a count of 0 or less writes nothing.
    */
   static private void zeroWords(int w[],int offset,int num) {
     if(num > 0) {
       do {
 	    w[offset++] = 0;
       } while(--num != 0);
     }
   }

      /**
       * Counts the bytes up to and including the highest nonzero byte by shifting the word left
       * one byte at a time until its top byte is nonzero. Example: 0x00012345 shifts once and
       * gives 3; any word with the top bit set gives 4 at once; 0 gives 0.
       */
      public static int usedBytes(int n) {
         if(n == 0)
            return 0;
         int z = 4;
         while((n & 0xFF000000) == 0) {
            z--;
            n <<= 8;
         }
         return z;
      }

      /**
       * Bit length of the word read as unsigned: zero nibbles are stripped from the top four bits
       * at a time, then UsedBitTab supplies the bits of the top nibble. Example: 0x00012345 shifts
       * three times to z 16, and top nibble 1 gives 17. The long mask still sees a negative word's
       * top nibble, since its sign-extended bits are set.
       */
      public static int usedBits(int n) {
         if(n == 0)
            return 0;
         int z = (7*4);
         while((n & 0xF0000000L) == 0) {
            z -= 4;
            n <<= 4;
         }
         // The arithmetic shift copies the sign into the upper bits, so the & 0x0F is needed
         // before indexing the table.
         return (z + UsedBitTab[(n >> (7*4)) & 0x0F]);
      }
      
      /**
       * capacity is the number of allocated words, values the words with the least significant first, and
       * used the count of used words. A size of 0 or less gives a node without an array.
       */
      public static BigNum allocNum(int size) {
         int val[];
         BigNum num = new BigNum();
         if(num == null)
            return null;
         if(size > 0) {
            val = new int[size];
            if(val == null)
              return null;
            num.capacity = size;
            num.values = val;
         }
         return num;
      }

      /**
       * Zeroes every allocated word but leaves used as it is, unlike zeroNum; the blinding code
       * uses it to wipe its temporaries.
       */
      public static void clearNum(BigNum num) {
         if(num != null && num.values != null)
             zeroWords(num.values,0,num.capacity);
      }

      /**
       * Zeroes all allocated words and resets used to 0; a number with no capacity or no array is
       * left untouched.
       */
      public static void zeroNum(BigNum num) {
         if(num != null && num.capacity != 0 && num.values != null) {
            zeroWords(num.values,0,num.capacity);
            num.used = 0;
         }
      }

      /**
       * Replaces the word array with one of j words. With an existing array the lower
       * min(capacity, j) words are copied and used is not changed; j of 0 or less drops the array
       * and sets used 0; a number without capacity gets a new zero-filled array and used 0. The
       * BigNum object itself is kept, so callers fetch values again after this call, which is why
       * operations read r.values only after any resize.
       */
      public static int resizeNum(BigNum num,int j) {
        int old_values[] = null;
        int a[];
        int i;

        i = num.capacity;
        if(i > 0) {
           if(j > 0) {
              a = new int[j];
              if(a == null) {
                 num.used = 0;
                 return -601;
              }
              old_values = num.values;
              num.values = a;
              num.capacity = j;
              // When shrinking only j words fit in the new array, so the copy stops there.
              if(j < i)
                 i = j;
              System.arraycopy(old_values,0,a,0,i);
           }
           else {
              num.values = null;
              num.capacity = 0;
              num.used = 0;
           }
           return 0;
        }
        else if(j > 0) {
           a = new int[j];
           if(a == null)
              return -601;
           num.values = a;
           num.capacity = j;
           num.used = 0;
        }
        return 0;
      }

      /**
       * Builds a pool of numMax nodes, each preallocated with size words by allocNum;
       * borrowFromPool and nextPoolNum hand them out from index pool.base upward and grow any that
       * are too small. A size of 0 gives nodes without arrays, which are grown on demand.
       */
      public static BigNumPool allocNumPool(int numMax,int size) {
        BigNumPool pool;
        BigNum num[];
        int i;

        if(numMax <= 0 || size < 0)
            return null;
        pool = new BigNumPool();
        num = new BigNum[numMax];
        if(pool == null)
           return null;
        if(num == null)
           return null;
        pool.limit = numMax;
        pool.nodes = num;
        i = 0;
        do {
          num[i] = allocNum(size);
          if(num[i] == null)
             break;
          i++;
        } while(i < numMax);
        if(i == numMax)
           return pool;
        return null;
      }

      /**
       * Takes the node at pool.base, grows its array to minsize when needed (old words are
       * discarded, not copied), empties it and advances base; the node comes back in num[0]. Nodes
       * are lent by position, so each borrow must later be undone by releasePoolNums in reverse
       * order. Example: with base 3 and limit 4 one borrow succeeds and a second returns -611.
       */
      public static int borrowFromPool(BigNumPool pool,
                                       int minsize,
                                       BigNum num[]) {
        BigNum n;
        int a[];
        int index;

        if(pool == null || num == null)
           return -600;
        if(minsize < 0)
           return -610;
        index = pool.base;
        if(index >= pool.limit)
           return -611;
        n = pool.nodes[index];
        if(n.capacity < minsize) {
           a = new int[minsize];
           if(a == null)
              return -601;
           n.values = a;
           n.capacity = minsize;
        }
        n.used = 0;
        pool.base++;
        num[0] = n;
        return 0;
      }

      /**
       * Same steps as borrowFromPool but the node is returned directly, and every failure gives
       * null, so an exhausted pool and a bad argument look the same to callers.
       */
      public static BigNum nextPoolNum(BigNumPool pool,int minsize) {
        BigNum n;
        int a[];
        int index;

        if(pool == null || minsize < 0)
           return null;
        index = pool.base;
        if(index >= pool.limit)
           return null;
        n = pool.nodes[index];
        if(n.capacity < minsize) {
           a = new int[minsize];
           if(a == null)
              return null;
           n.values = a;
           n.capacity = minsize;
        }
        n.used = 0;
        pool.base++;
        return n;
      }

      /**
       * Gives back the last count borrowed nodes by moving base down, clamped at 0 if count is
       * larger than what was borrowed. The nodes keep their words; only used is reset when they
       * are borrowed again.
       */
      public static void releasePoolNums(BigNumPool pool,int count) {
         if(pool != null) {
            pool.base -= count;
            if(pool.base < 0)
               pool.base = 0;
         }
      }

      /**
       * Divides the unsigned 64-bit value hi:lo by the unsigned word w32 using only signed longs:
       * both are halved so they stay below 2^63, the halved quotient is taken, and for an odd
       * divisor the remainder is reduced by q and repaired by adding w32 back while negative.
       * Example: 10 / 3 gives h1 5, d1 1, q 5, r 0; odd w32 makes r -5, and two add-backs give r 1
       * and q 3. w32 must be at least 2 so that d1 is nonzero.
       */
      private static int divWord64(int hi,int lo,int w32,
                                    int qhi[],int qlo[])
      {
          long q,r,h1,d1;

          h1 = ((long)hi << 32) | (((long)lo) & 0xFFFFFFFFL);
          h1 >>= 1;
          h1 &= 0x7FFFFFFFFFFFFFFFL;
          d1 = (((long)w32) & 0xffffffffL) >> 1;
          d1 &= 0x7FFFFFFFL;
          q = h1 / d1;
          r = (h1 - (q * d1)) << 1;
          // r is twice the halved remainder, so the low bit of lo lost in the halving is restored
          // here.
          r += (lo & 1L);
          // d1 is w32 over two rounded down; an odd w32 is really 2 * d1 + 1, so each of the q
          // units owes one more, which can push r below 0 until w32 is added back.
          if((w32 & 1) != 0) {
              r -= q;
              while(r < 0L) {
                  r += (((long)w32) & 0xffffffffL);
                  q--;
              }
          }
          // The quotient can need 33 bits. Bit 32 goes to qhi[0], the low 32 bits go to qlo[0],
          // and the remainder is returned.
          qhi[0] = (int)(q>>32) & 1;
          qlo[0] = (int)q;
          return ((int)r);
      }

      /**
       * Divides the unsigned 32-bit hi by the low 16 bits of w16, storing the quotient in ql[0]
       * when ql is given and returning the remainder; modSmall builds hi from a previous remainder
       * and a 16-bit half-word, so the remainder stays below the divisor.
       */
      private static int divWord16(int hi,int w16,int []ql)
      {
        if(ql != null)
            ql[0] = (int)(
                ((long)(hi) & 0xFFFFFFFFL) /
                ((long)(w16) & 0xFFFFL));
        return (int)(((long)(hi) & 0xFFFFFFFFL) % ((long)(w16) & 0xFFFFL));
      }

      /**
       * Adds the first n words of a1 and a2 into r, then carries through r1 further words of a1
       * alone, and returns the final carry of 0 or 1. n must be at least 1 because the first loop
       * is a do-while. Two words plus a carry stay below 2^33, so ll >> 32 is the next carry. r
       * may be a1 or a2, since each word is read before its slot is written.
       */
      private static int addWords(int n,int r[],
                                   int a1[],int a2[],int r1)
      {
        long ll;
        int i;

        i = 0;
        ll = 0L;
        do {
          ll = ((long)a1[i] & 0xffffffffL) +
               (((long)a2[i]) & 0xffffffffL) +
               (((ll >> 32) & 0xffffffffL));
          r[i++] = (int)ll;
        } while(--n != 0);
        while(r1 != 0) {
          ll = ((long)a1[i] & 0xffffffffL) + ((ll >> 32) & 0xffffffffL);
          r[i++] = (int)ll;
          r1--;
        }
        ll = ll >> 32;
        return (int)ll;
      }

      /**
       * Subtracts n words of a2 from a1 into r, then propagates the borrow through c1 further
       * words of a1. t1 is signed, so t1 >> 32 is 0 or -1 and adding it applies the borrow. As in
       * addWords, n must be at least 1 and r may share an array with either input.
       */
      private static int subWords(int n,int r[],
                                   int a1[],int a2[],int c1)
      {
        long t1;
        int i;

        i = 0;
        t1 = 0L;
        do {
          t1 = ((((long)a1[i])) & 0xffffffffL) -
               ((((long)a2[i])) & 0xffffffffL) +
               (t1 >> 32);
          r[i++] = (int)t1;
        } while(--n != 0);
        while(c1 != 0) {
          t1 = ((((long)a1[i])) & 0xffffffffL) + (t1 >> 32);
          r[i++] = (int)t1;
          c1--;
        }
        return (int)-t1;
      }

      /**
       * Schoolbook product of a and b into r. The longer operand becomes a1, so the inner loop
       * spans l0 words and there are l1 rows. Each step computes carry + a1[i] * m + tp[k], which
       * can reach 2^64 - 1 and overflow a signed long; masking after the arithmetic shift recovers
       * the unsigned high half. r must be a separate object from a and b, because the rows
       * overwrite words of tp that would still be read as a1 or a2.
       */
      private static int mulNum(BigNum r,BigNum a,BigNum b)
      {
         int tp[],a1[],a2[];
         int top,n1,n2,l0,l1,r0;
         int i,j,k;
         long ll,m,carry;

         n1 = a.used;
         n2 = b.used;
         // An operand with no used words gives a zero product with r.used 0.
         if(((n1 > 0) && (n2 > 0)) ||
            ((n1 != 0) && (n2 != 0) &&
             ((n1 != 1) || (a.values[0] != 0)) &&
             ((n2 != 1) || (b.values[0] != 0))))
         {
           top = (n1 + n2);
           if(n1 >= n2) {
             a1 = a.values;
             a2 = b.values;
             l0 = n1;
             l1 = n2;
           }
           else {
             a1 = b.values;
             a2 = a.values;
             l0 = n2;
             l1 = n1;
           }

           // The product needs at most n1 + n2 words; tp is taken only after the resize.
           if(r.capacity < top) {
              if((r0 = resizeNum(r,top)) != 0)
                 return r0;
           }
           tp = r.values;

           /* first row: longer operand times lowest word of the shorter one */
           m = (a2[0] & 0xFFFFFFFFL);
           j = l0;
           i = 0;
           carry = 0L;
           do {
             ll = carry + (a1[i] & 0xFFFFFFFFL) * m;
             tp[i++] = (int)ll;
             carry = (ll >> 32) & 0xFFFFFFFFL;
           } while(--j != 0);
           tp[i] = (int)carry;

           // Each later row adds a2[j] times a1 into tp from word j; words up to l0 + j - 1 were
           // set by earlier rows, and the row's final carry is stored fresh in tp[l0 + j].
           j = 0;
           while(++j < l1) {
             m = (a2[j] & 0xFFFFFFFFL);
             i = 0;
             k = j;
             carry = 0L;
             do {
                ll = carry + (a1[i] & 0xFFFFFFFFL) * m + (tp[k] & 0xFFFFFFFFL);
                tp[k++] = (int)ll;
                carry = (ll >> 32) & 0xFFFFFFFFL;
             } while(++i < l0);
             tp[k] = (int)carry;
           }
           // A zero final carry means the top word is 0, so the product has n1 + n2 - 1 words.
           // Example: 2 times 3 on one word each leaves tp[1] 0 and used 1.
           if((carry & 0xFFFFFFFFL) == 0L)
              top--;
           r.used = top;
           return 0;
        }
        else {
          r.used = 0;
          return 0;
        }
      }

      /* Montgomery reduction of src (len words) modulo np (n words); returns the result length */
      private static int HardMulAddMontBit64(int len,int src[],int n,
                                             int res[],int np[],int n0)
      {
         int i,j,k,idx,end,top,cnt;
         long w,s,m,c;

         // res must hold 2n + 1 words: src is copied in and the rest zeroed so carries have room
         // up to word 2n.
         System.arraycopy(src,0,res,0,len);
         zeroWords(res,len,2 * n + 1 - len);
         for(i = 0; i < n; i++) {
            cnt = n;
            j = 0;
            end = n * 2;
            idx = i;
            w = 0L;
            s = 0L;
            // n0 is the negated inverse of np[0] modulo 2^32, so adding m times np at word i turns
            // res[i] into 0; the int product wraps modulo 2^32 before the mask.
            m = res[idx] * n0 & 0xFFFFFFFFL;
            // w carries the high half of each np[j] * m product into the next one; s adds into res
            // and stays below 3 * 2^32, so s >> 32 is a carry of 0 to 2.
            do {
               w = (np[j++] & 0xFFFFFFFFL) * m + ((w >> 32) & 0xFFFFFFFFL);
               s = (res[idx] & 0xFFFFFFFFL) + (w & 0xFFFFFFFFL) + (s >> 32);
               res[idx++] = (int)s;
            } while(--cnt != 0);
            c = (res[idx] & 0xFFFFFFFFL) + ((w >> 32) & 0xFFFFFFFFL) + (s >> 32);
            res[idx++] = (int)c;
            c = c >> 32;
            // A carry left over ripples upward, never past word 2n.
            if(c != 0L) {
               do {
                  c = (res[idx] & 0xFFFFFFFFL) + c;
                  res[idx++] = (int)c;
                  c = c >> 32;
               } while(c != 0L && idx <= end);
            }
         }
         // After n rounds words 0 to n - 1 are zero, so the result is res[n..] moved down n words;
         // top skips zero high words but stops at n - 1, giving a count of 0 for a zero result.
         for(top = 2 * n; top >= n && res[top] == 0; top--)
            ;
         cnt = top - n + 1;
         for(k = 0; k < cnt; k++)
            res[k] = res[k + n];
         return cnt;
      }

      /* ap[rp1..] -= np * nap; adds np back and returns 1 if the result went negative */
      private static int subMulWords(int n,int ap[],int rp1,
                                      int np[],int nap)
      {
        long ll,iw,t;
        int i,j,cnt;

        cnt = n;
        j = rp1;
        i = 0;
        iw = ((long)nap) & 0xFFFFFFFFL;
        ll = 0L;
        t = 0L;
        // ll holds the running product np[i] * nap plus the previous high half; t subtracts its
        // low half from ap with a signed borrow of 0 or -1 taken from t >> 32.
        do {
          ll = (((long)np[i++]) & 0xFFFFFFFFL) * iw + ((ll >> 32) & 0xFFFFFFFFL);
          t = (((long)ap[rp1]) & 0xFFFFFFFFL) - (ll & 0xFFFFFFFFL) + (t >> 32);
          ap[rp1++] = (int)t;
        } while(--n != 0);
        // The window's top word ap[rp1 + n] takes the last high half; a borrow left after it means
        // the product was larger than the window.
        t = (((long)ap[rp1]) & 0xFFFFFFFFL) - ((ll >> 32) & 0xFFFFFFFFL) + (t >> 32);
        ap[rp1] = (int)t;

        if((t >> 32) == 0L)
          return 0;
        iw = 0L;
        i = 0;
        rp1 = j;
        // Add-back: np is added once over n words, and the final carry goes into the top word,
        // where it wraps that word back across zero.
        do {
          iw = (((long)ap[rp1]) & 0xFFFFFFFFL) +
               (((long)np[i++]) & 0xFFFFFFFFL) + (iw >> 32);
          ap[rp1++] = (int)iw;
        } while(--cnt != 0);
        ap[rp1] = (int)(ap[rp1] + (iw >> 32));
        return 1;
      }

      /**
       * Adds the word w to num. The capacity first grows to used + 1 words so a final carry has
       * room.
       */
      private static int addWord(BigNum num,int w)
      {
        long ll;
        int i,j;
        int r;

        if(num == null)
          return -600;
        j = num.used;
        // Adding 0 to an empty number changes nothing; every other case needs at least one word.
        if (!((j == 0) && (w == 0))) {
          if(num.capacity <= j) {
             if((r = resizeNum(num,j + 1)) != 0)
                return r;
          }
          i = 0;
          // An empty number gets one zero word so the loop has a word to add into.
          if(j == 0) {
             num.values[i] = 0;
             j = ++num.used;
          }
          ll = (((long)w) & 0xFFFFFFFFL);
          // The loop runs over every used word even after the carry dies out, adding 0 to the
          // rest.
          do {
             ll = ll + (((long)num.values[i]) & 0xFFFFFFFFL);
             num.values[i++] = (int)ll;
             ll >>= 32;
          } while(--j != 0);
          // A carry out of the top word lands in word used, which the resize above made room for.
          // Example: one word 0xFFFFFFFF plus 1 gives words 0 and 1 with used 2.
          if(ll != 0L)
          {
              num.values[i] = 1;
              num.used++;
          }
        }
        return 0;
      }

      /**
       * Subtracts the word w from num in place, rippling the borrow upward only while one is
       * pending; ll >> 32 is -1 on a borrow, so adding it to the next word subtracts 1. Only the
       * top word is checked afterwards, and used drops by one if it became 0. An empty number
       * gives -605 and is left unchanged. Example: words 0 and 1 minus 1 give 0xFFFFFFFF, 0 and
       * used 1.
       */
      private static int subWord(BigNum num,int w)
      {
         int j,i,top;
         long ll;

         if(num == null)
            return -600;
         j = num.used;
         if(j != 0) {
           i = 0;
           ll = (((long)num.values[i]) & 0xFFFFFFFFL) -
            (((long)w) & 0xFFFFFFFFL);
           j--;
           top = j;
           num.values[i++] = (int)ll;
           ll = (ll >> 32);
           while((j > 0) && (ll != 0L)) {
              ll = ((((long)num.values[i]) & 0xFFFFFFFFL) + ll);
              num.values[i++] = (int)ll;
              ll = (ll >> 32);
              j--;
           }
           if(num.values[top] == 0)
              num.used--;
           return 0;
         }
         return -605;
      }

      /**
       * Squares a into r by summing each cross product a[i] * a[j] with i < j once, doubling the
       * total with a one-bit shift, then adding each square a[i] * a[i] at words 2i and 2i + 1.
       * r.used is set to 2 * a.used at the start and lowered by one if the top word ends at 0. r
       * must differ from a, since words of r are cleared before a is read. Example: one word
       * 0xFFFFFFFF gives 1 and 0xFFFFFFFE with used 2.
       */
      private static int squareNum(BigNum r,BigNum a)
      {
         int top = a.used;
         int[] ap = a.values;
         int od[];
         int min_k = top * 2;
         int a1,n0,k,oi,j,cnt,start;
         long w,l,h,m,s,t;
         int r0;

        if(r.capacity < min_k) {
           if((r0 = resizeNum(r,min_k)) != 0)
              return r0;
        }
        r.used = min_k;
        if(top == 0)
           return 0;

        od = r.values;
        // Word 0 never receives a cross product, and for a one-word a the top word is read by the
        // squares step with no other write, so both are cleared first.
        od[0] = 0;
        od[min_k - 1] = 0;
        n0 = top - 1;
        if(n0 != 0) {
           /* cross products a[i] * a[j] for i < j */
           k = n0;
           oi = 1;
           h = 0L;
           l = 0L;
           w = (((long)ap[0]) & 0xFFFFFFFFL);
           do {
               // First row a[0] * a[j] goes to word j; h is the previous product's high half and l
               // the previous sum's carry.
               m = ((((long)ap[oi]) & 0xFFFFFFFFL) * w);
               s = (m & 0xFFFFFFFFL) + h + l;
               l = (s >> 32);
               od[oi++] = (int)s;
               h = (m >> 32) & 0xFFFFFFFFL;
           } while(--k != 0);
           s = h + l;
           od[oi++] = (int)s;
           od[oi] = (int)(s >> 32);
           if(--n0 != 0) {
              // Row a1 multiplies a[a1] by the words above it and adds from word 2 * a1 + 1, so
              // start moves by two per row and each row is one product shorter.
              start = 3;
              a1 = 1;
              do {
                 w = ((long)ap[a1++] & 0xFFFFFFFFL);
                 j = a1;
                 oi = start;
                 start += 2;
                 cnt = n0;
                 l = 0L;
                 h = 0L;
                 do {
                   m = (((long)ap[j++]) & 0xFFFFFFFFL) * w;
                   // The low half of m, the existing word and two carries can exceed 2^33, so the
                   // sum's carry and m's high half are combined in t and split into the next h and
                   // l.
                   s = h + ((m & 0xFFFFFFFFL) + (((long)od[oi]) & 0xFFFFFFFFL) + l);
                   t = ((m >> 32) & 0xFFFFFFFFL) + ((s >> 32) & 0xFFFFFFFFL);
                   l = (t >> 32) & 0xFFFFFFFFL;
                   od[oi++] = (int)s;
                   h = t & 0xFFFFFFFFL;
                 } while(--cnt != 0);
                 s = h + ((((long)od[oi]) & 0xFFFFFFFFL) + l);
                 od[oi++] = (int)s;
                 od[oi] = (int)(s >> 32);
              } while(--n0 != 0);
           }
           /* double the cross products */
           k = min_k - 1;
           h = 0L;
           oi = 1;
           do {
              l = (((long)od[oi]) & 0xFFFFFFFFL);
              od[oi++] = (int)((l << 1) + h);
              // h moves the top bit of each word into the next; the bit shifted out of the last
              // word is dropped, since twice the cross products is below the square.
              h = ((l >> 31) & 1L);
           } while(--k != 0);
         }

         /* add the squares a[i] * a[i] */
         l = 0L;
         oi = 0;
         j = 0;
         k = top;
         do {
             w = (((long)ap[j++]) & 0xFFFFFFFFL);
             m = w * w;
             s = (m & 0xFFFFFFFFL) + (((long)od[oi]) & 0xFFFFFFFFL) + l;
             od[oi++] = (int)s;
             // t folds the square's high half, the carry of s and the odd word into word 2i + 1,
             // and l passes its carry to the next pair.
             t = ((s >> 32) & 0xFFFFFFFFL) + ((m >> 32) & 0xFFFFFFFFL) + (((long)od[oi]) & 0xFFFFFFFFL);
             l = ((t >> 32) & 0xFFFFFFFFL);
             od[oi++] = (int)t;
         } while(--k != 0);
         if(od[oi - 1] == 0)
            r.used--;
         return 0;
      }

      private static int estimateQuotient(int [] rem,int l1,
                                           int dh,int dl)
      {
         long t,t2,ml;
         int b[] = new int[1];
         int m[] = new int[1];
         int qm;
         int qq,hi;

         // Estimates the next quotient digit from the top two words of the working remainder,
         // rem[l1] and rem[l1-1], over the top divisor word dh. dh must have its top bit set and
         // l1 must be at least 2. qq receives the remainder, m[0] the low 32 quotient bits and
         // b[0] bit 32.
         qq = divWord64(rem[l1],rem[l1-1],dh,b,m);
         qm = m[0];

         // A quotient of 2^32 or more only arises when rem[l1] equals dh, and then its low part is
         // 0 or 1. The estimate is cut back toward 0xFFFFFFFF.
         if(b[0] != 0) {
            // A low part of 1 becomes 0 here and the next decrement wraps it to 0xFFFFFFFF,
            // returned without refinement; a low part of 0 wraps to 0xFFFFFFFF on this decrement
            // and goes on to the refinement.
            if(--qm == 0) {
               qm--;
               return qm;
            }
            // Lowering the estimate by one adds dh to the remainder. If that sum no longer fits in
            // a word, the refinement test below cannot fail, so the estimate stands.
            t = (((long)qq) & 0xFFFFFFFFL) + (((long)dh) & 0xFFFFFFFFL);
            if((t & ~0xFFFFFFFFL) != 0L)
               return qm;
            hi = (int)t;
            ml = (((long)dl) & 0xFFFFFFFFL) * (((long)qm) & 0xFFFFFFFFL);
            t2 = ((long)hi << 32) + (((long)rem[l1-2]) & 0xFFFFFFFFL);
            // This bit expression is the borrow of the 64-bit subtraction t2 - ml taken as
            // unsigned, so its sign bit is set exactly when ml is greater than t2 as unsigned
            // values.
            if((~t2 & ml | t2 - ml & ~(t2 ^ ml)) >> 63 != 0L)
               qm--;
            return qm;
         }
         // Refines with the second divisor word: if qm * dl exceeds remainder:rem[l1-2], the
         // estimate is too large.
         ml = (((long)qm) & 0xFFFFFFFFL) * (((long)dl) & 0xFFFFFFFFL);
         t2 = ((long)qq << 32) + (((long)rem[l1-2]) & 0xFFFFFFFFL);
         if((~t2 & ml | t2 - ml & ~(t2 ^ ml)) >> 63 != 0L) {
            qm--;
            // After one decrement the remainder grows by dh, and a second check is only possible
            // while it still fits in a word. An excess of one that remains is undone by
            // subMulWords's add-back.
            t = (((long)qq) & 0xFFFFFFFFL) + (((long)dh) & 0xFFFFFFFFL);
            if((t & ~0xFFFFFFFFL) == 0L) {
               ml = (((long)dl) & 0xFFFFFFFFL) * (((long)qm) & 0xFFFFFFFFL);
               t2 = (t << 32) + (((long)rem[l1-2]) & 0xFFFFFFFFL);
               if((~t2 & ml | t2 - ml & ~(t2 ^ ml)) >> 63 != 0L)
                  qm--;
            }
         }
         return qm;
      }

      /**
       * Copies n words of a2 from word aoff into r from word 0; r may be a2 because
       * System.arraycopy handles overlapping ranges as if through a temporary array.
       */
      private static void copyWords(int n,int[]r,int[]a2,int aoff) {
         System.arraycopy(a2,aoff,r,0,n);
      }

      /**
       * Copies len words of a into res from word offset, working from the top down so res may be a
       * when offset is positive; shiftLeftNum uses it when the shift is a whole number of words.
       */
      private static void copyWordsShifted(int len,int res[],
                                            int offset,int a[]) {
          while(len > 0) {
           len--;
           res[len+offset] = a[len];
         }
         return;
      }

      private static void shiftWordsLeft(int off,int r[],
                                          int roff,int len,
                                          int a2[])
      {
         int src,dst,om_len,mask,hi,lo,next;

         // Shifts len words of a2 left by off bits, 1 to 31, into r from word roff. A shift
         // of 0 would make om_len 32, which Java treats as 0, so callers use copyWordsShifted
         // then. Working from the top down lets r be a2.
         src = len - 1;
         dst = src + roff;
         om_len = (32 - off);
         mask = ~(-1 << off);
         // The arithmetic shift copies the sign bit, so mask keeps only the off bits moved out of
         // the top word.
         hi = (a2[src] >> om_len) & mask;
         lo = a2[src--] << off;
         // The extra top word is written only when nonzero; shiftLeftNum has counted it in used
         // exactly when the shifted bits overflow.
         if(hi != 0)
           r[(dst+1)] = hi;
         len--;
         while(len > 0) {
            next = (a2[src] >> om_len) & mask;
            r[dst--] = lo | next;
            lo = a2[src--] << off;
            len--;
         }
         r[dst] = lo;
      }

      /**
       * Writes twice a2 into r over n words. carry is tl >> 31, which is 0 or -1, so subtracting
       * it adds the previous word's top bit. A leftover top bit sets r[n] to 1. Example:
       * 0x80000000 gives r[0] 0 and r[1] 1. Each word is read before its slot is written, so r may
       * be a2.
       */
      private static void doubleWords(int r[],
                                       int a2[],int n)
      {
         int b,tl,carry;

         b = 0;
         carry = 0;
         while(n > 0) {
            tl = a2[b];
            r[b++] = tl + tl - carry;
            carry = (tl >> 31);
            n--;
         }
         if(carry != 0) {
              r[b] = 1;
         }
         return;
      }

      private static void shiftWordsRight(int off,int r[],
                                           int len,int a1[],
                                           int aoff)
      {
        int src,dst,om,mask,rl,next,hi;

        // Shifts len words of a1, starting at word aoff, right by off bits (1 to 31) into r from
        // word 0. Reading stays ahead of writing, so r may be a1. The top result word may be 0.
        src = aoff;
        dst = 0;
        om = 32 - off;
        // mask clears the sign copies left by the arithmetic shift, keeping the om low bits.
        mask = ~(-1 << om);
        rl = (a1[src++] >> off) & mask;
        len--;
        while(len > 0) {
           next = a1[src++];
           hi = (next >> off) & mask;
           r[dst++] = (next << om) | rl;
           rl = hi;
           len--;
        }
        r[dst] = rl;
      }

      /**
       * Shifts n words of a2 right by one bit into r, each word taking the low bit of the word
       * above as its top bit. The top result word may become 0 and halveNum trims it. r may be a2,
       * since each word is read one step before it is overwritten.
       */
      private static void halveWords(int r[],
                                      int a2[],int n)
      {
         int rl,rt,i,src,dst;

         src = 0;
         dst = 0;
         rt = (a2[src++] >> 1) & 0x7FFFFFFF;
         n--;
         while(n > 0) {
              rl = a2[src++];
              i = (rl >> 1) & 0x7FFFFFFF;
              r[dst++] = (rl << 31) | rt;
              rt = i;
              n--;
         }
         r[dst] = rt;
      }

      public static int bitLength(BigNum num)
      {
         int a;
         int bits;

         if(num == null || num.used == 0)
           return 0;
         // The top word must be nonzero. Example: used 2 with top word 1 gives 33.
         a = (num.used - 1);
         bits = (a) * 32;
         bits += usedBits(num.values[a]);
         return bits;
      }

      public static int byteLength(BigNum num)
      {
         int a;
         int bytes;

         if(num == null || num.used == 0)
           return 0;
         // Example: used 2 with top word 0x00012345 gives 4 + 3 = 7.
         a = (num.used - 1);
         bytes = (a) * 4;
         bytes += usedBytes(num.values[a]);
         return bytes;
      }

      public static int copyNum(BigNum to,BigNum from)
      {
         int r;

         // to grows only to from.used, and its words beyond that are left as they are.
         if(from.used > to.capacity) {
            if((r = resizeNum(to,from.used)) != 0)
               return r;
         }
         to.used = from.used;
         if(from.used != 0)
           System.arraycopy(from.values,0,to.values,0,
                                    from.used);
        return 0;
      }

      /**
       * Orders two numbers by magnitude: first by used, so neither may have leading zero words,
       * then by the highest differing word. Returns 1, 0 or -1.
       */
      public static int compareNum(BigNum a,BigNum b)
      {
        int aa[],ba[];
        int i,a1,a2;

        a1 = a.used;
        a2 = b.used;

       if(a1 > a2)
           return 1;
       if(a1 < a2)
           return -1;
       if(a1 == 0)
          return 0;

      /* a1 and a2 are the same length */

       aa = a.values;
       ba = b.values;
       i = a1 - 1;
       while((i >= 0) && (aa[i] == ba[i]))
            i--;
       if(i < 0) {
            return 0;
       }
       int diff = aa[i] - ba[i];
       // Unsigned comparison of the differing words: this is the borrow bit of aa[i] - ba[i].
       // Example: 0x80000000 against 1 is smaller as a signed int, but the expression leaves bit
       // 31 clear and 1 is returned.
       if((((~aa[i] & ba[i]) | (diff & ~(aa[i] ^ ba[i]))) & 0x80000000) != 0)
          return -1;
       return 1;
    }
 
    private static void addNumsInto(BigNum r,BigNum a,
                                     BigNum b,int al,int bl)
     {
       // a is the longer operand with al ≥ bl ≥ 1, and r must hold al + 1 words.
       if(addWords(bl,r.values,a.values,b.values,
                                 (al - bl)) == 0)
          r.used = al;
       else {
          r.used = al + 1;
          r.values[al] = 1;
       }
     }

     private static void subNumsInto(BigNum r,BigNum a,
                                      BigNum b,int al,int bl)
     {
        int i;
        int rv[];
 
        // a ≥ b must hold. The caller sets r.used to al, and leading zero words are trimmed
        // here.
        i = (al - bl);
        rv = r.values;
        subWords((bl),r.values,a.values,b.values,i);
        i = ((al - 1));
        while((i >= 0) && rv[i] == 0) {
             r.used--;
             i--;
        }
      }

    /**
     * An empty number and a single zero word both count as zero; the result is 1 or 0.
     */
    public static int isZero(BigNum num)
    {
        if(num.used == 0) {
             return 1;
        }
        else if(num.used == 1) {
             if(num.values[0] == 0)
               return 1;
        }
        return 0;
    }

    /**
     * Returns 1 only for exactly one used word equal to 1.
     */
    public static int isOne(BigNum num)
    {
       if(num.used != 1) {
            return 0;
       }
       if(num.values[0] == 1) {
            return 1;
       }
       return 0;
    }

    /**
     * Shifts a left by n bits into r as nw whole words and lb bits. The result has nw + a.used
     * words, plus one when the top word's bit length plus lb exceeds 32. Example: one word
     * 0x80000000 shifted by 1 gives m 32, tl 2, and words 0 and 1. Both helpers copy from the top
     * down and the low nw words are zeroed last, so r may be a. A zero a gives a zero r.
     */
    public static int shiftLeftNum(BigNum r,BigNum a,int n)
    {
       int len;
       int nw,lb,tl;
       int y[],z[];
       int m;

       int r0;

       if(isZero(a) != 0) {
         r.used = 0;
         return 0;
       }
       len = a.used;
       nw = ((n >> 5) & 0x7FFFFFF);
       lb = (n & 31);
       m = usedBits(a.values[(len - 1)]);
       tl = (nw + len);
       if((m + lb) > 32)
         tl++;

       if(r.capacity < tl) {
          if((r0 = resizeNum(r,tl)) != 0)
             return r0;
       }
       // The arrays are fetched after the resize, so when r is a both names see the new array.
       y = r.values;
       z = a.values;
       r.used = tl;
       if(lb == 0)
         copyWordsShifted(len,y,nw,z);
       else
         shiftWordsLeft(lb,y,nw,len,z);

       if(nw != 0)
          zeroWords(y,0,nw);
       return 0;
    }

    /**
     * Doubles a into r, adding a word when the top bit of a's top word is set; r may be a.
     */
    public static int doubleNum(BigNum r,BigNum a)
    {
       int len = 0;
       int y[],z[];
       int st;
       int r0;

       if(isZero(a) != 0) {
          r.used = 0;
          return 0;
       }
       len = a.used;
       st = len;
       z = a.values;
       if((z[len - 1] & 0x80000000) != 0)
          st++;
       if(r.capacity < st) {
          if((r0 = resizeNum(r,st)) != 0)
             return r0;
       }
       r.used = st;
       y = r.values;
       doubleWords(y,a.values,len);
       return 0;
    }

    /**
     * Shifts a right by n bits into r. The result is zero when the shift removes every word, or
     * leaves only the top word with lb at least that word's bit length. Example: two words with
     * top word 1 (ih 1) shifted by 33 give nw 1 and lb 1, so 0. Otherwise bl - nw words remain,
     * and the top one is dropped if the bit shift emptied it.
     */
    public static int shiftRightNum(BigNum r,BigNum a,int n)
    {
       int lb,nw,bl,ih;
       int r0;

       if(isZero(a) != 0) {
         r.used = 0;
         return 0;
       }

       bl = a.used;
       nw = ((n >> 5) & 0x7FFFFFF);
       lb = (n & 31);
       ih = usedBits(a.values[(bl - 1)]);
       if((nw < bl) && ((nw != (bl - 1)) || (lb < ih))) {
          bl -= nw;
          r.used = bl;

          // When r is a the result is no longer than a, so no resize is done and the shift runs in
          // place.
          if(r != a) {
             if(r.capacity < bl) {
                if((r0 = resizeNum(r,bl)) != 0)
                   return r0;
             }
          }
          if(lb == 0)
            copyWords(bl,r.values,a.values,nw);
          else {
            shiftWordsRight(lb,r.values,bl,a.values,nw);
            if(r.values[(bl - 1)] == 0) {
               r.used--;
            }
          }
          return 0;
       }
       r.used = 0;
       return 0;
    }

    /**
     * Halves a into r: a single word of 0 or 1 gives 0 at once; otherwise halveWords runs over
     * every word and one leading zero word is trimmed. r may be a, which gcdNum relies on.
     */
    public static int halveNum(BigNum r,BigNum a)
    {
       int len = 0;
       int r0;

       if(isZero(a) != 0) {
         r.used = 0;
         return 0;
       }

       len = a.used;
       if((len == 1) && ((a.values[0] & 0xFFFFFFFE) == 0)) {
         r.used = 0;
         return 0;
       }
       r.used = len;
       if(r != a) {
          if(r.capacity < len) {
             if((r0 = resizeNum(r,len)) != 0)
                return r0;
          }
       }

       halveWords(r.values,a.values,len);
       if(r.values[(len - 1)] == 0) {
            r.used--;
       }
       return 0;
    }

    /**
     * Adds a and b into r, which may be either operand. An empty operand reduces to a copy of the
     * other. Otherwise r is grown to one word more than the longer operand for the final carry,
     * and addNumsInto gets the longer operand first.
     */
    public static int addNum(BigNum r,BigNum a,BigNum b)
    {
       int len,al,bl;
       int r0;

       al = a.used;
       bl = b.used;
       if((al == 0) || (bl == 0)) {
         if((al == 0) && (bl == 0)) {
            r.used = 0;
            return 0;
         }
         if(al == 0) {
            if(r != b) {
               return copyNum(r,b);
	    }
            return 0;
         }
         if(r != a) {
             return copyNum(r,a);
         }
         return 0;
       }
       len = al;
       if(len < bl)
          len = bl;
       if(r.capacity < (len + 1)) {
          if((r0 = resizeNum(r,(len + 1))) != 0)
             return r0;
       }
       if (al >= bl) {
         r.used = al;
         addNumsInto(r,a,b,al,bl);
       }
       else /* al < bl */ {
         r.used = bl;
         addNumsInto(r,b,a,bl,al);
       }
       return 0;
   }

   public static int addSmall(BigNum a,int w)
   {
       return (addWord(a,w));
   }

   /**
    * Stores the magnitude of a - b in r: compareNum picks the larger operand to subtract from and
    * no sign is kept, so 3 and 5 give 2 in either order. An empty operand gives a copy of the
    * other, equal operands give 0, and r may be a or b.
    */
   public static int subNum(BigNum r,BigNum a,BigNum b)
   {
      int len;
      int al,bl,r0,cmp;

      al = a.used;
      bl = b.used;
      if((al == 0) && (bl == 0)) {
        r.used = 0;
        return 0;
      }
      if(al == 0) {
         if(r != b) {
            return copyNum(r,b);
	 }
         return 0;
      }
      if(bl == 0) {
         if(r != a) {
            return copyNum(r,a);
	 }
         return 0;
      }
      len = (al >= bl)? (al + 1) : (bl + 1);
      if(r.capacity < len) {
         if((r0 = resizeNum(r,len)) != 0)
           return r0;
      }
      cmp = compareNum(a,b);
      if(cmp == 0) {
         r.used = 0;
         return 0;
      }
      else if(cmp == 1) {
         r.used = al;
         subNumsInto(r,a,b,al,bl);
      }
      else /* (cmp == -1) */ {
         r.used = bl;
         subNumsInto(r,b,a,bl,al);
      }
      return 0;
    }

    public static int subSmall(BigNum a,int w)
    {
         return (subWord(a,w));
    }

    /**
     * Public entry for mulNum; r must still be a separate object from a and b.
     */
    public static int mul(BigNum r,BigNum a,BigNum b)
    {
       return (mulNum(r,a,b));
    }

    /**
     * Public entry for squareNum; r must not be a.
     */
    public static int square(BigNum r,BigNum a)
    {
       return (squareNum(r,a));
    }

    /* divides num words of div by the single word d */
    private static void divWords(int num,int quot[],int rem[],
                                 int div[],int d)
    {
       int i,qi;
       int rm;
       int l[] = new int[1];
       int q[] = new int[1];
       int shift,dn,om,lowMask,remMask,hi,lo,last;

       i = (num - 1);
       qi = (num - 1);
       // A divisor with its top bit set needs no normalizing: each step divides the running
       // remainder and the next word, and since the remainder stays below d every quotient word
       // fits in 32 bits.
       if((d & 0x80000000) != 0) {
          rm = 0;
          if(quot != null) {
             while(i >= 0) {
                rm = divWord64(rm,div[i--],d,l,q);
	        quot[qi--] = q[0];
             }
	  }
          else {
             while(i >= 0) {
               rm = divWord64(rm,div[i--],d,l,q);
             }
	  }
          if(rem != null)
             rem[0] = rm;
          return;
      }

      /* normalize the divisor so that its top bit is set */
      shift = (32 - usedBits(d));
      dn = (d << shift);
      om = (32 - shift);
      // lowMask is 2^shift - 1 and remMask 2^(32 - shift) - 1; both strip the sign copies that
      // arithmetic shifts bring in. Example: d 3 gives shift 30, dn 0xC0000000, lowMask 0x3FFFFFFF
      // and remMask 3.
      lowMask = Integer.MAX_VALUE >> 31 - shift;
      remMask = Integer.MAX_VALUE >> shift - 1;
      // hi starts with the bits shifted out of the top word, fewer than dn has, so every partial
      // quotient fits in a word; each later step joins a shifted word with the top bits of the
      // next one.
      hi = (div[i] >> om) & lowMask;
      lo = (div[i] << shift);
      i--;
      while(i >= 0) {
          hi = divWord64(hi,lo | (div[i] >> om) & lowMask,dn,l,q);
          if(quot != null) {
             quot[qi--] = q[0];
	  }
          lo = (div[i--] << shift);
      }
      // The last step divides the shifted lowest word, and its remainder is shifted back down to
      // undo the normalization.
      last = divWord64(hi,lo,dn,l,q);
      if(quot != null) {
        quot[qi] = q[0];
      }
      if(rem != null) {
        rem[0] = (last >> shift) & remMask;
      }
    }

   public static int divRem(BigNum quot,BigNum rem,BigNum num,BigNum divisor,BigNumPool pool)
   {
      BigNum a_num[] = new BigNum[1];
      BigNumPool tmp_pool = null;
      BigNum n1,n2;
      int borrowed = 0;
      int cmp,r0,result;
      int res[] = null;
      int rm[] = null;
      int nlen,dlen,nlo[];
      int dv[],tmp[],top,shift,qlen,dh,dl,wlen,digit,rlen,ri;

      // Computes quotient and remainder of num by divisor; quot or rem may be null to skip that
      // result. Both inputs must have no leading zero words, because compareNum and the sizes
      // below go by used.
      if(isZero(divisor) != 0)
        return -602;
      // Equal operands give quotient 1 and remainder 0; a smaller num gives quotient 0 and num as
      // remainder, copied unless rem is num.
      cmp = compareNum(num,divisor);
      if(cmp == 0) {
          if(rem != null) {
             rem.used = 0;
	  }
          if(quot != null) {
             if((quot.values == null) && ((quot.values = new int[1]) == null))
                return -601;
             quot.used = 1;
             quot.values[0] = 1;
          }
          return 0;
      }
      if(cmp == -1) {
         if(quot != null) {
            quot.used = 0;
	 }
         if(rem != null && rem != num) {
             return copyNum(rem,num);
	 }
         return 0;
      }
      nlen = num.used;
      dlen = divisor.used;
      nlo = num.values;
      // A one-word divisor goes through divWords; the quotient is trimmed of leading zero words
      // and a zero remainder is stored as used 0.
      if(dlen == 1) {
             if(rem != null) {
                if((rem.capacity == 0) && ((rem.values = new int[1]) == null))
                   return -601;
                rm = rem.values;
                rem.used = 1;
             }
             if(quot != null) {
               if((quot.capacity < nlen)) {
                  if((r0 = resizeNum(quot,nlen)) != 0)
                     return r0;
	       }
               res = quot.values;
             }
             divWords(nlen,res,rm,nlo,divisor.values[0]);
             if(quot != null) {
               while((res[nlen - 1] == 0) && (--nlen != 0))
                  ;
	       quot.used = nlen;
	     }
             if(rem != null) {
               rem.used = 1;
               if(rm[0] == 0) {
                  rem.used = 0;
               }
	     }
             return 0;
      }
      dv = divisor.values;
      top = dlen - 1;
      shift = 0;
      qlen = nlen - dlen;
      // Without a caller pool a temporary two-node pool is made, one node for the shifted divisor
      // and one for the working copy of num; it is simply dropped at the end.
      if(pool == null) {
         if((tmp_pool = allocNumPool(2,nlen + 1)) == null)
           return -601;
         pool = tmp_pool;
      }
      /* normalize the divisor so that its top bit is set */
      if((dv[top] & 0x80000000) == 0) {
         shift = (32 - usedBits(dv[top]));
         if((r0 = borrowFromPool(pool,dlen,a_num)) != 0)
            return r0;
         borrowed++;
         n2 = a_num[0];
         // The shifted divisor keeps dlen words, because shift only fills its top word up to bit
         // 31.
         shiftLeftNum(n2,divisor,shift);
         dv = n2.values;
      }
      // dh and dl are the top two normalized divisor words that estimateQuotient works with.
      dh = dv[top--];
      dl = dv[top];
      wlen = nlen;
      // If the shifted num would fill its top word, a zero word goes on top and one more quotient
      // digit is produced. Otherwise the shifted top word is below 2^31, hence below dh, and can
      // lead the first window itself. Example: shift 4 with a 28-bit top word sums to 32 and adds
      // the word.
      if(shift + usedBits(nlo[(nlen - 1)]) >= 32) {
         wlen++;
         qlen++;
      }
      if((r0 = borrowFromPool(pool,wlen,a_num)) != 0) {
         if(tmp_pool == null)
            releasePoolNums(pool,borrowed);
         return r0;
      }
      borrowed++;
      n1 = a_num[0];
      tmp = n1.values;
      if(wlen != nlen) {
         // The extra word is cleared by hand: the borrowed node may hold old words, and
         // shiftLeftNum writes a word above nlen only when the top word overflows, not when it
         // exactly fills.
         tmp[nlen] = 0;
         shiftLeftNum(n1,num,shift);
      }
      else if(shift == 0) {
         copyNum(n1,num);
      }
      else
         shiftLeftNum(n1,num,shift);
      if(quot != null) {
         if(quot.capacity < qlen) {
            if((r0 = resizeNum(quot,qlen)) != 0) {
               if(tmp_pool == null)
                  releasePoolNums(pool,borrowed);
               return r0;
            }
         }
         res = quot.values;
         // quot.used starts as the digit count; a zero top digit is trimmed after the loop.
         quot.used = qlen;
      }

      // Each step works on the dlen + 1 word window tmp[qlen..wlen], divides it by the normalized
      // divisor and leaves its remainder in place; the window then slides down one word for the
      // next digit.
      do {
         wlen--;
         qlen--;
         digit = estimateQuotient(tmp,wlen,dh,dl);
         // estimateQuotient can be one too large; subMulWords then adds the divisor back and the
         // digit is lowered to match.
         if(subMulWords(dlen,tmp,qlen,dv,digit) != 0) {
            digit--;
         }
         if(quot != null) {
            res[qlen] = digit;
         }
      } while(qlen != 0);
      if(quot != null && res[quot.used - 1] == 0) {
         quot.used--;
      }

      result = 0;
      if(rem != null) {
         // After the last step the remainder sits in the low dlen words of tmp; leading zero words
         // are trimmed before it is copied, or shifted back by shift to undo the normalization.
         rlen = n1.used;
         ri = rlen - 1;
         while((tmp[ri--] == 0) && (--rlen) != 0)
            ;
         n1.used = rlen;
         if(rlen == 0) {
            rem.used = 0;
         }
         else if(shift == 0) {
            result = copyNum(rem,n1);
         }
         else {
            result = shiftRightNum(rem,n1,shift);
         }
      }

      // Borrowed nodes go back to a caller's pool in one count; the temporary pool needs no
      // release.
      if(tmp_pool == null)
         releasePoolNums(pool,borrowed);
      return result;
   }

     /**
      * Quotient-only form of divRem with the same steps and pool use; quot must not be null, since
      * every branch writes it.
      */
     public static int divNum(BigNum quot,BigNum num,BigNum n,BigNumPool pool)
     {
         BigNum a_num[] = new BigNum[1];
         BigNumPool tmp_pool = null;
         BigNum n1,n2;
         int borrowed = 0;
         int i,r0;
         int nlen,dlen,nlo[],res[];
         int dv[],tmp[],top,shift,qlen,dh,dl,wlen,digit;

         if(isZero(n) != 0)
           return -602;
         if((i = compareNum(num,n)) == 0) {
            if(quot.values == null && (quot.values = new int[1]) == null)
               return -601;
            quot.used = 1;
            quot.values[0] = 1;
            return 0;
         }
         else if(i == -1) {
            quot.used = 0;
            return 0;
         }

         nlen = num.used;
         dlen = n.used;
         nlo = num.values;
         if(dlen == 1) {
            if(quot.capacity < nlen) {
               if((r0 = resizeNum(quot,nlen)) != 0) {
   	          return r0;
	       }
	    }
            res = quot.values;
            divWords(nlen,res,null,nlo,n.values[0]);
            while(res[nlen - 1] == 0 && (--nlen != 0))
               ;
            quot.used = nlen;
            return 0;
         }
         dv = n.values;
         top = dlen - 1;
         shift = 0;
         qlen = (nlen - dlen);
         if(pool == null) {
            if((tmp_pool = allocNumPool(2,nlen + 1)) == null) {
               return -601;
	    }
            pool = tmp_pool;
         }
         /* normalize the divisor so that its top bit is set */
         if((dv[top] & 0x80000000) == 0) {
            shift = (32 - usedBits(dv[top]));
            if((r0 = borrowFromPool(pool,dlen,a_num)) != 0) {
               return r0;
	    }
            borrowed++;
            n2 = a_num[0];
            shiftLeftNum(n2,n,shift);
            dv = n2.values;
         }
         dh = dv[top--];
         dl = dv[top];
         wlen = nlen;
         if(shift + usedBits(nlo[(nlen - 1)]) >= 32) {
            wlen++;
            qlen++;
         }
         if((r0 = borrowFromPool(pool,wlen,a_num)) != 0) {
            if(tmp_pool == null)
               releasePoolNums(pool,borrowed);
            return r0;
         }
         borrowed++;
         n1 = a_num[0];
         tmp = n1.values;
         if(wlen != nlen) {
            tmp[nlen] = 0;
            shiftLeftNum(n1,num,shift);
         }
         else if(shift == 0)
           copyNum(n1,num);
         else
           shiftLeftNum(n1,num,shift);

         if(quot.capacity < qlen) {
            if((r0 = resizeNum(quot,qlen)) != 0) {
               if(tmp_pool == null)
                  releasePoolNums(pool,borrowed);
               return r0;
	    }
	 }

         res = quot.values;
         quot.used = qlen;
         do {
            wlen--;
            qlen--;
            digit = estimateQuotient(tmp,wlen,dh,dl);
            if(subMulWords(dlen,tmp,qlen,dv,digit) != 0)
              digit--;
            res[qlen] = digit;
         } while(qlen != 0);
         if(res[quot.used - 1] == 0)
            quot.used--;

         if(tmp_pool == null)
            releasePoolNums(pool,borrowed);
         return 0;
     }

     /**
      * Remainder-only form of divRem with the same steps; r may be num, because the working copy
      * lives in a pool node.
      */
     public static int modNumTo(BigNum r,BigNum num,BigNum divisor,BigNumPool pool)
     {
         BigNum a_num[] = new BigNum[1];
         BigNumPool tmp_pool = null;
         BigNum n1,n2;
         int borrowed = 0;
         int i,r0,result;
         int nlen,dlen,nlo[],resp[];
         int dv[],tmp[],top,shift,qlen,dh,dl,wlen,rlen,ri;
 
         if(isZero(divisor) != 0)
           return -602;
         if((i = compareNum(num,divisor)) == 0) {
            r.used = 0;
            return 0;
         }
         else if(i == -1) {
            if(r != num) {
               return copyNum(r,num);
	    }
            return 0;
         }

         nlen = num.used;
         dlen = divisor.used;
         nlo = num.values;
         if(dlen == 1) {
            if(r.capacity == 0 && ((r.values = new int[1]) == null)) {
               return -601;
	    }
            resp = r.values;
            r.used = 1;
            divWords(nlen,null,resp,nlo,divisor.values[0]);
            r.used = 1;
            if(resp[0] == 0) {
               r.used = 0;
            }
            return 0;
         }
         dv = divisor.values;
         top = dlen - 1;
         shift = 0;
         qlen = (nlen - dlen);
         if(pool == null) {
            if((tmp_pool = allocNumPool(2,nlen + 1)) == null)
              return -601;
            pool = tmp_pool;
         }
         /* normalize the divisor so that its top bit is set */
         if((dv[top] & 0x80000000) == 0) {
            shift = (32 - usedBits(dv[top]));
            if((r0 = borrowFromPool(pool,dlen,a_num)) != 0) {
              return r0;
	    }
            borrowed++;
            n2 = a_num[0];
            shiftLeftNum(n2,divisor,shift);
            dv = n2.values;
         }
         dh = dv[top--];
         dl = dv[top];
         wlen = nlen;
         if(shift + usedBits(nlo[(nlen - 1)]) >= 32) {
            wlen++;
            qlen++;
         }
         if((r0 = borrowFromPool(pool,wlen,a_num)) != 0) {
            if(tmp_pool == null)
               releasePoolNums(pool,borrowed);
            return r0;
         }
         borrowed++;
         n1 = a_num[0];
         tmp = n1.values;
         if(wlen != nlen) {
            tmp[nlen] = 0;
            shiftLeftNum(n1,num,shift);
         }
         else if(shift == 0)
           copyNum(n1,num);
         else
           shiftLeftNum(n1,num,shift);

         do {
              wlen--;
              qlen--;
              /* only the remainder is kept, the quotient digit is dropped */
              subMulWords(dlen,tmp,qlen,dv,estimateQuotient(tmp,wlen,dh,dl));
         } while(qlen != 0);

         result = 0;
         rlen = n1.used;
         ri = (rlen - 1);
         while((tmp[ri--] == 0) && (--rlen) != 0)
            ;
         n1.used = rlen;
         if(rlen == 0) {
            r.used = 0;
         }
         else if(shift == 0) {
            result = copyNum(r,n1);
         }
         else {
            result = shiftRightNum(r,n1,shift);
         }
         if(tmp_pool == null)
            releasePoolNums(pool,borrowed);
         return result;
     }

     /**
      * Multiplies a by b into a borrowed pool node and reduces it modulo m into r, so r may be a
      * or b; squaring is used when a and b are the same object. The product node is borrowed
      * before modNumTo borrows its own, keeping the pool's stack order, and a temporary pool of
      * three nodes covers all of them.
      */
     public static int mulMod(BigNum r,BigNum a,BigNum b,BigNum m,BigNumPool pool)
     {
         BigNum a_num[] = new BigNum[1];
         BigNumPool tmp_pool = null;
         BigNum num;
         int slen,r0;

         if(m.used == 0)
           return -602;
         slen = (a.used + b.used);
         if(pool == null) {
            if((tmp_pool = allocNumPool(3,slen + 1)) == null)
               return -601;
            pool = tmp_pool;
         }
         if((r0 = borrowFromPool(pool,slen,a_num)) != 0)
            return r0;
         num = a_num[0];
         if(a == b)
            r0 = squareNum(num,a);
         else
            r0 = mulNum(num,a,b);
         if(r0 == 0)
            r0 = modNumTo(r,num,m,pool);
         // Only the product node is released here; modNumTo has already given back its own nodes.
         if(tmp_pool == null)
            releasePoolNums(pool,1);
         return r0;
     }

     /* sliding window exponentiation for even moduli */
     private static int ExpModStdWLnum(BigNum r,BigNum a,BigNum p,
                                       BigNum m,BigNumPool pool,
                                       Method f,Object oa)
     {
        int bits = 0;
        int wsize = 0;
        int wi = 0;
        int started = 0;
        int bitsLeft = 0;
        int lastTime = 0;
        BigNum table[] = new BigNum[32];
        int pv[] = null;
        int mask = 0;
        int size;
        int r0;

        size = m.used;
        if(size == 0 || ((size == 1) && (m.values[0] == 0)))
           return -602;
        // The accumulator and table entries get one word more than the modulus when its top word
        // has its top bit set.
        if((m.values[size - 1] & 0x80000000) != 0)
           size++;
        block: {
           // r starts at 1 and table[0] at a mod m; an allocation or reduction failure leaves its
           // code in r0 for the check after the block.
           if(r.capacity >= size || (r0 = resizeNum(r,size)) == 0) {
              r.used = 1;
              r.values[0] = 1;
              if((table[0] = allocNum(size)) == null) {
                 r0 = -601;
              }
              else if((r0 = modNumTo(table[0],a,m,pool)) == 0) {
                 pv = p.values;
                 wi = (p.used - 1);
                 if((bits = wi * 32 + usedBits(pv[wi])) == 0)
                    return 0;
                 bitsLeft = bits - 1;
                 // mask selects the exponent's top bit in word wi, and bitsLeft counts the bits
                 // below it still to process.
                 mask = (1 << ((bits - 1) & 31));
                 // The window width grows with the exponent's bit length; the table then holds
                 // 2^(wsize - 1) odd powers.
                 if(bits <= 8)
                    wsize = 1;
                 else if(bits <= 24)
                    wsize = 2;
                 else if(bits <= 69)
                    wsize = 3;
                 else if(bits <= 196)
                    wsize = 4;
                 else if(bits <= 538)
                    wsize = 5;
                 else
                    wsize = 6;
                 if(wsize != 1) {
                    BigNum sq;
                    if((sq = allocNum(size)) == null) {
                       r0 = -601;
                       break block;
                    }
                    // sq is a^2 mod m, and each table entry is the previous one times sq, so
                    // table[i] holds a^(2i + 1).
                    if((r0 = mulMod(sq,table[0],table[0],m,pool)) != 0)
                       break block;
                    /* odd powers a, a^3, a^5, ... */
                    int cnt = (1 << wsize - 1) - 1;
                    int i = 1;
                    do {
                       if((table[i] = allocNum(size)) == null) {
                          r0 = -601;
                          break;
                       }
                       if((r0 = mulMod(table[i],table[i - 1],sq,m,pool)) != 0)
                          break;
                       i++;
                    } while(--cnt != 0);
                 }
              }
           }
        }
        if(r0 != 0)
           return r0;

        // Progress callbacks are kept only for exponents of 128 bits or more.
        if(f != null) {
           if(bits < 128) {
	      f = null;
	   }
           else {
             lastTime = rn2.SecGetSystemTimeUTC();
           }
        }

        while(true) {
           // A zero bit squares the accumulator, except before the first window, while r is still
           // 1.
           if((pv[wi] & mask) == 0) {
              if(started == 0 || (r0 = mulMod(r,r,r,m,pool)) == 0) {
                 // The mask walks right one bit; leaving bit 0 of a word moves to bit 31 of the
                 // next lower word.
                 if((mask = (mask >> 1) & 0x7FFFFFFF) == 0) {
                    mask = Integer.MIN_VALUE;
                    wi--;
                 }
                 if(--bitsLeft >= 0)
                    continue;
              }
           }
           else {
              int scan,last,wval,saveWi,saveMask,j;

              // A set bit opens a window of up to wsize bits, bounded by the bits left. scan reads
              // ahead while saveWi and saveMask remember the position after the last set bit, so
              // the window ends on a 1 and wval is odd.
              if((scan = (mask >> 1) & 0x7FFFFFFF) == 0) {
                 scan = Integer.MIN_VALUE;
                 wi--;
              }
              last = 0;
              wval = 1;
              saveWi = wi;
              saveMask = scan;
              for(j = 1; j < wsize && bitsLeft - j >= 0; j++) {
                 if((pv[wi] & scan) != 0) {
                    // Zero bits between set bits are taken in by shifting wval left by their
                    // distance.
                    wval = wval << j - last | 1;
                    last = j;
                    saveWi = wi;
                    if((saveMask = (scan >> 1) & 0x7FFFFFFF) == 0) {
                       saveMask = Integer.MIN_VALUE;
                       saveWi--;
                    }
                 }
                 if((scan = (scan >> 1) & 0x7FFFFFFF) == 0) {
                    scan = Integer.MIN_VALUE;
                    wi--;
                 }
              }
              // Example: bits 1011 with wsize 3 scan 0 then 1, giving wval 5 and last 2, so r is
              // squared three times and multiplied by table[2], a^5; the remaining 1 then gives
              // one square and a multiply by table[0], ending at a^11.
              mask = saveMask;
              wi = saveWi;
              j = last + 1;
              // r is squared last + 1 times, once per window bit, then multiplied by the odd power
              // wval, stored at table[wval >> 1].
              while((r0 = mulMod(r,r,r,m,pool)) == 0 && --j != 0)
                 ;
              if(j == 0 && (r0 = mulMod(r,r,table[wval >> 1],m,pool)) == 0) {
                 started = 1;
                 if((bitsLeft -= last + 1) >= 0) {
                    // Callback code 1 is sent after a window whenever rn2.SecGetSystemTimeUTC()
                    // returns a value different from the last one recorded.
                    if(f != null) {
                       int now = rn2.SecGetSystemTimeUTC();
                       if(now != lastTime) {
                          lastTime = now;
                          DoCallback(oa,f,1);
                       }
                    }
                    continue;
                 }
              }
           }
           // Reached once bitsLeft goes negative, with r0 0, or when a multiplication fails, with
           // its code.
           return r0;
        }
     }

     /* binary gcd */
     public static int gcdNum(BigNum r,BigNum a,BigNum b)
     {
        int shifts = 0;
        BigNum u,v,t;
        int r0,rc;

        // u and v are working copies one word larger than the inputs, so a and b are left
        // unchanged.
        if((u = allocNum(a.used + 1)) == null)
           return -601;
        if((v = allocNum(b.used + 1)) == null)
           return -601;
        if((r0 = copyNum(u,a)) == 0 && (r0 = copyNum(v,b)) == 0) {
           // u is kept at least as large as v, so subNum's magnitude difference in the both-odd
           // case is u - v.
           if(compareNum(u,v) == -1) {
              t = u;
              u = v;
              v = t;
           }
           rc = 0;
           while(isZero(v) == 0) {
              // The switch key has u's low bit in bit 1 and v's low bit in bit 0.
              switch(((u.values[0] & 1) << 1) | (v.values[0] & 1)) {
                 case 0:
                    // Both even: the common factor 2 is counted in shifts and restored at the end;
                    // the continue skips the swap check, since halving both keeps their order.
                    if((rc = halveNum(u,u)) == 0 && (rc = halveNum(v,v)) == 0) {
                       shifts++;
                       continue;
                    }
                    break;
                 case 1:
                    rc = halveNum(u,u);
                    break;
                 case 2:
                    rc = halveNum(v,v);
                    break;
                 case 3:
                    // Both odd: u - v is even, so it is halved at once.
                    if((rc = subNum(u,u,v)) != 0)
                       break;
                    rc = halveNum(u,u);
                    break;
                 default:
                    break;
              }
              if(rc != 0)
                 break;
              if(compareNum(u,v) == -1) {
                 t = u;
                 u = v;
                 v = t;
              }
           }
           if(rc == 0) {
              // Example: 12 and 8 halve together twice (shifts 2) to 3 and 2, then reach 1 and 0,
              // so u is 1 and the result is 1 << 2 = 4.
              if(shifts != 0)
                 rc = shiftLeftNum(u,u,shifts);
              if(rc == 0)
                 rc = copyNum(r,u);
           }
           return rc;
        }
        return r0;
     }

     /* inverse of a modulo n by the extended Euclidean algorithm */
     public static int modInverse(BigNum r,BigNum a,BigNum n,BigNumPool pool)
     {
        int sign = 1;
        int borrowed = 0;
        BigNumPool tmp_pool = null;
        int size;
        BigNum x,y,s0,s1,q,rm,t;
        int r0;

        // Every working number gets one word more than the longer of a and n.
        size = a.used;
        if(size < n.used)
           size = n.used;
        size++;
        if(pool == null) {
           if((tmp_pool = allocNumPool(8,size)) == null)
              return -601;
           // The temporary pool has eight nodes: six are taken here by index and base is set to 6,
           // leaving two for divRem.
           BigNum c[] = tmp_pool.nodes;
           x = c[0];
           y = c[1];
           s0 = c[2];
           s1 = c[3];
           q = c[4];
           rm = c[5];
           tmp_pool.base = 6;
           pool = tmp_pool;
        }
        else {
           // A caller's pool is rejected with -611 unless more than eight nodes remain from base:
           // six taken here and two for divRem.
           if(pool.base + 2 + 6 >= pool.limit)
              return -611;
           x = nextPoolNum(pool,size);
           y = nextPoolNum(pool,size);
           s0 = nextPoolNum(pool,size);
           s1 = nextPoolNum(pool,size);
           q = nextPoolNum(pool,size);
           rm = nextPoolNum(pool,size);
           if(x == null || y == null || s0 == null || s1 == null || q == null || rm == null)
              return -601;
           borrowed = 6;
        }
        // s1 and s0 hold the magnitudes of a's coefficients for x and y, starting at 1 for x = a
        // and 0 for y = n; sign is the sign of x's coefficient, which alternates each step.
        s0.used = 0;
        s1.used = 1;
        s1.values[0] = 1;
        if((r0 = copyNum(x,a)) == 0 && (r0 = copyNum(y,n)) == 0) {
           while(true) {
              r0 = 0;
              if(isZero(y) != 0 || (r0 = divRem(q,rm,x,y,pool)) != 0)
                 break;
              // Nodes rotate rather than being copied: the old x becomes t, the remainder becomes
              // y, and the old s1 becomes the next remainder node.
              t = x;
              x = y;
              y = rm;
              // With alternating signs, c1 - q * c0 adds magnitudes, so the new coefficient is q *
              // s0 + s1.
              if((r0 = mulNum(t,q,s0)) != 0 || (r0 = addNum(t,t,s1)) != 0)
                 break;
              rm = s1;
              s1 = s0;
              s0 = t;
              sign = -sign;
           }
           // x ends as the gcd, and a gcd other than 1 gives -604; a negative coefficient is
           // replaced by n minus its magnitude, then reduced mod n. Example: a 3 and n 7 end with
           // x 1, s1 2 and sign -1, giving 7 - 2 = 5, and 3 * 5 = 15 is 1 mod 7.
           if(r0 == 0 && (sign >= 0 || (r0 = subNum(s1,n,s1)) == 0)) {
              if(isOne(x) == 0)
                 r0 = -604;
              else
                 r0 = modNumTo(r,s1,n,pool);
           }
        }
        if(tmp_pool == null && borrowed != 0)
           releasePoolNums(pool,borrowed);
        return r0;
     }

     /* big-endian bytes to number, leading zero bytes skipped */
     public static int numFromBytes(BigNum r,byte b[],int off,int len)
     {
        int words,r0,idx,part,w;
        int d[];

        if(r != null && b != null) {
           if(len <= 0)
              return -610;
           // Leading zero bytes are skipped so used has no leading zero words; an all-zero input
           // gives 0.
           for(; len != 0 && b[off] == 0; off++, len--)
              ;
           if(len == 0) {
              r.used = 0;
              return 0;
           }
           words = (len + 3) / 4;
           if(r.capacity < words && (r0 = resizeNum(r,words)) != 0)
              return r0;
           r.used = words;
           idx = words - 1;
           d = r.values;
           // The top word takes the len % 4 leftover bytes, and the rest fill whole words from the
           // top down. Example: bytes 01 02 03 04 05 give words 0x02030405 and 0x01.
           if((part = len & 3) != 0) {
              w = 0;
              do {
                 w = w << 8 | b[off++] & 0xff;
              } while(--part != 0);
              d[idx--] = w;
           }
           while(idx >= 0) {
              d[idx--] = b[off] << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | b[off + 3] & 0xff;
              off += 4;
           }
           return 0;
        }
        return -600;
     }

     /* number to big-endian bytes; with sign set a zero byte is put before a leading high bit */
     public static int numToBytes(byte b[],int off,int len[],BigNum num,int sign)
     {
        // len[0] holds the room in b on entry and the number of bytes written on success.
        int avail = len[0];
        int start = off;

        if(b != null && num != null) {
           if(avail <= 0)
              return -605;
           int top = num.used;
           // Zero is written as the single byte 0.
           if(top == 0) {
              b[off] = 0;
              len[0] = 1;
              return 0;
           }
           int d[] = num.values;
           int idx = top - 1;
           int w = d[idx];
           int nb = usedBytes(w);
           // With sign set, a 0 byte goes first when the highest used byte has its top bit set;
           // 128 << (nb - 1) * 8 is that bit. Example: 0x80 becomes 00 80 with length 2.
           if(sign != 0 && (w & 128 << (nb - 1) * 8) != 0) {
              b[off++] = 0;
              avail--;
           }
           if((top - 1) * 4 + nb > avail)
              return -610;
           // A partial top word writes only its nb used bytes; a full one is left to the word loop
           // below.
           if(nb != 4) {
              while(nb != 0) {
                 nb--;
                 b[off++] = (byte)(w >> nb * 8);
              }
              idx--;
           }
           for(; idx >= 0; idx--) {
              int v = d[idx];
              b[off] = (byte)(v >> 24);
              b[off + 1] = (byte)(v >> 16);
              b[off + 2] = (byte)(v >> 8);
              b[off + 3] = (byte)v;
              off += 4;
           }
           len[0] = off - start;
           return 0;
        }
        return -600;
     }

     /* number to big-endian bytes, left padded with zeros to outLen */
     public static int numToBytesFixed(byte b[],int off,int len[],BigNum num,int outLen)
     {
        int avail = len[0];

        if(b != null && num != null) {
           if(avail > 0 && outLen > 0) {
              if(outLen > avail)
                 return -610;
              // len[0] becomes outLen, the exact count written: outLen - nb zero bytes, then the
              // nb value bytes.
              len[0] = outLen;
              int nb = byteLength(num);
              if(nb > outLen)
                 return -610;
              int pad = outLen - nb;
              if(pad != 0) {
                 zeroBytes(b,off,pad);
                 off += pad;
              }
              // A zero number leaves only the padding.
              if(nb == 0)
                 return 0;
              int top = num.used;
              int d[] = num.values;
              int idx = top - 1;
              int w = d[idx];
              int hb = usedBytes(w);
              if(hb != 4) {
                 while(hb != 0) {
                    hb--;
                    b[off++] = (byte)(w >> hb * 8);
                 }
                 idx--;
              }
              for(; idx >= 0; idx--) {
                 int v = d[idx];
                 b[off] = (byte)(v >> 24);
                 b[off + 1] = (byte)(v >> 16);
                 b[off + 2] = (byte)(v >> 8);
                 b[off + 3] = (byte)v;
                 off += 4;
              }
              return 0;
           }
           return -605;
        }
        return -600;
     }

     /* random number of the given bit length; top sets the high bit(s), odd the low bit */
     public static int randomNum(BigNum num,int bits,int top,int odd)
     {
        int len,rest,r0,mask;
        byte b[];

        if(bits <= 0)
           return -605;
        // Example: bits 12 gives len 2 and rest 4, so mask 0x0F keeps 12 bits; byte 0 is the most
        // significant.
        len = (bits + 7) / 8;
        rest = bits % 8;
        if((b = new byte[len]) == null)
           return -601;
        // A nonzero status from rn2.SecDrbgRandBytes is returned unchanged.
        r0 = rn2.SecDrbgRandBytes(b,0,len);
        if(r0 != 0)
           return r0;
        if(odd != 0)
           b[len - 1] |= 1;
        if(rest == 0)
           mask = 255;
        else
           mask = ~(255 << rest);
        b[0] &= mask;
        // With top set the two highest bits of the length are set, straddling bytes 0 and 1 when
        // rest is 1; otherwise only the highest bit is set, so either way the value has exactly
        // bits bits. Example: bits 12 with top ORs 3 << 2 into byte 0.
        if(top != 0) {
           if(rest == 0) {
              b[0] |= 0xc0;
           }
           else if(rest == 1) {
              b[0] = 1;
              b[1] |= 0xffffff80;
           }
           else {
              b[0] |= 3 << rest - 2;
           }
        }
        else if(rest == 0) {
           b[0] |= 0xffffff80;
        }
        else {
           b[0] |= 1 << rest - 1;
        }
        r0 = numFromBytes(num,b,0,len);
        // The byte buffer is zeroed after conversion.
        do {
           len--;
           b[len] = 0;
        } while(len != 0);
        return r0;
     }

     /* remainder of num divided by a 16 bit value */
     public static int modSmall(BigNum num,short w)
     {
        // w is read as unsigned 16 bits; a null num gives -1 and w 0 gives -602, both negative so
        // callers can tell them from remainders.
        int d16 = w & 0xffff;

        if(num == null)
           return -1;
        if(w == 0)
           return -602;
        if(isZero(num) != 0)
           return 0;
        // The divisor is normalized to set bit 15, so each divWord16 input, a remainder below dn
        // shifted up 16 plus a half-word, stays below 2^32 and each remainder below 2^16.
        int shift = 16 - usedBits(d16);
        int dn = d16 << shift;
        int om = 32 - shift & 0x1f;
        int mask = 0;
        if(om != 0)
           mask = ~(Integer.MIN_VALUE >> 31 - shift);
        int d[] = num.values;
        int prev = 0;
        int rm = 0;
        // Without a shift each word is reduced as two 16-bit halves, high half first.
        if(shift == 0) {
           int k = num.used;
           do {
              k--;
              int v = d[k];
              rm = divWord16(divWord16(rm << 16 | v >> 16 & 0xffff,dn,null) << 16 | v & 0xffff,dn,null);
           } while(k != 0);
        }
        else {
           // With a shift the number is processed as if shifted left by shift: each step joins the
           // higher word's low bits with the current word's top bits, and one extra step handles
           // the lowest word. Since (num * 2^shift) mod (d * 2^shift) equals (num mod d) *
           // 2^shift, the final remainder is shifted back down.
           int k = num.used;
           do {
              k--;
              int hi = prev;
              prev = d[k];
              int v = hi << shift | prev >> om & mask;
              rm = divWord16(divWord16(rm << 16 | v >> 16 & 0xffff,dn,null) << 16 | v & 0xffff,dn,null);
           } while(k != 0);
           int lastWord = prev << shift;
           rm = divWord16(divWord16(rm << 16 | lastWord >> 16 & 0xffff,dn,null) << 16 | lastWord & 0xffff,dn,null) >> shift;
        }
        return rm & 0xffff;
     }

     /* sieve of Eratosthenes over the odd numbers, fills primes with up to count odd primes */
     public static int generateSmallPrimes(short primes[],int count)
     {
        // Sieve bit idx stands for the odd number 2 * idx + 3, packed most significant bit first,
        // so 2 is never reported. count * 5 candidates are sieved, and that count must stay below
        // 32768.
        byte bit = -128;
        int found = 0;
        int idx = 0;
        int p = 3;
        // sq tracks the index of p squared, plus one: for p 3 it is 4, index 3 being 9, and each
        // step of p by 2 adds 2 * (p - 1). Example: p 5 gives 12, index 11 for 25.
        int sq = 4;
        int limit = count * 5;

        if(limit >= 32768)
           return -1;
        int lim16 = limit & 0xffff;
        int len = limit + 7 >> 3;
        byte sieve[];
        if((sieve = new byte[len]) == null)
           return 0;
        int k = len;
        do {
           k--;
           sieve[k] = -1;
        } while(k != 0);
        // Example: count 4 sieves 20 bits, strikes with 3 and 5 only, then collects 7 and 11,
        // returning 3, 5, 7, 11.
        int pos = 0;
        do {
           if((sieve[pos] & bit) != 0) {
              primes[found] = (short)p;
              if(++found >= count)
                 return found;
              // Striking starts at p squared, since smaller multiples have a smaller prime factor,
              // and steps p indices, 2p in value, over odd multiples only.
              int j = sq - 1;
              do {
                 sieve[j >> 3] = (byte)(sieve[j >> 3] & ~(byte)(128 >> (j & 7)));
                 j += p;
              } while(j < lim16);
           }
           bit = (byte)(bit >> 1 & 0x7f);
           if(bit == 0) {
              bit = -128;
              pos++;
           }
           idx++;
           p += 2;
           sq += 2 * (p - 1);
        } while(sq < lim16);
        // Once p squared lies past the sieve, every remaining set bit is prime and is collected
        // without striking.
        for(; idx < lim16; idx++) {
           if((sieve[pos] & bit) != 0) {
              primes[found] = (short)(2 * idx + 3);
              if(++found >= count)
                 return found;
           }
           bit = (byte)(bit >> 1 & 0x7f);
           if(bit == 0) {
              bit = -128;
              pos++;
           }
        }
        return found;
     }

     /* Miller-Rabin test; result[0] is 0 if n passed all rounds */
     public static int millerRabinTest(BigNum n,int rounds,int result[],BigNumPool pool,Object oa,String Name)
     {
        int composite = 0;
        int borrowed = 0;
        BigNumPool tmp_pool = null;
        int r0;

        if(rounds <= 0)
           rounds = 1;
        Method f = GetCallbackMethodPtr(oa,Name);
        int top = n.used;
        int low = n.values[0];
        block: {
           // Only odd n are tested, and single-word values below 3 are rejected with -606.
           if((low & 1) != 0 && (top != 1 || (low & ~0xff) != 0 || low >= 3)) {
              int hi = top - 1;
              // Witnesses are random numbers of bits bits, one less than n's bit length and capped
              // at 32; randomNum sets their top bit, so each is at least 2^(bits - 1) and below n.
              int bits = usedBits(n.values[hi]) + 32 * hi - 1;
              if(bits > 32)
                 bits = 32;
              int size = top + 1;
              BigNum nm1,wit,x,dExp;
              if(pool == null) {
                 // The temporary pool has 43 nodes: four are taken here and base moves past them,
                 // leaving the rest for expMod and mulMod. A caller's pool must have more than 43
                 // nodes free.
                 if((tmp_pool = allocNumPool(43,size)) == null) {
                    r0 = -601;
                    break block;
                 }
                 BigNum c[] = tmp_pool.nodes;
                 nm1 = c[0];
                 wit = c[1];
                 x = c[2];
                 dExp = c[3];
                 tmp_pool.base = 4;
                 pool = tmp_pool;
              }
              else {
                 if(pool.base + 3 + 4 + 36 >= pool.limit) {
                    r0 = -611;
                    break block;
                 }
                 nm1 = nextPoolNum(pool,size);
                 wit = nextPoolNum(pool,size);
                 x = nextPoolNum(pool,size);
                 dExp = nextPoolNum(pool,size);
                 if(nm1 == null || wit == null || x == null || dExp == null) {
                    r0 = -601;
                    break block;
                 }
                 borrowed = 4;
              }
              if((r0 = copyNum(nm1,n)) == 0) {
                 // n is odd, so clearing bit 0 gives n - 1.
                 nm1.values[0] = nm1.values[0] & ~1;
                 if((r0 = copyNum(dExp,nm1)) == 0) {
                    /* n - 1 = 2^s * d with d odd */
                    int dv[] = dExp.values;
                    int s = 0;
                    int wi;
                    for(wi = 0; dv[wi] == 0; wi++)
                       s += 32;
                    int w = dExp.values[wi];
                    while((w & 1) == 0) {
                       w = w >> 1 & 0x7fffffff;
                       s++;
                    }
                    if((r0 = shiftRightNum(dExp,dExp,s)) == 0) {
                       do {
                          if((r0 = randomNum(wit,bits,0,0)) != 0)
                             break;
                          r0 = expMod(x,wit,dExp,n,pool,f,oa);
                          if(r0 != 0)
                             break;
                          // x of 1 or n - 1 passes this round at once (callback 2). Otherwise x is
                          // squared up to s - 1 times: reaching n - 1 passes (callback 1), while
                          // reaching 1 first or never reaching n - 1 marks n composite.
                          if(isOne(x) == 0 && compareNum(x,nm1) != 0) {
                             int j = s - 1;
                             if(j == 0) {
                                composite = 1;
                                break;
                             }
                             while((r0 = mulMod(wit,x,x,n,pool)) == 0) {
                                if(isOne(wit) != 0) {
                                   composite = 1;
                                   break;
                                }
                                if(compareNum(wit,nm1) == 0)
                                   break;
                                // x and wit swap nodes so the new square becomes x for the next
                                // squaring.
                                BigNum t = x;
                                x = wit;
                                wit = t;
                                if(--j == 0)
                                   break;
                             }
                             if(r0 != 0 || composite != 0)
                                break;
                             if(j == 0) {
                                composite = 1;
                                break;
                             }
                             rounds--;
                             if(f != null)
                                DoCallback(oa,f,1);
                          }
                          else {
                             rounds--;
                             if(f != null)
                                DoCallback(oa,f,2);
                          }
                       } while(rounds > 0);
                    }
                 }
              }
           }
           else {
              r0 = -606;
           }
        }
        // An error also sets result[0] to 1, so a failed run is never read as a pass.
        if(r0 != 0)
           result[0] = 1;
        else
           result[0] = composite;
        if(borrowed != 0)
           releasePoolNums(pool,borrowed);
        return r0;
     }

     /* random candidate that no small prime divides; returns the offset reached or an error */
     private static int sieveCandidate(BigNum num,int bits,int safe,short primes[],int count,
                                       short rems[],int base,int maxOff)
     {
        // base is the offset a previous call already added to num; an offset of 0 draws a new
        // number.
        int r0 = 0;
        int retries = 0;
        int off = base;

        outer:
        while(true) {
           if(off == 0) {
              base = 0;
              // A new candidate has its top two bits and bit 0 set; with safe, bit 1 too, making
              // it 3 mod 4, which steps of 4 preserve.
              r0 = randomNum(num,bits,1,1);
              if(r0 != 0)
                 break;
              if(safe != 0)
                 num.values[0] |= 2;
              // rems[k] keeps num mod primes[k] for the drawn number; later offsets are tested
              // against these values, so the array must keep them between calls.
              int k = count;
              while(true) {
                 k--;
                 int rm = modSmall(num,primes[k]);
                 if(rm < 0) {
                    r0 = -602;
                 }
                 else {
                    rems[k] = (short)rm;
                    if(k != 0)
                       continue;
                 }
                 if(r0 != 0)
                    break outer;
                 break;
              }
           }
           else if(safe == 0) {
              // Continuing from a previous candidate, the search starts one step past it.
              off += 2;
           }
           else {
              off += 4;
           }
           while(true) {
              int k = 0;
              // An offset is accepted when (rems[k] + off) mod primes[k] is above 1 for every k,
              // so num + off is neither 0 nor 1 modulo any of the small primes.
              while((off + (rems[k] & 0xffff)) % (primes[k] & 0xffff) > 1 && ++k < count)
                 ;
              if(k == count) {
                 // num already contains base, so only the difference off - base is added; retries
                 // -1 marks success.
                 r0 = addWord(num,off - base);
                 retries = -1;
                 break;
              }
              if(safe == 0)
                 off += 2;
              else
                 off += 4;
              // Past maxOff the number is abandoned and a new one drawn; more than 10 redraws give
              // -606.
              if(off > maxOff) {
                 retries++;
                 off = 0;
                 break;
              }
           }
           if(retries < 0)
              break;
           if(retries > 10) {
              r0 = -606;
              break;
           }
        }
        // The offset reached is returned for the caller to pass back as base; an offset of 0 makes
        // the next call draw anew.
        if(r0 == 0)
           r0 = off;
        return r0;
     }

     /* random candidate congruent to rem (or 1) modulo add */
     private static int candidateCongruent(BigNum num,int bits,BigNum add,BigNum rem,
                                           short primes[],int count,BigNumPool pool)
     {
        int borrowed = 0;
        BigNumPool tmp_pool = null;
        // size is the word count of bits plus one spare word.
        int size = (bits + 32 - 1) / 32 + 1;
        BigNum t;
        int r0;

        if(pool == null) {
           if((tmp_pool = allocNumPool(3,size)) == null)
              return -601;
           t = tmp_pool.nodes[0];
           tmp_pool.base = 6;
           pool = tmp_pool;
        }
        else {
           if(pool.base + 1 + 2 >= pool.limit)
              return -611;
           if((t = nextPoolNum(pool,size)) == null)
              return -601;
           borrowed = 1;
        }
        block: {
           // num is lowered to the multiple of add below it and then raised by rem, or by 1
           // without rem, so that num mod add is rem when rem is below add.
           if((r0 = randomNum(num,bits,0,1)) == 0 && (r0 = modNumTo(t,num,add,pool)) == 0
                 && (r0 = subNum(num,num,t)) == 0) {
              if(rem == null) {
                 r0 = addWord(num,1);
                 if(r0 != 0)
                    break block;
              }
              else {
                 r0 = addNum(num,num,rem);
                 if(r0 != 0)
                    break block;
              }
              search:
              while(true) {
                 int k = 0;
                 while(true) {
                    // A residue of 0 or 1 for some small prime moves num up by add, which keeps
                    // its residue mod add, and the scan restarts at the first prime; it ends when
                    // every prime leaves a residue above 1.
                    int rm = modSmall(num,primes[k]);
                    if(rm < 0) {
                       r0 = -602;
                    }
                    else if(rm <= 1) {
                       r0 = addNum(num,num,add);
                    }
                    else if(++k < count) {
                       continue;
                    }
                    if(k == count || r0 != 0)
                       break search;
                    break;
                 }
              }
           }
        }
        if(borrowed != 0)
           releasePoolNums(pool,borrowed);
        return r0;
     }

     /* random safe prime candidate num = 2q + 1 congruent to rem (or 1) modulo add */
     private static int safeCandidateCongruent(BigNum num,int bits,BigNum add,BigNum rem,
                                               short primes[],int count,BigNumPool pool)
     {
        int borrowed = 0;
        BigNumPool tmp_pool = null;
        int size = (bits + 32 - 1) / 32 + 1;
        BigNum q,add2,t;
        int r0;

        if(pool == null) {
           if((tmp_pool = allocNumPool(5,size)) == null)
              return -601;
           BigNum c[] = tmp_pool.nodes;
           q = c[0];
           add2 = c[1];
           t = c[2];
           tmp_pool.base = 3;
           pool = tmp_pool;
        }
        else {
           if(pool.base + 3 + 2 >= pool.limit)
              return -611;
           q = nextPoolNum(pool,size);
           add2 = nextPoolNum(pool,size);
           t = nextPoolNum(pool,size);
           if(q == null || add2 == null || t == null)
              return -601;
           borrowed = 3;
        }
        // q gets bits - 1 bits so num = 2q + 1 has bits bits, and add2 = 2 * add is the step for
        // num that matches a step of add for q.
        bits--;
        r0 = doubleNum(add2,add);
        block: {
           if(r0 == 0) {
              r0 = randomNum(q,bits,0,1);
              if(r0 == 0) {
                 r0 = modNumTo(t,q,add,pool);
                 if(r0 == 0) {
                    r0 = subNum(q,q,t);
                    if(r0 == 0) {
                       if(rem == null) {
                          r0 = addWord(q,1);
                          if(r0 != 0)
                             break block;
                       }
                       else {
                          // q is set to rem >> 1 modulo add, or 1 without rem, before num = 2q + 1
                          // is formed.
                          r0 = halveNum(t,rem);
                          if(r0 != 0)
                             break block;
                          r0 = addNum(q,q,t);
                          if(r0 != 0)
                             break block;
                       }
                       r0 = doubleNum(num,q);
                       if(r0 == 0) {
                          r0 = addWord(num,1);
                          if(r0 == 0) {
                             search:
                             while(true) {
                                int k = 0;
                                while(true) {
                                   // Both num and q must be free of every small prime factor;
                                   // otherwise num moves up by 2 * add and q by add together,
                                   // keeping num = 2q + 1, and the scan restarts.
                                   int rp = modSmall(num,primes[k]);
                                   int rq = modSmall(q,primes[k]);
                                   if(rp >= 0 && rq >= 0) {
                                      if(rp != 0 && rq != 0) {
                                         if(++k < count)
                                            continue;
                                      }
                                      else {
                                         r0 = addNum(num,num,add2);
                                         if(r0 == 0)
                                            r0 = addNum(q,q,add);
                                      }
                                   }
                                   else {
                                      r0 = -602;
                                   }
                                   if(k == count || r0 != 0)
                                      break search;
                                   break;
                                }
                             }
                          }
                       }
                    }
                 }
              }
           }
        }
        if(borrowed != 0)
           releasePoolNums(pool,borrowed);
        return r0;
     }

     /**
      * Generates a probable prime of bits bits into num: candidates come from sieveCandidate when
      * add is null, else from candidateCongruent or, for safe primes, safeCandidateCongruent, and
      * each must pass millerRabinTest before the loop ends. Progress codes go to the method Name
      * on oa.
      */
     public static int generatePrime(BigNum num,int bits,BigNum add,BigNum rem,int safe,
                                     BigNumPool pool,Object oa,String Name)
     {
        int borrowed = 0;
        int off = 0;
        int result[] = new int[1];
        BigNum half = null;
        BigNumPool tmp_pool = null;
        short primes[];
        int r0;

        if((primes = new short[302]) == null)
           return -601;
        short rems[];
        if((rems = new short[302]) == null)
           return -601;
        int rounds;
        // Fewer Miller-Rabin rounds are used as the bit length grows.
        if(bits >= 2048)
           rounds = 2;
        else if(bits >= 1536)
           rounds = 3;
        else if(bits >= 1024)
           rounds = 4;
        else if(bits >= 512)
           rounds = 7;
        else if(bits >= 256)
           rounds = 16;
        else
           rounds = 27;
        // maxOff, 1.5 times bits, bounds how far sieveCandidate steps from one random draw.
        int maxOff = bits + bits / 2;
        generateSmallPrimes(primes,302);
        Method f = GetCallbackMethodPtr(oa,Name);
        int size = (bits + 32 - 1) / 32 + 1 + 1;
        // The temporary pool has 45 nodes: one for half and the 43 that millerRabinTest needs; a
        // caller's pool is checked for more than 44 free nodes.
        if(pool == null) {
           if((tmp_pool = allocNumPool(45,size)) == null)
              return -601;
           pool = tmp_pool;
        }
        else if(pool.base + 1 + 43 >= pool.limit) {
           return -611;
        }
        block: {
           if(safe != 0) {
              if((half = nextPoolNum(pool,size)) == null) {
                 r0 = -601;
                 break block;
              }
              if(tmp_pool == null)
                 borrowed = 1;
           }
           while(true) {
              if(add == null) {
                 // sieveCandidate returns the offset it reached, kept in off so a rejected
                 // candidate is followed by the next offset from the same random number.
                 r0 = sieveCandidate(num,bits,safe,primes,302,rems,off,maxOff);
                 off = r0;
                 if(r0 > 0)
                    r0 = 0;
              }
              else if(safe == 0) {
                 r0 = candidateCongruent(num,bits,add,rem,primes,302,pool);
              }
              else {
                 r0 = safeCandidateCongruent(num,bits,add,rem,primes,302,pool);
              }
              if(r0 != 0)
                 break;
              if(f != null)
                 DoCallback(oa,f,0);
              r0 = millerRabinTest(num,rounds,result,pool,oa,Name);
              if(r0 != 0)
                 break;
              // For a safe prime num must also be 3 mod 4, and (num - 1) / 2, found by halving the
              // odd num, must pass the test as well; num not 3 mod 4 counts as failing.
              if(safe != 0 && result[0] == 0) {
                 if((num.values[0] & 2) == 0) {
                    result[0] = 1;
                 }
                 else {
                    r0 = halveNum(half,num);
                    if(r0 != 0)
                       break;
                    r0 = millerRabinTest(half,rounds,result,pool,oa,Name);
                    if(r0 != 0 || result[0] == 0)
                       break;
                 }
              }
              if(result[0] == 0)
                 break;
              // Code 2 marks a rejected candidate; code 0 was sent before each test.
              if(f != null)
                 DoCallback(oa,f,2);
           }
        }
        if(borrowed != 0)
           releasePoolNums(pool,borrowed);
        return r0;
     }

     /* -n0^-1 mod 2^32 */
     private static int WLnumMontInvN0(int w2)
     {
         // Lifts the inverse one bit at a time: inv is right modulo 2^(i - 1), and if w2 * inv is
         // not 1 modulo 2^i, adding 2^(i - 1) fixes it. Example: w2 3 gives inv 3 at i 2, then 11
         // at i 4, since 3 * 11 = 33 is 1 mod 16. w2 must be odd; the result is negated at the
         // end.
         int inv = 1,mask = 1;

         for(int i = 2; i <= 32; i++) {
            int t = w2 * inv;
            mask = (mask << 1) | 1;
            if((t & mask) != 1) {
                inv += 1 << i - 1;
            }
         }
         return ~inv + 1;
     }

     public static WLnumMontCtx AllocWLnumMontCtx(BigNum n)
     {
        // Only odd, nonzero moduli get a context; any failure gives null.
        if(n != null && n.used != 0 && (n.values[0] & 1) != 0) {
           WLnumMontCtx ctx = new WLnumMontCtx();
           if(ctx == null)
              return null;
           int len = n.used;
           // pN copies n, while pS, pT and pm have room for double-length products plus a carry
           // word.
           ctx.pN = allocNum(len);
           ctx.pS = allocNum(2 * len + 1);
           ctx.pT = allocNum(2 * len + 1);
           ctx.pm = allocNum(2 * len + 1);
           if(ctx.pN != null && ctx.pS != null && ctx.pT != null && ctx.pm != null) {
              System.arraycopy(n.values,0,ctx.pN.values,0,len);
              ctx.pN.used = len;
              // pT is set to 2^(64 * len), so pS becomes R^2 mod n for R = 2^(32 * len); N is the
              // negated inverse of n's lowest word, as HardMulAddMontBit64 expects. pT is
              // afterwards free as scratch.
              ctx.pT.values[2 * len] = 1;
              ctx.pT.used = 2 * len + 1;
              if(modNumTo(ctx.pS,ctx.pT,n,null) == 0) {
                 ctx.N = WLnumMontInvN0(n.values[0]);
                 ctx.L = len;
                 return ctx;
              }
           }
           return null;
        }
        return null;
     }

     /**
      * Montgomery reduction: turns a, of at most 2 * L words, into a * R^-1 mod n, where R = 2^(32
      * * L). When r is a, the work is done in ctx.pT and copied back. One conditional subtraction
      * of n brings the result below n.
      */
     public static int MontToWLnum(BigNum r,BigNum a,WLnumMontCtx ctx)
     {
        if(a != null && r != null && ctx != null) {
           if(a.used == 0) {
              r.used = 0;
              return 0;
           }
           int len = ctx.L;
           int ad[] = a.values;
           int alen = a.used;
           if(alen > 2 * len)
              return -610;
           BigNum t;
           if(r != a)
              t = r;
           else
              t = ctx.pT;
           int r0;
           if(t.capacity <= 2 * len + 1 && (r0 = resizeNum(t,2 * len + 1)) != 0)
              return r0;
           t.used = HardMulAddMontBit64(alen,ad,len,t.values,ctx.pN.values,ctx.N);
           if(compareNum(t,ctx.pN) != -1) {
              r0 = subNum(t,t,ctx.pN);
              if(r0 != 0)
                 return r0;
           }
           if(r == t)
              return 0;
           return copyNum(r,t);
        }
        return -600;
     }

     /**
      * Montgomery product: the full product goes to ctx.pm and is then reduced, so r may be a or
      * b; inputs below n give a result below n.
      */
     public static int MontMulModWLnum(BigNum r,BigNum a,BigNum b,WLnumMontCtx ctx)
     {
        if(a != null && b != null && r != null && ctx != null) {
           BigNum pm = ctx.pm;
           int r0;
           if(a == b)
              r0 = square(pm,a);
           else
              r0 = mul(pm,a,b);
           if(r0 != 0)
              return r0;
           return MontToWLnum(r,pm,ctx);
        }
        return -600;
     }

     /**
      * Reducing R^2 mod n once gives R mod n, the Montgomery form of 1.
      */
     public static int MontOneWLnum(BigNum r,WLnumMontCtx ctx)
     {
        return MontToWLnum(r,ctx.pS,ctx);
     }

     /**
      * Multiplying by R^2 mod n and reducing gives a * R mod n; a must be below n, or the product
      * may exceed the 2 * L words that MontToWLnum accepts.
      */
     public static int WLnumToMont(BigNum r,BigNum a,WLnumMontCtx ctx)
     {
        if(a != null && r != null && ctx != null)
           return MontMulModWLnum(r,a,ctx.pS,ctx);
        return -600;
     }

     /* sliding window exponentiation in Montgomery form for odd moduli */
     private static int ExpModMontWLnum(BigNum r,BigNum a,BigNum p,BigNum m,
                                        BigNumPool pool,Method f,Object oa)
     {
        int started = 0;
        int borrowed = 0;
        int lastTime = 0;
        BigNum table[] = new BigNum[32];
        BigNumPool tmp_pool = null;
        int r0;

        if(isZero(m) != 0)
           return -602;
        if((m.values[0] & 1) == 0)
           return -607;
        // r gets room for a double-length product; it stays empty unless the exponent is zero,
        // which gives 1.
        int size = m.used * 2 + 1;
        if(r.capacity < size && (r0 = resizeNum(r,size)) != 0)
           return r0;
        r.used = 0;
        if(isZero(p) != 0) {
           r.values[0] = 1;
           r.used = 1;
           return 0;
        }
        // A zero base leaves r at 0.
        if(isZero(a) != 0)
           return 0;
        WLnumMontCtx ctx;
        if((ctx = AllocWLnumMontCtx(m)) == null)
           return -601;
        int pv[] = p.values;
        int wi = p.used - 1;
        int bits = wi * 32 + usedBits(pv[wi]);
        int wsize;
        if(bits <= 8)
           wsize = 1;
        else if(bits <= 24)
           wsize = 2;
        else if(bits <= 69)
           wsize = 3;
        else if(bits <= 196)
           wsize = 4;
        else if(bits <= 538)
           wsize = 5;
        else
           wsize = 6;
        // need covers am, the 2^(wsize - 1) table entries and the nodes modNumTo may borrow.
        int need = (1 << wsize - 1) + 4;
        BigNum am;
        if(pool == null) {
           if((tmp_pool = allocNumPool(need,size)) == null)
              return -601;
           BigNum c[] = tmp_pool.nodes;
           am = c[0];
           table[0] = c[1];
           tmp_pool.base = 2;
           pool = tmp_pool;
        }
        else {
           if(pool.base + need >= pool.limit)
              return -611;
           am = nextPoolNum(pool,size);
           table[0] = nextPoolNum(pool,size);
           if(am == null || table[0] == null)
              return -601;
           borrowed = 2;
        }
        r0 = modNumTo(am,a,m,pool);
        block: {
           // A base that is a multiple of m leaves r at 0. Otherwise r starts as the Montgomery
           // form of 1 and table[0] as that of a mod m.
           if(r0 == 0 && isZero(am) == 0 && (r0 = MontOneWLnum(r,ctx)) == 0
                 && (r0 = WLnumToMont(table[0],am,ctx)) == 0) {
              int bitsLeft = bits - 1;
              int mask = 1 << ((bits - 1) & 31);
              if(wsize != 1) {
                 // am is reused to hold a^2 in Montgomery form, and each table entry is the
                 // previous one times it.
                 if((r0 = MontMulModWLnum(am,table[0],table[0],ctx)) != 0)
                    break block;
                 /* odd powers a, a^3, a^5, ... */
                 int cnt = (1 << wsize - 1) - 1;
                 int i = 1;
                 do {
                    if((table[i] = nextPoolNum(pool,size)) == null) {
                       r0 = -601;
                       break;
                    }
                    // Table nodes taken from a caller's pool are counted so they are released at
                    // the end.
                    if(tmp_pool == null)
                       borrowed++;
                    if((r0 = MontMulModWLnum(table[i],table[i - 1],am,ctx)) != 0)
                       break;
                    i++;
                 } while(--cnt != 0);
              }
              if(r0 == 0) {
                 if(f != null) {
                    if(bits < 128)
                       f = null;
                    else
                       lastTime = rn2.SecGetSystemTimeUTC();
                 }
                 while(true) {
                    // Same sliding-window walk as ExpModStdWLnum, with unsigned shifts in place of
                    // masking and Montgomery products in place of mulMod.
                    if((pv[wi] & mask) == 0) {
                       if(started == 0 || (r0 = MontMulModWLnum(r,r,r,ctx)) == 0) {
                          if((mask >>>= 1) == 0) {
                             mask = Integer.MIN_VALUE;
                             wi--;
                          }
                          if(--bitsLeft >= 0)
                             continue;
                       }
                    }
                    else {
                       int scan,last,wval,saveWi,saveMask,j;

                       if((scan = mask >>> 1) == 0) {
                          scan = Integer.MIN_VALUE;
                          wi--;
                       }
                       last = 0;
                       wval = 1;
                       saveWi = wi;
                       saveMask = scan;
                       for(j = 1; j < wsize && bitsLeft - j >= 0; j++) {
                          if((pv[wi] & scan) != 0) {
                             wval = wval << j - last | 1;
                             last = j;
                             saveWi = wi;
                             if((saveMask = scan >>> 1) == 0) {
                                saveMask = Integer.MIN_VALUE;
                                saveWi--;
                             }
                          }
                          if((scan >>>= 1) == 0) {
                             scan = Integer.MIN_VALUE;
                             wi--;
                          }
                       }
                       mask = saveMask;
                       wi = saveWi;
                       j = last + 1;
                       while((r0 = MontMulModWLnum(r,r,r,ctx)) == 0 && --j != 0)
                          ;
                       if(j == 0 && (r0 = MontMulModWLnum(r,r,table[wval >> 1],ctx)) == 0) {
                          started = 1;
                          if((bitsLeft -= last + 1) >= 0) {
                             if(f != null) {
                                int now = rn2.SecGetSystemTimeUTC();
                                if(now != lastTime) {
                                   lastTime = now;
                                   DoCallback(oa,f,1);
                                }
                             }
                             continue;
                          }
                       }
                    }
                    break;
                 }
                 // The accumulator leaves Montgomery form once, after the last window.
                 if(r0 == 0)
                    r0 = MontToWLnum(r,r,ctx);
              }
           }
        }
        if(borrowed != 0)
           releasePoolNums(pool,borrowed);
        return r0;
     }

     /**
      * Handles the cases that need no exponentiation: zero modulus -602, zero exponent 1, zero
      * base 0. Odd moduli then go to the Montgomery version, which needs an odd modulus for its
      * inverse, and even ones to the plain version.
      */
     public static int expMod(BigNum r,BigNum a,BigNum p,
                              BigNum m,BigNumPool pool,Method f,Object oa)
     {
        int r0;

        if(isZero(m) != 0)
           return -602;
        if(isZero(p) != 0) {
           if(r.capacity < 1 && (r0 = resizeNum(r,1)) != 0)
              return r0;
           r.used = 1;
           r.values[0] = 1;
           return 0;
        }
        if(isZero(a) != 0) {
           r.used = 0;
           return 0;
        }
        if((m.values[0] & 1) == 0)
           return ExpModStdWLnum(r,a,p,m,pool,f,oa);
        return ExpModMontWLnum(r,a,p,m,pool,f,oa);
     }

     /* modular exponentiation with blinding of base (bit 0), modulus (bits 0-1) and exponent (bit 2) */
     public static int m_exp_mod_blind(BigNum r,BigNum a,BigNum p,BigNum m,
                                       BigNumPool pool,int flags,Method f,Object oa)
     {
        BigNum mod = null;
        BigNum exp = null;
        BigNum blind = null;
        BigNum res = null;
        // rnd holds the 64-bit random multipliers in two words.
        BigNum rnd = allocNum(2);
        BigNum base;
        int r0;

        if(isZero(m) != 0)
           return -602;
        if(isZero(p) != 0) {
           if(r.capacity < 1 && (r0 = resizeNum(r,1)) != 0)
              return r0;
           r.used = 1;
           r.values[0] = 1;
           return 0;
        }
        if(isZero(a) != 0) {
           r.used = 0;
           return 0;
        }
        block: {
           if((flags & 1) != 0) {
              // The base becomes a + rnd * m, a different number with the same residue mod m.
              base = allocNum(m.used + 3);
              r0 = randomNum(rnd,64,0,0);
              if(r0 != 0)
                 break block;
              r0 = mul(base,rnd,m);
              if(r0 != 0)
                 break block;
              addNum(base,base,a);
           }
           else {
              base = a;
           }
           // The test is flags & 3, so bit 0 alone also multiplies the modulus. The power is taken
           // modulo m * rnd and reduced mod m at the end, which gives the same value since m
           // divides the larger modulus; rnd is odd here, so the modulus keeps its parity and
           // expMod picks the same path as for m.
           if((flags & 3) != 0) {
              mod = allocNum(m.used + 2);
              r0 = randomNum(rnd,64,0,1);
              if(r0 != 0)
                 break block;
              r0 = mul(mod,rnd,m);
              if(r0 != 0)
                 break block;
              res = allocNum(mod.used);
           }
           else {
              mod = m;
              res = r;
           }
           // The exponent is split into p - blind plus blind, with blind random and about half p's
           // bit length; res gets base^(p - blind), and exp is then reused for base^blind before
           // the two are multiplied.
           if((flags & 4) != 0) {
              blind = allocNum(p.used / 2 + 1);
              r0 = randomNum(blind,bitLength(p) / 2,0,0);
              if(r0 != 0)
                 break block;
              exp = allocNum(mod.used);
              subNum(exp,p,blind);
              if(r0 != 0)
                 break block;
           }
           else {
              exp = p;
           }
           r0 = expMod(res,base,exp,mod,pool,f,oa);
           if(r0 == 0) {
              if(blind != null) {
                 r0 = expMod(exp,base,blind,mod,pool,f,oa);
                 if(r0 != 0)
                    break block;
                 r0 = mulMod(res,res,exp,mod,pool);
                 if(r0 != 0)
                    break block;
              }
              if((flags & 3) != 0)
                 r0 = modNumTo(r,res,m,pool);
           }
        }
        // Each blinding temporary is cleared once used, and rnd is cleared in every case.
        if((flags & 1) != 0)
           clearNum(base);
        if((flags & 3) != 0) {
           clearNum(mod);
           clearNum(res);
        }
        if((flags & 4) != 0) {
           clearNum(exp);
           clearNum(blind);
        }
        clearNum(rnd);
        return r0;
     }

     /* r = a / gcd(a, b) * b */
     public static int m_lcm_wlnum(BigNum a,BigNum b,BigNum r)
     {
        // g and q are sized by the byte count of a, which exceeds its word count, so both fit; r
        // must not be b, since mul writes r while reading b.
        int len = byteLength(a);
        BigNum g = allocNum(len);
        int r0 = gcdNum(g,a,b);
        if(r0 == 0) {
           BigNum q = allocNum(len);
           r0 = divRem(q,null,a,g,null);
           if(r0 == 0)
              r0 = mul(r,q,b);
        }
        return r0;
     }
}
