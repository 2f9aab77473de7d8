// Stand-in for the host platform: a file service keeping files under a folder of this machine ("file.root" in host.properties).
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileService {

    private final File root;

    public FileService(File root) {
        this.root = root;
    }

    private File file(String path) {
        String p = FileServiceExt.decode(path);
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return new File(root, p);
    }

    public InputStream getInputStream(String path) {
        try {
            return new FileInputStream(file(path));
        } catch (IOException e) {
            throw new IllegalStateException("no file " + path + " in the file service", e);
        }
    }

    /** Stores the content under the path; answers the path. */
    public String upload(String path, InputStream in) {
        File f = file(path);
        try {
            f.getParentFile().mkdirs();
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            in.close();
        } catch (IOException e) {
            throw new IllegalStateException("cannot store " + path, e);
        }
        return path;
    }

    public boolean exists(String path) {
        return file(path).exists();
    }

    public void delete(String path) {
        file(path).delete();
    }

    public FileServiceExt getFileServiceExt() {
        return new FileServiceExt();
    }
}
