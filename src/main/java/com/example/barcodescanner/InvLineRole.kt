/*
 * Names the two roles a line can take: group or duplicate.
 */
package com.example.barcodescanner

enum class InvLineRole { GROUP, DUPLICATE }
