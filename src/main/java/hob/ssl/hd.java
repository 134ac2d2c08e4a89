package hob.ssl;

/**
 * Block cipher engine implementation using the DES algorithm in CBC and EDE modes.
 * Provides data block encryption and decryption.
 */
public final class hd {
    /** Tables used to derive the round subkeys from the key halves */
    private static int[][] sBoxes = new int[8][64];

    /** Packed data for the subkey tables */
    private static String sBoxData = "";

    /** Combined S-box and permutation tables used by the rounds */
    private static int[] keySchedule = new int[512];
    /** Packed data for the round tables */
    private static String keyScheduleData = "";

    /** Set once the tables have been unpacked */
    private static int initialized = 0;

    /**
     * Unpack the subkey tables, four characters per entry.
     */
    private static void initSBoxes() {
        int offset = 0;
        int s = 0;
        int[][] sBox = sBoxes;
        String data = sBoxData;
        do {
            int i = 0;
            do {
                sBox[s][i++] = (byte) data.charAt(offset) << 24 | (byte) data.charAt(offset + 1) << 16
                        | (byte) data.charAt(offset + 2) << 8 | (byte) data.charAt(offset + 3);
                offset += 4;
            } while (i != 64);
        } while (++s != 8);
    }

    /**
     * Unpack the round tables, four characters per entry.
     */
    private static void initKeySchedule() {
        int offset = 0;
        int i = 0;
        int[] keys = keySchedule;
        String data = keyScheduleData;
        do {
            int value = 0;
            int b = 4;
            do {
                value = (value << 8) + (data.charAt(offset++) & 0xff);
            } while (--b != 0);
            keys[i++] = value;
        } while (i != 512);
    }

    /**
     * Encrypts or decrypts a single 64-bit data block.
     * @param block the two int values representing 64-bit data
     * @param shift the 32 subkey values
     * @param mode 0 to encrypt, otherwise decrypt
     */
    public static void HDA(int[] block, int[] shift, int mode) {
        int left = block[0];
        int right = block[1];
        int temp, temp2;
        int counter;
        int[] keys = keySchedule;

        /* IP */
        temp = ((right >> 4) ^ left) & 0x0f0f0f0f;
        right ^= temp << 4;
        left ^= temp;
        temp = ((left >> 16) ^ right) & 0x0000ffff;
        left ^= temp << 16;
        right ^= temp;
        temp = ((right >> 2) ^ left) & 0x33333333;
        right ^= temp << 2;
        left ^= temp;
        temp = ((left >> 8) ^ right) & 0x00ff00ff;
        left ^= temp << 8;
        right ^= temp;
        temp = ((right >> 1) ^ left) & 0x55555555;
        right ^= temp << 1;
        left ^= temp;

        left = left << 1 | left >> 31 & 0x00000001;
        right = right << 1 | right >> 31 & 0x00000001;
        /* do rounds, two per pass; decryption walks the subkeys backwards */
        int shiftPlusX = mode == 0 ? 0 : 30;
        int nextKey = mode == 0 ? 2 : -2;
        counter = 8;
        do {
            temp = left ^ shift[shiftPlusX];
            temp2 = left ^ shift[shiftPlusX + 1];
            temp2 = (temp2 >> 4 & 0x0fffffff) | (temp2 & 0x0000000f) << 28;
            right ^= keys[temp & 0x3f] ^ keys[128 + (temp >> 8 & 0x3f)] ^ keys[256 + (temp >> 16 & 0x3f)]
                    ^ keys[384 + (temp >> 24 & 0x3f)] ^ keys[64 + (temp2 & 0x3f)] ^ keys[192 + (temp2 >> 8 & 0x3f)]
                    ^ keys[320 + (temp2 >> 16 & 0x3f)] ^ keys[448 + (temp2 >> 24 & 0x3f)];

            shiftPlusX += nextKey;
            temp = right ^ shift[shiftPlusX];
            temp2 = right ^ shift[shiftPlusX + 1];
            temp2 = (temp2 >> 4 & 0x0fffffff) | (temp2 & 0x0000000f) << 28;
            left ^= keys[temp & 0x3f] ^ keys[128 + (temp >> 8 & 0x3f)] ^ keys[256 + (temp >> 16 & 0x3f)]
                    ^ keys[384 + (temp >> 24 & 0x3f)] ^ keys[64 + (temp2 & 0x3f)] ^ keys[192 + (temp2 >> 8 & 0x3f)]
                    ^ keys[320 + (temp2 >> 16 & 0x3f)] ^ keys[448 + (temp2 >> 24 & 0x3f)];

            shiftPlusX += nextKey;
        } while (--counter != 0);

        /* inverse IP */
        right = (right >> 1 & 0x7fffffff) | (right & 1) << 31;
        left = (left >> 1 & 0x7fffffff) | (left & 1) << 31;
        temp = ((left >> 1) ^ right) & 0x55555555;
        left ^= temp << 1;
        right ^= temp;
        temp = ((right >> 8) ^ left) & 0x00ff00ff;
        right ^= temp << 8;
        left ^= temp;
        temp = ((left >> 2) ^ right) & 0x33333333;
        left ^= temp << 2;
        right ^= temp;
        temp = ((right >> 16) ^ left) & 0x0000ffff;
        right ^= temp << 16;
        left ^= temp;
        temp = ((left >> 4) ^ right) & 0x0f0f0f0f;

        block[0] = right ^ temp;
        block[1] = left ^ (temp << 4);

        /* clear locals holding key dependent data */
        left = right = temp = temp2 = 0;
    }

    /**
     * Triple DES encryption (encrypt, decrypt, encrypt) of a single 64-bit data block.
     * @param block the two int values representing 64-bit data
     * @param k1 subkeys for first encryption
     * @param k2 subkeys for second encryption (decryption)
     * @param k3 subkeys for third encryption
     */
    public static void HDE(int[] block, int[] k1, int[] k2, int[] k3) {
        int temp;
        int temp2;
        int left = block[0];
        int right = block[1];

        int[] keys = keySchedule;

        /* Initial permutation */
        temp = ((right >> 4) ^ left) & 0x0f0f0f0f;
        right ^= temp << 4;
        left ^= temp;
        temp = ((left >> 16) ^ right) & 0x0000ffff;
        left ^= temp << 16;
        right ^= temp;
        temp = ((right >> 2) ^ left) & 0x33333333;
        right ^= temp << 2;
        left ^= temp;
        temp = ((left >> 8) ^ right) & 0x00ff00ff;
        left ^= temp << 8;
        right ^= temp;
        temp = ((right >> 1) ^ left) & 0x55555555;
        right ^= temp << 1;
        left ^= temp;
        left = (left << 1) | (left >> 31) & 0x00000001;
        right = (right << 1) | (right >> 31) & 0x00000001;

        /* K1 */
        for (int i = 0; i < 32; i += 4) {
            temp = left ^ k1[i];
            temp2 = left ^ k1[i + 1];
            temp2 = (temp2 >> 4 & 0x0fffffff) | (temp2 & 0x0000000f) << 28;
            right ^= keys[temp & 0x3f] ^ keys[128 + (temp >> 8 & 0x3f)] ^ keys[256 + (temp >> 16 & 0x3f)]
                    ^ keys[384 + (temp >> 24 & 0x3f)] ^ keys[64 + (temp2 & 0x3f)] ^ keys[192 + (temp2 >> 8 & 0x3f)]
                    ^ keys[320 + (temp2 >> 16 & 0x3f)] ^ keys[448 + (temp2 >> 24 & 0x3f)];

            temp = right ^ k1[i + 2];
            temp2 = right ^ k1[i + 3];
            temp2 = (temp2 >> 4 & 0x0fffffff) | (temp2 & 0x0000000f) << 28;
            left ^= keys[temp & 0x3f] ^ keys[128 + (temp >> 8 & 0x3f)] ^ keys[256 + (temp >> 16 & 0x3f)]
                    ^ keys[384 + (temp >> 24 & 0x3f)] ^ keys[64 + (temp2 & 0x3f)] ^ keys[192 + (temp2 >> 8 & 0x3f)]
                    ^ keys[320 + (temp2 >> 16 & 0x3f)] ^ keys[448 + (temp2 >> 24 & 0x3f)];
        }

        /* K2 */
        for (int i = 30; i > 0; i -= 4) {
            temp = right ^ k2[i];
            temp2 = right ^ k2[i + 1];
            temp2 = (temp2 >> 4 & 0x0fffffff) | (temp2 & 0x0000000f) << 28;
            left ^= keys[temp & 0x3f] ^ keys[128 + (temp >> 8 & 0x3f)] ^ keys[256 + (temp >> 16 & 0x3f)]
                    ^ keys[384 + (temp >> 24 & 0x3f)] ^ keys[64 + (temp2 & 0x3f)] ^ keys[192 + (temp2 >> 8 & 0x3f)]
                    ^ keys[320 + (temp2 >> 16 & 0x3f)] ^ keys[448 + (temp2 >> 24 & 0x3f)];

            temp = left ^ k2[i - 2];
            temp2 = left ^ k2[i - 1];
            temp2 = (temp2 >> 4 & 0x0fffffff) | (temp2 & 0x0000000f) << 28;
            right ^= keys[temp & 0x3f] ^ keys[128 + (temp >> 8 & 0x3f)] ^ keys[256 + (temp >> 16 & 0x3f)]
                    ^ keys[384 + (temp >> 24 & 0x3f)] ^ keys[64 + (temp2 & 0x3f)] ^ keys[192 + (temp2 >> 8 & 0x3f)]
                    ^ keys[320 + (temp2 >> 16 & 0x3f)] ^ keys[448 + (temp2 >> 24 & 0x3f)];
        }

        /* K3 */
        for (int i = 0; i < 32; i += 4) {
            temp = left ^ k3[i];
            temp2 = left ^ k3[i + 1];
            temp2 = (temp2 >> 4 & 0x0fffffff) | (temp2 & 0x0000000f) << 28;
            right ^= keys[temp & 0x3f] ^ keys[128 + (temp >> 8 & 0x3f)] ^ keys[256 + (temp >> 16 & 0x3f)]
                    ^ keys[384 + (temp >> 24 & 0x3f)] ^ keys[64 + (temp2 & 0x3f)] ^ keys[192 + (temp2 >> 8 & 0x3f)]
                    ^ keys[320 + (temp2 >> 16 & 0x3f)] ^ keys[448 + (temp2 >> 24 & 0x3f)];

            temp = right ^ k3[i + 2];
            temp2 = right ^ k3[i + 3];
            temp2 = (temp2 >> 4 & 0x0fffffff) | (temp2 & 0x0000000f) << 28;
            left ^= keys[temp & 0x3f] ^ keys[128 + (temp >> 8 & 0x3f)] ^ keys[256 + (temp >> 16 & 0x3f)]
                    ^ keys[384 + (temp >> 24 & 0x3f)] ^ keys[64 + (temp2 & 0x3f)] ^ keys[192 + (temp2 >> 8 & 0x3f)]
                    ^ keys[320 + (temp2 >> 16 & 0x3f)] ^ keys[448 + (temp2 >> 24 & 0x3f)];
        }

        /* Inverse Initial permutation */
        right = (right >> 1 & 0x7fffffff) | (right & 1) << 31;
        left = (left >> 1 & 0x7fffffff) | (left & 1) << 31;
        temp = ((left >> 1) ^ right) & 0x55555555;
        left ^= temp << 1;
        right ^= temp;
        temp = ((right >> 8) ^ left) & 0x00ff00ff;
        right ^= temp << 8;
        left ^= temp;
        temp = ((left >> 2) ^ right) & 0x33333333;
        left ^= temp << 2;
        right ^= temp;
        temp = ((right >> 16) ^ left) & 0x0000ffff;
        right ^= temp << 16;
        left ^= temp;
        temp = ((left >> 4) ^ right) & 0x0f0f0f0f;

        block[0] = right ^ temp;
        block[1] = left ^ (temp << 4);

        /* clear locals holding key dependent data */
        left = right = temp = temp2 = 0;
    }

    /**
     * Triple DES decryption (decrypt, encrypt, decrypt) of a single 64-bit data block.
     * @param block the two int values representing 64-bit data
     * @param k1 subkeys for the last decryption
     * @param k2 subkeys for the second step (encryption)
     * @param k3 subkeys for the first decryption
     */
    public static void HDF(int[] block, int[] k1, int[] k2, int[] k3) {
        int temp2;
        int temp;
        int left = block[0];
        int right = block[1];
        int[] keys = keySchedule;

        /* Initial permutation */
        temp = ((right >> 4) ^ left) & 0x0f0f0f0f;
        right ^= temp << 4;
        left ^= temp;
        temp = ((left >> 16) ^ right) & 0x0000ffff;
        left ^= temp << 16;
        right ^= temp;
        temp = ((right >> 2) ^ left) & 0x33333333;
        right ^= temp << 2;
        left ^= temp;
        temp = ((left >> 8) ^ right) & 0x00ff00ff;
        left ^= temp << 8;
        right ^= temp;
        temp = ((right >> 1) ^ left) & 0x55555555;
        right ^= temp << 1;
        left ^= temp;
        left = (left << 1) | (left >> 31) & 0x00000001;
        right = (right << 1) | (right >> 31) & 0x00000001;

        /* K3 */
        for (int i = 30; i > 0; i -= 4) {
            temp = left ^ k3[i];
            temp2 = left ^ k3[i + 1];
            temp2 = (temp2 >> 4 & 0x0fffffff) | (temp2 & 0x0000000f) << 28;
            right ^= keys[temp & 0x3f] ^ keys[128 + (temp >> 8 & 0x3f)] ^ keys[256 + (temp >> 16 & 0x3f)]
                    ^ keys[384 + (temp >> 24 & 0x3f)] ^ keys[64 + (temp2 & 0x3f)] ^ keys[192 + (temp2 >> 8 & 0x3f)]
                    ^ keys[320 + (temp2 >> 16 & 0x3f)] ^ keys[448 + (temp2 >> 24 & 0x3f)];

            temp = right ^ k3[i - 2];
            temp2 = right ^ k3[i - 1];
            temp2 = (temp2 >> 4 & 0x0fffffff) | (temp2 & 0x0000000f) << 28;
            left ^= keys[temp & 0x3f] ^ keys[128 + (temp >> 8 & 0x3f)] ^ keys[256 + (temp >> 16 & 0x3f)]
                    ^ keys[384 + (temp >> 24 & 0x3f)] ^ keys[64 + (temp2 & 0x3f)] ^ keys[192 + (temp2 >> 8 & 0x3f)]
                    ^ keys[320 + (temp2 >> 16 & 0x3f)] ^ keys[448 + (temp2 >> 24 & 0x3f)];
        }

        /* K2 */
        for (int i = 0; i < 32; i += 4) {
            temp = right ^ k2[i];
            temp2 = right ^ k2[i + 1];
            temp2 = (temp2 >> 4 & 0x0fffffff) | (temp2 & 0x0000000f) << 28;
            left ^= keys[temp & 0x3f] ^ keys[128 + (temp >> 8 & 0x3f)] ^ keys[256 + (temp >> 16 & 0x3f)]
                    ^ keys[384 + (temp >> 24 & 0x3f)] ^ keys[64 + (temp2 & 0x3f)] ^ keys[192 + (temp2 >> 8 & 0x3f)]
                    ^ keys[320 + (temp2 >> 16 & 0x3f)] ^ keys[448 + (temp2 >> 24 & 0x3f)];

            temp = left ^ k2[i + 2];
            temp2 = left ^ k2[i + 3];
            temp2 = (temp2 >> 4 & 0x0fffffff) | (temp2 & 0x0000000f) << 28;
            right ^= keys[temp & 0x3f] ^ keys[128 + (temp >> 8 & 0x3f)] ^ keys[256 + (temp >> 16 & 0x3f)]
                    ^ keys[384 + (temp >> 24 & 0x3f)] ^ keys[64 + (temp2 & 0x3f)] ^ keys[192 + (temp2 >> 8 & 0x3f)]
                    ^ keys[320 + (temp2 >> 16 & 0x3f)] ^ keys[448 + (temp2 >> 24 & 0x3f)];
        }

        /* K1 */
        for (int i = 30; i > 0; i -= 4) {
            temp = left ^ k1[i];
            temp2 = left ^ k1[i + 1];
            temp2 = (temp2 >> 4 & 0x0fffffff) | (temp2 & 0x0000000f) << 28;
            right ^= keys[temp & 0x3f] ^ keys[128 + (temp >> 8 & 0x3f)] ^ keys[256 + (temp >> 16 & 0x3f)]
                    ^ keys[384 + (temp >> 24 & 0x3f)] ^ keys[64 + (temp2 & 0x3f)] ^ keys[192 + (temp2 >> 8 & 0x3f)]
                    ^ keys[320 + (temp2 >> 16 & 0x3f)] ^ keys[448 + (temp2 >> 24 & 0x3f)];

            temp = right ^ k1[i - 2];
            temp2 = right ^ k1[i - 1];
            temp2 = (temp2 >> 4 & 0x0fffffff) | (temp2 & 0x0000000f) << 28;
            left ^= keys[temp & 0x3f] ^ keys[128 + (temp >> 8 & 0x3f)] ^ keys[256 + (temp >> 16 & 0x3f)]
                    ^ keys[384 + (temp >> 24 & 0x3f)] ^ keys[64 + (temp2 & 0x3f)] ^ keys[192 + (temp2 >> 8 & 0x3f)]
                    ^ keys[320 + (temp2 >> 16 & 0x3f)] ^ keys[448 + (temp2 >> 24 & 0x3f)];
        }

        /* Inverse Initial permutation */
        right = (right >> 1 & 0x7fffffff) | (right & 1) << 31;
        left = (left >> 1 & 0x7fffffff) | (left & 1) << 31;
        temp = ((left >> 1) ^ right) & 0x55555555;
        left ^= temp << 1;
        right ^= temp;
        temp = ((right >> 8) ^ left) & 0x00ff00ff;
        right ^= temp << 8;
        left ^= temp;
        temp = ((left >> 2) ^ right) & 0x33333333;
        left ^= temp << 2;
        right ^= temp;
        temp = ((right >> 16) ^ left) & 0x0000ffff;
        right ^= temp << 16;
        left ^= temp;
        temp = ((left >> 4) ^ right) & 0x0f0f0f0f;

        block[0] = right ^ temp;
        block[1] = left ^ (temp << 4);

        /* clear locals holding key dependent data */
        left = right = temp = temp2 = 0;
    }


    /**
     * Load a 64-bit key block and split it into two permuted 28-bit halves.
     * @param data input data
     * @param offset offset in input data
     * @param res result array
     */
    private static void loadAndPermute(byte[] data, int offset, int[] res) {

        int temp;
        int leftSlot;
        int rightSlot;

        /* Load two little-endian words. */
        leftSlot = ((data[offset + 3] & 0xff) << 24) | ((data[offset + 2] & 0xff) << 16) | ((data[offset + 1] & 0xff) << 8) | (data[offset] & 0xff);
        offset += 4;
        rightSlot = ((data[offset + 3] & 0xff) << 24) | ((data[offset + 2] & 0xff) << 16) | ((data[offset + 1] & 0xff) << 8) | (data[offset] & 0xff);
        /* Permuted choice */
        temp = ((rightSlot >> 4) ^ leftSlot) & (0x0f0f0f0f);
        rightSlot = rightSlot    ^ (temp << 4);
        leftSlot = leftSlot      ^ temp;
        temp = (leftSlot ^ (leftSlot >> 18)) & (0x00003333);
        leftSlot = leftSlot ^ temp ^ ((temp << 18));
        temp = (rightSlot ^ (rightSlot >> 18)) & (0x00003333);
        rightSlot = rightSlot ^ temp ^ ((temp << 18));
        temp = ((rightSlot >> 1) ^ leftSlot) & (0x55555555);
        rightSlot = rightSlot    ^ (temp << 1);
        leftSlot = leftSlot      ^ temp;
        temp = ((leftSlot >> 8) ^ rightSlot) & 0x00ff00ff;
        leftSlot = leftSlot      ^ (temp << 8);
        rightSlot = rightSlot    ^ temp;
        temp = ((rightSlot >> 1) ^ leftSlot) & (0x55555555);
        rightSlot = rightSlot    ^ (temp << 1);
        leftSlot = leftSlot      ^ temp;
        rightSlot = ((rightSlot << 16) & 0x00ff0000) | (rightSlot & 0x0000ff00) | ((rightSlot >> 16) & 0x000000ff) | ((leftSlot >> 4) & 0x0f000000);
        leftSlot = leftSlot & 0x0fffffff;
        res[0] = leftSlot;
        res[1] = rightSlot;
    }


    /**
     * Generate DES subkeys from a 64-bit key.
     * @param key the DES key
     * @param offset key offset
     * @param shift array receiving the 32 subkey values
     * @param extend not used
     * @return always 0
     */
    public static int HDB(byte[] key,
                          int offset,
                          int[] shift,
                          int extend){

        int[] left = new int[2];
        int leftSlot, rightSlot;

        int temp, temp2;
        int counter;
        int[][] sBox = sBoxes;
        if (initialized == 0) {
            initSBoxes();
            initKeySchedule();
            initialized = 1;
        }


        /* Perform an initial permutation on the key. */
        loadAndPermute(key, offset, left);
        leftSlot  = left[0];
        rightSlot = left[1];

        /* Generate the 16 round subkeys, two ints each. */
        counter = 0;
        int shiftOffset = 0;
        do {
            /* Rotate the key halves 1 or 2 bits as appropriate. */
            if (counter == 0 || counter == 1 || counter == 8 || counter == 15) {
                leftSlot  =  (leftSlot>>1 & 0x07ffffff)     | (leftSlot & 0x00000001) << 27;
                rightSlot =  (rightSlot>>1 & 0x07ffffff)    | (rightSlot & 0x00000001) << 27;
                leftSlot = leftSlot & 0x0fffffff;
                rightSlot = rightSlot & 0x0fffffff;
            } else {
                leftSlot =  (leftSlot>>2 & 0x03ffffff)    | (leftSlot &  0x00000003) << 26;
                rightSlot =  (rightSlot>>2 & 0x03ffffff)  | (rightSlot &  0x00000003) << 26;
                leftSlot = leftSlot & 0x0fffffff;
                rightSlot = rightSlot & 0x0fffffff;
            }

            temp = sBox[0][(leftSlot & 0x0000003f)]
                 | sBox[1][((leftSlot >> 7 & 0x0000003c) | (leftSlot >> 6 & 0x00000003))]
                 | sBox[2][(leftSlot >> 14 & 0x00000030) | (leftSlot >> 13 & 0x0000000f)]
                 | sBox[3][(leftSlot >> 22 & 0x00000038) | (leftSlot >> 21 & 0x00000006)
                                                  | (leftSlot >> 20 & 0x00000001)];

            temp2 = sBox[4][(rightSlot  & 0x0000003f)]
                 | sBox[5][((rightSlot >> 8 & 0x0000003c) | (rightSlot >> 7 & 0x00000003))]
                 | sBox[6][((rightSlot >> 15 & 0x0000003f))]
                 | sBox[7][(rightSlot >> 22 & 0x00000030) | (rightSlot >> 21 & 0x0000000f)];

            /* Copy to int array. */
            shift[shiftOffset] = (temp2 << 16 | temp & 0x0000ffff);

            /* outSlot[n+1] */
            temp = (temp2 & 0xffff0000 | (temp >> 16 & 0x0000ffff));

            /* rotate left by 4 */
            shift[shiftOffset + 1] = temp << 4 | (temp >> 28 & 0x0000000f);
            shiftOffset += 2;
            counter++;
        } while (counter < 16);

        return 0;
    }


    /**
     * CBC encryption/decryption.
     * Encrypts or decrypts a block of data in CBC mode.
     * @param clearData plaintext data (encryption) or ciphertext data (decryption)
     * @param clearOffset offset in data to encrypt/decrypt
     * @param cipherData ciphertext data (encryption) or plaintext data (decryption)
     * @param cipherOffset offset in data to encrypt/decrypt
     * @param keys the subkeys
     * @param blocks the number of blocks to encrypt/decrypt
     * @param initVector the initialization vector (will be updated during CBC chain)
     * @param initVectorOffset the offset into "initVector"
     * @param mode 0 to encrypt, otherwise decrypt
     */
    public static void HDC(byte[] clearData,
                           int clearOffset,
                           byte[] cipherData,
                           int cipherOffset,
                           int[] keys,
                           int blocks,
                           byte[] initVector,
                           int initVectorOffset,
                           int mode) {

        int data[] = new int[2];
        int blockLength = blocks;
        int blockData;

        if (mode == 0) {

            int clearOfs = clearOffset;
            int cipherOfs = cipherOffset;
            int blkLength = blockLength;
            int insword0;
            int insword1;

            /* IV will hold ciphertext input for next cbc stage. */
            insword0 = ((initVector[initVectorOffset + 3] & 0xff) << 24)
                     | ((initVector[initVectorOffset + 2] & 0xff) << 16)
                     | ((initVector[initVectorOffset + 1] & 0xff) << 8)
                     | (initVector[initVectorOffset] & 0xff);

            insword1 = ((initVector[initVectorOffset + 7] & 0xff) << 24)
                     | ((initVector[initVectorOffset + 6] & 0xff) << 16)
                     | ((initVector[initVectorOffset + 5] & 0xff) << 8)
                     | (initVector[initVectorOffset + 4] & 0xff);

            do {

                blockData = ((clearData[clearOfs + 3] & 0xff) << 24)
                          | ((clearData[clearOfs + 2] & 0xff) << 16)
                          | ((clearData[clearOfs + 1] & 0xff) << 8)
                          | (clearData[clearOfs] & 0xff);
                clearOfs += 4;
                blockData ^= insword0; /* CBC */
                data[0] = blockData;

                blockData = ((clearData[clearOfs + 3] & 0xff) << 24)
                          | ((clearData[clearOfs + 2] & 0xff) << 16)
                          | ((clearData[clearOfs + 1] & 0xff) << 8)
                          | (clearData[clearOfs] & 0xff);
                clearOfs += 4;
                blockData ^= insword1;

                data[1] = blockData;

                /* encrypt */
                HDA(data, keys, 0);

                insword0 = data[0];
                cipherData[cipherOfs++] = (byte)(insword0 & 0xff);
                cipherData[cipherOfs++] = (byte)(insword0 >> 8 & 0xff);
                cipherData[cipherOfs++] = (byte)(insword0 >> 16 & 0xff);
                cipherData[cipherOfs++] = (byte)(insword0 >> 24 & 0xff);

                insword1 = data[1];
                cipherData[cipherOfs++] = (byte)(insword1 & 0xff);
                cipherData[cipherOfs++] = (byte)(insword1 >> 8 & 0xff);
                cipherData[cipherOfs++] = (byte)(insword1 >> 16 & 0xff);
                cipherData[cipherOfs++] = (byte)(insword1 >> 24 & 0xff);
            } while (--blkLength != 0);


            int ivOfs = initVectorOffset;
            initVector[ivOfs++] = (byte)(insword0 & 0xff);
            initVector[ivOfs++] = (byte)(insword0 >> 8 & 0xff);
            initVector[ivOfs++] = (byte)(insword0 >> 16 & 0xff);
            initVector[ivOfs++] = (byte)(insword0 >> 24 & 0xff);

            initVector[ivOfs++] = (byte)(insword1 & 0xff);
            initVector[ivOfs++] = (byte)(insword1 >> 8 & 0xff);
            initVector[ivOfs++] = (byte)(insword1 >> 16 & 0xff);
            initVector[ivOfs++] = (byte)(insword1 >> 24 & 0xff);

        } else { /* Decrypt mode */

            int clearOfs = clearOffset;
            int cipherOfs = cipherOffset;
            int insword0;
            int insword1;
            int nextinsword0;
            int nextinsword1;
            int blkLength = blockLength;

            insword0 = ((initVector[initVectorOffset + 3] & 0xff) << 24)
                     | ((initVector[initVectorOffset + 2] & 0xff) << 16)
                     | ((initVector[initVectorOffset + 1] & 0xff) << 8)
                     | (initVector[initVectorOffset] & 0xff);
            insword1 = ((initVector[initVectorOffset + 7] & 0xff) << 24)
                     | ((initVector[initVectorOffset + 6] & 0xff) << 16)
                     | ((initVector[initVectorOffset + 5] & 0xff) << 8)
                     | (initVector[initVectorOffset + 4] & 0xff);

            do {

                /* Input is saved for the next cbc stage. */
                blockData = ((clearData[clearOfs + 3] & 0xff) << 24)
                          | ((clearData[clearOfs + 2] & 0xff) << 16)
                          | ((clearData[clearOfs + 1] & 0xff) << 8)
                          |  (clearData[clearOfs] & 0xff);
                nextinsword0 = blockData;
                clearOfs += 4;
                data[0] = blockData;

                blockData = ((clearData[clearOfs + 3] & 0xff) << 24)
                          | ((clearData[clearOfs + 2] & 0xff) << 16)
                          | ((clearData[clearOfs + 1] & 0xff) << 8)
                          | (clearData[clearOfs] & 0xff);
                nextinsword1 = blockData;
                data[1] = blockData;
                clearOfs += 4;

                /* decrypt */
                HDA(data, keys, 1);

                data[0] ^= insword0; /* CBC */
                blockData = (data[0]);
                cipherData[cipherOfs++] = (byte)(blockData & 0xff);
                cipherData[cipherOfs++] = (byte)(blockData >> 8 & 0xff);
                cipherData[cipherOfs++] = (byte)(blockData >> 16 & 0xff);
                cipherData[cipherOfs++] = (byte)(blockData >> 24 & 0xff);

                data[1] ^= insword1; /* CBC */

                blockData = (data[1]);
                cipherData[cipherOfs++] = (byte)(blockData & 0xff);
                cipherData[cipherOfs++] = (byte)(blockData >> 8 & 0xff);
                cipherData[cipherOfs++] = (byte)(blockData >> 16 & 0xff);
                cipherData[cipherOfs++] = (byte)(blockData >> 24 & 0xff);


                insword0 = nextinsword0;
                insword1 = nextinsword1;
            }  while (--blkLength != 0);


            int ivOfs = initVectorOffset;
            initVector[ivOfs++] = (byte)(insword0 & 0xff);
            initVector[ivOfs++] = (byte)(insword0 >> 8 & 0xff);
            initVector[ivOfs++] = (byte)(insword0 >> 16 & 0xff);
            initVector[ivOfs++] = (byte)(insword0 >> 24 & 0xff);

            initVector[ivOfs++] = (byte)(insword1 & 0xff);
            initVector[ivOfs++] = (byte)(insword1 >> 8 & 0xff);
            initVector[ivOfs++] = (byte)(insword1 >> 16 & 0xff);
            initVector[ivOfs++] = (byte)(insword1 >> 24 & 0xff);
        }


        clearOffset = 0;
        cipherOffset = 0;
        initVectorOffset = 0;
        data[1] = 0;
        data[0] = 0;
    }

    /**
     * Triple DES CBC encryption/decryption.
     * @param clearData plaintext data (encryption) or ciphertext data (decryption)
     * @param clearOffset offset in data to encrypt/decrypt
     * @param cipherData ciphertext data (encryption) or plaintext data (decryption)
     * @param cipherOffset offset in data to encrypt/decrypt
     * @param k1 subkeys for first transformation
     * @param k2 subkeys for second transformation
     * @param k3 subkeys for third transformation
     * @param blocks the number of blocks to encrypt/decrypt
     * @param iv the initialization vector at offset 0 (will be updated during CBC chain)
     * @param mode 0 to encrypt, otherwise decrypt
     */
    public static void HDD(byte[] clearData,
                           int  clearOffset,
                           byte[] cipherData,
                           int  cipherOffset,
                           int[] k1,
                           int[] k2,
                           int[] k3,
                           int   blocks,
                           byte[] iv,
                           int   mode){

        int data[] = new int[2];
        int blockLength = blocks;
        int blockData;

        /* The IV always starts at offset 0. */
        int  ivOffset = 0;


        if(mode == 0) { /* Encrypt mode */

            int clearOfs = clearOffset;
            int cipherOfs = cipherOffset;
            int blkLength = blockLength;

            int insword0;
            int insword1;

            /* IV will hold ciphertext input for next cbc stage. */
            insword0 = ((iv[ivOffset + 3] & 0xff) << 24)
                     | ((iv[ivOffset + 2] & 0xff) << 16)
                     | ((iv[ivOffset + 1] & 0xff) << 8)
                     | (iv[ivOffset] & 0xff);
            ivOffset += 4;
            insword1 = ((iv[ivOffset + 3] & 0xff) << 24)
                     | ((iv[ivOffset + 2] & 0xff) << 16)
                     | ((iv[ivOffset + 1] & 0xff) << 8)
                     | (iv[ivOffset] & 0xff);

            do {
                blockData = ((clearData[clearOfs + 3] & 0xff) << 24)
                          | ((clearData[clearOfs + 2] & 0xff) << 16)
                          | ((clearData[clearOfs + 1] & 0xff) << 8)
                          | (clearData[clearOfs] & 0xff);
                clearOfs += 4;
                blockData  ^= insword0; /* CBC */
                data[0] = blockData;

                blockData = ((clearData[clearOfs + 3] & 0xff) << 24)
                          | ((clearData[clearOfs + 2] & 0xff) << 16)
                          | ((clearData[clearOfs + 1] & 0xff) << 8)
                          |  (clearData[clearOfs] & 0xff);
                clearOfs += 4;
                blockData ^= insword1;

                data[1] = blockData;
                /* encrypt */
                HDE(data, k1, k2, k3);

                insword0 = data[0];
                cipherData[cipherOfs++] = (byte)(insword0 & 0xff);
                cipherData[cipherOfs++] = (byte)(insword0 >> 8 & 0xff);
                cipherData[cipherOfs++] = (byte)(insword0 >> 16 & 0xff);
                cipherData[cipherOfs++] = (byte)(insword0 >> 24 & 0xff);

                insword1 = data[1];
                cipherData[cipherOfs++] = (byte)(insword1 & 0xff);
                cipherData[cipherOfs++] = (byte)(insword1 >> 8 & 0xff);
                cipherData[cipherOfs++] = (byte)(insword1 >> 16 & 0xff);
                cipherData[cipherOfs++] = (byte)(insword1 >> 24 & 0xff);

            } while (--blkLength != 0);

            ivOffset = 0;
            iv[ivOffset++] = (byte)(insword0 & 0xff);
            iv[ivOffset++] = (byte)(insword0 >> 8 & 0xff);
            iv[ivOffset++] = (byte)(insword0 >> 16 & 0xff);
            iv[ivOffset++] = (byte)(insword0 >> 24 & 0xff);

            iv[ivOffset++] = (byte)(insword1 & 0xff);
            iv[ivOffset++] = (byte)(insword1 >> 8 & 0xff);
            iv[ivOffset++] = (byte)(insword1 >> 16 & 0xff);
            iv[ivOffset++] = (byte)(insword1 >> 24 & 0xff);

        } else { /* Decrypt mode */

            int clearOfs = clearOffset;
            int cipherOfs = cipherOffset;

            int insword0;
            int insword1;
            int nextinsword0;
            int nextinsword1;
            int blkLength = blockLength;

            insword0 = ((iv[ivOffset + 3] & 0xff) << 24)
                     | ((iv[ivOffset + 2] & 0xff) << 16)
                     | ((iv[ivOffset + 1] & 0xff) << 8)
                     | (iv[ivOffset] & 0xff);
            ivOffset += 4;
            insword1 = ((iv[ivOffset  + 3] & 0xff) << 24)
                     | ((iv[ivOffset  + 2] & 0xff) << 16)
                     | ((iv[ivOffset  + 1] & 0xff) << 8)
                     | (iv[ivOffset ] & 0xff);

            do {

                /* Input is saved for the next cbc stage. */
                blockData = ((clearData[clearOfs + 3] & 0xff) << 24)
                          | ((clearData[clearOfs + 2] & 0xff) << 16)
                          | ((clearData[clearOfs + 1] & 0xff) << 8)
                          |  (clearData[clearOfs] & 0xff);
                clearOfs += 4;
                data[0] = nextinsword0 = blockData;

                blockData = ((clearData[clearOfs + 3] & 0xff) << 24)
                          | ((clearData[clearOfs + 2] & 0xff) << 16)
                          | ((clearData[clearOfs + 1] & 0xff) << 8)
                          | (clearData[clearOfs] & 0xff);

                nextinsword1 = blockData;
                data[1] = blockData;
                clearOfs += 4;

                /* decrypt */
                HDF(data, k1, k2, k3);

                blockData = (data[0] ^ insword0); /* CBC */

                cipherData[cipherOfs++] = (byte)(blockData & 0xff);
                cipherData[cipherOfs++] = (byte)(blockData >> 8 & 0xff);
                cipherData[cipherOfs++] = (byte)(blockData >> 16 & 0xff);
                cipherData[cipherOfs++] = (byte)(blockData >> 24 & 0xff);

                blockData = (data[1] ^ insword1);
                cipherData[cipherOfs++] = (byte)(blockData & 0xff);
                cipherData[cipherOfs++] = (byte)(blockData >> 8 & 0xff);
                cipherData[cipherOfs++] = (byte)(blockData >> 16 & 0xff);
                cipherData[cipherOfs++] = (byte)(blockData >> 24 & 0xff);
                insword0 = nextinsword0;
                insword1 = nextinsword1;
            } while (--blkLength != 0);


            ivOffset = 0;
            iv[ivOffset++] = (byte)(insword0 & 0xff);
            iv[ivOffset++] = (byte)(insword0 >> 8 & 0xff);
            iv[ivOffset++] = (byte)(insword0 >> 16 & 0xff);
            iv[ivOffset++] = (byte)(insword0 >> 24 & 0xff);

            iv[ivOffset++] = (byte)(insword1 & 0xff);
            iv[ivOffset++] = (byte)(insword1 >> 8 & 0xff);
            iv[ivOffset++] = (byte)(insword1 >> 16 & 0xff);
            iv[ivOffset++] = (byte)(insword1 >> 24 & 0xff);
        }

        blockData = 0;
        clearOffset = 0;
        cipherOffset = 0;
        ivOffset = 0;
        data[1] = 0;
        data[0] = 0;
    }
}
