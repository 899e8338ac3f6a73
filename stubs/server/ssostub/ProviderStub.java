package ssostub;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.view.RedirectView;

/**
 * Stand-in for the QQ, Weibo and Weixin sign-in services, which can't be had here, in the process of
 * SSOServerStub. Each has one user who always agrees: authorize sends the browser back to
 * redirect_uri with a one-off code, and the token path trades that code for an access token.
 */
@RestController
public class ProviderStub {
	/** the access tokens whose Weibo session was ended */
	public static final Set<String> endedWeiboSessions = ConcurrentHashMap.newKeySet();

	/** the one-off codes handed out, and the access tokens, each with its provider */
	private final Map<String, String> codes = new ConcurrentHashMap<>();
	private final Map<String, String> tokens = new ConcurrentHashMap<>();

	/**
	 * Any redirect_uri is accepted and client_id (appid for Weixin) is never read, unlike the real
	 * services, which check both against the registered app.
	 */
	@GetMapping({"/qq/authorize", "/weibo/authorize", "/weixin/connect"})
	public RedirectView authorize(@RequestParam("redirect_uri") String redirectUri, @RequestParam(required = false) String state,
			HttpServletRequest request) {
		String provider = request.getRequestURI().split("/")[1];
		String code = UUID.randomUUID().toString().replace("-", "");
		codes.put(code, provider);
		return new RedirectView(redirectUri + "?code=" + code + (state == null ? "" : "&state=" + state));
	}

	@GetMapping("/qq/token")
	public String qqToken(@RequestParam String code) {
		String token = token(code, "qq");
		return token == null ? "error=100019&error_description=code is invalid"
				: "access_token=" + token + "&expires_in=7776000&refresh_token=" + UUID.randomUUID();
	}

	@GetMapping("/qq/openid")
	public Map<String, Object> qqOpenID(@RequestParam("access_token") String accessToken) {
		return "qq".equals(tokens.get(accessToken)) ? Map.of("client_id", "qq", "openid", "qq-user-1") : Map.of("error", 100016);
	}

	/**
	 * Only code is read here, whereas Weibo also requires client_id, client_secret and
	 * redirect_uri.
	 */
	@PostMapping("/weibo/access_token")
	public ResponseEntity<Map<String, Object>> weiboToken(@RequestParam String code) {
		String token = token(code, "weibo");
		if (token == null) {
			return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(Map.of("error", "invalid_grant", "error_code", 21325));
		}
		return ResponseEntity.ok(Map.of("access_token", token, "expires_in", 157679999, "uid", "weibo-user-1",
				"refresh_token", UUID.randomUUID().toString()));
	}

	@GetMapping("/weibo/account/end_session")
	public ResponseEntity<Map<String, Object>> weiboEndSession(@RequestParam("access_token") String accessToken) {
		if (!"weibo".equals(tokens.remove(accessToken))) {
			return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(Map.of("error", "invalid_access_token"));
		}
		endedWeiboSessions.add(accessToken);
		return ResponseEntity.ok(Map.of("result", true));
	}

	@GetMapping("/weixin/token")
	public Map<String, Object> weixinToken(@RequestParam String code) {
		String token = token(code, "weixin");
		if (token == null) {
			return Map.of("errcode", 40029, "errmsg", "invalid code");
		}
		return Map.of("access_token", token, "expires_in", 7200, "refresh_token", UUID.randomUUID().toString(),
				"openid", "weixin-user-1", "scope", "snsapi_login", "unionid", "weixin-union-1");
	}

	/** a new access token for a code that this provider handed out, once; null for any other code */
	private String token(String code, String provider) {
		if (!codes.remove(code, provider)) {
			return null;
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, provider);
		return token;
	}
}
