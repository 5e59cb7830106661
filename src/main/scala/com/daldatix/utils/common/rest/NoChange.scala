package com.daldatix.utils.common.rest

/**
  * A special case of success - no change has been done, however, it is not an error.
  */
object NoChange extends ServiceResponse[Nothing] with NoValueResponse
