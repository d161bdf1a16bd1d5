/*
 * The two license kinds: trial and pro.
 */
package com.example.barcodescanner.license

enum class LicenseType { TRIAL, PRO }
