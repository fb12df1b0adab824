/*
 * Holds the details of a remote file; every field may be null.
 */
package com.pelmenix.yqparking.data.bean

data class RemoteFileBean(val fileExtName: String?, val fileId: String?, val fileName: String?, val fileUrl: String?) {
}
