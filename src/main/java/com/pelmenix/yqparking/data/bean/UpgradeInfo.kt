/*
 * Holds the details of an upgrade package, such as version, download link, MD5 and SHA-1 values
 * and length; only insideNumber is non-null.
 */
package com.pelmenix.yqparking.data.bean

data class UpgradeInfo(val versionNumber: String?, val insideNumber: Int, val versionDescribe: String?, val downloadLink: String?, val fileName: String?,  val packageMd5: String?, val packageSha1: String?, val commitTime: String?, val commitStatus: Int?, val updatedForm: Int?, val fileLength: Long?
) {
}
