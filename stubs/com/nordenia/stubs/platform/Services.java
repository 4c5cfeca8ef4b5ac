package com.nordenia.stubs.platform;

import com.nordenia.stubs.platform.PlatformServer.Account;
import com.nordenia.stubs.platform.PlatformServer.Call;
import com.nordenia.stubs.platform.PlatformServer.Rpc;
import com.nordenia.stubs.platform.PlatformServer.Session;
import com.nordenia.stubs.platform.PlatformServer.Staged;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.nordenia.stubs.platform.PlatformServer.text;

/**
 * Stand-in for the platform server (see PlatformServer), written from the library's callers: the JSON-RPC
 * methods, with the parameters and answers of the LC*ServiceSync classes of leaplibrary. Each answer is
 * computed from the request and the server's state; errors are the LeapCentral codes of
 * leaplibrary impl/LocalizedString.
 */
final class Services {

	private static final Pattern SOX = Pattern.compile("<Sox>(.*?)</Sox>", Pattern.DOTALL);
	private static final Pattern FIELD = Pattern.compile("<(\\w+)>(.*?)</\\1>", Pattern.DOTALL);
	private static final String[] LINKED_PROFILE = { "AlternativeEmail", "AvatarAlias", "Country", "Department", "GTalk",
			"LiveMSN", "MailingAddress", "MobileWorkPhone", "Office", "Photo", "Skype", "Supervisor", "Title", "Tweeter",
			"WorkPhone", "Yahoo" };

	private final PlatformServer srv;
	private final Random random = new Random();

	Services(PlatformServer srv) {
		this.srv = srv;
	}

	void install() {
		Map<String, Rpc> m = srv.rpcs;

		// LoginService: no session needed, but DeviceLogin opens one
		m.put("LoginService.SubscriberLoginV2", c -> subscriberLogin(c));
		m.put("LoginService.DeviceLogin", c -> deviceLogin(c));
		m.put("LoginService.AckNewPassword", c -> {
			c.subscriber();
			c.session.subscriber.device(c.session.uid).ack();
			return true;
		});
		m.put("LoginService.Logout", c -> {
			if (c.session != null) {
				srv.sessions.remove(c.session.token);
			}
			return true;
		});
		m.put("LoginService.ValidateActivationCode", c -> srv.account(c.text("accountCode")).grant(c.text("activationCode")) != null);

		// RegistrationService
		m.put("RegistrationService.IsEmailValid", c -> srv.find(c.text("email")) != null);
		m.put("RegistrationService.RegisterSubscriber", c -> register(c));
		m.put("RegistrationService.ReloadProfile", c -> {
			Subscriber s = login(c.text("email"), c.text("pin"), c.text("UID"));
			return new JSONObject().put("SubscriberId", s.id).put("Profile", s.profileJSON())
					.put("DevicePassword", s.device(c.text("UID")).issue());
		});
		m.put("RegistrationService.ResetPassword", c -> {
			Subscriber s = existing(c.text("Email"));
			if (s.secretAnswer != null && !s.secretAnswer.equalsIgnoreCase(c.text("SecretAnswer"))) {
				throw new PlatformError(40, "Wrong answer");
			}
			return newPin(s);
		});
		m.put("RegistrationService.RecoverPIN", c -> newPin(existing(c.text("email"))));
		m.put("RegistrationService.IsDeviceInUse", c -> {
			for (Subscriber s : srv.subscribers.values()) {
				if (s.devices.containsKey(c.text("UID"))) {
					return true;
				}
			}
			return false;
		});
		m.put("RegistrationService.GetTermsURL", c -> {
			String page = "terms_" + c.text("requestedLanguage") + ".html";
			page = srv.pages.containsKey(page) ? page : "terms.html";
			if (!srv.pages.containsKey(page)) {
				throw new PlatformError(11, "No terms for the language " + c.text("requestedLanguage"));
			}
			return c.base + "pages/" + page;
		});
		m.put("RegistrationService.GetBaseURL", c -> c.base);
		m.put("PushRegistrationService.RegisterToken", c -> {
			Subscriber.Device d = c.subscriber().device(c.session.uid);
			if (c.text("pushToken").length() == 0) {
				throw new PlatformError(28, "Push token required");
			}
			d.pushToken = c.text("pushToken");
			return true;
		});

		// GlobalAddressingService and AccountService
		m.put("GlobalAddressingService.GetLeapCentralRegion", c -> c.base);
		m.put("GlobalAddressingService.CheckVersion", c -> {
			Account a = srv.account(c.text("accountCode", "AccountCode"));
			String app = c.text("applicationId", "applicationCode", "ApplicationId", "ApplicationCode");
			JSONObject version = a.versions.get(app.toUpperCase(Locale.US));
			if (version == null) {
				throw new PlatformError(112, "No version of the application " + app);
			}
			return version;
		});
		m.put("AccountService.ValidateSwitch", c -> {
			Subscriber s = active(c, c.text("accountCode", "AccountCode"));
			return s.wipeCommandId == null ? "" : s.wipeCommandId;
		});
		m.put("AccountService.GetResource", c -> {
			c.subscriber();
			JSONObject resource = srv.account(c.text("accountCode", "AccountCode")).resources.get(c.text("keyName", "KeyName"));
			if (resource == null) {
				throw new PlatformError(41, "Account resource not found: " + c.text("keyName", "KeyName"));
			}
			return resource;
		});

		// SubscriberService
		m.put("SubscriberService.GetProfile", c -> c.subscriber().profileJSON());
		m.put("SubscriberService.UpdateProfile", c -> {
			c.subscriber().update(c.params.getJSONObject("updatedProfile"), c.session.uid);
			return true;
		});
		m.put("SubscriberService.GetLinkedAccountProfile", c -> {
			Subscriber s = active(c, c.text("accountCode"));
			String key = c.text("accountCode").toUpperCase(Locale.US);
			JSONObject linked = s.linkedProfiles.get(key);
			if (linked == null) {
				linked = new JSONObject();
				for (String field : LINKED_PROFILE) {
					linked.put(field, "");
				}
				linked.put("EmployeeNumber", s.accounts.get(key).optString("Alias"));
				linked.put("UpdatedAt", PlatformServer.date(new Date(0)));
			}
			return linked;
		});
		m.put("SubscriberService.UpdateLinkedAccountProfile", c -> {
			Subscriber s = active(c, c.text("accountCode"));
			s.linkedProfiles.put(c.text("accountCode").toUpperCase(Locale.US), c.params.getJSONObject("updatedLinkedAccountProfile"));
			return true;
		});
		m.put("SubscriberService.GetClearances", c -> active(c, c.text("accountCode")).clearances(c.text("accountCode")));
		m.put("SubscriberService.ActivateUserAccount", c -> {
			Subscriber s = c.subscriber();
			JSONObject request = c.params.getJSONObject("activationRequest");
			Account a = srv.account(text(request, "AccountCode"));
			JSONArray grants = a.grant(text(request, "ActivationCode"));
			if (grants == null) {
				throw new PlatformError(116, "Activation key not valid");
			}
			s.activate(a.code, text(request, "SubscriberAlias"), true);
			for (int i = 0; i < grants.length(); i++) {
				s.setClearance(a.code, grants.getJSONObject(i).getString("Realm"), grants.getJSONObject(i).opt("Ring"));
			}
			return new JSONObject().put("AccountCode", a.code).put("Activated", true);
		});
		m.put("SubscriberService.DeactivateUserAccount", c -> {
			JSONObject request = c.params.getJSONObject("deactivationRequest");
			Account a = srv.account(text(request, "AccountCode"));
			Subscriber s = c.subscriber();
			JSONObject sa = s.accounts.get(a.code.toUpperCase(Locale.US));
			if (sa == null) {
				throw new PlatformError(37, "Subscriber not associated to the account");
			}
			s.activate(a.code, sa.optString("Alias"), false);
			return new JSONObject().put("AccountCode", a.code).put("DeActivated", true);
		});
		m.put("SubscriberService.GetWaitingSplashImg", c -> {
			c.subscriber();
			JSONObject resource = srv.account(c.text("accountCode")).resources.get("WaitingSplashImg");
			if (resource == null) {
				throw new PlatformError(41, "Account resource not found: WaitingSplashImg");
			}
			return resource.optString("KeyValue");
		});
		m.put("SubscriberService.WipeCommandACK", c -> {
			Subscriber s = c.subscriber();
			if (c.text("wipeCommandId").equals(s.wipeCommandId)) {
				s.wipeCommandId = null;
			}
			return true;
		});

		// FeedService
		m.put("FeedService.RetrieveAvailableFeedsV2", c -> {
			Subscriber s = active(c, c.text("accountCode"));
			JSONArray list = new JSONArray();
			for (Feed f : srv.feeds.values()) {
				if (f.account.equalsIgnoreCase(c.text("accountCode"))) {
					list.put(f.toJSON(!Boolean.FALSE.equals(s.feeds.get(f.id))));
				}
			}
			return list;
		});
		m.put("FeedService.RetrieveSubscribedFeedsV2", c -> {
			Subscriber s = active(c, c.text("accountCode"));
			JSONArray list = new JSONArray();
			for (Map.Entry<String, Boolean> e : s.feeds.entrySet()) {
				Feed f = srv.feeds.get(e.getKey());
				if (f != null && f.account.equalsIgnoreCase(c.text("accountCode"))) {
					list.put(f.toJSON(e.getValue()));
				}
			}
			return list;
		});
		m.put("FeedService.SubscribeToFeed", c -> {
			Subscriber s = c.subscriber();
			s.feeds.put(srv.feed(c.text("feedId")).id, c.params.optBoolean("IsManaged", true));
			return true;
		});
		m.put("FeedService.CancelSubscription", c -> {
			if (c.subscriber().feeds.remove(srv.feed(c.text("feedId")).id) == null) {
				throw new PlatformError(301, "Feed not subscribed: " + c.text("feedId"));
			}
			return true;
		});
		m.put("FeedService.RetrieveFeedUpdatesBatchedV2", c -> {
			c.subscriber();
			return srv.feed(c.text("feedId")).updates(c.text("lastSequenceNumber"), c.params.optInt("take", 0));
		});
		Rpc ack = c -> {
			srv.feedAcks.add(new JSONObject(c.params.toString()).put("SubscriberId", c.subscriber().id));
			return true;
		};
		m.put("FeedService.RegisterFeedEntryACK", ack);
		m.put("FeedService.RegisterDownloadedFileACK", ack);

		// GatewayService
		m.put("GatewayService.SendMessage", c -> sendMessage(c));
		m.put("GatewayService.GetMesageList", c -> {
			JSONArray ids = new JSONArray();
			for (Staged st : messages(c)) {
				ids.put(st.vo.getString("Id"));
			}
			return ids;
		});
		m.put("GatewayService.GetMessages", c -> {
			JSONArray list = new JSONArray();
			for (Staged st : messages(c)) {
				list.put(vo(st, c.session.subscriber));
			}
			return list;
		});
		m.put("GatewayService.GetMessage", c -> {
			Subscriber s = c.subscriber();
			for (Staged st : srv.staged) {
				if (st.vo.getString("Id").equals(c.text("messageId"))) {
					if (!st.isFor(s)) {
						throw new PlatformError(32, "Message not addressed to the caller");
					}
					return vo(st, s);
				}
			}
			throw new PlatformError(31, "Message not found: " + c.text("messageId"));
		});
		m.put("GatewayService.GetNonTakenMessages", c -> {
			Subscriber s = active(c, c.text("accountCode"));
			JSONArray list = new JSONArray();
			int take = c.params.optInt("take", 0);
			boolean pending = false;
			for (Staged st : addressed(s, c.text("accountCode"), c.text("messageType"), 0)) {
				if (!st.takenBy.contains(s.id)) {
					if (take > 0 && list.length() == take) {
						pending = true;
						break;
					}
					st.takenBy.add(s.id);
					list.put(vo(st, s));
				}
			}
			return new JSONObject().put("Messages", list).put("Pending", pending);
		});
		m.put("GatewayService.ReportAction", c -> {
			String subscriberId = c.subscriber().id;
			Matcher sox = SOX.matcher(c.text("mensaje"));
			while (sox.find()) {
				JSONObject action = new JSONObject().put("ReportedBy", subscriberId);
				for (Matcher f = FIELD.matcher(sox.group(1)); f.find();) {
					action.put(f.group(1), f.group(2));
				}
				srv.reportActions.add(action);
			}
			return true;
		});
		m.put("GatewayService.PostUseReport", c -> {
			Subscriber s = c.subscriber();
			JSONArray reports = c.params.optJSONArray("useReports");
			for (int i = 0; reports != null && i < reports.length(); i++) {
				srv.useReports.add(new JSONObject(reports.getJSONObject(i).toString()).put("SubscriberId", s.id)
						.put("AccountCode", c.text("accountCode")).put("ApplicationCode", c.text("applicationCode")));
			}
			return true;
		});
	}

	// ---------------------------------------------------------------- login and registration

	private Object subscriberLogin(Call c) throws Exception {
		JSONObject info = c.params.getJSONObject("LoginInfo");
		String uid = text(c.params.optJSONObject("DeviceInfo"), "UID");
		Subscriber s = login(text(info, "Email"), text(info, "PIN"), uid);
		JSONObject result = new JSONObject();
		result.put("SubscriberId", s.id);
		result.put("Profile", s.profileJSON());
		result.put("DevicePassword", s.device(uid).issue());
		result.put("WipeCommandId", s.wipeCommandId == null ? JSONObject.NULL : s.wipeCommandId);
		return result;
	}

	private Subscriber login(String email, String pin, String uid) throws Exception {
		Subscriber s = srv.find(email);
		if (s == null || !s.checkPin(pin)) {
			throw new PlatformError(22, "Authentication credentials not valid");
		}
		s.setPin(pin, uid);
		return s;
	}

	private Object deviceLogin(Call c) throws Exception {
		Subscriber s = srv.subscribers.get(c.text("subscriberId"));
		if (s == null) {
			throw new PlatformError(26, "Subscriber not found");
		}
		Subscriber.Device d = s.devices.get(c.text("deviceUID"));
		if (d == null) {
			throw new PlatformError(15, "Device does not exist");
		}
		if (!d.accepts(c.text("devicePassword"))) {
			throw new PlatformError(19, "Passwords do not match");
		}
		String token = UUID.randomUUID().toString();
		srv.sessions.put(token, new Session(token, s, d.uid));
		return new JSONObject().put("SessionID", token).put("NewDevicePassword", d.offer()).put("IsloggingEnabled", srv.loggingEnabled);
	}

	private Object register(Call c) throws Exception {
		JSONObject request = c.params.getJSONObject("registrationRequest");
		JSONObject profile = request.optJSONObject("NewProfile");
		if (profile == null) {
			throw new PlatformError(4, "The new subscriber is null");
		}
		String email = text(profile, Subscriber.P_EMAIL);
		if (email.length() == 0) {
			throw new PlatformError(5, "The new subscriber's e-mail is null");
		}
		if (srv.find(email) != null) {
			throw new PlatformError(6, "E-mail in use");
		}
		Subscriber s = new Subscriber(email, profile);
		s.hashDevice = text(request, "UID");
		srv.subscribers.put(s.id, s);
		return new JSONObject().put("SubscriberId", s.id).put("DevicePassword", s.device(s.hashDevice).issue());
	}

	private Subscriber existing(String email) throws PlatformError {
		Subscriber s = srv.find(email);
		if (s == null) {
			throw new PlatformError(26, "Subscriber not found");
		}
		return s;
	}

	/** Gives the subscriber a temporary PIN, to be changed at the next login, and mails it */
	private Object newPin(Subscriber s) throws Exception {
		String pin = String.format(Locale.US, "%06d", random.nextInt(1000000));
		s.setPin(pin, s.hashDevice);
		s.profile.put(Subscriber.P_PWD_CHANGE, true);
		srv.mail(s.mailbox(), "platform", "Your new PIN", "Your temporary PIN is " + pin + ". You will be asked to change it when you log in.");
		return true;
	}

	/** The caller, who must be active in the account */
	private Subscriber active(Call c, String accountCode) throws Exception {
		Subscriber s = c.subscriber();
		srv.account(accountCode);
		if (!s.isActiveIn(accountCode)) {
			throw new PlatformError(37, "Subscriber not associated to the account " + accountCode);
		}
		return s;
	}

	// ---------------------------------------------------------------- messages

	private Object sendMessage(Call c) throws Exception {
		Subscriber s = c.subscriber();
		JSONObject message = c.params.getJSONObject("message");
		String type = text(message, "MessageType");
		String account = text(message, "AccountCode");
		MessageHandler handler = srv.handlers.get(type);
		if (handler == null && account.length() > 0 && type.toUpperCase(Locale.US).startsWith(account.toUpperCase(Locale.US))) {
			handler = srv.handlers.get(type.substring(account.length()));
		}
		if (handler == null) {
			throw new PlatformError(119, "Message type not linked: " + type);
		}
		// the Mensaje comes in base64 (leaplibrary SubscriberMessageVO.setContent)
		String content = new String(Base64.getMimeDecoder().decode(text(message, "Mensaje")), StandardCharsets.UTF_8);
		String reply;
		try {
			reply = handler.handle(new MessageHandler.Message(srv, s, account, type, content, c.base));
		} catch (PlatformError e) {
			throw e;
		} catch (Exception e) {
			throw new PlatformError(120, "The handler of " + type + " failed: " + e);
		}
		srv.received.add(new JSONObject(message.toString()).put("Mensaje", content).put("SubscriberId", s.id).put("Reply", reply == null ? "" : reply));
		return PlatformServer.stagedVO(UUID.randomUUID().toString(), type, text(message, "MessageEncoding"), reply == null ? "" : reply, true);
	}

	/** The messages a GetMesageList/GetMessages request asks for */
	private List<Staged> messages(Call c) throws Exception {
		JSONObject request = c.params.getJSONObject("messageRequest");
		String account = text(request, "AccountCode");
		Subscriber s = active(c, account);
		return addressed(s, account, text(request, "MessageType"), PlatformServer.parseDate(text(request, "LastSynchedAt")).getTime());
	}

	private List<Staged> addressed(Subscriber s, String account, String type, long after) {
		List<Staged> list = new ArrayList<Staged>();
		for (Staged st : srv.staged) {
			if (st.isFor(s) && st.account.equalsIgnoreCase(account)
					&& (type.length() == 0 || type.equals(st.vo.optString("MessageType"))) && st.postedAt > after) {
				list.add(st);
			}
		}
		return list;
	}

	private static JSONObject vo(Staged st, Subscriber s) throws JSONException {
		return new JSONObject(st.vo.toString()).put("Taken", st.takenBy.contains(s.id));
	}
}
