/*
 * Declares DaldatixService, a trait with no members.
 */
package com.daldatix.utils.common

trait DaldatixService {

}
