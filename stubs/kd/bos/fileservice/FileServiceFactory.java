// Stand-in for the host platform: the file services, each a folder under "file.root" (host.properties).
package kd.bos.fileservice;

import java.io.File;

import kd.bos.context.HostSettings;

public class FileServiceFactory {

    private static File root() {
        return new File(HostSettings.get("file.root", new File(System.getProperty("java.io.tmpdir"), "er-files").getPath()));
    }

    public static FileService getAttachmentFileService() {
        return new FileService(new File(root(), "attachment"));
    }

    public static FileService getImageFileService() {
        return new FileService(new File(root(), "image"));
    }
}
