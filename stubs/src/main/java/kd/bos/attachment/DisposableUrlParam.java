// Stand-in for the platform's parameters of a one-time download address.
package kd.bos.attachment;

public class DisposableUrlParam {
    private String entityNum;
    private String path;
    private String permItem;
    private Long pkId;

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPermItem(String permItem) {
        this.permItem = permItem;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }
}
