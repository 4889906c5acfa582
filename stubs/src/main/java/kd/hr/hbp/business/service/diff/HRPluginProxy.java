// Stand-in for the HR platform's extension point proxy: with no extension installed, the default
// implementation answers.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {
    private final T defaultImpl;

    public HRPluginProxy(T defaultImpl) {
        this.defaultImpl = defaultImpl;
    }

    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        results.add(call.apply(defaultImpl));
        return results;
    }
}
