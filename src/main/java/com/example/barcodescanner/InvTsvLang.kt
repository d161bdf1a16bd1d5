/*
 * Defines exactly two enum constants, LT and EN, with no other members.
 */
package com.example.barcodescanner

enum class InvTsvLang { LT, EN }
