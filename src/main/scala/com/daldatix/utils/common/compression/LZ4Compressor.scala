package com.daldatix.utils.common.compression

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets

import net.jpountz.lz4.LZ4Factory

import scala.util.Try

/**
 * LZ4 compression of strings. The compressed form is the length of the UTF-8 bytes (4 bytes, big
 * endian) followed by the LZ4 block.
 */
class LZ4Compressor() {

  private val factory = LZ4Factory.fastestInstance()

  def compress(message: String): Try[Array[Byte]] = Try {
    val bytes = message.getBytes(StandardCharsets.UTF_8)
    val compressed = factory.fastCompressor().compress(bytes)
    ByteBuffer.allocate(LZ4Compressor.LengthSize + compressed.length)
      .putInt(bytes.length)
      .put(compressed)
      .array()
  }

  def decompress(compressed: Array[Byte]): Try[String] = Try {
    val length = ByteBuffer.wrap(compressed).getInt
    val bytes = factory.fastDecompressor().decompress(compressed, LZ4Compressor.LengthSize, length)
    new String(bytes, StandardCharsets.UTF_8)
  }
}

object LZ4Compressor {
  private val LengthSize = 4
}
