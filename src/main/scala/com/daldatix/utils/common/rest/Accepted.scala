package com.daldatix.utils.common.rest

/**
  * Returned when a request has been accepted and is now being processed, but the calling client hasn't got additional data to wait for.
  */
object Accepted extends ServiceResponse[Nothing] with NoValueResponse
