package com.example.barcodescanner

/** Фатальная ошибка хранилища. */
class InvStoreException(message: String) : IllegalStateException(message)
