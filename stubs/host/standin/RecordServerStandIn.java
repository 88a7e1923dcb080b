/*
 * Stand-in for the record server, which cannot be had here: one local port (okhttp's MockWebServer)
 * takes the record WebSocket, the two JSON posts and the web page, and keeps what it receives so
 * that a run can read it back. start() points the app's server setting (miniequip.server) at it.
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class RecordServerStandIn extends Dispatcher {

    /** One record per socket: the JSON messages it brought, in order. */
    public final List<List<String>> records = new CopyOnWriteArrayList<>();
    public final List<String> specialRecords = new CopyOnWriteArrayList<>();
    public final List<String> appsOnline = new CopyOnWriteArrayList<>();
    /** Sockets whose client closed them. */
    public final List<List<String>> closedRecords = new CopyOnWriteArrayList<>();

    private final MockWebServer server = new MockWebServer();

    public RecordServerStandIn start() throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("miniequip.server", "127.0.0.1:" + server.getPort());
        return this;
    }

    public void stop() throws IOException {
        System.setProperty("miniequip.server", "127.0.0.1");
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        if (path.equals("/ws/record")) {
            final List<String> record = new CopyOnWriteArrayList<>();
            records.add(record);
            return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    record.add(text);
                }

                @Override
                public void onClosing(WebSocket webSocket, int code, String reason) {
                    closedRecords.add(record);
                    webSocket.close(1000, null);
                }

                @Override
                public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                    closedRecords.add(record);
                }
            });
        }
        if (request.getMethod().equals("POST") && path.equals("/api/api/record/uploadSpecial")) {
            specialRecords.add(request.getBody().readUtf8());
            return new MockResponse().setBody("{\"code\":0}");
        }
        if (request.getMethod().equals("POST") && path.equals("/api/api/app/online")) {
            appsOnline.add(request.getBody().readUtf8());
            return new MockResponse().setBody("{\"code\":0}");
        }
        if (path.equals("/")) {
            return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                    .setBody("<html><body><h1>Records</h1><p>" + records.size() + " records</p></body></html>");
        }
        return new MockResponse().setResponseCode(404);
    }
}
