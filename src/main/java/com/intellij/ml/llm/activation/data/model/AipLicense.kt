package com.intellij.ml.llm.activation.data.model

/**
 * A licence fetched for the user.
 */
class AipLicense

/**
 * The licence agreement the user is asked to accept.
 */
data class AipLicenseAgreement(val documentUrl: String, val acceptableUsePolicyUrl: String)
