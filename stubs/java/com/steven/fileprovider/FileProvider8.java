// Stand-in for com.steven.fileprovider.FileProvider8 (the FileProvider8 helper library): hands
// on to androidx.core's FileProvider under the authority <package>.fileprovider that the
// manifest declares.
package com.steven.fileprovider;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class FileProvider8 {

    /**
     * Points the intent at a content uri for the file, with read (and, if writeAble, write)
     * permission granted to the receiver.
     */
    public static void setIntentDataAndType(Context context, Intent intent, String type, File file, boolean writeAble) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        intent.setDataAndType(uri, type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (writeAble) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }
}
