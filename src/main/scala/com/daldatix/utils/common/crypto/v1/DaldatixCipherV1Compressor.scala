/*
 * Gives the V1 cipher its own LZ4 compressor type, unchanged.
 */
package com.daldatix.utils.common.crypto.v1

import com.daldatix.utils.common.compression.LZ4Compressor

private[v1] class DaldatixCipherV1Compressor extends LZ4Compressor()
