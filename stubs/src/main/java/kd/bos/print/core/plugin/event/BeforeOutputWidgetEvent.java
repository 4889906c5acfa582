// Stand-in for the platform's print event before a widget is output.
package kd.bos.print.core.plugin.event;

public class BeforeOutputWidgetEvent {
    private final String widgetKey;

    public BeforeOutputWidgetEvent(String widgetKey) {
        this.widgetKey = widgetKey;
    }

    public String getWidgetKey() {
        return widgetKey;
    }
}
