package com.daldatix.apidata.json

/**
 * Formats of the instrumentation endpoint's response.
 */
trait HttpInstrumentationJsonProtocol extends JsonProtocol
