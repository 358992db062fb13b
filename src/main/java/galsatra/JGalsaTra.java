/*
 * Wraps a native signature-card library called through JNI. Each public zka method passes the
 * current card handle, reader handle or reader name to one private native method and reads its int
 * status code. A nonzero code throws JGalsaTraException, carrying the code and the current
 * m_ErrorCode. Zero makes the method return a result field as it stands after the call. Results
 * never come back as native return values: in the Java code, only the public set and append
 * methods assign these fields, including both handles. Static helpers convert between hex strings
 * and byte arrays.
 */
package galsatra;

/**
 * <p>Java interface to libGalsaTraApi
 */
public class JGalsaTra implements JGalsaTraInterface {

    /**
     * Static, so one library load serves the whole JVM. Only the first constructor loads anything;
     * later instances skip the load even if they name a different library.
     */
    private static boolean is_loaded_ = false;

    /**
     * Default name for System.loadLibrary, which maps it to a platform file name such as
     * libGalsaTraApi.so on Linux.
     */
    public static final String SIG_API_NAME = "GalsaTraApi";

    /**
     * Passed to every card-level native call. It stays at the int default 0 until setCard assigns
     * it.
     */
    private int m_CardHandle;

    /**
     * Used only by getInfo, close, init and cardAvailable. The constructor sets it to 0, and only
     * setCardReader changes it.
     */
    private int m_ReaderHandle;

    private String m_ApiVersion;

    private String m_ReaderName;

    private String m_ReaderVersion;

    private String m_VendorString;


    /**
     * Returned by both zkaReadCertificate and zkaIccIfdInit, so either returns whatever
     * setCertificate stored last.
     */
    private byte[] m_Certificate;

    private byte[] m_EfGdo;

    private byte[] m_EfId;

    /**
     * Handed to every JGalsaTraException thrown here. It holds whatever setErrorCode last stored,
     * which may come from an earlier call, or null if it was never set.
     */
    private byte[] m_ErrorCode;

    private byte[] m_Hash;

    private byte[] m_iccAutToken;

    private byte[] m_KeyData;

    private byte[] m_rndIfdAut;

    private byte[] m_rndResetCSA;

    /**
     * Built one entry at a time by setSecuredKeyData and appendSecuredKeyData, then returned whole
     * by zkaReadPublicKeyKA.
     */
    private byte[][] m_securedKeyData;

    /**
     * One result slot shared by zkaCsAuthentication, zkaDigitalSignature and
     * zkaFiniSignatureApplication.
     */
    private byte[] m_Signature;

    private byte[] m_KeyInfo;



    private int m_FBZSignaturePin;

    private int m_FBZCsaPassword;

    private int m_KeyFlag;

    /**
     * Assigned only through setAccountConnected, which turns a status value into this flag.
     */
    private boolean m_AccountConnected;



    private byte[] m_Protdata;

    private byte[] m_Plaintext;

    private byte[] m_Challenge;

    private String m_Info;

    private byte[] m_CertificateReference;

    private byte[] m_DisplayMessage;

    private long m_KeyUsageCounter;

    private byte[] m_Notepad;


    /**
     * Package-private. setReaderEvent fills it, and zkaWaitReaderEvent narrows it to int on
     * return.
     */
    long m_ReaderEvent;

    /* ********************************************************************** */


    public JGalsaTra(String ReaderName)
    {
	// Uses the default library name.
	this(ReaderName, SIG_API_NAME);
    }

    public JGalsaTra(String ReaderName, String libname)
    {
        // If System.loadLibrary throws UnsatisfiedLinkError, the flag is never set, so the next
        // constructor tries the load again.
        if(!is_loaded_)
        {
                System.loadLibrary(libname);
                is_loaded_ = true;
        }

	m_ReaderName = ReaderName;
	// A null name is stored as an empty string, so the constructor never leaves m_ReaderName null.
	if(m_ReaderName == null) {
	    m_ReaderName = "";
	}
	m_ReaderHandle = 0;
    }

    public void zkaAlive() throws JGalsaTraException
    {
    	// Returns nothing; success shows only as the absence of an exception.
    	int rc = alive(m_CardHandle);
    	if(rc != 0)
    		throw new JGalsaTraException(rc,m_ErrorCode);
    }

    public void zkaChangeDisplayMessage(byte[] DisplayMessage) throws JGalsaTraException
    {
    	int rc = changeDisplayMessage(m_CardHandle,DisplayMessage);
    	if(rc != 0)
    		throw new JGalsaTraException(rc,m_ErrorCode);
    }

    public byte[] zkaCsAuthentication(byte[] ChallengeToSign) throws JGalsaTraException
    {
    	// The signature comes from the m_Signature field, not from the native return value. The
    	// same field also serves zkaDigitalSignature and zkaFiniSignatureApplication.
    	int rc = csAuthentication(m_CardHandle,ChallengeToSign);
    	if(rc != 0)
    		throw new JGalsaTraException(rc,m_ErrorCode);
    	else
    		return m_Signature;
    }


    public byte[] zkaDecrypt(byte[] CipherText) throws JGalsaTraException
    {
    	int rc = decrypt(m_CardHandle,CipherText);
    	if(rc != 0)
    		throw new JGalsaTraException(rc,m_ErrorCode);
    	else
    		return m_Plaintext;
    }


    public byte[] zkaGetChallenge() throws JGalsaTraException
    {
    	int rc = getChallenge(m_CardHandle);
    	if(rc != 0)
    		throw new JGalsaTraException(rc,m_ErrorCode);
    	else
    		return m_Challenge;

    }

    public String zkaGetInfo() throws JGalsaTraException
    {
    	// Uses the reader handle rather than the card handle.
    	int rc = getInfo(m_ReaderHandle);
    	if(rc != 0)
    		throw new JGalsaTraException(rc,m_ErrorCode);
    	else
    		return m_Info;

    }

    public byte[] zkaReadCertificateReference(int idx) throws JGalsaTraException
    {
    	int rc=readCertificateReference(m_CardHandle,idx);
    	if(rc!=0)
    		throw new JGalsaTraException(rc,m_ErrorCode);
    	else
    		return m_CertificateReference;
    }

	public byte[] zkaReadDisplayMessage() throws JGalsaTraException
	{
		int rc=readDisplayMessage(m_CardHandle);
		if(rc!=0)
			throw new JGalsaTraException(rc,m_ErrorCode);
		else
			return m_DisplayMessage;
	}

	public long zkaReadKeyUsageCounter(int KeyRef) throws JGalsaTraException
	{
		// The counter travels in a long field, while the native int stays a pure status code.
		int rc=readKeyUsageCounter(m_CardHandle,KeyRef);
		if(rc!=0)
			throw new JGalsaTraException(rc,m_ErrorCode);
		else
			return m_KeyUsageCounter;
	}

	public void zkaResetSignaturePin() throws JGalsaTraException
	{
		int rc=resetSignaturePin(m_CardHandle);
		if(rc!=0)
			throw new JGalsaTraException(rc,m_ErrorCode);
	}

	public void zkaVerifyCsaPassword() throws JGalsaTraException
	{
		int rc=verifyCsaPassword(m_CardHandle);
		if(rc!=0)
			throw new JGalsaTraException(rc,m_ErrorCode);
	}

	public byte[] zkaReadNotepad(int NoteRef) throws JGalsaTraException
	{
		int rc=readNotepad(m_CardHandle, NoteRef);
		if(rc!=0)
			throw new JGalsaTraException(rc,m_ErrorCode);
		else
			return m_Notepad;
	}

	public void zkaWriteNotepad(int NoteRef,byte[] Notepad) throws JGalsaTraException
	{
		int rc=writeNotepad(m_CardHandle, NoteRef, Notepad);
		if(rc!=0)
			throw new JGalsaTraException(rc,m_ErrorCode);
	}

	public void zkaOpen() throws JGalsaTraException
	{
		// Passes the reader name, not a handle. Its return value is only checked as a status, so
		// any reader or card handle has to arrive through setCardReader or setCard.
		int rc=open(m_ReaderName);
		if(rc!=0)
			throw new JGalsaTraException(rc,m_ErrorCode);
	}

	public void zkaClose() throws JGalsaTraException
	{
		int rc=close(m_ReaderHandle);
		if(rc!=0)
			throw new JGalsaTraException(rc,m_ErrorCode);
	}

	public void zkaInitSignatureApplication() throws JGalsaTraException
	{
		// Takes the reader handle, while the fini counterpart below takes the card handle.
		int rc=init(m_ReaderHandle);
		if(rc!=0)
			throw new JGalsaTraException(rc,m_ErrorCode);
	}

	public void zkaChangeCSAPassword() throws JGalsaTraException
	{
		int rc=changeCSAPassword(m_CardHandle);
		if(rc!=0)
			throw new JGalsaTraException(rc,m_ErrorCode);
	}

	public void zkaChangeAlphanumCSAPassword() throws JGalsaTraException
	{
		int rc=changeAlphanumCSAPassword(m_CardHandle);
		if(rc!=0)
			throw new JGalsaTraException(rc,m_ErrorCode);
	}

	public void zkaChangeSignaturePIN() throws JGalsaTraException
	{
		int rc=changeSignaturePIN(m_CardHandle);
		if(rc!=0)
			throw new JGalsaTraException(rc,m_ErrorCode);
	}



	public byte[] zkaDigitalSignature(byte[] KeyRef, byte[] HashValue) throws JGalsaTraException
	{
		int rc=digitalSignature(m_CardHandle,KeyRef,HashValue);
		if(rc!=0)
			throw new JGalsaTraException(rc,m_ErrorCode);
		else
			return m_Signature;

	}



	public byte[] zkaGetKeyInfo(byte keyRef,byte registerType) throws JGalsaTraException
	{
		int rc=getKeyInfo(m_CardHandle,keyRef,registerType);
		if(rc!=0)
			throw new JGalsaTraException(rc,m_ErrorCode);
		else
			return m_KeyInfo;
	}

	public byte[] zkaFiniSignatureApplication() throws JGalsaTraException
	{
		// Returns m_Signature as last stored, the same slot the two signing methods use.
		int rc=fini(m_CardHandle);
		if(rc!=0)
			throw new JGalsaTraException(rc,m_ErrorCode);
		else
		return m_Signature;
	}



	public byte[] zkaHash(byte[] KeyRef, byte[] HashAlgo, byte[] HashAlgoOid, byte[] PlainText) throws JGalsaTraException
	{
		int rc=hash(m_CardHandle,KeyRef,HashAlgo,HashAlgoOid,PlainText);
		if(rc!=0)
			throw new JGalsaTraException(rc,m_ErrorCode);
		else
			return m_Hash;

	}



	public void zkaLoadCertificate(int CertStoreIndex, byte[][] Certificate) throws JGalsaTraException
	{
		int rc=loadCertificate(m_CardHandle, CertStoreIndex, Certificate);
		if(rc!=0)
			throw new JGalsaTraException(rc,m_ErrorCode);

	}

	public void zkaLoadCertificateReference(int CertStoreIndex, byte[] CertRef) throws JGalsaTraException
	{
		int rc=loadCertificateReference(m_CardHandle, CertStoreIndex, CertRef);
		if(rc!=0)
			throw new JGalsaTraException(rc,m_ErrorCode);

	}

	public byte[] zkaReadCertificate(int CertRefIndex) throws JGalsaTraException
	{
		int rc=readCertificate(m_CardHandle,CertRefIndex);
		if(rc!=0)
			throw new JGalsaTraException(rc,m_ErrorCode);
		else
			return m_Certificate;
	}

	public byte[] zkaReadPublicKey(int KeyRef) throws JGalsaTraException
	{
		int rc=readPublicKey(m_CardHandle,KeyRef);
		if(rc!=0)
			throw new JGalsaTraException(rc,m_ErrorCode);
		else
			return m_KeyData;
	}

	public byte[] zkaResetCSAInit() throws JGalsaTraException
	{
		int rc=resetCSAInit(m_CardHandle);
		if(rc!=0)
			throw new JGalsaTraException(rc,m_ErrorCode);
		else
			return m_rndResetCSA;
	}

	public void zkaResetCSAPassword(byte[] NewCsaPassword, byte[] rndResetCSA) throws JGalsaTraException
	{
		int rc=resetCSAPassword(m_CardHandle,NewCsaPassword,rndResetCSA);
		if(rc!=0)
			throw new JGalsaTraException(rc,m_ErrorCode);
	}

	public byte[][] zkaIccAut(byte[] KeyRef, byte[] KeyHandle, byte[] rndIcc) throws JGalsaTraException
	{
		// The pair is built before the status check, so on failure it is simply discarded. On
		// success, index 0 holds m_rndIfdAut and index 1 holds m_iccAutToken, both as last set.
		byte[][] result = new byte[2][];
		int rc=iccAut(m_CardHandle,KeyRef,KeyHandle,rndIcc);
		result[0]=m_rndIfdAut;
		result[1]=m_iccAutToken;
		if(rc!=0)
			throw new JGalsaTraException(rc,m_ErrorCode);

		return result;
	}

	public byte[] zkaIccIfdInit() throws JGalsaTraException
	{
		// Returns the same certificate field that zkaReadCertificate uses.
		int rc=iccIfdInit(m_CardHandle);
		if(rc!=0)
			throw new JGalsaTraException(rc,m_ErrorCode);
		else
			return m_Certificate;
	}

	public void zkaIfdAut(byte[] ifdAutToken) throws JGalsaTraException
	{
		int rc=ifdAut(m_CardHandle,ifdAutToken);
		if(rc!=0)
			throw new JGalsaTraException(rc,m_ErrorCode);

	}

	public byte[][] zkaReadPublicKeyKA(byte[][] SoType) throws JGalsaTraException
	{
		int rc=readPublicKeyKA(m_CardHandle, SoType);
		// Returns the field array itself. Its length is one plus the number of
		// appendSecuredKeyData calls since the last setSecuredKeyData.
		if(rc!=0)
			throw new JGalsaTraException(rc,m_ErrorCode);
		else
			return m_securedKeyData;
	}

	public void zkaWritePublicKeyKA(byte[][] SoTypeData) throws JGalsaTraException
	{
		int rc=writePublicKeyKA(m_CardHandle,SoTypeData);
		if(rc!=0)
			throw new JGalsaTraException(rc,m_ErrorCode);
	}

	public void zkaCardAvailable() throws JGalsaTraException
	{
		// Reports availability only by throwing or returning normally.
		int rc=cardAvailable(m_ReaderHandle);
		if(rc!=0)
			throw new JGalsaTraException(rc,m_ErrorCode);
	}

	public int zkaGetFbzSignaturePin() throws JGalsaTraException
	{
		int rc=getFbzSignaturePin(m_CardHandle);
		if(rc!=0)
			throw new JGalsaTraException(rc,m_ErrorCode);
		else
			return m_FBZSignaturePin;
	}

	public int zkaGetFbzCsaPassword() throws JGalsaTraException
	{
		int rc=getFbzCsaPassword(m_CardHandle);
		if(rc!=0)
			throw new JGalsaTraException(rc,m_ErrorCode);
		else
			return m_FBZCsaPassword;
	}

	public boolean zkaCardAccountConnected() throws JGalsaTraException
	{
		// Returns the boolean produced by setAccountConnected, not the native status code.
		int rc=cardAccountConnected(m_CardHandle);
		if(rc!=0)
			throw new JGalsaTraException(rc,m_ErrorCode);
		else
			return m_AccountConnected;
	}

	public byte[] zkaGetProtData() throws JGalsaTraException
	{
		int rc=getProtData(m_CardHandle);
		if(rc!=0)
			throw new JGalsaTraException(rc,m_ErrorCode);
		else
			return m_Protdata;
	}

	public String getReaderName()
	{
		return m_ReaderName;
	}

	public String getApiVersion()
	{
		return m_ApiVersion;
	}

	public String getReaderVersion()
	{
		return m_ReaderVersion;
	}

	public String getVendorString()
	{
		return m_VendorString;
	}

	public byte[] getEFID()
	{
		// Returns the stored array reference itself, so changes the caller makes to it are seen by
		// this object.
		return m_EfId;
	}

	public byte[] getEFGDO()
	{
		return m_EfGdo;
	}



	public int getKeyFlag()
	{
		return m_KeyFlag;
	}

	public void setKeyFlag(int keyflag)
	{
		m_KeyFlag=keyflag;
	}



	// a value of 0 means the card account is connected
	public void setAccountConnected(int atr)
	{
		// For example, atr 0 gives true, and any other value, such as -1 or 5, gives false.
		m_AccountConnected=false;
		if(atr == 0)
			m_AccountConnected=true;
	}


	// the native library delivers its results through these fields
	public void setApiVersion(String apiVersion)
	{
		m_ApiVersion=apiVersion;
	}

	public void setCard(int card)
	{
		// Replaces the handle that all later card-level calls pass; the previous value is not
		// kept.
		m_CardHandle=card;
	}

	public void setCardReader(int cardreader)
	{
		// Replaces the handle used by getInfo, close, init and cardAvailable.
		m_ReaderHandle=cardreader;
	}

	public void setCertificate(byte[] certificate)
	{
		m_Certificate=certificate;
	}

	public void setCertificateReference(byte[] certificatereference)
	{
		m_CertificateReference=certificatereference;
	}

	public void setChallenge(byte[] challenge)
	{
		m_Challenge=challenge;
	}

	public void setDisplayMessage(byte[] displaymessage)
	{
		m_DisplayMessage=displaymessage;
	}



	public void setEfGdo(byte[] ef)
	{
		m_EfGdo=ef;
	}


	public void setEfId(byte[] ef)
	{
		m_EfId=ef;
	}


	public void setErrorCode(byte[] errorcode)
	{
		// Replaces the reference only, so an exception that was already thrown keeps the array it
		// was given.
		m_ErrorCode=errorcode;
	}

	public void setFbzSignaturePin(int fbz)
	{
		m_FBZSignaturePin=fbz;
	}

	public void setFbzCsaPassword(int fbz)
	{
		m_FBZCsaPassword=fbz;
	}

	public void setHash(byte[] hash)
	{
		m_Hash=hash;
	}

	public void setIccAutToken(byte[] iccAutToken)
	{
		m_iccAutToken=iccAutToken;
	}

	public void setInfo(String info)
	{
		m_Info=info;
	}

	public void setKeydata(byte[] keydata)
	{
		m_KeyData=keydata;
	}

	public void setKeyUsageCounter(long counter)
	{
		m_KeyUsageCounter=counter;
	}

	public void setNotepad(byte[] notepad)
	{
		m_Notepad=notepad;
	}

	public void setPlaintext(byte[] plaintext)
	{
		m_Plaintext=plaintext;
	}

	public void setProtData(byte[] data)
	{
		m_Protdata=data;
	}

	public void setReaderName(String readername)
	{
		m_ReaderName=readername;
	}

	public void setReaderVersion(String version)
	{
		m_ReaderVersion=version;
	}

	public void setRndIfdAut(byte[] rndIfdAut)
	{
		m_rndIfdAut=rndIfdAut;
	}

	public void setRndResetCSA(byte[] rndResetCSA)
	{
		m_rndResetCSA=rndResetCSA;
	}

	public void setSignature(byte[] sign)
	{
		m_Signature=sign;
	}

	public void setKeyInfo(byte[] keyinfo)
	{
		m_KeyInfo=keyinfo;
	}

	public void setSecuredKeyData(byte[] securedkeydata)
	{
		// Starts a fresh one-element array and drops entries from an earlier read. It must run
		// before appendSecuredKeyData, whose length read would otherwise hit null.
		m_securedKeyData=new byte[1][];
		m_securedKeyData[0]=securedkeydata;
	}

	public void appendSecuredKeyData(byte[] securedkeydata)
	{
		// Grows the array by exactly one per call and copies all references. For example, set(a),
		// append(b), append(c) leaves [a, b, c].
		int nb = m_securedKeyData.length;
		byte[][] tmp = new byte[nb+1][];
		for(int i=0; i<nb; i++)
			tmp[i] = m_securedKeyData[i];
		tmp[nb] = securedkeydata;
		m_securedKeyData = tmp;
	}

	public void setVendorString(String vendorstring)
	{
		m_VendorString=vendorstring;
	}

	public void setReaderEvent(long EventState)
	{
		m_ReaderEvent=EventState;
	}

    /**
     * Each returns a status where 0 means success; any data comes back through the setters.
     */
    private native int alive(int cardHandle);
    private native int changeDisplayMessage(int cardHandle, byte[] DisplayMessage);
    private native int csAuthentication(int cardHandle, byte[] ChallengeToSign);
    private native int decrypt(int cardHandle,byte[] CipherText);
    private native int getChallenge(int cardHandle);
    private native int getKeyInfo(int cardHandle,byte keyRef,byte registerType);
    private native int getInfo(int readerHandle);
    private native int readCertificateReference(int cardHandle,int certificateReferenceIndex);
    private native int readDisplayMessage(int cardHandle);
    private native int readKeyUsageCounter(int cardHandle,int keyReference);
    private native int resetSignaturePin(int cardHandle);
    private native int verifyCsaPassword(int cardHandle);
    private native int readNotepad(int cardHandle, int noteRef);
    private native int writeNotepad(int cardHandle,int noteRef,byte[] notepad);
    private native int open(String readerName);
    private native int close(int readerHandle);
    private native int init(int readerHandle);
    private native int changeCSAPassword(int cardHandle);
    private native int changeAlphanumCSAPassword(int cardHandle);
    private native int changeSignaturePIN(int cardHandle);
    private native int digitalSignature(int cardHandle,byte[] keyRef, byte[] hashValue);
    private native int fini(int cardHandle);
    private native int hash(int cardHandle,byte[] keyRef, byte[] hashalgo_oid, byte[] hashalgo, byte[] plaintext);
    private native int loadCertificate(int cardHandle, int certStoreIndex, byte[][] certificate);
    private native int loadCertificateReference(int cardHandle, int certStoreIndex, byte[] certRef);
    private native int readCertificate(int cardHandle,int certificateReferenceIndex);
    private native int readPublicKey(int cardHandle,int keyReference);
    private native int resetCSAInit(int cardHandle);
    private native int resetCSAPassword(int cardHandle,byte[] newCsaPassword,byte[] rndResetCSA);
    private native int iccAut(int cardHandle, byte[] keyRef, byte[] keyHandle, byte[] rndIcc);
    private native int iccIfdInit(int cardHandle);
    private native int ifdAut(int cardHandle,byte[] ifdAutToken);
    private native int readPublicKeyKA(int cardHandle, byte[][] SoType);
    private native int writePublicKeyKA(int cardHandle,byte[][] SoTypeData);
    private native int cardAvailable(int readerHandle);
    private native int getFbzSignaturePin(int cardHandle);
    private native int getFbzCsaPassword(int cardHandle);
    private native int cardAccountConnected(int cardHandle);
    private native int getProtData(int cardHandle);
    /**
     * The timeout is a long here, and the int that zkaWaitReaderEvent accepts widens to it without
     * loss.
     */
    private native int waitReaderEvent(String readerName, long EventStateIn, long Timeout);
    private native int cancelWaitReaderEvent(String readerName);
    private native int resetSignatureCard(int cardHandle);


    /* *********************************************************************** */


/**
* hexString2ByteArray() converts a string of hex digits (0-9a-f / 0-9A-F) into bytes.
* Characters that are not hex digits are skipped; a string of odd length gets a leading '0'.
* If fewer bytes than expected are decoded, the result is truncated accordingly.
*/
public static byte[] hexString2ByteArray(String hs)
{
  // Parity is checked on the raw length, non-hex characters included. So "1 2 " (four characters)
  // gets no leading 0 even though it holds only two digits.
  if((hs.length()&1)!=0) hs="0"+hs; // prepend a 0 to the hex-digits string
  int len = hs.length();
  byte[] retval=new byte[len/2]; // null bytes, if any, will be at array end
  int value;
  int nibble = 4; // shift of the next nibble: 4 for the high nibble, 0 for the low one
  int idx = 0;
  for(int h=0; h<len; h++)
  { // non-hex characters are skipped
    char ch = hs.charAt(h);
    value = HEX_ALNUM_STRING .indexOf(ch); // returns an idx >=0 if in range, -1 else
    if (value != -1)
    {
      // The % 16 folds the uppercase block onto 0-15, and % binds tighter than <<. For example,
      // 'C' is found at 28, becomes 12, and as a high nibble becomes 0xC0.
      value = value % 16 << nibble; // hex 0-9A-Fa-f to their [0-15] values
      // Toggling between 4 and 0 alternates high and low nibbles. idx then moves by nibble>>2,
      // which is 1 only after a low nibble, when nibble has just flipped back to 4.
      nibble ^= 4;
      // ORing into the zero-initialized byte merges both nibbles, and the compound assignment
      // narrows the int to a byte.
      retval[idx] |= value;
      idx += (nibble>>2);
    }
  }
  // nibble is 0 only when a high nibble has no low nibble after it, and counting that byte keeps
  // it. For example, "a:bc" gives {0xab, 0xc0}.
  if(nibble==0) idx++;
  // An empty string returns an empty array here. Otherwise idx may fall short: "1 2 " decodes 0x12
  // with idx 1 against a capacity of 2, so the copy below returns {0x12}.
  if(idx==retval.length) return retval; // no truncation needed
  byte[] correction=new byte[idx];
  // Copies indices idx-1 down to 0, which keeps exactly the first idx bytes.
  --idx;
  for(;idx >= 0; )
  {
    correction[idx]=retval[idx];
    --idx;
  }
  return correction;
}


/**
 * Lowercase digits indexed by nibble value 0-15; only byteArray2HexString uses them.
 */
private static final char[] HEX_ALNUM_CHARS= {'0','1','2','3','4','5','6','7','8','9','a','b',
					      'c','d','e','f'
					      };
/**
 * Lowercase digits come first, then uppercase, so indexOf finds 'a'-'f' at 10-15 and 'A'-'F' at
 * 26-31.
 */
private static final String HEX_ALNUM_STRING= "0123456789abcdef0123456789ABCDEF";

/**
* byteArray2HexString() converts a byte array into a lowercase hex string,
* or "" for a null or empty array
*/
public static String byteArray2HexString(byte[] byteArr)
{
    if (byteArr == null || byteArr.length == 0) return "";
    char[] hexChars = new char[byteArr.length * 2];
    for ( int j = 0; j < byteArr.length; j++ ) {
      // The mask removes sign extension. For example, byte 0xBC is -68, >>4 gives -5, and & 0xF
      // gives 11, which is 'b'; its low nibble 0xC gives 'c'.
      hexChars[j*2] = HEX_ALNUM_CHARS[(byteArr[j]>>4) & 0xF];
      hexChars[j*2+1] = HEX_ALNUM_CHARS[byteArr[j] & 0x0F];
    }
    return new String(hexChars);
}

	public int zkaWaitReaderEvent(String readerName,long eventStateIn, int timeout) throws JGalsaTraException {
		// The reader name comes from the caller, not from this object's name or handles.
		int rc=waitReaderEvent(readerName, eventStateIn, timeout);
		if(rc!=0)
			throw new JGalsaTraException(rc,m_ErrorCode);
		// Narrowing keeps only the low 32 bits of the stored long.
		return (int)m_ReaderEvent;
	}

	public void zkaCancelWaitReaderEvent(String readerName) throws JGalsaTraException {
        	// Takes a reader name, as zkaWaitReaderEvent does, rather than a handle.
        	int rc=cancelWaitReaderEvent(readerName);
		if(rc!=0)
			throw new JGalsaTraException(rc,m_ErrorCode);
	}

        public void zkaResetSignatureCard() throws JGalsaTraException {
		// Uses the card handle as last set by setCard.
		int rc=resetSignatureCard(m_CardHandle);
		if(rc!=0)
			throw new JGalsaTraException(rc,m_ErrorCode);
	}
}
