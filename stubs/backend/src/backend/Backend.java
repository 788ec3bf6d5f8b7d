// Stands in for the app's backend server: every call the app makes (shared/notes/backend.md), answered from the data folder.
package backend;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.file.*;
import java.security.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.*;
import java.util.stream.Collectors;
import javax.net.ssl.*;

public class Backend {
  static final Charset U = Charset.forName("UTF-8"), L = Charset.forName("ISO-8859-1");
  static final String V2 = "/web/v2/appconnect/", V1 = "/web/appconnect/";
  static final Set<String> OPS = Set.of("configuration", "files", "stations", "checkout", "parse", "parseToAuditor",
      "imagetoquestion", "uploadCompleted", "haveuploadimage", "getprofile", "login", "getStations", "checkOutFor",
      "checkOutAssignmentFor", "checkOutCompleted", "checkInAssignment", "checkInAssignmentCompleted", "setIsFinish");
  final Path dir, store;
  final HttpServer http, https;
  final Map<String, String> tokens = new HashMap<>();
  final Map<String, Object> collab, status;
  final SecureRandom random = new SecureRandom();

  public static void main(String[] a) throws Exception {
    Backend b = start(Integer.parseInt(a[0]), Path.of(a.length > 1 ? a[1] : "stubs/backend/data"));
    System.out.println("backend on http://127.0.0.1:" + b.port() + " and https://127.0.0.1:" + b.httpsPort());
  }

  public static Backend start(int port, Path dataDir) throws Exception {
    return new Backend(port, dataDir);
  }

  Backend(int port, Path d) throws Exception {
    dir = d;
    store = d.resolve("store");
    Files.createDirectories(store.resolve("checklists"));
    collab = m(J.parse(read(Files.exists(store.resolve("collab.json")) ? "store/collab.json" : "collaborative.json")));
    status = Files.exists(store.resolve("status.json")) ? m(J.parse(read("store/status.json"))) : new LinkedHashMap<>();
    char[] pw = "backend".toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(d.resolve("backend.p12"))) {
      ks.load(in, pw);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pw);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    InetAddress lo = InetAddress.getByName("127.0.0.1");
    http = HttpServer.create(new InetSocketAddress(lo, port), 0);
    HttpsServer s = HttpsServer.create(new InetSocketAddress(lo, port == 0 ? 0 : port + 1), 0);
    s.setHttpsConfigurator(new HttpsConfigurator(ssl));
    https = s;
    for (HttpServer h : List.of(http, https)) {
      h.createContext("/", this::handle);
      h.start();
    }
  }

  public int port() { return http.getAddress().getPort(); }

  public int httpsPort() { return https.getAddress().getPort(); }

  public void stop() {
    http.stop(0);
    https.stop(0);
  }

  void handle(HttpExchange x) throws IOException {
    String p = x.getRequestURI().getPath(), root = p.startsWith(V2) ? V2 : V1, host = x.getRequestHeaders().getFirst("Host");
    String api = (x instanceof HttpsExchange ? "https://" : "http://") + (host != null ? host : "127.0.0.1:" + x.getLocalAddress().getPort())
        + root.substring(0, root.length() - 1);
    Object[] r;
    try {
      r = p.startsWith(root) ? route(x, p.substring(root.length()).split("/"), root.equals(V2)) : text(404, "not found");
    } catch (IndexOutOfBoundsException e) {
      r = text(404, "not found");
    } catch (Exception e) {
      r = text(500, String.valueOf(e));
    }
    byte[] b = r[2] instanceof byte[] ? (byte[]) r[2] : ((String) r[2]).replace("{api}", api).getBytes(U);
    x.getResponseHeaders().set("Content-Type", (String) r[1]);
    if ((int) r[0] == 401) x.getResponseHeaders().set("WWW-Authenticate", "Bearer");
    x.sendResponseHeaders((int) r[0], b.length == 0 ? -1 : b.length);
    try (OutputStream o = x.getResponseBody()) {
      o.write(b);
    }
    x.close();
  }

  synchronized Object[] route(HttpExchange x, String[] s, boolean v2) throws Exception {
    String op = s[0], q = x.getRequestURI().getRawQuery();
    byte[] body = x.getRequestBody().readAllBytes();
    Map<String, Object> users = m(J.parse(read("users.json")));
    if (v2 && op.equals("login")) return login(users, form((q == null ? "" : q) + "&" + new String(body, U)));
    if (!v2 && s.length == 2 && !OPS.contains(op)) {
      Map<String, Object> u = m(users.get(op));
      if (u == null) return text(200, "Username not exist");
      return s[1].equals(u.get("password")) ? profile(users, op) : text(200, "Password wrong");
    }
    String auth = x.getRequestHeaders().getFirst("Authorization");
    String tok = auth != null && auth.startsWith("Bearer") ? auth.substring(6).trim() : null, user = tok == null ? null : tokens.get(tok);
    // the legacy API sends "Bearer " with no token
    boolean legacy = !v2 && "".equals(tok) && Set.of("configuration", "files", "stations", "parse").contains(op);
    if (user == null && !legacy) return json(401, map("error", "invalid_token"));
    switch (op) {
      case "haveuploadimage": return text(200, "OK");
      case "getprofile": return profile(users, user);
      case "configuration": return res(200, "application/json", read("configuration.json"));
      case "files": return file(s);
      case "stations":
        if (user != null && !user.equals(s[1])) return json(403, map("error", "access_denied"));
        return json(200, live(s[1], users, s[2], s[3]));
      case "checkout": return checkout(s, users, user);
      case "parse": case "parseToAuditor": return parse(body);
      case "imagetoquestion": return image(s[1], s[2], x.getRequestHeaders().getFirst("Content-Type"), body);
      case "uploadCompleted": return completed(s[1]);
      default: return OPS.contains(op) ? collaborative(op, s, body, users, user) : text(404, "not found");
    }
  }

  Object[] login(Map<String, Object> users, Map<String, String> f) {
    if (!"password".equals(f.get("grant_type"))) return json(400, map("error", "unsupported_grant_type", "error_description", "grant_type must be password"));
    Map<String, Object> u = m(users.get(f.getOrDefault("username", "")));
    if (u == null || !u.get("password").equals(f.get("password"))) return json(400, map("error", "invalid_grant", "error_description", "INVALID_USER_PASS"));
    byte[] t = new byte[16];
    random.nextBytes(t);
    String token = HexFormat.of().formatHex(t);
    tokens.put(token, f.get("username"));
    return json(200, map("access_token", token, "token_type", "bearer", "expires_in", 3600));
  }

  List<Map<String, Object>> tours(Map<String, Object> u) throws IOException {
    List<Object> ids = l(u == null ? null : u.get("tours"));
    return l(m(J.parse(read("tours.json"))).get("tours")).stream().map(Backend::m).filter(t -> ids.contains(t.get("id"))).collect(Collectors.toList());
  }

  Object[] profile(Map<String, Object> users, String name) throws IOException {
    Map<String, Object> u = m(users.get(name)), user = map("username", name);
    if (Boolean.FALSE.equals(u.get("licence_valid"))) return text(200, "licence invalid");
    for (String k : List.of("firstname", "lastname", "email", "file_url")) user.put(k, str(u.get(k)));
    return json(200, map("configuration_number", m(J.parse(read("tours.json"))).get("configuration_number"), "user", user, "tours", tours(u)));
  }

  Object[] file(String[] s) throws IOException {
    String rel = String.join("/", Arrays.copyOfRange(s, 1, s.length)), type = URLConnection.guessContentTypeFromName(rel);
    Path f = s[1].equals("uploads") ? store.resolve("images").resolve(rel.substring(8)) : dir.resolve("files").resolve(rel);
    if (rel.contains("..") || !Files.isRegularFile(f)) return text(404, "not found");
    return res(200, type != null ? type : "application/octet-stream", Files.readAllBytes(f));
  }

  // tour-data checkout: each data row of the user's tours with this tourdata_id/checklistId, overlaid with what was posted since
  List<Map<String, Object>> live(String name, Map<String, Object> users, String td, String cl) throws IOException {
    List<Map<String, Object>> out = new ArrayList<>();
    for (Map<String, Object> t : tours(m(users.get(name)))) {
      Map<String, Object> c = m(t.get("checklist"));
      if (c == null || !str(t.get("tourdata_id")).equals(td) || !str(c.get("checklistId")).equals(cl)) continue;
      List<Object> rows = l(t.get("data"));
      for (int i = 0; i < rows.size(); i++) {
        Map<String, Object> it = map("__checkout_date", "", "__checkout_status", "0", "__checkout_username", "", "__checkout_value", "", "__entry_order", i);
        for (Object e : l(rows.get(i))) m(e).forEach((k, v) -> it.computeIfPresent(k, (z, o) -> v));
        it.put("__entry_order", num(it.get("__entry_order")));
        it.putAll(g(status, td + "/" + cl + "/" + it.get("__entry_order")));
        out.add(it);
      }
    }
    return out;
  }

  void mark(String key, String state, String user, String value) throws IOException {
    status.put(key, map("__checkout_date", now("yyyy-MM-dd HH:mm"), "__checkout_status", state, "__checkout_username", user, "__checkout_value", value));
    Files.writeString(store.resolve("status.json"), J.w(status));
  }

  // checkout/<tourDataId>/<checklistId>/<entryOrder>[/force]
  Object[] checkout(String[] s, Map<String, Object> users, String user) throws IOException {
    for (Map<String, Object> it : live(user, users, s[1], s[2])) {
      if (!str(it.get("__entry_order")).equals(s[3])) continue;
      boolean ok = "0".equals(it.get("__checkout_status")) || user.equals(it.get("__checkout_username")) || s.length > 4 && s[4].equals("force");
      if (ok) mark(s[1] + "/" + s[2] + "/" + s[3], "1", user, str(it.get("__checkout_value")));
      it.putAll(g(status, s[1] + "/" + s[2] + "/" + s[3]));
      it.put("success", ok ? 1 : 0);
      return json(200, it);
    }
    return json(404, map("success", 0));
  }

  Object[] parse(byte[] body) throws IOException {
    Map<String, Object> b = null;
    try {
      b = m(J.parse(new String(body, U)));
    } catch (RuntimeException e) {
      // not JSON: refused below
    }
    String id = b == null ? "" : str(b.get("assignmentId"));
    if (id.isEmpty()) return text(400, "400#X#assignmentId missing");
    Files.write(store.resolve("checklists").resolve(safe(id) + ".json"), body);
    for (Object e : l(b.get("station"))) {
      Object order = m(e).get("__entry_order");
      if (order != null) mark(str(b.get("tourdata_id")) + "/" + str(b.get("checklistId")) + "/" + str(order), "2", str(b.get("username")), id);
    }
    return text(200, "200#X#" + id);
  }

  Object[] image(String q, String img, String type, byte[] body) throws IOException {
    Object[] part = part(type, body, "uploaded_file");
    if (part == null) return text(400, "400#X#uploaded_file missing");
    String[] at = find(q.contains(".") ? q.substring(0, q.indexOf('.')) : "");
    String aid = at != null ? at[2] : owner(q), name = safe(img + "_" + part[0]);
    if (aid == null) return text(404, "404#X#" + img);
    Path f = store.resolve("images").resolve(safe(aid)).resolve(name);
    Files.createDirectories(f.getParent());
    Files.write(f, (byte[]) part[1]);
    if (at != null) {
      List<Object> li = l(mm(st(at[0], at[1]), "images").computeIfAbsent(q, z -> new ArrayList<>()));
      li.removeIf(o -> img.equals(m(o).get("id")));
      li.add(map("id", img, "path", "uploads/" + safe(aid) + "/" + name));
      saveCollab();
    }
    return text(200, "200#X#" + img);
  }

  String owner(String q) throws IOException {
    try (var files = Files.list(store.resolve("checklists"))) {
      for (Path f : (Iterable<Path>) files::iterator)
        for (Object o : l(m(J.parse(Files.readString(f))).get("questions")))
          if (q.equals(m(o).get("questionUniqueId"))) return f.getFileName().toString().replace(".json", "");
    }
    return null;
  }

  Object[] completed(String id) throws IOException {
    Path f = store.resolve("checklists").resolve(safe(id) + ".json");
    if (!Files.exists(f)) return text(404, "404#X#" + id);
    Map<String, Object> b = m(J.parse(Files.readString(f)));
    b.put("isCompleted", true);
    Files.writeString(f, J.w(b));
    return text(200, "200#X#" + id);
  }

  String[] find(String aid) {
    for (Map.Entry<String, Object> t : collab.entrySet())
      for (Map.Entry<String, Object> e : m(t.getValue()).entrySet())
        if (!aid.isEmpty() && aid.equals(m(e.getValue()).get("assignmentId"))) return new String[]{t.getKey(), e.getKey(), aid};
    return null;
  }

  Map<String, Object> st(String tour, String station) { return mm(mm(collab, tour), station); }

  void saveCollab() throws IOException { Files.writeString(store.resolve("collab.json"), J.w(collab)); }

  // collaborative tours: stations are the tour's data rows; a station is open, checkedin, finished or web, and held by one user
  Object[] collaborative(String op, String[] s, byte[] body, Map<String, Object> users, String user) throws IOException {
    Map<String, Object> res = map("success", false, "error", "", "statusCode", 200, "auditor", "");
    boolean out = op.startsWith("checkOut") && !op.equals("checkOutCompleted");
    if (op.equals("getStations")) res.put("stations", new ArrayList<>());
    else if (out) res.put("assignment", null);
    else res.put("assignmentId", s[1]);
    String[] at = op.equals("getStations") || op.equals("checkOutFor") ? new String[]{s[1], op.equals("checkOutFor") ? s[2] : "1"} : find(s[1]);
    if (at == null) return fail(res, 232, "assignment not found");
    Map<String, Object> tour = tours(m(users.get(user))).stream().filter(t -> str(t.get("id")).equals(at[0]) && num(t.get("type")) == 1).findFirst().orElse(null);
    if (tour == null) return fail(res, 233, "tour not found");
    List<Object> rows = l(tour.get("data"));
    if (op.equals("getStations")) {
      for (int i = 1; i <= rows.size(); i++) l(res.get("stations")).add(station(g(g(collab, at[0]), "" + i), i, rows, users, user));
      res.put("success", true);
      return json(200, res);
    }
    if (!at[1].matches("\\d+") || num(at[1]) < 1 || num(at[1]) > rows.size()) return fail(res, 231, "station not found");
    Map<String, Object> st = st(at[0], at[1]);
    String holder = str(st.get("holder")), state = str(st.get("state"));
    if (out) {
      if (state.equals("web")) return fail(res, 237, "held by web app");
      if (!holder.isEmpty() && !holder.equals(user)) return fail(res, 236, "in process", name(users, holder));
      if (state.equals("finished")) {
        if (num(st.get("canRecreate")) != 1) return fail(res, 235, "finished", str(st.get("oldAuditor")));
        st.keySet().removeAll(List.of("answers", "questions", "images", "sign", "assignmentId", "auditor"));
        st.put("state", "open");
      }
      if (str(st.get("assignmentId")).isEmpty()) {
        st.put("n", num(st.get("n")) + 1);
        st.put("assignmentId", "c" + at[0] + "-" + at[1] + "-" + st.get("n"));
        st.put("created", now("yyyy-MM-dd HH:mm:ss"));
      }
      st.put("holder", user);
      res.put("assignment", assignment(tour, l(rows.get((int) num(at[1]) - 1)), st));
    } else {
      if (!holder.equals(user)) return fail(res, 238, "check out first");
      if (op.equals("checkInAssignment")) checkIn(st, m(J.parse(new String(body, U))));
      if (op.equals("checkInAssignmentCompleted") || op.equals("setIsFinish")) st.put("holder", "");
      if (op.equals("checkInAssignmentCompleted")) st.put("state", "checkedin");
      if (op.equals("setIsFinish")) st.putAll(map("state", "finished", "oldAuditor", name(users, user), "finishedDate", now("dd.MM.yyyy HH:mm")));
    }
    st.put("lastupdate", now("yyyy-MM-dd HH:mm"));
    saveCollab();
    res.put("success", true);
    return json(200, res);
  }

  static Object[] fail(Map<String, Object> res, int code, String error, String... auditor) {
    res.putAll(map("statusCode", code, "error", error, "auditor", auditor.length > 0 ? auditor[0] : ""));
    return json(200, res);
  }

  static String name(Map<String, Object> users, String user) {
    Map<String, Object> u = m(users.get(user));
    return u == null ? user : u.get("firstname") + " " + u.get("lastname");
  }

  Map<String, Object> station(Map<String, Object> st, int id, List<Object> rows, Map<String, Object> users, String user) {
    String holder = str(st.get("holder")), state = str(st.get("state"));
    Map<String, Object> h = g(users, holder);
    List<Object> slugs = new ArrayList<>();
    for (Object o : l(rows.get(id - 1))) m(o).forEach((k, v) -> { if (!k.startsWith("__")) slugs.add(map(k, v)); });
    return map("id", id, "state", state.equals("web") ? 6 : !holder.isEmpty() ? (holder.equals(user) ? 4 : 2) : state.equals("finished") ? 5 : state.equals("checkedin") ? 3 : 1,
        "canRecreate", num(st.get("canRecreate")), "assignmentId", str(st.get("assignmentId")),
        "auditor", holder.isEmpty() ? null : map("username", holder, "firstname", str(h.get("firstname")), "lastname", str(h.get("lastname"))),
        "oldAuditor", str(st.get("oldAuditor")), "finished", state.equals("finished") ? 1 : 0,
        "lastupdate", str(st.get("lastupdate")), "finishedDate", str(st.get("finishedDate")), "slugs", slugs);
  }

  void checkIn(Map<String, Object> st, Map<String, Object> b) {
    Map<String, Object> ans = mm(st, "answers"), qs = mm(st, "questions");
    for (Object o : l(b.get("questions"))) {
      Map<String, Object> q = m(o);
      qs.put(str(q.get("uniqueId")), map("commentary", str(q.get("commentary")), "global_signature", str(q.get("globalSignature"))));
      for (Object a : l(q.get("answers")))
        ans.put(str(m(a).get("uniqueId")), map("answer", str(m(a).get("answer")), "revisor_username", str(m(a).get("revisor_username")),
            "revisor_end_date", str(m(a).get("revisor_enddate"))));
    }
    if (Boolean.TRUE.equals(b.get("isSigned")))
      st.put("sign", map("signature1", str(b.get("firstSignedImageString")), "signature2", str(b.get("secondSignedImageString")),
          "mangel", Boolean.TRUE.equals(b.get("maengel")) ? 1 : 0, "is_signed", 1, "day_of_service", b.get("dayOfService"), "contact_name", str(b.get("contactName"))));
    st.put("auditor", str(b.get("firstname")) + " " + str(b.get("lastname")));
  }

  // the station's assignment: the tour's checklist (profile format) in the collaborative format, with the answers checked in so far
  Map<String, Object> assignment(Map<String, Object> tour, List<Object> row, Map<String, Object> st) {
    Map<String, Object> c = m(tour.get("checklist")), sign = g(st, "sign"), ans = g(st, "answers"), qs = g(st, "questions"), imgs = g(st, "images");
    String aid = str(st.get("assignmentId"));
    String[] show = str(tour.get("showcolumns")).split(",");
    List<Object> slugs = new ArrayList<>(), questions = new ArrayList<>();
    for (int j = 0; j < row.size(); j++) {
      long order = j < show.length ? num(show[j]) : 0;
      m(row.get(j)).forEach((k, v) -> { if (!k.startsWith("__")) slugs.add(map("slug", k, "name", v, "showOrder", order)); });
    }
    for (Object o : l(c.get("questions"))) {
      Map<String, Object> q = m(o);
      String qid = aid + "." + str(q.get("sortnumber"));
      List<Object> deps = new ArrayList<>(), answers = new ArrayList<>(), texts = new ArrayList<>(List.of(str(q.get("description"))));
      for (Object d : l(q.get("dependencies"))) {
        List<Object> items = new ArrayList<>();
        for (Object i : l(m(d).get("items"))) {
          Map<String, Object> it = m(i);
          items.add(map("connection", num(it.get("connection")), "target_question_sortnumber", num(it.get("targetquestion_sortnumber")),
              "answers", l(it.get("answers")).stream().map(Backend::str).collect(Collectors.toList()), "value", str(it.get("value")),
              "negative", num(it.get("negative")), "sortnumber", num(it.get("sortnumber"))));
        }
        deps.add(map("connection", num(m(d).get("connection")), "items", items));
      }
      for (int i = 1; i <= 10; i++) if (!str(q.get("a" + i + "_description")).isEmpty()) texts.add(q.get("a" + i + "_description"));
      long pre = num(q.get("predefined_answer"));
      for (int i = 0; i < texts.size(); i++) {
        Map<String, Object> a = m(ans.get(qid + "-" + i));
        List<Object> images = new ArrayList<>();
        if (i == 0) for (Object im : l(imgs.get(qid))) images.add(map("id", m(im).get("id"), "imageUrl", "{api}/files/" + m(im).get("path"), "is_editable", 1));
        answers.add(map("id", qid + "-" + i, "description", texts.get(i), "answer", a != null ? a.get("answer") : i > 0 ? "0" : pre == 1 ? "1" : pre == 2 ? "0" : "",
            "revisor_username", a != null ? a.get("revisor_username") : "", "revisor_end_date", a != null ? a.get("revisor_end_date") : "", "images", images));
      }
      Map<String, Object> sq = g(qs, qid);
      questions.add(map("id", qid, "auditorName", str(st.get("auditor")), "type", str(q.get("type")), "commentary", str(sq.get("commentary")),
          "translation", str(q.get("description_tr")), "sortnumber", num(q.get("sortnumber")), "required", num(q.get("required")),
          "photo_required", num(q.get("photo_required")), "is_deficiency", num(q.get("is_deficiency")),
          "show_comment_field", q.containsKey("show_commentfield") ? num(q.get("show_commentfield")) : 1,
          "show_photo_field", q.containsKey("show_photofield") ? num(q.get("show_photofield")) : 1,
          "global_signature", str(sq.get("global_signature")), "infobox_url", str(q.get("infobox_url")),
          "value_min", q.get("value_min"), "value_max", q.get("value_max"), "is_editable", 1, "is_visible", 1, "is_visible_for_dependency", 1,
          "dependencies", deps, "dropdown_dataset_values", l(q.get("dropdown_dataset_values")), "answers", answers));
    }
    return map("id", aid, "type", 1, "name", tour.get("name"), "state", str(st.get("state")).equals("checkedin") ? 1 : 0,
        "signature1", str(sign.get("signature1")), "signature2", str(sign.get("signature2")), "mangel", num(sign.get("mangel")),
        "is_signed", num(sign.get("is_signed")), "day_of_service", sign.get("day_of_service"), "checklist_id", num(c.get("checklistId")),
        "created_at", str(st.get("created")), "contact_name", str(sign.get("contact_name")), "contact_header", str(tour.get("contact_header")),
        "email_header", str(tour.get("email_header")), "emailcc_header", str(tour.get("emailcc_header")), "tourdata_id", num(tour.get("tourdata_id")),
        "canFinish", 1, "canRecreate", num(st.get("canRecreate")), "slugs", slugs,
        "checklist", map("name", str(c.get("name")), "locked", num(c.get("locked")), "terms", str(c.get("terms")),
            "revisetype", num(c.get("revisetype")), "revisors", l(c.get("revisors")), "questions", questions));
  }

  // multipart/form-data: {filename, bytes} of the part with the given name, or null
  static Object[] part(String type, byte[] body, String name) {
    Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
    if (!b.find()) return null;
    for (String p : new String(body, L).split(Pattern.quote("--" + b.group(1)))) {
      int h = p.indexOf("\r\n\r\n");
      if (h < 0 || !p.substring(0, h).contains("name=\"" + name + "\"")) continue;
      Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(p.substring(0, h));
      String data = p.substring(h + 4);
      return new Object[]{f.find() ? f.group(1) : "upload", data.substring(0, data.length() - (data.endsWith("\r\n") ? 2 : 0)).getBytes(L)};
    }
    return null;
  }

  String read(String name) throws IOException { return Files.readString(dir.resolve(name)); }

  static Map<String, String> form(String s) {
    Map<String, String> f = new HashMap<>();
    for (String p : s.split("&"))
      if (p.indexOf('=') > 0) f.put(URLDecoder.decode(p.substring(0, p.indexOf('=')), U), URLDecoder.decode(p.substring(p.indexOf('=') + 1), U));
    return f;
  }

  static String safe(String s) { return s.replaceAll("[^A-Za-z0-9._-]|\\.\\.", "_"); }

  static String now(String format) { return new SimpleDateFormat(format).format(new Date()); }

  static Object[] res(int code, String type, Object body) { return new Object[]{code, type, body}; }

  static Object[] text(int code, String s) { return res(code, "text/plain; charset=utf-8", s); }

  static Object[] json(int code, Object o) { return res(code, "application/json; charset=utf-8", J.w(o)); }

  static Map<String, Object> map(Object... kv) {
    Map<String, Object> r = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
    return r;
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> m(Object o) { return o instanceof Map ? (Map<String, Object>) o : null; }

  static Map<String, Object> g(Map<String, Object> p, String k) { return p.get(k) instanceof Map ? m(p.get(k)) : map(); }

  static Map<String, Object> mm(Map<String, Object> p, String k) { return m(p.computeIfAbsent(k, z -> new LinkedHashMap<String, Object>())); }

  @SuppressWarnings("unchecked")
  static List<Object> l(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

  static String str(Object o) { return o == null ? "" : o instanceof Double && (Double) o == Math.rint((Double) o) ? "" + ((Double) o).longValue() : o.toString(); }

  static long num(Object o) {
    try {
      return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(str(o).trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  // minimal JSON: objects as LinkedHashMap, arrays as ArrayList, numbers as Long or Double
  static final class J {
    final String s;
    int i;

    J(String s) { this.s = s; }

    static Object parse(String s) {
      J j = new J(s);
      Object v = j.val();
      j.ws();
      if (j.i != s.length()) throw new IllegalArgumentException("json: trailing text at " + j.i);
      return v;
    }

    void ws() { while (i < s.length() && s.charAt(i) <= ' ') i++; }

    void expect(char c) {
      ws();
      if (s.charAt(i++) != c) throw new IllegalArgumentException("json: '" + c + "' expected at " + (i - 1));
    }

    Object val() {
      ws();
      char c = s.charAt(i);
      if (c == '{' || c == '[') {
        Map<String, Object> o = new LinkedHashMap<>();
        List<Object> a = new ArrayList<>();
        i++;
        ws();
        if (s.charAt(i) != (c == '{' ? '}' : ']'))
          do {
            if (c == '[') a.add(val());
            else o.put(str(), val(':'));
            ws();
          } while (s.charAt(i) == ',' && i++ >= 0);
        expect(c == '{' ? '}' : ']');
        return c == '{' ? o : a;
      }
      if (c == '"') return str();
      for (String w : List.of("true", "false", "null"))
        if (s.startsWith(w, i)) {
          i += w.length();
          return w.equals("null") ? null : (Object) w.equals("true");
        }
      int b = i;
      while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
      String n = s.substring(b, i);
      if (n.isEmpty()) throw new IllegalArgumentException("json: value expected at " + b);
      return n.matches("-?\\d{1,18}") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
    }

    Object val(char before) {
      expect(before);
      return val();
    }

    String str() {
      expect('"');
      StringBuilder b = new StringBuilder();
      for (char c; (c = s.charAt(i++)) != '"'; b.append(c))
        if (c == '\\') {
          c = s.charAt(i++);
          if ("bfnrt".indexOf(c) >= 0) c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
          else if (c == 'u') {
            c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
            i += 4;
          }
        }
      return b.toString();
    }

    static String w(Object o) {
      StringBuilder b = new StringBuilder();
      w(b, o);
      return b.toString();
    }

    static void w(StringBuilder b, Object o) {
      if (o instanceof Map || o instanceof List) {
        boolean map = o instanceof Map;
        b.append(map ? '{' : '[');
        String sep = "";
        for (Object e : map ? ((Map<?, ?>) o).entrySet() : (List<?>) o) {
          b.append(sep);
          sep = ",";
          if (map) q(b, String.valueOf(((Map.Entry<?, ?>) e).getKey())).append(':');
          w(b, map ? ((Map.Entry<?, ?>) e).getValue() : e);
        }
        b.append(map ? '}' : ']');
      } else if (o instanceof String) q(b, (String) o);
      else b.append(o instanceof Double ? Backend.str(o) : String.valueOf(o));
    }

    static StringBuilder q(StringBuilder b, String s) {
      b.append('"');
      for (char c : s.toCharArray())
        if (c == '"' || c == '\\') b.append('\\').append(c);
        else if (c < ' ') b.append(String.format("\\u%04x", (int) c));
        else b.append(c);
      return b.append('"');
    }
  }
}
