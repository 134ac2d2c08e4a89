/*
 * Mutable per-connection state exposed as public fields; the only method is a query on the receive
 * queue. Fixed-size buffers such as the randoms, masterKey, hash states and per-direction key and
 * IV arrays are allocated when the object is built, while keyBlock, plaintext, recordIn,
 * handshakeBuf, sessionId, the cipher state arrays and the key exchange objects start null. Send
 * and receive each have a parallel set of key, IV, work array and DCDR fields.
 */
package crypto.ssl;

/** Handshake and record layer state of a connection. */
public class CS {
	public int ARM;
	public int ARL;
	public int CRM;
	public int CRL;
	public int RM;
	public int RL;
	public int ATM;
	public int ATL;
	public int CTM;
	public int CTL;
	public int TM;
	public int TL;
	public HOCSPPAR pOc;
	public CF pCF;
	public byte[] pPN;
	public byte[] pPC;
	public int PCL;
	public byte[] PCH = new byte[20];
	public int hashA;
	public int hashB;
	public byte CM;
	public byte HM;
	public byte RN;
	public int DA;
	public int AA;
	public byte dirtyFlag;
	public byte errorCode;
	public Object EO;
	public short fragmentLen;
	public byte[] sendSeq = new byte[17];
	public byte[] receiveSeq = new byte[17];
	public byte[] iBuf = new byte[33];
	public byte jFlag;
	public byte compression;
	public byte kFlag1;
	public byte lFlag;
	public short lLength2;
	public int qCount;
	public long recordCounter;
	public byte UM;
	public byte uFlag2;
	public byte vuFlag;
	public short wLength;
	public byte receiveClosed;
	public int macLen;
	public int blockLen;
	public int suite;
	public byte[] abyc_remote_sig_algs;
	public RsaKey keyExchangeA;
	public RsaKey keyExchangeB;
	public DsaParams tmpDsaParams1;
	public DsaParams tmpDsaParams2;
	public DhGroup groupB;
	public DhGroup groupC;
	public RsaKey keyExchangeC;
	public DhGroup tmpGroup;
	/**
	 * Both randoms are 32 bytes, the SSL/TLS hello random size, and are allocated here so they
	 * never start null.
	 */
	public byte[] clientRandom = new byte[32];
	public byte[] serverRandom = new byte[32];
	public int keyLen;
	public byte[] keyBlock;
	/**
	 * 48 bytes, the SSL/TLS master secret length.
	 */
	public byte[] masterKey = new byte[48];
	public byte qFlag;
	public byte rFlag;
	public byte sFlag;
	public byte tFlag;
	public byte sendClosed;
	public byte vFlag;
	public byte vbFlag;
	public byte wFlag;
	public byte yFlag;
	public byte zFlag;
	/**
	 * The MD5, SHA-1 and SHA-256 states use int arrays because these hashes work on 32-bit words;
	 * the SHA-384 and SHA-512 states below use long arrays for their 64-bit words.
	 */
	public int[] md5State = new int[24];
	public int[] sha1State = new int[24];
	public int[] sha256State = new int[27];
	public long[] ailc_sha384_state = new long[27];
	public long[] HandshakeSHA512_State = new long[27];
	public byte[] hashBuf1 = new byte[37];
	public byte[] hashBuf2 = new byte[37];
	public byte sendActive;
	public byte[] sessionId;
	public byte flagA3;
	public byte flagA4;
	public byte flagA5;
	public byte[] sendMacKey = new byte[32];
	public byte[] sendKey = new byte[32];
	public byte[] sendIv = new byte[16];
	public byte[] ivA9 = new byte[8];
	public int[] workB1 = new int[28];
	public int[] workB2 = new int[28];
	public byte[] sendRc4State;
	public short[] shortsB4;
	public int[] sendKeys1;
	public int[] sendKeys2;
	public int[] sendKeys3;
	public int[] intsB8;
	public DCDR encoder;
	public byte receiveActive;
	public byte flagC3;
	public byte flagC4;
	public byte[] receiveMacKey = new byte[32];
	public byte[] receiveKey = new byte[32];
	public byte[] receiveIv = new byte[16];
	public byte[] ivC8 = new byte[8];
	public int[] workC9 = new int[28];
	public int[] workD1 = new int[28];
	public byte[] receiveRc4State;
	public short[] shortsD3;
	public int[] receiveKeys1;
	public int[] receiveKeys2;
	public int[] receiveKeys3;
	public int[] intsD7;
	public DCDR decoder;
	public byte flagE1;
	public byte flagE2;
	public byte flagE3;
	public byte flagE4;
	public byte[] keyE5 = new byte[32];
	public byte[] keyE6 = new byte[32];
	public byte[] ivE7 = new byte[16];
	public byte flagE8;
	public byte flagE9;
	public byte flagF1;
	public byte flagF2;
	public byte[] keyF3 = new byte[32];
	public byte[] keyF4 = new byte[32];
	public byte[] ivF5 = new byte[16];
	public int intF6;
	/**
	 * Five bytes: an SSL/TLS record header is one type byte, a two-byte version and a two-byte
	 * length.
	 */
	public byte[] recordHeader = new byte[5];
	public int plaintextLen;
	public int intF0;
	public byte[] plaintext;
	public int recordInLen;
	public int intG2A;
	public int intG2;
	public int intG3;
	public int intG4;
	/**
	 * Head and tail of a TQ chain linked through TQ.next; holding the tail lets an entry be linked
	 * in at the end without walking the chain.
	 */
	public TQ txFirst;
	public TQ txLast;
	public TQ txPendingFirst;
	public TQ txPendingLast;
	public byte[] recordIn;
	public int intH1A;
	public int intH1;
	public int intH2;
	public int intH3;
	public byte changeCipherReceived;
	public byte flagH5;
	public byte flagH6;
	public byte flagH7;
	public byte flagH8;
	public byte flagH9;
	public byte flagI1;
	public byte[] bytesI2 = new byte[4];
	public int intI3;
	public byte[] handshakeBuf;
	public int handshakeStart;
	public int handshakeEnd;
	public int handshakeError;
	/** queue of received data */
	public RQ rxFirst;
	public RQ rxLast;
	public SRP_SESSION_PARAMS[] adsc_srp_params;

	/**
	 * True while rxFirst is non-null, so code that unlinks the last RQ must also clear rxFirst;
	 * rxLast is not consulted.
	 */
	public boolean m_has_rx_data() {
		return rxFirst != null;
	}
}
