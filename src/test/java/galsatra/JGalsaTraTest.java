/*
 * Exercises each JGalsaTra call through JUnit. Most tests open a session, set what the pad will
 * deliver, call the card, and then compare the result with standard Java crypto or with the status
 * word it must be refused with. Signatures and decryptions are checked with the card's own public
 * key, read through zkaReadPublicKey(1). Every refusal goes through assertRefused, which ties the
 * return code to the two error-code bytes.
 */
package galsatra;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import javax.crypto.Cipher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The jobs of JGalsaTra against the card stand-in (stubs/GalsaTraApi.c), whose state lasts as long as the JVM:
 * a test that changes a PIN or password sets it back.
 */
class JGalsaTraTest {

    private static final byte[] KEY_REF = {1};

    /**
     * Opens the connection and then the signature application, the order the tests need before any
     * card call; the caller owns the returned object.
     */
    private static JGalsaTra session() throws JGalsaTraException
    {
	JGalsaTra card = new JGalsaTra("");
	card.zkaOpen();
	card.zkaInitSignatureApplication();
	return card;
    }

    /**
     * Holds what the pad will deliver on the next call: the tests give one value for a verify and
     * two space-separated values, old then new, for a change.
     */
    private static void pad(String typed)
    {
	System.setProperty("galsatra.pinpad", typed);
    }

    private static PublicKey publicKey(JGalsaTra card) throws Exception
    {
	return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(card.zkaReadPublicKey(1)));
    }

    /**
     * NONEwithRSA verifies data as given, without hashing, so the same helper serves hashes,
     * challenges and random values.
     */
    private static boolean verifies(JGalsaTra card, byte[] data, byte[] signature) throws Exception
    {
	Signature verifier = Signature.getInstance("NONEwithRSA");
	verifier.initVerify(publicKey(card));
	verifier.update(data);
	return verifier.verify(signature);
    }

    /**
     * The return code and the error code carry the same status word, high byte first: 0x63C2 must
     * come with {0x63, 0xC2}.
     */
    private static JGalsaTraException assertRefused(int statusWord, Executable call)
    {
	JGalsaTraException e = assertThrows(JGalsaTraException.class, call);
	assertEquals(statusWord, e.getReturnCode());
	assertArrayEquals(new byte[] {(byte)(statusWord >> 8), (byte)statusWord}, e.getErrorCode());
	return e;
    }

    @Test
    void connectsToTheReaderAndReadsWhoItIs() throws Exception
    {
	JGalsaTra card = new JGalsaTra("");
	card.zkaOpen();
	card.zkaCardAvailable();
	assertFalse(card.getReaderName().isEmpty());
	assertTrue(card.zkaGetInfo().contains(card.getReaderName()));
	assertNotNull(card.getApiVersion());
	assertNotNull(card.getReaderVersion());
	assertTrue(card.zkaGetInfo().contains(card.getVendorString()));
	card.zkaClose();
	// After zkaClose the card calls are refused.
	assertThrows(JGalsaTraException.class, card::zkaCardAvailable);
	// Opening again by the reader name reported earlier must succeed.
	new JGalsaTra(card.getReaderName()).zkaOpen();
    }

    @Test
    void opensAndEndsASignatureSession() throws Exception
    {
	JGalsaTra card = session();
	assertTrue(card.getEFID().length > 0);
	assertTrue(card.getEFGDO().length > 0);
	assertEquals(1, card.getKeyFlag());
	card.zkaAlive();
	pad("12345678");
	card.zkaVerifyCsaPassword();
	// The reset drops the account connection that the password verification above made.
	card.zkaResetSignatureCard();
	assertFalse(card.zkaCardAccountConnected());
	card.zkaFiniSignatureApplication();
	// After zkaFiniSignatureApplication a session call throws.
	assertThrows(JGalsaTraException.class, card::zkaAlive);
    }

    @Test
    void waitsForAReaderEventAndCancelsTheWait() throws Exception
    {
	JGalsaTra card = session();
	String reader = card.getReaderName();
	assertEquals(1, card.zkaWaitReaderEvent(reader, 0, 10000));
	Thread canceller = new Thread(() -> {
	    try {
		Thread.sleep(300);
		new JGalsaTra(reader).zkaCancelWaitReaderEvent(reader);
	    } catch (Exception e) {
		throw new RuntimeException(e);
	    }
	});
	long start = System.nanoTime();
	canceller.start();
	// This wait is ended by a cancel from a separate JGalsaTra object on a second thread after 300
	// ms; the time bound checks that it returned on the cancel.
	assertEquals(1, card.zkaWaitReaderEvent(reader, 1, 20000));
	assertTrue(System.nanoTime() - start < 10_000_000_000L);
	canceller.join();
    }

    @Test
    void verifiesAndChangesPasswordAndPin() throws Exception
    {
	JGalsaTra card = session();
	pad("00000000");
	// A wrong password is refused with the tries left in the low byte, here 2, which
	// zkaGetFbzCsaPassword then reports; the right password sets the count back to 3.
	assertRefused(0x63C2, card::zkaVerifyCsaPassword);
	assertEquals(2, card.zkaGetFbzCsaPassword());
	pad("12345678");
	card.zkaVerifyCsaPassword();
	assertEquals(3, card.zkaGetFbzCsaPassword());
	// The password goes from 12345678 to 87654321, then to the alphanumeric pass1234, and back to
	// 12345678, the value the other tests type.
	pad("12345678 87654321");
	card.zkaChangeCSAPassword();
	pad("87654321 pass1234");
	card.zkaChangeAlphanumCSAPassword();
	pad("pass1234 12345678");
	card.zkaChangeCSAPassword();

	pad("123456 654321");
	card.zkaChangeSignaturePIN();
	pad("123456 123456");
	// A wrong old PIN costs one try; zkaResetSignaturePin, accepted here after the password was
	// verified, restores the count to 3 before the PIN goes back to 123456.
	assertRefused(0x63C2, card::zkaChangeSignaturePIN);
	assertEquals(2, card.zkaGetFbzSignaturePin());
	card.zkaResetSignaturePin();
	assertEquals(3, card.zkaGetFbzSignaturePin());
	pad("654321 123456");
	card.zkaChangeSignaturePIN();
    }

    @Test
    void resetsTheCsaPasswordWithAFreshRandom() throws Exception
    {
	JGalsaTra card = session();
	card.zkaResetCSAPassword("87654321".getBytes(), card.zkaResetCSAInit());
	pad("87654321");
	card.zkaVerifyCsaPassword();
	// Each random from zkaResetCSAInit works for one reset: using it again is refused with 0x6985.
	byte[] rnd = card.zkaResetCSAInit();
	card.zkaResetCSAPassword("12345678".getBytes(), rnd);
	assertRefused(0x6985, () -> card.zkaResetCSAPassword("12345678".getBytes(), rnd));
	pad("12345678");
	card.zkaVerifyCsaPassword();
    }

    @Test
    void hashesSignsAndReadsTheSigningKey() throws Exception
    {
	JGalsaTra card = session();
	byte[] text = "text to sign".getBytes();
	byte[] hash = card.zkaHash(KEY_REF, "SHA-256".getBytes(), JGalsaTra.hexString2ByteArray("608648016503040201"), text);
	assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(text), hash);
	long counter = card.zkaReadKeyUsageCounter(1);
	pad("123456");
	assertTrue(verifies(card, hash, card.zkaDigitalSignature(KEY_REF, hash)));
	// One signature raises the key usage counter by one. The same value appears big-endian in
	// bytes 2 to 5 of the key info and in the first four bytes of the protected data, which ends
	// with the signed hash.
	assertEquals(counter + 1, card.zkaReadKeyUsageCounter(1));
	byte[] keyInfo = card.zkaGetKeyInfo((byte)1, (byte)2);
	assertEquals(counter + 1, ByteBuffer.wrap(keyInfo, 2, 4).getInt());
	byte[] protData = card.zkaGetProtData();
	assertEquals(counter + 1, ByteBuffer.wrap(protData).getInt());
	assertArrayEquals(hash, Arrays.copyOfRange(protData, 4, protData.length));
    }

    @Test
    void authenticatesClientServerAndDecrypts() throws Exception
    {
	JGalsaTra card = session();
	byte[] challenge = card.zkaGetChallenge();
	assertEquals(8, challenge.length);
	pad("12345678");
	card.zkaVerifyCsaPassword();
	// The challenge signed after password verification must verify with the card's public key. A
	// PKCS#1-padded encryption under that key must decrypt on the card back to the plain bytes.
	assertTrue(verifies(card, challenge, card.zkaCsAuthentication(challenge)));
	Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
	cipher.init(Cipher.ENCRYPT_MODE, publicKey(card));
	assertArrayEquals("secret".getBytes(), card.zkaDecrypt(cipher.doFinal("secret".getBytes())));
    }

    @Test
    void storesAndReadsCertificatesAndReferences() throws Exception
    {
	JGalsaTra card = session();
	// The two certificate pieces are stored joined, so reading gives {1, 2, 3}.
	card.zkaLoadCertificate(1, new byte[][] {{1, 2}, {3}});
	assertArrayEquals(new byte[] {1, 2, 3}, card.zkaReadCertificate(1));
	card.zkaLoadCertificateReference(2, new byte[] {4, 5});
	assertArrayEquals(new byte[] {4, 5}, card.zkaReadCertificateReference(2));
    }

    @Test
    void setsAndReadsTheDisplayMessage() throws Exception
    {
	JGalsaTra card = session();
	card.zkaChangeDisplayMessage("Hello".getBytes());
	assertArrayEquals("Hello".getBytes(), card.zkaReadDisplayMessage());
    }

    @Test
    void writesAndReadsTheNotepad() throws Exception
    {
	JGalsaTra card = session();
	card.zkaWriteNotepad(0, "note".getBytes());
	assertArrayEquals("note".getBytes(), card.zkaReadNotepad(0));
    }

    @Test
    void authenticatesIccAndIfd() throws Exception
    {
	JGalsaTra card = session();
	// zkaIccIfdInit returns the same bytes as public key 1.
	assertArrayEquals(card.zkaReadPublicKey(1), card.zkaIccIfdInit());
	byte[] rndIcc = {1, 2, 3, 4, 5, 6, 7, 8};
	byte[][] result = card.zkaIccAut(KEY_REF, KEY_REF, rndIcc);
	// The first array is an 8-byte value that zkaIfdAut accepts once; the second is a signature
	// over rndIcc.
	assertEquals(8, result[0].length);
	assertTrue(verifies(card, rndIcc, result[1]));
	card.zkaIfdAut(result[0]);
	// A second zkaIfdAut with the same value is refused with 0x6985.
	assertRefused(0x6985, () -> card.zkaIfdAut(result[0]));
    }

    @Test
    void writesAndReadsKeyAgreementPublicKeys() throws Exception
    {
	JGalsaTra card = session();
	card.zkaWritePublicKeyKA(new byte[][] {{1, 10}, {2, 20}});
	// Keys come back in the order asked for, not the order written.
	byte[][] keys = card.zkaReadPublicKeyKA(new byte[][] {{2}, {1}});
	assertEquals(2, keys.length);
	assertArrayEquals(new byte[] {2, 20}, keys[0]);
	assertArrayEquals(new byte[] {1, 10}, keys[1]);
    }

    @Test
    void tellsWhetherTheCardAccountIsConnected() throws Exception
    {
	JGalsaTra card = session();
	// The account counts as connected only after the password is verified.
	assertFalse(card.zkaCardAccountConnected());
	pad("12345678");
	card.zkaVerifyCsaPassword();
	assertTrue(card.zkaCardAccountConnected());
    }

    @Test
    void convertsBetweenHexStringsAndBytes()
    {
	assertArrayEquals(new byte[] {0x0a, (byte)0xff}, JGalsaTra.hexString2ByteArray("0AfF"));
	// An odd-length string is read with a leading zero ("abc" gives 0a bc), case is ignored, and
	// colons are skipped, including a trailing one.
	assertArrayEquals(new byte[] {0x0a, (byte)0xbc}, JGalsaTra.hexString2ByteArray("abc"));
	assertArrayEquals(new byte[] {0x0a, (byte)0xff}, JGalsaTra.hexString2ByteArray("0a:ff:"));
	assertEquals("80ff01", JGalsaTra.byteArray2HexString(new byte[] {(byte)0x80, -1, 1}));
	// Both null and an empty array give an empty string.
	assertEquals("", JGalsaTra.byteArray2HexString(null));
	assertEquals("", JGalsaTra.byteArray2HexString(new byte[0]));
    }

    @Test
    void refusedCallThrowsReturnAndErrorCode() throws Exception
    {
	JGalsaTra card = new JGalsaTra("");
	card.zkaOpen();
	card.zkaInitSignatureApplication();
	card.zkaFiniSignatureApplication();
	JGalsaTraException e = assertRefused(0x6985, card::zkaAlive);
	// toString shows the return code in decimal, so 0x6985 appears as rc = 27013, and ends with
	// the error-code bytes in hex.
	assertTrue(e.toString().contains("rc = " + 0x6985));
	assertTrue(e.toString().endsWith("ErrorCode = 6985"));
    }

    @Test
    void refusesUnknownReadersAndSlots() throws Exception
    {
	JGalsaTra card = session();
	assertRefused(0x6A82, new JGalsaTra("no such reader")::zkaOpen);
	assertRefused(0x6A82, () -> card.zkaWaitReaderEvent("no such reader", 0, 0));
	// Notepad index 4 and index 3 are refused with different status words; an unknown
	// key-agreement reference is refused like index 3.
	assertRefused(0x6A86, () -> card.zkaReadNotepad(4));
	assertRefused(0x6A82, () -> card.zkaReadNotepad(3));
	assertRefused(0x6A82, () -> card.zkaReadPublicKeyKA(new byte[][] {{(byte)0xEE}}));
    }

    @Test
    void guardsPasswordAndPin() throws Exception
    {
	JGalsaTra card = session();
	// In a fresh session, before the password is verified, resetting the signature PIN is refused.
	assertRefused(0x6982, card::zkaResetSignaturePin);
	pad("12345678 abc");
	// A three-character new password is refused without costing a try, since the next wrong verify
	// still leaves 2.
	assertRefused(0x6A80, card::zkaChangeCSAPassword);
	pad("1");
	// Three wrong tries count down 2, 1, 0. After that even the right password is refused, until
	// zkaResetCSAPassword with a fresh random restores it.
	assertRefused(0x63C2, card::zkaVerifyCsaPassword);
	assertRefused(0x63C1, card::zkaVerifyCsaPassword);
	assertRefused(0x63C0, card::zkaVerifyCsaPassword);
	pad("12345678");
	assertRefused(0x6983, card::zkaVerifyCsaPassword);
	card.zkaResetCSAPassword("12345678".getBytes(), card.zkaResetCSAInit());
	card.zkaVerifyCsaPassword();
    }
}
