// Stand-in for the host platform.
package kd.bos.url;

public class UrlService {
}
