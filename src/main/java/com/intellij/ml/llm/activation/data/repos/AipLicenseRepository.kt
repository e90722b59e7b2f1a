package com.intellij.ml.llm.activation.data.repos

const val MANAGE_ACCOUNT_URL_PROPERTY = "aia.manageAccountUrl"

class AipLicenseRepository private constructor() {
  /**
   * The account site where the user manages licences and agreements: the system property
   * [MANAGE_ACCOUNT_URL_PROPERTY], else the public site.
   */
  suspend fun getManageAccountUrl(): String =
    System.getProperty(MANAGE_ACCOUNT_URL_PROPERTY, "https://account.jetbrains.com")

  companion object {
    private val instance = AipLicenseRepository()

    fun instance(): AipLicenseRepository = instance
  }
}
