// Stands in for Google's Drive server (REST v3), which can't be had here: a small HTTP server on
// loopback that keeps files in memory and answers the calls DriveSyncAdapter makes, as Drive does.
package com.zalvevik.gba.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveStandIn {
  private static final String FOLDER = "application/vnd.google-apps.folder";
  private static final String FILE_FIELDS = "kind, id, name, mimeType";
  // One condition of a files.list query: "'id' in parents", "name='x'", "mimeType!='y'", "trashed=false"
  private static final Pattern TERM = Pattern.compile(
      "'((?:[^'\\\\]|\\\\.)*)' in parents|(\\w+) *(!?=) *(?:'((?:[^'\\\\]|\\\\.)*)'|(\\w+))");

  private final HttpServer server;
  private final int pageSize;
  private final Map<String, JsonObject> files = new LinkedHashMap<>();
  private final Map<String, byte[]> contents = new HashMap<>();
  // The change number of each file's latest change: Drive lists a file once, in its current state.
  private final Map<String, Integer> lastChange = new HashMap<>();
  private final Map<String, JsonObject> uploads = new HashMap<>();
  private int changeCount;
  private int idCount;

  /** Starts on the loopback port given (0 for any); lists return at most pageSize entries a page. */
  public DriveStandIn(int port, int pageSize) throws IOException {
    this.pageSize = pageSize;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** What the Drive client's root URL is set to, such as "http://127.0.0.1:8080/". */
  public String getRootUrl() {
    String host = server.getAddress().getAddress().getHostAddress();
    return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + server.getAddress().getPort() + "/";
  }

  public void stop() {
    server.stop(0);
  }

  /** As another device would: creates the file in the folder, or writes new content to it. */
  public synchronized void putFile(String folderName, String name, byte[] content) {
    JsonObject file = find(folderName, name);
    if (file != null) {
      save(file, new JsonObject(), content);
    } else {
      JsonObject metadata = new JsonObject();
      metadata.addProperty("name", name);
      metadata.add("parents", new JsonArray());
      metadata.getAsJsonArray("parents").add(folder(folderName, true).get("id"));
      create(metadata, content);
    }
  }

  public synchronized void renameFile(String folderName, String name, String newName) {
    JsonObject metadata = new JsonObject();
    metadata.addProperty("name", newName);
    save(find(folderName, name), metadata, null);
  }

  public synchronized void trashFile(String folderName, String name) {
    JsonObject metadata = new JsonObject();
    metadata.addProperty("trashed", true);
    save(find(folderName, name), metadata, null);
  }

  public synchronized byte[] readFile(String folderName, String name) {
    return contents.get(find(folderName, name).get("id").getAsString());
  }

  /** The names of the files in the folder that are not trashed, sorted. */
  public synchronized List<String> listFiles(String folderName) {
    List<String> names = new ArrayList<>();
    JsonObject folder = folder(folderName, false);
    for (JsonObject file : files.values()) {
      if (folder != null && isIn(file, folder.get("id"))) names.add(file.get("name").getAsString());
    }
    Collections.sort(names);
    return names;
  }

  private JsonObject find(String folderName, String name) {
    JsonObject folder = folder(folderName, false);
    for (JsonObject file : files.values()) {
      if (folder != null && isIn(file, folder.get("id")) && file.get("name").getAsString().equals(name)) return file;
    }
    return null;
  }

  private JsonObject folder(String folderName, boolean create) {
    for (JsonObject file : files.values()) {
      if (isIn(file, new JsonPrimitive("root")) && file.get("mimeType").getAsString().equals(FOLDER)
          && file.get("name").getAsString().equals(folderName)) return file;
    }
    if (!create) return null;
    JsonObject metadata = new JsonObject();
    metadata.addProperty("name", folderName);
    metadata.addProperty("mimeType", FOLDER);
    return create(metadata, null);
  }

  private static boolean isIn(JsonObject file, JsonElement parentId) {
    return file.getAsJsonArray("parents").contains(parentId) && !file.get("trashed").getAsBoolean();
  }

  private JsonObject create(JsonObject metadata, byte[] content) {
    JsonObject file = new JsonObject();
    file.addProperty("kind", "drive#file");
    file.addProperty("id", "file" + ++idCount);
    file.addProperty("mimeType", "application/octet-stream");
    file.add("parents", new JsonArray());
    file.getAsJsonArray("parents").add("root");
    file.addProperty("trashed", false);
    file.addProperty("modifiedTime", Instant.ofEpochMilli(System.currentTimeMillis()).toString());
    files.put(file.get("id").getAsString(), file);
    return save(file, metadata, content);
  }

  // Applies metadata and content; each call is one change, each content write a new revision.
  private JsonObject save(JsonObject file, JsonObject metadata, byte[] content) {
    for (Map.Entry<String, JsonElement> member : metadata.entrySet()) {
      file.add(member.getKey(), member.getValue());
    }
    if (metadata.has("modifiedTime")) {
      file.addProperty("modifiedTime", OffsetDateTime.parse(metadata.get("modifiedTime").getAsString()).toInstant().toString());
    } else if (content != null) {
      file.addProperty("modifiedTime", Instant.ofEpochMilli(System.currentTimeMillis()).toString());
    }
    String id = file.get("id").getAsString();
    if (content != null) {
      contents.put(id, content);
      file.addProperty("headRevisionId", "rev" + (changeCount + 1));
      file.addProperty("md5Checksum", md5(content));
    }
    lastChange.put(id, ++changeCount);
    return file;
  }

  private boolean matches(JsonObject file, String q) {
    Matcher m = TERM.matcher(q);
    // Every term that is found must hold, and any text between terms is skipped. So 'or', 'not',
    // 'contains' and comparisons such as modifiedTime > '...' are not applied, although Drive
    // evaluates them. A query made only of such terms matches every file.
    while (m.find()) {
      boolean match;
      if (m.group(1) != null) {
        match = file.getAsJsonArray("parents").contains(new JsonPrimitive(m.group(1)));
      } else {
        String value = m.group(4) != null ? m.group(4).replaceAll("\\\\(.)", "$1") : m.group(5);
        JsonElement field = file.get(m.group(2));
        match = (field != null && field.getAsString().equals(value)) == m.group(3).equals("=");
      }
      if (!match) return false;
    }
    return true;
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    try {
      String method = exchange.getRequestMethod();
      if (exchange.getRequestHeaders().containsKey("X-HTTP-Method-Override")) {
        method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
      }
      Map<String, String> query = new HashMap<>();
      if (exchange.getRequestURI().getRawQuery() != null) {
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
          String[] kv = pair.split("=", 2);
          query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
      }
      String path = exchange.getRequestURI().getPath();
      boolean upload = path.startsWith("/upload/");
      if (upload) path = path.substring("/upload".length());
      String id = path.startsWith("/drive/v3/files/") ? path.substring("/drive/v3/files/".length()) : null;
      if (id != null && !files.containsKey(id)) {
        respond(exchange, 404, error(404, "File not found: " + id + "."), null);
      } else if (method.equals("PUT") && uploads.containsKey(query.get("upload_id"))) {
        // The client sends a save in one chunk: the whole body is the content.
        JsonObject session = uploads.remove(query.get("upload_id"));
        JsonObject metadata = session.getAsJsonObject("metadata");
        byte[] content = body(exchange);
        JsonObject file = session.has("fileId") ? save(files.get(session.get("fileId").getAsString()), metadata, content)
            : create(metadata, content);
        respond(exchange, 200, file, query.getOrDefault("fields", FILE_FIELDS));
      } else if (upload && (id == null && method.equals("POST") || id != null && method.equals("PATCH"))) {
        // Resumable upload, first request: the metadata; the content follows with PUT to Location.
        String uploadId = "upload" + ++idCount;
        JsonObject session = new JsonObject();
        if (id != null) session.addProperty("fileId", id);
        session.add("metadata", json(exchange));
        uploads.put(uploadId, session);
        exchange.getResponseHeaders().add("Location",
            getRootUrl() + "upload" + path + "?" + exchange.getRequestURI().getRawQuery() + "&upload_id=" + uploadId);
        respond(exchange, 200, null, null);
      } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
        listFiles(exchange, query);
      } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
        respond(exchange, 200, create(json(exchange), null), query.getOrDefault("fields", FILE_FIELDS));
      } else if (id != null && method.equals("PATCH")) {
        respond(exchange, 200, save(files.get(id), json(exchange), null), query.getOrDefault("fields", FILE_FIELDS));
      } else if (id != null && method.equals("GET") && "media".equals(query.get("alt"))) {
        download(exchange, contents.get(id));
      } else if (path.equals("/drive/v3/changes/startPageToken") && method.equals("GET")) {
        JsonObject token = new JsonObject();
        token.addProperty("startPageToken", String.valueOf(changeCount + 1));
        respond(exchange, 200, token, null);
      } else if (path.equals("/drive/v3/changes") && method.equals("GET")) {
        listChanges(exchange, query);
      } else {
        respond(exchange, 404, error(404, "Not found"), null);
      }
    } catch (RuntimeException e) {
      e.printStackTrace();
      respond(exchange, 500, error(500, String.valueOf(e)), null);
    }
  }

  private void listFiles(HttpExchange exchange, Map<String, String> query) throws IOException {
    List<JsonObject> found = new ArrayList<>();
    for (JsonObject file : files.values()) {
      if (matches(file, query.getOrDefault("q", ""))) found.add(file);
    }
    // The client's pageSize and orderBy parameters are ignored: pages hold the constructor's
    // pageSize entries in creation order, and the token is the start index. Drive honours both
    // parameters, and listChanges likewise ignores pageSize.
    int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
    JsonObject result = new JsonObject();
    result.addProperty("kind", "drive#fileList");
    if (start + pageSize < found.size()) result.addProperty("nextPageToken", String.valueOf(start + pageSize));
    result.add("files", new JsonArray());
    for (JsonObject file : found.subList(start, Math.min(start + pageSize, found.size()))) {
      result.getAsJsonArray("files").add(file);
    }
    respond(exchange, 200, result, query.getOrDefault("fields", "kind, nextPageToken, files(" + FILE_FIELDS + ")"));
  }

  private void listChanges(HttpExchange exchange, Map<String, String> query) throws IOException {
    int start = Integer.parseInt(query.get("pageToken"));
    List<String> ids = new ArrayList<>();
    for (Map.Entry<String, Integer> change : lastChange.entrySet()) {
      if (change.getValue() >= start) ids.add(change.getKey());
    }
    ids.sort((a, b) -> lastChange.get(a) - lastChange.get(b));
    JsonObject result = new JsonObject();
    result.addProperty("kind", "drive#changeList");
    if (ids.size() > pageSize) {
      result.addProperty("nextPageToken", String.valueOf(lastChange.get(ids.get(pageSize))));
    } else {
      result.addProperty("newStartPageToken", String.valueOf(changeCount + 1));
    }
    result.add("changes", new JsonArray());
    for (String id : ids.subList(0, Math.min(pageSize, ids.size()))) {
      JsonObject change = new JsonObject();
      change.addProperty("kind", "drive#change");
      change.addProperty("fileId", id);
      change.addProperty("removed", false);
      change.add("file", files.get(id));
      result.getAsJsonArray("changes").add(change);
    }
    respond(exchange, 200, result, query.getOrDefault("fields",
        "kind, nextPageToken, newStartPageToken, changes(kind, fileId, removed, file(" + FILE_FIELDS + "))"));
  }

  // Answers a Range header such as "bytes=0-33554431" with that part, or 416 when it starts past the end.
  private void download(HttpExchange exchange, byte[] content) throws IOException {
    String range = exchange.getRequestHeaders().getFirst("Range");
    if (range == null) {
      exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
    } else {
      String[] bounds = range.substring("bytes=".length()).split("-", -1);
      int from = Integer.parseInt(bounds[0]);
      int to = bounds[1].isEmpty() ? content.length - 1 : Math.min(Integer.parseInt(bounds[1]), content.length - 1);
      if (from >= content.length) {
        exchange.getResponseHeaders().add("Content-Range", "bytes */" + content.length);
        respond(exchange, 416, error(416, "Request range not satisfiable"), null);
        return;
      }
      exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + content.length);
      content = Arrays.copyOfRange(content, from, to + 1);
      exchange.sendResponseHeaders(206, content.length);
    }
    exchange.getResponseBody().write(content);
    exchange.close();
  }

  private void respond(HttpExchange exchange, int code, JsonObject json, String fields) throws IOException {
    byte[] body = json == null ? new byte[0]
        : (fields == null ? json : mask(json, fields)).toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  /**
   * Only code and message are set, without the errors list of domain and reason that Drive's error
   * bodies carry.
   */
  private static JsonObject error(int code, String message) {
    JsonObject error = new JsonObject();
    error.addProperty("code", code);
    error.addProperty("message", message);
    JsonObject result = new JsonObject();
    result.add("error", error);
    return result;
  }

  // Keeps the members a fields mask such as "nextPageToken, files(id, name)" names; in a list, of
  // each element.
  private static JsonElement mask(JsonElement element, String fields) {
    // Only plain names and parenthesised sub-selections are understood. Drive also accepts "*" and
    // slash paths such as "files/id", which keep nothing here.
    if (element.isJsonArray()) {
      JsonArray result = new JsonArray();
      for (JsonElement item : element.getAsJsonArray()) result.add(mask(item, fields));
      return result;
    }
    JsonObject object = element.getAsJsonObject();
    JsonObject result = new JsonObject();
    int depth = 0;
    int start = 0;
    for (int i = 0; i <= fields.length(); i++) {
      char c = i < fields.length() ? fields.charAt(i) : ',';
      if (c == '(') depth++;
      if (c == ')') depth--;
      if (c != ',' || depth > 0) continue;
      String term = fields.substring(start, i).trim();
      start = i + 1;
      int open = term.indexOf('(');
      String name = open < 0 ? term : term.substring(0, open).trim();
      if (object.has(name)) {
        result.add(name, open < 0 ? object.get(name) : mask(object.get(name), term.substring(open + 1, term.length() - 1)));
      }
    }
    return result;
  }

  // Request bodies come gzipped from the client unless it was told not to.
  private static byte[] body(HttpExchange exchange) throws IOException {
    InputStream in = exchange.getRequestBody();
    if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
    return in.readAllBytes();
  }

  private static JsonObject json(HttpExchange exchange) throws IOException {
    byte[] body = body(exchange);
    return body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
  }

  private static String md5(byte[] content) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(content)) hex.append(String.format("%02x", b));
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
