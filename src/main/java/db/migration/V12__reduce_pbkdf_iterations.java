/*
 * Rewrites every stored secret in the credential and passwords tables, changing only the
 * AesEncryptionUtil settings and keeping the key string. Each table gets its own key string, used
 * by two utils: one with 65536 iterations and a 128 bit key length to decrypt, and one with
 * default settings to encrypt again. Credential rows hold JSON whose secret field depends on
 * credential_type. Password rows hold the ciphertext directly. Both tables are scanned with a
 * plain Statement, and each row is written back through its own UPDATE on the same connection.
 */
package db.migration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.daldatix.crypto.AesEncryptionUtil;

import db.DaldatixDbMigration;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.postgresql.util.PGobject;

import scalikejdbc.ActiveSession;

/*
Re-encrypts all encrypted info in the DB:
- decrypt with the same key using 65536 PBKDF iterations and a 128 bit key length
- re-encrypt with the default settings of AesEncryptionUtil
*/
public class V12__reduce_pbkdf_iterations extends DaldatixDbMigration {


	/**
	 * Shared by pgObjectToJson for parsing and by the credential update for serializing, so both
	 * use the same Jackson configuration.
	 */
	private ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Credentials are migrated before passwords. Only the JDBC connection is used, and the session
	 * is ignored. Any exception from either step ends the migration.
	 */
	@Override
	public void migrate(Connection connection, ActiveSession activeSession) throws Exception {
		migrateCredentials(connection);
		migrateSecureDB(connection);
	}

	/**
	 * Reads all credential rows, rewrites the one secret field that belongs to each known
	 * credential_type, and saves the JSON back as a json value.
	 */
	private void migrateCredentials(Connection connection)
			throws SQLException, IOException, NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException,
			BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException, InvalidKeySpecException {
		String newKey = "CREDENTIALS_KEY_PLACEHOLDER";
		// Both utils use the same key string and differ only in iteration count and key length.
		// Decrypting with the new util would use the wrong derived key.
		AesEncryptionUtil aesEncryptionUtilOld = new AesEncryptionUtil(newKey, 65536 , 128);
		AesEncryptionUtil aesEncryptionUtilNew = new AesEncryptionUtil(newKey);

		// The result set stays open while UPDATEs run on the same connection through separate
		// prepared statements.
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
				// The content column must come back as a PGobject. Any other type ends the whole
				// migration with a RuntimeException.
				JsonNode content = pgObjectToJson(resultSet.getObject(3));

				// Stays null for credential types not listed in the switch, so those rows are read
				// but never updated.
				ObjectNode updatedJsonContentNode = null;
				// The credential type picks the field name. For example, SshPublicKey rewrites
				// "passphrase", SimpleApiKey rewrites "key", and the password types rewrite
				// "password". Every other field in the JSON is left as it was.
				switch (credentialType) {
					case "SSHUserPassword":
					case "BasicAuthentication":
						// ObjectNode.put replaces the field in place and returns the same node, so
						// updatedJsonContentNode is the modified content object itself.
						updatedJsonContentNode = ((ObjectNode) content).put("password", fixEncryption(aesEncryptionUtilOld, aesEncryptionUtilNew, content.get("password").asText()));
						break;
					case "SshPublicKey":
						updatedJsonContentNode = ((ObjectNode) content).put("passphrase", fixEncryption(aesEncryptionUtilOld, aesEncryptionUtilNew, content.get("passphrase").asText()));
						break;
					case "SimpleApiKey":
						updatedJsonContentNode = ((ObjectNode) content).put("key", fixEncryption(aesEncryptionUtilOld, aesEncryptionUtilNew, content.get("key").asText()));
						break;
					case "PrivilegedPassword":
						updatedJsonContentNode = ((ObjectNode) content).put("password", fixEncryption(aesEncryptionUtilOld, aesEncryptionUtilNew, content.get("password").asText()));
						break;
				}

				if (updatedJsonContentNode != null) {
					System.out.println(updatedJsonContentNode);
					try (PreparedStatement updateStatement = connection.prepareStatement("UPDATE credential SET content = ? WHERE id = ?")) {
					PGobject newContent = new PGobject();
					// The json type makes the driver send the value as PostgreSQL json rather than
					// as text.
					newContent.setType("json");
					newContent.setValue(objectMapper.writeValueAsString(updatedJsonContentNode));
					updateStatement.setObject(1, newContent);
					updateStatement.setInt(2, credentialId);
					// The row count is only printed. A count of 0 does not stop the migration.
					int updatedCount = updateStatement.executeUpdate();
					System.out.println("Updated credential id " + credentialId + ". " + updatedCount);
					}
				}
			}
		}
	}

	/**
	 * Same decrypt-then-encrypt step as for credentials, but on a plain string column keyed by an
	 * id of any type, read with getObject and written back with setObject.
	 */
	private void migrateSecureDB(Connection connection)
			throws SQLException, IOException, NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException,
			BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException, InvalidKeySpecException {

		String newKey = "SECURE_DB_KEY_PLACEHOLDER";
		AesEncryptionUtil aesEncryptionUtilOld = new AesEncryptionUtil(newKey, 65536, 128);
		AesEncryptionUtil aesEncryptionUtilNew = new AesEncryptionUtil(newKey);

		try (Statement statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery("SELECT id, crypt FROM passwords")) {
			while (resultSet.next()) {
				Object passwordId = resultSet.getObject(1);
				System.out.println(passwordId);

				String content = resultSet.getString(2);
				// A new prepared statement is created and closed for each row.
				PreparedStatement updateStatement = connection.prepareStatement("UPDATE passwords SET crypt = ? WHERE id = ?");

				updateStatement.setString(1, fixEncryption(aesEncryptionUtilOld, aesEncryptionUtilNew, content));
				updateStatement.setObject(2, passwordId);

				int updatedCount = updateStatement.executeUpdate();
				System.out.println("Updated Password id " + passwordId  + ". " + updatedCount);
				updateStatement.close();
			}
		}
	}

	/**
	 * The input must be base64 ciphertext that the old settings can decrypt. Decryption runs first
	 * because encryptToBase64 needs the cleartext. The result is base64 made with the new
	 * settings.
	 */
	private String fixEncryption(AesEncryptionUtil aesEncryptionUtilOld, AesEncryptionUtil aesEncryptionUtilNew, String oldPassEncrypted)
			throws InvalidAlgorithmParameterException, NoSuchProviderException, NoSuchAlgorithmException, IllegalBlockSizeException,
			BadPaddingException, NoSuchPaddingException, InvalidKeyException, InvalidKeySpecException, UnsupportedEncodingException {

		String clearPass = aesEncryptionUtilOld.decryptBase64(oldPassEncrypted);
		return aesEncryptionUtilNew.encryptToBase64(clearPass);
	}

	/**
	 * Parses the PGobject's string value with the shared mapper. Values of any other type raise a
	 * RuntimeException naming their class.
	 */
	private JsonNode pgObjectToJson(Object object) throws IOException {
		// to convert the PGObject to JSON we need to create a JsonNode object and deserialize the object itself as a string
		if (object instanceof PGobject) {
			String jsonStr = ((PGobject) object).getValue();
			return objectMapper.readTree(jsonStr);
		} else {
			throw new RuntimeException("Can't do with object " + object.getClass());
		}
	}

}
