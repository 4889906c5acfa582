// Stand-in for the other module's value of one Word placeholder: key, text and its font.
package kd.sdk.sihc.soebs.common;

public class WordDownParam {
    private String key;
    private String value;
    private String type;
    private int fontSize;
    private String fontFamily;
    private boolean bold;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    @Override
    public String toString() {
        return key + "=" + value + " (" + type + ", " + fontFamily + " " + fontSize + (bold ? " bold" : "") + ")";
    }
}
