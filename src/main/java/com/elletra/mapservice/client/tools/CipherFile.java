package com.elletra.mapservice.client.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads and writes the data files, encrypted with the data passphrase (epass)
 * when the encrypted_data preference is on. An encrypted file starts with MAGIC,
 * then the salt and the iv, then the AES text; any other file is read as it is.
 */
public class CipherFile
{
	/**
	 * File layout: 12-byte MAGIC, 16-byte salt, 16-byte IV, then ciphertext, giving a 44-byte
	 * header. Changing any of these sizes makes existing files read as plain text or fail to
	 * decrypt.
	 */
	private static final byte[] MAGIC = "ELLETRA-AES1".getBytes(StandardCharsets.US_ASCII);
	private static final int SALT = 16;
	private static final int IV = 16;

	private static Cipher cipher(int mode, String password, byte[] salt, byte[] iv)
			throws GeneralSecurityException {
		SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		// PBKDF2 with 65536 rounds gives a 128-bit AES key. Reading a file back needs the same
		// password, salt and counts, so these values cannot change without losing old files.
		byte[] key = f.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 65536, 128)).getEncoded();
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return c;
	}

	/**
	 * Opens the file for writing: through the cipher when encrypt is asked and
	 * the encrypted_data preference is on; password null is the data passphrase.
	 */
	public static OutputStream createCipherOutputFile(String file, String password, boolean encrypt)
			throws IOException {
		return open(file, password, encrypt && TxnProps.getEncrypt());
	}

	private static OutputStream open(String file, String password, boolean encrypt) throws IOException {
		OutputStream out = new FileOutputStream(file);
		if (!encrypt)
			return out;
		try {
			byte[] salt = new byte[SALT];
			byte[] iv = new byte[IV];
			SecureRandom random = new SecureRandom();
			// A fresh salt and IV are used for every write, so equal data never gives equal files.
			random.nextBytes(salt);
			random.nextBytes(iv);
			out.write(MAGIC);
			out.write(salt);
			out.write(iv);
			return new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE,
					password != null ? password : getEpass(false), salt, iv));
		} catch (GeneralSecurityException e) {
			out.close();
			throw new IOException("cannot encrypt " + file, e);
		}
	}

	public static void writeEncryptedFile(String file, String data) throws ClientException {
		write(file, data, null, TxnProps.getEncrypt());
	}

	/**
	 * Writes data encrypted with password; remember false keeps no file.
	 */
	public static void writeEncryptedFile(String file, String data, String password, boolean remember)
			throws ClientException {
		// With remember false, any existing file is deleted and data is not written.
		if (!remember) {
			new File(file).delete();
			return;
		}
		write(file, data, password, true);
	}

	private static void write(String file, String data, String password, boolean encrypt)
			throws ClientException {
		try (OutputStream out = open(file, password, encrypt)) {
			// Closing the CipherOutputStream in try-with-resources writes the final padded block.
			// Without the close, the tail of the data is lost.
			out.write(data.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new ClientException("could not write " + file, e);
		}
	}

	/**
	 * Reads a file written by writeEncryptedFile; password null is the data passphrase.
	 * A file that is not encrypted is returned unchanged.
	 */
	public static String readEncryptedFile(String file, String password) throws ClientException {
		try {
			byte[] bytes = Files.readAllBytes(new File(file).toPath());
			// Files under 44 bytes or without MAGIC are returned as plain UTF-8, so files written
			// with encryption off still read.
			if (bytes.length < MAGIC.length + SALT + IV
					|| !Arrays.equals(Arrays.copyOf(bytes, MAGIC.length), MAGIC))
				return new String(bytes, StandardCharsets.UTF_8);
			int at = MAGIC.length;
			byte[] salt = Arrays.copyOfRange(bytes, at, at + SALT);
			byte[] iv = Arrays.copyOfRange(bytes, at + SALT, at + SALT + IV);
			Cipher c = cipher(Cipher.DECRYPT_MODE, password != null ? password : getEpass(false), salt, iv);
			return new String(c.doFinal(bytes, at + SALT + IV, bytes.length - at - SALT - IV),
					StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new ClientException("could not read " + file, e);
		} catch (GeneralSecurityException e) {
			// A wrong password usually shows up as BadPaddingException, which is caught here.
			throw new ClientException("could not decrypt " + file + ", wrong password", e);
		}
	}

	public static String getEpass(boolean reread) {
		return TxnProps.getEpass(reread);
	}

	/**
	 * A one-way hash of s, as hex.
	 */
	public static String hashit(String s) {
		try {
			// The result is 64 lowercase hex characters.
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
					.digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
