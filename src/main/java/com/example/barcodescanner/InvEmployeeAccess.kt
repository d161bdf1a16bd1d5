/*
 * Lists employee names, reports the current name and selects one by name; currentId returns null
 * unless overridden.
 */
package com.example.barcodescanner

interface InvEmployeeAccess {
    fun names(): List<String>
    fun currentName(): String?
    fun currentId(): String? = null
    fun select(name: String): String?
}
