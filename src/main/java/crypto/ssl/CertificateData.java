/*
 * A public holder for the fields of one certificate: mostly BlockChain areas, two NameSequence
 * fields, int values and two int arrays. Its only logic guards the private alias, which starts
 * empty and refuses null.
 */
package crypto.ssl;

/**
 * CertificateData holds the parts of a generated or decoded certificate.
 */

public class CertificateData
{

    public BlockChain Cer;
    public BlockChain Tbs;
    public BlockChain Sig;
    public BlockChain Ver;
    public BlockChain Ser;
    public BlockChain INO;
    public NameSequence IRD;
    public BlockChain NBe;
    public BlockChain NAf;
    public BlockChain SNO;
    public NameSequence SRD;
    public BlockChain SPar;
    public BlockChain PVO;
    public BlockChain IUid;
    public BlockChain SUid;
    public BlockChain Ext;


  /* further encoded areas */

    public BlockChain dataArea1;
    public BlockChain dataArea2;
    public BlockChain dataArea3;
    public BlockChain dataArea4;
    public BlockChain dataArea5;
    public BlockChain dataArea6;
    public BlockChain dataArea7;
    public BlockChain dataArea8;
    public BlockChain dataArea9;
    public BlockChain dataArea10;
    public BlockChain dataArea11;


    /**
     * Before re-encoding, the import handlers set pKy to null, PUF to 0 and Ppt to -1, and clear
     * the value-8 bit of Flg, so that only the certificate itself is encoded.
     */
    public BlockChain pKy;
    public int PUF;
    public int iVer;
    public int Sal;
    public int Sty;
    public int Pty;
    public int Ppu;
    public int Ppt;


  /* dates of the certificates */

    public int       [] pNBT;
    public int       [] pNAT;
    public int        Vst;


  /* other things */

    public int        Flg;
    public int        CFl;
    public int        EPF;
    public int        KUF;
    public int        EKU;
    public int        PXKP;
    public int        BCM;
    public int        BCP;


  /* the alias name assigned to this certificate */
    private String strc_alias_name;


    /**
    * Construct CertificateData.
    */

    public CertificateData ()
   {
   // Every other field keeps its Java default, null or 0. Only the alias is set here, so
   // m_get_alias_name never returns null.
   strc_alias_name="";
   }


   /*alias name value of certificate*/
   public String m_get_alias_name()
   {
   return strc_alias_name;
   }


    public void m_set_alias_name(String strp_alias_name)
   {
	   // A null argument throws IllegalArgumentException and leaves the current alias unchanged.
	   if (strp_alias_name==null)
	       throw new IllegalArgumentException (
		   "Tried to set a null string.");
            else 
           strc_alias_name=strp_alias_name;
   }

}
