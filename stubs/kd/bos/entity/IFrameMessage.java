// Stand-in for the host platform: a message posted to the page inside an iframe control (type, url, content).
package kd.bos.entity;

public class IFrameMessage {

    private final String type;
    private final String url;
    private final Object content;

    public IFrameMessage(String type, String url, Object content) {
        this.type = type;
        this.url = url;
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public Object getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "IFrameMessage[" + type + " " + url + " " + content + "]";
    }
}
