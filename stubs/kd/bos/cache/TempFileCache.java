// Stand-in for the host platform: temporary files, kept under "file.root"/temp, answered by an address on this machine.
package kd.bos.cache;

import java.io.File;
import java.io.InputStream;

import kd.bos.context.HostSettings;
import kd.bos.data.MemoryStore;
import kd.bos.fileservice.FileService;

public class TempFileCache {

    private final FileService files = new FileService(new File(HostSettings.get("file.root",
            new File(System.getProperty("java.io.tmpdir"), "er-files").getPath()), "temp"));

    private static String prefix() {
        return HostSettings.get("host.url", "http://localhost:8080/ierp/") + "tempfile/download.do?path=";
    }

    /** Keeps the content (the timeout is not enforced here); answers its full address. */
    public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
        String path = "/" + MemoryStore.newId() + "/" + name;
        files.upload(path, in);
        return prefix() + path;
    }

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        return saveAsFullUrl(name, in, timeoutSeconds);
    }

    public InputStream getInputStream(String url) {
        String path = url.startsWith(prefix()) ? url.substring(prefix().length()) : new kd.bos.fileservice.FileServiceExt().getRealPath(url);
        return files.getInputStream(path);
    }
}
