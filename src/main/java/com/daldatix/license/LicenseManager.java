package com.daldatix.license;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;

/**
 * Signs licenses with the private key and verifies them with the public key. Both keys are RSA
 * keys in DER form: the public key as X.509, the private key as PKCS#8. A missing key is null:
 * without a public key no license verifies, without a private key none can be made.
 *
 * A license file holds the length of the license's serialized properties, the properties, and
 * their signature.
 */
public class LicenseManager {
	private static final String KEY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
	private static final String CHALLENGE_CIPHER = "RSA/ECB/PKCS1Padding";

	private final PublicKey publicKey;
	private final PrivateKey privateKey;

	/**
	 * @param publicKeyFile path of the public key, or null
	 * @param privateKeyFile path of the private key, or null
	 */
	public LicenseManager(String publicKeyFile, String privateKeyFile) throws GeneralSecurityException, IOException {
		this(publicKeyFile == null ? null : Files.readAllBytes(Paths.get(publicKeyFile)),
				privateKeyFile == null ? null : Files.readAllBytes(Paths.get(privateKeyFile)));
	}

	/**
	 * The streams are read to their end and closed.
	 *
	 * @param publicKey the public key, or null
	 * @param privateKey the private key, or null
	 */
	public LicenseManager(InputStream publicKey, InputStream privateKey) throws GeneralSecurityException, IOException {
		this(readAndClose(publicKey), readAndClose(privateKey));
	}

	private LicenseManager(byte[] publicKey, byte[] privateKey) throws GeneralSecurityException {
		KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
		this.publicKey = publicKey == null ? null : keyFactory.generatePublic(new X509EncodedKeySpec(publicKey));
		this.privateKey = privateKey == null ? null : keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKey));
	}

	private static byte[] readAndClose(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		try (InputStream stream = in) {
			return stream.readAllBytes();
		}
	}

	/**
	 * @param customerUid the uid of this installation
	 * @return the uid encrypted with the public key, in Base64; without a public key the uid itself,
	 *         which the license generator takes as it is
	 */
	public String encryptChallengeCode(String customerUid) throws GeneralSecurityException {
		if (publicKey == null) {
			return customerUid;
		}
		Cipher cipher = Cipher.getInstance(CHALLENGE_CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		return Base64.getEncoder().encodeToString(cipher.doFinal(customerUid.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * @param challengeCode the customer uid encrypted with the public key, in Base64
	 * @return the customer uid
	 */
	public String decryptChallengeCode(String challengeCode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(CHALLENGE_CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		return new String(cipher.doFinal(Base64.getDecoder().decode(challengeCode.trim())), StandardCharsets.UTF_8);
	}

	/**
	 * Signs the license with the private key and writes it to the file, replacing what it held.
	 */
	public void generateLicenseToFile(License license, File file) throws GeneralSecurityException, IOException {
		byte[] data = license.serialize();
		Signature signer = Signature.getInstance(SIGNATURE_ALGORITHM);
		signer.initSign(privateKey);
		signer.update(data);
		byte[] signature = signer.sign();

		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.writeInt(data.length);
			out.write(data);
			out.write(signature);
		}
	}

	/**
	 * Reads a license that generateLicenseToFile wrote.
	 *
	 * @throws LicenseException when the file is not a license signed with the private key that
	 *                          matches this public key, or there is no public key
	 */
	public License readLicenseFromFile(File file) throws IOException, LicenseException {
		if (publicKey == null) {
			throw new LicenseException("No public key to verify the license with");
		}
		byte[] content = Files.readAllBytes(file.toPath());
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(content))) {
			int length = in.readInt();
			if (length < 0 || length > in.available()) {
				throw new LicenseException("Not a license file: " + file);
			}
			byte[] data = new byte[length];
			in.readFully(data);
			byte[] signature = new byte[in.available()];
			in.readFully(signature);

			Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
			verifier.initVerify(publicKey);
			verifier.update(data);
			if (!verifier.verify(signature)) {
				throw new LicenseException("The license's signature is not valid");
			}

			Properties properties = Utils.deserialize(data);
			License license = new License();
			for (String key : properties.stringPropertyNames()) {
				license.setProperty(key, properties.getProperty(key));
			}
			return license;
		} catch (IOException | GeneralSecurityException e) {
			throw new LicenseException("Not a valid license file: " + file, e);
		}
	}
}
