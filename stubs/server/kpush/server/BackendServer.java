/*
 * Stand-in for the kpush app's backend server, which cannot be had: written from the app's calls (every
 * endpoint the app posts to, with the parameters and reply tags it uses), on real state (State) seeded from stubs/server/seed.txt.
 * Plain JDK server (com.sun.net.httpserver) on 127.0.0.1. Requests: form POST (UTF-8) or GET query; replies:
 * HTTP 200 + <neo><code>..</code>..</neo> XML, never an empty element. Profile photos are served from a photo
 * folder (system property kpush.photos, else a temp folder) at /profile/<name>, notice files from
 * stubs/server/files at /file/<name>. GCM pushes are not sent: they are recorded in State.pushes.
 *
 * Start: java -cp <classes> kpush.server.BackendServer [seed file]   (port 18586, seed default
 * stubs/server/seed.txt or -Dkpush.seed); tests: BackendServer.start(port, seedFile) ... stop().
 */
package kpush.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kpush.server.State.Lecture;
import kpush.server.State.Member;
import kpush.server.State.Message;
import kpush.server.State.Notice;
import kpush.server.State.Part;
import kpush.server.State.Room;

public class BackendServer {
	public static final int PORT = 18586;
	static final int PAGE = 20;
	static final Set<String> ENDPOINTS = Set.of("login", "sso_login/decode", "sso_login/encode", "update_device_info",
			"update_receive_gcm", "preference_options/logout", "preference_options/receive_flag", "slidemenu_info",
			"alrim_mbox/new", "alrim_mbox/sender", "alrim_mbox/important", "alrim_mbox/history", "alrim_mbox/search",
			"alrim_mview/important", "alrim_mview/delete", "alrim_mview/sender_delete_all", "alrim_mview/reject_list",
			"alrim_mview/reject_clear", "alrim_mview/newmsg_read_all", "alrim_mview/inbox_delete_all",
			"talk_profile/select", "talk_profile/update", "talk_profile/delete", "talk_profile/image",
			"talk_part_list/addr", "talk_part_list/addr_search", "talk_part_list/campus", "talk_part_list/talklist",
			"talk_part_list/chat_userlist", "talk_chat", "talk_chat_options/confirm_count",
			"talk_chat_options/alrim_flag", "talk_chat_options/alrim_on", "talk_chat_options/alrim_off",
			"talk_chat_options/exit", "talk_chat_options/close", "talk_invite");

	public final State state;
	private final HttpServer http;

	/** Loads the seed and listens on 127.0.0.1:port. */
	public static BackendServer start(int port, Path seedFile) throws IOException {
		String dir = System.getProperty("kpush.photos");
		Path photos = dir != null ? Paths.get(dir) : Files.createTempDirectory("kpush-photos");
		return new BackendServer(port, State.load(seedFile, photos));
	}

	private BackendServer(int port, State state) throws IOException {
		this.state = state;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		String seed = args.length > 0 ? args[0] : System.getProperty("kpush.seed", "stubs/server/seed.txt");
		BackendServer s = start(PORT, Paths.get(seed));
		System.out.println("kpush backend on http://127.0.0.1:" + PORT + "/ (photos in " + s.state.photoDir + ")");
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
		try {
			if (path.startsWith("profile/")) {
				serveFile(ex, state.photoDir, path.substring(8));
				return;
			}
			if (path.startsWith("file/")) {
				serveFile(ex, state.filesDir, path.substring(5));
				return;
			}
			if (!ENDPOINTS.contains(path)) {
				send(ex, 404, "text/plain", "not found".getBytes());
				return;
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (path.equals("talk_profile/image")) {
				String r;
				synchronized (state) {
					r = upload(ctype, body);
				}
				send(ex, 200, "text/plain; charset=UTF-8", r.getBytes(StandardCharsets.UTF_8));
				return;
			}
			Map<String, String> p = new HashMap<>();
			parseForm(ex.getRequestURI().getRawQuery(), p);
			if (!ctype.startsWith("multipart/")) parseForm(new String(body, StandardCharsets.UTF_8), p);
			Xml x;
			synchronized (state) {
				x = route(path, p);
			}
			send(ex, 200, "text/xml; charset=UTF-8", x.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 200, "text/xml; charset=UTF-8", new Xml("01").toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(b);
		}
	}

	private static void serveFile(HttpExchange ex, Path dir, String name) throws IOException {
		Path f = dir.resolve(name);
		if (name.isEmpty() || name.contains("/") || name.contains("..") || !Files.isRegularFile(f)) {
			send(ex, 404, "text/plain", "not found".getBytes());
			return;
		}
		send(ex, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(f));
	}

	/** Missing, "" and "null" all end up as "" (get). */
	private static void parseForm(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
			String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
			p.put(k, v.equals("null") ? "" : v);
		}
	}

	private static String get(Map<String, String> p, String k) {
		return p.getOrDefault(k, "");
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Reply builder: <neo><code/>, top-level tags, then items; empty values become "-", & < > escaped. */
	static final class Xml {
		private final String code;
		private final StringBuilder top = new StringBuilder(), items = new StringBuilder();

		Xml(String code) {
			this.code = code;
		}

		Xml tag(String name, Object value) {
			el(top, name, value);
			return this;
		}

		/** One <item> from name/value pairs. */
		Xml item(Object... kv) {
			items.append("<item>");
			for (int i = 0; i < kv.length; i += 2) el(items, (String) kv[i], kv[i + 1]);
			items.append("</item>");
			return this;
		}

		private static void el(StringBuilder b, String name, Object value) {
			String v = String.valueOf(value);
			if (v.isEmpty()) v = "-";
			v = v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			b.append('<').append(name).append('>').append(v).append("</").append(name).append('>');
		}

		@Override
		public String toString() {
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><neo><code>" + code + "</code>" + top + items + "</neo>";
		}
	}

	// ---- endpoints ----

	private Xml route(String path, Map<String, String> p) throws IOException {
		String u = get(p, "usr_id");
		switch (path) {
		case "login":
			if (u.isEmpty() || get(p, "usr_pw").isEmpty()) return new Xml("02");
			return login(state.member(u), get(p, "usr_pw"));
		case "sso_login/decode":
			if (u.isEmpty()) return new Xml("02");
			return login(state.member(u), null);
		case "sso_login/encode": {
			String token = get(p, "encode_str");
			if (token.isEmpty()) return new Xml("02");
			Member m = state.member(state.ssoTokens.getOrDefault(token, ""));
			if (m == null) return new Xml("03");
			return new Xml("00").tag("usr_id", m.id).tag("usr_name", m.name).tag("return_key", m.id);
		}
		case "update_device_info":
			return updateDevice(p);
		}
		Member me = state.member(u);
		if (me == null) return new Xml(u.isEmpty() ? "02" : "01");
		switch (path) {
		case "update_receive_gcm": {
			Notice n = notice(me, get(p, "id"));
			if (n == null) return new Xml("01");
			n.delivered = true;
			return new Xml("00");
		}
		case "preference_options/logout":
			me.device = null;
			return new Xml("00");
		case "preference_options/receive_flag":
			me.receiveFlag = get(p, "flag").equals("N") ? "N" : "Y";
			return new Xml("00");
		case "slidemenu_info":
			return new Xml("00").tag("ALRIM_COUNT", state.unreadNotices(me.id)).tag("TALK_COUNT", state.unreadTalk(me.id));
		case "alrim_mbox/new", "alrim_mbox/sender", "alrim_mbox/important", "alrim_mbox/history", "alrim_mbox/search":
			return mbox(path.substring(11), me, p);
		case "alrim_mview/important":
		case "alrim_mview/delete": {
			Notice n = notice(me, get(p, "message_id"));
			if (n == null) return new Xml("01");
			if (path.endsWith("delete")) state.notices.remove(n);
			else n.starred = !n.starred;
			return new Xml("00");
		}
		case "alrim_mview/sender_delete_all":
			state.notices.removeIf(n -> n.recipient.equals(me.id) && state.member(n.sender).name.equals(get(p, "sender_name")));
			return new Xml("00");
		case "alrim_mview/newmsg_read_all":
			for (Notice n : state.box(me.id)) n.read = true;
			return new Xml("00");
		case "alrim_mview/inbox_delete_all":
			state.notices.removeIf(n -> n.recipient.equals(me.id));
			return new Xml("00");
		case "alrim_mview/reject_list": {
			Xml x = new Xml("00");
			List<State.Reject> l = state.rejects.stream().filter(r -> r.member().equals(me.id)).toList();
			for (State.Reject r : page(l, get(p, "offset")))
				x.item("ID", r.sender(), "DATE", r.date(), "NAME", state.member(r.sender()).name);
			return x;
		}
		case "alrim_mview/reject_clear":
			return new Xml(state.rejects.removeIf(r -> r.member().equals(me.id) && r.sender().equals(get(p, "mem_id")))
					? "00" : "01");
		case "talk_profile/select":
			return profile(me, p);
		case "talk_profile/update": {
			Member m = state.member(get(p, "profile_usr_id"));
			if (m == null) m = me;
			if (!get(p, "usr_info_flag").isEmpty()) m.infoFlag = get(p, "usr_info_flag");
			if (p.containsKey("usr_comment")) m.comment = get(p, "usr_comment").equals("no-comment") ? "" : get(p, "usr_comment");
			return new Xml("00");
		}
		case "talk_profile/delete": {
			Member m = state.member(get(p, "profile_usr_id"));
			if (m == null) m = me;
			Files.deleteIfExists(state.photoDir.resolve(m.id + ".jpg"));
			m.photo = false;
			return new Xml("00");
		}
		case "talk_part_list/addr":
			return addr(me, p);
		case "talk_part_list/addr_search":
			// no search word (the page's way back after a search): the folder listing of part_code, as addr
			if (get(p, "search").trim().isEmpty()) return addr(me, p);
			return addrSearch(me, get(p, "search").trim().toLowerCase());
		case "talk_part_list/campus":
			return campus(me, p);
		case "talk_part_list/talklist":
			return talklist(me, p);
		case "talk_part_list/chat_userlist":
			return chatUsers(me, get(p, "talk_id"));
		case "talk_chat":
			return talkChat(me, p);
		case "talk_chat_options/confirm_count":
			return confirmCount(get(p, "talk_id"));
		case "talk_chat_options/alrim_flag": {
			Room r = state.room(get(p, "talk_id"));
			return new Xml(r == null ? "01" : "00").tag("ALRIM_FLAG", r != null && r.alrimOff.contains(me.id) ? "N" : "Y");
		}
		case "talk_chat_options/alrim_on":
		case "talk_chat_options/alrim_off": {
			Room r = state.room(get(p, "talk_id"));
			if (r == null) return new Xml("01");
			if (path.endsWith("on")) r.alrimOff.remove(me.id);
			else r.alrimOff.add(me.id);
			return new Xml("00");
		}
		case "talk_chat_options/exit":
			return exit(me, get(p, "talk_id"));
		case "talk_chat_options/close": {
			Room r = state.room(get(p, "talk_id"));
			if (r != null && r.members.contains(me.id)) r.lastRead.put(me.id, state.lastMessageId(r));
			return new Xml("00");
		}
		case "talk_invite":
			return invite(me, p);
		default:
			throw new IllegalStateException(path);
		}
	}

	// ---- auth & device ----

	/** login (password checked) and sso_login/decode (password null: not checked). */
	private Xml login(Member m, String password) {
		if (m == null || (password != null && !password.equals(m.password))) return new Xml("03");
		return new Xml("00").tag("usr_name", m.name).tag("usr_type", m.type).tag("return_key", m.id)
				.tag("usr_info_flag", m.infoFlag);
	}

	private Xml updateDevice(Map<String, String> p) {
		Member m = state.member(get(p, "usr_id"));
		if (m == null) return new Xml(get(p, "usr_id").isEmpty() ? "02" : "01");
		String version = get(p, "version"), mac = get(p, "mac_address"), token = get(p, "device_id");
		if (token.startsWith("Error")) token = "";
		if (!version.isEmpty() && num(version) < State.MIN_VERSION) return new Xml("03");
		State.Device d = m.device;
		// Another device holds the account: compared by MAC when sent, else by token (partial bodies).
		boolean other = d != null && (!mac.isEmpty() ? !d.mac.isEmpty() && !mac.equals(d.mac)
				: !token.isEmpty() && !d.token.isEmpty() && !token.equals(d.token));
		if (other) {
			if (!get(p, "mac_address_flag").equals("Y")) return new Xml("04");
			if (!d.token.isEmpty()) {
				Map<String, String> e = new LinkedHashMap<>();
				e.put("message_flag", "duplication_device");
				e.put("id", m.id);
				state.pushes.add(new State.Push(d.token, e));
			}
			d = null;
		}
		if (d == null) d = m.device = new State.Device();
		if (!token.isEmpty()) {
			for (Member o : state.members.values())
				if (o != m && o.device != null && o.device.token.equals(token)) o.device = null;
			d.token = token;
		}
		if (!get(p, "device_type").isEmpty()) d.type = get(p, "device_type");
		if (!get(p, "phone").isEmpty()) d.phone = get(p, "phone");
		if (!version.isEmpty()) d.version = version;
		if (!mac.isEmpty()) d.mac = mac;
		return new Xml("00");
	}

	// ---- notices ----

	private Notice notice(Member me, String id) {
		for (Notice n : state.notices) if (n.recipient.equals(me.id) && String.valueOf(n.id).equals(id)) return n;
		return null;
	}

	private static <T> List<T> page(List<T> l, String offset) {
		int from = Math.min(Math.max(num(offset), 0), l.size());
		return l.subList(from, Math.min(from + PAGE, l.size()));
	}

	private Xml mbox(String type, Member me, Map<String, String> p) {
		List<Notice> box = state.box(me.id), l = new ArrayList<>();
		Map<String, Integer> perSender = new HashMap<>();
		String name = get(p, "name"), search = get(p, "search").trim();
		for (Notice n : box) {
			boolean in = switch (type) {
			case "new" -> !n.read;
			case "important" -> n.starred;
			case "history" -> name.isEmpty() || state.member(n.sender).name.equals(name);
			case "search" -> !search.isEmpty() && (n.title.contains(search) || n.message.contains(search));
			default -> perSender.merge(n.sender, 1, Integer::sum) == 1; // sender: newest of each
			};
			if (in) l.add(n);
		}
		Xml x = new Xml("00");
		for (Notice n : page(l, get(p, "offset"))) {
			Member s = state.member(n.sender);
			x.item("ID", n.id, "SEQ_ID", n.id, "TITLE", n.title, "MESSAGE", n.message, "DATE", n.datetime.substring(0, 10),
					"DATETIME", n.datetime, "SENDER_NAME", s.name, "FILE_FLAG", n.file, "QUESTION", n.question,
					"PHONE", s.phone, "IMPORTANT", n.starred ? "Y" : "N", "SENDER_ID", s.id,
					"COUNT", type.equals("sender") ? perSender.get(n.sender) : 0);
		}
		return x;
	}

	// ---- profile ----

	private Xml profile(Member me, Map<String, String> p) {
		Member m = state.member(get(p, "profile_usr_id"));
		if (m == null) m = get(p, "profile_usr_id").isEmpty() ? me : null;
		if (m == null) return new Xml("01");
		Part part = state.part(m.part);
		return new Xml("00").item("NAME", m.name, "TEL", m.tel, "EMAIL", m.email, "PHONE", m.phone,
				"PART_NAME", part == null ? "-" : part.name(), "FILENAME", m.filename(),
				"COMMENT", m.comment.isEmpty() ? "no-comment" : m.comment, "INFO_FLAG", m.infoFlag,
				"INSTALL_FG", m.device != null ? "yes" : "no");
	}

	/** talk_profile/image: multipart; first file part; user from a usr_id field or the file name <login_id>.jpg. */
	private String upload(String ctype, byte[] body) throws IOException {
		int b = ctype.indexOf("boundary=");
		if (b < 0) return "fail";
		String boundary = ctype.substring(b + 9).split(";")[0].replace("\"", "").trim();
		String all = new String(body, StandardCharsets.ISO_8859_1), fileName = null, user = "";
		byte[] data = null;
		for (String part : all.split(Pattern.quote("--" + boundary))) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0) continue;
			String head = part.substring(0, h), content = part.substring(h + 4);
			if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
			Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (fn.find()) {
				if (data == null) {
					fileName = fn.group(1).replaceAll(".*[/\\\\]", "");
					data = content.getBytes(StandardCharsets.ISO_8859_1);
				}
			} else if (head.contains("name=\"usr_id\"")) {
				user = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).trim();
			}
		}
		if (data == null) return "fail";
		Member m = state.member(user.isEmpty() ? fileName.replaceAll("\\.[^.]*$", "") : user);
		if (m == null) return "fail";
		Files.write(state.photoDir.resolve(m.id + ".jpg"), data);
		m.photo = true;
		return "succ";
	}

	// ---- talk_part_list ----

	/** A list row with every tag (§5), in one order; talklist rows add MESSAGE DATE RCP_COUNT. */
	private static Object[] row(String id, String type, String name, Object count, String filename, String comment,
			String install, String partName, String cls, String grade, String univ, String term) {
		return new Object[] {"ID", id, "TYPE", type, "NAME", name, "COUNT", count, "FILENAME", filename,
				"COMMENT", comment.isEmpty() ? "no-comment" : comment, "INSTALL_FG", install, "PART_NAME", partName,
				"CLASS", cls, "GRADE", grade, "UNIV_TYPE", univ, "TERM", term};
	}

	private Object[] userRow(Member m, String type) {
		Part part = state.part(m.part);
		return row(m.id, type, m.name, 0, m.filename(), m.comment, m.device != null ? "yes" : "no-install",
				part == null ? "-" : part.name(), "-", m.grade, "-", "-");
	}

	private Object[] partRow(String type, String id, Part p) {
		Part parent = state.part(p.parent());
		return row(id, type, p.name(), membersUnder(p.code()), "-", "", "-", parent == null ? "-" : parent.name(),
				"-", "-", "-", "-");
	}

	private int membersUnder(String code) {
		int n = (int) state.members.values().stream().filter(m -> m.part.equals(code)).count();
		for (Part c : state.parts) if (c.parent().equals(code)) n += membersUnder(c.code());
		return n;
	}

	/**
	 * Organisation tree. Root (part_code ""/0/-): PART_MY (own part) + top parts. A part: BEFORE_PART (ID = parent
	 * code, 0 = root), sub-parts, members. Folder rows carry CLASS "-", so the app's adapters send the code as
	 * lect_id (+ lect_class "-"): lect_id is taken as the part code when part_code is absent.
	 */
	private Xml addr(Member me, Map<String, String> p) {
		String code = !get(p, "part_code").isEmpty() ? get(p, "part_code") : get(p, "lect_id");
		Xml x = new Xml("00");
		boolean root = code.isEmpty() || code.equals("0") || code.equals("-");
		Part cur = root ? null : state.part(code);
		if (root) {
			Part mine = state.part(me.part);
			if (mine != null) x.item(partRow("PART_MY", mine.code(), mine));
		} else if (cur == null) {
			return x;
		} else {
			x.item(partRow("BEFORE_PART", state.part(cur.parent()) == null ? "0" : cur.parent(), cur));
		}
		for (Part c : state.parts) if (c.parent().equals(root ? "0" : code)) x.item(partRow("PART", c.code(), c));
		if (!root) for (Member m : state.members.values()) if (m.part.equals(code)) x.item(userRow(m, "USER"));
		return x;
	}

	private Xml addrSearch(Member me, String s) {
		Xml x = new Xml("00");
		for (Member m : state.members.values()) {
			Part part = state.part(m.part);
			if (m.name.toLowerCase().contains(s) || m.id.toLowerCase().contains(s)
					|| (part != null && part.name().toLowerCase().contains(s))) x.item(userRow(m, "USER"));
		}
		return x;
	}

	/** Root: the member's lectures (TYPE LECT); lect_id (+ lect_class): BEFORE_PART (ID "-" = root) + members. */
	private Xml campus(Member me, Map<String, String> p) {
		String id = get(p, "lect_id"), cls = get(p, "lect_class");
		Xml x = new Xml("00");
		if (id.isEmpty() || id.equals("-")) {
			for (Lecture l : state.lectures)
				if (l.members().contains(me.id)) x.item(row(l.id(), "LECT", l.name(), l.members().size(), "-", "", "-",
						"-", l.lectClass(), "-", l.univType(), l.term()));
			return x;
		}
		Lecture lect = state.lectures.stream().filter(l -> l.id().equals(id) && l.lectClass().equals(cls)).findFirst()
				.orElse(state.lectures.stream().filter(l -> l.id().equals(id)).findFirst().orElse(null));
		if (lect == null) return x;
		x.item(row("-", "BEFORE_PART", lect.name(), lect.members().size(), "-", "", "-", "-", lect.lectClass(), "-",
				lect.univType(), lect.term()));
		for (String mid : lect.members()) x.item(userRow(state.member(mid), "USER"));
		return x;
	}

	/** The member's rooms, latest activity first. */
	private Xml talklist(Member me, Map<String, String> p) {
		List<Room> l = new ArrayList<>();
		for (Room r : state.rooms) if (r.members.contains(me.id)) l.add(r);
		l.sort((a, b) -> Long.compare(state.lastMessageId(b), state.lastMessageId(a)));
		Xml x = new Xml("00");
		for (Room r : page(l, get(p, "offset"))) {
			List<String> names = new ArrayList<>();
			Member partner = null;
			for (String id : r.members) if (!id.equals(me.id)) names.add((partner = state.member(id)).name);
			List<Message> ms = state.messagesOf(r.id);
			Message last = ms.isEmpty() ? null : ms.get(ms.size() - 1);
			Object[] row = row(r.id, "TALK", names.isEmpty() ? "no-name" : String.join(", ", names),
					state.unread(r, me.id), names.size() == 1 ? partner.filename() : "no-image", "", "yes", "-", "-",
					"-", "-", "-");
			List<Object> all = new ArrayList<>(List.of(row));
			all.addAll(List.of("MESSAGE", last == null ? "no-message" : last.text(), "DATE",
					last == null ? "no-date" : last.date(), "RCP_COUNT", names.size()));
			x.item(all.toArray());
		}
		return x;
	}

	/** Members of the room (TYPE USER, requester included), then those who left (TYPE EXIT). */
	private Xml chatUsers(Member me, String talkId) {
		Room r = state.room(talkId);
		if (r == null) return new Xml("01");
		Xml x = new Xml("00");
		for (String id : r.members) x.item(userRow(state.member(id), "USER"));
		for (String id : r.left) if (!r.members.contains(id)) x.item(userRow(state.member(id), "EXIT"));
		return x;
	}

	// ---- chat ----

	private static String undo(String s) {
		return s.replace("NEODAYSCHA2", "'").replace("NEODAYSCHA3", "\"").replace("NEODAYSCHA4", "\\");
	}

	private void messageItem(Xml x, Message m) {
		Member s = state.member(m.sender());
		x.item("ID", m.id(), "SEND_ID", m.sender(), "NAME", s == null ? State.SYSTEM : s.name, "MESSAGE", m.text(),
				"DATE", m.date(), "TALK_ID", m.room(), "TYPE", m.type(), "PROFILE_IMG", s == null ? "no-image" : s.filename());
	}

	private Set<String> ids(Member me, String receiveIds) {
		Set<String> ids = new LinkedHashSet<>();
		if (me != null) ids.add(me.id);
		for (String id : receiveIds.split(",")) if (state.member(id.trim()) != null) ids.add(id.trim());
		return ids;
	}

	/**
	 * Send (message non-empty) and poll. talk_id "": the room of {usr_id} + receive_ids, created only to send;
	 * one item (its latest message, with TALK_ID) or none. Else: messages above max_id, ascending; the caller's
	 * last-read moves to the room's latest message.
	 */
	private Xml talkChat(Member me, Map<String, String> p) {
		String talkId = get(p, "talk_id"), msg = get(p, "message");
		Xml x = new Xml("00");
		if (talkId.isEmpty()) {
			Set<String> ids = ids(me, get(p, "receive_ids"));
			Room r = state.findRoom(ids);
			if (r == null) {
				if (msg.isEmpty() || ids.size() < 2) return x;
				r = state.createRoom(ids);
			}
			if (!msg.isEmpty()) state.addMessage(r, me.id, undo(msg), "chat", me);
			List<Message> ms = state.messagesOf(r.id);
			if (!ms.isEmpty()) messageItem(x, ms.get(ms.size() - 1));
			return x;
		}
		Room r = state.room(talkId);
		if (r == null || !r.members.contains(me.id)) return new Xml("01");
		if (!msg.isEmpty()) state.addMessage(r, me.id, undo(msg), "chat", me);
		long max = num(get(p, "max_id"));
		for (Message m : state.messagesOf(r.id)) if (m.id() > max) messageItem(x, m);
		r.lastRead.put(me.id, state.lastMessageId(r));
		return x;
	}

	private Xml confirmCount(String talkId) {
		Xml x = new Xml("00");
		Room r = state.room(talkId);
		if (r == null) return x;
		for (Message m : state.messagesOf(r.id)) {
			if (m.sender().equals(State.SYSTEM)) continue;
			int n = 0;
			for (String id : r.members) if (!id.equals(m.sender()) && r.lastRead.getOrDefault(id, 0L) < m.id()) n++;
			if (n > 0) x.item("ID", m.id(), "NOT_CONFIRM_COUNT", n);
		}
		return x;
	}

	private Xml exit(Member me, String talkId) {
		Room r = state.room(talkId);
		if (r == null || !r.members.remove(me.id)) return new Xml("01");
		r.left.add(me.id);
		if (r.members.isEmpty()) state.dropRoom(r);
		else state.addMessage(r, State.SYSTEM, me.name + " 님이 나갔습니다.", "exit", null);
		return new Xml("00");
	}

	/** Adds the users; a 1:1 room becomes a new group room. Replies TALK_ID. */
	private Xml invite(Member me, Map<String, String> p) {
		Room r = state.room(get(p, "talk_id"));
		if (r == null || !r.members.contains(me.id)) return new Xml("01");
		Set<String> add = ids(null, get(p, "receive_ids"));
		add.removeAll(r.members);
		if (add.isEmpty()) return new Xml("00").tag("TALK_ID", r.id);
		if (r.members.size() == 2) {
			Set<String> all = new LinkedHashSet<>(r.members);
			all.addAll(add);
			r = state.createRoom(all);
		} else {
			long last = state.lastMessageId(r);
			for (String id : add) r.lastRead.put(id, last);
			r.members.addAll(add);
			r.left.removeAll(add);
		}
		List<String> names = new ArrayList<>();
		for (String id : add) names.add(state.member(id).name);
		state.addMessage(r, State.SYSTEM, me.name + " 님이 " + String.join(", ", names) + " 님을 초대했습니다.", "invite", me);
		return new Xml("00").tag("TALK_ID", r.id);
	}
}
