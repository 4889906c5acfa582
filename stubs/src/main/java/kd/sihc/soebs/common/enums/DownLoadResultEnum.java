// Stand-in for the other module's Word generation result codes.
package kd.sihc.soebs.common.enums;

public enum DownLoadResultEnum {
    SUCCESS(200), FAIL(500);

    private final int code;

    DownLoadResultEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
