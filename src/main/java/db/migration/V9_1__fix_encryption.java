/*
 * Moves stored secrets from raw AES/CBC/PKCS5Padding, with a fixed key and IV built in code, to
 * AesEncryptionUtil with a key string. Credential JSON fields and the passwords.crypt column are
 * each decrypted from base64 with the Cipher, encrypted again with AesEncryptionUtil, and written
 * back as base64. Each table has its own IV and its own new key string. The chain is
 * fixEncryption, then encryptAgain, then decryptWithOldKeyIv, and only credential rows go through
 * the TextNode check in fixEncryption.
 */
package db.migration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.daldatix.crypto.AesEncryptionUtil;

import db.DaldatixDbMigration;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.postgresql.util.PGobject;

import scalikejdbc.ActiveSession;

/*
Re-encrypts all encrypted data in the DB: each value is decrypted with the old fixed key and IV
and then encrypted again with AesEncryptionUtil using the new key. Values are stored as base64.
 */
public class V9_1__fix_encryption extends DaldatixDbMigration {

	/**
	 * Used for both parsing the json column and serializing the updated node.
	 */
	private ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Cipher transformation used only for decrypting the old values. Encryption goes through
	 * AesEncryptionUtil.
	 */
	private static final String ALG = "AES/CBC/PKCS5Padding";

	@Override
	public void migrate(Connection connection, ActiveSession session) throws Exception {
		migrateCredentials(connection);
		migrateSecureDB(connection);
	}

	/**
	 * Only SSHUserPassword, BasicAuthentication and SshPublicKey rows are rewritten. Every other
	 * credential type is read and left unchanged.
	 */
	private void migrateCredentials(Connection connection)
			throws SQLException, IOException, NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException,
			BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException, InvalidKeySpecException {

		//First decrypt using the old fixed key and IV.
		//After that, encrypt again with the new key.
		byte[] key = new byte[16];
		// Both arrays are 16 bytes long: the key length gives AES-128, and CBC needs a 16-byte IV.
		// The passwords table uses a different IV.
		byte[] iv = new byte[]{71, 42, 112, 81, 52, -15, -61, 36, 106, 25, 50, 54, -43, -91, 36, -6};
		String newKey = "CREDENTIALS_KEY_PLACEHOLDER";

		// The key and IV specs are built once and reused for every row. decryptWithOldKeyIv
		// creates a fresh Cipher each time.
		SecretKey secretKey =  new SecretKeySpec(key, "AES");
		AlgorithmParameterSpec algParamSpec =  new IvParameterSpec(iv);

		try (Statement statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery("SELECT id, credential_type, content FROM credential")) {
		while (resultSet.next()) {
			System.out.print("Column id returned ");
			int credentialId = resultSet.getInt(1);
			System.out.println(credentialId);

			System.out.print("Column credential_type returned ");
			String credentialType = resultSet.getString(2);
			System.out.println(credentialType);

			System.out.print("Column content returned ");
			// Content that is not a PGobject ends the migration with a RuntimeException.
			JsonNode content = pgObjectToJson(resultSet.getObject(3));

			ObjectNode updatedJsonContentNode = null;
			switch (credentialType) {
				case "SSHUserPassword":
				case "BasicAuthentication":
					// content.get returns null when the field is missing. fixEncryption then fails
					// its TextNode check, so a row without the expected field stops the migration.
					updatedJsonContentNode = ((ObjectNode) content).put("password", fixEncryption(secretKey, algParamSpec, newKey, content.get("password")));
					break;
				case "SshPublicKey":
					updatedJsonContentNode = ((ObjectNode) content).put("passphrase", fixEncryption(secretKey, algParamSpec, newKey, content.get("passphrase")));
					break;
			}

			// Rows whose type is not listed in the switch keep a null node and skip the UPDATE.
			if (updatedJsonContentNode != null) {
				System.out.println(updatedJsonContentNode);
				try (PreparedStatement updateStatement = connection.prepareStatement("UPDATE credential SET content = ? WHERE id = ?")) {
				PGobject newContent = new PGobject();
				// Sent as PostgreSQL json so the column keeps its type.
				newContent.setType("json");
				newContent.setValue(objectMapper.writeValueAsString(updatedJsonContentNode));
				updateStatement.setObject(1, newContent);
				updateStatement.setInt(2, credentialId);
				int updatedCount = updateStatement.executeUpdate();
				System.out.println("Updated credential id " + credentialId + ". " + updatedCount);
				}
			}
		}
		}

	}

	/**
	 * The crypt column holds the base64 ciphertext directly, so encryptAgain is called without
	 * going through the JSON and TextNode path.
	 */
	private void migrateSecureDB(Connection connection) throws SQLException, IOException, NoSuchPaddingException, InvalidKeyException,
			NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException, InvalidKeySpecException  {

		byte[] key2 = new byte[16];
		byte[] iv2 = new byte[]{71, 42, 112, 81, 52, -16, -61, 20, 106, 25, 50, 38, -43, -92, 36, 106};
		String newKey = "SECURE_DB_KEY_PLACEHOLDER";

		SecretKey secretKey =  new SecretKeySpec(key2, "AES");
		AlgorithmParameterSpec algParamSpec =  new IvParameterSpec(iv2);

		try (Statement statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery("SELECT id, crypt FROM passwords")) {
		while (resultSet.next()) {
			Object passwordId = resultSet.getObject(1);
			System.out.println(passwordId);

			String content = resultSet.getString(2);
			try (PreparedStatement updateStatement = connection.prepareStatement("UPDATE passwords SET crypt = ? WHERE id = ?")) {

			// If decryption fails (bad padding or bad base64 length), the exception leaves the
			// loop and aborts the migration. Rows already updated stay updated only if the
			// enclosing transaction commits.
			updateStatement.setString(1, encryptAgain(secretKey, algParamSpec, newKey, content));
			updateStatement.setObject(2, passwordId);

			int updatedCount = updateStatement.executeUpdate();
			System.out.println("Updated Password id " + passwordId  + ". " + updatedCount);
			}
		}
		}

	}

	/**
	 * Accepts only a JSON string node. Numbers, objects, JSON null or a missing field (null) raise
	 * a RuntimeException that includes the node.
	 */
	private String fixEncryption(Key secretKey, AlgorithmParameterSpec algParamSpec, String newKey, JsonNode password)
			throws NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException,
			BadPaddingException, InvalidAlgorithmParameterException, UnsupportedEncodingException, NoSuchProviderException, InvalidKeySpecException {

		if (password instanceof TextNode) {
			String oldPassEncrypted = password.asText();
			return encryptAgain(secretKey, algParamSpec, newKey, oldPassEncrypted);
		} else {
			throw new RuntimeException("Can't fix encryption of field because it's not TextNode " + password);
		}
	}

	/**
	 * Builds a new AesEncryptionUtil from the key string on every call, so nothing is cached
	 * between rows.
	 */
	private String encryptAgain(Key secretKey, AlgorithmParameterSpec algParamSpec, String newKey, String oldPassEncrypted)
			throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException,
			BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException, InvalidKeySpecException, NoSuchProviderException {

		String oldPassDecrypted = decryptWithOldKeyIv(secretKey, algParamSpec, oldPassEncrypted);
		AesEncryptionUtil aes = new AesEncryptionUtil(newKey);
		return aes.encryptToBase64(oldPassDecrypted);
	}

	private JsonNode pgObjectToJson(Object object) throws IOException {
		// to convert the PGObject to JSON we need to create a JsonNode object and deserialize the object itself as a string
		if (object instanceof PGobject) {
			String jsonStr = ((PGobject) object).getValue();
			return objectMapper.readTree(jsonStr);
		} else {
			throw new RuntimeException("Can't do with object " + object.getClass());
		}
	}

	/**
	 * Decodes the base64 text, then decrypts it with CBC and PKCS5 padding. The cleartext bytes
	 * become a String using the platform default charset.
	 */
	private String decryptWithOldKeyIv(Key secretKey, AlgorithmParameterSpec algParamSpec, String base64Crypt)
			throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException,
			BadPaddingException, IllegalBlockSizeException {

		Cipher cipher = Cipher.getInstance(ALG);
		cipher.init(Cipher.DECRYPT_MODE, secretKey, algParamSpec);
		return new String(cipher.doFinal(Base64.decodeBase64(base64Crypt)));
	}
}
