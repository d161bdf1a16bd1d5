package com.example.barcodescanner

/** Vietos būsena. */
enum class InvLocationState { NEPATIKRINTA, SKAICIUOJAMA, UZBAIGTA }
