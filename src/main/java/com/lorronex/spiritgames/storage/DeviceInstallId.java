/*
 * Gives a random id that stays the same for this app install. The first call writes a random UUID
 * to the INSTALLATION file in the app's files directory, and later calls, in this process or a
 * later one, read it back. The value is cached in a static field after the first read.
 */
package com.lorronex.spiritgames.storage;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public final class DeviceInstallId {

    private static String installationId = null;

    /**
     * synchronized so that two threads can't both see a missing file and write different ids. Any
     * failure is rethrown as a RuntimeException.
     */
    public synchronized static String getInstallationId(Context context) {
        if (installationId == null) {
            File installationFile = new File(context.getFilesDir(), "INSTALLATION");
            try {
                if (!installationFile.exists())
                    writeInstallationFile(installationFile);
                RandomAccessFile file = new RandomAccessFile(installationFile, "r");
                byte[] bytes = new byte[(int) file.length()];
                file.readFully(bytes);
                file.close();
                installationId = new String(bytes);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return installationId;
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }

}
