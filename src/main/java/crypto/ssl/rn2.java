/*
 * Implements an AES-128 counter-mode deterministic random bit generator kept in one static CRN
 * state, together with the entropy gathering and statistical checks that feed it and judge input.
 * Callers ask SecDrbgRandBytes for bytes. On first use it runs SecDrbgInit, which passes a
 * known-answer self test, hashes clock, memory, timing, provider, SecureRandom and device bytes
 * into a 32-byte SHA-256 seed, and instantiates the generator only if the summed confidence
 * reaches 50. Requests are split into 8192-byte pieces, the self test reruns every 128 pieces, and
 * the generator is reseeded from fresh entropy when it reports code 2. A separate set of public
 * routines rates user-supplied time-stamp series with compression, monobit, two-bit, runs and
 * autocorrelation tests against a chi-square table.
 */
package crypto.ssl;

import hob.ssl.aes;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Enumeration;
import java.util.Locale;

public class rn2
{

	// Maximum number of bytes produced by a single generate call
	private static final int isc_max_random_buffersize_v12 = 8192;
		
	/**
	 * The only generator state used by the public entry points. SecRandInitFlag becomes 1 only
	 * after a successful SecDrbgInit_impl, which the first generate call starts; until then the
	 * seed methods return -674.
	 */
	private static CRN SecRandStruc = new CRN();
	/**
	 * Set to 1 only at the end of a successful SecDrbgInit_impl and never cleared in the shown
	 * code; a self-test failure stops generation through bit 0 of SecRandStruc.Fl instead.
	 */
	private static int SecRandInitFlag = 0;
	/**
	 * Cached reflective handle to System.nanoTime; m_get_highspeed_counter retries the lookup
	 * while this is null and fewer than four fallbacks have been counted.
	 */
	private static Method dscs_mthd_nano_time = null;
	/**
	 * Counts calls that fell back to the millisecond clock; it gates both the lookup retries and
	 * the warning messages in m_get_highspeed_counter.
	 */
	private static short imcs_mthd_nanona_cnt = 0;
		
	/**
	 * Fixed key under which BlockCipherDf_AES128 encrypts its S string to obtain K and X; it is
	 * the same on every call, so the derivation depends only on its input.
	 */
	private static byte[] DfKeyData = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8,
			9, 10, 11, 12, 13, 14, 15 };
	
	/**
	 * Seed input for the known-answer test in CTR_DRBG_Test; it is 32 bytes long, the length
	 * BlockCipherDf_AES128 reads.
	 */
	private static byte[] CrngTestSeedData = new byte[] { 'a', 'b', 'c', 'd',
		'b', 'c', 'd', 'e', 'c', 'd', 'e', 'f', 'd', 'e', 'f', 'g', 'e', 'f',
		'g', 'h', 'f', 'g', 'h', 'i', 'g', 'h', 'i', 'j', 'h', 'i', 'j', 'k' 
	};
	
	/**
	 * Expected first 32 output bytes of a generator instantiated from CrngTestSeedData; any change
	 * to the update, derivation or generate steps changes that output and makes CTR_DRBG_Test
	 * return -9996.
	 */
	private static byte[] CrngCheckData = new byte[] { 26, 68, 37, 111, -40,
				-72, 79, -12, 37, 41, 85, 20, 117, 111, 65, 50, -66, -84, 86,
				-116, 89, -94, 111, -34, -40, -60, -2, -39, -81, 80, 96, -17 };

	/**
	 * Degrees of freedom of each row of the chi-square strings in m_get_chisquare_distr_val, in
	 * ascending order; entry di names line di of the chosen string, and a degree between two
	 * entries maps to the lower one.
	 */
	private static final short[] isrs_chi_sqr_dstrb_nue = new short[] { 1, 2,
		3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
		22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 63, 127, 255, 511, 1023 };

	/**
	 * Confidence values accepted by m_get_chisquare_distr_val, one string for each;
	 * m_get_chisquare_distr_alpha walks them in this order, and the last entry is the limit up to
	 * which m_test_user_entropy_data adds score.
	 */
	private static final short[] isrs_chi_sqr_alpha_vals = new short[] { 10,
		20, 40, 100, 200, 1000 };

	// Clear a block of memory - first overwrite with a pattern, then with zeroes
	private static void SecClearByteArray(byte[] buf, int len)
	{
		int i;
		// len must not exceed buf.length. The pattern pass runs before the zero pass, so each byte
		// is written twice and ends at 0, which CTR_DRBG_Test checks after clearing its buffer.
		for (i=0; i<len; i++) { buf[i] = 0x55; }
		for (i=0; i<len; i++) { buf[i] = 0; }
	}

	private static void ArraySet(byte[] array, int ofs, int cnt, int val)
	{
		int c_val;
				
		// Only the low 8 bits of val are stored, so a val of 0x100 also writes zeroes; a cnt of 0
		// or less writes nothing.
		c_val = val & 0xff;
		while (cnt > 0)
		{
			array[ofs++] = (byte)c_val;
			cnt--;
		}
	}

	// Return secs since 1.1.70
	public static int SecGetSystemTimeUTC()
	{
		// Integer division drops the milliseconds, and the cast keeps the low 32 bits of the
		// second count.
		return (int)(System.currentTimeMillis() / 1000L);
	}


	private static void IncVStateArray(byte[] Array)
	{
		int i;
		int carry;
		int sum;
		
		// Increment the 16 byte big-endian counter by one
		carry = 1;
		// Byte 15 is the least significant. Example: ...00 FF becomes ...01 00, and sixteen 0xFF
		// bytes wrap to all zeroes; the loop always visits all 16 bytes, adding a zero carry once
		// it is spent.
		i = 15;
		do
		{
			sum = (Array[i] & 0xff) + carry;
			// carry is 1 only when the byte went from 0xFF to 0x100.
			carry = (sum >> 8) & 0xff;
			Array[i] = (byte)sum;
			i--;
		} while (i >= 0);
		
		return;
	}


	private static void CTR_DRBG_Update128( CRN kb_pp, byte[] pWorkBuffer )
	{
		int i;
		byte[] bufVi;
		int[] wrk_exkeys;			// [240]
		
		// Derives the next key and counter from the current ones: the new Ky is E(Ky, St+1) and
		// the new St is E(old Ky, St+2), each XORed with 16 bytes of pWorkBuffer when one is
		// given. Callers pass the 32-byte derivation output, or null after each generate and after
		// seeding so that the state moves on without new input.
		bufVi = new byte[16];
		wrk_exkeys = new int[240];
		/*
		 * Get the expanded key for use in this conversion
		 */
		aes.expandKey(kb_pp.Ky, 0, 4, wrk_exkeys);
		
		/*
		 * 1st block: encrypted counter becomes the new key
		 */
		IncVStateArray(kb_pp.St);
		// The key schedule was expanded before Ky is overwritten here, so the second block below
		// is still encrypted under the old key. With a block count of 1 and a zero IV in bufVi,
		// CBC reduces to a single block encryption.
		aes.cbcCrypt(kb_pp.St, 0,
		        kb_pp.Ky, 0,
		        wrk_exkeys, 1,
		        bufVi, 0,
		        10, 0);  
			
		/*
		 * 2nd block: encrypted counter becomes the new state
		 */
		IncVStateArray(kb_pp.St);
		// cbcCrypt leaves its chaining value in the IV buffer (BlockCipherDf_AES128 reads K from
		// sBufK that way), so bufVi is zeroed again; otherwise the second block would be chained
		// to the first output.
		ArraySet(bufVi, 0, 16, 0);
		aes.cbcCrypt(kb_pp.St, 0,
		        kb_pp.St, 0,
		        wrk_exkeys, 1,
		        bufVi, 0,
		        10, 0);

		// With null, only the two encryptions take effect. Bytes 0-15 of a given buffer go into
		// the key and bytes 16-31 into the counter, so a non-null buffer must hold at least 32
		// bytes.
		if (pWorkBuffer != null)
		{
			for(i=0; i<16; i++)
			{
				// New key
				kb_pp.Ky[i] ^= pWorkBuffer[i];
				// New state
				kb_pp.St[i] ^= pWorkBuffer[i+16]; 
			}
		}
	}


	/*******************************************************************************
	* BlockCipherDf_AES128()
	*
	* Description: AES-128 derivation function, 32 bytes in, 32 bytes out.
	********************************************************************************/
	private static void BlockCipherDf_AES128( byte[] InStr256, byte[] OutStr256 )
	{
		// InStr256 must hold at least 32 bytes, and OutStr256 receives exactly 32. The derivation
		// is a CBC-MAC of a 64-byte S under DfKeyData, taken once with counter 0 and once with
		// counter 1, followed by two chained encryptions under the resulting key.
		byte[] sBufK = new byte[16]; 
		byte[] sBufX = new byte[16];
		byte[] sBufZ = new byte[16];
		byte[] sS = new byte[64];
		byte[] sOut = new byte[64];
		
		int[] wrk_exkeys;			// [240]
		
		wrk_exkeys = new int[240];
	
		// forming S: counter(4) | IV padding(12) | input length(4) | output length(4) | input | 0x80
		sS[19] = 32;
		sS[18] = 0;
		sS[17] = 0;
		sS[16] = 0;
		
		// Both length fields hold 32 in big-endian order; bytes 4-15 and 57-63 stay zero from
		// allocation, so S fills exactly four AES blocks.
		sS[23] = 32;
		sS[22] = 0;
		sS[21] = 0;
		sS[20] = 0;
	
		// Copies exactly 32 input bytes; a shorter InStr256 makes System.arraycopy throw an
		// IndexOutOfBoundsException.
		System.arraycopy(InStr256,0,sS,24,32);
	  
		sS[56] = (byte)0x80;
		
		// 1st chunk with counter 0 gives K
		aes.expandKey(DfKeyData, 0, 4, wrk_exkeys);
		// All four blocks of sS are chained from the zero IV in sBufK. sOut only receives the
		// ciphertext and is never read, while the final chaining value left in sBufK becomes K.
		aes.cbcCrypt(sS, 0,
		        sOut, 0,
		        wrk_exkeys, 4,
		        sBufK, 0,
		        10, 0);    

		// 2nd chunk with counter 1 gives X
		sS[3] = 1;
		sS[2] = 0;
		sS[1] = 0;
		sS[0] = 0;
		// Same four-block MAC with counter byte 3 set to 1; sBufX starts as a fresh zero IV and
		// ends up holding X.
		aes.cbcCrypt(sS, 0,
		        sOut, 0,
		        wrk_exkeys, 4,
		        sBufX, 0,
		        10, 0);    

		// Restart new round with the picked K
		aes.expandKey(sBufK, 0, 4, wrk_exkeys);
		   
		// Output 1st block
		aes.cbcCrypt(sBufX, 0,
		        sBufX, 0,
		        wrk_exkeys, 1,
		        sBufZ, 0,
		        10, 0);    
		// X was encrypted in place under K, so sBufX now holds the first output block and is also
		// the input of the next encryption.
		System.arraycopy(sBufX, 0,
		                 OutStr256, 0,
		                 16);
		
		// sBufZ is zeroed so that the second encryption again runs with a zero IV instead of being
		// chained to the first output.
		ArraySet(sBufZ, 0, 16, 0);    
		   
		// Output 2nd block
		aes.cbcCrypt(sBufX, 0,
		        sBufX, 0,
		        wrk_exkeys, 1,
		        sBufZ, 0,
		        10, 0);    
		// The second output block is E(K, E(K, X)); together the two blocks fill OutStr256.
		System.arraycopy(sBufX, 0,
		                 OutStr256, 16,
		                 16);
	
		return;
	}


	private static void CTR_DRBG_Instantiate128( CRN kb_pp, byte[] seedData )
	{
		// Key and counter are reset first, so the result depends only on seedData, which must hold
		// at least 32 bytes because BlockCipherDf_AES128 copies that many.
		byte[] dfBuffer = new byte[32];
		
		ArraySet(kb_pp.St, 0, 16, 0);
		ArraySet(kb_pp.Ky, 0, 16, 0);
		// Rs is tested for zero in CTR_DRBG_Generate128, and Ck is the piece counter
		// DRBGGetRandBytes uses to schedule self tests; both start at 1.
		kb_pp.Rs = 1;
		kb_pp.Ck = 1;
		
		BlockCipherDf_AES128( seedData, dfBuffer );
		// The derivation output is mixed in by one update and then wiped, and a second update with
		// null moves key and counter on once more before Fl is set to exactly 1.
		CTR_DRBG_Update128( kb_pp, dfBuffer );
		
		SecClearByteArray( dfBuffer, 32 );
		CTR_DRBG_Update128( kb_pp, null );
		
		// generator running
		kb_pp.Fl = 1;
		
		return;
	}


	private static void CTR_DRBG_Reseed128( CRN kb_pp, byte[] seedData )
	{
		// Same derivation and double update as instantiation, but the current key and counter are
		// kept, so the new seed is added to the existing state; bit 0 of Fl is set with OR,
		// leaving the other bits as they were.
		byte[] dfBuffer = new byte[32];
		
		BlockCipherDf_AES128( seedData, dfBuffer );
		CTR_DRBG_Update128( kb_pp, dfBuffer );
		
		SecClearByteArray( dfBuffer, 32 );
		CTR_DRBG_Update128( kb_pp, null );
		
		kb_pp.Rs = 1;
		kb_pp.Fl |= 1;
	}


	private static int CTR_DRBG_Generate128(
			CRN kb_pp,
			byte[] Ret_bytes,
			int ofs,  	// output byte array offset index
			int nbytes,   // length to generate
			int predresis // predict resistance
	)
	{
		// Writes nbytes bytes starting at ofs by encrypting successive counter values; the caller
		// must leave room for nbytes bytes after ofs. Since ofs advances 16 per block, only the
		// final block may be partial. Example: nbytes 20 uses two counter values and copies 16 and
		// then 4 bytes.
		byte[] bufVi;
		byte[] bufKs;
		int remaining;
		int chunk;

		int[] wrk_exkeys; 							// [240]

		bufVi = new byte[16];
		bufKs = new byte[16];
		// Return codes: -1 for a null argument, -2 for a size outside 0..8192, 1 when bit 0 of Fl
		// is clear, and 2 when predresis is 0 and Rs is 0. In the shown code Rs is set to 1 on
		// seeding and only counts up, so 2 appears only after it wraps around to 0.
		wrk_exkeys = new int[240];

		/*
		 * Parameter checking! - No more than 8192 bytes per request
		 */
		if (kb_pp == null || Ret_bytes == null)  { return (-1); }
		else if (nbytes < 0 || nbytes > isc_max_random_buffersize_v12)  { return (-2); }
		else if ((kb_pp.Fl & 1) == 0)  { return (1); }
		else if (predresis == 0 && kb_pp.Rs == 0)  { return (2); } 

		/*
		 * Get the expanded key for use in this conversion
		 */
		aes.expandKey(kb_pp.Ky, 0, 4, wrk_exkeys);

		/*
		 * Output loop: encrypt the incremented counter, 16 bytes at a time
		 */
		remaining = nbytes;

		// An nbytes of 0 skips the loop but still runs the update below and counts the call in Rs.
		while (remaining != 0)
		{
			chunk = remaining;
			if (chunk > 16) { chunk = 16; }
			
			IncVStateArray(kb_pp.St);
			ArraySet(bufVi, 0, 16, 0);
			// bufVi is zeroed before each block for the same reason as in CTR_DRBG_Update128, so
			// each block is E(Ky, St) with no chaining.
			aes.cbcCrypt(kb_pp.St, 0,
			        bufKs, 0,
			        wrk_exkeys, 1,
			        bufVi, 0, 
			        10, 0);
			
			System.arraycopy(bufKs, 0, Ret_bytes, ofs, chunk);
			
			remaining = remaining - chunk;
			ofs += 16; // Ready for next block
		}
		
		// The trailing update moves key and counter past the values used for this output, so the
		// next call starts from a new key.
		CTR_DRBG_Update128( kb_pp, null );

		if (predresis == 0)
		{
			// Only requests without prediction resistance count towards Rs; every caller in this
			// class passes 0.
			kb_pp.Rs++;
		}

		return (0);
	}

	// Known-answer self test of the generator
	private static int CTR_DRBG_Test()
	{
		byte[] cg_buffer;
		int retcode;
		CRN tkb;
	
		cg_buffer = new byte[32];
		tkb = new CRN();
		
		// aes.loadTables runs before the first encryption; SecDrbgInit_impl calls this test before
		// any other AES work.
		aes.loadTables();
	
		// A fresh CRN is used, so the test never touches SecRandStruc; it instantiates from
		// CrngTestSeedData and asks for 32 bytes without prediction resistance.
		CTR_DRBG_Instantiate128(tkb, CrngTestSeedData);
		retcode = CTR_DRBG_Generate128(tkb, cg_buffer, 0, 32, 0);
		if (retcode != 0)
		{
			return (-9995);
		}
		
		for (int i = 0; i < 32; i++)
		{
			if (cg_buffer[i] != CrngCheckData[i])
			{
				return (-9996);
			}
		}
	
		// The clear-and-verify step also checks that SecClearByteArray leaves zeroes; any nonzero
		// byte yields -9997.
		SecClearByteArray(cg_buffer, 32);
		
		for (int i = 0; i < 32; i++)
		{
			if (cg_buffer[i] != 0)
			{
				return (-9997);
			}
		}
	
		return (0);
	}
	
		
	private static void m_drbg_change_crng_flags(CRN kb_pp, int set_flags, int clr_flags)
	{
		// Sets are applied before clears, so a bit named in both arguments ends up cleared.
		// Callers pass (0, 1) to stop generation after a failed self test and (1, 0) to allow it
		// again.
		if (set_flags != 0)
		{
			kb_pp.Fl |= set_flags;
		}
		
		if (clr_flags != 0)
		{
			kb_pp.Fl &= ~clr_flags;
		}

		return;
	}
		
	
	private static int DRBGGetRandBytes(
			CRN kb_pp, 
			byte[] OutBuf, int ofs, int bytecnt, 
			int pred_resist
	)
	{
		int retcode;
		int full_reqs;
		int rest;
	
		// Example: 20000 bytes gives full_reqs = 2 full 8192-byte requests and a 3616-byte
		// remainder. On an error the earlier pieces are already written to OutBuf.
		full_reqs = bytecnt / isc_max_random_buffersize_v12;
		rest = bytecnt - (full_reqs * isc_max_random_buffersize_v12);
	
		/* Full sized requests first */
		while (0 != full_reqs)
		{
			// Each piece must return 0; a 2 from here propagates so that SecDrbgRandBytes_impl can
			// reseed and repeat the whole request.
			retcode = CTR_DRBG_Generate128(kb_pp,
			                               OutBuf, ofs,
			                               isc_max_random_buffersize_v12, 
			                               pred_resist);
			if (retcode != 0)
			{
				return (retcode);
			}
			
			full_reqs -= 1;
			ofs += isc_max_random_buffersize_v12; // Ready for next block
			
			// Ck counts pieces across calls. Starting from 1, it exceeds 128 after 128 pieces, so
			// the known-answer test reruns then and Ck restarts at 1.
			kb_pp.Ck += 1;
		
			if (kb_pp.Ck > 128)
			{
				kb_pp.Ck = 1;
				retcode = CTR_DRBG_Test();
				if (retcode != 0)
				{
					// A failed test clears bit 0 of Fl, after which every generate returns 1 until
					// CTR_DRBG_RenewSeed256 sets the bit again.
					m_drbg_change_crng_flags(kb_pp, 0, 1);
					return (retcode);
				}
			}
		}
	
		// A bytecnt of 0 runs neither loop and returns 0 without touching the state. A negative
		// bytecnt gives full_reqs 0 and a negative rest, which CTR_DRBG_Generate128 rejects with
		// -2.
		if (rest != 0)
		{
			retcode = CTR_DRBG_Generate128(kb_pp,
			                               OutBuf, ofs,
			                               rest, 
			                               pred_resist);
			if (retcode != 0)
			{
				return (retcode);
			}
			
			kb_pp.Ck += 1;
	
			if (kb_pp.Ck > 128)
			{
				kb_pp.Ck = 1;
				retcode = CTR_DRBG_Test();
				if (retcode != 0)
				{
					m_drbg_change_crng_flags(kb_pp, 0, 1);
					return (retcode);
				}
			}
		}
		
		return (0);
	}

	
	// get OS and Version via "java.vendor" and "os.name" properties
	private static int GetOsTypeVersion()
	{
		String str_os;
		String str_ver;
		String str_prp;
		// Builds an id with the vendor in bits 24-31, the OS family in bits 16-23 and a version in
		// bits 8-15. SysGetEntropy uses only the family as a shift: 1 << family gives 2 for
		// Windows (device read skipped), 4 for Linux and 1 for an unrecognised name (both read
		// /dev/random), and 128 for AIX (/dev/urandom).
		int jos_id = 0;

		// first check  the "java.vendor"  property
		str_prp = System.getProperty("java.vendor");
		if (str_prp != null)
		{
			if (str_prp.indexOf("Microsoft", 0) >= 0)     // This is Microsoft JVM     
			{
				jos_id = 0x01000000;
			}
			else if (str_prp.indexOf("Netscape", 0) >= 0)   // This is Netscape JVM     
			{
				jos_id = 0x02000000;
			}
		}

		// next check the "os.name"  property
		str_os = System.getProperty("os.name");
		if (str_os != null)
		{
			// uppercase the name for case insensitive comparison
			String str_os_uc = str_os.toUpperCase(Locale.ENGLISH);
			if (str_os_uc.indexOf("WINDOWS") >= 0)     // This is some form of windows    
			{
				jos_id |= 0x00010000;
				// The tests run in order and the first substring match wins, so a name containing
				// both 95 and NT takes the 95 branch.
				if (str_os_uc.indexOf("95") >= 0)
				{
					jos_id |= 0x00000100;
				}
				else if (str_os_uc.indexOf("98") >= 0)
				{
					jos_id |= 0x00000200;
				}
				else if (str_os_uc.indexOf("2000") >= 0)
				{
					jos_id |= 0x00000500;
				}
				// Windows NT 5.1 is XP 
				// Windows NT 5.0 is 2k 
				else if (str_os_uc.indexOf("NT") >= 0)
				{
					// For NT, os.version decides: 5.1, 5.0 and 6.0 have their own codes, and any
					// other or missing version gives 0x300.
					str_ver = System.getProperty("os.version");
					if (str_ver != null)
					{
						if (str_ver.indexOf("5.1") >= 0)
						{
							jos_id |= 0x00000600;
						}
						else if (str_ver.indexOf("5.0") >= 0)
						{
							jos_id |= 0x00000500;
						}
						else if (str_ver.indexOf("6.0") >= 0)
						{
							jos_id |= 0x00000A00;
						}
						else
						{
							jos_id |= 0x00000300;
						}
					}
					else
					{
						jos_id |= 0x00000300;
					}
				}
				else if (str_os_uc.indexOf("2003") >= 0)
				{
					jos_id |= 0x00000900;
				}
				else if (str_os_uc.indexOf("XP") >= 0)
				{
					jos_id |= 0x00000600;
				}
				else if (str_os_uc.indexOf("VISTA") >= 0)
				{
					jos_id |= 0x00000A00;
				}
			}
			else if (str_os_uc.indexOf("LINUX") >= 0)                // This is some form of linux  
			{
				jos_id |= 0x00020000;
			}
			else if (str_os_uc.indexOf("OS/2") >= 0)                  // This is some form of OS/2  
			{
				jos_id |= 0x00030000;
			}
			else if (str_os_uc.indexOf("MAC OS") >= 0)               // This is some form of MacOS 
			{
				jos_id |= 0x00040000;
				// "9" is checked before "X", so a name containing the digit 9 gets version 0x100
				// even if it also contains X.
				if (str_os_uc.indexOf("9") >= 0)                 // Mac OS 9  
				{
					jos_id |= 0x00000100;
				}
				else if (str_os_uc.indexOf("X") >= 0)                       
				{
					jos_id |= 0x00000200;
				}
			}
			else if ((str_os_uc.indexOf("SUNOS") >= 0)               // This is some form of sunos     
			        || (str_os_uc.indexOf("SUN") >= 0))
			{
				jos_id |= 0x00050000;
			}
			else if (str_os_uc.indexOf("SOLARIS") >= 0)              // This is some form of Sun Solaris 
			{
				jos_id |= 0x00060000;
			}
			else if (str_os_uc.indexOf("AIX") >= 0)               
			{
				jos_id |= 0x00070000;
			}
			else if (str_os_uc.indexOf("HP-UX") >= 0)               
			{
				jos_id |= 0x00080000;
			}
			else if (str_os_uc.indexOf("FREEBSD") >= 0)               
			{
				jos_id |= 0x000A0000;
			}
		}
		
		return jos_id;
	}

	
	private static int m_calc_pi_wallis( long[] holder )
	{
		long i;
		int mode;
		int scnt;
		double pi1, factor;
		long curtime, sstime, elapsed;
		long[] cputime;				// [4]
		
		// Runs timed loops of the Wallis product and records, for each pass, how many factors fit
		// into about 137 ms; these counts feed SysGetEntropy as timing data. The return value is
		// the mean partial product times 2000000, which approaches 3141592 as the product
		// converges; the caller only tests it for being positive.
		cputime = new long[4];

		// just make a reasonably quick pi calculation

		if (holder == null || holder.length < 4) return (-1);

		curtime = System.currentTimeMillis();
		if (curtime == 0L) return (-2);

		// Slots 2 and 3 are cleared here because only passes beyond the second fill them; mode
		// starts at 2.
		cputime[2] = 0L;
		cputime[3] = 0L;

		pi1 = 0.0;
		mode = 2;

		// Wallis product
		//
		//        2 * 2*2*4*4*6*6*8*8...
		//  PI =  ----------------------
		//        1 * 3*3*5*5*7*7*9*9...
		//
		for (scnt=0; scnt<mode; scnt++)
		{

			try { Thread.sleep(3L); } catch (Throwable t) { }
			sstime = System.currentTimeMillis();
			// The clock value is a placeholder that the break below replaces with the factor count
			// i.
			cputime[scnt] = curtime;
			factor = 1.0;

			// compute until more than 137 ms have passed, remember the factor count
			for (i=0L; i<0x1000000000000L; i++)
			{
				// For i = 0, 1, 2, 3 the factor is 2/1, 2/3, 4/3, 4/5: each even numerator and
				// each odd denominator appears twice, matching the product in the comment above.
				factor *= (double)((i + 2L) & ~1L) / (i + 1L + (i & 1L));
				curtime = System.currentTimeMillis();
				elapsed = curtime - sstime;
				// On the break, cputime[scnt] receives the number of factors computed within the
				// window.
				if (elapsed > 0L && elapsed > 137L)
				{
					cputime[scnt] = i;
					break;
				}
			}
			
			// slow machines get more rounds
			if ((scnt==0 || scnt==1) && mode < 4)
			{
				// Example: a first pass of 1,000,000 factors adds 2 to mode, giving four passes,
				// while one of 1,500,000 adds 1. A second pass under 2,200,000 can add one more
				// while mode is below 4, so at most four passes run.
				if (i < 2200000L) mode += 1;
				if (scnt==0 && i < 1100000L) mode += 1;
			}	
				
			// pi1 sums the final partial product of each pass and is divided by mode at the end.
			pi1 += factor;
		}

		/* --- get rid of duplicates --- */
		
		if (cputime[3] > 0L)
		{
			// Equal counts are zeroed in the lower slot, keeping the copy with the highest index;
			// zeroed slots are skipped by SysGetEntropy and earn no confidence.
			if (cputime[0] == cputime[3]) cputime[0] = 0L;
			if (cputime[1] == cputime[3]) cputime[1] = 0L;
			if (cputime[2] == cputime[3]) cputime[2] = 0L;
		}
		if (cputime[2] > 0L)
		{
			if (cputime[0] == cputime[2]) cputime[0] = 0L;
			if (cputime[1] == cputime[2]) cputime[1] = 0L;
		}
		if (cputime[1] > 0L)
		{
			if (cputime[0] == cputime[1]) cputime[0] = 0L;
		}

		holder[0] = cputime[0];
		holder[1] = cputime[1];
		holder[2] = cputime[2];
		holder[3] = cputime[3]; 

		for (int k=0; k<4; k++)
		{
			cputime[k] = 0L;
		}

		// Example: partial products of 1.5708 in every pass give 1.5708 × 2000000 = 3141600.
		return (int) (pi1 / mode * 2000000.0);
	}

	
	// SHA-256 to hash /dev/random, called by SysGetEntropy
	// shaState is an array of ints holding an unpacked SHA_CTX
	private static int m_hashdevrandom( int whichdev, int[] shaState, boolean new_ver )
	{
		FileInputStream fis;
		byte[] DevBuffer;
		int DvCnt;
		String dstr;
		int cnt;
		int dev_err;
		int urandom_err;

		// Reads at most 1 + 11 + 12 = 24 bytes into the 32-byte buffer: one byte from the selected
		// device, then 11 and 12 bytes from /dev/urandom. Only reads that return the full
		// requested count advance DvCnt, so a short read is overwritten by the next one and never
		// hashed.
		fis = null;
		DevBuffer = new byte[32];
		DvCnt = 0;
		cnt = 0;
		dev_err = 0;
		urandom_err = 0;

		// With new_ver, a whichdev of 128 (the AIX value from SysGetEntropy) selects /dev/urandom
		// and any other value /dev/random; without new_ver, /dev/urandom is always used.
		if (new_ver)
		{
			if ( whichdev != 128 )  { dstr = "/dev/random"; }
			else  { dstr = "/dev/urandom"; }
		}
		else  { dstr = "/dev/urandom"; }

		// Get one byte from the selected device
		try
		{
			fis = new FileInputStream(dstr);
		}
		catch(FileNotFoundException t)
		{
			dev_err = -1;
		}
		if (dev_err >= 0)
		{
			try
			{
				cnt = fis.read(DevBuffer, 0, 1);
			}
			catch(IOException t)
			{
				dev_err = -2;
			}
			// The stream is closed whether or not the read failed; close errors are ignored.
			try
			{
				fis.close();
			}
			catch(IOException t)  { }  // Intentionally blank
  	    
			if (dev_err >= 0 && cnt == 1)  { DvCnt += cnt; }
		}

		// Get /dev/urandom too
		try
		{
			fis = new FileInputStream("/dev/urandom");
		}
		catch(FileNotFoundException t)
		{
			urandom_err = -4;
		}
		// The loop stops once a read fails; i selects the request sizes 11 and 12.
		for (int i=0; i<2 && urandom_err >= 0; i++)
		{
			try
			{
				cnt = fis.read(DevBuffer, DvCnt, 11+i);
			}
			catch(IOException t)
			{
				urandom_err = -8;
			}
			if (urandom_err >= 0 && cnt == 11+i)  { DvCnt += cnt; }
		}
    
		if (fis != null)
		{
			try
			{
				fis.close();
			}
			catch(IOException t)  { }  // Intentionally blank
		}

		// When nothing was hashed, the return value is the sum of the error codes, for example -1
		// + -4 = -5 when neither device opens, or 0 when both opened but no read was complete.
		if (DvCnt <= 0)
		{
			return (dev_err + urandom_err);
		}

		// Only DvCnt bytes are hashed, and that count is returned; SysGetEntropy then raises
		// confidence by (3 × count) >>> 4, so 24 bytes add 4.
		Sha2.SHA256_Update( shaState, DevBuffer, 0, DvCnt );
		return (DvCnt);
	}
	

	// Collects entropy from several sources, hashes it into entryBuffer and
	// returns a confidence value; retScnt[0] receives the number of hashed bytes
	private static int SysGetEntropy(
			byte[] entryBuffer,  /* Output buffer */
			int[] retScnt        /* Number of bytes hashed */
    )
	{
		int bi;
		int scnt;
		int osid;
		int dvid;
		int confidence;
		int cnvtmp;
		long mem;
		long cputime;
		long rval1;
		Runtime rtObj;
		byte[] wentropy;
		int[] shaState;
		int[] srCount;
		long[] holder;

		// Every source goes into one SHA-256 state, whose 32-byte digest becomes entryBuffer, and
		// the confidence sum decides whether callers use the seed. The fixed steps add 2+1+3+2+2+2
		// = 12, the timing counts at most 19 and the device read at most 4. The 50 required by
		// callers can therefore only be reached when a SecureRandom source works, which adds 48
		// plus 5 per source.
		wentropy = new byte[32];
		shaState = new int[27];

		/* setup to hash it all */
		Sha2.SHA256_Init(shaState);

		confidence = 0;
		// Each m_hash_highspeed_counter call hashes eight bytes of the current nanosecond or
		// fallback counter; repeating it between slow steps records how long those steps took.
		scnt = m_hash_highspeed_counter( shaState );
		confidence = confidence + 2;

		/* Get clock */
		cputime = System.currentTimeMillis();
		bi = 0;
		// Values are stored least significant byte first; the memory figures and timing counts
		// below use the same eight-byte layout.
		wentropy[bi    ]=(byte)(cputime&255);
		wentropy[bi + 1]=(byte)((cputime>>8)&255);
		wentropy[bi + 2]=(byte)((cputime>>16)&255);
		wentropy[bi + 3]=(byte)((cputime>>24)&255);
		bi = bi + 4;
		wentropy[bi    ]=(byte)((cputime>>32)&255);
		wentropy[bi + 1]=(byte)((cputime>>40)&255);
		wentropy[bi + 2]=(byte)((cputime>>48)&255);
		wentropy[bi + 3]=(byte)((cputime>>56)&255);
		bi = bi + 4;

		Sha2.SHA256_Update(shaState, wentropy, 0, bi);

		scnt = scnt+bi;
		confidence = confidence + 1;

		/* Throw in a thread switch - scheduler entropy */
		try { Thread.sleep(5L); } catch (Exception mexc) { }

		bi = 0;

		// Get some values the jvm sends us
		rtObj = Runtime.getRuntime();

		mem = rtObj.totalMemory();
		wentropy[ bi    ] = (byte)( mem        & 255 );
		wentropy[ bi + 1] = (byte)((mem >>  8) & 255 );
		wentropy[ bi + 2] = (byte)((mem >> 16) & 255 );
		wentropy[ bi + 3] = (byte)((mem >> 24) & 255 );
		bi = bi + 4;
		wentropy[ bi + 0] = (byte)((mem >> 32) & 255 );
		wentropy[ bi + 1] = (byte)((mem >> 40) & 255 );
		wentropy[ bi + 2] = (byte)((mem >> 48) & 255 );
		wentropy[ bi + 3] = (byte)((mem >> 56) & 255 );
		bi = bi + 4;

		mem = rtObj.freeMemory();
		wentropy[ bi    ] = (byte)( mem        & 255 );
		wentropy[ bi + 1] = (byte)((mem >>  8) & 255 );
		wentropy[ bi + 2] = (byte)((mem >> 16) & 255 );
		wentropy[ bi + 3] = (byte)((mem >> 24) & 255 );
		bi = bi + 4;
		wentropy[ bi + 0] = (byte)((mem >> 32) & 255 );
		wentropy[ bi + 1] = (byte)((mem >> 40) & 255 );
		wentropy[ bi + 2] = (byte)((mem >> 48) & 255 );
		wentropy[ bi + 3] = (byte)((mem >> 56) & 255 );
		bi = bi + 4;

		// The hash code of the Runtime object adds four more bytes, making 20 in this block.
		cnvtmp = rtObj.hashCode();
		wentropy[ bi    ] = (byte)( cnvtmp        & 255 );
		wentropy[ bi + 1] = (byte)((cnvtmp >>  8) & 255 );
		wentropy[ bi + 2] = (byte)((cnvtmp >> 16) & 255 );
		wentropy[ bi + 3] = (byte)((cnvtmp >> 24) & 255 );
		bi = bi + 4;

		Sha2.SHA256_Update(shaState, wentropy, 0, bi);

		scnt = scnt+bi;
		confidence = confidence+3;

		/* Note: clock is changed by other operations */
		scnt = scnt + m_hash_highspeed_counter( shaState );
		confidence = confidence + 2;

		// SecureRandom of all providers
		srCount = new int[1];
		// srCount carries the running confidence into the provider method so that it can add 5 per
		// source; the value is read back whether or not the call failed.
		srCount[0] = confidence;
		cnvtmp = m_get_entropy_from_securerandom( shaState, srCount );
		confidence = srCount[0];
		// A negative return means no SecureRandom produced bytes; confidence then gains neither
		// the 48 nor any per-source bonus.
		if (cnvtmp < 0)  
		{
			System.out.println("SECDRBG - SR erroneous return from method A = " + cnvtmp + ".");
		}
		else
		{
			scnt = scnt + cnvtmp;
			confidence = confidence + 48;
		}
		
		// Go after device random
		osid = GetOsTypeVersion();
		// dvid is passed on as whichdev, where only the value 128 changes the device read.
		dvid = 1 << ((osid & 0x00FF0000) >> 16);
		if (dvid != 2)
		{
			cnvtmp = m_hashdevrandom( dvid, shaState, true);
	
			if (cnvtmp > 0)
			{
				/* dev/rand ret boosts confidence */
				confidence = confidence + ((cnvtmp + cnvtmp + cnvtmp) >>> 4);
				scnt = scnt + cnvtmp;
			}
		}
	
		/* Note: clock is changed by other operations */
		scnt = scnt + m_hash_highspeed_counter( shaState );
		/* assume counter changes a bit */
		confidence = confidence + 2; 
		
		holder = new long[ 4 ];
		// The counts are used only when the pi value is positive. Each nonzero count adds its
		// eight bytes and a confidence step; counts above 2,200,000 (first two slots) or 1,100,000
		// (third slot) score higher.
		if (m_calc_pi_wallis( holder ) > 0)
		{
			bi = 0;

			rval1 = holder[ 0 ];
			if (rval1 > 0L)
			{
				wentropy[ bi    ]=(byte)( rval1        & 255 );
				wentropy[ bi + 1]=(byte)((rval1 >>  8) & 255 );
				wentropy[ bi + 2]=(byte)((rval1 >> 16) & 255 );
				wentropy[ bi + 3]=(byte)((rval1 >> 24) & 255 );
				bi = bi + 4;
				wentropy[ bi + 0]=(byte)((rval1 >> 32) & 255 );
				wentropy[ bi + 1]=(byte)((rval1 >> 40) & 255 );
				wentropy[ bi + 2]=(byte)((rval1 >> 48) & 255 );
				wentropy[ bi + 3]=(byte)((rval1 >> 56) & 255 );
				bi = bi + 4;

				if (rval1 > 2200000L) confidence = confidence + 7;
				else confidence = confidence + 5;
			}

			rval1 = holder[ 1 ];
			if (rval1 > 0L)
			{
				wentropy[ bi    ]=(byte)( rval1        & 255 );
				wentropy[ bi + 1]=(byte)((rval1 >>  8) & 255 );
				wentropy[ bi + 2]=(byte)((rval1 >> 16) & 255 );
				wentropy[ bi + 3]=(byte)((rval1 >> 24) & 255 );
				bi = bi + 4;
				wentropy[ bi + 0]=(byte)((rval1 >> 32) & 255 );
				wentropy[ bi + 1]=(byte)((rval1 >> 40) & 255 );
				wentropy[ bi + 2]=(byte)((rval1 >> 48) & 255 );
				wentropy[ bi + 3]=(byte)((rval1 >> 56) & 255 );
				bi = bi + 4;

				if (rval1 > 2200000L) confidence = confidence + 6;
				else confidence = confidence + 2;
			}

			rval1 = holder[ 2 ];
			if (rval1 > 0L)
			{
				wentropy[ bi    ]=(byte)( rval1        & 255 );
				wentropy[ bi + 1]=(byte)((rval1 >>  8) & 255 );
				wentropy[ bi + 2]=(byte)((rval1 >> 16) & 255 );
				wentropy[ bi + 3]=(byte)((rval1 >> 24) & 255 );
				bi = bi + 4;
				wentropy[ bi + 0]=(byte)((rval1 >> 32) & 255 );
				wentropy[ bi + 1]=(byte)((rval1 >> 40) & 255 );
				wentropy[ bi + 2]=(byte)((rval1 >> 48) & 255 );
				wentropy[ bi + 3]=(byte)((rval1 >> 56) & 255 );
				bi = bi + 4;

				if (rval1 > 1100000L) confidence = confidence + 4;
				else confidence = confidence + 2;
			}

			rval1 = holder[ 3 ];
			if (rval1 > 0L)
			{
				wentropy[ bi    ]=(byte)( rval1        & 255 );
				wentropy[ bi + 1]=(byte)((rval1 >>  8) & 255 );
				wentropy[ bi + 2]=(byte)((rval1 >> 16) & 255 );
				wentropy[ bi + 3]=(byte)((rval1 >> 24) & 255 );
				bi = bi + 4;
				wentropy[ bi + 0]=(byte)((rval1 >> 32) & 255 );
				wentropy[ bi + 1]=(byte)((rval1 >> 40) & 255 );
				wentropy[ bi + 2]=(byte)((rval1 >> 48) & 255 );
				wentropy[ bi + 3]=(byte)((rval1 >> 56) & 255 );
				bi = bi + 4;

				confidence = confidence + 2;
			}

			// Hashes only the bi bytes that were filled, from 0 to 32 depending on how many counts
			// were nonzero.
			Sha2.SHA256_Update(shaState, wentropy, 0, bi);
			scnt = scnt+bi;
		}

		scnt = scnt + m_hash_highspeed_counter( shaState );
		/* assume counter changes a bit */
		confidence = confidence + 2; 

		// retScnt[0] is the total number of bytes fed to the hash; the SecureRandom and device
		// bytes are counted only when those calls succeeded.
		Sha2.SHA256_Final(shaState, entryBuffer, 0);
		
		retScnt[  0 ] = scnt;
		return (confidence);
	}


	private static int SecDrbgInit_impl()
	{
		int q;
		int confidence;
		int[] scount;
		byte[] entrBuffer;

		// Returns 100 if already initialised, -670 on a failed known-answer test, -671 or -672
		// when the entropy confidence is not positive or below 50, and otherwise the confidence
		// itself, so a fresh success is at least 50.
		scount = new int[1];
		entrBuffer = new byte[32];

		if (SecRandInitFlag != 0)  { return (100); }

		q = CTR_DRBG_Test();   // power-up self test

		if ( q != 0 )
		{
			return (-670);
		}
		
		confidence = SysGetEntropy(entrBuffer, scount);
		
		System.out.println("SECDRBG - Confirmation coefficient in method A = " + confidence + ".");
		if ( confidence <= 0 )
		{
			return (-671);
		}
		
		if ( confidence < 50 )
		{
			return (-672);
		}
		
		// The seed is wiped right after instantiation and the flag is set last, so a failed
		// attempt leaves SecRandInitFlag at 0 and the next request tries again.
		CTR_DRBG_Instantiate128(SecRandStruc, entrBuffer);
		SecClearByteArray(entrBuffer, 32);

		SecRandInitFlag = 1;
		
		return confidence;
	}

	public static int SecDrbgInit()
	{
		// Public entry for explicit initialisation; SecDrbgRandBytes calls it itself on first use,
		// so calling it beforehand is optional.
		return SecDrbgInit_impl();
	}
	

	private static int SecDrbgRandBytes_impl(byte[] buffer, int ofs, int len)
	{
		int retco;
		byte[] entrBuffer;
		int[] scount;

		// buffer must have len bytes free from ofs. Returns 0 on success; -674 when the generator
		// cannot start or reports anything other than 0 or 2; -670 when the self test before
		// reseeding fails; and -673 when fresh entropy scores below 50.
		scount = new int[1];
		entrBuffer = new byte[32];

		if (SecRandInitFlag == 0)  { SecDrbgInit(); }   // the generator starts on first use
		if (SecRandInitFlag == 0)
		{
			return (-674);
		}
  
		// Prediction resistance is off, so code 2 from the generator is the only result that leads
		// to a reseed.
		retco = DRBGGetRandBytes(SecRandStruc, buffer, ofs, len, 0);
		if (retco == 0)
		{
			return (retco);
		}
		
		else if (retco != 2)
		{
			return (-674);
		}
  
		/* reseed required: test the generator first */
		retco = CTR_DRBG_Test();
		if (retco != 0)
		{
			m_drbg_change_crng_flags(SecRandStruc, 0, 1);
			return (-670);
		}
		
		// Ck restarts at 1 because a self test has just passed.
		SecRandStruc.Ck = 1;

		retco = SysGetEntropy(entrBuffer, scount);
		System.out.println("SECDRBG - SecDrbgRandBytes_impl: Confirmation coefficient in method A = " + retco + ".");
		if (retco < 50)
		{
			return (-673);
		}
  	
		// The reseed keeps the existing state and mixes in the new 32-byte digest; the whole
		// request is then generated again from ofs.
		CTR_DRBG_Reseed128(SecRandStruc, entrBuffer);
		SecClearByteArray(entrBuffer, 32);

		retco = DRBGGetRandBytes(SecRandStruc, buffer, ofs, len, 0);
		if ( retco != 0 )
		{
			return (-674);
		}
  			
		return (0); 
	}

	public static int SecDrbgRandBytes(byte[] buffer, int ofs, int len)
	{
		return SecDrbgRandBytes_impl(buffer, ofs, len);
	}

	// Add entropy to the running generator (at least 16 bytes)
	public static int CTR_DRBG_AddSeed256( byte[] seedData, int ofs, int len )
	{
		byte[] entrBuffer;
		byte[] tempSeed;
		int[] shaState;
	
		// Accepts 16 or more bytes: exactly 32 bytes go to the derivation function unchanged, and
		// any other length is first reduced to a 32-byte SHA-256 digest (20 bytes are hashed, 32
		// are copied). The result updates key and counter without touching Rs or Fl, so it neither
		// resets the zero check on Rs nor re-enables a stopped generator.
		tempSeed = new byte[32];
		entrBuffer = new byte[32];
		shaState = new int[27];
	
		if (seedData == null) { return (-1); }
		
		if ( SecRandInitFlag == 0 )  { return (-674); }
	
		if (len < 16) { return (-2); }
		else if ( (len+ofs) > seedData.length ) { return (-2); }  	// Parms bad
		
		if (len != 32)
		{
			Sha2.SHA256_Init( shaState );
			Sha2.SHA256_Update( shaState, seedData, ofs, len );
			Sha2.SHA256_Final( shaState, tempSeed, 0 );
		}
		else
		{
			System.arraycopy(seedData, ofs, tempSeed, 0, len);
		}
  	
		BlockCipherDf_AES128( tempSeed, entrBuffer );
  	
		SecClearByteArray( tempSeed, 32 );
  	
		// Unlike CTR_DRBG_Reseed128, no second update with null follows, so exactly one update
		// step mixes in the seed.
		CTR_DRBG_Update128( SecRandStruc, entrBuffer );
		SecClearByteArray( entrBuffer, 32 );
	
		return 0;   
	}
	
	public static int CTR_DRBG_AddSeed256( byte[] seedData )
	{
	  // Uses the whole array, so the length rules of the main overload apply to seedData.length.
	  if (seedData == null) return (-1);
	  return ( CTR_DRBG_AddSeed256( seedData, 0, seedData.length ) );
	}

	// Renew the generator seed with 32 bytes
	public static int CTR_DRBG_RenewSeed256( byte[] seedData )
	{
		int retcode;
		byte[] entrBuffer;
	
		// Requires exactly 32 bytes and a passing self test; a failure also clears bit 0 of Fl. On
		// success the seed is derived and mixed in with one update, Rs returns to 1 and bit 0 is
		// set, which is the only shown way to resume generation after a self-test failure.
		entrBuffer = new byte[32];
	
		if (seedData == null) return (-1);
	
		if (SecRandInitFlag == 0) return (-674);
	
		if (seedData.length != 32) return (-2);
	
		retcode = CTR_DRBG_Test();
		if (retcode != 0)
		{
			m_drbg_change_crng_flags(SecRandStruc, 0, 1);
			return (-670);
		}
  	
		BlockCipherDf_AES128(seedData, entrBuffer);
	
		CTR_DRBG_Update128(SecRandStruc, entrBuffer);
		SecClearByteArray( entrBuffer, 32 );
	
		SecRandStruc.Rs = 1;
		m_drbg_change_crng_flags(SecRandStruc, 1, 0);
		
		return 0;
		
	}


	// Estimates the usable entropy in two series of user supplied time stamps.
	// Returns the estimated bit count, 0 if insufficient, or a negative error code.
	// scf[0] receives the accumulated entropy figure.
	public static int m_user_entropy_test_estimation(
			long[] userdata1, int idx_1, int length_1,
			long[] userdata2, int idx_2, int length_2,
			float[] scf )
	{
		int ret;
		int[] t_dstrb_bitlist; 	// [9]
		int idx_a;
		int idx_b;

		// Returns whatever m_user_entropy_test_estma returns and, when that is positive, logs the
		// two scores it leaves in slots 2 and 5; the local list is cleared before returning, so
		// callers see only scf.
		t_dstrb_bitlist = new int[ 9 ];
		for (ret = 0; ret < 9; ret++)
		{
			t_dstrb_bitlist[ ret ] = 0;
		}
    
		ret = m_user_entropy_test_estma( userdata1, idx_1, length_1,
		                                 userdata2, idx_2, length_2,
		                                 scf, t_dstrb_bitlist );
		idx_a = 2;
		idx_b = 5;
		if (ret > 0)
		{
			System.out.println("SECDRBG - Confirmation coefficients in method C: [" + idx_a + "] = " + t_dstrb_bitlist[2] + ", [" + idx_b + "] = " + t_dstrb_bitlist[5] + ".");
		}

		for (int i = 0; i < 9; i++)
		{
			t_dstrb_bitlist[ i ] = 0;
		}

		return ret;
	}

	private static int m_user_entropy_test_estma(
			long[] userdata1, int idx_1, int length_1,
			long[] userdata2, int idx_2, int length_2,
			float[] scf, int[] ret_list )
	{
		int[] t_dstrb_bitlist;
		int[] retrip;
		float[] scf2;

		// The checks run in this order: both arrays null gives -1, a negative length or index -2,
		// both lengths under 5 gives 0, a length of 2^27 or more -3, a null array with a positive
		// length -4, and a range past the array end -5.
		if ((userdata1 == null) && (userdata2 == null))
		{
			System.out.println("rn2.m_user_entropy_test_estma: Passed input data array not available.");
			return (-1);
		}  
		if (length_1 < 0 || idx_1 < 0 || length_2 < 0 || idx_2 < 0)
		{
			return (-2);
		}  
		if (length_1 < 5 && length_2 < 5)
		{
			System.out.println("rn2.m_user_entropy_test_estma: Passed input data length insufficient.");
			return (0);
		}
		if (((length_1 >>> 27) > 0) || ((length_2 >>> 27) > 0))
		{
			System.out.println("rn2.m_user_entropy_test_estma: Passed input data length too big.");
			return (-3);
		}
		if ( (userdata1 == null && length_1 > 0) || (userdata2 == null && length_2 > 0) )
		{
			System.out.println("rn2.m_user_entropy_test_estma: Passed input data error, array/length mismatch.");
			return (-4);
		}
		if ( (userdata1 != null && (length_1 + idx_1) > userdata1.length) ||
		     (userdata2 != null && (length_2 + idx_2) > userdata2.length) )
		{
			System.out.println("rn2.m_user_entropy_test_estma: Passed input data error, length mismatch.");
			return (-5);    	
		}

		// Slots of the result list: 0 and 3 hold the series lengths, 1 and 4 the edge or group
		// count or an error code, 2 and 5 the scores from m_test_user_entropy_data, 6 and 7 the
		// entropy bits. A caller list shorter than nine is replaced by a local one.
		if (ret_list != null && ret_list.length >= 9)
		{
			t_dstrb_bitlist = ret_list;
		}
		else
		{
			t_dstrb_bitlist = new int[ 9 ];
			for (int i = 0; i < 9; i++)
			{
				t_dstrb_bitlist[ i ] = 0;
			}
		}
		retrip = new int[ 1 ];
		if (scf != null)
		{
			scf2 = scf;
		}
		else
		{
			scf2 = new float[ 1 ];
		}
		// scf2[0] is reset before any test, so a caller's scf always reflects only this call.
		scf2[ 0 ] = 0.0F;

		// Example: lengths 5 and 4 give 9 × 8 = 72, which is under 75, so the result is 0; ten
		// values in total pass.
		if (((length_1 + length_2) << 3) < 75)
		{
			return (0);
		}

		// ---- endpoint 1: edges more than 50 ms apart ----
		if (length_1 >= 5)
		{
			int max_edges;
			long[] edges;
			int smask;
			int pos;
			int samples;
			boolean has_millis;
			long digit_sum;
			int edge_cnt;
			long prev;
			int ret;

			t_dstrb_bitlist[ 0 ] = length_1;
			// Capacity is one edge per 50000000 units of span plus 10, never more than the number
			// of values. Example: values spanning 1,000,000,000 units get 20 + 10 = 30 slots.
			max_edges = (int) ((userdata1[ idx_1 + length_1 - 1 ] - userdata1[ idx_1 ]) / 50000000L) + 10;
			if (max_edges > length_1) max_edges = length_1;
			edges = new long[ max_edges ];
			smask = 1;
			// smask grows with the series length: it is 1 below 16 values, 3 from 16, 7 from 32,
			// 15 from 64 and 31 from 128 values, so the up to ten digit samples are spread over
			// longer series.
			for (int sh = 4; (length_1 >>> sh) > 0 && sh < 8; sh++)
			{
				smask = smask << 1 | 1;
			}
			pos = 0;
			samples = 0;
			has_millis = true;
			digit_sum = 0L;
			edge_cnt = 0;
			prev = userdata1[ pos + idx_1 ];
			pos++;
			do
			{
				long cur = userdata1[ pos + idx_1 ];
				// An edge is a value more than 50000000 units after the previous edge, starting
				// from the first value; the values in between do not move prev.
				if (cur - prev > 50000000L)
				{
					if (edge_cnt < max_edges)
					{
						edges[ edge_cnt ] = cur;
						edge_cnt++;
					}
					prev = cur;
				}
				// sample some low decimal digits to see if sub-second values exist
				if (samples < 10 && (pos & smask) == 0)
				{
					samples++;
					digit_sum += cur % 1000L;
				}
			} while (++pos < length_1);
			// If the sampled low three decimal digits add up to less than 20, the values are
			// treated as whole thousands, and m_test_user_entropy_data then divides them by 1000
			// and keeps three bytes of each.
			if (digit_sum < 20L)
			{
				has_millis = false;
			}
			retrip[ 0 ] = -1;
			// The full series is tested first, with mlt 4 and without runs or autocorrelation.
			// Only if that passes are the edges tested with all tests; a result of zero or less is
			// stored in slot 1.
			ret = m_test_user_entropy_data(userdata1, idx_1, length_1, has_millis, false, 4, retrip);
			t_dstrb_bitlist[ 2 ] = retrip[ 0 ];
			if (ret <= 0)
			{
				t_dstrb_bitlist[ 1 ] = ret;
			}
			else
			{
				ret = m_test_user_entropy_data(edges, 0, edge_cnt, has_millis, true, 4, retrip);
				if (ret <= 0)
				{
					t_dstrb_bitlist[ 1 ] = ret;
				}
				else
				{
					int[] hist;
					double entropy;
					int hist_sum;

					t_dstrb_bitlist[ 2 ] = retrip[ 0 ];
					t_dstrb_bitlist[ 1 ] = edge_cnt;
					hist = new int[ 10 ];
					for (int k = 0; k < 10; k++)
					{
						hist[ k ] = 0;
					}
					for (int k = 0; k < edge_cnt; k++)
					{
						// Each edge contributes its digit (value / 1000) % 10 to the histogram.
						hist[ (int) (edges[ k ] / 1000L % 10L) ]++;
					}
					// Shannon entropy of the digit histogram
					entropy = 0.0;
					hist_sum = 0;
					for (int k = 0; k < 10; k++)
					{
						int c = hist[ k ];
						hist_sum += c;
						if (c > 0)
						{
							double p = (double) c / edge_cnt;
							entropy += -1.0 * p * (Math.log(p) / Math.log(2.0));
						}
					}
					if (hist_sum != edge_cnt)
					{
						entropy = 0.0;
					}
					// At most 3.25 bits per edge are credited. Example: 20 edges spread evenly
					// over the 10 digits give log2 10 ≈ 3.32, capped to 3.25, so 65 is added to
					// scf.
					if (entropy > 3.25)
					{
						entropy = 3.25;
					}
					scf2[ 0 ] += (float) (entropy * edge_cnt);
					t_dstrb_bitlist[ 6 ] = (int) (entropy * edge_cnt);
				}
			}
		}

		// ---- endpoint 2: edges grouped by five ----
		if (length_2 >= 5)
		{
			int max_edges;
			long[] edges;
			int smask;
			int pos;
			int samples;
			boolean has_millis;
			long digit_sum;
			int groups;
			int edge_cnt;
			int in_group;
			long prev;
			int ret;

			t_dstrb_bitlist[ 3 ] = length_2;
			max_edges = (int) ((userdata2[ idx_2 + length_2 - 1 ] - userdata2[ idx_2 ]) / 50000000L) + 10;
			if (max_edges > length_2) max_edges = length_2;
			edges = new long[ max_edges ];
			smask = 1;
			for (int sh = 4; (length_2 >>> sh) > 0 && sh < 8; sh++)
			{
				smask = smask << 1 | 1;
			}
			pos = 0;
			samples = 0;
			has_millis = true;
			digit_sum = 0L;
			groups = 0;
			edge_cnt = 0;
			prev = userdata2[ pos + idx_2 ];
			pos++;
			// The first value always counts as an edge and opens the first group, so the group
			// count starts at 1.
			edges[ edge_cnt ] = prev;
			edge_cnt++;
			groups++;
			in_group = 0;
			do
			{
				long cur = userdata2[ pos + idx_2 ];
				// Unlike endpoint 1, prev follows every value, so an edge needs a gap of more than
				// 50000000 units to the immediately preceding value. Every fifth accepted edge
				// starts a new group, and no more edges are accepted once groups reaches
				// max_edges.
				if (cur - prev > 50000000L && groups < max_edges)
				{
					edges[ edge_cnt ] = cur;
					edge_cnt++;
					if (++in_group >= 5)
					{
						groups++;
						in_group = 0;
					}
				}
				prev = cur;
				if (samples < 10 && (pos & smask) == 0)
				{
					samples++;
					digit_sum += cur % 1000L;
				}
			} while (++pos < length_2);
			if (digit_sum < 20L)
			{
				has_millis = false;
			}
			retrip[ 0 ] = -1;
			// Same two-stage test as endpoint 1, but with mlt 9, so the digits come from higher
			// positions of each value.
			ret = m_test_user_entropy_data(userdata2, idx_2, length_2, has_millis, false, 9, retrip);
			t_dstrb_bitlist[ 5 ] = retrip[ 0 ];
			if (ret <= 0)
			{
				t_dstrb_bitlist[ 4 ] = ret;
			}
			else
			{
				ret = m_test_user_entropy_data(edges, 0, edge_cnt, has_millis, true, 9, retrip);
				if (ret <= 0)
				{
					t_dstrb_bitlist[ 4 ] = ret;
				}
				else
				{
					int[] hist;
					double entropy;
					double adjusted;
					int hist_sum;

					t_dstrb_bitlist[ 5 ] = retrip[ 0 ];
					t_dstrb_bitlist[ 4 ] = groups;
					hist = new int[ 10 ];
					for (int k = 0; k < 10; k++)
					{
						hist[ k ] = 0;
					}
					for (int k = 0; k < edge_cnt; k++)
					{
						// Here the histogram uses the digit (value / 100000000) % 10.
						hist[ (int) (edges[ k ] / 100000000L % 10L) ]++;
					}
					entropy = 0.0;
					hist_sum = 0;
					for (int k = 0; k < 10; k++)
					{
						int c = hist[ k ];
						hist_sum += c;
						if (c > 0)
						{
							double p = (double) c / edge_cnt;
							entropy += -1.0 * p * (Math.log(p) / Math.log(2.0));
						}
					}
					// reduce by a sample size dependent margin
					if (hist_sum == edge_cnt)
					{
						// The margin 2.5 × log2(n) / sqrt(n) shrinks as the number of edges grows.
						// Example: 16 edges lose 2.5 × 4 / 4 = 2.5 bits, so an even spread over 10
						// digits (about 3.32 bits) leaves about 0.82, below the cap of 2.0 per
						// group.
						adjusted = entropy - 2.5 * (Math.log(edge_cnt) / Math.log(2.0) / Math.sqrt(edge_cnt));
					}
					else
					{
						adjusted = 0.0;
					}
					if (adjusted > 2.0)
					{
						adjusted = 2.0;
					}
					scf2[ 0 ] += (float) (adjusted * groups);
					t_dstrb_bitlist[ 7 ] = (int) (adjusted * groups);
				}
			}
		}

		// After a pass, slots 1 and 4 hold the edge and group counts; otherwise they hold codes of
		// zero or less. The result is the sum of the positive ones, the sum of both when both are
		// negative, and 0 when the figure in scf stays under 50.
		int bits1 = t_dstrb_bitlist[ 1 ];
		int bits2 = t_dstrb_bitlist[ 4 ];
		int total = 0;
		if (bits1 > 0)
		{
			total += bits1;
		}
		if (bits2 > 0)
		{
			total += bits2;
		}
		if (bits1 < 0 && bits2 < 0)
		{
			return (bits1 + bits2);
		}
		if (scf2[ 0 ] < 50.0F)
		{
			return (0);
		}
		return (total);
	}
	
	private static int m_test_user_entropy_data(
			long[] lv_data, int lv1_ofs, int lv_cnt,
			boolean lvi_flag, boolean lvi_runs_longer, int mlt,
			int[] retrip )
	{
		int i, ret, ret2;
		double[] chisq_calc;
		double chisq_sum1, chisq_sum2;
		double dmy, dvl1, diff1, diff3, diff4;
		int vl1, vl2;
		int logcnt, aclogcnt;
		int[] chisq;

		// Reduces lv_cnt time stamps to bytes, runs up to five statistical tests and maps each
		// statistic to a confidence class. The return value is the number of classes of 20 or
		// better when enough of them agree, otherwise 0, or a negative sum of error codes.
		// retrip[0] receives a score built from how far each statistic lies below its critical
		// value.
		if (lv_data == null || lv_cnt <= 0)
		{
			return (-5);
		}
		if ((lv_cnt + lv1_ofs) > lv_data.length)
		{
			return (-6);
		}

		vl1 = 0;            // bits tested by the monobit test
		vl2 = 0;            // one bits found by the monobit test
		dvl1 = 0.0;         // compression grade
		dmy = 0.0;          // monobit chi-square
		diff1 = 0.0;        // two-bit chi-square
		chisq_sum1 = 0.0;   // runs chi-square
		chisq_sum2 = 0.0;   // runs chi-square, other polarity
		diff3 = 0.0;        // autocorrelation ratio
		diff4 = 0.0;        // autocorrelation chi-square
		logcnt = 1;
		aclogcnt = 1;
		chisq_calc = new double[ 2 ];
		chisq = new int[ 9 ];
		for(i=0; i<chisq.length; i++) { chisq[i] = 0; }

		try
		{
			byte[] mydata;
			byte[] bptr2;
			int bufsize;
			int half;
			int shift;
			long divisor;
			int vlcnt2;

			// Data reduction to byte format: 4 bytes per value, 3 when milliseconds are used
			bufsize = (lv_cnt << 2) + 4;
			// With lvi_flag, each value contributes its low four bytes, least significant first;
			// without it, the value is divided by 1000 and three bytes are kept. Example: 10
			// values use 40 or 30 bytes of a 44- or 34-byte buffer.
			if (!lvi_flag)
			{
				bufsize -= lv_cnt;
			}
			mydata = new byte[ bufsize ];
			ret = 0;
			for (i = 0; i < lv_cnt; i++)
			{
				long ofs_val = lv_data[ i + lv1_ofs ];
				int word;
				int add_cnt;

				if (!lvi_flag)
				{
					ofs_val /= 1000L;
				}
				word = (int) ofs_val;
				add_cnt = 0;
				while (add_cnt < 4 && ret < bufsize)
				{
					mydata[ ret ] = (byte)(word & 0xff);
					ret++;
					add_cnt++;
					word >>>= 8;
					if (!lvi_flag && add_cnt >= 3)
					{
						break;
					}
				}
			}

			chisq_calc[0] = -1.0;
			// The compression grade is measured on the reduced bytes; if the compressor fails, its
			// negative code in chisq[0] ends the test below.
			ret2 = m_entropy_check_compression( mydata, 0, ret, chisq_calc );
			if (ret2 < 0)
			{
				chisq[0] = ret2;
			}
			else
			{
				dvl1 = chisq_calc[0];
			}

			// Pack two selected digits per byte
			half = lv_cnt >>> 1;
			// Two values share one byte, so half bytes are needed; with lvi_flag, an odd count
			// adds a byte for the last value. Example: 9 values give 4 bytes, or 5 with lvi_flag.
			if (lvi_flag && (lv_cnt & 1) == 1)
			{
				half++;
			}
			bptr2 = new byte[ (half + 8) & ~3 ];
			// When the values are whole thousands, divisors below 1000 are replaced by 1000.
			if (mlt >= 1 && mlt <= 3 && !lvi_flag)
			{
				chisq[ 8 ] = -1;
				mlt = 4;
			}

			// For mlt 1 to 5, the digit is the low four bits of value / divisor; for 6 to 9, it is
			// the low four bits of (value modulo ten times the divisor) shifted right by shift.
			switch( mlt )
			{
			case 1:
				shift = 0;  divisor = 1L;
				break;
			case 2:
				shift = 0;  divisor = 10L;
				break;
			case 3:
				shift = 0;  divisor = 100L;
				break;
			case 4:
				shift = 0;  divisor = 1000L;
				break;
			case 5:
				shift = 0;  divisor = 10000L;
				break;
			case 6:
				shift = 15; divisor = 1000000L;
				break;
			case 7:
				shift = 18; divisor = 10000000L;
				break;
			case 8:
				shift = 22; divisor = 100000000L;
				break;
			case 9:
				shift = 25; divisor = 1000000000L;
				break;
			default:
				shift = 0;  divisor = 1000L;
				chisq[ 8 ] = -1;
				break;
			}

			vlcnt2 = lv1_ofs;
			ret = 0;
			while (vlcnt2 + 1 < lv_cnt + lv1_ofs)
			{
				long val1a, val1b;
				int packed;

				if (shift == 0)
				{
					val1a = lv_data[vlcnt2] / divisor;
				}
				else
				{
					val1a = lv_data[vlcnt2] % (divisor * 10L) >>> shift;
				}
				vlcnt2++;
				if (shift == 0)
				{
					val1b = lv_data[vlcnt2] / divisor;
				}
				else
				{
					val1b = lv_data[vlcnt2] % (divisor * 10L) >>> shift;
				}
				vlcnt2++;
				// The first value goes into the low nibble and the second into the high nibble.
				// Example: with divisor 1000, the values 5000 and 7000 pack to 0x75.
				packed = ((int) val1a & 0x0F) | (((int) val1b & 0x0F) << 4);
				if (ret >= half)
				{
					break;
				}
				bptr2[ ret ] = (byte)(packed & 0xff);
				ret++;
			}

			// An unpaired last value is stored as its whole low byte, but only when a slot is
			// still free within half.
			if (vlcnt2 < lv_cnt + lv1_ofs && ret < half)
			{
				long val3a;

				if (shift == 0)
				{
					val3a = lv_data[vlcnt2] / divisor;
				}
				else
				{
					val3a = lv_data[vlcnt2] % (divisor * 1000L) >>> shift;
				}
				bptr2[ ret ] = (byte)((int) val3a & 0xff);
				ret++;
			}

			// Fewer than 8 packed bytes are too few for the tests, so the result is 0 rather than
			// an error.
			if (ret < 8)
			{
				return (0);
			}

			// monobit test
			int[] ones = new int[ 1 ];
			ones[0] = 0;
			chisq_calc[0] = -1.0;
			ret2 = m_entropy_check_monobit( bptr2, 0, ret, ones, chisq_calc );
			if (ret2 < 0)
			{
				chisq[1] = ret2;
			}
			else
			{
				vl2 = ones[0];
				vl1 = ret2;
				dmy = chisq_calc[0];
			}

			// two-bit test, needs the zero and one counts
			int[] bitcnt = new int[ 4 ];
			// Twice the monobit return value is the total bit count, so bitcnt[0] is the number of
			// zero bits, which m_entropy_check_twobit checks against.
			bitcnt[0] = (vl1 << 1) - vl2;
			bitcnt[1] = vl2;
			chisq_calc[0] = -1.0;
			ret2 = m_entropy_check_twobit( bptr2, 0, ret, bitcnt, chisq_calc );
			if (ret2 < 0)
			{
				chisq[2] = ret2;
			}
			else
			{
				diff1 = chisq_calc[0];
			}

			// Runs and autocorrelation are used only on edge series; for full series their
			// statistics are fixed at 1.0 with one degree of freedom.
			if (lvi_runs_longer)
			{
				/* run of 0 and 1 test */
				chisq_calc[0] = -1.0;
				chisq_calc[1] = -1.0;
				ret2 = m_entropy_check_runstest( bptr2, 0, ret, chisq_calc );
				if (ret2 < 0)
				{
					chisq[3] = ret2;
				}
				else
				{
					chisq_sum1 = chisq_calc[0];
					chisq_sum2 = chisq_calc[1];
					logcnt = ret2;
				}
			}
			else
			{
				chisq_sum1 = 1.0;
				chisq_sum2 = 1.0;
				logcnt = 1;
			}

			if (lvi_runs_longer)
			{
				/* Autocorrelation test */
				int[][] lvb = new int[ 1 ][];
				lvb[0] = null;
				chisq_calc[0] = -1.0;
				ret2 = m_entropy_check_autocorrelate( bptr2, 0, ret, lvb, chisq_calc );
				if (ret2 < 0)
				{
					chisq[4] = ret2;
				}
				else if (lvb[0] != null)
				{
					// The ratio compares the mean of the smallest and largest difference counts
					// with twice the byte count, and a ratio above 1.0 is folded back below it.
					// Example: min 30 and max 40 over 20 bytes give 35 / 40 = 0.875.
					diff3 = (double) ((lvb[0][0] + lvb[0][1]) >>> 1) / (ret << 1);
					if (diff3 > 1.0) diff3 = 2.0 - diff3;
					aclogcnt = lvb[0][2];
					diff4 = chisq_calc[0];
				}
				else
				{
					chisq[4] = -5;
				}
			}
			else
			{
				aclogcnt = 1;
				diff4 = 1.0;
				diff3 = 1.0;
			}
		}
		catch(Throwable t)
		{
			// Any exception becomes a negative code equal to its message length, or -17 when it
			// has no message, so the combine step below returns a negative result.
			String msg = t.getMessage();
			int msglen = (msg != null) ? msg.length() : 0;
			if (msglen < 1) msglen = 17;
			chisq[ 5 ] = msglen * -1;
		}

		/* Combine the fail flags */

		ret = 0;

		// Slots 0 to 7 hold the negative codes of failed steps; slot 8 is not included.
		for (i=0; i<8; i++)
		{
			ret2 = chisq[ i ];
			if ( ret2 < 0 ) 
			{
				System.out.println("rn2, user entropy data examination: result failed at [" + i +"] = "+ ret2 +".");
				ret += ret2;
			}
		}
		if ( ret < 0 )
		{
			return (ret);
		}

		int cnt;
		int alpha;
		int score;
		int idx;
		int sum;
		int n;
		double crit;
		double logsum;

		// From here on, chisq holds the confidence class of each round, filled in order from index
		// 0.
		for (i=0; i<chisq.length; i++) { chisq[i] = 0; }
		idx = 0;

		// Round 1 - compression grade
		if (dvl1 > 0.94) cnt = 10;
		else if (dvl1 > 0.87) cnt = 20;
		else if (dvl1 > 0.8) cnt = 40;
		else if (dvl1 > 0.6666) cnt = 100;
		else cnt = 1000; 
		// Grade classes run from 10 (above 0.94) to 1000. Example: a grade of 0.96 gives class 10
		// and adds (int)(64.32) / 10 = 6 to the score.
		score = (int) (dvl1 * 67.0) / cnt;
		chisq[idx] = cnt;
		idx++;

		// Round 2 - monobit
		chisq_calc[0] = -1.0;
		alpha = m_get_chisquare_distr_alpha( dmy, 1, chisq_calc );
		// A zero or negative alpha means the table lookup failed and ends the test with 0.
		if (alpha <= 0) return (0);
		if (alpha <= 1000000)
		{
			crit = chisq_calc[0];
			// Only alphas found in the table, up to 1000, add score; 10000, returned when the
			// statistic exceeds every row, adds nothing but is still recorded as a class.
			if (alpha <= isrs_chi_sqr_alpha_vals[isrs_chi_sqr_alpha_vals.length - 1])
			{
				// Example: a statistic of 1.0 with alpha 10 and critical value c adds (int)((c -
				// 1.0) × 41) / 10.
				score += (int) ((crit - dmy) * 41.0) / alpha;
			}
			chisq[idx] = alpha;
			idx++;
		}

		// Round 3 - two-bit
		chisq_calc[0] = -1.0;
		alpha = m_get_chisquare_distr_alpha( diff1, 2, chisq_calc );
		if (alpha <= 0) return (0);
		if (alpha <= 1000000)
		{
			crit = chisq_calc[0];
			if (alpha <= isrs_chi_sqr_alpha_vals[isrs_chi_sqr_alpha_vals.length - 1])
			{
				score += (int) ((crit - diff1) * 43.0) / alpha;
			}
			chisq[idx] = alpha;
			idx++;
		}

		// Round 4 - runs
		chisq_calc[0] = -1.0;
		// The runs rounds use as degrees of freedom the longest counted run length returned by
		// m_entropy_check_runstest.
		alpha = m_get_chisquare_distr_alpha( chisq_sum1, logcnt, chisq_calc );
		if (alpha <= 0) return (0);
		if (alpha <= 1000000)
		{
			crit = chisq_calc[0];
			if (alpha <= isrs_chi_sqr_alpha_vals[isrs_chi_sqr_alpha_vals.length - 1])
			{
				score += (int) ((crit - chisq_sum1) * 67.0) / alpha;
			}
			chisq[idx] = alpha;
			idx++;
		}

		// Round 4a - runs, other polarity
		chisq_calc[0] = -1.0;
		alpha = m_get_chisquare_distr_alpha( chisq_sum2, logcnt, chisq_calc );
		if (alpha <= 0) return (0);
		if (alpha <= 1000000)
		{
			crit = chisq_calc[0];
			if (alpha <= isrs_chi_sqr_alpha_vals[isrs_chi_sqr_alpha_vals.length - 1])
			{
				score += (int) ((crit - chisq_sum2) * 67.0) / alpha;
			}
			chisq[idx] = alpha;
			idx++;
		}

		// Round 5 - autocorrelation
		chisq_calc[0] = -1.0;
		// The degrees of freedom are aclogcnt, which is 4 × bytes - 1 for three or more bytes.
		// Example: 20 bytes give 79, which maps to the table row for 63.
		alpha = m_get_chisquare_distr_alpha( diff4, aclogcnt, chisq_calc );
		if (alpha <= 0) return (0);
		if (alpha <= 1000000)
		{
			crit = chisq_calc[0];
			if (alpha <= isrs_chi_sqr_alpha_vals[isrs_chi_sqr_alpha_vals.length - 1])
			{
				score += (int) ((crit - diff4) * 61.0) / alpha;
			}
			chisq[idx] = alpha;
			idx++;
		}

		// Round 6 - autocorrelation ratio
		if (diff3 > 0.8) cnt = 10;
		else if (diff3 > 0.65) cnt = 20;
		else if (diff3 > 0.6) cnt = 40;
		else if (diff3 > 0.5) cnt = 100;
		else cnt = 1000;   
		// Example: a ratio of 0.875 gives class 10 and adds (int)(32.375) / 10 = 3.
		score += (int) (diff3 * 37.0) / cnt;
		chisq[idx] = cnt;
		idx++;

		if ( retrip != null ) retrip[ 0 ] = score;

		// Count good ratings and combine all of them
		ret = 0;
		sum = 0;
		logsum = 0.0;
		n = 0;
		for (i=0; i < chisq.length; i++)
		{
			int v = chisq[ i ];
			if (v > 0)
			{
				logsum += Math.log(1.0 / v);
				n++;
				sum += v;
				if (v <= 20) ret++;
			}
		}
		// Any class of 1000 or 10000, or weaker classes that together exceed 511, zeroes the
		// result; so does having fewer than five classes of 20 or better.
		if (sum > 511) ret = 0;
		if ( ret < 5) ret = 0;
		if ( ret > 0 )
		{
			// Fisher's method: -2 * sum(ln p) is chi-square distributed with 2n degrees of freedom
			chisq_calc[0] = -1.0;
			// Example: seven rounds all in class 10 give n = 7 and -2 × logsum = 14 ln 10 ≈ 32.2,
			// which is compared with the confidence-1000 entry for 14 degrees of freedom plus 1; a
			// larger value zeroes the result.
			if (m_get_chisquare_distr_val( n + n, 1000, chisq_calc ) > 0)
			{
				if (-2.0 * logsum > chisq_calc[0] + 1.0) ret = 0;
			}
			else ret = 0;
		} 

		return (ret);
	}


	private static int m_get_chisquare_distr_val(
			int degree_of_freedom,
			int confidence, 
			double[] ret_value
	)
	{
		int di;
		int ci_esdv_max;
		int nue;
		String check_str;
		String workstr;
		double value;

		// Returns the row index used and writes the table entry divided by 10000 into
		// ret_value[0]. Negative codes report a null output (-1), non-positive degrees (-2), short
		// tables (-3, -4), a row out of range (-5), a confidence without a string (-6), and an
		// unparsable or missing entry (-7, -8).
		if (ret_value == null)
		{
			return (-1);
		}
		else if (degree_of_freedom <= 0)
		{
			return (-2);
		}
		else if (isrs_chi_sqr_alpha_vals.length < 6)
		{
			return (-3);
		}

		ci_esdv_max = isrs_chi_sqr_dstrb_nue.length;
		if (ci_esdv_max < 10)
		{
			return (-4);
		}

		nue = degree_of_freedom;

		// find the table row of the degrees of freedom
		if (degree_of_freedom <= (ci_esdv_max - 1))
		{
			// Degrees up to 35 are looked up from the bottom: 1 to 31 match their own row exactly,
			// while 32 to 35 reach the row for 63 and step back to the row for 31. Example: 33
			// gives di = 30.
			for (di = 0; di < ci_esdv_max; di++) 
			{
				int rem = ((1 << 16) - 1) & isrs_chi_sqr_dstrb_nue[ di ];

				if ( nue == rem )
				{
					break;
				}
				else if ( nue < rem )
				{
					di--;
					break;
				}
			}
		}
		else 
		{
			// Larger degrees are searched from the top for the first row not above them. Example:
			// 40 passes 1023, 511, 255, 127 and 63 and stops at 31, giving di = 30.
			di = ci_esdv_max - 1;
			
			do
			{
				int rem = ((1 << 16) - 1) & isrs_chi_sqr_dstrb_nue[ di ];
					
				if (degree_of_freedom >= rem )
				{
					break;
				}
				di--;
			}
			while ( di >= 0 );
		}

		if ( (di < 0) || (di >= ci_esdv_max) )
		{
			return (-5);
		}
		else if (confidence == 10)
		{
			// Each confidence value has its own newline-separated string with one entry per row of
			// isrs_chi_sqr_dstrb_nue, followed by an empty line.
			check_str =
"27055\r\n46052\r\n62514\r\n77794\r\n92364\r\n106446\r\n120170\r\n133614\r\n146837\r\n" +
"159872\r\n172750\r\n185493\r\n198119\r\n210641\r\n223071\r\n235418\r\n247690\r\n" +
"259894\r\n272036\r\n284120\r\n296151\r\n308133\r\n320069\r\n331962\r\n343816\r\n" +
"355632\r\n367412\r\n379159\r\n390875\r\n402560\r\n414217\r\n777454\r\n1478048\r\n" +
"2843359\r\n5523739\r\n10813794\r\n\r\n";
		}
		else if (confidence == 20)
		{
			check_str =
"38415\r\n59915\r\n78147\r\n94877\r\n110705\r\n125916\r\n140671\r\n155073\r\n169190\r\n" + 
"183070\r\n196751\r\n210261\r\n223620\r\n236848\r\n249958\r\n262962\r\n275871\r\n" + 
"288693\r\n301435\r\n314104\r\n326706\r\n339244\r\n351725\r\n364150\r\n376525\r\n" + 
"388851\r\n401133\r\n413371\r\n425570\r\n437730\r\n449853\r\n825287\r\n1543015\r\n" + 
"2932478\r\n5646961\r\n10985208\r\n\r\n";
		}
		else if (confidence == 40)
		{
			check_str =
"50239\r\n73778\r\n93484\r\n111433\r\n128325\r\n144494\r\n160128\r\n175345\r\n" + 
"190228\r\n204832\r\n219200\r\n233367\r\n247356\r\n261189\r\n274884\r\n288454\r\n" + 
"301910\r\n315264\r\n328523\r\n341696\r\n354789\r\n367807\r\n380756\r\n393641\r\n" + 
"406465\r\n419232\r\n431945\r\n444608\r\n457223\r\n469792\r\n482319\r\n868296\r\n" + 
"1600858\r\n3011250\r\n5755298\r\n11135334\r\n\r\n";
		}
		else if (confidence == 100)
		{
			check_str =
"66349\r\n92103\r\n113449\r\n132767\r\n150863\r\n168119\r\n184753\r\n200902\r\n" + 
"216660\r\n232093\r\n247250\r\n262170\r\n276882\r\n291412\r\n305779\r\n319999\r\n" +
"334087\r\n348053\r\n361909\r\n375662\r\n389322\r\n402894\r\n416384\r\n429798\r\n" +
"443141\r\n456417\r\n469629\r\n482782\r\n495879\r\n508922\r\n521914\r\n920100\r\n" + 
"1669874\r\n3104574\r\n5882978\r\n11311587\r\n\r\n";
		}
		else if (confidence == 200)
		{
			check_str =
"78794\r\n105966\r\n128382\r\n148603\r\n167496\r\n185476\r\n202777\r\n219550\r\n" +
"235894\r\n251882\r\n267568\r\n282995\r\n298195\r\n313193\r\n328013\r\n342672\r\n" +
"357185\r\n371565\r\n385823\r\n399968\r\n414011\r\n427957\r\n441813\r\n455585\r\n" +
"469279\r\n482899\r\n496449\r\n509934\r\n523356\r\n536720\r\n550027\r\n956493\r\n" +
"1717961\r\n3169194\r\n5970978\r\n11432653\r\n\r\n";
		}
		else if (confidence == 1000)
		{
			check_str =
"108276\r\n138155\r\n162662\r\n184668\r\n205150\r\n224577\r\n243219\r\n261245\r\n" +
"278772\r\n295883\r\n312641\r\n329095\r\n345282\r\n361233\r\n376973\r\n392524\r\n" +
"407902\r\n423124\r\n438202\r\n453147\r\n467970\r\n482679\r\n497282\r\n511786\r\n" + 
"526197\r\n540520\r\n554760\r\n568923\r\n583012\r\n597031\r\n610983\r\n1034424\r\n" +
"1819930\r\n3305197\r\n6155149\r\n11684972\r\n\r\n";
		}
		else
		{
			return (-6);
		}

		// pick the line of the table row, values are scaled by 10000
		int rdi = 0;
		int ci_esdv_iter = 0;
		int cosdvlen = check_str.length();
		workstr = "";
				
		// Walks the lines, counting them in rdi, and takes line di when it is longer than two
		// characters; if di lies past the last line, workstr stays empty and the method returns
		// -8.
		while (ci_esdv_iter < cosdvlen)
		{
			int crlf;
			
			crlf = check_str.indexOf("\r\n", ci_esdv_iter);
					 	
			if (crlf < 0)    	
			{
				break;
			}
			if (crlf > (ci_esdv_iter + 2) && rdi == di)
			{
				workstr = check_str.substring( ci_esdv_iter, crlf );
				break;
			}
			if (crlf == (ci_esdv_iter + 2))
			{
				break;
			}
			ci_esdv_iter = crlf + 2;
			rdi++;
		}

		rdi = 0;
		value = 0.0;

		try
		{
			if ( workstr.length() > 0 )
			{
				rdi = Integer.parseInt(workstr, 10);
				// Entries are stored times 10000, so a line reading 123456 would yield 12.3456.
				value = rdi / 10000.0;
			}
		}
		catch(Throwable t)
		{
			return (-7);
		}

		if ( rdi == 0 )
		{
			return (-8);
		}

		ret_value[0] = value;
		return (di);
	}


	// returns 0 if error, otherwise alpha
	private static int m_get_chisquare_distr_alpha( double chisq, int nue, double[] ret_alpha)
	{
		int i;
		int rc;
		double[] hf;
		double last_avail_hf;
		int return_alpha;

		// Scans the confidence values 10, 20, 40, 100, 200, 1000 in order and returns the first
		// whose table entry exceeds chisq, writing that entry into ret_alpha[0]. A zero statistic
		// returns 2 with 0.6666…, bad nue or chisq give negative codes, a lookup error gives 0,
		// and when no entry exceeds chisq the result is 10000 and ret_alpha is left unchanged.
		if ( nue <= 0 ) return ( -1 );
		if ( isrs_chi_sqr_alpha_vals.length < 2 ) return ( -2 );
		if ( chisq < 0 )  return ( -3 );
		else if ( chisq == 0 ) {
			if (ret_alpha != null)
			{
				ret_alpha[ 0 ] = 0.6666666666666666;
			}
			return ( 2 );
		}                        

		hf = new double[ 1 ];
		last_avail_hf = -1;
		return_alpha = 0;
 
		for ( i=0; i < isrs_chi_sqr_alpha_vals.length; i++ ) 
		{
			int alpha = isrs_chi_sqr_alpha_vals[ i ];
			alpha = alpha & 0x0007ffff;

			hf[0] = -1;
			try
			{
				rc = m_get_chisquare_distr_val( nue, alpha, hf);
			}
			catch (Throwable t)
			{
				return_alpha = 0;
				break;
			}
			if ( rc < 0 )
			{
				return_alpha = 0;    // error found
				break;
			}
			last_avail_hf = hf[ 0 ];
			if ( chisq < last_avail_hf)
			{
				return_alpha = alpha;
				break;               // found alpha
			}
		}

		// i is below the array length only after a break, so ret_alpha receives the last looked-up
		// entry both on success and on a lookup error.
		if (i < isrs_chi_sqr_alpha_vals.length )
		{
			if (ret_alpha != null)
			{
				ret_alpha[ 0 ] = last_avail_hf;
			}
		}
		else return_alpha = 10000;  // used as "none over"
		
		return (return_alpha); 
	}


	// Compresses the data with V.42bis; retcnt[0] receives a grade where
	// 1.0 means the output has the same size as the input
	public static int m_entropy_check_compression( byte[] lv_data, int lv_idx, int lv_cnt, double[] retcnt )
	{
		DCDR co;
		byte[] dst_array;
		double act_compr_grade;
		int ral, ret;
		
		if (lv_data == null)
		{
			return (-1);
		}
		if (lv_cnt <= 0)
		{
			return (-2);
		}

		// The coder object is first initialised (ifunc 0) with two parameters and then run once
		// over the input (ifunc 1); a nonzero ireturn from either step becomes the grade, and the
		// method returns -3 or -4.
		co = new DCDR();
		co.ifunc = 0; 	// init
		co.ul_param_1 = 11;
		co.ul_param_2 = 250;
		v42bis.CdrEnc(co);
		
		ral = co.ireturn;
		if (ral != 0)
		{
			act_compr_grade = ral;
			ret = -3;
		}
		else
		{
			int dst_need;
			int dst_len;

			if (lv_idx + lv_cnt > lv_data.length)
			{
				// An input range that runs past the array end is shortened to what the array
				// holds.
				lv_cnt = lv_data.length - lv_idx;
			}
			// Output space is twice the input length, plus one more input length when that is
			// under 16, rounded. Example: 5 bytes need 15, dst_len is 20 and the array has 24
			// bytes.
			dst_need = lv_cnt << 1;
			if ( dst_need < 0x10) dst_need += lv_cnt;
			dst_len = (dst_need + 7) & ~3;
			dst_array = new byte[ (dst_len+4)  ];
		
			// Perform the compression (just 1 step)
			co.ifunc = 1;
			co.SrcBuf = lv_data;
			co.SrcStartIndex = lv_idx;
			co.SrcEndIndex = lv_idx + lv_cnt;
			co.DstBuf = dst_array;
			co.DstStartIndex = 0;
			co.DstEndIndex = dst_len;
			v42bis.CdrEnc(co);
			
			ral = co.ireturn;
			if (ral != 0)
			{
				act_compr_grade = ral;
				ret = -4;
			}
			else
			{
				double ratio;
				double deviation;

				// The coder advances DstStartIndex past the bytes it wrote, so its value is the
				// compressed length.
				ret = co.DstStartIndex;  // compressed length
				// Example: 100 bytes compressed to 80 give ratio 0.8 and grade 0.8; output larger
				// than the input gives grade 1.0.
				if (ret <= lv_cnt)
				{
					ratio = (double) ret / lv_cnt;
					if (ratio >= 1.0)
					{
						deviation = ratio - 1.0;
					}
					else
					{
						deviation = 1.0 - ratio;
					}
				}
				else
				{
					deviation = 0.0;
				}
				act_compr_grade = 1.0 - deviation;
			}
		}
		if (retcnt != null)
		{
			retcnt[0] = act_compr_grade;
		}
		
		return (ret);
	}		
									
	// Serial autocorrelation test over all bit distances up to four times the byte count.
	// outvals[0] receives {minimum, maximum, distance count - 1}, retcnt[0] the largest chi-square.
	public static int m_entropy_check_autocorrelate( 
			byte[] lv_data,
			int lv_idx, 
			int lv_cnt,  
			int[][] outvals,
			double[] retcnt
	)
	{
		int i;
		int byteofs;
		int bytofs2;
		int tercnt;
		long comparisons;
		int min_match;
		int max_match;
		int bitevl_limit;
		int count_binary;
		int diff_cnt;
		int[] mmp;
		double scf;
		
		mmp = null;
		if (outvals != null) 
		{
			outvals[0] = mmp; 
		}

		if ( lv_data == null)
		{
			return (-1);
		}
		else if ( lv_cnt <= 0 )
		{
			return (-2);
		}
		
		min_match = Math.max(lv_cnt << 8, 32767);
		max_match = 0; 
		// count_binary is four times the byte count, and bitevl_limit equals it for three or more
		// bytes; one byte gives a negative limit and -3, two bytes give a limit of 6.
		count_binary = lv_cnt << 2;
		bitevl_limit = Math.min(count_binary, count_binary + count_binary - 10);

		if (bitevl_limit <= 0)
		{
			return (-3);
		}
		
		scf = 0.0;
		for (i = 1; i <= bitevl_limit; i++)
		{
			int bitmask;
			int rotmask;

			byteofs = lv_idx;
			// For shift i, the second pointer starts i / 8 bytes later at bit i % 8, counted from
			// the most significant bit, while the first pointer starts at the top bit of the first
			// byte.
			bytofs2 = lv_idx + i / 8;
			rotmask = 128;
			bitmask = 128 >> (i % 8);
			diff_cnt = 0;

			// count the bits that differ from the bit i positions later
			for (tercnt = 0; tercnt < bitevl_limit && byteofs < lv_idx + lv_cnt && bytofs2 < lv_idx + lv_cnt; tercnt++)
			{
				// At most bitevl_limit pairs are compared per shift, and the walk stops when
				// either pointer leaves the range.
				int these1 = lv_data[ byteofs ] & rotmask;
				int those1 = lv_data[ bytofs2 ] & bitmask;
		    
				if ( (these1 != 0 && those1 == 0) || (these1 == 0 && those1 != 0) ) 
				{
					diff_cnt++;
				}
			 	  
				if ( (rotmask & 1) != 0 )
				{
					rotmask = 128; 
					byteofs++;
				}
				else rotmask >>= 1;
		 	  
				if ( (bitmask & 1) != 0 )
				{
					bitmask = 128;
					bytofs2++;
				}
				else bitmask >>= 1;
			}

			if (tercnt > 0)
			{
				if (diff_cnt < min_match)   min_match = diff_cnt;
				if (diff_cnt > max_match)   max_match = diff_cnt;
			}
			// comparisons is 8 × bytes - i, the number of bit pairs i apart; dev squared over it
			// is the chi-square of the difference count, and the largest value over all shifts is
			// kept. Example: 10 bytes and i = 1 give 79 pairs, and 40 differences give (80 - 79)²
			// / 79 ≈ 0.013.
			comparisons = (long) count_binary + (count_binary - i);  
			long dev = ((long) diff_cnt << 1) - comparisons;
			scf = Math.max(scf, (double) dev * dev / comparisons);
		}

		// m_test_user_entropy_data uses mmp[2] as the degrees of freedom for the largest
		// chi-square.
		mmp = new int[ 3 ];
		mmp[ 0 ] = min_match;
		mmp[ 1 ] = max_match;
		mmp[ 2 ] = bitevl_limit-1;
		if (outvals != null)
		{
			outvals[0] = mmp;
		}
		
		if (retcnt != null)
		{
			retcnt[0] = scf;
		}
		
		return (count_binary);
	}


	/*  ------------------------------------------- 
	    Monobit test: counts the one bits, ret_ones[0] receives the count,
	    retcnt[0] the chi-square value.
	    -------------------------------------------*/
    public static int m_entropy_check_monobit( 
    		byte[] lv_data, int lv_idx, int lv_cnt,
    		int[] ret_ones,
    		double[] retcnt
    )
    {
     	int countbits;  
     	double chisq;
     	long l1, l2;
     	int i;
     	int inpcnt;

     	if ( lv_data == null ) { return (-1); }
     	if ( lv_cnt <= 0 ) { return (-2); }
     	
 			// Whole groups of four bytes are counted with the parallel bit count on a
 			// little-endian word, and the remaining zero to three bytes one at a time.
 			countbits = 0;
 			inpcnt = lv_idx;

 			// Four at a time
 			for ( i = (lv_cnt & ~3); i > 0; i -= 4)
 			{
 				int w, x, y;

 				w = lv_data[inpcnt] & 0xff;
 				inpcnt++;
 				w += (lv_data[inpcnt] & 0xff) << 8;
 				inpcnt++;
 				w += (lv_data[inpcnt] & 0xff) << 16;
 				inpcnt++;
 				w += (lv_data[inpcnt] & 0xff) << 24;
 				inpcnt++;
 				
 				// parallel bit count
 				x = w - ((w >> 1) & 0x55555555);
 				y = (x & 0x33333333) + ((x >> 2) & 0x33333333);
 				// >> 24 is an arithmetic shift, but the summed byte count is at most 32, so the
 				// sign bit is never set.
 				countbits += (((y + (y >> 4)) & 0x0f0f0f0f) * 0x01010101) >> 24;
 			}
 			 
 			// Put the rest in
 			for ( i = (lv_cnt & 3); i > 0; i--) 
 			{
 				int b = lv_data[inpcnt] & 0xff;
 				int n = 0;
 				inpcnt++;
 				while (b != 0) { b &= b - 1; n++; }
 				countbits += n;
 			}

 			// i is half the bit count. Example: 16 bytes give i = 64 and l1 = 128 bits, and 70 one
 			// bits give (128 - 140)² / 128 = 1.125.
 			i = lv_cnt << 2;
 			
 			if (ret_ones != null) { ret_ones[0] = countbits; }
 			
 			l1 = (long) i << 1;
 			l2 = l1 - (countbits + countbits);
 			chisq = (double) (l2 * l2) / l1;
 			
 			if (retcnt != null) { retcnt[0] = chisq; }
 			
 			return (i);
    }


	/* -------------------------------------------
	   Runs test: counts the runs of zeroes and ones by length.
	   retcnt[0] and retcnt[1] receive the chi-square values of both
	   polarities, the return value is the longest run length counted.
	   -------------------------------------------*/
	public static int m_entropy_check_runstest( byte[] lv_data, int lv_idx, int lv_cnt, double[] retcnt )
	{
		int maxrun;
		int nbits;
		int k;
		int[] runs;
		int bitpos;
		int inpcnt;
		int bitwin;
		int avail;
		int runlen;
		short inverted;
		int base;

		if ( lv_data == null ) { return (-1); }
		if ( lv_cnt <= 0 ) { return (-2); }
		if ( lv_cnt < 8 ) { return (-111); }

		// longest run length with an expected count of at least 5
		maxrun = 1;
		// maxrun is the first length k whose expected count (nbits + 3 - k) / 2^(k+2) drops below
		// 5, minus one, raised to at least 5. Example: 16 bytes stop at k = 3 (128 / 32 = 4),
		// giving 2, which is raised to 5; 1000 bytes give maxrun 8.
		nbits = lv_cnt << 3;
		for (k = 1; k < 34; k++)
		{
			if ((double) (nbits + 3 - k) / (maxrun << (k + 2)) < 5.0)
			{
				maxrun = k - 1;
				break;
			}
		}
		if (k >= 34) maxrun = 34;
		if (maxrun < 5) maxrun = 5;

		// runs holds maxrun counters per polarity; runs longer than maxrun are counted in the last
		// counter of their half.
		runs = new int[ (maxrun << 1) + 2 ];
		for (k = 0; k < (maxrun << 1) + 2; k++)
		{
			runs[k] = 0;
		}

		bitpos = 0;
		inpcnt = lv_idx;
		bitwin = lv_data[inpcnt] & 0xff;
		inpcnt++;
		avail = 8;
		runlen = 0;
		// Bits are read from the least significant end of each byte. The window is flipped at the
		// start of every run so that the current run appears as trailing zero bits; the first half
		// of runs then counts runs of zero bits and the second half runs of one bits, and
		// retcnt[0] gets the chi-square of the one runs.
		if ((bitwin & 1) == 0)
		{
			inverted = 1;
			bitwin ^= 0xffffffff;
		}
		else
		{
			inverted = 0;
		}
		base = maxrun * inverted;

		while (true)
		{
			// refill the bit window
			if (avail <= 24)
			{
				if (inpcnt < lv_idx + lv_cnt)
				{
					int nb = lv_data[inpcnt] & 0xff;
					inpcnt++;
					if (inverted != 0)
					{
						nb = ~nb & 0xff;
					}
					bitwin = (bitwin & ((1 << avail) - 1)) | (nb << avail);
					avail += 8;
					continue;
				}
				// Once the input is exhausted, inpcnt still advances on each pass, so the exit
				// test below eventually ends the loop.
				inpcnt++;
			}
			if (runlen == 0)
			{
				inverted = (short) (~inverted & 1);
				base = maxrun * inverted;
				bitwin ^= 0xffffffff;
			}
			if (bitwin == 0)
			{
				runlen += avail;
				bitpos += avail;
				avail = 0;
			}
			else
			{
				int mask = (bitwin ^ (bitwin - 1)) >>> 1;
				int n = 0;
				while (mask != 0)
				{
					mask >>>= 1;
					n++;
				}
				// A run that reaches the end of the window is carried in runlen and continued
				// after the next refill.
				if (n >= avail)
				{
					n = avail;
					runlen += n;
				}
				else
				{
					int len = n + runlen;
					if (len > maxrun) len = maxrun;
					runs[len + (base - 1)]++;
					runlen = 0;
				}
				avail -= n;
				bitwin >>>= n;
				bitpos += n;
			}
			// The loop ends after nbits bits, or 32 passes after the input ran out; a run still
			// open is then counted, and each polarity's counts are compared with the expected
			// (nbits + 3 - k) / 2^(k+2).
			if (inpcnt > lv_idx + lv_cnt + 32 || bitpos >= nbits)
			{
				double chi1;
				double chi0;
				int total;

				if (runlen > 0)
				{
					int len = runlen;
					if (len > maxrun) len = maxrun;
					runs[len + (base - 1)]++;
				}
				chi1 = 0.0;
				chi0 = 0.0;
				total = 0;
				for (k = 1; k <= maxrun; k++)
				{
					double expected = (double) (nbits + 3 - k) / (1 << (k + 2));
					int c0 = runs[k - 1];
					int c1 = runs[k - 1 + maxrun];
					double dv;

					total += c0 * k;
					dv = c0 - expected;
					chi0 += dv * dv / expected;
					total += c1 * k;
					dv = c1 - expected;
					chi1 += dv * dv / expected;
				}
				// The counted run lengths times their counts must not add up to more than nbits;
				// otherwise the result is -112.
				if (total > nbits)
				{
					return (-112);
				}
				if (retcnt != null)
				{
					retcnt[0] = chi1;
					if (retcnt.length > 1)
					{
						retcnt[1] = chi0;
					}
				}
				return (maxrun);
			}
		}
	}

    
	/*-------------------------------------------
	  Two-bit (serial) test: counts the overlapping bit pairs 00, 01, 10 and 11.
	  sdp[0] and sdp[1] hold the zero and one bit counts on entry and
	  receive the pair counts; tret[0] receives the chi-square value.
	  -------------------------------------------*/
	public static int m_entropy_check_twobit( 
			byte[] lv_data, 
			int lv_idx,
			int lv_cnt,
			int[] sdp,
			double[] tret
	) 
	{
		int dataword; 
		int bitme; 
		int zeros;
		int ones;
		int total;
		int pos;
		long sq;
		long l1;
		long l2;
		double chisq, sq4;

		if ( lv_data == null ) { return (-1); }
		if ( lv_cnt <= 0 ) { return (-2); }
		if ( sdp == null ) { return (-3); }
		if ( sdp.length < 4 ) { return (-4); }

		// The counts passed in must add up to 8 × lv_cnt, which m_test_user_entropy_data derives
		// from the monobit result.
		zeros = sdp[0];
		ones = sdp[1];
		if ( zeros + ones != (lv_cnt<<3) )
		{
			return (-5);
		}
		
		for (bitme=0; bitme<4; bitme++) { sdp[ bitme ] = 0; }

		pos = 0;
		dataword = lv_data[pos + lv_idx] & 0xff;
		pos++;
		bitme = 8;

		// Bits are consumed from the low end of a 16-bit window refilled one byte at a time; each
		// step counts the pair formed by the two lowest bits, so 8n bits yield the 8n - 1
		// overlapping pairs that the check below requires.
		while (pos <= lv_cnt) 
		{
			if (bitme == 8 && pos < lv_cnt)
			{
				dataword |= (lv_data[pos + lv_idx] << 8) & 0xff00;
				pos++;
				bitme += 8;
			}
			// The pair index is the earlier bit plus twice the next bit, so 1 means a one followed
			// by a zero.
			sdp[ dataword & 3 ]++;
			dataword >>>= 1;
			if (--bitme <= 1) break;
		}
		
		if ( sdp[0] + sdp[1] + sdp[2] + sdp[3] + 1 != zeros + ones ) { return ( -6 ); }

		sq = 0L;
		for (bitme=0; bitme < 4; bitme++)
		{
			long c = sdp[bitme] & 0xffffffffL;
			sq += c * c;
		}
		
		sq4 = sq << 2;
		total = zeros + ones;
		// chisq = 4 / (n - 1) × Σ pair² - 2 / n × (zeros² + ones²) + 1 for n bits. Example: the
		// byte 0xAA gives 4 pairs of index 2 and 3 of index 1, so 100 / 7 - 64 / 8 + 1 ≈ 7.29.
		chisq = sq4 / (total - 1);
		l1 = zeros & 0xffffffffL;
		l2 = ones & 0xffffffffL;
		chisq = chisq - (double) ((l1 * l1 + l2 * l2) << 1) / total + 1.0;

		if (tret != null) { tret[0] = chisq; }
		return (total);
	}
	
	
	private static int m_hash_highspeed_counter( int[] shaState )
	{
		byte[] bdmy;
		long counter;

		bdmy = new byte[ 8 ];
		
		// Hashes the counter least significant byte first and returns 8, the byte count
		// SysGetEntropy adds to its total.
		counter = m_get_highspeed_counter();
		bdmy[ 0 ] = (byte)( counter        & 255);
		bdmy[ 1 ] = (byte)((counter >>  8) & 255);
		bdmy[ 2 ] = (byte)((counter >> 16) & 255);
		bdmy[ 3 ] = (byte)((counter >> 24) & 255);
		bdmy[ 4 ] = (byte)((counter >> 32) & 255);
		bdmy[ 5 ] = (byte)((counter >> 40) & 255);
		bdmy[ 6 ] = (byte)((counter >> 48) & 255);
		bdmy[ 7 ] = (byte)((counter >> 56) & 255);
		Sha2.SHA256_Update( shaState, bdmy, 0, 8 );

		return (8);
	}

	
	// Returns System.nanoTime() when available (looked up by reflection),
	// otherwise a value derived from the millisecond clock.
	public static long m_get_highspeed_counter()
	{
		long retime;
		Class nprt_class;
		Long expl;

		retime = 0;

		// The lookup is retried on every call while no method is cached and fewer than four
		// fallbacks have been counted; once found, the Method is reused for all later calls.
		if ( dscs_mthd_nano_time == null &&
		     imcs_mthd_nanona_cnt < 4 &&
		     dscs_mthd_nano_time == null )
		{
			try
			{
				nprt_class = Class.forName("java.lang.System");
			}
			catch(Throwable t)
			{
				t.toString();
				nprt_class = null;
			}

			try
			{
				dscs_mthd_nano_time = nprt_class.getMethod( "nanoTime", (java.lang.Class[]) null); //$NON-NLS-1$
			}
			catch(Throwable t)
			{
				t.toString();
				dscs_mthd_nano_time = null;
			}
		}

		expl = null;

		if ( dscs_mthd_nano_time != null )
		{
			try
			{
				expl = (Long) dscs_mthd_nano_time.invoke( null, (java.lang.Object[]) null);
			}
			catch(Throwable invk_t)
			{
				invk_t.toString();
				expl = null;
			}
		}

		if (expl != null)
		{
			retime = expl.longValue(); 
		}
		else
		{
			// A warning prints when the count before incrementing is 0, 1, 2, 3 or a multiple of
			// 512, and another whenever the incremented count is a multiple of 16.
			if ( (imcs_mthd_nanona_cnt > 0) &&
			     (imcs_mthd_nanona_cnt < 4) ||
			     (0 == (imcs_mthd_nanona_cnt % 0x200)) )
			{
				System.out.println("Tunnel Client: method System.nanoTime() not available."); //$NON-NLS-1$
				if (imcs_mthd_nanona_cnt < 0) imcs_mthd_nanona_cnt = 0;
			}
			imcs_mthd_nanona_cnt += 1; 

			if (0 == (imcs_mthd_nanona_cnt & 0x000F))
			{
				System.out.println("Tunnel Client: method System.nanoTime() not available."); //$NON-NLS-1$
			}
			retime = m_get_timemillis_plusguess();
		}
			
		return (retime);
	}

	
	// Millisecond clock scaled to nanoseconds, plus a guess derived from
	// how long it took until the clock changed
	private static long m_get_timemillis_plusguess()
	{
		long sigtime;
		long curtime;
		long l_temp;
		long guess2; 

		// Spins until the millisecond clock changes, reading it at most 2^24 times; guess2 is the
		// number of reads needed.
		sigtime = System.currentTimeMillis();
		curtime = 0L;

		// Go until change
		for ( guess2 = 0L; guess2 < 0x01000000L; guess2++)
		{
			curtime = System.currentTimeMillis();
			if ( curtime != sigtime ) break;
		}

		// The product wraps in 64-bit arithmetic; the left shift followed by the unsigned right
		// shift clears the sign bit, so Math.sqrt receives a non-negative value.
		l_temp = (sigtime * 1000000L * (curtime * 1000000L + guess2)) << 1 >>> 1;

		// The result is the starting millisecond times 1000000 plus a value below 1000000 taken
		// from the square root, again with the sign bit cleared.
		return ((sigtime * 1000000L + (long) Math.sqrt(l_temp) % 1000000L) << 1) >>> 1;
	}

	
	// Hashes random bytes from the SecureRandom implementations of all installed
	// providers into shaState. srCount[0] is raised by 5 per successful source.
	// Returns the number of hashed bytes, or -1 if no SecureRandom was available.
	public static int m_get_entropy_from_securerandom( int[] shaState, int[] srCount )
	{
		int hashed_cnt;
		int prov_cnt;
		int state;
		Method mEnum;
		Method mGetType;
		Method mGetAlg;
		Method mGetInstance;
		Provider[] spv;
		String mStr;
		byte[] bdmy;

		hashed_cnt = 0;
		prov_cnt = 0;
		state = 0;
		mEnum = null;
		mGetType = null;
		mGetAlg = null;
		mGetInstance = null;
		spv = null;

		// A null srCount is replaced by a local array, so the per-source increments are lost to
		// the caller in that case.
		if (srCount == null)
		{
			srCount = new int[1];
		}

		// Each reflective binding must succeed before the next one is tried; the first failure
		// hashes the exception text and leaves the block with state 0, which skips the provider
		// loop and falls back to the default SecureRandom.
		bind:
		{
			Class cl;
			Class clColl;
			Class clService;

			try
			{
				cl = Class.forName( "java.util.Collections" ); //$NON-NLS-1$
			}
			catch( Throwable t )
			{
				mStr = t.toString();
				Sha2.SHA256_Update( shaState, mStr.getBytes(), 0, mStr.getBytes().length );
				hashed_cnt += mStr.getBytes().length;
				break bind;
			}
			try
			{
				clColl = Class.forName( "java.util.Collection" ); //$NON-NLS-1$
			}
			catch( Throwable t )
			{
				mStr = t.toString();
				Sha2.SHA256_Update( shaState, mStr.getBytes(), 0, mStr.getBytes().length );
				hashed_cnt += mStr.getBytes().length;
				break bind;
			}
			try
			{
				mEnum = cl.getMethod( "enumeration", clColl ); //$NON-NLS-1$
			}
			catch( Throwable t )
			{
				mStr = t.toString();
				Sha2.SHA256_Update( shaState, mStr.getBytes(), 0, mStr.getBytes().length );
				hashed_cnt += mStr.getBytes().length;
				break bind;
			}
			try
			{
				clService = Class.forName( "java.security.Provider$Service" ); //$NON-NLS-1$
			}
			catch( Throwable t )
			{
				mStr = t.toString();
				Sha2.SHA256_Update( shaState, mStr.getBytes(), 0, mStr.getBytes().length );
				hashed_cnt += mStr.getBytes().length;
				break bind;
			}
			try
			{
				mGetType = clService.getMethod( "getType", (java.lang.Class[]) null ); //$NON-NLS-1$
			}
			catch( Throwable t )
			{
				mStr = t.toString();
				Sha2.SHA256_Update( shaState, mStr.getBytes(), 0, mStr.getBytes().length );
				hashed_cnt += mStr.getBytes().length;
				break bind;
			}
			try
			{
				mGetAlg = clService.getMethod( "getAlgorithm", (java.lang.Class[]) null ); //$NON-NLS-1$
			}
			catch( Throwable t )
			{
				mStr = t.toString();
				Sha2.SHA256_Update( shaState, mStr.getBytes(), 0, mStr.getBytes().length );
				hashed_cnt += mStr.getBytes().length;
				break bind;
			}
			try
			{
				mGetInstance = SecureRandom.class.getMethod( "getInstance", String.class, String.class ); //$NON-NLS-1$
				prov_cnt = 0;
			}
			catch( Throwable t )
			{
				mStr = t.toString();
				Sha2.SHA256_Update( shaState, mStr.getBytes(), 0, mStr.getBytes().length );
				hashed_cnt += mStr.getBytes().length;
				break bind;
			}
			try
			{
				spv = Security.getProviders();
				state = 1;
			}
			catch( Throwable t )
			{
				mStr = t.toString();
				Sha2.SHA256_Update( shaState, mStr.getBytes(), 0, mStr.getBytes().length );
				hashed_cnt += mStr.getBytes().length;
			}
		}

		if (spv != null)
		{
			prov_cnt = spv.length;
		}
		// With no providers, the loop is skipped and the default SecureRandom is tried.
		if (prov_cnt <= 0)
		{
			state = 0;
		}

		bdmy = new byte[ 32 ];
		if (state == 1)
		{
			// state is reused here: from now on it records whether any provider produced bytes.
			state = 0;
			for (int idx = 0; idx < prov_cnt; idx++)
			{
				SecureRandom csr = null;
				Provider provid = spv[idx];
				String name = provid.getName();
				String version = String.valueOf(provid.getVersion());
				String info;
				String alg;

				// The name, version and info text of every provider are hashed whether or not it
				// offers a SecureRandom.
				Sha2.SHA256_Update( shaState, name.getBytes(), 0, name.getBytes().length );
				hashed_cnt += name.getBytes().length;
				Sha2.SHA256_Update( shaState, version.getBytes(), 0, version.getBytes().length );
				hashed_cnt += version.getBytes().length;
				info = provid.getInfo();
				Sha2.SHA256_Update( shaState, info.getBytes(), 0, info.getBytes().length );
				hashed_cnt += info.getBytes().length;

				alg = m_getPrngAlgorithmForProvid( provid, mEnum, mGetType, mGetAlg, shaState );
				if (alg != null)
				{
					try
					{
						// getInstance is called by reflection with the algorithm and provider
						// name; a failure hashes the exception text and moves on to the next
						// provider.
						csr = (SecureRandom) mGetInstance.invoke( null, alg, name );
					}
					catch( Throwable t )
					{
						mStr = t.toString();
						Sha2.SHA256_Update( shaState, mStr.getBytes(), 0, mStr.getBytes().length );
						hashed_cnt += mStr.getBytes().length;
						csr = null;
					}
				}
				if (csr != null)
				{
					for (int k = 0; k < bdmy.length; k++)
					{
						bdmy[k] = 0;
					}
					csr.nextBytes(bdmy);
					Sha2.SHA256_Update( shaState, bdmy, 0, bdmy.length );
					hashed_cnt += bdmy.length;
					// Each provider that yields 32 bytes adds 32 to the count and 5 to srCount[0];
					// for example, three working providers add 96 and 15.
					srCount[0] += 5;
					state = 1;
				}
			}
		}

		// fall back to the default SecureRandom
		if (state == 0)
		{
			// Reached when binding failed, no provider existed, or none produced bytes.
			SecureRandom csr;

			try
			{
				csr = new SecureRandom();
			}
			catch( Throwable t )
			{
				mStr = t.toString();
				Sha2.SHA256_Update( shaState, mStr.getBytes(), 0, mStr.getBytes().length );
				hashed_cnt += mStr.getBytes().length;
				csr = null;
			}
			if (csr != null)
			{
				for (int k = 0; k < bdmy.length; k++)
				{
					bdmy[k] = 0;
				}
				csr.nextBytes(bdmy);
				Sha2.SHA256_Update( shaState, bdmy, 0, bdmy.length );
				hashed_cnt += bdmy.length;
				srCount[0] += 5;
				state = 1;
			}
		}

		// -1 only when neither a provider nor the default SecureRandom produced bytes; otherwise,
		// bytes hashed from exception texts and provider details are also counted.
		if (state == 0)
		{
			return (-1);
		}
		return (hashed_cnt);
	}


	// Returns the algorithm name of the first SecureRandom service of the provider, or null.
	// Intermediate results and errors are hashed into shaState.
	private static String m_getPrngAlgorithmForProvid( Provider provid, Method mEnum, Method mGetType,
			Method mGetAlg, int[] shaState )
	{
		Class cl;
		Method mGetServices;
		Object services;
		Object svcEnum;
		String mStr;

		// Each step's result is hashed as the decimal string of its hash code, and each failure as
		// the exception text just before returning null.
		try
		{
			cl = provid.getClass();
			mStr = String.valueOf(cl.hashCode());
			Sha2.SHA256_Update( shaState, mStr.getBytes(), 0, mStr.getBytes().length );
		}
		catch( Throwable t )
		{
			mStr = t.toString();
			Sha2.SHA256_Update( shaState, mStr.getBytes(), 0, mStr.getBytes().length );
			return null;
		}

		try
		{
			mGetServices = cl.getMethod( "getServices", (java.lang.Class[]) null ); //$NON-NLS-1$
		}
		catch( Throwable t )
		{
			mStr = t.toString();
			Sha2.SHA256_Update( shaState, mStr.getBytes(), 0, mStr.getBytes().length );
			return null;
		}

		try
		{
			services = mGetServices.invoke( provid, (java.lang.Object[]) null );
			mStr = String.valueOf(services.hashCode());
			Sha2.SHA256_Update( shaState, mStr.getBytes(), 0, mStr.getBytes().length );
		}
		catch( Throwable t )
		{
			mStr = t.toString();
			Sha2.SHA256_Update( shaState, mStr.getBytes(), 0, mStr.getBytes().length );
			return null;
		}

		// Services are walked only when the returned object's class name starts with
		// java.util.Collections; any other class yields null, and the caller then gets no
		// algorithm for this provider.
		if (services.getClass().getName().startsWith("java.util.Collections")) //$NON-NLS-1$
		{
			try
			{
				// mEnum is Collections.enumeration as bound by the caller, so the service
				// collection can be walked as an Enumeration.
				svcEnum = mEnum.invoke( null, services );
				mStr = String.valueOf(svcEnum.hashCode());
				Sha2.SHA256_Update( shaState, mStr.getBytes(), 0, mStr.getBytes().length );
			}
			catch( Throwable t )
			{
				mStr = t.toString();
				Sha2.SHA256_Update( shaState, mStr.getBytes(), 0, mStr.getBytes().length );
				return null;
			}

			while (((Enumeration) svcEnum).hasMoreElements())
			{
				Object service;
				String type;

				try
				{
					Object typeObj;

					service = ((Enumeration) svcEnum).nextElement();
					typeObj = mGetType.invoke( service, (java.lang.Object[]) null );
					mStr = String.valueOf(typeObj.hashCode());
					Sha2.SHA256_Update( shaState, mStr.getBytes(), 0, mStr.getBytes().length );
					type = typeObj.toString();
				}
				catch( Throwable t )
				{
					mStr = t.toString();
					Sha2.SHA256_Update( shaState, mStr.getBytes(), 0, mStr.getBytes().length );
					return null;
				}

				// The first service of type SecureRandom wins, and its algorithm name is returned
				// for the caller to pass to getInstance.
				if (type.equals("SecureRandom")) //$NON-NLS-1$
				{
					try
					{
						Object algObj = mGetAlg.invoke( service, (java.lang.Object[]) null );
						algObj.hashCode();
						return algObj.toString();
					}
					catch( Throwable t )
					{
						mStr = t.toString();
						Sha2.SHA256_Update( shaState, mStr.getBytes(), 0, mStr.getBytes().length );
						return null;
					}
				}
			}
		}

		return null;
	}


}
