/*
 * Holds one parser setting, maxRemainingTextSizeForErrorMsg, which defaults to 50 when omitted.
 */
package com.daldatix.server.rules.library

case class ConditionParserConfig(maxRemainingTextSizeForErrorMsg: Int = 50)
