/*
 * Declares encryption of a String to bytes or to a Base64 String, and decryption of bytes or a
 * Base64 String; every operation may throw GeneralSecurityException.
 */
package com.daldatix.crypto;

import java.security.GeneralSecurityException;

/**
 * Encrypts and decrypts with one secret key.
 */
public interface SymmetricEncryption {

   byte[] encrypt(String data) throws GeneralSecurityException;

   String encryptToBase64(String data) throws GeneralSecurityException;

   byte[] decrypt(byte[] data) throws GeneralSecurityException;

   String decryptBase64(String data) throws GeneralSecurityException;
}
