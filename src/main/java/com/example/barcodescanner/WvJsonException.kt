/*
 * Exception subclass that carries only a message, passed straight to Exception.
 */
package com.example.barcodescanner

class WvJsonException(message: String) : Exception(message)
