// Stand-in for the chat server behind the app and the language model behind it: a plain HTTP/1.1
// server on this machine (java.net.ServerSocket, one thread per connection, Content-Length bodies,
// one request per connection). It speaks the protocol the chat screen speaks:
//   POST /token  {"install_id": "...", "purchase": ...}  ->  {"token": "..."}
//   POST <any other path>  the chat envelope {"assistant_id", "request_id", "client_info",
//        "body": {"model", "stream", "messages": [{"role", "content"}...]}, "checksum"}
//        with the header "Authorization: <token>" (a scheme word before the token is allowed).
// The token must be one this server gave out (else 401, code x_token_expired); the checksum must be
// the hex SHA-256 of the body text without its "checksum" member. The reply is composed from the
// messages received (it answers the last user message); with "stream": true it comes as an event
// stream of {"choices": [{"delta", "finish_reason"}]} chunks ending in "data: [DONE]", else as one
// {"choices": [{"message", "finish_reason"}]} body.
// Errors are {"error": {"message", "type", "param", "code"}} with the HTTP status.
// Run: java chat.server.ChatServer <port>; tests: ChatServer.start(0) (a free port), getPort(), stop().
package chat.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves each accepted connection on its own thread: handle reads the request line,
 * case-insensitive headers and a Content-Length body, then routes POST /token to token and every
 * other POST path to chat. The tokens set is shared across connection threads and only grows, so
 * an issued token is never revoked. contextLimit is volatile so a setContextLimit call is seen by
 * requests handled afterwards. The checksum is checked on the raw text cut at its last
 * ,"checksum":" member plus a closing brace, so that member must come last. Malformed input, such
 * as a non-numeric Content-Length, drops the connection unanswered.
 */
public class ChatServer {

    private final ServerSocket serverSocket;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private volatile int contextLimit = 20000;

    private ChatServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        ChatServer server = start(port);
        System.out.println("Chat server stand-in listening on http://127.0.0.1:" + server.getPort());
    }

    public static ChatServer start(int port) throws IOException {
        final ChatServer server = new ChatServer(port);
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                server.acceptLoop();
            }
        }, "chat-server");
        acceptor.start();
        return server;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    // The model's context size in characters of message content (default 20000).
    public void setContextLimit(int characters) {
        contextLimit = characters;
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    handle(socket);
                }
            }, "chat-server-connection").start();
        }
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            int length = headers.containsKey("Content-Length") ? Integer.parseInt(headers.get("Content-Length")) : 0;
            byte[] body = new byte[length];
            int read = 0;
            while (read < length) {
                int n = in.read(body, read, length - read);
                if (n == -1) {
                    break;
                }
                read += n;
            }
            String[] parts = requestLine.split(" ");
            String method = parts[0];
            String path = parts.length > 1 ? parts[1] : "/";
            String text = new String(body, 0, read, StandardCharsets.UTF_8);
            if (!method.equals("POST")) {
                sendError(out, 405, "Only POST is answered here.", "invalid_request_error", null, "method_not_allowed");
            } else if (path.equals("/token")) {
                token(out, text);
            } else {
                chat(out, headers.get("Authorization"), text);
            }
        } catch (IOException | RuntimeException e) {
            // the connection is dropped; the client sees a network error
        }
    }

    private void token(OutputStream out, String text) throws IOException {
        JSONObject request;
        try {
            request = new JSONObject(text);
        } catch (JSONException e) {
            sendError(out, 400, "The token request is not JSON.", "invalid_request_error", null, "invalid_json");
            return;
        }
        if (request.optString("install_id").isEmpty()) {
            sendError(out, 400, "The token request has no install_id.", "invalid_request_error", "install_id", "missing_install_id");
            return;
        }
        String token = "tok-" + UUID.randomUUID();
        tokens.add(token);
        send(out, 200, "application/json", json("token", token).toString());
    }

    private void chat(OutputStream out, String authorization, String text) throws IOException {
        String token = authorization == null ? "" : authorization.trim();
        int space = token.lastIndexOf(' ');
        if (space >= 0) {
            token = token.substring(space + 1);
        }
        if (!tokens.contains(token)) {
            sendError(out, 401, "The token is unknown or has expired.", "invalid_request_error", null, "x_token_expired");
            return;
        }
        JSONObject envelope;
        JSONArray messages;
        boolean stream;
        try {
            envelope = new JSONObject(text);
            JSONObject body = envelope.getJSONObject("body");
            messages = body.getJSONArray("messages");
            stream = body.optBoolean("stream", false);
        } catch (JSONException e) {
            sendError(out, 400, "The request holds no body with messages.", "invalid_request_error", "messages", "invalid_request");
            return;
        }
        String checksum = envelope.optString("checksum");
        int cut = text.lastIndexOf(",\"checksum\":\"");
        if (checksum.isEmpty() || cut < 0 || !checksum.equals(sha256(text.substring(0, cut) + "}"))) {
            sendError(out, 400, "The request checksum does not match.", "invalid_request_error", "checksum", "x_checksum_mismatch");
            return;
        }
        String lastUserMessage = null;
        int userMessages = 0;
        int characters = 0;
        try {
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                String content = message.getString("content");
                characters += content.length();
                if (message.getString("role").equals("user")) {
                    lastUserMessage = content;
                    userMessages++;
                }
            }
        } catch (JSONException e) {
            sendError(out, 400, "Every message needs a role and a content.", "invalid_request_error", "messages", "invalid_request");
            return;
        }
        if (characters > contextLimit) {
            sendError(out, 400, "This model's maximum context length is " + contextLimit + " characters, but the messages hold "
                    + characters + ".", "invalid_request_error", "messages", "context_length_exceeded");
            return;
        }
        if (lastUserMessage == null) {
            sendError(out, 400, "The request holds no user message.", "invalid_request_error", "messages", "x_no_user_message");
            return;
        }
        String reply = compose(lastUserMessage.trim(), userMessages);
        try {
            if (stream) {
                sendStream(out, reply);
            } else {
                JSONObject message = json("role", "assistant").put("content", reply);
                JSONObject choice = json("message", message).put("finish_reason", "stop");
                JSONObject answer = json("choices", new JSONArray().put(choice));
                send(out, 200, "application/json", answer.toString());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    // The answer repeats the last user message in a sentence and says where it stands in the chat.
    private static String compose(String lastUserMessage, int userMessages) {
        int words = lastUserMessage.isEmpty() ? 0 : lastUserMessage.split("\\s+").length;
        return "You said \"" + lastUserMessage + "\" (" + words + (words == 1 ? " word" : " words") + "), message "
                + userMessages + " of this conversation.";
    }

    private void sendStream(OutputStream out, String reply) throws IOException, JSONException {
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\nCache-Control: no-cache\r\n"
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        event(out, json("role", "assistant"), null);
        String[] pieces = reply.split("(?<= )");
        for (String piece : pieces) {
            event(out, json("content", piece), null);
        }
        event(out, new JSONObject(), "stop");
        out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void event(OutputStream out, JSONObject delta, String finishReason) throws IOException, JSONException {
        JSONObject choice = json("delta", delta)
                .put("finish_reason", finishReason == null ? JSONObject.NULL : finishReason);
        JSONObject chunk = json("choices", new JSONArray().put(choice));
        out.write(("data: " + chunk + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void sendError(OutputStream out, int status, String message, String type, String param, String code) throws IOException {
        try {
            JSONObject error = json("message", message).put("type", type)
                    .put("param", param == null ? JSONObject.NULL : param).put("code", code);
            send(out, status, "application/json", json("error", error).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void send(OutputStream out, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + " " + reason(status) + "\r\nContent-Type: " + contentType
                + "; charset=utf-8\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200:
                return "OK";
            case 400:
                return "Bad Request";
            case 401:
                return "Unauthorized";
            default:
                return "Error";
        }
    }

    private static JSONObject json(String key, Object value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // Reads one header line (ASCII, ended by CRLF or LF); null at the end of the stream.
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
