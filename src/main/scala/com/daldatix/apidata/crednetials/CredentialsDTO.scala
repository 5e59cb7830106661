/*
 * Two immutable records for credentials: a full record with plain string fields, and an update
 * request whose fields are all optional.
 */
package com.daldatix.apidata.crednetials

/**
 * The field `type` is backquoted because type is a Scala keyword.
 */
case class CredentialsDTO(autoProtocol:String,description:String,displayName:String,password:String,privProtocol:String,protocol:String,`type`:String,username:String)

/**
 * Every field defaults to None, so a request can be built with only some fields set.
 */
case class UpdateCredentialsRequest(username: Option[String] = None, password: Option[String] = None, key: Option[String] = None, passphrase: Option[String] = None, description: Option[String] = None, privilegedPassword: Option[String] = None)
