// Stand-in for the Kurogo site's server, which can't be had: MockWebServer on 127.0.0.1 serving the files of stubs/site/.
package server;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class SiteServer extends Dispatcher {
    public static final File ROOT = new File("stubs/site");

    public static MockWebServer start(Dispatcher dispatcher) throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(dispatcher);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }

    /** Serves the file at the request's path (index.html for a folder), or 404. */
    @Override
    public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        String path = request.getRequestUrl().encodedPath();
        File file = new File(ROOT, path.endsWith("/") ? path + "index.html" : path);
        try {
            return new MockResponse()
                    .setHeader("Content-Type", path.endsWith(".json") ? "application/json" : "text/html; charset=utf-8")
                    .setBody(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return new MockResponse().setResponseCode(404).setBody("Not found: " + path);
        }
    }
}
