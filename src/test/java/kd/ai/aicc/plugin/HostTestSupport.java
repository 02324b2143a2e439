package kd.ai.aicc.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;

import org.junit.jupiter.api.BeforeEach;

/** Drives the stand-in host as a user does: the test data is loaded, then typed actions run on the open form. */
abstract class HostTestSupport {

    @BeforeEach
    void loadTestData() throws IOException {
        try (InputStream in = HostTestSupport.class.getClassLoader().getResourceAsStream("test_data.json")) {
            Host.load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static BaseView run(String... actions) {
        BaseView view = null;
        for (String action : actions) {
            view = Host.exec(action);
        }
        return view;
    }

    static boolean printed(BaseView view, String text) {
        return view.getLog().stream().anyMatch(line -> line.contains(text));
    }
}
