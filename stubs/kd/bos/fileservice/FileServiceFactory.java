// Stand-in for the host platform.
package kd.bos.fileservice;

public class FileServiceFactory {
}
