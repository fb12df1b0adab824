// Stand-in for XUpdate's UpdateFileProvider: its own FileProvider (authority <package>.updateFileProvider), so the
// downloaded apk reaches the installer without clashing with another FileProvider declaration.
package com.xuexiang.xupdate.utils;

import androidx.core.content.FileProvider;

public class UpdateFileProvider extends FileProvider {
}
