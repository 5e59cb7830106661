package com.daldatix.server.credentials.dao

/**
 * Gives Java code, such as the database migrations, the credentials DAO.
 */
class CredentialsDaoFactory {
  def getSqlInstance: CredentialsDao = new SqlCredentialsDao()
}
