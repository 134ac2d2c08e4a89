/*
 * Connects an SSL layer to an external certificate store and signer that are reached through a
 * native interface object. HSSL_InitExtCertLib must succeed first: it loads the interface,
 * initialises the native crypto API and stores the resulting HEXTCST in the context. Every native
 * wrapper returns -6101 until IntfLoadedFlag is set, and each folds negative native codes to their
 * low 16 bits. The two tree builders ask the store for blocks of length-prefixed certificates,
 * parse them from last to first, skip any already in the tree, and add each one with an alias name
 * to growing chunk arrays. The tree is rebuilt after each addition and must grow. Selection
 * filters the end certificates of a tree and lets the native library choose when the choice is not
 * clear, and signing turns native signatures into RSA byte order or DER-encoded DSA.
 */
package crypto.ssl;

/**
 * Has only static methods, so all state lives in the HEXTCST the caller passes in; tree building
 * writes its MaxCCAllocLen, which end certificate selection later reads to size its result buffer.
 */
public class hextcert
{
/**
 * Loads the native interface, initialises the crypto API and stores the
 * interface structure in cCtx.pEC.
 * @return error code (0 for success)
 */
public static int HSSL_InitExtCertLib(CF cCtx)
{
HEXTCST hCEC;
int InitStatus, Retstatus = 0;
int[] InitReport = new int[1];
byte[][] cachePath = new byte[1][];
int[] cachePathLen = new int[1];
// A null context returns -1 before anything is loaded.
if(cCtx == null)
	return -1;
hCEC = new HEXTCST();
if(hCEC == null)
	return -6102;

// LoadExtJClass fills cachePath[0] and cachePathLen[0] with the user home path bytes, which are
// then passed as the home directory to the native init; any nonzero code is returned unchanged.
Retstatus = LoadExtJClass(hCEC, cachePath, cachePathLen);
if(Retstatus != 0)
	return Retstatus;					/*****  EXIT 1 *****/

// InitReport is an out value: the native init must return 0 and also set InitReport[0] to 1,
// otherwise the result is -6107 or -6108.
InitReport[0] = 0;
// cCtx.pED is passed as the application data with offset 0 and cCtx.EL as its length.
InitStatus = HSSL_InitCryptoApiDll(hCEC, 0, cachePath[0], 0, cachePathLen[0],
 		cCtx.pED, 0, cCtx.EL, InitReport);
if(InitStatus != 0)
	return -6107;						/*****  EXIT 2 *****/

if(InitReport[0] != 1)
	return -6108;						/*****  EXIT 3 *****/

// pEC is set only on full success, so a failed init leaves the context's earlier pEC as it was.
cCtx.pEC = hCEC;
return 0;
}
public static void FreeExtCertStruc(HEXTCST hstruc)
{
	if(hstruc != null)
		hstruc = null;
}
/**
 * Creates ParFM by reflection and asks it for the user home path, then loads the native library
 * and constructs the interface object with that path. The object is stored in ps and the structure
 * is flagged as loaded; the error codes are -6103 for the path, -6104 for a missing class or
 * library, and -6106 for other failures.
 */
private static int LoadExtJClass(HEXTCST ps, byte[][] cachePath, int[] cachePathLen)
{
	String sCachePath = null;
	byte[] bCachePath;
	int[] InitStatus = new int[1];
	HOBsecJNI pExtJB;
	Object pPathRes = new Object();
	ParFM nativeParFM;
	try {
		// A ClassNotFoundException maps to -6104; any other Throwable, such as an instantiation,
		// access or cast failure, maps to -6106.
		nativeParFM = (ParFM)Class.forName("crypto.ssl.ParFM").newInstance();
		}
	catch (Throwable e) 
		{
		if (e instanceof ClassNotFoundException)
			return -6104;
		else
			return -6106;
		}
	
	// Preset to -1 so that a getUserHome call which returns 0 without setting a length is still
	// rejected by the check below.
	cachePathLen[0] = -1;
	
	if((nativeParFM.getUserHome(cachePath, cachePathLen)) != 0)
		return -6103;								/*****	EXIT 1 PATH DLL  *****/
	if(cachePathLen[0] < 0)
		return -6103;								/*****	EXIT 1 PATH DLL  *****/
	bCachePath = cachePath[0];
	// A zero length leaves sCachePath null, and the constructor receives null as the path.
	if(cachePathLen[0] > 0)
		sCachePath = new String(bCachePath, 0, cachePathLen[0]);
	int libInit;
	// pPathRes.getClass() is Object.class; a negative result is printed and returned as -6104.
	if((libInit = nativeParFM.loadJNIntfNat(pPathRes.getClass())) < 0)
		{
		System.out.println("ZIP Load failed, Retcode: " + libInit);
		return -6104;
		}
	
	// The status is preset to -3 so the constructor must overwrite it. Status -1 maps to -6104,
	// and any other negative status, including an untouched -3, maps to -6106.
	InitStatus[0] = -3;
	pExtJB = new HOBsecJNI(sCachePath, InitStatus);
	if(InitStatus[0] < 0)
		{
		if(InitStatus[0] == -1)
			return -6104;							/***** EXIT 2 DLL NOT FOUND *****/
		else
			return -6106;							/***** EXIT 3 DLL INIT ERROR *****/
		}
    // These are the only two fields set here; IntfLoadedFlag is the gate that every native wrapper
    // in this class checks.
    ps.claHobSecJni = pExtJB;
    ps.IntfLoadedFlag = 1;

    return 0;										/*****  EXIT 0 *****/
}
private static int HSSL_InitCryptoApiDll(HEXTCST ps, int ifVersion,
	byte[] homeDir, int homeDirOff, int homeDirLen,
	byte[] appData, int appDataOff, int appDataLen, int[] status)
{
	int Retcse;
	if(ps == null)
		return -1;
	if(ps.IntfLoadedFlag == 0)
		return -6101;
	Retcse = ((HOBsecJNI)ps.claHobSecJni).InitCryptoApiDll(ifVersion, homeDir, homeDirOff, 
 		homeDirLen, appData, appDataOff, appDataLen, status);
	if(Retcse < 0)
		Retcse = -(-Retcse & 0x0000ffff);

	return Retcse;

}
/**
 * Reads the client certificate chains from the external store and packs them
 * into one tree. LDigResp and lenLDR receive the packed data, CerCurv and lenCC
 * the 3 byte tag, erg receives 0.
 * @return error code
 */
public static int HSSL_CreateExtStoreCertTree(HEXTCST ps, byte[][] LDigResp, int[] lenLDR, 
	byte[][] CerCurv, int[] lenCC, int[] erg)
{
	int Retcode, i;
	// posA and posB are a cursor into the store that the native library moves forward on each
	// query; lastPosA and lastPosB keep their earlier values so the loop can tell when the cursor
	// has stopped moving.
	int[] posA = new int[]{0};
	int[] posB = new int[]{0};
	byte[][] pCCBuf = new byte[][]{null};
	int[] lCCBlock = new int[1];
	int[] lBuBf = new int[1];
	CertificateData[] pCI = new CertificateData[1];
	CertificateData pMem;
	byte[] TOPar;
	int cntChain = 0;
	int lastPosA, lastPosB, lenBuffer = 0;
	// prevRc and prevTotal are the role counts of the tree before a certificate is added; the
	// rebuilt tree must raise the total, and for a CA it must also raise rc.
	int prevRc = 0, prevTotal = 0;
	int[] positions = null;
	int[] newPositions;
	CertChain[] pChain = new CertChain[1];
	CertChain pPrvChain = null;
	int[] certMatch = new int[1];
	int hashlen, recFlags, isCA;
	byte[][] wCert = new byte[1][];
	byte[][] blRig = new byte[1][];
	BlockChain[] cert2Session = new BlockChain[1];
	BlockChain[] issuer2Session = new BlockChain[1];
	BlockChain rCert = null;
	BlockChain rPar = null;
	// hmaa is the 3 byte tag given to tree generation and packing, and it is copied out to CerCurv
	// on success.
	byte[] hmaa = new byte[]{'H','O', 'B'};
	int Magic, cntFound, lenFound;
	int puffer = 0, plausTest = 0;
	// chainNo stays 0, so every query uses the same index and only the posA and posB cursor
	// changes from one query to the next.
	int chainNo = 0;	/* query index passed to the native library */
	 
	lastPosA = lastPosB = -1;
	wCert[0] = null;
	// Each pass uses two calls. The first call has no buffer and reports the certificate count in
	// lCCBlock and the byte length in lBuBf; the second call fills a buffer of that size.
	do
		{
		pCCBuf[0] = null;
		lCCBlock[0] = 0;
		lBuBf[0] = 0;
		Retcode = HSSL_GetClntCChainForAuthent(ps, null, 0, 0, null, 0, 0, null, 
			0, 0, chainNo, posA, posB, null, lCCBlock, lBuBf);
		if(Retcode < 0)
			break;
		// A negative count or length, or certificates reported with no bytes, gives -6110.
		if(lCCBlock[0] < 0 || lBuBf[0] < 0 || (lCCBlock[0] > 0 && lBuBf[0] <= 0))
			{
			Retcode = -6110;							/* Implausible !! */
			break;
			}
		// When the count or the length is zero, no block was delivered and the pass goes on to the
		// cursor check at its end.
		if(lCCBlock[0] != 0 && lBuBf[0] != 0)
			{
			// Magic is lBuBf plus 3, rounded down to an even number: lBuBf 5 gives 8 and lBuBf 6
			// also gives 8, so there are always at least 2 spare bytes.
			Magic = (0x03 + lBuBf[0]) & 0xfffffffe;

			pCCBuf[0] = new byte[Magic];
			if(pCCBuf[0] == null)
				{
				Retcode = -3;
				break;
				}
			// lenBuffer keeps the largest buffer used; on success it is stored in
			// ps.MaxCCAllocLen.
			lenBuffer = (lenBuffer > Magic) ? lenBuffer : Magic;
			// The cursor is saved before the filling call, so the alias names record the position
			// at which this block was fetched.
			lastPosA = posA[0];
			lastPosB = posB[0];
			lCCBlock[0] = 0;
			// For the filling call, the count is reset and lBuBf holds the capacity of the buffer.
			lBuBf[0] = Magic;
			Retcode = HSSL_GetClntCChainForAuthent(ps, null, 0, 0, null, 0, 0, null, 
				0, 0, chainNo, posA, posB, pCCBuf, lCCBlock, lBuBf);
			cntFound = lCCBlock[0];
			lenFound = lBuBf[0];
			if(Retcode < 0)
				break;

			// The filling call must report at least one certificate and some bytes, otherwise the
			// result is -6110.
			if(cntFound <= 0 || lenFound <= 0)
				{Retcode = -6110; break;}

/* extract single certificates from block, last one first */
			TOPar = pCCBuf[0];
			// i counts the records still to be handled; they are taken last first, and each search
			// starts again from the front of the block.
			i = cntFound;
			Retcode = 0;
			while(i > 0)
/* find record i - 1: each record is a 4 byte big endian length followed by the data */
				{
				puffer = 0;
				plausTest = 0;
				// Reads a 4 byte big endian length at puffer and stops at record i - 1. For the
				// block 00 00 00 02 AA BB 00 00 00 01 CC with lenFound 11 and i 2, seek 0 reads
				// length 2 and skips on to offset 6; seek 1 reads length 1 and stops with the data
				// at offset 10.
				for(int seek = 0; ; seek++)
					{
					// Both the header and the data must lie within lenFound, otherwise the result
					// is -6111.
					if((puffer + 3) >= lenFound)
						{Retcode = -6111; break;}
					plausTest = (short)TOPar[puffer + 3] & 0x000000ff;
					plausTest |= ((short)TOPar[puffer + 2] & 0x000000ff) << 8;
					plausTest |= ((short)TOPar[puffer + 1] & 0x000000ff) << 16;
					plausTest |= ((short)TOPar[puffer] & 0x000000ff) << 8 << 16;
					puffer += 4;
					if(puffer + plausTest > lenFound)
						{Retcode = -6111; break;}
					// Retcode 1 marks the record as found without being taken for an error; the
					// parse call below overwrites it.
					if(seek + 1 == i)
						{Retcode = 1; break;}
					else
						puffer += plausTest;
					}
				if(Retcode < 0)
					break;
				i--;
			
				// Positive parse codes are negated so that they also end the outer loop.
				Retcode = Asn1DnCodec.parseCertificateInternal(TOPar, puffer, plausTest, 0, 1, null, 0, pCI);
		
				if(Retcode !=  0)
					{Retcode = (Retcode > 0) ? -Retcode : Retcode; break;}
				pMem = pCI[0];
				// Bit 0 of Flg marks a CA certificate.
				isCA = ((pMem.Flg & 1) == 0) ? 0 : 1;
				if(pPrvChain != null)
					{
					// pCn holds 8 ints per node, and slot 3 indexes pCl. Hash mode 1 is used when
					// both certificates are CAs and mode 2 otherwise; certMatch 0 means the
					// certificate is already in the tree.
					for(int j = 0; j < pPrvChain.cn; j++)
						{
						certMatch[0] = -1;
						int k = pPrvChain.pCn[(j * 8) + 3];
						hashlen = 2;
						if(isCA != 0 && (pPrvChain.pCl[k].Flg & 1) != 0)
							hashlen = 1;
						Retcode = Asn1DnCodec.compareCertificates(pMem, pPrvChain.pCl[k], 
						hashlen, certMatch);
						if(Retcode !=  0)
							break;
						if(certMatch[0] == 0)
							break;
						}
					if(Retcode !=  0)
						break;
					// The continue moves on to the next record, since i has already been
					// decremented.
					if(certMatch[0] == 0)
						continue; 		/* certificate already contained in the chain */
					// Stores the counts of the current tree before this certificate is added.
					prevRc = pPrvChain.rc;
					prevTotal = pPrvChain.rc + pPrvChain.sc + pPrvChain.rsc + 
						pPrvChain.dsc + pPrvChain.dhrc + pPrvChain.dhdc;
					}
				Retcode = GetSubjectItemName(pMem, blRig, lBuBf);
				if(Retcode < 0)
					break;
				plausTest = lBuBf[0];
				// Builds the alias from the subject item and the saved cursor: for subject abc,
				// lastPosB 7, lastPosA 3 and i 0 it gives abc : 7 3 0.
				Retcode = GetAliasName(blRig[0], plausTest, lastPosB, lastPosA, i, blRig, lBuBf);
				if(Retcode < 0)
 					break;
				plausTest = lBuBf[0];
				wCert[0] = null;
				certMatch[0] = -1;
				// The record for i == 0 is the first one in the block and is handled last; it gets
				// bit 2 in addition to 5.
				recFlags = 5;
				if(i == 0)
					recFlags |= 2;	
				// Encodes the certificate DER with the 1-based number cntChain + 1 and the alias.
				// The result goes to wCert[0] and its length to certMatch[0], which here holds a
				// length rather than a match value.
				Retcode = Asn1DnCodec.encodeRecord(pMem.Cer.p[0].b, pMem.Cer.p[0].o, pMem.Cer.p[0].l, 
					cntChain + 1, blRig[0], plausTest, recFlags, 0x03, wCert, certMatch);

				if(Retcode != 0)
					break;

				// The array is rebuilt with cntChain + 1 slots: earlier slots are copied from
				// rCert and the new record goes last. The issuer array below is built the same way
				// from rPar with the alias names.
				Retcode = Asn1DnCodec.allocChunkArray(cert2Session, cntChain + 1);
				if(Retcode != 0)
					break;
				if(rCert != null)
					{
					Retcode = Asn1DnCodec.encodeField(rCert, 0, cert2Session[0], 0, cntChain, 0);
					if(Retcode != 0)
						break;
					}
				cert2Session[0].p[cntChain].b = wCert[0];
				cert2Session[0].p[cntChain].o = 0;
				cert2Session[0].p[cntChain].l = certMatch[0];
				
				Retcode = Asn1DnCodec.allocChunkArray(issuer2Session, cntChain + 1);
				if(Retcode != 0)
					break;
				if(rPar != null)
					{
					Retcode = Asn1DnCodec.encodeField(rPar, 0, issuer2Session[0], 0, cntChain, 0);
					if(Retcode != 0)
						break;
					}
				issuer2Session[0].p[cntChain].b = blRig[0];
				issuer2Session[0].p[cntChain].o = 0;
				issuer2Session[0].p[cntChain].l = plausTest;

				// positions grows by one entry each time, and the new entry is the 1-based count,
				// so after three certificates it holds 1, 2, 3.
				if((newPositions = new int[cntChain + 1]) == null)
					{Retcode = -3; break;}
				puffer = 0;
				if(positions != null)
					for(; puffer < cntChain; puffer++)
						newPositions[puffer] = positions[puffer];
				newPositions[puffer] = cntChain + 1;

				pChain[0] = null;
				// The whole tree is generated again from all records. pPrvChain is replaced before
				// the code is checked, so the duplicate test for the next record uses the newest
				// tree.
				Retcode = Asn1DnCodec.GenTreeFromASN1DatArrayDescEX(cert2Session[0], 
					0x02, 1, 1, hmaa, 3, pChain);
				
				pPrvChain = pChain[0];
				if(Retcode != 0)
					break;
				// A CA must raise rc and a non-CA must leave it unchanged; in both cases the total
				// must grow, otherwise the result is -6112.
				if(isCA != 0)
					{
					if(pPrvChain.rc <= prevRc)
						{Retcode = -6112; break;}
					}
				else if(pPrvChain.rc != prevRc)
					{Retcode = -6112; break;}
				if((pPrvChain.rc + pPrvChain.sc + pPrvChain.rsc + 
					pPrvChain.dsc + pPrvChain.dhrc + pPrvChain.dhdc) <= 
					prevTotal)
					{Retcode = -6112; break;}

				// The old arrays are released only after the new tree is accepted; the session
				// holders are then cleared so that only rCert and rPar hold the current arrays.
				Asn1DnCodec.releaseChunkArray(rCert);
				Asn1DnCodec.releaseChunkArray(rPar);
				rCert = cert2Session[0];
				cert2Session[0] = null;
				rPar = issuer2Session[0];
				issuer2Session[0] = null;
				positions = newPositions;
				cntChain++;
				}
			if(Retcode < 0)
				break;
			// In a do-while the continue goes straight to the condition, so after a block the
			// cursor check is skipped and the store is queried again.
			continue;
			}
		// When no block was delivered, the loop stops if the cursor has not moved since the last
		// saved position; otherwise it saves the position and queries again.
		if(posA[0] == lastPosA && posB[0] == lastPosB)
			break;
		lastPosA = posA[0];
		lastPosB = posB[0];
		}
	while(Retcode >= 0);
	pCCBuf[0] = null;

	if(Retcode >= 0)
		{
		// A run that ends without error but collected no certificate gives -6113.
		if(cntChain <= 0)
			Retcode = -6113;
		else
			{
			wCert[0] = null;
			certMatch[0] = 0;
			// packBlocks combines the tag, the positions and the certificate and alias arrays into
			// one buffer, which it returns in wCert[0] with its length in certMatch[0].
			Retcode = hsslglib.packBlocks(hmaa, 0, hmaa.length,0,4, cntChain,
				positions, rCert, rPar, wCert, certMatch);
			}
		}
	// Bit 0 of f is set on both current arrays before their final release, whether the run
	// succeeded or not.
	if(rCert != null)
		{rCert.f |= 1; Asn1DnCodec.releaseChunkArray(rCert);}
	if(rPar != null)
		{rPar.f |= 1; Asn1DnCodec.releaseChunkArray(rPar);}
	// The outputs are written only on success, and each output parameter is optional.
	if(Retcode >= 0)
		{
		if(LDigResp != null)
			{
			LDigResp[0] = wCert[0];
			}
		wCert[0] = null;
		if(lenLDR != null)
			lenLDR[0] = certMatch[0];
		if(CerCurv != null)
			{
			CerCurv[0] = new byte[3];
			if(CerCurv[0] != null)
				System.arraycopy(hmaa, 0, CerCurv[0], 0, 3);
			}
		if(lenCC != null)
			lenCC[0] = hmaa.length;
  		if(erg != null)
			erg[0] = 0;
		// Selection later sizes its native result buffer from this value.
		ps.MaxCCAllocLen = lenBuffer;
		}
	wCert[0] = null;
 	return Retcode;
}
/**
 * Builds the issuer chain of the given certificates from the external store,
 * starting with the last one. The chain is returned in pChain[0].
 * @return error code
 */
public static int HSSL_GetIssuerCertChainFromExt(HEXTCST ps, CertificateData[] child, int count, 
 	CertChain[] pChain)
{
	int Retcode, i, k;
	int[] cntBuf = new int[1];
	int[] lBuBf = new int[1];
	int[] lCCBlock = new int[1];
	int[] certMatch = new int[1];
	CertificateData[] pCI = new CertificateData[1];
	CertificateData pMem;
	byte[][] pCCBuf = new byte[][]{null};
	byte[] TOPar;
	int cntChain = 0;
	int puffer = 0, plausTest = 0;
	int prevRc = 0, prevTotal = 0;
	int cntFound, lenFound, isCA;
	int[] positions = null;
	int[] newPositions;
	CertChain[] pChain2 = new CertChain[1];
	CertChain pPrvChain = null;
	byte[][] wCert = new byte[1][];
	byte[][] blRig = new byte[1][];
	BlockChain[] cert2Session = new BlockChain[1];
	BlockChain[] issuer2Session = new BlockChain[1];
	BlockChain rCert = null;
	BlockChain rPar = null;
	byte[] hmaa = new byte[]{'H','O', 'B'};
 
	// A null child or pChain gives -1, and a count of zero or less gives -6115.
	if(child == null || pChain == null)
		return -1;
	if(count <= 0)
		return -6115;
	pChain[0] = null;
	// k is decremented at the top of the loop, so child[count - 1] is handled first and child[0]
	// last.
	k = count;
	do
		{
		k--;
		pMem = child[k];
		pCCBuf[0] = null;
		cntBuf[0] = 0;
		lBuBf[0] = 0;
		// Flag 1 with a null buffer asks only for the count and length; the buffer that follows
		// gets 2 spare bytes.
		Retcode = HSSL_GetCChainForSrvrVerify(ps, 
			pMem.Cer.p[0].b, pMem.Cer.p[0].o, pMem.Cer.p[0].l, 
			1, null, cntBuf, lBuBf);
		if(Retcode < 0)
			break;
		// A certificate whose issuers are not found in the store adds nothing, and the loop moves
		// on to the next child.
		if(cntBuf[0] > 0)
			{
			lenFound = lBuBf[0] + 2;
			pCCBuf[0] = new byte[lenFound];
			if(pCCBuf[0] == null)
				{Retcode = -3; break;}
			cntBuf[0] = 0;
			lBuBf[0] = lenFound;
			Retcode = HSSL_GetCChainForSrvrVerify(ps, 
				pMem.Cer.p[0].b, pMem.Cer.p[0].o,
				pMem.Cer.p[0].l, 1, pCCBuf, cntBuf, lBuBf);
			cntFound = cntBuf[0];
			lenFound = lBuBf[0];
			if(Retcode < 0)
				break;
			// An empty fill result gives -6116.
			if(cntFound <= 0 || lenFound <= 0)
				{Retcode = -6116; break;}

/* extract single certificates from block, last one first */
			TOPar = pCCBuf[0];
			i = cntFound;
			Retcode = 0;
			while(i > 0)
/* find record i - 1: each record is a 4 byte big endian length followed by the data */
				{
				puffer = 0;
				plausTest = 0;
				for(int seek = 0; ; seek++)
					{
					// A header or data that runs past lenFound gives -6117.
					if((puffer + 3) >= lenFound)
						{Retcode = -6117; break;}
					plausTest = (short)TOPar[puffer + 3] & 0x000000ff;
					plausTest |= ((short)TOPar[puffer + 2] & 0x000000ff) << 8;
					plausTest |= ((short)TOPar[puffer + 1] & 0x000000ff) << 16;
					plausTest |= ((short)TOPar[puffer] & 0x000000ff) << 8 << 16;
					puffer += 4;
					if(puffer + plausTest > lenFound)
						{Retcode = -6117; break;}
					if(seek + 1 == i)
						{Retcode = 1; break;}
					else
						puffer += plausTest;
					}
				if(Retcode < 0)
					break;
				i--;
			
				Retcode = Asn1DnCodec.parseCertificateInternal(TOPar, puffer, 
					plausTest, 0, 1, null, 0, pCI);
		
				// A positive parse code ends this child's records but not the outer loop, since
				// only negative codes break it below; that code is what the method finally
				// returns.
				if(Retcode != 0)
					break;
				// From here on pMem is the parsed issuer; the next pass reads child[k] again.
				pMem = pCI[0];
				isCA = ((pMem.Flg & 1) == 0) ? 0 : 1;
				if(pPrvChain != null)
					{
					// An issuer that an earlier certificate of child already brought is skipped.
					certMatch[0] = -1;
					for(int j = 0; j < pPrvChain.cn; j++)
						{
						int n = pPrvChain.pCn[(j * 8) + 3];
						Retcode = Asn1DnCodec.compareCertificates(pMem, pPrvChain.pCl[n], 
							(isCA != 0 && (pPrvChain.pCl[n].Flg & 1) != 0) ? 1 : 2, certMatch);
						if(Retcode != 0 || certMatch[0] == 0)
							break;
						}
					if(Retcode != 0)
						break;
					if(certMatch[0] == 0)
						continue; 		/* certificate already contained in the chain */
					prevRc = pPrvChain.rc;
					prevTotal = pPrvChain.rc + pPrvChain.sc + pPrvChain.rsc + 
						pPrvChain.dsc + pPrvChain.dhrc + pPrvChain.dhdc;
					}
				
				Retcode = GetSubjectItemName(pMem, blRig, lBuBf);
				if(Retcode < 0)
					break;
				plausTest = lBuBf[0];
				// No cursor applies here, so the alias is only the name and i, for example abc :
				// 0.
				Retcode = GetAliasName(blRig[0], plausTest, -1, -1, i, blRig, lBuBf);
				if(Retcode < 0)
 					break;
				plausTest = lBuBf[0];
				wCert[0] = null;
				lCCBlock[0] = -1;
				// The records here always get flags 5, without the bit 2 used for the last record
				// of a store block.
				Retcode = Asn1DnCodec.encodeRecord(pMem.Cer.p[0].b, pMem.Cer.p[0].o, pMem.Cer.p[0].l, 
					cntChain + 1, blRig[0], plausTest, 5, 0x03, wCert, lCCBlock);
				if(Retcode != 0)
					break;

				Retcode = Asn1DnCodec.allocChunkArray(cert2Session, cntChain + 1);
				if(Retcode != 0)
					break;
				if(rCert != null)
					{
					Retcode = Asn1DnCodec.encodeField(rCert, 0, cert2Session[0], 0, cntChain, 0);
					if(Retcode != 0)
						break;
					}
				cert2Session[0].p[cntChain].b = wCert[0];
				cert2Session[0].p[cntChain].o = 0;
				cert2Session[0].p[cntChain].l = lCCBlock[0];
				
				Retcode = Asn1DnCodec.allocChunkArray(issuer2Session, cntChain + 1);
				if(Retcode != 0)
					break;
				if(rPar != null)
					{
					Retcode = Asn1DnCodec.encodeField(rPar, 0, issuer2Session[0], 0, cntChain, 0);
					if(Retcode != 0)
						break;
					}
				issuer2Session[0].p[cntChain].b = blRig[0];
				issuer2Session[0].p[cntChain].o = 0;
				issuer2Session[0].p[cntChain].l = plausTest;

				if((newPositions = new int[cntChain + 1]) == null)
					{Retcode = -3; break;}
				puffer = 0;
				if(positions != null)
					for(; puffer < cntChain; puffer++)
						newPositions[puffer] = positions[puffer];
				newPositions[puffer] = cntChain + 1;

				// Each new tree goes into pChain2 and becomes pPrvChain, which is used for the
				// next duplicate check and is the chain returned at the end.
				Retcode = Asn1DnCodec.GenTreeFromASN1DatArrayDescEX(cert2Session[0], 
					0x02, 1, 1, hmaa, 3, pChain2);
				
				pPrvChain = pChain2[0];
				if(Retcode != 0)
					break;
				// The same growth rules as in the store tree apply here, with -6118 when they
				// fail.
				if(isCA != 0)
					{
					if(pPrvChain.rc <= prevRc)
						{Retcode = -6118; break;}
					}
				else if(pPrvChain.rc != prevRc)
					{Retcode = -6118; break;}
				if(pPrvChain.rc + pPrvChain.sc + pPrvChain.rsc +
					pPrvChain.dsc + pPrvChain.dhrc + pPrvChain.dhdc <= prevTotal)
					{Retcode = -6118; break;}

				Asn1DnCodec.releaseChunkArray(rCert);
				Asn1DnCodec.releaseChunkArray(rPar);
				rCert = cert2Session[0];
				cert2Session[0] = null;
				rPar = issuer2Session[0];
				issuer2Session[0] = null;
				positions = newPositions;
				cntChain++;
				}
			if(Retcode < 0)
				break;
			}
	}while(k > 0);
	pCCBuf[0] = null;
	if(rCert != null)
		{rCert.f |= 1; Asn1DnCodec.releaseChunkArray(rCert);}
	if(rPar != null)
		{rPar.f |= 1; Asn1DnCodec.releaseChunkArray(rPar);}
	// pChain[0] receives the last tree built, or stays null when no issuer was added.
	if(Retcode >= 0)
		pChain[0] = pPrvChain; 

		return Retcode;
	}
 
/**
 * The input starts with a 2 byte big endian character count, followed by 16-bit big endian
 * characters of which only the low byte is kept. A zero byte is appended and the count is
 * returned; for example 00 02 00 41 00 42 with length 6 gives the bytes 41 42 00 and returns 2.
 */
private static int FromStringArrayToJavaString(byte[] si, int lenEbene,	byte[][] so)
{
	byte[] saa;
	int l, i, k, c;
	
	if(si == null || so == null)
		return -1;			/*****	EXIT 1	*****/
	so[0] = null;
	l = i = 0;
    // Fewer than 2 bytes, a count of zero or less, or a count larger than the remaining length
    // returns 0 and leaves so[0] null.
    if(lenEbene < 2)
		return 0;			/*****	EXIT 0	*****/
	lenEbene -= 2;
	l = ((int)si[i] & 0x000000ff) << 8;
	l |= (int)si[i + 1] & 0x000000ff;
	if(l <= 0)
		return 0;			/*****	EXIT 0	*****/
	if(l > lenEbene)
		return 0;			/*****	EXIT 0	*****/
	i += 2;
	saa = new byte[l + 1];
	if(saa == null)
		return -3;
	for(k = 0; k < l; k++)
		{
		c = ((int)si[i] & 0x000000ff) << 8;
		c |= (int)si[i + 1] & 0x000000ff;
		i += 2;
		saa[k] = (byte) c;
		}
	saa[k] = 0;
	so[0] = saa;
	return k;
} /* end of StringArray to String */

/*
 * Gets a name item from the subject of the certificate and returns it in
 * single bytes; 16 bit characters are cut to their low byte.
 * @return: error code
 */
private static int GetSubjectItemName(CertificateData rC, byte[][] SJM, int[] lmail)
{
	int l = 0, lc;
	byte[][] ppmail = new byte[1][];
	BlockChain[] pAlternate = new BlockChain[1];

	if(rC == null || SJM == null || lmail == null)
		return -1;					/*****	EXIT 1	*****/
	SJM[0] = null;
	lmail[0] = 0;
		
	// Slot 10 of the RDN set is tried first, then slot 4, then slot 16; a slot is used only if it
	// exists (c is greater than its index) and is not empty, and the first one that yields
	// characters wins.
	if(rC.SRD.count > 0)
		if(Asn1DnCodec.buildRdnSet(rC.SRD, pAlternate) == 0)
			{
			lc = pAlternate[0].c;
			if(lc > 10)
				if(pAlternate[0].p[10].l > 0)
					l = FromStringArrayToJavaString(
						pAlternate[0].p[10].b, 
						pAlternate[0].p[10].l, ppmail);
			if(l <= 0 && lc > 4)
				if(pAlternate[0].p[4].l > 0)
					l = FromStringArrayToJavaString(
						pAlternate[0].p[4].b, 
						pAlternate[0].p[4].l, ppmail);
			if(l <= 0 && lc > 16)
				if(pAlternate[0].p[16].l > 0)
					l = FromStringArrayToJavaString(
						pAlternate[0].p[16].b, 
						pAlternate[0].p[16].l, ppmail);
			}

	// Without a usable item the result is one zero byte with length 0, so callers always get an
	// array when the code is 0.
	if(l <= 0)
		{
		l = 0;
		ppmail[0] = new byte[1];
		if(ppmail[0] == null)
			return -3;
		ppmail[0][0] = 0;
		}
	SJM[0] = ppmail[0];
	lmail[0] = l;
	ppmail = null;
	return 0;
}
/**
 * Builds the text name : a b c, leaving out any number that is negative and the name part when di
 * is 0; for example di 0, ein -1, zwei 4, drei 2 gives 4 2. The text is converted with the
 * platform default charset in both directions.
 */
private static int GetAliasName(byte[] aMe, int di, int ein, int zwei, int drei, byte[][] ppAme,
	int[] pL)
{
	String sbem;
	int il, append = 0;

	if(aMe == null || ppAme == null || pL == null)
		return -1;					/*****	EXIT 1	*****/
	// A negative di, or all three numbers negative, gives -2.
	if(di < 0 || (ein < 0 && zwei < 0 && drei < 0))
		return -2;
	il = 0;
	ppAme[0] = null;
	pL[0] = il;
	il = 0;
	StringBuffer sb = new StringBuffer();
	sb.setLength(0);
	if(di > 0)
		{	
		sb.append(new String(aMe, 0, di));
		sb.append(" : ");
		}
	if(ein >= 0)
		{
		sb.append(ein);
		append = 1;
		}
	if(zwei >= 0)
		{
		if(append != 0)	
			sb.append(" ");
		sb.append(zwei);
		append = 1;
		}
	if(drei >= 0)
		{
		if(append != 0)
			sb.append(" ");
		sb.append(drei);
		}
	sbem = new String(sb.toString());
	aMe = sbem.getBytes();
	il = aMe.length;
	ppAme[0] = aMe;
	pL[0] = il;

	return 0;

}
/*
 * Encodes the given names one after another, each preceded by its length
 * as 4 bytes little endian.
 * @return: error code
 */
private static int GenDNSequenceFromStruct(NameSequence[] signcs, int lsig, byte[][] sigcb, 
	int[] divlen)
{
	byte[] sigcq = null;
	byte[][] sigca = new byte[][]{null};
	byte[][] blSy = new byte[][]{null};
	int[] ideq = new int[1];
	int[] sublen = new int[1];
	int ii, a = 0, len = 0;
	int[] lenSigA;

	if(sigcb == null || divlen == null)
		return -1;				/*****	EXIT 1	*****/
	// A null signcs or an lsig of zero or less returns 0 with sigcb[0] null and divlen[0] 0.
	if(signcs != null && lsig > 0)
		{
		lenSigA = new int[lsig];
		if(lenSigA == null)
			return -3;
		a = 0;
		// The first pass only measures the names. Null names or names that fail to encode get
		// length 0, and the second pass writes no entry for them, not even a header.
		for(ii = 0; ii < lsig; ii++)
			{
			len = 0;
			if(signcs[ii] != null)
				{
				if(Asn1DnCodec.encodeName(signcs[ii], sigca, ideq) == 0)
					if(Asn1DnCodec.wrapInSequence(sigca[0], 0, ideq[0],blSy, sublen)== 0)
						{
						len += sublen[0];
						a += sublen[0];
						}
				sigca[0] = null;
				blSy[0] = null;
				}
			lenSigA[ii] = len;

			}
		// The buffer holds all the encoded bodies, 4 header bytes per name and 16 spare bytes.
		sigcq = new byte[a + (lsig << 2) + 16]; 
		if(sigcq == null)
			return -3;
		a = 0;
		for(ii = 0; ii < lsig; ii++)
			{
			len = lenSigA[ii];
			if(len > 0)
				{
				// Little endian: a length of 300 is written as 2C 01 00 00.
				sigcq[a] = (byte)(len & 0x000000ff);
				sigcq[a + 1] = (byte)((len >> 8) & 0x000000ff);
				sigcq[a + 2] = (byte)((len >> 16) & 0x000000ff);
				sigcq[a + 3] = (byte)((len >> 24) & 0x000000ff);
				a += 4;
				// Each name is encoded a second time, and the copy uses the length returned by
				// this encoding.
				if(Asn1DnCodec.encodeName(signcs[ii], sigca, ideq) == 0)
					{
					if(Asn1DnCodec.wrapInSequence(sigca[0], 0, ideq[0], blSy, sublen) == 0)
						{
						System.arraycopy(blSy[0], 0, sigcq, a, sublen[0]);
						a += sublen[0];
	  					}
	      			} 
				sigca[0] = null;
	  			blSy[0] = null;
	  			}
	  		}
		}
	sigcb[0] = sigcq;
	divlen[0] = a;
	return 0;
} /* end GenDNSequenceFromStruct */
 
/**
 * diProt[0] holds the number of type bytes that follow, and Sty is compared with diProt[1] up to
 * that count; {2, 4, 5} matches Sty 4 or 5, and a count of 0 or less never matches.
 */
private static int m_check_cert_sig_type(CertificateData cas, byte[] diProt)
{
	int stellen;
	stellen = diProt[0];
	for(; stellen > 0; stellen--)
		{
		if(cas.Sty == diProt[stellen])
			return 1;
		}
	return 0;
}
/*
 * Selects the end certificate of the chain set that fits the key type R_Meth,
 * one of the signature types in R_SCertType and, if given, the DSA parameters
 * R_DsaParams and one of the R_IssuerNum issuer names in R_Name. If more than one
 * certificate fits, or bit 0 of R_Flags is set, the native library chooses among them.
 * SelectedNode receives the position of the selected entry or -1.
 * @return: error code
 */
public static int HSSL_GetSpecifEndCertFromListTLS12(HEXTCST ps, CertChain pChain, int R_Meth, 
	byte[] R_SCertType, int R_Flags, NameSequence[] R_Name, int R_IssuerNum, 
	BlockChain R_DsaParams, int[] SelectedNode)
{
	int Retcode = 0, i, match, cntCerts, certIdx;
	int[] nameMatch = new int[1];
	BlockChain AS;
	int node;
	byte[][] buf = new byte[][]{null};
	int[] posA = new int[]{0};
	int[] posB = new int[]{0};
	int[] bufLen = new int[1];
	int[] cntBuf = new int[1];
	int CertType;
	byte[] SCertType = new byte[1];

	// SelectedNode stays -1 on errors and when nothing fits or the returned data matches no
	// fitting certificate.
	SelectedNode[0] = -1;
	// The sum of all role counts is taken as the number of nodes, and the loop below visits that
	// many 8-int nodes of pCn.
	cntCerts = pChain.rc + pChain.sc + pChain.rsc + pChain.dsc + pChain.dhrc + pChain.dhdc; 

	if(cntCerts <= 0)
		return -6120;

	int[] fitNode = new int[cntCerts];
	if(fitNode == null)
		return -3;
	// node steps by 8 through the nodes of pCn. fitNode[i] holds the node offset when the
	// certificate fits. Otherwise it holds -1 for a key or signature type mismatch, -2 for no DSA
	// parameters, -4 for differing parameters and -3 for no matching issuer.
	for(node = 0, i = 0; i < cntCerts; i++, node += 8)
		{
		fitNode[i] = -1;
		certIdx = pChain.pCn[node + 3];
		CertificateData certificate = pChain.pCl[certIdx];
		// Only certificates with bit 1 of CFl are considered; all others keep -1.
		if((certificate.CFl & 2) != 0)
			{
			// Pty must equal R_Meth and the signature type must be listed; an R_Meth outside 0 to
			// 2 leaves -1.
			switch(R_Meth)
				{
				case 0: if(certificate.Pty == 0)
					if(m_check_cert_sig_type(certificate, R_SCertType) == 1)
						{fitNode[i] = node;}
					break;
				case 1: if(certificate.Pty == 1)
					if(m_check_cert_sig_type(certificate, R_SCertType) == 1)
						{fitNode[i] = node;}
					break;
				case 2: if(certificate.Pty == 2)
					if(m_check_cert_sig_type(certificate, R_SCertType) == 1)
						{fitNode[i] = node;}
					break;
				}
/* DSA parameters must match */
			if(R_Meth == 1 && R_DsaParams != null)
				{
				AS = certificate.SPar;
				if(AS == null)
					{fitNode[i] = -2;	continue;}
				match = fitNode[i];
				fitNode[i] = -4;
				if(Asn1DnCodec.compareSlots(AS, 0, R_DsaParams, 0, 1) == 0)
				if(Asn1DnCodec.compareSlots(AS, 1, R_DsaParams, 1, 1) == 0)
				if(Asn1DnCodec.compareSlots(AS, 6, R_DsaParams, 6, 1) == 0)
					{fitNode[i] = match;}
				}
			if(R_Name != null && R_IssuerNum > 0)
				{
				// The issuer test keeps the result of the earlier tests and replaces it with -3
				// unless a name matches.
				match = fitNode[i];
				fitNode[i] = -3;
				int root;
				// Slot 0 of a node is its parent offset, and -1 marks the root, so this climbs
				// from the certificate to the root of its chain.
				for(root = node; pChain.pCn[root + 0] != -1; root = pChain.pCn[root + 0])
					;
                NameSequence issuer = pChain.pCl[pChain.pCn[root + 3]].IRD; /* issuer of the chain's root */
				nameMatch[0] = -1;
				int nameIdx = 0;
				int left = R_IssuerNum;
 				do	
					{
					// The names are tried in order until one matches or R_IssuerNum names have
					// been tried; a compareNames error is returned at once.
					Retcode = Asn1DnCodec.compareNames(issuer, R_Name[nameIdx], nameMatch);
					nameIdx++;
					if(Retcode != 0)
						return Retcode;
					} while(nameMatch[0] != 0 && --left != 0);
				if(nameMatch[0] == 0)		/* 0 -> name matches */
					{fitNode[i] = match;}
				}
			}
		}
		
	// match counts the fitting certificates, and CertType ends up as the last fitting offset.
	CertType = -1;
	i = 0;
	match = 0;
	while(i < cntCerts)
		{
		if(fitNode[i] >= 0)
			{CertType = fitNode[i]; match++;}
		i++;
		}
	// With exactly one fit and bit 0 of R_Flags clear, the native library is not asked.
	if(match == 1 && (R_Flags & 1) == 0)
		{
		SelectedNode[0] = CertType;
		}
	else if(match >= 1)
		{
		bufLen[0] = 0;
		// The issuer names are encoded with GenDNSequenceFromStruct; a null R_Name gives a null
		// sequence.
		Retcode = GenDNSequenceFromStruct(R_Name, R_IssuerNum, buf, bufLen);	
		if(Retcode == 0)
			{
			byte[] nameSeq = buf[0];
			buf[0] = null;
			bufLen[0] = 0;
			int cntMatch = 0;
			for(i = 0; i < cntCerts; i++)
				if(fitNode[i] >= 0)
					cntMatch++;
			// The subject names of the fitting certificates are collected in node order, to be
			// sent to the native library with the issuer names.
			NameSequence[] subjects = new NameSequence[cntMatch];
			if(subjects == null)
				Retcode = -3;
			else
				{
				int cntSubj = 0;
				for(i = 0; i < cntCerts; i++)
					{
					if(fitNode[i] >= 0)
						{
						certIdx = pChain.pCn[fitNode[i] + 3];
						if(cntSubj < cntMatch)
							{
							subjects[cntSubj] = pChain.pCl[certIdx].SRD;
							cntSubj++;
							}
						}
					}
				Retcode = GenDNSequenceFromStruct(subjects, cntSubj, buf, bufLen);
				if(Retcode == 0)
					{
					byte[] subjSeq = buf[0];
					// Bit 0 is always set; R_Flags bit 1 adds 2, bit 2 adds 0x10 and bit 4 adds
					// 0x20.
					int queryFlags = 1;
					if((R_Flags & 1) != 0)
						queryFlags |= 2;
					if((R_Flags & 2) != 0)
						queryFlags |= 0x10;
					if((R_Flags & 4) != 0)
						queryFlags |= 0x20;
					SCertType[0] = (byte)R_Meth;
					// The size is MaxCCAllocLen, or 2048 when unset, plus 32, rounded down to a
					// multiple of 4: 2048 gives 2080 and 1001 gives 1032.
					int bufSize = ps.MaxCCAllocLen;
					if(bufSize <= 0)
						bufSize = 2048;
					bufSize = (bufSize + 32) & ~3;
					 
					buf[0] = new byte[bufSize];
					if(buf[0] == null)
						Retcode = -3;
					else
						{
						bufLen[0] = bufSize;
						cntBuf[0] = 0;
						// With bit 0x400 set, the store positions are passed instead of the flags
						// from R_Flags.
						if((R_Flags & 0x400) == 0)
							{
							Retcode = HSSL_GetClntCChainForAuthent(ps, 
								nameSeq, 0, R_IssuerNum, SCertType, 0, 1, subjSeq, 0, 
								cntSubj, queryFlags, null, null, buf, cntBuf, bufLen);
							}
						else
							{
							Retcode = HSSL_GetClntCChainForAuthent(ps, 
								nameSeq, 0, R_IssuerNum, SCertType, 0, 1, subjSeq, 0, 
								cntSubj, 0, posA, posB, buf, cntBuf, bufLen);
							}
						if(Retcode >= 0)
							{
							// A negative count or length, or a certificate count with no bytes,
							// gives -6121.
							if(cntBuf[0] < 0 || bufLen[0] < 0 || (cntBuf[0] > 0 && bufLen[0] <= 0))
								Retcode = -6121; /* Implausible !! */
							else
								{
/* the result starts with the 4 byte big endian length of the selected certificate */
								byte[] single = buf[0];
								CertType = 0;
								// With 4 bytes or less returned, CertType stays 0, which no stored
								// certificate of nonzero length matches.
								if(bufLen[0] > 4)
									CertType = ((((int)single[0]) & 0x000000ff) << 24) |
										((((int)single[1]) & 0x000000ff) << 16) |
										((((int)single[2]) & 0x000000ff) << 8) |
										(((int)single[3]) & 0x000000ff);
								// The first fitting certificate whose DER length and bytes equal
								// the returned certificate is selected.
								for(i = 0; i < cntCerts; i++)
									{
									if(fitNode[i] >= 0)
										{
										certIdx = pChain.pCn[fitNode[i] + 3];
										AS = pChain.pCl[certIdx].Cer;
										if(AS.p[0].l == CertType)
										if((CertType + 4) <= bufLen[0])
											{
											int certOff = AS.p[0].o;
											byte[] certData = AS.p[0].b;
											int singleOff = 4;
											int diff = 0;
											for(int ii = 0; ii < CertType; ii++)
												{
												if(certData[certOff++] != single[singleOff++])
													{diff = -1; break;}
												}
											if(diff == 0)
												{SelectedNode[0] = fitNode[i]; break;}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	buf[0] = null;
	return Retcode;

}

/**
 * Reverses len bytes of buf in place, starting at start.
 */
private static void MemRev(byte[] buf, int start, int len)
{
	int i;
	byte by;
	int end;
	
	end = start + len - 1;
	if(buf == null)
		return;
	// A length of 0 or 1 changes nothing; otherwise len / 2 pairs are swapped, so with length 5
	// two pairs swap and the middle byte stays.
	if(len <= 1)
		return;
	i = len / 2;
	do
		{
		by = buf[start];
		buf[start++] = buf[end];
		buf[end--] = by;
		}while(--i > 0);
}
/**
 * Signs the data with the external private key and writes the signature to out
 * at outOff. keyType 0 (RSA) writes the byte reversed signature, preceded by a zero
 * byte if leadZero is set and the top bit is set. keyType 2 (DSA) expects a 40 byte
 * signature of two 20 byte values, each reversed, and writes it DER encoded as
 * a SEQUENCE of two INTEGERs if bit 0x100 of alg is set.
 * l holds the space available on entry and the length written on return.
 * @return  error code
 */
public static int HSSL_GenSignatWithExtPrivKey(HEXTCST ps, byte[] hash, int hashOff, int hashLen, 
	byte[] out, int outOff, int[] l, byte[] cert, int certOff, int certLen, int keyType, 
	int alg, int leadZero)
{
	byte[][] signByte = new byte[1][];
	int[] signLen = new int[]{0};
	byte[] dsaSig = new byte[40];
	byte[] sigBuf;
	int Retcode, ii, lenS, len;

	// This first call passes no output buffer and only learns the signature length.
	Retcode = HSSL_SignDataWithCPrivKey(ps, cert, certOff, certLen, hash, hashOff, hashLen, 
		alg, null, signLen);
		
	if(Retcode < 0)
		return Retcode;
	if(signLen[0] <= 0)
		return -6125;
	// ii is the space needed. RSA adds 1 for a possible zero byte; DER adds 8, which is 2 for the
	// SEQUENCE header, 2 for each INTEGER header and 1 for each possible zero byte.
	ii = signLen[0];
	switch(keyType)
		{
		case 0: if(leadZero != 0)
				ii++;     		/* leading zero byte */
			break;
		case 2: if((alg & 0x100) != 0)
				ii += 8; 		/* DER header */
			break;
		default: return -6127;
		}
	// The space check comes before the real signing; a key type other than 0 or 2 was already
	// rejected with -6127.
	if(l[0] < ii)
		return -6126;
	// The buffer length is rounded up to a multiple of 4, so 129 gives 132.
	signLen[0] = (ii + 3) / 4 * 4;
	if((sigBuf = new byte[signLen[0]]) == null)
		return -3;
	signByte[0] = sigBuf;
	// For DER output the native library writes into the 40 byte dsaSig instead.
	if(keyType == 2 && (alg & 0x100) != 0)
		{
		// For DER output the native library writes into the 40 byte dsaSig instead of sigBuf.
		signByte[0] = dsaSig;
		signLen[0] = 40;
		}

	Retcode = HSSL_SignDataWithCPrivKey(ps, cert, certOff, certLen, hash, hashOff, hashLen, 
		alg, signByte, signLen);
	if(Retcode < 0)
		return Retcode;
	len = signLen[0];
	if(len <= 0)
		return -6125;
	ii = outOff;
	switch(keyType)
		{
		// The whole returned signature is reversed. The zero byte is written only when leadZero is
		// set and the first byte after reversal has its top bit set, and l[0] receives the number
		// of bytes written.
		case 0: MemRev(signByte[0], 0, signLen[0]);
			if(leadZero != 0)
				if((signByte[0][0] & 0x00000080) != 0)
					out[ii++] = 0;
			System.arraycopy(sigBuf, 0, out, ii, len);
			l[0] = ii + len - outOff;
			break;

		// A DSA signature must be exactly 40 bytes, otherwise -6128; its two 20 byte halves are
		// reversed separately.
		case 2: if(len != 40)
			return -6128;
            MemRev(signByte[0], 0, 20);
            MemRev(signByte[0], 20, 20);
             if((alg & 0x100) != 0)
				{
				len = 20;
				// If r begins with 0x9A and s with 0x10, len is 21 and lenS 20. The output is 30
				// 2D, then 02 15 00 and r, then 02 14 and s, which is 47 bytes in all.
				if((dsaSig[0] & 0x80) != 0)	/* needs a leading zero byte */
					len++;
				lenS = 20;
				if((dsaSig[20] & 0x80) != 0)
					lenS++;
				out[ii++] = 0x30;
				out[ii++] = (byte)(len + lenS + 4);  /* SEQUENCE */ 
				out[ii++] = 0x02; 
				out[ii++] = (byte)len;
				if(len != 20)
					out[ii++] = 0;
				System.arraycopy(dsaSig, 0, out, ii, 20); 	
				ii += 20;
				out[ii++] = 0x02;
				out[ii++] = (byte)lenS;
				if(lenS != 20)
					out[ii++] = 0;
				System.arraycopy(dsaSig, 20, out, ii, 20); 
				ii += 20;
				}
			else
				{
				// Without DER the 40 bytes are copied from sigBuf, which is the buffer the native
				// library filled in this case.
				System.arraycopy(sigBuf, 0, out, ii, 40);
				ii += 40;
				}
			l[0] = ii - outOff;
			break;
			}
	return Retcode;
}

public static int HSSL_PurgeExtCertIniFile(HEXTCST ps)
{
	// Recovery mode 0 is passed to the native library.
	return hextcert.HSSL_ForgetCertIniEntry(ps, 0);
}
/**
 * Like the other native wrappers, returns -1 for a null ps and -6101 before the interface is
 * loaded, and folds negative native codes to their low 16 bits.
 */
private static int HSSL_ForgetCertIniEntry(HEXTCST ps, int Recoverymode)
{
	int Retcse = 0;
	if(ps == null)
		return -1;
	if(ps.IntfLoadedFlag == 0)
		return -6101;
	Retcse = ((HOBsecJNI)ps.claHobSecJni).ForgetCertIniEntry(Recoverymode);
	if(Retcse < 0)
		Retcse = -(-Retcse & 0x0000ffff);

	return Retcse;
}
/**
 * Passing a null Chain asks only for the count and length; the callers then call again with a
 * buffer.
 */
private static int HSSL_GetCChainForSrvrVerify(HEXTCST ps, byte[] Cert, int CertOff, int CertLen,
	int flags, byte[][] Chain, int[] cntOut, int[] lenOut)
{
	int Retcse = 0;
	if(ps == null)
		return -1;
	if(ps.IntfLoadedFlag == 0)
		return -6101;
	Retcse = ((HOBsecJNI)ps.claHobSecJni).GetCChainForSrvrVerify(Cert, CertOff, CertLen, 
		flags, Chain, cntOut, lenOut);
	if(Retcse < 0)
		Retcse = -(-Retcse & 0x0000ffff);

	return Retcse;
}
/**
 * All arguments pass straight through; null posA and posB are sent when the store cursor is not
 * used.
 */
private static int HSSL_GetClntCChainForAuthent(HEXTCST ps, byte[] caNames, int caOff, 
		int caCnt, byte[] keyType, int ktOff, int ktLen, byte[] subjects, int subjOff, int subjCnt, 
		int flags, int[] posA, int[] posB, byte[][] Chain, int[] cntOut, 
		int[] lenOut)
{
	int Retcse = 0;
	if(ps == null)
		return -1;
	if(ps.IntfLoadedFlag == 0)
		return -6101;
	Retcse = ((HOBsecJNI)ps.claHobSecJni).GetClntCChainForAuthent(caNames, caOff, 
		caCnt, keyType, ktOff, ktLen, subjects, subjOff, subjCnt, flags, posA, posB, Chain, 
 		cntOut, lenOut);
	if(Retcse < 0)
		Retcse = -(-Retcse & 0x0000ffff);

	return Retcse;
}
/**
 * A null sigOut makes the native library report only the needed length in sigLen[0].
 */
private static int HSSL_SignDataWithCPrivKey(HEXTCST ps, byte[] cert, int certOff, int certLen, 
	byte[] hash, int hashOff, int hashLen, int alg, byte[][] sigOut, int[] sigLen)
{
	int Retcse = 0;
	if(ps == null)
		return -1;
	if(ps.IntfLoadedFlag == 0)
		return -6101;
	Retcse = ((HOBsecJNI)ps.claHobSecJni).SignDataWithCPrivKey(cert, certOff, certLen, hash, 
		hashOff, hashLen, alg, sigOut, sigLen);
	if(Retcse < 0)
		Retcse = -(-Retcse & 0x0000ffff);

	return Retcse;
}
	}/* end class */
