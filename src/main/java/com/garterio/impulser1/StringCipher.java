/*
 * Encrypts and decrypts strings with AES in CBC mode, keyed by PBKDF2 over a password. The
 * constructor stores the password in a static field and derives a key from a fresh random salt.
 * decrypt() takes the salt and IV from the end of its input and derives its own key, so it needs a
 * StringCipher to have been constructed first to set the password.
 */
package com.garterio.impulser1;

import android.content.Context;
import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class StringCipher {

	private static byte[] salt = new byte[8];
	private static int iterations = 2000;
	private static byte[] iv;
	private static Cipher cipher;
	private static char[] password;
	private Context context;
	private SecretKey key;

	public StringCipher(Context context, char[] password) {
		try {
			this.context = context;
			StringCipher.password = password;
			// The salt array is static, so each new instance overwrites it for all instances.
			new SecureRandom().nextBytes(salt);
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			SecretKey tmp = factory.generateSecret(new PBEKeySpec(password, salt, iterations, 256));
			key = new SecretKeySpec(tmp.getEncoded(), "AES");
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			iv = cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Input layout: Base64 ciphertext, then 13 chars of Base64 salt, then 25 chars of Base64 IV.
	public String decrypt(String encstr) {
		// The lengths follow Base64 DEFAULT output, which ends in a newline: 8 salt bytes give 12
		// characters plus one, and 16 IV bytes give 24 plus one. Input shorter than 38 characters
		// throws here, outside the try.
		String ciphertext = encstr.substring(0, encstr.length() - 38);
		String saltText = encstr.substring(encstr.length() - 38, encstr.length() - 25);
		String ivText = encstr.substring(encstr.length() - 25);
		byte[] salt = Base64.decode(saltText, Base64.DEFAULT);
		byte[] iv = Base64.decode(ivText, Base64.DEFAULT);
		String result = null;

		// A wrong password or damaged data usually shows up as BadPaddingException, which leaves
		// the result null without any trace.
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			SecretKey tmp = factory.generateSecret(new PBEKeySpec(password, salt, iterations, 256));
			SecretKey key = new SecretKeySpec(tmp.getEncoded(), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] plaintext = cipher.doFinal(Base64.decode(ciphertext, Base64.DEFAULT));
			result = new String(plaintext, "UTF8");
		} catch (BadPaddingException ignore) {
		} catch (Exception ex) {
			ex.printStackTrace();
			result = null;
		}

		return result;
	}
}
