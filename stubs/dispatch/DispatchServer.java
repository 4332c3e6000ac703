/*
 * A stand-in for the taxi service's dispatch server (the server the driver app logs in to).
 * Not the real server: a plain TCP server speaking the app's protocol (UTF-8, one JSON object a
 * line, "cmd" names the message; README, "Dispatch protocol"). Its state lives in memory, seeded
 * from stubs/dispatch/data.json; every answer is made from that state. Operator commands (what a
 * dispatcher would push) come on standard input, or from tests through command(line).
 *
 * Each feature adds its messages and commands in its own Feature class, registered below.
 */
package dispatch;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DispatchServer {

    /** One message from a driver's app. */
    public interface MessageHandler {
        void handle(Session session, JsonObject message);
    }

    /** An operator command: gets the rest of the typed line, answers a line for the operator. */
    public interface Command {
        String run(String args);
    }

    /** A feature's part of the server: registers its handlers and commands. */
    public interface Feature {
        void install(DispatchServer server);

        /** A driver has just logged in on this session: send him what this feature holds. */
        default void loggedIn(Session session) {
        }
    }

    private final List<Feature> features = new ArrayList<>();
    {
        features.add(new LoginFeature());
        features.add(new ParkingFeature());
        features.add(new WorkFeature());
        features.add(new OrdersFeature());
        features.add(new MessagesFeature());
        features.add(new MoneyFeature());
        features.add(new MapFeature());
        features.add(new PhotoFeature());
    }

    private final Map<String, MessageHandler> handlers = new LinkedHashMap<>();
    private final Map<String, Command> commands = new LinkedHashMap<>();
    private final List<Session> sessions = new ArrayList<>();
    private final JsonObject state;
    /** How far the server's clock (sent at login) is from this machine's, in ms; a test may move it. */
    public volatile long clockOffset;
    private ServerSocket serverSocket;

    /** Seeds the state from the data file (a JSON object; each feature reads its own keys). */
    public DispatchServer(Path data) throws IOException {
        try (Reader r = Files.newBufferedReader(data, StandardCharsets.UTF_8)) {
            state = JsonParser.parseReader(r).getAsJsonObject();
        }
        for (Feature f : features)
            f.install(this);
    }

    public DispatchServer() throws IOException {
        this(Paths.get("stubs", "dispatch", "data.json"));
    }

    /** The server's state (data.json as it is now). Lock the server while changing it. */
    public JsonObject state() {
        return state;
    }

    /** The installed feature of this class (for a feature that changes what another sends). */
    public <F extends Feature> F feature(Class<F> type) {
        for (Feature f : features)
            if (type.isInstance(f))
                return type.cast(f);
        return null;
    }

    /** Handles messages with this "cmd" from logged-in sessions ("login" from any). */
    public void on(String cmd, MessageHandler handler) {
        handlers.put(cmd, handler);
    }

    /** Adds the operator command "name args...". */
    public void command(String name, Command command) {
        commands.put(name, command);
    }

    /** Runs one operator command line, as typed on standard input; answers the operator. */
    public synchronized String command(String line) {
        String[] p = line.trim().split("\\s+", 2);
        Command c = commands.get(p[0]);
        if (c == null)
            return "commands: " + String.join(", ", commands.keySet());
        return c.run(p.length > 1 ? p[1] : "");
    }

    /** For tests only: the client's bank card payment for the order goes through (no command can). */
    public synchronized void completeCardPayment(int orderId) {
        feature(OrdersFeature.class).completeCardPayment(orderId);
    }

    /** Logged-in sessions, the driver's login given or any (null). */
    public synchronized List<Session> sessions(String login) {
        List<Session> res = new ArrayList<>();
        for (Session s : sessions)
            if (s.login != null && (login == null || login.equals(s.login)))
                res.add(s);
        return res;
    }

    /** Marks the session as the driver's and lets every feature send its state. */
    public void loggedIn(Session session, String login) {
        session.login = login;
        for (Feature f : features)
            f.loggedIn(session);
    }

    /** Listens on host:port (port 0: a free one). */
    public DispatchServer start(String host, int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName(host));
        Thread t = new Thread(this::accept, "dispatch-accept");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
        synchronized (this) {
            for (Session s : new ArrayList<>(sessions))
                s.close();
        }
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Session s = new Session(serverSocket.accept());
                synchronized (this) {
                    sessions.add(s);
                }
                Thread t = new Thread(s::read, "dispatch-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private synchronized void received(Session s, String line) {
        JsonObject m;
        try {
            m = JsonParser.parseString(line).getAsJsonObject();
        } catch (RuntimeException e) {
            System.err.println("dispatch: not a JSON object: " + line);
            return;
        }
        String cmd = m.has("cmd") ? m.get("cmd").getAsString() : "";
        MessageHandler h = handlers.get(cmd);
        if (h == null)
            System.err.println("dispatch: unknown message " + cmd);
        else if (s.login != null || cmd.equals("login"))
            h.handle(s, m);
    }

    /** One app's connection. */
    public class Session {
        private final Socket socket;
        private final PrintWriter out;
        String login;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        }

        /** The logged-in driver's login, or null. */
        public String login() {
            return login;
        }

        /** Sends {"cmd": cmd, ...fields} (fields may be null). */
        public void send(String cmd, JsonObject fields) {
            JsonObject m = fields == null ? new JsonObject() : fields.deepCopy();
            m.addProperty("cmd", cmd);
            synchronized (out) {
                out.println(m);
            }
        }

        public void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        private void read() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null)
                    received(this, line);
            } catch (IOException e) {
                // dropped
            } finally {
                synchronized (DispatchServer.this) {
                    sessions.remove(this);
                }
                close();
            }
        }
    }

    /** Arguments: [host [port [data.json]]]; then operator commands, one a line, on stdin. */
    public static void main(String[] args) throws IOException, InterruptedException {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 7000;
        DispatchServer server = args.length > 2 ? new DispatchServer(Paths.get(args[2])) : new DispatchServer();
        server.start(host, port);
        System.out.println("dispatch stand-in on " + host + ":" + server.getPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null)
            if (!line.isBlank())
                System.out.println(server.command(line));
        Thread.currentThread().join(); // no more commands: keep serving
    }
}
