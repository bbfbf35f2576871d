/*
 * Stand-in for the BlowfishJ library, which no registry serves. It holds only what the tag calls,
 * and hands the work to the JDK's own Blowfish cipher.
 */
package BlowfishJ;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BlowfishEasy
{
	private final SecretKeySpec key;

	/** The cipher key is the SHA-256 digest of the key string, so any string is a valid key. */
	public BlowfishEasy(String password)
	{
		try {
			key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)), "Blowfish");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Encrypts the UTF-8 bytes of text and returns them in Base64. */
	public String encryptString(String text)
	{
		try {
			Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
