package galsatra;

/**
 * this interface specifies the functionality of the ZKA signature card API. A
 * Java class implementing this interface can be used to access the ZKA
 * signature card API. Investigate if the signature card API is available
 * (zkaCardAvailable), because the signature card library might not be
 * installed. If an error occurs, then the zka methods throw a JGalsaTraException
 * with the reason of the error.
 * 
 */

public interface JGalsaTraInterface {

  /**
   * This function invokes the ZKA signature API function ZkaAlive.
   */
  public void zkaAlive() throws JGalsaTraException;

  /**
   * This function invokes the ZKA signature API function
   * ZkaChangeDisplayMessage.
   */
  public void zkaChangeDisplayMessage(byte[] cardmessage)
      throws JGalsaTraException;

  /**
   * This function invokes the ZKA signature API function ZkaCsaAutentisierung.
   */
  public byte[] zkaCsAuthentication(byte[] challengeToSign)
      throws JGalsaTraException;

  /**
   * This function invokes the ZKA signature API function ZkaDecrypt.
   */
  public byte[] zkaDecrypt(byte[] cipherText) throws JGalsaTraException;

  /**
   * This function invokes the ZKA signature API function ZkaGetChallenge.
   */
  public byte[] zkaGetChallenge() throws JGalsaTraException;

  /**
   * This function invokes the ZKA signature API function ZkaGetInfo.
   */
  public String zkaGetInfo() throws JGalsaTraException;

  /**
   * This function invokes the ZKA signature API function
   * ZkaReadCertificateReference.
   */
  public byte[] zkaReadCertificateReference(int certificateReferenceIndex)
      throws JGalsaTraException;

  /**
   * This function invokes the ZKA signature API function
   * ZkaReadDisplayMessage.
   */
  public byte[] zkaReadDisplayMessage() throws JGalsaTraException;

  /**
   * This function invokes the ZKA signature API function
   * ZkaReadKeyUsageCounter.
   */
  public long zkaReadKeyUsageCounter(int keyReference) throws JGalsaTraException;

  /**
   * This function invokes the ZKA signature API function
   * ZkaResetSignaturePIN.
   */
  public void zkaResetSignaturePin() throws JGalsaTraException;

  /**
   * This function invokes the ZKA signature API function
   * ZkaVerifyCSAPassword.
   */
  public void zkaVerifyCsaPassword() throws JGalsaTraException;

  /**
   * This function invokes the ZKA signature API function
   * ZkaReadNotepad.
   */
  public byte[] zkaReadNotepad(int noteRef) throws JGalsaTraException;

  /**
   * This function invokes the ZKA signature API function
   * ZkaWriteNotepad.
   */
  public void zkaWriteNotepad(int noteRef, byte[] textMessage) throws JGalsaTraException;

  /**
   * This function invokes the ZKA signature API function ZkaOpen.
   */
  public void zkaOpen() throws JGalsaTraException;

  /**
   * This function invokes the ZKA signature API function ZkaClose.
   */
  public void zkaClose() throws JGalsaTraException;

  /**
   * This function invokes the ZKA signature API function
   * ZkaInitSignatureApplication.
   */
  public void zkaInitSignatureApplication() throws JGalsaTraException;

  /**
   * This function invokes the ZKA signature API function ZkaChangeCSAPassword.
   */
  public void zkaChangeCSAPassword() throws JGalsaTraException;

  /**
   * This function invokes the ZKA signature API function
   * ZkaChangeAlphanumberCsaPassword.
   */
  public void zkaChangeAlphanumCSAPassword() throws JGalsaTraException;

  /**
   * This function invokes the ZKA signature API function ZkaChangeSignaturePIN.
   */
  public void zkaChangeSignaturePIN() throws JGalsaTraException;

  /**
   * This function invokes the ZKA signature API function ZkaDigitalSignature.
   */
  public byte[] zkaDigitalSignature(byte[] keyRef, byte[] hashValue)
      throws JGalsaTraException;

  /**
   * This function invokes the ZKA signature API function
   * ZkaFiniSignatureApplication.
   */
  public byte[] zkaFiniSignatureApplication() throws JGalsaTraException;

  /**
   * This function invokes the ZKA signature API function ZkaHash.
   */
  public byte[] zkaHash(byte[] keyRef, byte[] hashAlgo, byte[] hashAlgoOid,
      byte[] plainText) throws JGalsaTraException;

  /**
   * This function invokes the ZKA signature API function ZkaLoadCertificate.
   */
  public void zkaLoadCertificate(int certStoreIndex, byte[][] certificate)
      throws JGalsaTraException;

  /**
   * This function invokes the ZKA signature API function ZkaLoadCertificateReference
   */
  public void zkaLoadCertificateReference(int certStoreIndex,
      byte[] certificateReference) throws JGalsaTraException;

  /**
   * This function invokes the ZKA signature API function ZkaReadCertificate.
   */
  public byte[] zkaReadCertificate(int certRefIndex) throws JGalsaTraException;

  /**
   * This function invokes the ZKA signature API function ZkaReadPublicKey.
   */
  public byte[] zkaReadPublicKey(int keyReference) throws JGalsaTraException;

  /**
   * This function invokes the ZKA signature API function
   * ZkaResetCSAInit.
   */
  public byte[] zkaResetCSAInit() throws JGalsaTraException;

  /**
   * This function invokes the ZKA signature API function
   * ZkaResetCSAPassword.
   */
  public void zkaResetCSAPassword(byte[] newCsaPassword, byte[] rndResetCSA)
      throws JGalsaTraException;

  /**
   * The result is an array of byte arrays, so callers index the outer array rather than expecting
   * one buffer.
   */
  public byte[][] zkaIccAut(byte[] keyRef, byte[] keyHandle,
      byte[] rndIcc) throws JGalsaTraException;

  public byte[] zkaIccIfdInit() throws JGalsaTraException;

  public void zkaIfdAut(byte[] ifdAutToken) throws JGalsaTraException;

  /**
   * Both argument and result are arrays of byte arrays, the same shape that zkaWritePublicKeyKA
   * takes.
   */
  public byte[][] zkaReadPublicKeyKA(byte[][] soType) throws JGalsaTraException;

  public void zkaWritePublicKeyKA(byte[][] soTypeData) throws JGalsaTraException;

  /**
   * This method returns nothing, so a normal return is the only sign that the signature card API
   * can be used; unavailability shows up only as a JGalsaTraException.
   */
  public void zkaCardAvailable() throws JGalsaTraException;

  public int zkaGetFbzSignaturePin() throws JGalsaTraException;

  public int zkaGetFbzCsaPassword() throws JGalsaTraException;

  public boolean zkaCardAccountConnected() throws JGalsaTraException;

  public byte[] zkaGetProtData() throws JGalsaTraException;

  /**
   * Unlike the zka methods, these accessors declare no JGalsaTraException, so callers need no
   * handler for them.
   */
  public String getReaderName();

  public String getApiVersion();

  public String getReaderVersion();

  public String getVendorString();

  public byte[] getEFID();

  public byte[] getEFGDO();

  public int getKeyFlag();

  public int zkaWaitReaderEvent(String readerName, long eventStateIn, int timeout)
      throws JGalsaTraException;

  public void zkaCancelWaitReaderEvent(String readerName)
      throws JGalsaTraException;

  public void zkaResetSignatureCard() throws JGalsaTraException;

  /**
   * The key reference here is a single byte, while zkaReadPublicKey and zkaReadKeyUsageCounter
   * take an int and zkaDigitalSignature, zkaHash and zkaIccAut take a byte array, so a reference
   * passed between these methods must be converted to each form.
   */
  public byte[] zkaGetKeyInfo(byte keyRef, byte registerType)
      throws JGalsaTraException;
};
