// A stand-in for the app's web API (http://api.app.example/android/<name>/, the update file that
// app_info links, and http://stats.example/stats/), for running and testing the app here.
// JDK 17 only. Start: java stubs/ApiServer.java [port] [seedfile] [address]
// (defaults: 80, stubs/seed.txt, 127.0.0.1)
// and point the host names at it with -Djdk.net.hosts.file=stubs/hosts in the app's JVM.
// Users, sessions, posts, comments, likes, reports, suggestions, messages and install reports live
// in memory, loaded from the seed file; every answer is computed from them. Sessions: cookies
// sessionid and csrftoken, set on the first request without a known sessionid; a POST with a
// known sessionid needs the header X-CSRFToken equal to that session's token, or gets 403.
// For tests: GET /_state/ dumps what the server holds, POST /_reset/ reloads the seed.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers every request through one handler that holds the class lock, merges the query string and
 * any POST form body into one map, and routes by path: /android/ names go through the session and
 * CSRF check to the API dispatcher, and other paths go to the install counter, the generated app
 * file, the state dump or the reload. An API path is split at its last slash into a name and an
 * optional numeric id, and form names answered with GET return only the session's login state. All
 * data sits in static in-memory lists that load() rebuilds from the seed file, so main calls it
 * before the server starts, and new ids come from counters set to one past the loaded maximum. A
 * NoSuchElementException becomes 404, an IllegalArgumentException (including a
 * NumberFormatException from a bad id) becomes 400, and any other exception becomes 500, each as
 * JSON with success false. Replies are insertion-ordered maps built by o() and written by the
 * small JSON writer at the end.
 */
public class ApiServer {
    static final int PAGE = 10, TOP = 20, HOT_LIKES = 2;
    static final long HOUR = 3600_000L;
    static final Map<String, String> SECTIONS = Map.of("del", "دلنوشته", "talk", "بحث", "hadis", "حدیث", "monasebat", "مناسبت");
    // Search types as SearchDialog numbers them; an empty type searches every section.
    static final Map<String, String> SEARCH_TYPES = Map.of("1", "del", "2", "talk", "3", "monasebat", "4", "hadis");
    static final String OTHER = "#E6E6E6", MINE = "#2F5D8A";
    static final String NEED_LOGIN = "برای این کار ابتدا وارد حساب کاربری خود شوید.";

    static class User { long id, joined, last; String name, pass, email; }
    static class Post { long id, time; String section, text; User author; Set<User> likes = new LinkedHashSet<>(); }
    static class Comment { long id, time; Post post; User author; String text; Set<User> likes = new LinkedHashSet<>(); }
    static class Message { long id, time; String title, text; Post post; }
    static class Session { String id, csrf, remember = ""; User user; }

    static String seedFile;
    static List<User> users;
    static List<Post> posts;
    static List<Comment> comments;
    static List<Message> messages;
    static Map<String, Session> sessions;
    static List<Map<String, Object>> reports, suggestions, forgets, installs;
    static String appVersion, appLink, appChanges;
    static byte[] appFile;
    static long nextUser, nextPost, nextComment;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        seedFile = args.length > 1 ? args[1] : "stubs/seed.txt";
        load();
        String address = args.length > 2 ? args[2] : "127.0.0.1";
        HttpServer server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/", ApiServer::serve);
        server.start();
        System.out.println("ApiServer listening on " + address + ":" + port + " with " + seedFile);
    }

    // Seed lines (fields split by '|', ages in hours before now, likers are usernames):
    // user|id|username|password|email|age   post|id|section|author|age|likers|text
    // comment|postId|author|age|likers|text   message|id|title|text|postId or empty|age
    // app|version|file size in bytes|download link|changes
    static void load() throws Exception {
        users = new ArrayList<>(); posts = new ArrayList<>(); comments = new ArrayList<>();
        messages = new ArrayList<>(); sessions = new HashMap<>(); reports = new ArrayList<>();
        suggestions = new ArrayList<>(); forgets = new ArrayList<>(); installs = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (String line : Files.readAllLines(Path.of(seedFile), UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "user" -> {
                    User u = new User();
                    u.id = Long.parseLong(f[1]); u.name = f[2]; u.pass = f[3]; u.email = f[4];
                    u.joined = u.last = ago(now, f[5]);
                    users.add(u);
                }
                case "post" -> {
                    Post p = new Post();
                    p.id = Long.parseLong(f[1]); p.section = f[2]; p.author = byName(f[3]);
                    p.time = ago(now, f[4]); likers(f[5], p.likes); p.text = f[6];
                    posts.add(p);
                }
                case "comment" -> {
                    Comment c = new Comment();
                    c.id = comments.size() + 1; c.post = post(Long.parseLong(f[1])); c.author = byName(f[2]);
                    c.time = ago(now, f[3]); likers(f[4], c.likes); c.text = f[5];
                    comments.add(c);
                }
                case "message" -> {
                    Message m = new Message();
                    m.id = Long.parseLong(f[1]); m.title = f[2]; m.text = f[3];
                    m.post = f[4].isEmpty() ? null : post(Long.parseLong(f[4])); m.time = ago(now, f[5]);
                    messages.add(m);
                }
                case "app" -> {
                    appVersion = f[1]; appLink = f[3]; appChanges = f[4];
                    appFile = new byte[Integer.parseInt(f[2])];
                    for (int i = 0; i < appFile.length; i++) appFile[i] = (byte) (i * 31 + 7);
                }
                default -> throw new IllegalArgumentException("bad seed line: " + line);
            }
        }
        for (Post p : posts) p.author.last = Math.max(p.author.last, p.time);
        for (Comment c : comments) c.author.last = Math.max(c.author.last, c.time);
        nextUser = users.stream().mapToLong(u -> u.id).max().orElse(0) + 1;
        nextPost = posts.stream().mapToLong(p -> p.id).max().orElse(100) + 1;
        nextComment = comments.size() + 1;
    }

    static long ago(long now, String hours) { return now - (long) (Double.parseDouble(hours) * HOUR); }

    static void likers(String names, Set<User> into) {
        for (String n : names.split(",")) if (!n.isBlank()) into.add(byName(n.trim()));
    }

    static User byName(String name) {
        User u = find(users, x -> x.name.equals(name));
        if (u == null) throw new IllegalArgumentException("no user " + name);
        return u;
    }

    static <T> T find(List<T> list, Predicate<T> p) { return list.stream().filter(p).findFirst().orElse(null); }

    static Post post(long id) {
        Post p = find(posts, x -> x.id == id);
        if (p == null) throw new NoSuchElementException("این پست یافت نشد.");
        return p;
    }

    static void serve(HttpExchange x) {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Object r;
            synchronized (ApiServer.class) {
                String path = x.getRequestURI().getPath();
                boolean isPost = x.getRequestMethod().equalsIgnoreCase("POST");
                Map<String, String> q = form(x.getRequestURI().getRawQuery());
                if (isPost) q.putAll(form(new String(x.getRequestBody().readAllBytes(), UTF_8)));
                if (path.startsWith("/android/")) {
                    Session s = session(x, isPost);
                    if (s == null) { status = 403; r = Map.of("m", "CSRF token missing or incorrect"); }
                    else r = api(path.substring(9).replaceAll("/+$", ""), q, isPost, s);
                } else if (path.matches("/stats/?")) {
                    r = stats(q);
                } else if (appLink != null && path.equals(java.net.URI.create(appLink).getPath())) {
                    r = null; type = "application/vnd.android.package-archive";
                } else if (path.equals("/_state/")) {
                    r = state();
                } else if (path.equals("/_reset/") && isPost) {
                    load(); r = o("success", true);
                } else {
                    throw new NoSuchElementException("not found: " + path);
                }
                out = r == null ? appFile : json(r).getBytes(UTF_8);
            }
        } catch (NoSuchElementException e) {
            status = 404; out = json(o("success", false, "m", e.getMessage())).getBytes(UTF_8);
        } catch (IllegalArgumentException e) {
            status = 400; out = json(o("success", false, "m", String.valueOf(e.getMessage()))).getBytes(UTF_8);
        } catch (Exception e) {
            status = 500; out = json(o("success", false, "m", e.toString())).getBytes(UTF_8);
        }
        try (x) {
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(status, out.length);
            x.getResponseBody().write(out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return m;
    }

    static Session session(HttpExchange x, boolean isPost) {
        Map<String, String> cookies = new HashMap<>();
        for (String h : x.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : h.split(";")) {
                int i = c.indexOf('=');
                if (i > 0) cookies.put(c.substring(0, i).trim(), c.substring(i + 1).trim());
            }
        Session s = sessions.get(cookies.get("sessionid"));
        if (s == null) {
            s = new Session();
            s.id = UUID.randomUUID().toString().replace("-", "");
            s.csrf = UUID.randomUUID().toString().replace("-", "");
            sessions.put(s.id, s);
            x.getResponseHeaders().add("Set-Cookie", "sessionid=" + s.id + "; Path=/");
            x.getResponseHeaders().add("Set-Cookie", "csrftoken=" + s.csrf + "; Path=/");
        } else if (isPost && !s.csrf.equals(x.getRequestHeaders().getFirst("X-CSRFToken"))) {
            return null;
        }
        if (s.user != null) s.user.last = System.currentTimeMillis();
        return s;
    }

    static Object api(String name, Map<String, String> q, boolean isPost, Session s) {
        User me = s.user;
        int slash = name.lastIndexOf('/');
        String head = slash < 0 ? name : name.substring(0, slash);
        long id = slash < 0 ? 0 : Long.parseLong(name.substring(slash + 1));
        boolean hasId = slash >= 0;
        String p = q.getOrDefault("p", "");
        long now = System.currentTimeMillis();
        boolean isForm = Set.of("login", "signup", "forget", "edit_profile", "send_suggestion").contains(head);
        if (isForm && !isPost) return loginState(s);
        switch (head) {
            case "login" -> {
                String un = q.getOrDefault("username", "").trim(), pw = q.getOrDefault("password", "");
                if (un.isEmpty() || pw.isEmpty()) return fail(s, "لطفا نام کاربری و رمز عبور را وارد نمایید.");
                User u = find(users, x -> x.name.equals(un));
                if (u == null || !u.pass.equals(pw)) return fail(s, "نام کاربری یا رمز عبور اشتباه است.");
                s.user = u; s.remember = q.getOrDefault("remember", ""); u.last = now;
                return with(loginState(s), "success", true);
            }
            case "logout" -> { s.user = null; return o("login", false, "success", true); }
            case "signup" -> {
                String un = q.getOrDefault("username", "").trim(), em = q.getOrDefault("email", "").trim(),
                        pw = q.getOrDefault("password", "");
                if (un.isEmpty() || em.isEmpty() || pw.isEmpty()) return fail(s, "لطفا همه موارد را وارد نمایید.");
                if (find(users, x -> x.name.equals(un)) != null) return fail(s, "این نام کاربری قبلا ثبت شده است.");
                if (find(users, x -> x.email.equalsIgnoreCase(em)) != null) return fail(s, "این ایمیل قبلا ثبت شده است.");
                User u = new User();
                u.id = nextUser++; u.name = un; u.email = em; u.pass = pw; u.joined = u.last = now;
                users.add(u);
                return o("success", true, "login", me != null);
            }
            case "forget" -> {
                String em = q.getOrDefault("email", "").trim();
                if (em.isEmpty()) return fail(s, "لطفا ایمیل خود را وارد نمایید.");
                User u = find(users, x -> x.email.equalsIgnoreCase(em));
                if (u == null) return fail(s, "کاربری با این ایمیل ثبت نشده است.");
                forgets.add(o("user", u.name, "email", u.email, "date", date(now)));
                return o("success", true, "login", me != null);
            }
            case "edit_profile" -> {
                if (me == null) return fail(s, NEED_LOGIN);
                String un = q.getOrDefault("username", "").trim(), em = q.getOrDefault("email", "").trim();
                if (un.isEmpty() || em.isEmpty()) return fail(s, "لطفا نام کاربری و ایمیل را وارد نمایید.");
                if (find(users, x -> x != me && x.name.equals(un)) != null) return fail(s, "این نام کاربری قبلا ثبت شده است.");
                if (find(users, x -> x != me && x.email.equalsIgnoreCase(em)) != null) return fail(s, "این ایمیل قبلا ثبت شده است.");
                me.name = un; me.email = em;
                return with(loginState(s), "success", true);
            }
            case "send_suggestion" -> {
                String title = q.getOrDefault("title", "").trim(), body = q.getOrDefault("body", "").trim();
                if (title.isEmpty() || body.isEmpty()) return fail(s, "لطفا عنوان و متن پیام را وارد نمایید.");
                suggestions.add(o("type", q.getOrDefault("sug_type", ""), "title", title, "body", body,
                        "email", q.getOrDefault("email", ""), "phone", q.getOrDefault("phone", ""),
                        "user", me == null ? null : me.name, "date", date(now)));
                return o("success", true, "login", me != null);
            }
            case "app_info" -> {
                String size = appFile.length >= 1 << 20
                        ? String.format(Locale.ROOT, "%.1f مگابایت", appFile.length / 1048576.0)
                        : (appFile.length + 1023) / 1024 + " کیلوبایت";
                return o("v", appVersion, "s", size, "c", appChanges, "l", appLink);
            }
            case "list" -> {
                Stream<Post> list = listed(p).stream();
                return postsJson((hasId ? list.filter(x -> x.id > id) : list.limit(PAGE)), me);
            }
            case "next_list" -> { return postsJson(listed(p).stream().filter(x -> x.id < id).limit(PAGE), me); }
            case "send_post" -> {
                if (me == null) return fail(s, NEED_LOGIN);
                if (!SECTIONS.containsKey(p)) return fail(s, "در این بخش نمی توان پست فرستاد.");
                String text = q.getOrDefault("text", "");
                if (plain(text).isBlank()) return fail(s, "لطفا متن پست را وارد نمایید.");
                Post np = new Post();
                np.id = nextPost++; np.section = p; np.author = me; np.text = text; np.time = now;
                posts.add(np);
                return o("success", true, "login", true, "d", np.id);
            }
            case "report_post" -> {
                Post rp = post(id);
                reports.add(o("post", rp.id, "user", me == null ? null : me.name, "date", date(now)));
                return o("success", true, "login", me != null);
            }
            case "fav_list" -> {
                long from = since(p, now);
                return postsJson(posts.stream().filter(x -> x.time >= from && !x.likes.isEmpty())
                        .sorted(Comparator.comparingInt((Post x) -> x.likes.size()).thenComparingLong(x -> x.id).reversed())
                        .limit(TOP), me);
            }
            case "page" -> {
                Post pp = post(id);
                return with(postJson(pp, me), "cj", commentsJson(pp, me));
            }
            case "comment" -> {
                Post pp = post(id);
                if (me == null) return fail(s, NEED_LOGIN);
                String text = q.getOrDefault("text", "");
                if (plain(text).isBlank()) return fail(s, "لطفا متن پیام را وارد نمایید.");
                Comment c = new Comment();
                c.id = nextComment++; c.post = pp; c.author = me; c.text = text; c.time = now;
                comments.add(c);
                return o("success", true, "login", true, "c", commentsJson(pp, me));
            }
            case "like_post", "like_comment" -> {
                Set<User> likes;
                if (head.equals("like_post")) likes = post(id).likes;
                else {
                    Comment c = find(comments, x -> x.id == id);
                    if (c == null) throw new NoSuchElementException("این نظر یافت نشد.");
                    likes = c.likes;
                }
                if (me != null && !likes.remove(me)) likes.add(me);
                return o("s", me != null && likes.contains(me) ? "on" : "off", "lc", "" + likes.size(), "login", me != null);
            }
            case "search" -> {
                String t = q.getOrDefault("t", "").trim().toLowerCase(), ty = q.getOrDefault("ty", "").trim();
                String section = ty.isEmpty() ? null : SEARCH_TYPES.get(ty);
                if (!ty.isEmpty() && section == null) throw new IllegalArgumentException("unknown search type " + ty);
                long f = Long.parseLong(q.getOrDefault("f", "" + Long.MAX_VALUE));
                return o("d", postsJson(newest(posts.stream()).filter(x -> !t.isEmpty() && x.id < f
                        && (section == null || x.section.equals(section)) && plain(x.text).toLowerCase().contains(t)).limit(PAGE), me));
            }
            case "user" -> {
                String un = q.getOrDefault("u", "").trim();
                User u = find(users, x -> x.name.equals(un));
                if (u == null) throw new NoSuchElementException("کاربر یافت نشد.");
                Stream<Post> list = newest(posts.stream()).filter(x -> x.author == u);
                if (q.containsKey("l")) list = list.filter(x -> x.id > Long.parseLong(q.get("l")));
                else list = list.filter(x -> x.id < Long.parseLong(q.getOrDefault("f", "" + Long.MAX_VALUE))).limit(PAGE);
                return with(userJson(u, 0), "d", postsJson(list, me));
            }
            case "users" -> {
                long from = since(p, now);
                return users.stream().map(u -> userJson(u, from))
                        .filter(u -> from == 0 || Integer.parseInt((String) u.get("p")) + Integer.parseInt((String) u.get("c")) > 0)
                        .sorted(Comparator.comparingInt((Map<String, Object> u) -> -Integer.parseInt((String) u.get("p"))
                                - Integer.parseInt((String) u.get("c"))).thenComparingLong(u -> (Long) u.get("i")))
                        .limit(TOP).toList();
            }
            case "user_search" -> {
                String t = q.getOrDefault("t", "").trim().toLowerCase();
                long f = Long.parseLong(q.getOrDefault("f", "" + Long.MAX_VALUE));
                return o("d", users.stream().filter(u -> !t.isEmpty() && u.id < f && u.name.toLowerCase().contains(t))
                        .sorted(Comparator.comparingLong((User u) -> u.id).reversed()).limit(PAGE).map(u -> userJson(u, 0)).toList());
            }
            case "messages" -> {
                return messages.stream().filter(m -> m.id > id).sorted(Comparator.comparingLong(m -> m.id)).map(m -> {
                    Map<String, Object> j = o("n", m.title, "t", m.text, "m", m.time, "i", m.id);
                    if (m.post != null) j.put("ms", o("n", m.post.author.name, "de", m.post.text, "da", date(m.post.time),
                            "rc", "" + m.post.likes.size(), "d", m.post.id, "f", me != null && m.post.likes.contains(me)));
                    return j;
                }).toList();
            }
            case "last_post_count" -> { return o("c", posts.stream().filter(x -> x.id > id).count()); }
            default -> throw new NoSuchElementException("unknown API name: " + name);
        }
    }

    static Map<String, Object> loginState(Session s) {
        return s.user == null ? o("login", false) : o("login", true, "user", o("u", s.user.name, "e", s.user.email));
    }

    static Map<String, Object> fail(Session s, String message) {
        return o("success", false, "login", s.user != null, "m", message);
    }

    // The posts of a list name, newest first: a section, or "hot" (posts of every section with at
    // least HOT_LIKES likes).
    static List<Post> listed(String p) {
        if (!p.equals("hot") && !SECTIONS.containsKey(p)) throw new IllegalArgumentException("unknown list " + p);
        return newest(posts.stream()).filter(x -> p.equals("hot") ? x.likes.size() >= HOT_LIKES : x.section.equals(p)).toList();
    }

    static Stream<Post> newest(Stream<Post> s) { return s.sorted(Comparator.comparingLong((Post x) -> x.id).reversed()); }

    static long since(String period, long now) {
        return switch (period) {
            case "all" -> 0;
            case "month" -> now - 30 * 24 * HOUR;
            case "week" -> now - 7 * 24 * HOUR;
            default -> throw new IllegalArgumentException("unknown period " + period);
        };
    }

    static String plain(String html) { return html.replaceAll("<[^>]*>", ""); }

    static String date(long t) { return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(t)); }

    static Map<String, Object> postJson(Post p, User me) {
        return o("n", p.author.name, "de", p.text, "da", date(p.time), "co", p.author == me ? MINE : OTHER,
                "lc", "" + p.likes.size(), "cc", "" + comments.stream().filter(c -> c.post == p).count(),
                "ty", SECTIONS.get(p.section), "d", p.id, "f", me != null && p.likes.contains(me));
    }

    static List<Map<String, Object>> postsJson(Stream<Post> s, User me) { return s.map(p -> postJson(p, me)).toList(); }

    static List<Map<String, Object>> commentsJson(Post p, User me) {
        return comments.stream().filter(c -> c.post == p).sorted(Comparator.comparingLong((Comment c) -> c.id).reversed()).map(c -> o("i", c.id, "l", "" + c.likes.size(), "u", c.author.name,
                "t", c.text, "d", date(c.time), "co", c.author == me ? MINE : OTHER, "f", me != null && c.likes.contains(me),
                "m", c.author == me, "c", List.of())).toList();
    }

    // Post and comment counts from the given time on.
    static Map<String, Object> userJson(User u, long from) {
        return o("u", u.name, "p", "" + posts.stream().filter(x -> x.author == u && x.time >= from).count(),
                "c", "" + comments.stream().filter(x -> x.author == u && x.time >= from).count(),
                "da", date(u.joined), "l", date(u.last), "i", u.id);
    }

    static Object stats(Map<String, String> q) {
        String app = q.getOrDefault("app_name", ""), version = q.getOrDefault("version", "");
        if (app.isEmpty() || version.isEmpty()) throw new IllegalArgumentException("app_name and version are needed");
        installs.add(o("app_name", app, "version", version, "date", date(System.currentTimeMillis())));
        return o("success", true, "count", installs.size());
    }

    static Object state() {
        return o("users", users.stream().map(u -> o("id", u.id, "username", u.name, "email", u.email,
                        "joined", date(u.joined), "last", date(u.last))).toList(),
                "sessions", sessions.values().stream().filter(s -> s.user != null)
                        .map(s -> o("user", s.user.name, "remember", s.remember)).toList(),
                "posts", posts.stream().map(p -> o("id", p.id, "section", p.section, "author", p.author.name,
                        "text", p.text, "date", date(p.time), "likes", names(p.likes))).toList(),
                "comments", comments.stream().map(c -> o("id", c.id, "post", c.post.id, "author", c.author.name,
                        "text", c.text, "likes", names(c.likes))).toList(),
                "reports", reports, "suggestions", suggestions, "forgets", forgets, "installs", installs,
                "messages", messages.stream().map(m -> o("id", m.id, "title", m.title, "text", m.text,
                        "post", m.post == null ? null : m.post.id)).toList(),
                "app", o("v", appVersion, "l", appLink, "bytes", appFile.length));
    }

    static List<String> names(Set<User> us) { return us.stream().map(u -> u.name).toList(); }

    static Map<String, Object> o(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> with(Map<String, Object> m, String key, Object value) { m.put(key, value); return m; }

    // A tiny JSON writer: maps, collections, strings, numbers, booleans and null.
    static String json(Object v) {
        if (v instanceof Map<?, ?> m)
            return m.entrySet().stream().map(e -> json(e.getKey().toString()) + ":" + json(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        if (v instanceof Collection<?> c) return c.stream().map(ApiServer::json).collect(Collectors.joining(",", "[", "]"));
        if (v instanceof String s) {
            StringBuilder b = new StringBuilder("\"");
            for (char ch : s.toCharArray()) {
                if (ch == '"' || ch == '\\') b.append('\\').append(ch);
                else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
                else b.append(ch);
            }
            return b.append('"').toString();
        }
        return String.valueOf(v);
    }
}
