package ssostub;

import com.alibaba.fastjson.JSON;
import com.garvalio.sso.client.config.SSOConfig;
import com.garvalio.sso.data.rsa.RSAKey;
import com.garvalio.sso.data.ticket.RootTicket;
import com.garvalio.sso.data.ticket.Ticket;
import com.garvalio.sso.util.EncryptUtil;

import java.net.URI;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the SSO server, which can't be had here: answers /sso/server/* as SSOClient reads it,
 * for a few users held in memory, on the port of sso.baseUrl. Tickets are Ticket objects in JSON,
 * encrypted with the project's own EncryptUtil and sso.secret. Built with the tests, not shipped.
 * ProviderStub, in the same process, stands in for QQ, Weibo and Weixin.
 */
@SpringBootApplication
@RestController
@RequestMapping("/sso/server")
public class SSOServerStub {
	record User(String loginName, String password, String userId, String userName, List<String> roles) {
	}

	private static ConfigurableApplicationContext context;

	private final Map<String, User> users = new ConcurrentHashMap<>(Map.of(
			"admin", new User("admin", "admin123", "1", "Administrator", List.of("r1")),
			"guest", new User("guest", "guest123", "2", "Guest", List.of())));
	/** the last random handed out, by login name */
	private final Map<String, String> randoms = new ConcurrentHashMap<>();
	/** one-off tickets (login and dynamic) and reusable static tickets, each with the user it logs in */
	private final Map<String, RootTicket> tickets = new ConcurrentHashMap<>();
	private final Map<String, RootTicket> staticTickets = new ConcurrentHashMap<>();
	/** the users logged in, by login name */
	private final Map<String, RootTicket> roots = new ConcurrentHashMap<>();
	private final RSAPublicKey publicKey;

	public SSOServerStub() throws NoSuchAlgorithmException {
		publicKey = (RSAPublicKey) KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
	}

	public static void main(String[] args) {
		start();
	}

	/** Starts the stand-in once per process, on the port of sso.baseUrl. */
	public static synchronized void start() {
		if (context == null) {
			context = new SpringApplicationBuilder(SSOServerStub.class).run("--server.port=" + URI.create(SSOConfig.baseUrl).getPort());
		}
	}

	@GetMapping("/random")
	public String random(@RequestParam(defaultValue = "") String loginName) {
		String random = UUID.randomUUID().toString().replace("-", "");
		randoms.put(loginName, random);
		return random;
	}

	@PostMapping("/login")
	public String login(@RequestBody Map<String, Object> params) {
		return auth(params, user -> true);
	}

	@PostMapping("/authDefaultRole")
	public String authDefaultRole(@RequestBody Map<String, Object> params) {
		return auth(params, user -> !user.roles().isEmpty());
	}

	@PostMapping("/authRoles")
	public String authRoles(@RequestBody Map<String, Object> params) {
		return auth(params, user -> user.roles().containsAll((List<?>) params.get("roleIds")));
	}

	@PostMapping("/check")
	public String check(@RequestBody Map<String, String> params) {
		RootTicket root = tickets.remove(params.get("ticket"));
		if (root == null) {
			root = staticTickets.get(params.get("ticket"));
		}
		if (root == null) {
			return encrypt(ticket("0004", null));
		}
		roots.put(root.getLoginName(), root);
		return encrypt(ticket("0001", root));
	}

	@GetMapping("/rsakey")
	public RSAKey rsaKey() {
		RSAKey key = new RSAKey();
		key.setModulus(publicKey.getModulus().toString(16));
		key.setExponent(publicKey.getPublicExponent().toString(16));
		return key;
	}

	/** type is static (reusable, with createTime) or dynamic (works once) */
	@PostMapping("/{type}/ticket")
	public String appTicket(@PathVariable String type, @RequestBody Map<String, String> params) {
		RootTicket sent = sentRoot(params);
		if (sent == null) {
			return encrypt(ticket("0005", null));
		}
		RootTicket root = roots.get(sent.getLoginName());
		if (root == null) {
			return encrypt(ticket("0006", null));
		}
		String appTicket = "static".equals(type) ? staticTickets.entrySet().stream()
				.filter(e -> e.getValue().getLoginName().equals(root.getLoginName())).map(Map.Entry::getKey).findFirst().orElse(null) : null;
		if (appTicket == null) {
			Ticket issued = ticket("0001", copy(root, params.get("redirectAppCode")));
			issued.setCreateTime(new Date());
			appTicket = encrypt(issued);
			("static".equals(type) ? staticTickets : tickets).put(appTicket, issued.getRootTicket());
		}
		Ticket reply = ticket("0001", null);
		reply.setSsoAppTicket(appTicket);
		return encrypt(reply);
	}

	@PostMapping("/logout")
	public String logout(@RequestBody Map<String, String> params) {
		RootTicket sent = sentRoot(params);
		if (sent == null) {
			return "0005";
		}
		Predicate<RootTicket> ofUser = root -> root.getLoginName().equals(sent.getLoginName());
		roots.remove(sent.getLoginName());
		tickets.values().removeIf(ofUser);
		staticTickets.values().removeIf(ofUser);
		return "0001";
	}

	@GetMapping("/online/num")
	public int onlineNum() {
		return roots.size();
	}

	/** accessToken and openID (uid for Weibo) arrive as aesEncrypt(value + random) */
	@PostMapping({"/saveQQUser", "/saveWeiboUser", "/saveWeixinUser"})
	public String saveOAuthUser(@RequestBody Map<String, String> params) {
		String random = params.get("random");
		String accessToken = unwrap(params.get("accessToken"), random);
		String openID = unwrap(params.containsKey("uid") ? params.get("uid") : params.get("openID"), random);
		if (accessToken == null || openID == null || !random.equals(randoms.get(""))) {
			return encrypt(ticket("0011", null));
		}
		User user = users.computeIfAbsent("oauth-" + openID, name -> new User(name, null, "oauth-" + openID, openID, List.of()));
		return issue(user, params.get("appCode"));
	}

	private String auth(Map<String, Object> params, Predicate<User> allowed) {
		User user = users.get(String.valueOf(params.get("loginName")));
		if (user == null) {
			return encrypt(ticket("0010", null));
		}
		String password = (String) params.get("password");
		if ("1".equals(params.get("encryptType"))) {
			password = unwrap(password, randoms.get(user.loginName()));
		}
		if (password == null || !password.equals(user.password())) {
			return encrypt(ticket("0003", null));
		}
		if (!allowed.test(user)) {
			return encrypt(ticket("0009", null));
		}
		return issue(user, (String) params.get("appCode"));
	}

	/** a one-off ticket that /check accepts once and that logs the user in */
	private String issue(User user, String appCode) {
		RootTicket root = new RootTicket();
		root.setUserId(user.userId());
		root.setLoginName(user.loginName());
		root.setUserName(user.userName());
		root = copy(root, appCode);
		String ticketStr = encrypt(ticket("0001", root));
		tickets.put(ticketStr, root);
		return ticketStr;
	}

	/** the root ticket that a client sends back, when it is of a known user and carries the random last handed out */
	private RootTicket sentRoot(Map<String, String> params) {
		RootTicket sent = JSON.parseObject(EncryptUtil.aesDecrypt(params.get("rootTicket"), SSOConfig.secret), RootTicket.class);
		boolean known = sent != null && users.containsKey(sent.getLoginName()) && sent.getRandom() != null
				&& sent.getRandom().equals(randoms.get(sent.getLoginName()));
		return known ? sent : null;
	}

	/** the user of root for appCode, with a random of its own so that every ticket differs */
	private static RootTicket copy(RootTicket root, String appCode) {
		RootTicket copy = JSON.parseObject(JSON.toJSONString(root), RootTicket.class);
		copy.setAppCode(appCode);
		copy.setAppName(appCode);
		copy.setRandom(UUID.randomUUID().toString());
		return copy;
	}

	private static String unwrap(String encrypted, String random) {
		String value = EncryptUtil.aesDecrypt(encrypted, SSOConfig.secret);
		return value != null && random != null && value.endsWith(random) ? value.substring(0, value.length() - random.length()) : null;
	}

	private static Ticket ticket(String resultCode, RootTicket root) {
		Ticket ticket = new Ticket();
		ticket.setResultCode(resultCode);
		ticket.setRootTicket(root);
		return ticket;
	}

	private static String encrypt(Ticket ticket) {
		return EncryptUtil.aesEncrypt(JSON.toJSONString(ticket), SSOConfig.secret);
	}
}
