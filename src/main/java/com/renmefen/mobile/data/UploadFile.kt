package com.renmefen.mobile.data

data class UploadFile(val field: String, val name: String, val bytes: ByteArray, val mime: String)
