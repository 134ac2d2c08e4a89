package hob.ssl.eaai;

import crypto.ssl.Asn1DnCodec;
import crypto.ssl.CertificateData;
import hob.ssl.odsp.BackingSecu;
import hob.ssl.odsp.ImpCertDlg;
import hob.ssl.odsp.SwitchTo;
import hob.ssl.util.PK10CREQ;
import hob.ssl.util.PK12STRU;
import hob.ssl.util.pemb64;
import hob.ssl.util.pkcs12;

import java.awt.Frame;

/**
 * ODSP base code for bSSL certificates and requests handling.
 */

public class EpAcCertHdl extends BackingSecu
{


  /* the parent frame of the dialogs */

    protected Frame  fParentFrame;   //Deklaracija reference fParentFrame na frame


  /* base objects */

    private SwitchTo claFSwiTo;      //Deklaracija reference claFSwiTo na sl. list.

    /**
     * Construct EpAcCertHdl
     */

        public EpAcCertHdl(Frame parent, String name)
     {

	// 3 is the program type handed to SwitchTo.
	inc_mymainprogtype=3;
	fParentFrame=parent;   
	claFSwiTo=null;  
	claVveProps=null;
	claHelpBro=null;
	inc_env_flags=0;
	

	// If SwitchTo fails the error is only printed. claFSwiTo then stays null, and both
	// getSwitchToClassObj and the display dialog get null.
	try {
	   claFSwiTo=new SwitchTo(fParentFrame,name,inc_mymainprogtype);
            }
	    catch(Throwable ex)
	    {
	      System.out.println ("EpAcCertHdl failed on initialization: \""+
	       ex.toString()+
	      "\".");
	    }
	    
	}


	/**
	 * Handles single certificate/certificate request data intended for import.
	 * 		 	             
	 * @param  inData is the encoded data (cert, chain, request) to parse. 
	 * @param  ipos  is the start position for parsing.
	 * @param  ilen  is the length of the buffer for parsing.
	 * @param  inImportResult[] receives the decoded format info, or an error code.
	 * @param  outImportData[] receives the data for the import.
	 * @param  outImportDatalen[] will be the length of the final data put in outImportData
	 * 		 
	 * @return -1 if the incoming data was invalid, -2 if no return area was present, -3 if the data could not be decoded,
	 *         -5 if the format is not supported here, -6 if nothing usable was decoded, -7 to -10 if the chain
	 *         holds no single certificate, -11 if the certificate could not be encoded,
	 *         1 if a certificate was left in outImportData, 2 if the decoded data itself was left in outImportData.
	 */

       public static int getSingleCertImpDataInfo (byte[] inData,int ipos,
                                              int ilen,
                                              int[] inImportResult,
                                              byte[][] outImportData,
                                              int[] outImportDatalen)


     {
        CertificateData [  ] cert=new CertificateData[1]; //instanca klase CertificateData
        cert[0]=null;
        PK10CREQ [  ] req=new PK10CREQ[1];   //instanca klase PK10CREQ
        req[0]=null;
        CertificateData [  ] [  ] chain=new CertificateData[1][]; //instanca klase CertificateData
        chain[0]=null;
        int [  ] chainlen=new int[1]; chainlen[0]=-1;
        int [  ] format=new int[1]; format[0]=-1;
        int [  ] version=new int[1]; version[0]=-1;
        byte [  ] [  ] der=new byte[1][]; der[0]=null;
        int [  ] derlen=new int[1]; derlen[0]=-1;


	// This is tested before the return areas, so missing input gives -1 even when outputs are also
	// missing. ipos is not checked.
	if ((inData==null) || (ilen <= 0)) //ako nema u bl {ili} 
			{
			 if (inImportResult !=null)
			 inImportResult[0]=-1;          //vrati gresku 
			 return -1;
			}

	if ((outImportData ==null) ||     //ako nema u bl {ili} 
			 (outImportDatalen ==null))
			{
			if (inImportResult !=null)
			 inImportResult[0]=-2;          //vrati gresku
			  return -2;
			}


	int rcdec=pemb64.GetDecodeCertOrCertReqDataEX (inData,
							  ipos,
							  ilen,
							  3,
							  cert,
							  req,
							  chain,
							  chainlen,
							  format,
							  version,
							  der,
							  derlen);


    if (rcdec !=0)
       {
       if (inImportResult !=null)
	inImportResult[0]=rcdec;
	return -3;
	}


    // The format goes in the low 16 bits and the version in the high 16, so format 6 version 1
    // gives 0x00010006. A certificate result later overwrites this with the format alone.
    if (inImportResult!=null)
    inImportResult[0]=format[0]&0xffff|
                       version[0]<<16;                


    // Nothing usable means no version, or no certificate, chain entry or request unless the format
    // is 6.
    if ((version[0] ==-1) ||
	    ((cert[0] == null) && (chainlen[0] == 0) &&
	      (req[0] == null) &&
	      (format[0] != 6)))
	{
	return -6;
	}


    // Formats 0 and 3 are not handled here.
    if ((format[0] == 0) || (format[0] == 3))
	{
	return -5;
	}


    /* the decoded data itself is returned for this format */

    if ((format[0] == 6) &&
	  ((version[0] == 0) || (version[0] == 1)) &&
	  ((chainlen[0] == 1) || (chainlen[0] == 0)))
	{
	// The decoded buffer is handed out as is, and inImportResult keeps the combined format and
	// version.
	outImportData[0]=der[0];
	outImportDatalen[0]=derlen[0];
	return 2;
	}


    /* otherwise take the single certificate of the chain */

    if (cert[0] ==null)
	{
	// Count checks come before null checks. An empty chain gives -7 and a longer one -10, even
	// when the array is null.
	if (chainlen[0] <= 0)
	  return -7;
	if (chainlen[0] != 1)
	  return -10;
	if (chain[0] ==null)
	  return -8;
	if (chain[0][0] ==null)
	  return -9;
	cert[0]=chain[0][0];
	}


	/* clear the pending info so only the certificate is encoded */

	cert[0].Ppt=-1;
	cert[0].pKy=null;
	cert[0].PUF=0;
	cert[0].Flg &= ~8;


	// This re-encoding replaces the decoded buffer held in der.
	int rcenc=pemb64.PutEncodeCertOrCertRequestData (1, 0, cert[0], null, null, 0x0, null, 0, null, 0, 0x0, 0, der, derlen);

	if (rcenc !=0)
	  { 
	  if (inImportResult!=null)
	    inImportResult[0]=rcenc;
	  return -11;
	  }


	if (inImportResult!=null)
	  inImportResult[0]=format[0];

	// The output areas are written only on returns 1 and 2.
	outImportData[0]=der[0];
	outImportDatalen[0]=derlen[0];

        /* return success */

	return 1;
   }


	/**
	 * Handles single certificate data intended for import from a PKCS#12 object.
	 * 		 
	 * @param  inData in bytes is the encoded data to parse and import.
	 * @param  ilen  is the length of the encoded data.
	 * @param  inPin[] is the password.
	 * @param  ipinlen is the length of the pin. 
	 * @param  outImportDataInfo[] is a non-null info area if it is wanted.
	 * @param  outImportData[][] receives the data for the import.
	 * @param  outImportDatalen[] will be the length of the final data put in outImportData       	             
	 * @return -14 if the incoming data was invalid, -15 if no return area was present, -16 if no pin was given,
	 *         -17 if the data could not be decoded, -18 if no certificate count was found, -19 if there was more than 1 certificate,
	 *         -20 if the certificate could not be encoded, 0 if a certificate was left in outImportData.
	 */
	
		 
	public static int getSinglePKCS12CertData (byte[] inData,
                                              int ilen,
                                              char[] inPin,
                                              int ipinlen,
                                              int[] outImportDataInfo,
                                              byte[][] outImportData,
                                              int[] outImportDatalen)
    { 
    int[] format=new int[1]; format[0]=-1;
    PK12STRU[] pk12=new PK12STRU[1]; //pk12 instanca klase PK12STRU
    CertificateData[] [] certs=new CertificateData[1][];  //certs instanca klase CertificateData
    certs[0]=null;
    int[] certlen=new int[1]; certlen[0]=-1;
    byte[][] der=new byte[1][]; der[0]=null;
    int[] derlen=new int[1]; derlen[0]=-1;
    byte[] spin=null; int spinlen=0;

      // Decoding always starts at offset 0.
      if ((inData==null) || (ilen <= 0)) 
			{
			 if (outImportDataInfo!=null)
			 {outImportDataInfo[0]=-1;} //vrati gresku 
			 return -14;
			}

     if ((outImportData==null) ||	(outImportDatalen==null))
			{
			if (outImportDataInfo!=null)
			 {outImportDataInfo[0]=-2;} //vrati gresku
			  return -15;
			}

    
    // An empty pin with ipinlen 0 is allowed.
    if ((inPin==null) ||	(ipinlen < 0))
			{
			if (outImportDataInfo!=null)
			 {outImportDataInfo[0]=-3;} //vrati gresku
			  return -16;
			}
    

    // An ipinlen beyond inPin throws and is caught, and decoding then goes on without a pin.
    // getBytes uses the platform default charset.
    try {
        String pinstr=new String(inPin,0,ipinlen);
        spin=pinstr.getBytes();     spinlen=spin.length;
      }
    catch (Exception ex) { spin=null; spinlen=0; }


   /* decode the object and make sure that it is a decent PKCS12 */

      int rcdec=pkcs12.PKCS12_CheckDecodeFormat (inData,0,ilen,spin,0,spinlen,format,pk12,certs,certlen);
      if (rcdec !=0)
        {
         if (outImportDataInfo!=null) {outImportDataInfo[0]=rcdec;}
        return -17;
        }

      /* make sure we decoded something */

       if (certlen[0] <=0)
       {

        if (outImportDataInfo!=null) {outImportDataInfo[0]=-5;}

       return -18;
       }


          /* only a single certificate is handled */

    if (certlen[0] >1)
      {
      if (outImportDataInfo!=null) {outImportDataInfo[0]=-6;}
      return -19;
      } 


      CertificateData cert=certs[0][0];

      /* clear the pending info so only the certificate is encoded */

       cert.Ppt=-1;
       cert.pKy=null;
       cert.PUF=0;
       cert.Flg &=~8;

       int rcenc=pemb64.PutEncodeCertOrCertRequestData(1, 0, cert, null, null, 0x0, null, 0, null, 0, 0x0, 0, der, derlen);
	   if (rcenc !=0)
	    {
	       if (outImportDataInfo !=null)
	      {outImportDataInfo[0]=rcenc;}
	      return -20;
	     }


          /* return the expected info */
          if (outImportDataInfo !=null)
           {outImportDataInfo[0]=format[0];}
          outImportData[0]=der[0];
          outImportDatalen[0]=derlen[0];
           // Success is 0 here, unlike 1 in getSingleCertImpDataInfo. outImportDataInfo gets the
           // format.
           return 0;
     }
     
     
     /**
      * Single certificate data will be presented in a data display dialog.
      * 
      * @param  inData is the encoded data to parse and display.    
      * @param  ipos  is the start position for parsing.
      * @param  ilen  is the length of the buffer for parsing.
      * @param windCaption caption of dialog.
      * @param informToUser information to user
      * @param disType the kind of information to display.
      * @param informErr information in case of an error encountered.
      * @param butCaption caption of button
      * @param outDispResult receives an error code, if wanted.
      * @return -21 if the incoming data was invalid, -22 if the data could not be decoded, -23 if the dialog failed,
      *         otherwise 1 if the dialog returned a positive result, 2 if it returned -42, else 0 */
     
     public int displaySingleCertificateData(byte[] inData,
                                               int ipos, 
                                               int ilen,
                                               String windCaption, String informToUser, int disType, String informErr,
                                               String[] butCaption,
                                               int[] outDispResult)      
      {

	if ((inData==null) || (ilen <= 0))
	    {
	    // outDispResult codes (-1, the parser's code, -3) differ from the return values.
	    if (outDispResult !=null)
	      outDispResult[0]=-1;
	    return -21;
	    }


	CertificateData [  ] cert=new CertificateData[1];     //Instanca klase CertificateData.
        cert[0]=null;

	
         int rc=Asn1DnCodec.parseCertificateInternal(inData,ipos,ilen,0,3,null,0x0,cert);     

	if (rc !=0)
	       {
		if (outDispResult !=null)
		 outDispResult[0]=rc;
		 return -22;
	       }

	 int [] dlgResult=new int[1];
	 dlgResult[0]=0;
	 try {
            ImpCertDlg impcertdlg=new ImpCertDlg(fParentFrame,claFSwiTo,windCaption,informToUser,informErr,disType,cert[0],butCaption,dlgResult);

    /* the modal dialog returns after the user closes it */
            impcertdlg.setModal(true);
            impcertdlg.setVisible(true);
           }
           catch(Exception ex)
           {
             // Any Exception from building or showing the dialog gives -23, with -3 in
             // outDispResult.
             if (outDispResult!=null)
               {outDispResult[0]=-3;}

              return -23;
           }

          rc=0;

          // dlgResult is read only after the modal dialog returns. Positive answers give 1 and -42
          // gives 2; 0 or any other negative gives 0, and outDispResult is left untouched.
          if (dlgResult[0]>0 ) {rc=1;}
          if (dlgResult[0]==-42){rc=2; }

          return rc;  
      
      } 


/************VRATI STRING SA HELP PAGE*****************/

  public String getHelpOnTopicPageName(int inTopic)

     { return null;}


  /* get the current backing classes, if any */
    public Object getSwitchToClassObj(){ return claFSwiTo; }

}
