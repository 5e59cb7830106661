/*
 * Encrypts and decrypts UTF-8 text with AES in CBC mode, under a key derived from a password by
 * PBKDF2 with HMAC-SHA256. Each encrypt call draws a fresh 32-byte salt and derives a key from it.
 * It lets the cipher pick a random IV and returns one array laid out as IV, then salt, then
 * ciphertext. Decrypt splits that layout apart and derives the same key again from the stored
 * salt. The Base64 methods only wrap these byte-level calls. Iteration count and key length are
 * not written into the output, so the decrypting instance must be built with the same values as
 * the encrypting one.
 */
package com.daldatix.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

public class AesEncryptionUtil implements SymmetricEncryption {

   private static final String ALG = "AES/CBC/PKCS5Padding";
   private static final int DEFAULT_ITERATION_COUNT = 1000;
   /**
    * Given in bits and passed to PBEKeySpec, so the default yields a 16-byte AES-128 key.
    */
   private static final int DEFAULT_KEY_LENGTH = 128;

   /**
    * Password text rather than key bytes; every call turns it into a real key by pairing it with a
    * salt.
    */
   private final String key;
   private final int iterations;
   private final int keyLength;

   /**
    * Creates an AES cipher instance based on the provided password.
    * This constructor will use the default iteration count and key length
    * Default iteration count = 1000
    * Default key length=128
    *
    * @param key - user encryption key
    */
   public AesEncryptionUtil(String key) {
      this.key = key;
      this.iterations = DEFAULT_ITERATION_COUNT;
      this.keyLength = DEFAULT_KEY_LENGTH;
   }

   public AesEncryptionUtil(String key, int iterations, int keyLength) {
      this.key = key;
      this.iterations = iterations;
      this.keyLength = keyLength;
   }

   @Override
   public byte[] encrypt(String data) throws IllegalStateException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
      // A new salt per call means encrypting the same text twice gives different output.
      byte[] saltBytes = generateSalt();

      SecretKeySpec mSecretKeySpec = generateSecretKey(saltBytes, key);

      Cipher mCipher = Cipher.getInstance(ALG);
      // No IV is passed, so the provider generates a random 16-byte one. It must be read back and
      // stored with the output, or the data cannot be decrypted.
      mCipher.init(Cipher.ENCRYPT_MODE, mSecretKeySpec);
      byte[] ivBytes = mCipher.getIV();
      // encrypt plain text to (cipher text) byte[]
      byte[] encryptedTextBytes = mCipher.doFinal(StringUtils.getBytesUtf8(data));
      // combine iv+ salt + encrypted text
      return combineByteArrays(ivBytes, saltBytes, encryptedTextBytes);

   }

   @Override
   public String encryptToBase64(String data) throws IllegalStateException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
      // Example: "hello" is 5 UTF-8 bytes, which padding fills out to one 16-byte block. The
      // combined array is then 16 + 32 + 16 = 64 bytes, and its Base64 string is 88 characters.
      return Base64.encodeBase64String(encrypt(data));
   }

   /**
    * Input shorter than 48 bytes makes Arrays.copyOfRange throw a runtime exception before any key
    * is derived. A wrong password or damaged bytes typically surface as BadPaddingException from
    * doFinal.
    */
   @Override
   public byte[] decrypt(byte[] encryptedCombinedBytes) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException {
      // copy iv
      byte[] ivbytes = Arrays.copyOfRange(encryptedCombinedBytes, 0, 16);
      // copy salt then length is 48-16 = 32
      byte[] saltBytes = Arrays.copyOfRange(encryptedCombinedBytes, 16, 48);
      // copy the rest of the bytes to get the encrypted text
      byte[] encryptedTextBytes = Arrays.copyOfRange(encryptedCombinedBytes, 48, encryptedCombinedBytes.length);
      // The offsets above mirror encrypt's layout: a 16-byte CBC IV for AES and the 32-byte salt
      // from generateSalt. Changing either size breaks decrypting data written with the other
      // size.
      SecretKeySpec mSecretKeySpec = generateSecretKey(saltBytes, key);
      Cipher mCipher = Cipher.getInstance(ALG);
      mCipher.init(Cipher.DECRYPT_MODE, mSecretKeySpec, new IvParameterSpec(ivbytes));
      // decrypt cipher text to plain text
      return mCipher.doFinal(encryptedTextBytes);
   }

   @Override
   public String decryptBase64(String data) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException {
      // Assumes the decrypted bytes are UTF-8, matching what encrypt fed to the cipher.
      return StringUtils.newStringUtf8(decrypt(Base64.decodeBase64(data)));
   }

   /**
    * @param saltBytes - random salt byte array
    * @param key       - encryption string key
    * @return AES secret key spec
    * @throws NoSuchAlgorithmException
    * @throws InvalidKeySpecException
    */
   private SecretKeySpec generateSecretKey(byte[] saltBytes, String key) throws NoSuchAlgorithmException, InvalidKeySpecException {
      // The same password, salt, iterations and length always yield the same key, which is what
      // lets decrypt recover the key from the stored salt. Each extra iteration adds work to every
      // encrypt and decrypt call.
      KeySpec mKeySpec = new PBEKeySpec(key.toCharArray(), saltBytes, iterations, keyLength);
      SecretKeyFactory mSecretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
      SecretKey mSecretKey = mSecretKeyFactory.generateSecret(mKeySpec);
      // The derived bytes are rewrapped under the name "AES" so the cipher receives a key labeled
      // for that algorithm.
      return new SecretKeySpec(mSecretKey.getEncoded(), "AES");
   }

   private byte[] generateSalt() {
      SecureRandom random = new SecureRandom();
      byte[] saltBytes = new byte[32];
      random.nextBytes(saltBytes);
      return saltBytes;
   }


   // join array
   private byte[] combineByteArrays(byte[]... byteArrays) {
      // Works in two passes: first it sums the lengths to size the result exactly, then it copies
      // each array at a running offset. The argument order is therefore the byte order in the
      // output.
      int combinedArraySize = 0;
      byte[] combined;
      for (byte[] array : byteArrays) {
         combinedArraySize = combinedArraySize + array.length;
      }
      combined = new byte[combinedArraySize];
      int index = 0;
      for (byte[] array : byteArrays) {
         System.arraycopy(array, 0, combined, index, array.length);
         index += array.length;
      }
      return combined;
   }

}
