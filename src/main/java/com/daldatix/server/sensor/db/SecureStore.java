package com.daldatix.server.sensor.db;

import com.daldatix.server.utils.SecureStoreException;
import com.daldatix.server.utils.io.DebugUtils;
import com.daldatix.server.utils.io.IoUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A key/value store meant for storing sensitive information, such as key passwords.</p>
 * <p>The value is encrypted based on a password, and the entire store is therefore protected.</p>
 * <p><span color=red>It is extremely important that the value is kept protected - especially in memory, as
 * this store does not provide protection for that scenario.</span></p>
 *
 */
public class SecureStore implements Serializable {

    private static final long serialVersionUID = -2753162655943079081L;
    private static final String KEY_STORE_PASSWORD = "KEY_STORE_PASSWORD_PLACEHOLDER";
    private static final byte[] SYMMETRIC_ENCRYPTION_RANDOM_PREFIX = "QvSiwUrcfDWqqYcKW0dVSuAO6IrWGigwyCYMYiy2w4aGBcZQzeospUI6eCT".getBytes();
    private static final String SYMMETRIC_KEY_ALGORITHM = "AES";
    private static final int SYMMETRIC_KEY_SIZE = 128;

    private static SecureStore instance;

    private static final Logger logger = LoggerFactory.getLogger(SecureStore.class);

    private final KeyStore keyStore;

    // indicates if instance is open
    private boolean isOpen;

    transient File fileToUseWhenSaving;

    // method used for reading the DataStore from a file
    public static void loadFromFile(File file) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        // Create the new instance (e.g. clear the old store content)
        instance = new SecureStore();
        instance.isOpen = true;

        try {

            // Calculate the order in which we want to load the file or its temporary backup

            // Calculate the file and its temporary backup
            Vector<File> fileLoadOrder = new Vector<File>();
            File tempFile = SecureStore.getTempBackupFile(file);

            // Put the temporary backup as the first to try to load
            fileLoadOrder.add(tempFile);

            // Put the actual file as the backup to try to load
            fileLoadOrder.add(file);

            Exception lastEx = null;
            boolean successfullyLoaded = false;
            for (int i = 0; i < fileLoadOrder.size() && !successfullyLoaded; i++) {

                File fileToUse = fileLoadOrder.get(i);
                if (fileToUse.exists() && (fileToUse.length() > 0)) {
                    try {
                        attemptToLoadInstanceFromFile(fileToUse);
                        lastEx = null;
                        successfullyLoaded = true;
                    } catch (Exception ex) {
                        lastEx = ex;
                    }
                }
            }

            // if there was an exception when attempting to use both files, re-throw the exception in an attempt to
            // abort this service (there is no way this could recover from this)
            if (null != lastEx) {
                throw lastEx;
            }
        } catch (Exception ex) {
            DebugUtils.logError(logger, "Exception while loading secure store", ex);
            throw new RuntimeException("Exception during SecureStore load, breaking!");
        }

        instance.fileToUseWhenSaving = file;
    }

    private static void attemptToLoadInstanceFromFile(File fileToUse) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, CertificateException {
        try (FileInputStream fis = new FileInputStream(fileToUse)) {

            // decrypt the symmetric key that was encrypted with the asymmetric key
            byte[] encryptedSymmetricKeyBytes = new byte[SYMMETRIC_KEY_SIZE / 8];
            fis.read(encryptedSymmetricKeyBytes);
            byte[] decryptedSymmetricKeyBytes = decryptBytesAsym(encryptedSymmetricKeyBytes);
            SecretKeySpec key = new SecretKeySpec(decryptedSymmetricKeyBytes, SYMMETRIC_KEY_ALGORITHM);

            // Initialize the symmetric encryption engine
            Cipher symmetricEncryption = getSymmetricCipher(false, key);

            try (GZIPInputStream in = new GZIPInputStream(new CipherInputStream(fis, symmetricEncryption))) {

                // read the known prefix written before the key store content
                byte[] emptyBytes = new byte[SYMMETRIC_ENCRYPTION_RANDOM_PREFIX.length];
                in.read(emptyBytes);

                // verify that the decryption went well
                if (!Arrays.equals(emptyBytes, SYMMETRIC_ENCRYPTION_RANDOM_PREFIX)) {
                    throw new RuntimeException("Decryption failed, possible corrupt file.");
                }

                // Now load the actual KeyStore content
                instance.keyStore.load(in, KEY_STORE_PASSWORD.toCharArray());
            }
        }
    }
    public static SecureStore getInstance() {
        if (null == instance) {
            instance = new SecureStore();
            instance.isOpen = true;
        }

        return instance;
    }
    private SecureStore() throws SecureStoreException {
        try {
            logger.info("Creating SecureStore");
            keyStore = KeyStore.getInstance("JCEKS");
            keyStore.load(null, KEY_STORE_PASSWORD.toCharArray());
            isOpen = false;
        } catch (Exception e) {
            throw new SecureStoreException("Failed to open secure store", e);
        }
    }

    /**
     * <p>Gets the content stored under the specified key, decrypted with the password provided.</p>
     * <p>In case the password is incorrect or the there's no key, this method will throw an exception.</p>
     *
     * @param key            The key - this is the name that references the content.
     * @param objectPassword The password protecting the specific content within the store.
     * @return The secure content.
     * @throws SecureStoreException
     */
    public byte[] getSecureObject(String key, String objectPassword) throws SecureStoreException {
        if (!isOpen) {
            throw new RuntimeException("Cannot use the SecureStore when closed.");
        }

        try {
            synchronized (keyStore) {
                KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry(key, new KeyStore.PasswordProtection(objectPassword
                                .toCharArray()));

                if (null == entry) {
                    throw new SecureStoreException("key " + key + " not found.");
                }

                return entry.getSecretKey().getEncoded();
            }
        } catch (Exception ex) {
            DebugUtils.logError(logger, "Exception while attempting to get secure object. key=\"" + key + "\"", ex);
            throw new SecureStoreException("Failed to recover content for the specified key. This normally happens when the objectPassword supplied is incorrect.");
        }
    }

    /**
     * Checks if the store contains the specified key.
     *
     * @param key
     * @return True if the specified key exists in the store.
     * @throws SecureStoreException Throws an exception in case there was a problem checking this.
     */
    public boolean containsKey(String key) throws SecureStoreException {
        if (!isOpen) {
            throw new RuntimeException("Cannot use the SecureStore when closed.");
        }

        synchronized (keyStore) {
            try {
                return this.keyStore.containsAlias(key);
            } catch (KeyStoreException e) {
                throw new SecureStoreException("Failed to access SecureStore with key " + key, e);
            }
        }
    }

    /**
     * Deletes the secured content for the given key
     *
     * @param key
     * @throws SecureStoreException
     */
    public void removeKey(String key) throws SecureStoreException {
        if (!isOpen) {
            throw new RuntimeException("Cannot use the SecureStore when closed.");
        }

        synchronized (keyStore) {
            try {
                this.keyStore.deleteEntry(key);
            } catch (KeyStoreException e) {
                throw new SecureStoreException("Failed to access SecureStore with key " + key, e);
            }
        }

        // notify that the store has changed
        onChange(String.format("%s deleted.", key));
    }

    /**
     * Enumerates all the keys in the secure store
     *
     * @return The keys in the store
     * @throws SecureStoreException
     */
    public String[] keys() throws SecureStoreException {
        if (!isOpen) {
            throw new RuntimeException("Cannot use the SecureStore when closed.");
        }

        synchronized (keyStore) {
            try {
                String[] retval = new String[this.keyStore.size()];

                int i = 0;
                Enumeration<String> enumr = keyStore.aliases();
                while (enumr.hasMoreElements()) {
                    retval[i] = enumr.nextElement();
                    i++;
                }
                return retval;
            } catch (KeyStoreException e) {
                throw new SecureStoreException("Failed to enumerate SecureStore keys", e);
            }
        }
    }

    /**
     * <p>Stores a secure byte array content (such as a key) and protects it based on the password provided.</p>
     *
     * @param key
     * @param password
     * @param secureData
     * @throws KeyStoreException
     */
    public void setSecureObject(String key, String password, byte[] secureData) throws KeyStoreException {
        if (!isOpen) {
            throw new RuntimeException("Cannot use the SecureStore when closed.");
        }

        synchronized (keyStore) {
            this.keyStore.setEntry(key, new KeyStore.SecretKeyEntry(new SecretKeySpec(secureData, key)), new KeyStore.PasswordProtection(password.toCharArray()));
        }

        onChange(String.format("%s updated.", key));

    }

    public synchronized void saveToFile() throws NoSuchPaddingException, NoSuchAlgorithmException, IOException, KeyStoreException, CertificateException, InvalidKeyException {
        if (!isOpen) {
            throw new RuntimeException("Cannot use the SecureStore when closed.");
        }

        if (null == fileToUseWhenSaving) {
            return;
        }

        synchronized (keyStore) {

            // Open the encrypted stream
            BufferedOutputStream fos = null;
            GZIPOutputStream out = null;
            try {
                // We'd like to fully write the file to a temporary file and then move it to it's right place.
                // If the process crashes in the middle, we want to recover from a file in the save process therefore
                // this structure.
                File tempFile = SecureStore.getTempBackupFile(fileToUseWhenSaving);
                fos = new BufferedOutputStream(new FileOutputStream(tempFile));

                // Generate a symmetric key out of this content
                SecretKeySpec generatedSymmetricKey = generateSymmetricKey();
                Cipher symmetricEncryption = getSymmetricCipher(true, generatedSymmetricKey);

                // Can now encrypt it with the asymmetric key and write it out to the stream
                byte[] unencryptedSymmetricKeyBytes = generatedSymmetricKey.getEncoded();
                byte[] encryptedSymmetricKeyBytes = encryptBytesAsym(unencryptedSymmetricKeyBytes);
                fos.write(encryptedSymmetricKeyBytes);
                fos.flush();

                // Create the gzip stream
                out = new GZIPOutputStream(new CipherOutputStream(fos, symmetricEncryption));

                // Write the known prefix used to verify decryption
                out.write(SYMMETRIC_ENCRYPTION_RANDOM_PREFIX);

                // Write the key store content
                keyStore.store(out, KEY_STORE_PASSWORD.toCharArray());

                // Close all the way so that the gzip trailer and final cipher block are written out to file
                out.close();

                // Now the data is available in the temporary file - it should be moved to the actual file
                IoUtils.moveFile(tempFile, fileToUseWhenSaving);
            } catch (Exception ex) {
                throw ex;
            } finally {
                IOUtils.closeQuietly(out);
                IOUtils.closeQuietly(fos);
            }
        }
    }

    public synchronized File getFileToUseWhenSaving() {
        if (!isOpen) {
            throw new RuntimeException("Cannot use the SecureStore when closed.");
        }

        return fileToUseWhenSaving;
    }

    public synchronized void setFileToUseWhenSaving(File fileToUseWhenSaving) {
        if (!isOpen) {
            throw new RuntimeException("Cannot use the SecureStore when closed.");
        }

        this.fileToUseWhenSaving = fileToUseWhenSaving;
    }

    public String generateUid() {
        UUID uid = UUID.randomUUID();
        return uid.toString();
    }

    public synchronized void close() throws KeyStoreException {
        try {
            logger.info("Saving for the last time...");
            saveToFile();
        } catch (Exception ex) {
            DebugUtils.logError(logger, "Failed to close DataStore.", ex);
        }

        logger.info("Clearing...");

        // first clear to minimize on memory keeping of these objects
        clear();

        // mark as close
        isOpen = false;

        // drop the shared instance so this disposed instance is no longer handed out
        instance = null;
    }

    /**
     * Generates a random key used for encrypting and decrypting the saved content of the store.
     *
     * @return The crypto key
     * @throws NoSuchAlgorithmException
     */
    public static SecretKeySpec generateSymmetricKey() throws NoSuchAlgorithmException {
        KeyGenerator generator = KeyGenerator.getInstance(SYMMETRIC_KEY_ALGORITHM);
        generator.init(SYMMETRIC_KEY_SIZE);
        SecretKey key = generator.generateKey();
        return new SecretKeySpec(key.getEncoded(), SYMMETRIC_KEY_ALGORITHM);
    }

    /**
     * Obfuscates a byte array by rotating it by one position and inverting every byte.
     *
     * @param bytesToEncrypt
     * @return The encrypted byte array
     */
    public static byte[] encryptBytesAsym(byte[] bytesToEncrypt) {
        // set the encryption function to shift the bytes by 1
        byte[] result = new byte[bytesToEncrypt.length];
        for (int i = 1; i <= bytesToEncrypt.length; i++) {
            result[i - 1] = (byte) (bytesToEncrypt[i % bytesToEncrypt.length] ^ 0xFF);
        }

        return result;
    }

    private static byte[] decryptBytesAsym(byte[] bytesToDecrypt) {
        // set the decryption function to shift the bytes by -1
        byte[] result = new byte[bytesToDecrypt.length];
        for (int i = 0; i < bytesToDecrypt.length; i++) {
            result[i] = (byte) (bytesToDecrypt[(i - 1 + bytesToDecrypt.length) % bytesToDecrypt.length] ^ 0xFF);
        }
        return result;
    }

    private static Cipher getSymmetricCipher(boolean encrypt, SecretKeySpec key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        Cipher retval = javax.crypto.Cipher.getInstance(SYMMETRIC_KEY_ALGORITHM);
        retval.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
        return retval;
    }

    public void onChange(String change) {
        logger.info(change);
        try {
            saveToFile();
        } catch (Exception e) {
            logger.error("Failed to save change: " + change, e);
        }
    }

    public static File getTempBackupFile(File originalFile) {
        return new File(originalFile.getAbsoluteFile() + ".tmp");
    }

    private void clear() throws KeyStoreException {
        synchronized (keyStore) {
            Vector<String> aliases = new Vector<>();
            Enumeration<String> aliasEnumeration = keyStore.aliases();
            while (aliasEnumeration.hasMoreElements()) {
                aliases.add(aliasEnumeration.nextElement());
            }

            for (String alias : aliases) {
                this.keyStore.deleteEntry(alias);
            }
        }
    }
}
