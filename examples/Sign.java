/*
 * Opens the reader and its signature application, has the card hash the command-line words (or a
 * default text), signs that hash on the card with the signature PIN, and checks the signature with
 * the standard Java RSA verifier against the public key read from the card. Calls run in order:
 * open, init, hash and sign, then fini and close.
 */
import galsatra.JGalsaTra;
import galsatra.JGalsaTraException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Hashes a text on the card, signs the hash with the signature PIN typed on the reader's pad,
 * and checks the signature against the card's public key.
 */
public class Sign {

    private static final byte[] KEY_REF = {1};

    public static void main(String[] args) throws Exception
    {
	String text = args.length > 0 ? String.join(" ", args) : "Hello, card";
	try {
	    JGalsaTra card = new JGalsaTra("");
	    card.zkaOpen();
	    System.out.println("Reader:  " + card.getReaderName() + " (" + card.getVendorString() + ")");
	    System.out.println("Versions: API " + card.getApiVersion() + ", reader " + card.getReaderVersion());
	    card.zkaInitSignatureApplication();

	    // The algorithm name, the hex-converted byte string and the text all go to the card, which
	    // returns the digest it computed.
	    byte[] hash = card.zkaHash(KEY_REF, "SHA-256".getBytes(), JGalsaTra.hexString2ByteArray("608648016503040201"), text.getBytes());
	    byte[] signature = card.zkaDigitalSignature(KEY_REF, hash);

	    // NONEwithRSA does no hashing of its own, so the card's hash is fed in as the signed data.
	    Signature verifier = Signature.getInstance("NONEwithRSA");
	    verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(card.zkaReadPublicKey(1))));
	    verifier.update(hash);
	    System.out.println("Hash:      " + JGalsaTra.byteArray2HexString(hash));
	    System.out.println("Signature: " + JGalsaTra.byteArray2HexString(signature));
	    System.out.println("Verified:  " + verifier.verify(signature));
	    System.out.println("Key usage counter: " + card.zkaReadKeyUsageCounter(1));

	    card.zkaFiniSignatureApplication();
	    card.zkaClose();
	} catch (JGalsaTraException e) {
	    // A refusal from the card is printed and ends the program with exit status 1; other
	    // exceptions leave main.
	    System.out.println(e);
	    System.exit(1);
	}
    }
}
