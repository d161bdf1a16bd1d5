/*
 * Lists the four kinds a LicenseBadge can carry in its kind field.
 */
package com.example.barcodescanner

enum class LicenseBadgeKind { OK, WARN, EXPIRED, UNKNOWN }
