/*
 * Builds OCSP requests for a list of certificates, sends them to each responder in a
 * zero-separated URL list, and parses and grades the replies. On the request side,
 * BuildOcspCertIdList turns the certificates into HOCSCID structures, and the ToASN1 helpers
 * encode them through Asn1DnCodec templates. GenerateOCSPRequest then assembles the parts, signs
 * them when asked, and stores them in an HOCSREQ. On the response side, FromOCSPResponseToStruc
 * decodes the nested layers down to single responses in an HOCRESP, and
 * GenerateOcspRespReliability checks signature, nonce, timing and request matching, OR-ing result
 * bits into response.Rs. OcspVerifyCertList drives both sides, reuses one request for every URL
 * and picks the result stored in params.R; methods return 0 on success, negative codes on failure,
 * and each Alloc helper has a matching Free helper.
 */
package crypto.ssl;

public class hocsp
{
	/**
	 * Five bytes written as the first of the two chunks in a certificate ID's H field when
	 * building, and the only value FromASN1_OCSPCertID accepts there when parsing; that comparison
	 * also requires the chunk to be exactly five bytes long.
	 */
	private static byte[] OCSP_Sha1HashOID =
	{
		0x2B, 0x0E, 0x03, 0x02, 0x1A
	};
	/**
	 * Nine bytes that a response's type slot must equal exactly in FromASN1_ResponseBytes; any
	 * other value or length makes decoding fail with -9669.
	 */
	private static byte[] OCSPBasicRespBaseOID =
	{
		0x2B, 0x06, 0x01, 0x05, 0x05, 0x07, 0x30, 0x01, 0x01
	};
	/**
	 * Nine bytes written as the extension identifier by ToASN1_OcspNonce and searched for among
	 * response extensions by ExtractResponseNonceData.
	 */
	private static byte[] OCSPNonceBaseOID =
	{
		0x2B, 0x06, 0x01, 0x05, 0x05, 0x07, 0x30, 0x01, 0x02
	};
	// templates of Asn1DnCodec.decodeTemplate / encodeTemplate
	private static String OCSP_CertIDCtl = "42DaOOI";
	/**
	 * Same characters as OCSP_ReqCtl, but used for each single request with a two-slot array whose
	 * slot 1 is never set.
	 */
	private static String OCSP_SingleReqCtl = "2Ap";
	private static String OCSP_ReqSignatCtl = "32DaBxS";
	private static String OCSP_ExtCtl = "3DlO";
	private static String OCSP_TbsReqCtl = "4pqAzS";
	private static String OCSP_ReqCtl = "2Ap";
	private static String OCSP_SingleRespCtl = "7AuYGxEwGxGyS";
	/**
	 * Used by decodeRepeated for both the single-response list and the certificate list; each
	 * repeated element lands in its own slot.
	 */
	private static String OCSP_RespListCtl = "A";
	private static String OCSP_RespDataCtl = "6xIyAzOGSyS";
	private static String OCSP_BasicRespCtl = "4A2DaBxS";
	private static String OCSP_RespBytesCtl = "2DO";
	private static String OCSP_RespCtl = "2Ep";

	/**
	 * Returns 0 when both ranges hold the same bytes and 1 otherwise, so callers treat any
	 * non-zero result as a mismatch. A null array or a length of 0 or less also counts as a
	 * mismatch; comparing two empty ranges gives 1. Only length bytes are compared, so callers
	 * check the lengths themselves before calling.
	 */
	private static int LclCmpBit8Arrays(byte[] first, int firstOffset, byte[] second, int secondOffset, int length) {
		if (first == null || second == null || length <= 0) {
			return 1;
		}
		while( length-- != 0)
		{
			if( first[firstOffset++] != second[secondOffset++] )
			{
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Releases the four chunk arrays of a certificate ID. A null argument is ignored, so list
	 * cleanup can pass arrays that were only partly filled.
	 */
	private static void FreeCertIdStruc(HOCSCID certId) {
		if( certId == null ) {
			return;
		}
		Asn1DnCodec.releaseChunkArray(certId.H);
		Asn1DnCodec.releaseChunkArray(certId.N);
		Asn1DnCodec.releaseChunkArray(certId.K);
		Asn1DnCodec.releaseChunkArray(certId.S);
	}

	/**
	 * Allocates a certificate ID with H sized for two chunks and N, K and S for one each, and sets
	 * A and R to -1; FromASN1_OCSPCertID later sets A to 0, and MatchOcspResponsesToRequests
	 * stores a response index in R. If any allocation fails, the chains obtained so far are
	 * released and null is returned, so callers only ever receive fully allocated structures.
	 */
	private static HOCSCID AllocCertIdStruc() {
		BlockChain[] chainOut = new BlockChain[1];
		HOCSCID certId = new HOCSCID();
		if( certId == null ) {
			return null;
		}
		certId.A = -1;
		certId.R = -1;
		
		if( Asn1DnCodec.allocChunkArray(chainOut, 2) == 0 ) {
			certId.H = chainOut[0];
			if( Asn1DnCodec.allocChunkArray(chainOut, 1) == 0 ) {
				certId.N = chainOut[0];
				if( Asn1DnCodec.allocChunkArray(chainOut, 1) == 0 ) {
					certId.K = chainOut[0];
					if( Asn1DnCodec.allocChunkArray(chainOut, 1) == 0 ) {
						certId.S = chainOut[0];
						return certId;
					}
				}
			}
		}
		FreeCertIdStruc(certId);
		return null;
	}

	/**
	 * Frees entries from the last index down to 0; null slots left by a list that failed midway
	 * are skipped inside FreeCertIdStruc.
	 */
	private static void FreeCertIdList(HOCSCID[] certIds, int count) {
		if( certIds == null )
		{
			return;
		}
		while( count > 0 )
		{
			--count;
			FreeCertIdStruc(certIds[count]);
		}
	}

	/**
	 * Releases the certificate ID list and the five encoded-part chains; the nonce array pND is
	 * not touched here.
	 */
	private static void FreeOcspReqStruc(HOCSREQ request)
	{
		if( request == null )
		{
			return;
		}

		FreeCertIdList(request.IdL, request.IdC);
		Asn1DnCodec.releaseChunkArray( request.N);
		Asn1DnCodec.releaseChunkArray( request.L);
		Asn1DnCodec.releaseChunkArray( request.E);
		Asn1DnCodec.releaseChunkArray( request.S);
		Asn1DnCodec.releaseChunkArray( request.R);
	}

	/**
	 * Allocates one-chunk chains for N, L, E, S and R, in that order, and sets Ha and Sg to -1; on
	 * any failure everything obtained so far is freed and null is returned. GenerateOCSPRequest
	 * later fills each chain with one encoded part: the requestor name, the request list, the
	 * extensions, the signature and the whole request.
	 */
	private static HOCSREQ AllocOcspReqStruc()
	{
		HOCSREQ request = null;
		BlockChain[] chainOut = new BlockChain[1];
		request = new HOCSREQ();

		if( request == null )
		{
			return null;
		}

		request.Ha = -1;
		request.Sg = -1;
		if( Asn1DnCodec.allocChunkArray( chainOut, 1 ) == 0 )
		{
			request.N = chainOut[0];

			if( Asn1DnCodec.allocChunkArray( chainOut, 1 ) == 0 )
			{
				request.L = chainOut[0];

				if( Asn1DnCodec.allocChunkArray( chainOut, 1 ) == 0 )
				{
					request.E = chainOut[0];

					if( Asn1DnCodec.allocChunkArray( chainOut, 1 ) == 0 )
					{
						request.S = chainOut[0];

						if( Asn1DnCodec.allocChunkArray( chainOut, 1 ) == 0 )
						{
							request.R = chainOut[0];

							return request;
						}
					}
				}
			}
		}
		FreeOcspReqStruc(request);
		return null;
	}

	/**
	 * Fills a certificate ID in four parts: H gets the identifier bytes and two parameter bytes, N
	 * the Sha1 digest of the first segment of cert.INO, K the Sha1 digest of the first segment of
	 * issuer.PVO, and S a copy of cert.Ser. Only hashAlg 0 is accepted; any other value gives
	 * -9640. A null issuer is allowed only when bit 1 of cert.Flg is set, and the certificate then
	 * serves as its own issuer (-9641 otherwise). A given issuer must pass compareCertificates
	 * with a zero result (-9642 otherwise). Any failure after allocation frees the partly built
	 * ID.
	 */
	public static int BuildOcspCertIdStruc(CertificateData cert, CertificateData issuer, int hashAlg, HOCSCID[] certIdOut)
	{
		ByteSegment[] segments = null;
		HOCSCID certId = null;
		int rc = 0;
		int[] compareResult = new int[1];
		byte[] digest = new byte[20];
		int[] sha1State = new int[24];
		if( cert == null || certIdOut == null )
		{
			return -1;
		}

		if( hashAlg != 0 )
		{
			return -9640;
		}

		if( issuer == null )
		{
			if( (cert.Flg & 1) == 0 )
			{
				return -9641;
			}

			issuer = cert;
		}
		else
		{
			rc = Asn1DnCodec.compareCertificates(cert, issuer, 0, compareResult);

			if( rc != 0 )
			{
				return rc;
			}

			if( compareResult[0] != 0 )
			{
				return -9642;
			}
		}

		if( (certId = AllocCertIdStruc()) == null )
		{
			return -3;
		}

		certId.H.f |= 1;
		segments = certId.H.p;
		rc = Asn1DnCodec.setChunk( segments, 0, OCSP_Sha1HashOID, 0, 5, 1 );

		if( rc != 0 )
		{
			FreeCertIdStruc(certId);

			return rc;
		}

		// hash algorithm parameters: ASN.1 NULL
		digest[0] = 5;
		digest[1] = 0;
		// The two parameter bytes are taken from digest, which the hash computations below then
		// overwrite with 20-byte results.
		rc = Asn1DnCodec.setChunk( segments, 1, digest, 0, 2, 1 );

		if( rc != 0 )
		{
			FreeCertIdStruc(certId);

			return rc;
		}

		// Only segment 0 of cert.INO is hashed, and the 20-byte result fills digest from offset 0.
		segments = cert.INO.p;
		Sha1.init(sha1State);
		Sha1.update(sha1State, segments[0].b, segments[0].o, segments[0].l);
		Sha1.finish(sha1State, digest, 0);

		certId.N.f |= 1;
		rc = Asn1DnCodec.setChunk(certId.N.p, 0, digest, 0, 20, 1);

		if( rc != 0 )
		{
			FreeCertIdStruc(certId);

			return rc;
		}

		// The second hash overwrites digest, so the first digest must already be stored in N
		// before this point.
		segments = issuer.PVO.p;
		Sha1.init(sha1State);
		Sha1.update(sha1State, segments[0].b, segments[0].o, segments[0].l);
		Sha1.finish(sha1State, digest, 0);

		certId.K.f |= 1;
		rc = Asn1DnCodec.setChunk(certId.K.p, 0, digest, 0, 20, 1);

		if( rc != 0 )
		{
			FreeCertIdStruc(certId);

			return rc;
		}

		// The serial is copied last, and certIdOut is set only after every part has succeeded.
		rc = Asn1DnCodec.copyChunkRange(cert.Ser.p, 0, certId.S.p, 0, 1, 1);

		if( rc != 0 )
		{
			FreeCertIdStruc(certId);

			return rc;
		}

		certId.S.f |= 1;
		certIdOut[0] = certId;
		return 0;
	}

	/**
	 * Builds one certificate ID per certificate and returns them in a new array through listOut. A
	 * count of 0 or less gives a null list and return code 0. Any failure frees the whole list;
	 * unfilled slots are still null and are skipped.
	 */
	public static int BuildOcspCertIdList(CertificateData[] certs, int count, int hashAlg, HOCSCID[][] listOut)
	{
		HOCSCID[] list = null;
		int index = 0;
		int rc = 0;
		HOCSCID[] certIdOut = new HOCSCID[1]; //set by BuildOcspCertIdStruc()
		if( certs == null || listOut == null )
		{
			return -1;
		}
		listOut[0] = null;
		if( count <= 0 )
		{
			return 0;
		}
		
		int total = count;
		list = new HOCSCID[total];
		
		while( count > 0 )
		{
			CertificateData cert = certs[index];
			CertificateData issuer;
			// Each certificate is paired with the next entry as its issuer, and the last entry
			// with itself. For count 3, certs[0] uses certs[1], certs[1] uses certs[2], and
			// certs[2] uses certs[2]. The last certificate therefore has to pass
			// compareCertificates against itself rather than take the null-issuer path.
			if( count > 1 )
				issuer = certs[index + 1];
			else
				issuer = cert;

			rc = BuildOcspCertIdStruc( cert, issuer, hashAlg, certIdOut );
			if( rc != 0 )
			{
				FreeCertIdList( list, total );
				return rc;
			}
			list[index] = certIdOut[0];
			count--;
			index++;
		}

		listOut[0] = list;

		return 0;
	}

	/**
	 * Copies the four ID fields into a new five-slot chain, placing H in slots 0-1 and N, K and S
	 * in 2, 3 and 4, then encodes it with OCSP_CertIDCtl. The temporary chain is released on every
	 * path, so only encodedOut carries the result.
	 */
	private static int ToASN1CertID(HOCSCID certId, byte[][] encodedOut, int[] lengthOut)
	{
		BlockChain[] chainOut = new BlockChain[1];
		int rc = 0;

		if( certId == null || encodedOut == null || lengthOut == null )
		{
			return -1;
		}

		encodedOut[0] = null;
		lengthOut[0] = 0;
		rc =  Asn1DnCodec.allocChunkArray( chainOut, 5 );
		if( rc != 0 )
		{
			return rc;
		}

		BlockChain chain = chainOut[0];
		rc =  Asn1DnCodec.encodeField( certId.H, 0, chain, 0, 2, 0 );
		if( rc != 0 )
		{
			Asn1DnCodec.releaseChunkArray( chain);
			return rc;
		}
		
		rc =  Asn1DnCodec.encodeField( certId.N, 0, chain, 2, 1, 0 );
		if( rc != 0 )
		{
			Asn1DnCodec.releaseChunkArray( chain);
			return rc;
		}
		
		rc =  Asn1DnCodec.encodeField( certId.K, 0, chain, 3, 1, 0 );
		if( rc != 0 )
		{
			Asn1DnCodec.releaseChunkArray( chain);
			return rc;
		}
		
		rc =  Asn1DnCodec.encodeField( certId.S, 0, chain, 4, 1, 0 );
		if( rc != 0 )
		{
			Asn1DnCodec.releaseChunkArray( chain);
			return rc;
		}
		
		rc =  Asn1DnCodec.encodeTemplate(chain.p, 0, OCSP_CertIDCtl, 7, encodedOut, lengthOut);
		if( rc != 0 )
		{
			Asn1DnCodec.releaseChunkArray( chain);
			return rc;
		}

		Asn1DnCodec.releaseChunkArray( chain);
		
		return rc;
	}

	/**
	 * Encodes the certificate ID, places that encoding in slot 0 of a two-slot chain, and encodes
	 * the chain with OCSP_SingleReqCtl; slot 1 stays unset.
	 */
	private static int ToASN1SingleRequest(HOCSCID certId, byte[][] encodedOut, int[] lengthOut)
	{
		ByteSegment[] segments = null;
		int rc = 0;
		BlockChain[] chainOut = new BlockChain[1];
		byte[][] certIdEncoded = new byte[1][];
		int[] certIdLength = new int[1];

		if (certId == null || encodedOut == null || lengthOut == null) {
			return -1;
		}
		
		encodedOut[0] = null;
		lengthOut[0] = 0;
		rc = Asn1DnCodec.allocChunkArray(chainOut, 2);
		if( rc != 0 )
		{
			return rc;
		}

		BlockChain chain = chainOut[0];
		
		rc = ToASN1CertID( certId, certIdEncoded, certIdLength);
		if( rc != 0 )
		{
			Asn1DnCodec.releaseChunkArray( chain );
			return rc;
		}
		
		segments = chain.p;
		rc = Asn1DnCodec.setChunk(segments, 0, certIdEncoded[0], 0, certIdLength[0], 0);
		if( rc == 0) {
			rc = Asn1DnCodec.encodeTemplate(segments, 0, OCSP_SingleReqCtl, 3, encodedOut, lengthOut);
		}
		Asn1DnCodec.releaseChunkArray( chain );
		return rc;
	}

	/**
	 * Encodes each certificate ID as a single request and stores the encodings in slots 0 to
	 * count-1 of a chain. It then copies them back to back into one buffer and wraps that buffer
	 * in a sequence. encodedOut and lengthOut serve as scratch for each single request until the
	 * final wrap overwrites them. A count of 0 or less gives -9644.
	 */
	public static int ToASN1RequestList(HOCSCID[] certIds, int count, byte[][] encodedOut, int[] lengthOut)
	{
		int rc = 0;
		int index = 0;
		BlockChain[] chainOut = new BlockChain[1];
		int totalLength = 0;
		int position = 0;
		byte[] buffer = null;
		ByteSegment[] segments = null;

		if( certIds == null || encodedOut == null || lengthOut == null )
		{
			return -1;
		}

		encodedOut[0] = null;
		lengthOut[0] = 0;
		if( count <= 0 )
		{
			return -9644;
		}

		rc = Asn1DnCodec.allocChunkArray(chainOut, count);
		if( rc != 0 )
		{
			return rc;
		}

		BlockChain chain = chainOut[0];
		chain.f |= 1;
		segments = chain.p;
	
		while( index < count )
		{
			rc = ToASN1SingleRequest(certIds[index], encodedOut, lengthOut);
			if( rc != 0 )
			{
				Asn1DnCodec.releaseChunkArray(chain);
				return rc;
			}

			rc = Asn1DnCodec.setChunk(segments, index, encodedOut[0], 0, lengthOut[0], 0);
			if( rc != 0 )
			{
				Asn1DnCodec.releaseChunkArray(chain);
				return rc;
			}

			totalLength += lengthOut[0];
			index++;
		}

		// The buffer length is the sum of all single-request lengths; encodings of 60, 62 and 61
		// bytes give a 183-byte buffer.
		buffer = new byte[totalLength];
		if( buffer == null )
		{
			Asn1DnCodec.releaseChunkArray(chain);
			return -3;
		}

		index = 0;
		position = 0;
		while( index < count )
		{
			ByteSegment segment = segments[index];
			// segment.o is not used here, because each single-request encoding was set into its
			// slot with offset 0.
			System.arraycopy(segment.b, 0, buffer, position, segment.l);
			position += segment.l;
			index++;
		}

		// The chain can be released before wrapping because buffer already holds a copy of every
		// encoding.
		Asn1DnCodec.releaseChunkArray(chain);
		return Asn1DnCodec.wrapInSequence(buffer, 0, totalLength, encodedOut, lengthOut);
	}

	/**
	 * Wraps the first segment of the name chain in a sequence and then replaces the first byte of
	 * the result. This assumes the returned encoding starts at index 0 of encodedOut[0].
	 */
	private static int ToASN1RequestorName(BlockChain name, byte[][] encodedOut, int[] lengthOut)
	{
		int rc = 0;

		if( name == null || encodedOut == null || lengthOut == null )
		{
			return -1;
		}

		encodedOut[0] = null;
		lengthOut[0] = 0;
		ByteSegment segment = name.p[0];
		rc = Asn1DnCodec.wrapInSequence( segment.b, segment.o, segment.l, encodedOut, lengthOut );
		if( rc != 0 )
		{
			return rc;
		}
	
		byte[] encoded = encodedOut[0];

		// retag as context-specific [4]
		encoded[0] = (byte)'\244';

		return 0;
	}

	/**
	 * Chooses and checks the signature algorithm from the signer's Ppt key type, loads the
	 * matching key from pKy, and signs data from offset for length bytes with signAndEncode. A
	 * negative sigAlg picks a default: 2 for type 0 and 8 for type 2. Type 0 accepts only 0, 1 or
	 * 2, and type 2 accepts only 8 (-9647 otherwise); type 1 and any other type give -9646. The
	 * chosen algorithm goes out through sigAlgOut, so the caller can record it.
	 */
	private static int SignTBSRequest(CertificateData signer, int sigAlg, byte[] data, int offset, int length, byte[][] signatureOut, int[] signatureLengthOut, int[] sigAlgOut)
	{
		RsaKey[] rsaKeyOut = new RsaKey[1];
		DsaParams[] dsaKeyOut = new DsaParams[1];
		int rc = 0;
		
		if( signer == null || data == null || signatureOut == null || signatureLengthOut == null || sigAlgOut == null )
		{
			return -1;
		}

		rsaKeyOut[0] = null;
		dsaKeyOut[0] = null;
		
		switch( signer.Ppt )
		{
		case 0:
			if( sigAlg < 0 )
			{
				sigAlg = 2;
			}
			else if( sigAlg != 0 && sigAlg != 1 && sigAlg != 2 )
			{
				return -9647;
			}
			if( (rc = Asn1DnCodec.loadRsaKey( signer.pKy, rsaKeyOut )) != 0 )
			{
				return rc;
			}
			break;
		case 2:
			if( sigAlg < 0 )
			{
				sigAlg = 8;
			}
			else if( sigAlg != 8 )
			{
				return -9647;
			}
			if( (rc = Asn1DnCodec.loadDsaKey( signer.pKy, dsaKeyOut )) != 0 )
			{
				return rc;
			}
			break;
		case 1:
		default:
			return -9646;
		}

		sigAlgOut[0] = sigAlg;
		
		rc = Asn1DnCodec.signAndEncode( data, offset, length, rsaKeyOut[0], dsaKeyOut[0], sigAlg, signatureOut, signatureLengthOut );

		// Both key holders are passed to cleanup, but only the one for the signer's key type was
		// loaded; the other is still null.
		RsaPkcs1.freeKey(rsaKeyOut[0]);
		DsaUtil.clearKeyParams(dsaKeyOut[0]);
		
		return rc;
	}

	/**
	 * Puts the signature bytes into a one-slot segment array and lets encodeSignatureField fill
	 * the leading slots of a four-slot field array from it and sigAlg. When a signer is given, the
	 * signer's certificate goes into slot 3. The fields are then encoded with OCSP_ReqSignatCtl.
	 */
	private static int ToASN1Signature(byte[] signature, int offset, int length, int sigAlg, CertificateData signer, byte[][] encodedOut, int[] lengthOut)
	{
		BlockChain chain = null;
		ByteSegment[] fields = null;
		ByteSegment[] signatureSegments = null;
		int rc = 0;
		ByteSegment[][] segmentsOut = new ByteSegment[1][];
		BlockChain[] chainOut = new BlockChain[1];

		if( signature == null || encodedOut == null || lengthOut == null )
		{
			return -1;
		}
		rc = Asn1DnCodec.allocChunkArray(chainOut, 4);
		if( rc != 0 )
		{
			return rc;
		}
		
		chain = chainOut[0];
		fields = chain.p;
		chain.f |= 1;
		rc = Asn1DnCodec.allocChunks(segmentsOut, 1);
		if( rc == 0 )
		{
			signatureSegments = segmentsOut[0];
			rc = Asn1DnCodec.setChunk(signatureSegments, 0, signature, offset, length, 0);
			if( rc == 0 )
			{
				rc = Asn1DnCodec.encodeSignatureField(fields, 0, signatureSegments, 1, sigAlg);
				Asn1DnCodec.releaseChunks(signatureSegments, 1, 0);
				// Clearing the reference stops the release below from acting a second time on
				// segments already released here; on earlier failures the reference still holds
				// them, so they get released.
				signatureSegments = null;
				if( rc == 0 )
				{
					if( signer != null )
					{
						ByteSegment certSegment = signer.Cer.p[0];
						rc = Asn1DnCodec.setChunk(fields, 3, certSegment.b, certSegment.o, certSegment.l, 1);
						if( rc == 0 )
						{
							rc = Asn1DnCodec.encodeTemplate(fields, 0, OCSP_ReqSignatCtl, 7, encodedOut, lengthOut);
						}
					}
					else
					{
						rc = Asn1DnCodec.encodeTemplate(fields, 0, OCSP_ReqSignatCtl, 7, encodedOut, lengthOut);
					}
				}
			}
		}
		
		Asn1DnCodec.releaseChunks(signatureSegments, 1, 0);
		Asn1DnCodec.releaseChunkArray(chain);
		
		return rc;
	}

	/**
	 * Encodes a nonce extension in three slots: slot 0 holds the nonce identifier bytes, slot 1
	 * stays unset, and slot 2 holds the nonce value. A length of 0 or less gives -2.
	 */
	private static int ToASN1_OcspNonce(byte[] nonce, int offset, int length, byte[][] encodedOut, int[] lengthOut)
	{
		int rc = 0;
		ByteSegment[][] segmentsOut = new ByteSegment[1][];
		ByteSegment[] segments = null;

		if( nonce == null || encodedOut == null || lengthOut == null )
		{
			return -1;
		}

		if( length <= 0 )
		{
			return -2;
		}

		encodedOut[0] = null;
		lengthOut[0] = 0;
		rc = Asn1DnCodec.allocChunks(segmentsOut, 3);
		if( rc != 0 )
		{
			return rc;
		}

		segments = segmentsOut[0];
		rc = Asn1DnCodec.setChunk(segments, 0, OCSPNonceBaseOID, 0, 9, 0);
		if( rc != 0 )
		{
			Asn1DnCodec.releaseChunks(segments, 3, 0);
			return rc;
		}

		rc = Asn1DnCodec.setChunk(segments, 2, nonce, offset, length, 0);
		if( rc != 0 )
		{
			Asn1DnCodec.releaseChunks(segments, 3, 0);
			return rc;
		}

		rc = Asn1DnCodec.encodeTemplate(segments, 0, OCSP_ExtCtl, 4, encodedOut, lengthOut);
		Asn1DnCodec.releaseChunks(segments, 3, 0);
		return rc;
	}

	/**
	 * Assembles a complete encoded request in request.R. The certificate IDs go into IdL and IdC
	 * and their encoded list into L; the requestor name goes into N when signing, and a fresh
	 * nonce into E unless options bit 2 is set. These parts are encoded as the body, which is
	 * signed into S when a signer is given and options bit 1 is clear; finally the body and
	 * signature are encoded together. Sg starts as the requested sigAlg and is replaced by the
	 * algorithm actually used. On any failure the request is freed and requestOut stays null.
	 */
	public static int GenerateOCSPRequest(CertificateData[] certs, int count, int hashAlg, CertificateData signer, int sigAlg, int options, HOCSREQ[] requestOut)
	{
		int[] encodedLength = new int[1];
		int[] sigAlgOut = new int[1];
		byte[][] encoded = new byte[1][];
		byte[][] signatureEncoded = new byte[1][];
		HOCSREQ request = null;
		ByteSegment[][] segmentsOut = new ByteSegment[1][];
		BlockChain[] chainOut = new BlockChain[1];
		ByteSegment[] segments = null;
		HOCSCID[][] certIdListOut = new HOCSCID[1][];
		int rc = 0;

		if( certs == null || requestOut == null )
		{
			return -1;
		}

		if( count <= 0 )
		{
			return -2;
		}

		requestOut[0] = null;
		request = AllocOcspReqStruc();
		if( request == null )
		{
			return -3;
		}

		request.Sg = sigAlg;
	
		rc = BuildOcspCertIdList(certs, count, hashAlg, certIdListOut);
		if( rc == 0 )
		{
			request.IdL = certIdListOut[0];
			request.IdC = count;
			rc = ToASN1RequestList( certIdListOut[0], count, encoded, encodedLength);
			if( rc == 0 )
			{
				// chainOut is primed with the request's own chain before each wrapChunk call, and
				// the same priming is repeated for N, E, S and R, so each encoded part lands
				// directly in its field.
				chainOut[0] = request.L;
				rc = Asn1DnCodec.wrapChunk( encoded[0], 0, encodedLength[0], 0, 1, chainOut);
				if( rc == 0 )
				{
					// encoded[0] is cleared once its bytes are in the chain, so the holder can be
					// reused for the next part.
					encoded[0] = null;
					// requestor name only when the request gets signed
					if( signer != null && (options & 1) == 0 )
					{
						rc = ToASN1RequestorName(signer.SNO, encoded, encodedLength);
						if( rc == 0 )
						{
							chainOut[0] = request.N;
							rc = Asn1DnCodec.wrapChunk( encoded[0], 0, encodedLength[0], 0, 1, chainOut);
							if( rc == 0 )
							{
								encoded[0] = null;
							}
						}
					}
				}
			}
		}

		if( rc == 0 && (options & 2) == 0 )
		{
			// The 16 random bytes are kept in pND and NDL so that CheckReqResponseNonces can later
			// compare them with the nonce echoed in a response.
			encoded[0] = new byte[16];
			if( encoded[0] == null )
			{
				rc = -3;
			}
			else
			{
				request.pND = encoded[0];
				request.NDL = 16;
				rc = rn2.SecDrbgRandBytes(encoded[0], 0, 16);
				if( rc == 0 )
				{
					// encoded[0] serves as both input and output here: the array reference is
					// passed as the nonce argument before ToASN1_OcspNonce clears the holder, and
					// pND keeps the array reachable.
					rc = ToASN1_OcspNonce(encoded[0], 0, 16, encoded, encodedLength);
				}
				if( rc == 0 )
				{
					chainOut[0] = request.E;
					rc = Asn1DnCodec.wrapChunk(encoded[0], 0, encodedLength[0], 0, 1, chainOut);
					if( rc == 0 )
					{
						encoded[0] = null;
					}
				}
			}
		}

		if( rc == 0 )
		{
			// Slot 0 of the four-slot body stays unset. Slots 1 to 3 take the first segment of N,
			// L and E; N or E holds nothing when the name or the nonce was skipped.
			rc = Asn1DnCodec.allocChunks(segmentsOut, 4);
			if( rc == 0 )
			{
				segments = segmentsOut[0];
				Asn1DnCodec.setChunk(segments, 1, request.N.p[0].b, request.N.p[0].o, request.N.p[0].l, 0);
				Asn1DnCodec.setChunk(segments, 2, request.L.p[0].b, request.L.p[0].o, request.L.p[0].l, 0);
				Asn1DnCodec.setChunk(segments, 3, request.E.p[0].b, request.E.p[0].o, request.E.p[0].l, 0);
				rc = Asn1DnCodec.encodeTemplate(segments, 0, OCSP_TbsReqCtl, 6, encoded, encodedLength);
				Asn1DnCodec.releaseChunks(segments, 4, 0);
				segments = null;
				if( rc == 0 )
				{
					// The body is kept in tbsRequest and tbsLength because the signing and
					// signature steps reuse encoded and encodedLength as outputs.
					byte[] tbsRequest = encoded[0];
					int tbsLength = encodedLength[0];
	
					if( signer != null && (options & 1) == 0 )
					{
						rc = SignTBSRequest(signer, sigAlg, tbsRequest, 0, tbsLength, encoded, encodedLength, sigAlgOut);
						if( rc == 0 )
						{
							request.Sg = sigAlgOut[0];
							// The signature encoding goes into signatureEncoded while
							// encodedLength is overwritten again; the body's length is preserved
							// in tbsLength.
							rc = ToASN1Signature(encoded[0], 0, encodedLength[0], sigAlgOut[0], signer, signatureEncoded, encodedLength);
							if( rc == 0 )
							{
								chainOut[0] = request.S;
								rc = Asn1DnCodec.wrapChunk(signatureEncoded[0], 0, encodedLength[0], 0, 1, chainOut);
							}
						}
					}
	
					// This step is also reached without signing; slot 1 is then set from S's
					// unfilled chunk.
					if( rc == 0 )
					{
						rc = Asn1DnCodec.allocChunks(segmentsOut, 2 );
						if( rc == 0 )
						{
							segments = segmentsOut[0];
							rc = Asn1DnCodec.setChunk(segments, 0, tbsRequest, 0, tbsLength, 0);
							if( rc != 0 )
							{
								Asn1DnCodec.releaseChunks(segments, 2, 0);
							}
							else
							{
								Asn1DnCodec.setChunk(segments, 1, request.S.p[0].b, request.S.p[0].o, request.S.p[0].l, 0);
								rc = Asn1DnCodec.encodeTemplate(segments, 0, OCSP_ReqCtl, 3, encoded, encodedLength);
								Asn1DnCodec.releaseChunks(segments, 2, 0);
								if( rc == 0 )
								{
									chainOut[0] = request.R;
									rc = Asn1DnCodec.wrapChunk(encoded[0], 0, encodedLength[0], 0, 1, chainOut);
								}
							}
						}
					}
				}
			}
		}

		if( rc != 0 )
		{
			FreeOcspReqStruc(request);
		}
		else
		{
			requestOut[0] = request;
		}

		return rc;
	}

	private static void FreeOCSPSingleRespStruc(HOCSRSP response)
	{
		if( response == null )
		{
			return;
		}

		FreeCertIdStruc(response.pC);
		Asn1DnCodec.releaseChunkArray( response.SE );
	}

	/**
	 * St, RI and RR start at -1. An RI that stays negative marks the single response as not yet
	 * matched in MatchOcspResponsesToRequests. If the SE chain cannot be allocated, null is
	 * returned.
	 */
	private static HOCSRSP AllocOCSPSingleRespStruc()
	{
		HOCSRSP response = null;
		BlockChain[] chainOut = new BlockChain[1];
		response = new HOCSRSP();
		if( response == null )
		{
			return null;
		}

		response.St = -1;
		response.RI = -1;
		response.RR = -1;
		if( Asn1DnCodec.allocChunkArray( chainOut, 1 ) != 0 )
		{
			return null;
		}

		response.SE = chainOut[0];

		return response;
	}

	/**
	 * Frees entries from last to first; null slots are ignored, so a partly filled list can be
	 * passed with its full length.
	 */
	private static void FreeResponseList(HOCSRSP[] responses, int count)
	{
		if( responses == null )
		{
			return;
		}

		while( count > 0 )
		{
			--count;
			FreeOCSPSingleRespStruc(responses[count]);
		}
	}

	/**
	 * Releases single responses, certificates and chains, while A and ND are only dropped as
	 * references. A null argument is ignored, which OcspVerifyCertList relies on after each
	 * responder attempt.
	 */
	public static void FreeOcspRespStruc(HOCRESP response)
	{
		if( response == null )
		{
			return;
		}

		FreeResponseList(response.RL, response.RC);
		response.A = null;
		Asn1DnCodec.releaseCerts(response.CL, response.Cn);
		response.ND = null;
		Asn1DnCodec.releaseChunkArray(response.TB);
		Asn1DnCodec.releaseChunkArray(response.RN);
		Asn1DnCodec.releaseChunkSet(response.N);
		Asn1DnCodec.releaseChunkArray(response.SA);
		Asn1DnCodec.releaseChunkArray(response.Ex);
		Asn1DnCodec.releaseChunkArray(response.pS);
	}

	/**
	 * Sets Re, V, RI, Al, Si and SV to -1 so that VerifyOcspResponseSignature can tell whether RI
	 * and Si were ever parsed. SA gets two chunks, matching the two slots FromASN1_BasicResponse
	 * copies into it. A partial allocation failure frees everything and returns null.
	 */
	private static HOCRESP AllocOcspRespStruc() {
		BlockChain[] chainOut = new BlockChain[1];
		HOCRESP response = null;

		response = new HOCRESP();
		if( response == null )
		{
			return null;
		}

		response.Re = -1;
		response.V = -1;
		response.RI = -1;
		response.Al = -1;
		response.Si = -1;
		response.SV = -1;
		if( Asn1DnCodec.allocChunkArray( chainOut, 1 ) == 0 )
		{
			response.TB = chainOut[0];
			if( Asn1DnCodec.allocChunkArray(chainOut, 1) == 0 )
			{
				response.RN = chainOut[0];
				if( Asn1DnCodec.allocChunkArray( chainOut, 2 ) == 0 )
				{
					response.SA = chainOut[0];
					if( Asn1DnCodec.allocChunkArray( chainOut, 1 ) == 0 )
					{
						response.pS = chainOut[0];
						if( Asn1DnCodec.allocChunkArray(chainOut, 1) == 0 )
						{
							response.Ex = chainOut[0];
							return response;
						}
					}
				}
			}
		}
		FreeOcspRespStruc(response);
		return null;
	}

	/**
	 * Decodes five slots with OCSP_CertIDCtl and copies slots 0-1 into H, 2 into N, 3 into K and 4
	 * into S, marking each chain only after its copy succeeds. The temporary slots are released
	 * once copied. The ID is then accepted only if the first H chunk equals OCSP_Sha1HashOID
	 * (-9650 otherwise), and A is set to 0.
	 */
	private static int FromASN1_OCSPCertID(byte[] data, int offset, int length, HOCSCID[] certIdOut)
	{
		ByteSegment[] segments = null;
		HOCSCID certId = null;
		int rc = 0;
		ByteSegment[][] segmentsOut = new ByteSegment[1][];

		if( data == null || certIdOut == null )
		{
			return -1;
		}
		certIdOut[0] = null;
		certId = AllocCertIdStruc();
		if( certId == null )
		{
			return -3;
		}

		rc = Asn1DnCodec.allocChunks(segmentsOut, 5);
		if( rc != 0 )
		{
			FreeCertIdStruc(certId);
			return rc;
		}

		segments = segmentsOut[0];
		rc = Asn1DnCodec.decodeTemplate(data, offset, length, OCSP_CertIDCtl, 7, segments, 0);
		if( rc != 0 )
		{
			Asn1DnCodec.releaseChunks(segments, 5, 0);
			FreeCertIdStruc(certId);
			return rc;
		}

		rc = Asn1DnCodec.copyChunkRange(segments, 0, certId.H.p, 0, 2, 1);
		if( rc != 0 )
		{
			Asn1DnCodec.releaseChunks(segments, 5, 0);
			FreeCertIdStruc(certId);
			return rc;
		}

		certId.H.f |= 1;
		rc = Asn1DnCodec.copyChunkRange(segments, 2, certId.N.p, 0, 1, 1);
		if( rc != 0 )
		{
			Asn1DnCodec.releaseChunks(segments, 5, 0);
			FreeCertIdStruc(certId);
			return rc;
		}

		certId.N.f |= 1;
		rc = Asn1DnCodec.copyChunkRange(segments, 3, certId.K.p, 0, 1, 1);
		if( rc != 0 )
		{
			Asn1DnCodec.releaseChunks(segments, 5, 0);
			FreeCertIdStruc(certId);
			return rc;
		}

		certId.K.f |= 1;
		rc = Asn1DnCodec.copyChunkRange(segments, 4, certId.S.p, 0, 1, 1);
		if( rc != 0 )
		{
			Asn1DnCodec.releaseChunks(segments, 5, 0);
			FreeCertIdStruc(certId);
			return rc;
		}

		certId.S.f |= 1;
		Asn1DnCodec.releaseChunks(segments, 5, 0);
		segments = certId.H.p;

		// only SHA-1 certificate IDs are supported
		if (segments[0].l != 5 || LclCmpBit8Arrays(segments[0].b, segments[0].o, OCSP_Sha1HashOID, 0, 5) != 0) {
			FreeCertIdStruc(certId);
			return -9650;
		}

		certId.A = 0;
		certIdOut[0] = certId;

		return rc;
	}

	/**
	 * Reports in criticalOut whether any extension's critical flag is true. Extensions come back
	 * as triples, so the flag of extension k sits at element 3k+1; 6 elements give 2 extensions
	 * with flags at elements 1 and 4. elementCount can be reused as the boolean output because the
	 * extension count is taken from it before the loop. The first true flag ends the scan.
	 */
	private static int CheckExtensionListForCritical(byte[] data, int offset, int length, int[] criticalOut)
	{
		int[] elementCount = new int[1];
		int[] auxiliaryOut = new int[1];
		BlockChain[] chainOut = new BlockChain[1];
		BlockChain chain = null;
		int rc = 0;
		int extensionCount = 0;
		int index = 0;
		int extension = 0;
		criticalOut[0] = 0;
		rc = Asn1DnCodec.decodeExtensions( data, offset, length, chainOut, elementCount, auxiliaryOut );
		if( rc != 0 )
		{
			return rc;
		}

		chain = chainOut[0];
		// each extension takes three elements: id, critical flag, value
		extensionCount = elementCount[0] / 3;
		index = 0;
		extension = 0;

		while( extension < extensionCount )
		{
			rc = Asn1DnCodec.getElementBoolean(chain, index + 1, 1, 0, elementCount);
			if( rc != 0 )
			{
				break;
			}

			if( elementCount[0] > 0 )
			{
				criticalOut[0] = 1;
				rc = 0;
				break;
			}

			index += 3;
			++extension;
		}

		Asn1DnCodec.releaseChunkArray( chain );

		return rc;
	}

	/**
	 * Decodes a single response into eight slots. Slot 0 holds the certificate ID; slots 1, 2 and
	 * 4 hold the three status forms, of which exactly one must be present. Slot 3 holds the reason
	 * byte, slot 5 the required time parsed into TU, slot 6 the optional time parsed into NU, and
	 * slot 7 the optional extensions. Every failure releases the slots and the partial response.
	 */
	private static int FromASN1_OCSPSingleResponse(byte[] data, int offset, int length, HOCSRSP[] responseOut)
	{
		int[] criticalOut = new int[1];
		ByteSegment[] segments = null;
		HOCSRSP response = null;
		ByteSegment[][] segmentsOut = new ByteSegment[1][];
		HOCSCID[] certIdOut = new HOCSCID[1];
		int rc = 0;

		if( data == null || responseOut == null )
		{
			return -1;
		}

		responseOut[0] = null;
		response = AllocOCSPSingleRespStruc();

		if( response == null )
		{
			return -3;
		}

		rc = Asn1DnCodec.allocChunks(segmentsOut, 8);
		if( rc != 0 )
		{
			FreeOCSPSingleRespStruc(response);
			return rc;
		}

		segments = segmentsOut[0];
		rc = Asn1DnCodec.decodeTemplate(data, offset, length, OCSP_SingleRespCtl, 13, segments, 0);
		if( rc != 0 )
		{
			Asn1DnCodec.releaseChunks(segments, 8, 0);
			FreeOCSPSingleRespStruc(response);
			return rc;
		}

		ByteSegment segment = segments[0];
		rc = FromASN1_OCSPCertID(segment.b, segment.o, segment.l, certIdOut);
		if( rc != 0 )
		{
			Asn1DnCodec.releaseChunks(segments, 8, 0);
			FreeOCSPSingleRespStruc(response);
			return rc;
		}

		response.pC = certIdOut[0];
		// 0 = good, 1 = revoked, 2 = unknown
		int certStatus = -1;
		segment = segments[1];
	
		if( segment.b != null && segment.l > 0 )
		{
			int start = segment.o;

			// Slot 1 must be exactly the two bytes 0x80 0x00; -128 is how Java stores 0x80 in a
			// signed byte.
			if( segment.l != 2 || segment.b[start] != -128 || segment.b[start + 1] != 0 )
			{
				rc = -9651;
				Asn1DnCodec.releaseChunks(segments, 8, 0);
				FreeOCSPSingleRespStruc(response);
				return rc;
			}

			certStatus = 0;
		}

		segment = segments[2];
		if( segment.b != null && segment.l > 0 )
		{
			// A second status form after one has already been recorded gives -9652; the same check
			// guards slot 4.
			if( certStatus != -1 )
			{
				rc = -9652;
				Asn1DnCodec.releaseChunks(segments, 8, 0);
				FreeOCSPSingleRespStruc(response);
				return rc;
			}
	
			certStatus = 1;
			if( (response.RT = new int[8]) == null )
			{
				rc = -3;
				Asn1DnCodec.releaseChunks(segments, 8, 0);
				FreeOCSPSingleRespStruc(response);
				return rc;
			}
	
			rc = Asn1DnCodec.parseTimeString(segment.b, segment.o, segment.l, response.RT, 2);
			if( rc != 0 )
			{
				Asn1DnCodec.releaseChunks(segments, 8, 0);
				FreeOCSPSingleRespStruc(response);
				return rc;
			}
			
			// RR stays -1 when no reason byte is present.
			response.RR = -1;
			segment = segments[3];
	
			if( segment.b != null && segment.l > 0 )
			{
				int reason = segment.b[segment.o] & 255;
	
				// The reason must be a single byte with value 0 to 6 or 8; a value of 7 or 9 gives
				// -9653. The & 255 makes bytes above 127 compare as large positive numbers rather
				// than negative ones.
				if( segment.l != 1 || reason == 7 || reason > 8 )
				{
					rc = -9653;
					Asn1DnCodec.releaseChunks(segments, 8, 0);
					FreeOCSPSingleRespStruc(response);
					return rc;
				}
	
				response.RR = reason;
			}
		}

		segment = segments[4];
		if( segment.b != null && segment.l > 0 )
		{
			if( certStatus != -1 )
			{
				rc = -9652;
				Asn1DnCodec.releaseChunks(segments, 8, 0);
				FreeOCSPSingleRespStruc(response);
				return rc;
			}
			
			// Only the first byte of slot 4 is checked; it must be 0x82, which Java stores as
			// -126.
			if( segment.b[segment.o] != -126 )
			{
				rc = -9654;
				Asn1DnCodec.releaseChunks(segments, 8, 0);
				FreeOCSPSingleRespStruc(response);
				return rc;
			}
			
			certStatus = 2;
		}
		// If none of slots 1, 2 or 4 is present the result is -9655, so every accepted response
		// has St 0, 1 or 2.
		if( certStatus == -1 )
		{
			rc = -9655;
			Asn1DnCodec.releaseChunks(segments, 8, 0);
			FreeOCSPSingleRespStruc(response);
			return rc;
		}

		response.St = certStatus;
		segment = segments[5];

		// TU, like RT and NU, is an eight-int field array filled by parseTimeString with mode 2;
		// unlike NU, it is parsed unconditionally.
		if( (response.TU = new int[8]) == null )
		{
			rc = -3;
			Asn1DnCodec.releaseChunks(segments, 8, 0);
			FreeOCSPSingleRespStruc(response);
			return rc;
		}

		rc = Asn1DnCodec.parseTimeString(segment.b, segment.o, segment.l, response.TU, 2);
		if( rc != 0 )
		{
			Asn1DnCodec.releaseChunks(segments, 8, 0);
			FreeOCSPSingleRespStruc(response);
			return rc;
		}
			
		segment = segments[6];
		if( segment.b != null && segment.l > 0 )
		{
			if( (response.NU = new int[8]) == null )
			{
				rc = -3;
				Asn1DnCodec.releaseChunks(segments, 8, 0);
				FreeOCSPSingleRespStruc(response);
				return rc;
			}
		
			rc = Asn1DnCodec.parseTimeString( segment.b, segment.o, segment.l, response.NU, 2 );
			if( rc != 0 )
			{
				Asn1DnCodec.releaseChunks(segments, 8, 0);
				FreeOCSPSingleRespStruc(response);
				return rc;
			}
		}

		segment = segments[7];
		if( segment.b != null && segment.l > 0 )
		{
			// The raw extension bytes are kept in SE before the critical check; a critical
			// extension in a single response is rejected with -9656.
			rc = Asn1DnCodec.setChunk(response.SE.p, 0, segment.b, segment.o, segment.l, 1);
			if( rc != 0 )
			{
				Asn1DnCodec.releaseChunks(segments, 8, 0);
				FreeOCSPSingleRespStruc(response);
				return rc;
			}

			response.SE.f |= 1;

			rc = CheckExtensionListForCritical(segment.b, segment.o, segment.l, criticalOut);
			if( rc == 0 && criticalOut[0] != 0 )
			{
				rc = -9656;
			}
			if( rc != 0 )
			{
				Asn1DnCodec.releaseChunks(segments, 8, 0);
				FreeOCSPSingleRespStruc(response);
				return rc;
			}
		}

		Asn1DnCodec.releaseChunks(segments, 8, 0);

		responseOut[0] = response;

		return 0;
	}

	/**
	 * Splits the list with decodeRepeated and decodes each element in order as a single response.
	 * On the first failure the whole list is freed using its full count, since unfilled slots are
	 * null. An empty list gives a zero-length array and a count of 0.
	 */
	private static int FromASN1_OCSPResponseList(byte[] data, int offset, int length, HOCSRSP[][] listOut, int[] countOut)
	{
		int[] elementCount = new int[1];
		BlockChain[] chainOut = new BlockChain[1];
		BlockChain chain = null;
		ByteSegment[] segments = null;
		int count = 0;
		int rc = 0;
		ByteSegment segment = null;
		HOCSRSP[] responseOut = new HOCSRSP[1];
		HOCSRSP[] list = null;
		int stored = 0;

		if( data == null || listOut == null || countOut == null )
		{
			return -1;
		}

		listOut[0] = null;
		countOut[0] = 0;
		rc = Asn1DnCodec.decodeRepeated( data, offset, length, OCSP_RespListCtl, 1, 1, chainOut, elementCount );
		if( rc != 0 )
		{
			return rc;
		}

		chain = chainOut[0];
		segments = chain.p;
		count = elementCount[0];

		if( (list = new HOCSRSP[count]) != null )
		{
			int index = 0;
			while( index < count )
			{
				segment = segments[index];
				rc = FromASN1_OCSPSingleResponse(segment.b, segment.o, segment.l, responseOut);
				if( rc != 0 )
				{
					Asn1DnCodec.releaseChunkArray( chain );
					FreeResponseList( list, count );
					return rc;
				}

				list[stored++] = responseOut[0];
				++index;
			}
		}

		Asn1DnCodec.releaseChunkArray( chain );
		listOut[0] = list;
		countOut[0] = count;
		
		return 0;
	}

	/**
	 * Scans the extension triples. An extension whose identifier is not exactly the 9 nonce bytes
	 * must not be critical (-9666). A nonce extension's value, at element 3k+2, is copied into ND
	 * with its length in NL, and a second nonce after a non-empty one gives -9665. ND and NL are
	 * set as soon as the nonce is found, even if a later extension causes an error.
	 */
	private static int ExtractResponseNonceData( byte[] data, int offset, int length, HOCRESP response )
	{
		int nonceLength = 0;
		int[] elementCount = new int[1];
		int[] auxiliaryOut = new int[1];
		BlockChain[] chainOut = new BlockChain[1];
		BlockChain chain = null;
		int extensionCount = 0;
		int extension = 0;
		int index = 0;
		int rc = 0;
		ByteSegment segment = null;
		ByteSegment[] segments = null;
		byte[] nonce = null;

		rc = Asn1DnCodec.decodeExtensions(data, offset, length, chainOut, elementCount, auxiliaryOut);

		if( rc != 0 )
		{
			return rc;
		}

		chain = chainOut[0];
		// each extension takes three elements: id, critical flag, value
		extensionCount = elementCount[0] / 3;
		segments = chain.p;

		while( extension < extensionCount )
		{
			segment = segments[index + 0];
	
			if( segment.l != 9 || LclCmpBit8Arrays(segment.b, segment.o, OCSPNonceBaseOID, 0, 9) != 0 )
			{
				// elementCount is reused as the flag output; the loop bound was already computed
				// from it.
				rc = Asn1DnCodec.getElementBoolean(chain, index + 1, 1, 0, elementCount);
				if( rc != 0 )
				{
					break;
				}

				if( elementCount[0] > 0 )
				{
					rc = -9666;
					break;
				}
			}
			else
			{
				if( nonceLength > 0 )
				{
					rc = -9665;
					break;
				}
		
				segment = segments[index + 2];
				if( (nonceLength = segment.l) > 0 )
				{
					if( (nonce = new byte[nonceLength]) == null )
					{
						rc = -3;
						break;
					}

					System.arraycopy(segment.b, segment.o, nonce, 0, nonceLength);
					response.ND = nonce;
					response.NL = nonceLength;
				}
			}

			extension++;
			index += 3;
		}

		Asn1DnCodec.releaseChunkArray(chain);

		return rc;
	}

	/**
	 * Decodes the response data in six slots: the version, the responder by name or by key hash,
	 * the time parsed into A, the single-response list, and optional extensions. Results are
	 * written straight into response, so after a failure the fields already set are freed by the
	 * caller's FreeOcspRespStruc.
	 */
	private static int FromASN1_BasicRespTBSRespData(byte[] data, int offset, int length, int flags, HOCRESP response) {
		int rc = 0;
		int[] countOut = new int[1];
		ByteSegment[] segments = null;
		ByteSegment[][] segmentsOut = new ByteSegment[1][];
		int version = 0;
		NameSequence[] nameOut = new NameSequence[1];
		ByteSegment segment = null;
		byte[] keyHash = null;
		int responderIdType = -1;
		HOCSRSP[][] listOut = new HOCSRSP[1][];
		if( data == null || response == null )
		{
			return -1;
		}

		rc = Asn1DnCodec.allocChunks(segmentsOut, 6);
		if( rc != 0 )
		{
			return rc;
		}

		segments = segmentsOut[0];
		rc = Asn1DnCodec.decodeTemplate(data, offset, length, OCSP_RespDataCtl, 11, segments, 0);
		if( rc != 0 )
		{
			Asn1DnCodec.releaseChunks(segments, 6, 0);
			return rc;
		}

		segment = segments[0];
		if( segment.b != null && segment.l > 0 )
		{
			// An absent version counts as 0. A version longer than four bytes gives -9660 before
			// any parsing, and any value other than 0 gives -9661.
			if( segment.l > 4 )
			{
				rc = -9660;
				Asn1DnCodec.releaseChunks(segments, 6, 0);
				return rc;
			}
			
			rc = Asn1DnCodec.parseInteger(segment.b, segment.o, segment.l, countOut);
			if( rc != 0 )
			{
				Asn1DnCodec.releaseChunks(segments, 6, 0);
				return rc;
			}

			version = countOut[0];
		}
		else
			version = 0;

		if( version != 0 )
		{
			Asn1DnCodec.releaseChunks(segments, 6, 0);
			return -9661;
		}

		response.V = version;
		// responder id: 0 = by name, 1 = by key hash
		segment = segments[1];
		if( segment.b != null && segment.l > 0 )
		{
			rc = Asn1DnCodec.setChunk(response.RN.p, 0, segment.b, segment.o, segment.l, 1);
			if( rc != 0 )
			{
				Asn1DnCodec.releaseChunks(segments, 6, 0);
				return rc;
			}
			
			response.RN.f |= 1;
			segment = response.RN.p[0];
			rc = Asn1DnCodec.decodeName(segment.b, segment.o, segment.l, nameOut);
			if( rc != 0 )
			{
				Asn1DnCodec.releaseChunks(segments, 6, 0);
				return rc;
			}

			// With flags bit 16 set, the decoded name's RDNs are sorted by sortRdns before the
			// name is stored in N; otherwise N holds the name as decoded.
			if( (flags & 16) != 0 )
			{
				rc = Asn1DnCodec.sortRdns(nameOut[0]);
				if( rc != 0 )
				{
					Asn1DnCodec.releaseChunks(segments, 6, 0);
					return rc;
				}

				response.N = nameOut[0];
			}
			else
			{
				response.N = nameOut[0];
			}

			responderIdType = 0;
		}

		segment = segments[2];
		if( segment.b != null && segment.l > 0 )
		{
			// A name and a key hash together give -9662; a key hash must be exactly 20 bytes
			// (-9663); neither of them gives -9664.
			if( responderIdType == 0 )
			{
				Asn1DnCodec.releaseChunks(segments, 6, 0);
				return -9662;
			}
	
			if( segment.l != 20 )
			{
				rc = -9663;
				Asn1DnCodec.releaseChunks(segments, 6, 0);
				return rc;
			}
	
			keyHash = new byte[20];
			if( keyHash == null )
			{
				rc = -3;
				Asn1DnCodec.releaseChunks(segments, 6, 0);
				return rc;
			}

			System.arraycopy(segment.b, segment.o, keyHash, 0, 20);
			response.H = keyHash;
			responderIdType = 1;
		}

		if( responderIdType == -1 )
		{
			rc = -9664;
			Asn1DnCodec.releaseChunks(segments, 6, 0);
			return rc;
		}
		
		response.RI = responderIdType;
		segment = segments[3];
		if( (response.A = new int[8]) == null )
		{
			Asn1DnCodec.releaseChunks(segments, 6, 0);
			return -3;
		}

		rc = Asn1DnCodec.parseTimeString(segment.b, segment.o, segment.l, response.A, 2);

		if( rc != 0 )
		{
			Asn1DnCodec.releaseChunks(segments, 6, 0);
			return rc;
		}

		segment = segments[4];
		// countOut held the version earlier and is reused here for the list count.
		rc = FromASN1_OCSPResponseList(segment.b, segment.o, segment.l, listOut, countOut);
		if( rc != 0 )
		{
			Asn1DnCodec.releaseChunks(segments, 6, 0);
			return rc;
		}

		response.RL = listOut[0];
		response.RC = countOut[0];
		segment = segments[5];
		if( segment.b != null && segment.l > 0 )
		{
			rc = Asn1DnCodec.setChunk(response.Ex.p, 0, segment.b, segment.o, segment.l, 1);
			if( rc != 0 )
			{
				Asn1DnCodec.releaseChunks(segments, 6, 0);
				return rc;
			}
			
			response.Ex.f |= 1;
	
			// The extensions are stored raw in Ex first and then scanned for the nonce and for
			// critical extensions.
			rc = ExtractResponseNonceData(segment.b, segment.o, segment.l, response);
			if( rc != 0 )
			{
				Asn1DnCodec.releaseChunks(segments, 6, 0);
				return rc;
			}
		}
		Asn1DnCodec.releaseChunks(segments, 6, 0);

		return rc;
	}

	/**
	 * Decodes each repeated element as a certificate with parseCertificateInternal. The first
	 * failure stops the loop, every certificate parsed so far is released, and listOut stays null.
	 */
	private static int FromASN1_OCSPCertList(byte[] data, int offset, int length, CertificateData[][] listOut, int[] countOut)
	{
		int[] elementCount = new int[1];
		BlockChain[] chainOut = new BlockChain[1];
		BlockChain chain = null;
		ByteSegment[] segments = null;
		CertificateData[] certOut = new CertificateData[1];
		CertificateData[] list = null;
		int count = 0;
		int index = 0;
		int rc = 0;

		if( data == null || listOut == null || countOut == null )
		{
			return -1;
		}
		listOut[0] = null;
		countOut[0] = 0;
		rc = Asn1DnCodec.decodeRepeated(data, offset, length, OCSP_RespListCtl, 1, 1, chainOut, elementCount);
		if( rc != 0 )
		{
			return rc;
		}

		chain = chainOut[0];
		segments = chain.p;
		count = elementCount[0];
	
		list = new CertificateData[count];
		if( list != null )
		{
			index = 0;
			while( index < count )
			{
				ByteSegment segment = segments[index];
				rc = Asn1DnCodec.parseCertificateInternal(segment.b, segment.o, segment.l, 0, 3, null, 0, certOut);

				if( rc != 0 )
					break;

				list[index] = certOut[0];
				++index;
			}
		}

		Asn1DnCodec.releaseChunkArray(chain);
		if( rc != 0 )
		{
			Asn1DnCodec.releaseCerts(list, count);
		}
		else
		{
			listOut[0] = list;
			countOut[0] = count;
		}

		return rc;
	}

	/**
	 * Decodes five slots. Slot 0 is kept raw in TB, because VerifyOcspResponseSignature checks the
	 * signature over exactly these bytes, and is then parsed. Slots 1-2 go into SA and are decoded
	 * into Al and Si, slot 3 is kept in pS as the signature, and the optional slot 4 holds
	 * certificates stored in CL with count Cn. algorithmOut is reused as the certificate count
	 * output after Al has been stored.
	 */
	private static int FromASN1_BasicResponse(byte[] data, int offset, int length, int flags, HOCRESP response)
	{
		int rc = 0;
		int[] algorithmOut = new int[1];
		int[] signatureAlgOut = new int[1];
		ByteSegment[] segments = null;
		ByteSegment[][] segmentsOut = new ByteSegment[1][];
		ByteSegment segment = null;
		ByteSegment[] algorithmSegments = null;
		CertificateData[][] certsOut = new CertificateData[1][];

		if( data == null || response == null )
		{
			return -1;
		}

		rc = Asn1DnCodec.allocChunks(segmentsOut, 5);
		if( rc != 0 )
		{
			return rc;
		}

		segments = segmentsOut[0];
		rc = Asn1DnCodec.decodeTemplate(data, offset, length, OCSP_BasicRespCtl, 8, segments, 0);
		if( rc != 0 )
		{
			Asn1DnCodec.releaseChunks(segments, 5, 0);
			return rc;
		}

		rc = Asn1DnCodec.copyChunkRange(segments, 0, response.TB.p, 0, 1, 1);
		if( rc != 0 )
		{
			Asn1DnCodec.releaseChunks(segments, 5, 0);
			return rc;
		}

		response.TB.f |= 1;
		segment = segments[0];
	
		rc = FromASN1_BasicRespTBSRespData(segment.b, segment.o, segment.l, flags, response);
		if( rc != 0 )
		{
			Asn1DnCodec.releaseChunks(segments, 5, 0);
			return rc;
		}

		rc = Asn1DnCodec.copyChunkRange(segments, 1, response.SA.p, 0, 2, 1);
		if( rc != 0 )
		{
			Asn1DnCodec.releaseChunks(segments, 5, 0);
			return rc;
		}

		response.SA.f |= 1;
		algorithmSegments = response.SA.p;
		rc = Asn1DnCodec.decodeAlgorithm(algorithmSegments[0], algorithmSegments[1], algorithmOut, signatureAlgOut);
		if( rc != 0 )
		{
			Asn1DnCodec.releaseChunks(segments, 5, 0);
			return rc;
		}

		response.Al = algorithmOut[0];
		response.Si = signatureAlgOut[0];
		rc = Asn1DnCodec.copyChunkRange(segments, 3, response.pS.p, 0, 1, 1);
		if( rc != 0 )
		{
			Asn1DnCodec.releaseChunks(segments, 5, 0);
			return rc;
		}

		response.pS.f |= 1;
		segment = segments[4];

		if( segment.b != null && segment.l > 0 )
		{
			rc = FromASN1_OCSPCertList(segment.b, segment.o, segment.l, certsOut, algorithmOut);
			if( rc != 0 )
			{
				Asn1DnCodec.releaseChunks(segments, 5, 0);
				return rc;
			}

			response.CL = certsOut[0];
			response.Cn = algorithmOut[0];
		}

		Asn1DnCodec.releaseChunks(segments, 5, 0);

		return rc;
	}

	/**
	 * Slot 0 must be present (-9668) and must equal the 9 bytes of OCSPBasicRespBaseOID (-9669);
	 * only then is slot 1 decoded as the basic response.
	 */
	private static int FromASN1_ResponseBytes(byte[] data, int offset, int length, int flags, HOCRESP response)
	{
		int rc = 0;
		ByteSegment[] segments = null;
		ByteSegment[][] segmentsOut = new ByteSegment[1][];

		if( data == null || response == null )
		{
			return -1;
		}

		rc = Asn1DnCodec.allocChunks(segmentsOut, 2);
		if( rc != 0 )
		{
			return rc;
		}

		segments = segmentsOut[0];
	
		rc = Asn1DnCodec.decodeTemplate(data, offset, length, OCSP_RespBytesCtl, 3, segments, 0);
		if( rc != 0 )
		{
			Asn1DnCodec.releaseChunks(segments, 2, 0);
			return rc;
		}

		ByteSegment segment = segments[0];
		if( segment.b == null || segment.l <= 0 )
		{
			rc = -9668;
			Asn1DnCodec.releaseChunks(segments, 2, 0);
			return rc;
		}

		if( segment.l != 9 || LclCmpBit8Arrays(segment.b, segment.o, OCSPBasicRespBaseOID, 0, 9) != 0 )
		{
			rc = -9669;
			Asn1DnCodec.releaseChunks(segments, 2, 0);
			return rc;
		}

		segment = segments[1];
		rc = FromASN1_BasicResponse(segment.b, segment.o, segment.l, flags, response);
		if( rc != 0 )
		{
			Asn1DnCodec.releaseChunks(segments, 2, 0);
			return rc;
		}

		Asn1DnCodec.releaseChunks(segments, 2, 0);

		return rc;
	}

	/**
	 * Entry point for a raw reply: decodes two slots, takes the status from a single byte in slot
	 * 0, and decodes the body in slot 1 only for status 0. Any other accepted status still returns
	 * 0, with Re set and no body; GenerateOcspRespReliability turns that into Rs bit 2. Any
	 * failure frees the partly filled response and leaves responseOut null.
	 */
	public static int FromOCSPResponseToStruc(byte[] data, int offset, int length, int flags, HOCRESP[] responseOut)
	{
		int rc = 0;
		ByteSegment[] segments = null;
		ByteSegment[][] segmentsOut = new ByteSegment[1][];
		int responseStatus = 0;
		HOCRESP response = null;

		if( data == null || responseOut == null )
		{
			return -1;
		}

		responseOut[0] = null;
		response = AllocOcspRespStruc();
		if( response == null )
		{
			return -3;
		}
	
		rc = Asn1DnCodec.allocChunks(segmentsOut, 2);
		if( rc != 0 )
		{
			FreeOcspRespStruc(response);
			return rc;
		}
		
		segments = segmentsOut[0];
		rc = Asn1DnCodec.decodeTemplate(data, offset, length, OCSP_RespCtl, 3, segments, 0);
		if( rc != 0 )
		{
			Asn1DnCodec.releaseChunks(segments, 2, 0);
			FreeOcspRespStruc(response);
			return rc;
		}

		ByteSegment segment = segments[0];
		if( segment.b == null || segment.l <= 0 )
		{
			rc = -9670;
			Asn1DnCodec.releaseChunks(segments, 2, 0);
			FreeOcspRespStruc(response);
			return rc;
		}

		if( segment.l != 1 )
		{
			rc = -9671;
			Asn1DnCodec.releaseChunks(segments, 2, 0);
			FreeOcspRespStruc(response);
			return rc;
		}

		responseStatus = segment.b[segment.o] & 255;
	
		// Accepted values are 0 to 3, 5 and 6. The & 255 keeps the value non-negative, so a byte
		// 0xFF becomes 255 and is rejected.
		if( responseStatus < 0 || responseStatus > 6 || responseStatus == 4 )
		{
			rc = -9671;
			Asn1DnCodec.releaseChunks(segments, 2, 0);
			FreeOcspRespStruc(response);
			return rc;
		}
		
		response.Re = responseStatus;
		// response bytes only come with a successful status
		if( responseStatus == 0 )
		{
			segment = segments[1];
			if( segment.b == null || segment.l <= 0 )
			{
				rc = -9672;
				Asn1DnCodec.releaseChunks(segments, 2, 0);
				FreeOcspRespStruc(response);
				return rc;
			}
	
			rc = FromASN1_ResponseBytes(segment.b, segment.o, segment.l, flags, response);
			if( rc != 0 )
			{
				Asn1DnCodec.releaseChunks(segments, 2, 0);
				FreeOcspRespStruc(response);
				return rc;
			}
		}

		Asn1DnCodec.releaseChunks(segments, 2, 0);

		responseOut[0] = response;
		return 0;
	}

	/**
	 * Hashes the first segment of cert.PVO with Sha1 and compares the 20 bytes with keyHash, the
	 * same way BuildOcspCertIdStruc fills K. resultOut gets 0 on a match and 1 otherwise, and it
	 * already holds 1 when the key segment is empty and -9675 is returned.
	 */
	private static int MatchCertPubKeyHash(CertificateData cert, byte[] keyHash, int[] resultOut)
	{
		ByteSegment publicKey = null;
		int[] sha1State = new int[24];
		byte[] digest = new byte[20];

		if( cert == null || keyHash == null || resultOut == null )
		{
			return -1;
		}

		resultOut[0] = 1;
		publicKey = cert.PVO.p[0];
	
		if( publicKey.b == null || publicKey.l <= 0 )
		{
			return -9675;
		}

		Sha1.init(sha1State);
		Sha1.update(sha1State, publicKey.b, publicKey.o, publicKey.l);
		Sha1.finish(sha1State, digest, 0);

		resultOut[0] = LclCmpBit8Arrays(keyHash, 0, digest, 0, 20);

		return 0;
	}

	/**
	 * Delegates to compareNames with the certificate's SRD; the result follows the same
	 * convention, 0 for a match.
	 */
	private static int MatchCertSubjName(CertificateData cert, NameSequence name, int[] resultOut)
	{
		if( cert == null || name == null || resultOut == null )
		{
			return -1;
		}
		return Asn1DnCodec.compareNames(name, cert.SRD, resultOut);
	}

	/**
	 * Walks nodeCount node indices and stops at the first one whose certificate matches, by name
	 * when byKeyHash is 0 and by key hash otherwise. nodeOut stays -1 when nothing matches. Each
	 * node's certificate index is read from tree.pCn at node+3. A comparison error returns at
	 * once.
	 */
	private static int FindCertInSubTree(NameSequence name, byte[] keyHash, int byKeyHash, CertChain tree, int[] nodeIndices, int nodeCount, int[] nodeOut)
	{
		int[] matchResult = new int[1];
		int position = 0;
		int rc = 0;
		int node = 0;
		int certIndex = 0;
		CertificateData cert = null;

		nodeOut[0] = -1;
		position = 0;
		while( nodeCount > 0 )
		{
			node = nodeIndices[position];
			certIndex = tree.pCn[node + 3];
	
			cert = tree.pCl[certIndex];
			if( byKeyHash == 0 )
				rc = MatchCertSubjName(cert, name, matchResult);
			else
				rc = MatchCertPubKeyHash(cert, keyHash, matchResult);

			if( rc != 0 )
				return rc;

			if( matchResult[0] == 0 )
			{
				nodeOut[0] = node;
				break;
			}

			++position;
			--nodeCount;
		}

		return 0;
	}

	/**
	 * Searches the index lists pSi, then pRi, and, only when searchAll is non-zero, pRSi, pDSi,
	 * pRRSi and pRDSi, stopping at the first list with a match. This order decides which
	 * certificate is used when several match.
	 */
	private static int FindCertInTree(NameSequence name, byte[] keyHash, int byKeyHash, int searchAll, CertChain tree, int[] nodeOut)
	{
		int rc = 0;

		rc = FindCertInSubTree(name, keyHash, byKeyHash, tree, tree.pSi, tree.sc, nodeOut);
		if( rc != 0 )
			return rc;

		if( nodeOut[0] >= 0 )
			return 0;

		rc = FindCertInSubTree(name, keyHash, byKeyHash, tree, tree.pRi, tree.rc, nodeOut);
		if( rc != 0 )
			return rc;

		if( nodeOut[0] >= 0 )
			return 0;

		if( searchAll == 0 )
			return 0;

		rc = FindCertInSubTree(name, keyHash, byKeyHash, tree, tree.pRSi, tree.rsc, nodeOut);
		if( rc != 0 )
			return rc;

		if( nodeOut[0] >= 0 )
			return 0;
	
		rc = FindCertInSubTree(name, keyHash, byKeyHash, tree, tree.pDSi, tree.dsc, nodeOut);
		if( rc != 0 )
			return rc;

		if( nodeOut[0] >= 0 )
			return 0;
	
		rc = FindCertInSubTree(name, keyHash, byKeyHash, tree, tree.pRRSi, tree.rrc, nodeOut);
		if( rc != 0 )
			return rc;

		if( nodeOut[0] >= 0 )
			return 0;
	
		rc = FindCertInSubTree(name, keyHash, byKeyHash, tree, tree.pRDSi, tree.rdc, nodeOut);
		if( rc != 0 )
			return rc;

		return 0;
	}

	/**
	 * Finds the responder's certificate in every list of the tree and builds the chain upward from
	 * it by following parent links. If no certificate is found it returns 0 with a null chain and
	 * a count of 0, which the caller treats as an unknown signer.
	 */
	private static int GenCertChainForNameOrHash( NameSequence name, byte[] keyHash, int byKeyHash, CertChain tree, CertificateData[][] chainOut, int[] countOut)
	{
		int[] nodeOut = new int[1];
		CertificateData[] certList = null;
		CertificateData[] chain = null;
		int[] nodes = null;
		int rc = 0;
		int chainLength = 0;

		if( (byKeyHash == 0 && name == null) || (byKeyHash != 0 && keyHash == null) || tree == null || chainOut == null || countOut == null )
		{
			return -1;
		}
		
		chainOut[0] = null;
		countOut[0] = 0;
		rc = FindCertInTree(name, keyHash, byKeyHash, 1, tree, nodeOut);
		if( rc != 0 )
		{
			return rc;
		}

		int node = nodeOut[0];	//-1 if not found.
		if( node < 0 )
		{
			return 0;
		}

		// node entries: [0] parent node, [3] certificate index, [4] depth
		nodes = tree.pCn;
		// A depth of 2 gives a three-entry chain: the found certificate, its parent and the
		// parent's parent. The walk also stops early at a parent of -1.
		chainLength = nodes[node + 4] + 1;
		certList = tree.pCl;
		chain = new CertificateData[chainLength];
		if( chain == null )
		{
			return -3;
		}

		int position = 0;
		while( position < chainLength )
		{
			chain[position++] = certList[nodes[node + 3]];
			node = nodes[node + 0];

			if( node < 0 )
				break;
		}
		chainOut[0] = chain;

		countOut[0] = chainLength;

		return 0;
	}

	/**
	 * Finds the responder certificate named in the response, using RI to choose between name and
	 * key hash, and validates its path against tree. It then verifies the signature in pS over the
	 * raw bytes in TB with that certificate's key parameters. SV becomes 1 for a valid signature
	 * on a trusted path, 0 for a valid one on an untrusted path, -2 for a bad signature, -3 when
	 * no certificate is found, and -4 when the key type differs from Al or is unsupported. Any SV
	 * other than 1 sets Rs bit 4; these outcomes return 0, and non-zero returns mean processing
	 * errors.
	 */
	public static int VerifyOcspResponseSignature( HOCRESP response, CertChain tree )
	{
		int[] detailOut = new int[1];
		int[] countOut = new int[1];
		int[] statusOut = new int[1];
		boolean pathTrusted = false;
		CertificateData[] chain = null;
		CertificateData signerCert = null;
		CertificateData[][] chainOut = new CertificateData[1][];
		int rc = 0;
		int keyType = 0;
		RsaKey[] rsaKeyOut = new RsaKey[1];
		DsaParams[] dsaKeyOut = new DsaParams[1];

		if( response == null || tree == null )
		{
			return -1;
		}

		// The -1 values come from AllocOcspRespStruc and show that the response data or the
		// algorithm was never parsed, as happens for a non-zero response status.
		if( response.RI == -1 || response.Si == -1 )
		{
			return -2;
		}

		rc = GenCertChainForNameOrHash(response.N, response.H, response.RI, tree, chainOut, countOut);
		if( rc != 0 )
		{
			return rc;
		}

		chain = chainOut[0];
		int chainLength = countOut[0];
		if( chainLength <= 0 )
		{
			response.SV = -3;
			response.Rs |= 4;
			return 0;
		}

		rc = Asn1DnCodec.validateCertPath( chain, chainLength, tree, 0, statusOut, countOut, detailOut );
		if( rc != 0 )
		{
			return rc;
		}

		response.SiR = statusOut[0];
		response.Sia = countOut[0];
		// The path counts as trusted only when validateCertPath reports both status 0 and a count
		// of 0.
		if( statusOut[0] == 0 && countOut[0] == 0 )
		{
			pathTrusted = true;
		}
		signerCert = chain[0];
		keyType = signerCert.Pty;

		BlockChain keyParams = signerCert.SPar;

		ByteSegment segment = response.TB.p[0];
		byte[] tbsData = segment.b;
		int tbsOffset = segment.o;
		int tbsLength = segment.l;

		segment = response.pS.p[0];
		byte[] signature = segment.b;
		int signatureOffset = segment.o;
		int signatureLength = segment.l;
		int signatureAlg = response.Si;

		if( keyType != response.Al )
		{
			response.SV = -4;
			response.Rs |= 4;
			return 0;
		}

		// The default label is listed first, but Java still sends key types 0 and 2 to their own
		// cases.
		switch (keyType)
		{
		default:
			response.SV = -4;
			response.Rs |= 4;
			break;
		case 0:
			rc = Asn1DnCodec.loadRsaParams( keyParams, rsaKeyOut );
			if( rc != 0 )
			{
				return rc;
			}
			// countOut is reused as an in/out length for verifyDigestPkcs1, starting at the
			// signature length.
			countOut[0] = signatureLength;
			rc = RsaPkcs1.verifyDigestPkcs1(signatureAlg, tbsData, tbsOffset, tbsLength, signature, signatureOffset, countOut, rsaKeyOut[0], 1);
			RsaPkcs1.freeKey(rsaKeyOut[0]);
	
			if( rc == 0 )
			{
				if( pathTrusted == false )
					rc = 0;
				else
					rc = 1;
			}
	
			else
				rc = -2;

			response.SV = rc;
			rc = 0;
	
			if( response.SV != 1 )
				response.Rs |= 4;
			break;
		case 2:
			rc = Asn1DnCodec.loadDsaParams( keyParams, dsaKeyOut );
			if( rc != 0 )
			{
				return rc;
			}
	
			rc = DsaUtil.decodeSignature( tbsData, tbsOffset, tbsLength, signature, signatureOffset, signatureLength, dsaKeyOut[0], 0 );
			DsaUtil.clearKeyParams(dsaKeyOut[0]);
	
			if (rc == 0) {
				if (pathTrusted == false)
					rc = 0;
				else
					rc = 1;
			}
			else
				rc = -2;

			response.SV = rc;
			rc = 0;
	
			if( response.SV != 1 )
				response.Rs |= 4;
			break;
		}

		return rc;
	}

	/**
	 * Does nothing unless the request carried a nonce. A missing response nonce sets Rs bit 8
	 * unless flags bit 4 is set, while a nonce of different length or content always sets it.
	 * Returns 0 whenever both arguments are non-null.
	 */
	public static int CheckReqResponseNonces( HOCRESP response, HOCSREQ request, int flags )
	{
		if (response == null || request == null) {
			return -1;
		}

		if( request.pND == null || request.NDL <= 0 )
		{
			return 0;
		}

		if (response.ND == null || response.NL <= 0) {
			if ((flags & 4) == 0) {
				response.Rs |= 8;
			}
		} else {
			if (request.NDL != response.NL || LclCmpBit8Arrays(request.pND, 0, response.ND, 0, request.NDL) != 0) {
				response.Rs |= 8;
			}
		}

		return 0;
	}

	/**
	 * Builds limits from now, shifted by tolerance in date field 4 through adjustDate, with mode 0
	 * for the first limit and mode 1 for the second; delta is zero elsewhere, so only that field
	 * moves. A producedAt that compares as 1 against the first limit sets Rs bit 16. Only when the
	 * response carries a nonce is producedAt also compared with the second limit, and a result of
	 * -1 sets the same bit.
	 */
	public static int CheckProducedAtReliability( HOCRESP response, int[] now, int tolerance )
	{
		int rc = 0;
		int[] limit = new int[8];
		int[] delta = new int[8];
		int[] producedAt = null;
		
		if( response == null || now == null )
		{
			return -1;
		}

		producedAt = response.A;
		if( producedAt == null )
		{
			return -1;
		}
		
		System.arraycopy(now, 0, limit, 0, 8);
		delta[4] = tolerance;
		rc = Asn1DnCodec.adjustDate( limit, delta, 0 );
		if( rc != 0 )
		{
			return rc;
		}

		if( Asn1DnCodec.compareTimeFields( producedAt, limit) == 1 )
		{
			response.Rs |= 16;
		}

		if( response.ND == null || response.NL <= 0 )
		{
			return 0;
		}

		System.arraycopy(now, 0, limit, 0, 8);
		rc = Asn1DnCodec.adjustDate(limit, delta, 1);
		if( rc != 0 )
		{
			return rc;
		}

		if( Asn1DnCodec.compareTimeFields( producedAt, limit) == -1 )
		{
			response.Rs |= 16;
		}

		return 0;
	}

	/**
	 * Compares the chunk at index in two chains. It returns 0 only when both chunks exist, have
	 * the same positive length and hold the same bytes; a missing chain, an index past either
	 * count, a null chunk or an empty chunk gives 1, so two empty chunks never match.
	 */
	private static int CompareIdatparrStructs(BlockChain first, BlockChain second, int index)
	{
		ByteSegment[] firstSegments = null;
		ByteSegment[] secondSegments = null;
		ByteSegment firstSegment = null;
		ByteSegment secondSegment = null;
		int firstLength = 0;
		int secondLength = 0;

		if( first == null || second == null || index < 0 )
		{
			return 1;
		}

		if( first.c <= index || second.c <= index )
		{
			return 1;
		}

		firstSegments = first.p;
		secondSegments = second.p;
		if( firstSegments == null || secondSegments == null )
		{
			return 1;
		}

		firstSegment = firstSegments[index];
		secondSegment = secondSegments[index];
		if( firstSegment == null || secondSegment == null )
		{
			return 1;
		}

		firstLength = firstSegment.l;
		secondLength = secondSegment.l;
		if( firstLength <= 0 || secondLength <= 0 || firstLength != secondLength )
		{
			return 1;
		}

		return LclCmpBit8Arrays( firstSegment.b, firstSegment.o, secondSegment.b, secondSegment.o, firstLength );
	}

	/**
	 * Compares S, then N, then K, stopping at the first difference. H is not compared, because
	 * built IDs always use OCSP_Sha1HashOID and FromASN1_OCSPCertID accepts no other identifier.
	 */
	private static int CompareCertIDStructs(HOCSCID first, HOCSCID second) {
		int rc = 0;

		rc = CompareIdatparrStructs(first.S, second.S, 0);
		if( rc != 0 )
			return rc;

		rc = CompareIdatparrStructs(first.N, second.N, 0);
		if( rc != 0 )
			return rc;

		rc = CompareIdatparrStructs(first.K, second.K, 0);
		return rc;
	}

	/**
	 * Pairs each requested certificate ID with exactly one single response having equal S, N and
	 * K. Different counts give -1. For each request, every unclaimed response is tried: the first
	 * match records the indices in certId.R and singleResponse.RI, a second match for the same
	 * request gives -2, and no match gives -3. A result of 1 means all requests were matched,
	 * while zero counts or missing lists leave the result at 0.
	 */
	public static int MatchOcspResponsesToRequests(HOCRESP response, HOCSREQ request, int[] resultOut)
	{
		int requestCount = 0;
		int responseIndex = 0;
		boolean found = false;
		boolean duplicate = false;
		HOCSCID[] certIds = null;
		HOCSCID certId = null;
		int requestIndex = 0;
		HOCSRSP[] singleResponses = null;
		HOCSRSP singleResponse = null;

		if( response == null || request == null || resultOut == null )
		{
			return -1;
		}

		resultOut[0] = 0;
	
		certIds = request.IdL;
		requestCount = request.IdC;
		singleResponses = response.RL;

		if( requestCount != response.RC )
		{
			resultOut[0] = -1;
			return 0;
		}

		if( requestCount <= 0 || certIds == null || singleResponses == null )
		{
			return 0;
		}

		requestIndex = 0;
		while( requestIndex < requestCount )
		{
			certId = certIds[requestIndex];
			found = false;
			duplicate = false;
			responseIndex = 0;

			while( responseIndex < requestCount )
			{
				singleResponse = singleResponses[responseIndex];
				HOCSCID responseCertId = singleResponse.pC;
				// Responses claimed by an earlier request have a non-negative RI and are skipped,
				// so each response can serve only one request.
				if( singleResponse.RI < 0 && responseCertId != null )
				{
					if( CompareCertIDStructs(responseCertId, certId) == 0 )
					{
						if( found != false )
						{
							duplicate = true;
							break;
						}

						certId.R = responseIndex;
						singleResponse.RI = requestIndex;
						found = true;
					}
				}
				++responseIndex;
			}

			if( !found )
			{
				resultOut[0] = -3;
				return 0;
			}
			if( duplicate )
			{
				resultOut[0] = -2;
				return 0;
			}
		
			++requestIndex;
		}

		resultOut[0] = 1;

		return 0;
	}

	/**
	 * Checks each single response's TU and NU against now and producedAt, OR-ing detail bits into
	 * the response's Ry and 512 into statusOut for any failure. A revoked status adds 2048, and
	 * any status other than 0 or 1 adds 1024. With flags bit 32 set, the comparisons against
	 * producedAt are skipped. A TU not earlier than now shifted by tolerance sets Ry bit 1, and an
	 * NU not later than now sets Ry bit 4.
	 */
	public static int CheckResponsesReliability( HOCRESP response, int[] now, int tolerance, int flags, int[] statusOut )
	{
		int rc = 0;
		int responseCount = 0;
		HOCSRSP[] singleResponses = null;
		HOCSRSP singleResponse = null;
		int status = 0;
		int[] nowLimit = new int[8];
		int[] producedLimit = new int[8];
		int[] delta = new int[8];
		int[] producedAt = null;
		int index = 0;

		if( response == null || now == null || statusOut == null )
		{
			return -1;
		}

		statusOut[0] = 0;
		producedAt = response.A;
		if( producedAt == null )
		{
			return -1;
		}

		System.arraycopy(now, 0, nowLimit, 0, 8);
		System.arraycopy(producedAt, 0, producedLimit, 0, 8);
		delta[4] = tolerance;

		if( (rc = Asn1DnCodec.adjustDate(nowLimit, delta, 0)) != 0 || (rc = Asn1DnCodec.adjustDate(producedLimit, delta, 0)) != 0 )
		{
			return rc;
		}

		singleResponses = response.RL;
		status = 0;
		responseCount = response.RC;
		if( responseCount <= 0 )
		{
			return 0;
		}
		
		if( singleResponses == null )
		{
			return -1;
		}

		index = 0;
		while( index < responseCount )
		{
			singleResponse = singleResponses[index];
			if( singleResponse == null )
			{
				return -1;
			}

			if( Asn1DnCodec.compareTimeFields( singleResponse.TU, nowLimit) != -1 )
			{
				status |= 512;
				singleResponse.Ry |= 1;
			}
			if( (flags & 32) == 0 )
			{
				if( Asn1DnCodec.compareTimeFields( singleResponse.TU, producedLimit) != -1 )
				{
					status |= 512;
					singleResponse.Ry |= 2;
				}
			}

			if( singleResponse.NU != null )
			{
				if( Asn1DnCodec.compareTimeFields( singleResponse.NU, now) != 1 )
				{
					status |= 512;
					singleResponse.Ry |= 4;
				}
				if( (flags & 32) == 0 )
				{
					if( Asn1DnCodec.compareTimeFields( singleResponse.NU, producedAt) != 1 )
					{
						status |= 512;
						singleResponse.Ry |= 8;
					}
				}
			}

			switch (singleResponse.St)
			{
			case 0:
				break;
			case 1:
				status |= 2048;
				break;
			default:
				status |= 1024;
				break;
			}
			
			++index;
		}
		statusOut[0] = status;

		return 0;
	}

	/**
	 * Runs the checks in a fixed order and ORs their bits into Rs: status, signature, nonce,
	 * produced time (skipped with flags bit 32), request matching, and single-response checks. A
	 * non-zero response status only sets bit 2 and skips the rest, because no body was parsed. A
	 * processing error returns at once, with Rs holding the bits set so far.
	 */
	public static int GenerateOcspRespReliability( HOCRESP response, HOCSREQ request, CertChain tree, int flags, int tolerance )
	{
		int rc = 0;
		int[] resultOut = new int[1];
		int[] now = new int[8];

		if( response == null || request == null )
		{
			return -1;
		}

		if (response.Re != 0) {
			response.Rs |= 2;
			return 0;
		}

		if( (rc = VerifyOcspResponseSignature(response, tree)) != 0 )
		{
			return rc;
		}
		if( (rc = CheckReqResponseNonces(response, request, flags)) != 0 )
		{
			return rc;
		}

		rc = Asn1DnCodec.toDateFields(0L, 0, now);

		if( rc != 0 )
		{
			return rc;
		}
	
		if( (flags & 32) == 0 )
		{
			if( (rc = CheckProducedAtReliability(response, now, tolerance)) != 0 )
			{
				return rc;
			}
		}

		if( (rc = MatchOcspResponsesToRequests(response, request, resultOut)) != 0 )
		{
			return rc;
		}

		// Matching results map to bits: -3 to 64, -2 to 128, -1 to 32, and 1 to none. Any other
		// value, such as the 0 left for empty lists, gives 256.
		switch (resultOut[0])
		{
		case -3:
			rc = 64;
			break;
		case -2:
			rc = 128;
			break;
		case -1:
			rc = 32;
			break;
		case 1:
			rc = 0;
			break;
		default:
			rc = 256;
			break;
		}

		response.Rs |= rc;

		if( (rc = CheckResponsesReliability( response, now, tolerance, flags, resultOut)) != 0 )
		{
			return rc;
		}

		response.Rs |= resultOut[0];

		return 0;
	}

	/**
	 * Counts the bytes from offset up to the next zero byte, so the array must contain that zero;
	 * a null array gives 0.
	 */
	private static int LclStrLen(byte[] data, int offset)
	{
		int start = offset;

		if( data == null )
		{
			return 0;
		}

		while( data[offset] != 0 )
			++offset;

		return offset - start;
	}

	/**
	 * Counts zero-terminated strings packed back to back, stopping at the first empty string. The
	 * bytes 'a',0,'b','c',0,0 give 2, with the offset stepping by 2 and then by 3.
	 */
	private static int CountMultiStringElements(byte[] data, int offset)
	{
		int length = 0;
		int count = 0;

		if( data == null )
		{
			return 0;
		}

		count = 0;
		while( true )
		{
			length = LclStrLen(data, offset);
			if( length <= 0 )
				break;

			count = count + 1;

			offset = offset + length + 1;
		}

		return count;
	}

	/**
	 * Hands the encoded request in R to httpurl.GetUrlOcspResponse for the URL starting at offset,
	 * then parses and grades the reply. statusOut gets 1 for the listed transport errors, 2 when
	 * the reply cannot be parsed, and otherwise the reply's Rs bits; all of these return 0 so the
	 * caller can try the next responder. Other transport or grading errors are returned. The
	 * parsed response goes to responseOut when one is given and is freed otherwise.
	 */
	private static int SendRequestGetResponse( byte[] urls, int offset, HOCSREQ request, CertChain tree, int flags, int tolerance, int[] statusOut, HOCRESP[] responseOut)
	{
		byte[][] replyOut = new byte[1][];
		int[] replyLength = new int[1];
		int urlLength = 0;
		HOCRESP[] parsedOut = new HOCRESP[1];
		ByteSegment encodedRequest = null;
		int rc = 0;

		statusOut[0] = 0;

		if( responseOut != null )
		{
			responseOut[0] = null;
		}
	
		urlLength = LclStrLen(urls, offset);
		if( urlLength <= 0 )
		{
			return -2;
		}

		encodedRequest = request.R.p[0];
			
		// new String without a charset decodes the URL bytes with the platform default charset.
		rc = httpurl.GetUrlOcspResponse(new String(urls, offset, urlLength), encodedRequest.b, encodedRequest.o, encodedRequest.l, replyOut, replyLength);

		if( rc != 0 )
		{
			statusOut[0] = 1;
			// these failures only mark this responder as unusable
			switch (rc)
			{
			case -9634:
			case -9633:
			case -9632:
			case -9630:
			case -9627:
			case -9626:
			case -9619:
			case -9614:
			case -9613:
			case -9612:
			case -9611:
			case -9610:
			case -9609:
				return 0;
			default:
				return rc;
			}
		}

		rc = FromOCSPResponseToStruc(replyOut[0], 0, replyLength[0], flags, parsedOut);
		if( rc != 0 )
		{
			statusOut[0] = 2;
			return 0;
		}

		HOCRESP response = parsedOut[0];
		rc = GenerateOcspRespReliability(response, request, tree, flags, tolerance);
		if( rc != 0 )
		{
			FreeOcspRespStruc(response);
			return rc;
		}

		statusOut[0] = response.Rs;
		if( responseOut != null )
		{
			responseOut[0] = response;
		}
		else
			FreeOcspRespStruc(response);

		return 0;
	}

	/**
	 * Returns the index of the lowest set bit, or -1 for 0; 80 (binary 1010000) gives 4. The loop
	 * returns as soon as it finds a bit, so even negative values give at most 31.
	 */
	private static int GetRmoBit(int value)
	{
		int bit = 0;

		if( value == 0 )
		{
			return -1;
		}

		bit = 0;
		while( bit < 32 )
		{
			if( (value & 1) != 0 )
				return bit;
			
			bit++;
			value >>= 1;
		}

		return -1;
	}

	/**
	 * Sets the defaults: A is 0, the only hashAlg BuildOcspCertIdStruc accepts, and T is 240,
	 * which is passed on as the tolerance for the time checks.
	 */
	public static HOCSPPAR AllocOcspParamStruc() {
		HOCSPPAR params = new HOCSPPAR();
		if( params == null ) {
			return null;
		}
		params.A = 0;
		params.T = 240;
		return params;
	}

	/**
	 * Checks one certificate list against each responder in pR in turn and stores a combined
	 * status in R. R is set to 1 first, so early argument errors leave it at 1. Unless flags bit 8
	 * is set or the last certificate has Flg bit 1, buildCertPath first replaces the list with a
	 * certificate path. One request serves every responder, and the flags double as request
	 * options: bit 1 suppresses signing and bit 2 suppresses the nonce.
	 */
	public static int OcspVerifyCertList( HOCSPPAR params ) {
		HOCSREQ[] requestOut = new HOCSREQ[1];
		HOCRESP[] responseOut = new HOCRESP[1];
		HOCSREQ request = null;
		int[] results = null;
		int[] statusOut = new int[1];
		int[] pathStatus = new int[1];
		int[] pathCount = new int[1];
		CertificateData[][] pathOut = new CertificateData[1][];
		int rc = 0;
		int index = 0;
		int value = 0;

		if( params == null ) {
			return -1;
		}

		params.R = 1;
		if( params.pL == null || params.pT == null ) {
			return -1;
		}

		if( params.C <= 0 ) {
			return -2;
		}

		byte[] urls = params.pR;
		int urlOffset = params.O;
		if( urls == null )
		{
			return -1;
		}
	
		int urlCount = CountMultiStringElements(urls, urlOffset);
		if( urlCount <= 0 )
		{
			return -2;
		}

		int flags = params.Fl;
		results = new int[urlCount];
	
		if( results == null )
		{
			return -3;
		}

		int certCount = params.C;
		CertificateData[] certs = params.pL;

		if( (flags & 8) == 0 && (certs[certCount - 1].Flg & 1) == 0 )
		{
			rc = Asn1DnCodec.buildCertPath(params.pL, params.C, params.pT, pathStatus, pathOut, pathCount);
			if( rc != 0 )
				return rc;

			certCount = pathCount[0];
			certs = pathOut[0];
		}

		rc = GenerateOCSPRequest(certs, certCount, params.A, params.pS, params.S, flags, requestOut);
		if( rc != 0 )
		{
			return rc;
		}

		request = requestOut[0];
		index = 0;
		while( index < urlCount )
		{
			rc = SendRequestGetResponse(urls, urlOffset, request, params.pT, params.Fl, params.T, statusOut, responseOut );
			// Only the status is kept, so each parsed response is freed at once; the holder stays
			// null when no response was produced.
			FreeOcspRespStruc(responseOut[0]);
			if( rc != 0 )
			{
				FreeOcspReqStruc(request);
				return rc;
			}

			value = statusOut[0];
			results[index] = value;
			// A result with no bits inside 2047 passed every check, with at most the revoked bit
			// 2048 set, and ends the search at once.
			if ((value & 2047) == 0)
			{
				FreeOcspReqStruc(request);
				params.R = value;
				return 0;
			}
	
			// Steps past the current URL and its zero terminator to the start of the next one.
			urlOffset += (LclStrLen(urls, urlOffset) + 1);
			index++;
		}

		index = 0;
		while( index < urlCount )
		{
			value = results[index];

			// This second pass accepts a result whose only bits are 1024 or above, that is, at
			// most the revoked and non-good status bits.
			if( (value & 1023) == 0 )
			{
				FreeOcspReqStruc(request);
				params.R = value;
				return 0;
			}

			index++;
		}

		index = 0;
		while( index < urlCount )
		{
			value = results[index];

			// 495 leaves out 16, 512 and every bit from 1024 upward, so this third pass also
			// tolerates produced-time and update-time findings.
			if( (value & 495) == 0 )
			{
				FreeOcspReqStruc(request);
				params.R = value;
				return 0;
			}

			index++;
		}

		// otherwise report the result whose lowest set bit is the highest
		int best = 0;
		// bestBit starts at 0, so a result needs its lowest set bit above bit 0 to replace entry
		// 0, and ties keep the earlier entry. With results 6 and 24 the lowest bits are 1 and 3,
		// so 24 is chosen.
		int bestBit = 0;
		index = 0;
		while( index < urlCount )
		{
			value = GetRmoBit(results[index]);

			if( value >= 0 && value > bestBit )
			{
				bestBit = value;
				best = index;
			}
			index++;
		}

		params.R = results[best];

		FreeOcspReqStruc(request);

		return 0;
	}
}
