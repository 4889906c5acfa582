package host;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.fileservice.FileServiceFactory;

/** Reading what the host runner printed. */
public final class Logs {
    private Logs() {
    }

    /** The file behind a printed download line ("download: ...path=<path>"). */
    public static InputStream downloaded(String line) {
        return FileServiceFactory.getAttachmentFileService().getInputStream(line.substring(line.indexOf("path=") + 5));
    }

    /** The lines that start with one of the prefixes, in order. */
    public static List<String> lines(List<String> log, String... prefixes) {
        return log.stream().filter(l -> Arrays.stream(prefixes).anyMatch(l::startsWith)).collect(Collectors.toList());
    }

    /** For each form opened, the visibility each key ended with ("true"/"false"), up to the next open. */
    public static List<Map<String, String>> visibility(List<String> log) {
        List<Map<String, String>> states = new ArrayList<>();
        for (String line : log) {
            if (line.startsWith("open ")) {
                states.add(new LinkedHashMap<>());
            } else if (line.startsWith("visible ")) {
                String[] kv = line.substring(8).split(": ");
                states.get(states.size() - 1).put(kv[0], kv[1]);
            }
        }
        return states;
    }

    /** The entries of the map for the given keys only ("null" for a key never set). */
    public static Map<String, String> only(Map<String, String> state, String... keys) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String key : keys) {
            out.put(key, String.valueOf(state.get(key)));
        }
        return out;
    }
}
