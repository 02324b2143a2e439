package kd.ai.aicc.plugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Runs typed actions on the stand-in host with the test data loaded, and reads what it prints. */
abstract class HostTestSupport {

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream standardOut;
    BaseView view;

    @BeforeEach
    void loadTestDataAndReadWhatTheHostPrints() throws IOException {
        try (InputStream in = HostTestSupport.class.getClassLoader().getResourceAsStream("test_data.json")) {
            Host.load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        standardOut = System.out;
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void restoreStandardOut() {
        System.setOut(standardOut);
    }

    /** Runs the actions and gives what the host printed for them. */
    String run(String... actions) {
        printed.reset();
        for (String action : actions) {
            view = Host.exec(action);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** The keys that show lists as "hidden" or "disabled". */
    List<String> shown(String list) {
        String state = run("show");
        int start = state.lastIndexOf(list + ": [") + list.length() + 3;
        return Arrays.asList(state.substring(start, state.indexOf(']', start)).split(", "));
    }

    /** The rest of the last printed line that starts with the prefix, or null. */
    static String last(String printed, String prefix) {
        String found = null;
        for (String line : printed.split("\n")) {
            if (line.startsWith(prefix)) {
                found = line.substring(prefix.length());
            }
        }
        return found;
    }

    /** Whether the last card line printed for the row and key shows it; else shown. */
    static boolean cardShows(String printed, int row, String key) {
        boolean shown = true;
        for (String line : printed.split("\n")) {
            if (line.startsWith("card " + row + " visible ") && Arrays.asList(line.split(": ", 2)[1].split(", ")).contains(key)) {
                shown = line.startsWith("card " + row + " visible true");
            }
        }
        return shown;
    }

    /** Whether the last text printed for the editor is the given one. */
    static boolean editorShows(String printed, String key, String text) {
        String head = "text " + key + ":\n";
        return printed.startsWith(head + text + "\n", printed.lastIndexOf(head));
    }
}
