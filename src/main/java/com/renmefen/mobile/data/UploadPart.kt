package com.renmefen.mobile.data

import java.io.File

data class UploadPart(val field: String, val name: String, val file: File, val mime: String)
