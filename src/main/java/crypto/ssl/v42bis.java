package crypto.ssl;

/** Container class for the ITU-T V.42bis protocol including compression
 *  and decompression.
 *  Description - provides static encode/decode methods for the codecs
 *  @see DENC
 *  @see DDEC
 */

public class v42bis {

    /*
     * Dictionary layout shared by encoder and decoder:
     * ddic1[c] holds the first child of the single character c.
     * addic2 holds four shorts for every entry starting at 259:
     *   entry * 4 - 1036   next sibling
     *   entry * 4 - 1035   parent
     *   entry * 4 - 1034   first child
     *   entry * 4 - 1033   last character of the string
     */

    /************************************************************************
    *   Definition of V42bis encoder sublayer function.                   *
    ************************************************************************/

    /**      v42bis.enc_checkcw
     *  Function - checks codeword resizing
     */ 

    private static int enc_checkcw(DENC enc,
               byte[] saved_dbuf, int DstEndIndex, int DstStartIndex) {

        while (enc.uscodews_d < enc.uscodews_e) {      /* is a resizing of codeword necessary?*/
            enc.i_shift_v |= 2 << enc.i_shift_c;
            enc.i_shift_c += enc.uscodews_d;

            do {                                       /* write complete bytes                */
                if (DstStartIndex >= DstEndIndex)    /* exit if buffer is full              */
                    return(-1);
                saved_dbuf[DstStartIndex++] = (byte) enc.i_shift_v;
                enc.i_shift_v >>= 8;
                enc.i_shift_c -= 8;
            }
            while (enc.i_shift_c >= 8);                /* repeat for every complete byte      */
            enc.uscodews_d++;
        }                                    /* repeat for every codeword increment */
        return(DstStartIndex);
    }

    /**      v42bis.CdrEnc
     *  Function - V42bis encoder sublayer interpreter function
     */ 

    public static void CdrEnc(DCDR codec) {
        byte[] saved_sbuf;
        int saved_SrcStart;                 /* pointer into input */
        int saved_SrcEnd;
        byte[] saved_dbuf;
        int saved_DstStart;                 /* pointer into output */
        int saved_DstEnd;

        switch (codec.ifunc) {
            case 0:   {
                short c_loop1;
                codec.ireturn = 2;

                DENC enc = new DENC();
                if (enc == null) {
                    return;
                }
                
                for (c_loop1 = 0; c_loop1 < 256; c_loop1++) {
                    enc.ddic1[c_loop1] = -1;                 /* ASCII subtree empty  */
                }
                enc.addic2 = new short[4*((1 << codec.ul_param_1) - 259)];
                if (enc.addic2 == null) {
                    enc = null;
                    return;
                }
                enc.isnextfree = 259;                           /* next free dictionary entry   */
                enc.uscodews_e = 9;                             /* min codeword size            */
                enc.uscodews_d = 9;
                enc.iscwthreshold = 512;
                enc.ispostree = -1;
                
                codec.penc = enc;
                codec.ifunc = 1;
                codec.ireturn = 0;
                return;
            }

            case 1:   {
                codec.ireturn = 4;

                DENC enc = codec.penc;
                saved_sbuf = codec.SrcBuf;
                saved_SrcStart = codec.SrcStartIndex;
                saved_SrcEnd = codec.SrcEndIndex;
                saved_dbuf = codec.DstBuf;
                saved_DstStart = codec.DstStartIndex;
                saved_DstEnd = codec.DstEndIndex;

                enc.ai_st_start_index = -1;
                while (saved_SrcStart < saved_SrcEnd) {
                    /* write one character */

                    enc.ch_st_escape_3 = enc.ch_st_escape_2;
                    enc.ch_st_escape_2 = enc.ch_escape;

                    if (saved_sbuf[saved_SrcStart] == enc.ch_escape) {/* determine current E.S.C. */
                        enc.ch_escape += 51;
                        enc.i_add_transparent ++;
                    }

                    if (enc.ispostree < 0)   {     /* current string is empty      */

                        if (enc.bo_compressed == 0) {
                            enc.ai_st_start_index = saved_SrcStart;          /* bookmark uncompressed index */
                            enc.ch_st_escape_1 = enc.ch_st_escape_2;
                        }
                        enc.ilenstr = 1;            /* choose new string     */
                        enc.ispostree = saved_sbuf[saved_SrcStart++];
                        enc.ispostree &= 0x00ff;
                        continue;
                    }

                    enc.bo_add_tree = 1;
                    short interim_tree ;
                    if (enc.ispostree < 259) /* root node       */
                        interim_tree = enc.ddic1[enc.ispostree];                  /* first child  */
                    else if (enc.ilenstr >= (short) codec.ul_param_2){         /* if current string reached maximum*/
                        enc.bo_add_tree = 0;
                        interim_tree = -1;                                    /*   don't add to directory         */
                    }
                    else                                        /* other node, get first child   */
                        interim_tree = enc.addic2[enc.ispostree * 4 - 1034];

                    if (interim_tree >= 0) {                     /* is there an directory entries?   */
                        for (;;) {
                            if (saved_sbuf[saved_SrcStart] == (byte) enc.addic2[interim_tree * 4 - 1033])  {
                                if (enc.bo_ignore_nch == 1)    {
                                    if (enc.bo_compressed!= 0) {
                                        enc.bo_ignore_nch = 0;                /*  unmark ignore                       */
                                        enc.ilenstr = 1;                      /*  choose new string                   */
                                        enc.ispostree = (short) (saved_sbuf[saved_SrcStart++] & 0x00ff);
                                        break;                              /*  can skip final check & child search */
                                    }

                                    if (saved_DstStart >= saved_DstEnd)    /* exit if buffer full      */
                                        return;                                 
                                    saved_dbuf[saved_DstStart++] = saved_sbuf[saved_SrcStart];
                                    if (saved_sbuf[saved_SrcStart] == enc.ch_st_escape_2) {
                                        if (saved_DstStart >= saved_DstEnd)   /* exit if buffer full  */
                                            return ;
                                        saved_dbuf[saved_DstStart++] = 1;
                                    }
                                }
                                enc.ilenstr++;
                                saved_SrcStart++;

                                enc.ispostree = interim_tree;            /* child becomes parent */
                                break;
                            } /* else search next child */
                            if ((interim_tree = enc.addic2[interim_tree * 4 - 1036]) < 0) {
                                break;
                            }
                        }           /* end of repeat for every child*/

                        if (interim_tree >= 0) {       /* break after an existing leaf was found*/
                            continue;
                        }
                    }   /* one letter longer */

                    if (enc.bo_ignore_nch == 1) {
                        enc.bo_ignore_nch = 0;
                    } else if (enc.bo_compressed == 0
                            && (enc.ispostree < 259) && (enc.ispostree != (enc.ch_st_escape_3 & 0xff))) {
                        /* not compressed data: write the character itself */
                        if (saved_DstStart == saved_DstEnd)
                            return;
                        saved_dbuf[saved_DstStart++] = (byte) enc.ispostree;
                    } else {
                        
                        if (enc.bo_compressed == 0) {       /* not compressed data */

                            /* switch to compressed mode */

                            enc.bo_st_compressed = 0;
                            enc.ao_st_start = saved_DstStart;                      /* bookmark compressed index     */
                            enc.us_st_codews = enc.uscodews_d;                     /* save codeword size            */
                            
                            enc.i_add_transparent = 0;    /* reset run counter */
                            if (enc.ispostree == (enc.ch_st_escape_3 & 0xff)) {
                                enc.i_add_transparent = 1;
                            }
                            enc.bo_compressed = 1;

                            if (saved_DstStart >= saved_DstEnd)        /* exit if buffer is full   */
                                return ;
                            saved_dbuf[saved_DstStart++] = enc.ch_st_escape_1;        /* write esc char.*/
                            if (saved_DstStart >= saved_DstEnd)        /* exit if buffer is full   */
                                return;
                            saved_dbuf[saved_DstStart++] = 0;                   /* separator            */
                            enc.i_shift_c = 0;                            /* Shift Count          */
                            enc.i_shift_v = 0;
                        }

                        saved_DstStart = enc_checkcw(enc, saved_dbuf, saved_DstEnd, saved_DstStart);

                        if (saved_DstStart < 0) {
                            return;
                        }

                        short ispostree = enc.ispostree;
                        if (ispostree < 256)                              /* shift if not Escape Cw        */
                            ispostree += 3;

                        enc.i_shift_v |= (ispostree & 0xffff) << enc.i_shift_c;             /* shift-in new codeword         */
                        enc.i_shift_c += enc.uscodews_e;

                        do {                                 /* write complete bytes          */
                            if (saved_DstStart >= saved_DstEnd)        /* exit if buffer is full   */
                                return;    
                            saved_dbuf[saved_DstStart++] = (byte) enc.i_shift_v;
                            enc.i_shift_v >>=  8;
                            enc.i_shift_c -= 8; /* keep shift count    */
                        }
                        while (enc.i_shift_c >= 8);

                        if (enc.ai_st_start_index < 0) {
                        
                            /* bookmark within compressed code */
                            enc.ai_st_start_index = saved_SrcStart;
                            enc.ao_st_start = saved_DstStart;
                            enc.bo_st_compressed = 1;
                            enc.ch_st_escape_1 = enc.ch_st_escape_2;
                            enc.us_st_codews = enc.uscodews_d;
                            enc.i_st_shift_c = enc.i_shift_c;
                            enc.i_st_shift_v = enc.i_shift_v;
                            enc.i_add_transparent = 0;                      /* reset run counter            */
                            if (saved_sbuf[enc.ai_st_start_index] == enc.ch_st_escape_2) {
                                enc.i_add_transparent = 1;
                            }
                        } else {

                            short tempOut = (short) (saved_DstStart - enc.ao_st_start);
                            short tempIn = (short) (saved_SrcStart - enc.ai_st_start_index + enc.i_add_transparent);
                                
                            if (tempOut + ((enc.i_shift_c + enc.uscodews_e + 8 - 1) / 8) < tempIn) {
                                /* compression pays off: move the bookmark */
                                enc.ai_st_start_index = saved_SrcStart;
                                enc.ao_st_start = saved_DstStart;
                                enc.bo_st_compressed = 1;
                                enc.ch_st_escape_1 = enc.ch_st_escape_2;
                                enc.us_st_codews = enc.uscodews_d;
                                enc.i_st_shift_c = enc.i_shift_c;
                                enc.i_st_shift_v = enc.i_shift_v;
                                enc.i_add_transparent = 0;
                                if (saved_sbuf[enc.ai_st_start_index] == enc.ch_st_escape_2) {
                                    enc.i_add_transparent = 1;
                                }
                            } else if (tempOut > tempIn + 2) {
                                /* compressed output is longer: rewrite it as transparent data */
                                saved_DstStart = enc.ao_st_start;
                                enc.uscodews_d = enc.us_st_codews;

                                if (enc.bo_st_compressed == 1) {          /* compressed data*/

                                    enc.i_st_shift_v |= 0 << enc.i_st_shift_c;       /* first write a '0' for uncompressed data     */
                                    enc.i_st_shift_c += enc.uscodews_d;

                                    do {                                 /* write complete bytes          */

                                        if (saved_DstStart >= saved_DstEnd)        /* exit if buffer is full   */
                                            return; 
                                         saved_dbuf[saved_DstStart++] = (byte) enc.i_st_shift_v;
                                         enc.i_st_shift_v >>= 8;
                                         enc.i_st_shift_c -= 8; /* keep shift count    */
                                     }
                                     while (enc.i_st_shift_c > 0);
                                }
                         
                                for (int i_tmp = enc.ai_st_start_index; i_tmp < saved_SrcStart; i_tmp++) {
                                    if (saved_DstStart >= saved_DstEnd)    /* exit if buffer is full   */
                                        return;
                                    saved_dbuf[saved_DstStart++] = saved_sbuf[i_tmp];
                                    if (saved_sbuf[i_tmp] == enc.ch_st_escape_1) {
                                        if (saved_DstStart >= saved_DstEnd)    /* exit if buffer is full   */
                                            return;
                                        /* repeat char*/
                                        saved_dbuf[saved_DstStart++] = 1;
                                        enc.ch_st_escape_1 += 51;
                                    }
                                }
                                enc.bo_compressed = 0;
                            }
                        }
                    }

                    if (enc.bo_add_tree != 0) {

                        enc.addic2[enc.isnextfree * 4 - 1033] = saved_sbuf[saved_SrcStart]; /* add character        */
                        enc.addic2[enc.isnextfree * 4 - 1035] = enc.ispostree; /* add parent           */
                        enc.addic2[enc.isnextfree * 4 - 1034] = -1;         /* no children yet      */

                        short temp;
                        if (enc.ispostree < 256)  {                          /* parent is a root node  */
                            temp = enc.ddic1[enc.ispostree];

                            enc.ddic1[enc.ispostree] = enc.isnextfree;
                        } else {                                                /* other nodes          */
                            temp = enc.addic2[enc.ispostree * 4 - 1034];

                            enc.addic2[enc.ispostree * 4 - 1034] = enc.isnextfree;
                        }

                        enc.addic2[enc.isnextfree * 4 - 1036] = temp;
                        enc.isnextfree++;                                            /* next free entry      */


                        if (enc.isnextfree >= enc.iscwthreshold) {         /* need larger codeword?*/

                            if (enc.uscodews_e < (byte) codec.ul_param_1) { /* can we increase codeword size */
                                enc.uscodews_e++;                                      /* increase codeword size       */
                                enc.iscwthreshold <<= 1;
                            } else {
                                enc.bo_treefull = 1;
                                enc.isnextfree = 259;                           /* reset entry to 259   */
                            }
                        }

                        if (enc.bo_treefull == 1) {                             /* reuse a leaf entry */
                        
                            while ((enc.addic2[enc.isnextfree * 4 - 1034] >= 0)
                                  || (enc.isnextfree == enc.ispostree)) {
                                enc.isnextfree++;
                                if (enc.isnextfree >= enc.iscwthreshold) {
                                    enc.isnextfree = 259;
                                }
                            }
                            temp =  enc.addic2[enc.isnextfree * 4 - 1035]; /* get parent          */

                            short work2;
                            if (temp < 256) {
                                work2 = enc.ddic1[temp];     /* get first child      */
                            } else {
                                work2 = enc.addic2[temp * 4 - 1034];
                            }

                            if (work2 == enc.isnextfree) {         /* entry is the first child */
                                if (temp < 259) {
                                    enc.ddic1[temp] = enc.addic2[work2 * 4 - 1036];
                                } else {
                                    enc.addic2[temp * 4 - 1034] = enc.addic2[work2 * 4 - 1036];
                                }
                            } else {
                                short work1;

                                do {
                                    work1 = work2;
                                    work2 = enc.addic2[work2 * 4 - 1036];
                                } while (work2 != enc.isnextfree);
                                enc.addic2[work1 * 4 - 1036] = enc.addic2[work2 * 4 - 1036];
                            }
                        }    /* if tree becomes full                 */
                    }  /* if string is still to build                      */


                    if (enc.bo_compressed == 0)  {
                        enc.ai_st_start_index = saved_SrcStart;          /* bookmark uncompressed index */
                        enc.ch_st_escape_1 = enc.ch_st_escape_2;
                    }
                    enc.ilenstr = 1;            /* choose new string     */
                    enc.ispostree = saved_sbuf[saved_SrcStart++];
                    enc.ispostree &= 0x00ff;
                }   /* while there are characters to scan   */

                /* finish process (input data is over, it's time to flush) */

                if (enc.bo_compressed == 0) {
                    if (enc.bo_ignore_nch == 1) {
                        codec.DstStartIndex = saved_DstStart;
                        codec.ireturn = 0;
                        return;
                    }
                    if (enc.ispostree < 259) {
                    
                        if (enc.ispostree >= 0) {
                            if (saved_DstStart >= saved_DstEnd)        /* exit if buffer is full   */
                                    return;
                            saved_dbuf[saved_DstStart++] = (byte) enc.ispostree;
                            if (enc.ispostree == (enc.ch_st_escape_2 & 0xff)) {
                                if (saved_DstStart >= saved_DstEnd)        /* exit if buffer is full   */
                                        return;
                                /* repeat char*/
                                saved_dbuf[saved_DstStart++] = 1;
                            }

                            enc.bo_ignore_nch = 1;
                        }
                        codec.DstStartIndex = saved_DstStart;
                        codec.ireturn = 0;
                        return;
                    }
                    
                    if (enc.ilenstr <= 4) {

                        for (int i_tmp = enc.ai_st_start_index; i_tmp < saved_SrcStart; i_tmp++) {    /* read buffer  */
                            if (saved_DstStart >= saved_DstEnd)    /* exit if buffer is full   */
                                    return;
                            if ((saved_dbuf[saved_DstStart++] = saved_sbuf[i_tmp]) ==  enc.ch_st_escape_1) {
                                if (saved_DstStart >= saved_DstEnd)    /* exit if buffer is full   */
                                    return; 
                                saved_dbuf[saved_DstStart++] = 1;
                                enc.ch_st_escape_1 += 51;
                            }
                        }

                        enc.bo_ignore_nch = 1;
                        codec.DstStartIndex = saved_DstStart;
                        codec.ireturn = 0;
                        return;
                    }  else {
                        enc.bo_compressed = 1;                /* to compressed mode           */

                        if (saved_DstStart + 1 >= saved_DstEnd)        /* exit if buffer is full   */
                            return;
                        saved_dbuf[saved_DstStart++] = enc.ch_st_escape_1;            /* write esc char.*/
                        saved_dbuf[saved_DstStart++] = 0;                   /* separator            */
                        enc.i_shift_c = 0;                            /* Shift Count          */
                        enc.i_shift_v = 0;
                    }
                }

                if (enc.ispostree >= 0) {
                    saved_DstStart = enc_checkcw(enc, saved_dbuf, saved_DstEnd, saved_DstStart);


                    if (saved_DstStart < 0) {
                        return;
                    }

                    short ispostree = enc.ispostree;
                    if (ispostree < 256)                              /* shift if not Escape Cw        */
                        ispostree += 3;

                    enc.i_shift_v |= (ispostree & 0xffff) << enc.i_shift_c;             /* shift in codewd      */
                    enc.i_shift_c += enc.uscodews_e;

                    do {                                 /* write complete bytes         */
                        if (saved_DstStart >= saved_DstEnd)        /* exit if buffer is full   */
                            return;
                        saved_dbuf[saved_DstStart++] = (byte) enc.i_shift_v;
                        enc.i_shift_v >>= 8;
                        enc.i_shift_c -= 8; 
                    }                                 /* keep shift count             */
                    while (enc.i_shift_c >= 8);
                    
                    enc.bo_ignore_nch = 1;
                }

                if (enc.i_shift_c != 0) {
                    enc.i_shift_v |= 1 <<  enc.i_shift_c;             /* flush codeword       */
                    enc.i_shift_c += enc.uscodews_d;
                    do {
                        if (saved_DstStart >= saved_DstEnd) {
                            return;
                        }
                        saved_dbuf[saved_DstStart++] = (byte) enc.i_shift_v;

                        enc.i_shift_v >>= 8;
                        enc.i_shift_c -= 8; /* keep shift count    */
                    }
                    while (enc.i_shift_c > 0);
                    enc.i_shift_c = 0;
                }

                codec.DstStartIndex = saved_DstStart;
                codec.ireturn = 0;
                return;

            }  /* end of encode case   */


            case 3: {
                /* release all allocated memory blocks      */
                codec.penc.addic2 = null;
                codec.penc = null;
                codec.ireturn = 1;
                return;
            }

            default: {
                codec.ireturn = 2;
                return;
            }
        }                              /* end of switch(ifunc)     */
    }      /* end of CdrEnc          */

    /************************************************************************
    *   Definition of V42bis decoder sublayer function.                   *
    ************************************************************************/

    /**  v42bis.DecAddToTree
     *  Function - adds the string found in ispostree to the string table
     */ 

    private static void DecAddToTree(DDEC dec, DCDR codec, short node) {
        dec.addic2[dec.isnextfree * 4 - 1033] = dec.savedInpByte;
        dec.addic2[dec.isnextfree * 4 - 1035] = dec.ispostree;
        dec.addic2[dec.isnextfree * 4 - 1034] = -1;
        dec.addic2[dec.isnextfree * 4 - 1036] = node;

        if (dec.ispostree < 259)
            dec.ddic1[dec.ispostree] = dec.isnextfree;            /* parent of root             */
        else
            dec.addic2[dec.ispostree * 4 - 1034] =  dec.isnextfree;               /* other nodes            */

        dec.isnextfree++;

        if (dec.isnextfree >= dec.iscwthreshold) {           /* need larger codeword?        */

            if (dec.uscodews_d < (byte) codec.ul_param_1) { /* can we increase codeword size */
                dec.uscodews_d++;                                  /* increase codeword size       */
                dec.iscwthreshold <<= 1;
            }  else  {
                dec.bo_treefull =  1;
                dec.isnextfree = 259;  /* reset entry to 259           */
            }
        } 

        if (dec.bo_treefull == 1) {                                /* reuse a leaf entry */

            while ((dec.addic2[dec.isnextfree * 4 - 1034] >= 0)
                || (dec.isnextfree == dec.iswork1)) {
                dec.isnextfree++;                                
                if (dec.isnextfree >=dec.iscwthreshold)  {
                    dec.isnextfree = 259;
                }
            }

            node = dec.addic2[dec.isnextfree * 4 - 1035]; /* get parent          */

            short work2;
            if (node < 259) {
                work2 = dec.ddic1[node];      /* get first child      */
            } else {
                work2 = dec.addic2[node * 4 - 1034];
            }

            if (work2 == dec.isnextfree) {         /* entry is the first child */
                if (node < 259) {
                    dec.ddic1[node] = dec.addic2[work2 * 4 - 1036];
                } else {
                    dec.addic2[node * 4 - 1034] = dec.addic2[work2 * 4 - 1036];
                }
            } else {
                short work1;
                do {
                    work1 = work2;
                    work2 = dec.addic2[work2 * 4 - 1036];
                } while (work2 != dec.isnextfree);
            
                dec.addic2[work1 * 4 - 1036] = dec.addic2[work2 * 4 - 1036];
            }
        }  /* if tree becomes full         */

        dec.ispostree = dec.iswork1;                               /* switch to index position     */
    }

        /**  v42bis.DecCompressed
         *  Function - decodes codewords of compressed data.
         *  Returns 1 if processing has to stop (input used up, output full
         *            or bad input, see ireturn)
         *          0 if a string was written that continues the current one
         *         -1 if the data switches back to transparent mode
         */ 

        private static int DecCompressed(DDEC dec, DCDR codec) {
        short code;

        while ( codec.SrcStartIndex < codec.SrcEndIndex ) {
                                /* read byte                    */
                dec.i_shift_v |= (codec.SrcBuf[codec.SrcStartIndex++] & 0xff) << dec.i_shift_c;
                dec.i_shift_c += 8;
        
                if (dec.i_shift_c >= dec.uscodews_e) {         /* if there is a codeword?      */
                    dec.i_shift_c -= dec.uscodews_e;                           /* split it                     */
                    code = (short) (dec.i_shift_v & ((1 << dec.uscodews_e) - 1));
                    dec.i_shift_v >>= dec.uscodews_e;
                    dec.ilenssave = dec.ilenstr;

                    if (code >= 259) {                         /* is it not an escape codeword ?*/

                        dec.iswork1 = code;
                        if (code != dec.isnextfree) {                  /* code is already in the tree */

                            if ((dec.bo_treefull != 1) && (code > dec.isnextfree)) {
                                codec.ireturn = 3;
                                return 1;
                            }

                            dec.aindex1 = (short) (codec.ul_param_2 + 1);

                            while (code >= 259) {                  /* rake up strings      */

                                if (dec.aindex1 <= 1) {            /* string longer than buffer */
                                    codec.ireturn = 3;
                                    return 1;
                                }
                                dec.awork1[--dec.aindex1] = (byte) dec.addic2[code * 4 - 1033];   /* save characters      */
                                code = dec.addic2[code * 4 - 1035];              /* step to ancestor     */
                            }

                            dec.awork1[--dec.aindex1] = (byte) code;                                    /* save final character */
                            dec.savedInpByte = (byte) code;                                /* save final character */
                            dec.ilenstr = (short) ((codec.ul_param_2 + 1) - dec.aindex1);                 /* cycle run length        */
                          
                            for (int index = dec.aindex1; index < codec.ul_param_2 + 1; index++) {
                                if (dec.awork1[index] == dec.ch_escape)
                                    dec.ch_escape += 51;
                            }

                            if (codec.DstStartIndex >= codec.DstEndIndex) {           /* if output buffer overflow    */
                                codec.ireturn = 4;
                                return 1;
                            }
          
                            int temp = codec.DstEndIndex - codec.DstStartIndex;
                            if (temp > (codec.ul_param_2 + 1 - dec.aindex1)) {
                                temp = (codec.ul_param_2 + 1 - dec.aindex1);
                            }
                            System.arraycopy(dec.awork1, dec.aindex1, codec.DstBuf, codec.DstStartIndex, temp);
                            codec.DstStartIndex += temp;
                            dec.aindex1 += temp;
                            if (dec.aindex1 < codec.ul_param_2+1) {
                                codec.ireturn = 4;
                                return 1;
                            }
            
                            if (!(dec.ispostree < 0)) {
                                return 0;
                            }
                            dec.ispostree = dec.iswork1;                                      /* new node                     */
                            continue;
                        }

                        /* code is the entry that is just being built */
                        code = dec.ispostree;
                        if (code < 0) {
                            codec.ireturn = 3;
                            return 1;
                        }

                        dec.aindex1 = codec.ul_param_2;

                        while (code >= 259) {                  /* rake up strings      */
                            if (dec.aindex1 <= 1) {            /* string longer than buffer */
                                codec.ireturn = 3;
                                return 1;
                            }
                            dec.awork1[--dec.aindex1] = (byte) dec.addic2[code * 4 - 1033];   /* save characters      */
                            code = dec.addic2[code * 4 - 1035];              /* step to ancestor     */
                        }

                        dec.awork1[--dec.aindex1] = (byte) code;                                        /* save final character  */
                        dec.awork1[codec.ul_param_2] = (byte) code;                                     /* first character repeated at the end */
                        dec.savedInpByte = (byte) code;                                    /* save final character */
                        dec.ilenstr = (short) ((codec.ul_param_2 + 1) - dec.aindex1);                     /* cycle run length      */

                        for (int index = dec.aindex1; index < codec.ul_param_2 + 1; index++) {
                            if (dec.awork1[index] == dec.ch_escape) {
                                dec.ch_escape += 51;
                            }
                        }

                        if (codec.DstStartIndex >= codec.DstEndIndex) {           /* if output buffer overflow    */
                            codec.ireturn = 4;
                            return 1;
                        }


                        int temp = codec.DstEndIndex - codec.DstStartIndex;
                        if (temp > (codec.ul_param_2 + 1 - dec.aindex1)) {
                            temp = (codec.ul_param_2 + 1 - dec.aindex1);
                        }
                        System.arraycopy(dec.awork1, dec.aindex1, codec.DstBuf, codec.DstStartIndex, temp);
                        codec.DstStartIndex += temp;
                        dec.aindex1 += temp;
                        if (dec.aindex1 < codec.ul_param_2+1) {
                            codec.ireturn = 4;
                            return 1;
                        }

                        if (!(dec.ispostree < 0)) {
                            return 0;
                        }

                        dec.ispostree = dec.iswork1;
                        continue;
                    }


                    if ((code >= 3)) {                           /* if it is a character         */
                        code -= 3;

                        if (code == (dec.ch_escape & 0xff))
                            dec.ch_escape += 51;
                        dec.iswork1 = code;
                        if (codec.DstStartIndex >= codec.DstEndIndex) {           /* if output buffer overflow    */
                            codec.ireturn = 4;
                            return 1;
                        }
                        dec.savedInpByte = (byte) dec.iswork1;
                        codec.DstBuf[codec.DstStartIndex++] = dec.savedInpByte;
                        dec.ilenstr = 1;
                        if (!(dec.ispostree < 0)) {
                            return 0;
                        }                               /* new entry                    */
                        dec.ispostree = dec.iswork1;
                        continue;
                    }  /* root of dictionary           */
    
                    if (code == 2) {                           /* codeword size increment */
                        if (dec.uscodews_e >= (byte) codec.ul_param_1) {
                            codec.ireturn = 3;
                            return 1;
                        }
                        dec.uscodews_e++;
                        continue;
                    }
  
                    if (code != 1) {
                        /* code 0: back to transparent mode */
                        if (code != 0) {
                            codec.ireturn = 3;
                            return 1;
                        }
                        if (dec.i_shift_v != 0) {
                            codec.ireturn = 3;
                            return 1;
                        }
                        dec.icont = 0;
                        return -1;
                    }

                    /* flush: the remaining bits must be zero */
                    if (dec.i_shift_v != 0) {
                        codec.ireturn = 3;
                        return 1;
                    }
                    dec.i_shift_c =  0;
                }
            }    /* while there is input */

            if (dec.i_shift_c != 0 ) {
                codec.ireturn = 3;
            } else {
                codec.bo_sr_flush = 1;
             }
            return 1;

        }


        /**  v42bis.DecTransparent
         *  Function - process data not decoded as compressed data
         *  Returns 1 if processing has to stop (input used up, output full
         *            or bad input, see ireturn)
         *          0 if the searched path ends; the first child of the
         *            current string is stored in sLastFoundCode[0]
         *         -1 if compressed data was decoded up to a known string
         */ 

        private static int DecTransparent(DDEC dec, DCDR codec, short  sLastFoundCode[]) {

        for (;;)  {
            if (codec.SrcStartIndex >= codec.SrcEndIndex) {
                codec.bo_sr_flush = 1;
                return 1;
            }

            if (codec.DstStartIndex >= codec.DstEndIndex) {
                    return 1;  
            }

            dec.savedInpByte  = codec.SrcBuf[codec.SrcStartIndex++];
            if (dec.savedInpByte != dec.ch_escape) {               /* no escape character  */
                codec.DstBuf[codec.DstStartIndex++] = dec.savedInpByte;
            } else {
                if (codec.SrcStartIndex >= codec.SrcEndIndex) {
                    codec.ireturn = 4;
                    return 1;
                }

                if (codec.SrcBuf[codec.SrcStartIndex] == 1) {
                    dec.ch_escape += 51;                              /* escape character precaution   */
                    codec.DstBuf[codec.DstStartIndex++] = dec.savedInpByte;
                    codec.SrcStartIndex++;
                } else if (codec.SrcBuf[codec.SrcStartIndex] == 0) {
                    codec.SrcStartIndex++;
                    dec.i_shift_c = 0;
                    dec.i_shift_v = 0;
                    dec.icont = 1;

                    int status = DecCompressed(dec, codec);
                    if (status == 1) {
                        return 1;
                    } else if (status == -1) {
                        continue;
                    } 
                    return -1;
                } else if (codec.SrcBuf[codec.SrcStartIndex] == 2) {   /* reset dictionary              */
                    codec.SrcStartIndex++;
                    for (int i = 0; i < 256; i++) {             /* ASCII subtree empty*/
                        dec.ddic1[i] = -1;
                    }

                    dec.isnextfree = 259;        /* next free dictionary entry   */
                    dec.uscodews_d = 9;            /* min codeword size            */
                    dec.uscodews_e = 9;
                    dec.iscwthreshold = 512;
                    dec.ispostree = -1;
                    dec.bo_treefull = 0;                 /* is dictionary full ?         */
                    dec.ch_escape = 0;
                    continue;
                } else {
                    codec.ireturn = 3;
                    return 1;
                }

            }

            if (!(dec.ispostree < 0)) {                     /*  string is not reset       */

                if (dec.ilenstr >= (short) codec.ul_param_2) {     /*  if current string reached maximum       */
                    dec.ispostree = (short) (dec.savedInpByte & 0x00ff);            /*  choose new string                       */
                    dec.iswork1 = -1;
                    dec.ilenstr = 1;
                    continue;
                }

                short work1;
                if (dec.ispostree < 259) {                          /* root node                */
                    work1 = dec.ddic1[dec.ispostree];                        /* first child              */
                } else {
                    work1 = dec.addic2[dec.ispostree * 4 - 1034]; /* other node               */
                }

                short work2 = work1;
                while ((work2 >= 259) && (dec.savedInpByte != (byte) dec.addic2[work2 * 4 - 1033])) {
                    
                    work2 = dec.addic2[work2 * 4 - 1036];   /* next child              */
                }
                dec.iswork1 = (short) (dec.savedInpByte & 0x00ff);
                dec.ilenstr++;

               if (work2 < 0) {                                /*  leaf of searched path reached   */
                    sLastFoundCode[0] = work1;
                    return 0;
                }
                dec.ispostree = work2;                                    /*  set parent ( string )       */ 
            } else  {
                dec.ispostree = (short) (dec.savedInpByte & 0x00ff);         /*  set new possible parent ( character )   */
                dec.ilenstr = 1;
            }                                                           /* next character shifted in    */ 
        }                          /* while there exist characters in the input buffer     */
    }

    /**  v42bis.CdrDec
     * Function - Decodes the data present in the input buffer and places the
     * uncompressed data in the output buffer.
     */ 

    public static void CdrDec(DCDR codec) {
        /* error return of sub-routines*/
        int status;                         
        short lastFoundCode[] = new short [1];                               

        switch (codec.ifunc) {
            case 0:  {
                /* initialize decode structure      */

                DDEC dec = new DDEC();
                if (dec == null) {
                    codec.ireturn = 2;
                    return;
                }

                for (int c_loop1 = 0; c_loop1 < 256; c_loop1++) {
                    dec.ddic1[c_loop1] = -1;                 /*  ASCII subtree empty */
                }
                
                dec.addic2 = new short[4*((1 << codec.ul_param_1) - 259)];
                
                if (dec.addic2 == null) {
                    dec = null;
                    codec.ireturn = 2;
                    return;
                }
                dec.awork1 = new byte[codec.ul_param_2+1];
                if (dec.awork1 == null) {
                    dec.addic2 = null;
                    dec = null;
                    codec.ireturn = 2;
                    return;
                }

                dec.isnextfree = 259;          /* next free dictionary entry   */
                dec.uscodews_d = 9;                     /* min codeword size            */
                dec.uscodews_e = 9;
                dec.iscwthreshold = 512;
                dec.ispostree = -1;
                dec.icont = 0;

                codec.pdec = dec;
                codec.ifunc = 1;
                codec.ireturn = 0;
                return;
            }

            case 1:   {
                /* process data     */
                DDEC dec = codec.pdec;

                codec.bo_sr_flush = 0;

                while (true) {

                    switch (dec.icont) {
                        case 1 :  {
                            status = DecCompressed(dec, codec);
                            if (status == 1) {
                                /* process not finished, because of */
                                /* input/output end   */
                                return;
                            }
                            if (status != 0) {
                                /* back in transparent mode */

                                status = DecTransparent(dec, codec, lastFoundCode);

                                if (status == 1) {
                                    return;
                                }
                                if (status == 0 ) {
                                    /* add previous decoded   */
                                    dec.ilenstr = 1;
                                    DecAddToTree(dec, codec, lastFoundCode[0]);
                                    continue;
                                }
                            }
                            break;
                        }

                        case 0:  {
                        /* start state         */
                            
                            status = DecTransparent(dec, codec, lastFoundCode);
                            if (status == 1) {
                                return;
                            } else if (status == 0) {
                                
                                dec.ilenstr = 1;
                                DecAddToTree(dec, codec, lastFoundCode[0]);
                                continue;
                            }
                            break;
                        }

                        default:
                            break;
                    }

                    if (dec.ilenssave >= codec.ul_param_2) {
                        if (dec.iswork1 != dec.isnextfree) {
                            dec.ispostree = dec.iswork1;
                            continue;
                        }
                        /* set searchstring back to default */
                        dec.iswork1 = -1;
                    }

                    short firstChild;
                    if (dec.ispostree < 259) {                        /* first child below root entry  */
                        firstChild = dec.ddic1[dec.ispostree];  
                    } else { 
                        firstChild = dec.addic2[dec.ispostree * 4 - 1034];
                    }

                    short child = firstChild;
                    int foundState = 0;

                    while (child >= 259) {
                        if (dec.savedInpByte != (byte) dec.addic2[child * 4 - 1033]) {
                            child = dec.addic2[child * 4 - 1036];
                            continue;
                        }          /* take next sibling otherwise;  */

                        if ( dec.iswork1 == dec.isnextfree)   {
                            codec.ireturn = 3;
                            return;
                        }

                        dec.ispostree = dec.iswork1;
                    
                        foundState = 1;
                        break;
                    }                            /* end of repeat for all children               */ 

                    if (foundState == 0) {
                        DecAddToTree(dec, codec, firstChild);
                    }                   /* string not yet in the tree                 */
                }                         /* end of while (true)                             */
            }                             /* end of decode case    */

            case 3 :  {
                /* free all memory  */
                codec.pdec.addic2 = null;
                codec.pdec.awork1 = null;
                codec.pdec = null;
                codec.ireturn = 1;
                return;
            }

            default:  {
                codec.ireturn = 2;
                return;
            }
        }                     /* end of switch        */

    }  /* end of CdrDec           */

}
