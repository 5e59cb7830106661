/*
 * Wraps Apache Commons Codec digests and hex conversion, plus the JDK Base64 codecs, in stateless
 * functions. Base64 encoding always uses the URL-safe alphabet, decoding comes in URL-safe and
 * standard forms, and String variants convert through UTF-8.
 */
package com.daldatix.utils.common

import java.nio.charset.Charset
import java.util.Base64

import org.apache.commons.codec.binary.Hex
import org.apache.commons.codec.digest.DigestUtils

/**
 * Utility functions for hashing and encoding
 */
object Codecs {
  private val UTF8 = Charset.forName("UTF-8")

  /**
   * URL-safe alphabet uses '-' and '_' in place of '+' and '/', and pads with '='.
   */
  private lazy val encoder = Base64.getUrlEncoder
  private lazy val decoder = Base64.getUrlDecoder

  // Regular decoder, not URL safe
  private lazy val decoderNonSafe = Base64.getDecoder

  def sha1(bytes: Array[Byte]): String = DigestUtils.sha1Hex(bytes)

  def md5(bytes: Array[Byte]): String = DigestUtils.md5Hex(bytes)

  def md5(string: String): String = DigestUtils.md5Hex(string)

  def sha1(text: String): String = DigestUtils.sha1Hex(text)

  def toHex(array: Array[Byte]): Array[Char] = Hex.encodeHex(array)

  def toHexString(array: Array[Byte]): String = Hex.encodeHexString(array)

  /**
   * Commons Codec throws DecoderException on odd-length input or non-hex characters.
   */
  def hexStringToByte(hexString: String): Array[Byte] = Hex.decodeHex(hexString.toCharArray)

  def base64Encode(value: Array[Byte]): Array[Byte] = encoder.encode(value)

  /**
   * JDK decoders accept input without '=' padding, so unpadded output from base64EncodeString
   * decodes here.
   */
  def base64Decode(value: Array[Byte]): Array[Byte] = decoder.decode(value)

  def base64Decode(value: String): Array[Byte] = decoder.decode(value)

  def base64DecodeString(value: String): String = new String(base64Decode(value), UTF8)

  def base64DecodeNoSafe(value: String): Array[Byte] = decoderNonSafe.decode(value)

  /**
   * Padding is stripped, so two input bytes give three characters instead of four.
   */
  def base64EncodeString(value: Array[Byte]): String = encoder.encodeToString(value).replaceAll("=","")

  def base64EncodeString(value: String): String = base64EncodeString(value.getBytes(UTF8))

}
