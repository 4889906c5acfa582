// Stand-in for the platform's tips shown beside a field.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private LocaleString title;
    private LocaleString content;
    private String type;
    private String iconClassName;

    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setIconClassName(String iconClassName) {
        this.iconClassName = iconClassName;
    }
}
