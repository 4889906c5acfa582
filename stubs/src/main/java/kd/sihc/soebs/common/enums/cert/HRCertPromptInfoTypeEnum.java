// Stand-in for the other module's kinds of licence answer.
package kd.sihc.soebs.common.enums.cert;

public enum HRCertPromptInfoTypeEnum {
    NORMAL("normal");

    private final String name;

    HRCertPromptInfoTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
