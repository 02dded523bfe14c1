/*
 * Answers the app's backend calls by name, building each reply as a JsonObject from a seed JSON
 * document and from parkers, sessions, wallets and families kept in fields, so nothing outlives
 * the object. call holds the object's lock, records the caller's app_uuid, and hands off to
 * dispatch: its first switch serves calls that need no parker, and any other name gets a 401
 * unless parker_id names a known parker. Replies carry status plus data, or errorcode and
 * reasonclient. gateScan, page, sentCode and newTerms take the same lock from outside the app's
 * calls. No card processor, PayPal, Google or messaging service is contacted; codes and mails are
 * printed to the console.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The backend's API: one handler per path that PRestService calls, answering in the shapes the app
 * reads (shared/SERVER-API.md), over state kept in memory: parkers, codes, PINs, session keys,
 * vehicles, cards, wallets, families, parking sessions. Static data comes from seed.json.
 */
class Api {
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter HUMAN = DateTimeFormatter.ofPattern("MMM d, yyyy h:mm a", Locale.US);
    private static final Random RANDOM = new SecureRandom();

    private final JsonObject seed;
    private final JsonObject settings;
    private final ZoneId tz;
    private final Path res;
    private final PubNub pubnub;
    private final Map<String, JsonObject> zones = new LinkedHashMap<>();
    private final Map<String, Parker> parkers = new LinkedHashMap<>();
    private final Map<String, String> sent = new HashMap<>();
    private final Map<String, String> verified = new HashMap<>();
    private final Map<String, String[]> vault = new HashMap<>();
    private final List<String> pciTokens = new ArrayList<>();
    private final List<Sess> sessions = new ArrayList<>();
    private final List<Family> families = new ArrayList<>();
    private final Map<String, JsonObject> tickets = new HashMap<>();
    private final Set<String> paidCitations = new HashSet<>();
    private final Map<String, String[]> gateTokens = new HashMap<>();
    private final Map<String, Parker> paypalTokens = new HashMap<>();
    private int ids = 1000;

    static class Parker {
        String id, pin, phone = "", prefix = "", email = "", fbId = "", bypassId, appUuid = "", pushId;
        boolean locked, resetAuthorized, paypal, termsAccepted = true, sendReminder = true, emailReceipts, smsOffers;
        final List<String> sessionKeys = new ArrayList<>();
        final JsonObject profile = new JsonObject();
        final JsonObject pendingInfo = new JsonObject();
        final JsonObject profileAnswers = new JsonObject();
        final List<JsonObject> vehicles = new ArrayList<>();
        final List<JsonObject> cards = new ArrayList<>();
        final List<Wallet> wallets = new ArrayList<>();
        final Map<String, JsonObject> deals = new LinkedHashMap<>();
        final Map<Family, String> familyAlerts = new LinkedHashMap<>();
        final List<String> disputes = new ArrayList<>();
    }

    static class Wallet {
        String id, zonecashId, cardId = "";
        JsonObject offer;
        int balance, refill;
        boolean autorefill, paypal;
        final List<JsonObject> ledger = new ArrayList<>();
    }

    static class Family {
        String id, name, walletId;
        Parker owner;
        final List<Parker> members = new ArrayList<>();
        final List<JsonObject> invites = new ArrayList<>();
    }

    static class Sess {
        int id;
        Parker parker;
        JsonObject zone, payment = new JsonObject(), entryInfo;
        String space = "", lpn = "", state = "", type = "", qrtoken = "", txn = "";
        Instant entry, exit;
        int fee, validated;
        boolean active = true, countUp;
    }

    Api(String seedJson, Path res, PubNub pubnub) {
        this.seed = JsonParser.parseString(seedJson).getAsJsonObject();
        this.settings = seed.getAsJsonObject("operator_settings");
        this.tz = ZoneId.of(seed.get("timezone").getAsString());
        this.res = res;
        this.pubnub = pubnub;
        for (JsonElement z : seed.getAsJsonArray("zones")) {
            zones.put(z.getAsJsonObject().get("zoneid").getAsString(), z.getAsJsonObject());
        }
    }

    /**
     * Gives out codes kept under keys such as verify:<contact> and invite:<contact>; this stub
     * only prints them, where a real backend delivers them to the person.
     */
    String sentCode(String key) {
        synchronized (this) {
            return sent.get(key);
        }
    }

    synchronized JsonObject call(String name, Map<String, String> p) {
        Parker me = parkers.get(p.getOrDefault("parker_id", ""));
        if (me != null && p.containsKey("app_uuid")) {
            me.appUuid = p.get("app_uuid");
        }
        JsonObject reply = dispatch(name, p, me);
        System.out.println("[backend] " + name + " -> " + reply.get("status"));
        return reply;
    }

    private JsonObject dispatch(String name, Map<String, String> p, Parker me) {
        switch (name) {
            case "servertime": return obj("status", 200, "servertime", utc(Instant.now()));
            case "requestverificationcode3": return requestCode(p);
            case "verifyphonenumber3": case "verifyemail2": return verifyCode(p);
            case "saveparker": return saveParker(p);
            case "verifypin": return verifyPin(p, me);
            case "accepttermsandconditions": return me == null ? noParker() : accept(me);
            case "getoperatorsettings": return ok(settings);
            case "getwhitelabelappsettings": return ok(seed.get("whitelabel_app_settings"));
            case "getstrings": return strings(p);
            case "getcountries": return ok(seed.get("countries"));
            case "getstates": return states(p);
            case "getvehicletypes": return ok(seed.get("vehicle_types"));
            case "mapfilters": return ok(seed.get("map_filters"));
            case "getzonecashoffers": return ok(seed.get("offers"));
            case "googleplacesautocomplete": return placesAutocomplete(p);
            case "googleplacesdetail": return placeDetail(p);
            case "getnearzoneswithoccupancy": return nearZones(p);
            case "getparkopediaspaceinfo": return favoriteZones(p);
            case "getnearestzonesforselection": return nearestZones(p);
            case "zoneexists": return zoneExists(p);
            case "savepaymentcard2": return storeCard(p);
            case "getallavailabledeals": return ok(deals(null));
            case "parkerstatus2": return parkerStatus(p, me);
            default: break;
        }
        if (me == null) {
            return noParker();
        }
        switch (name) {
            case "getparkerhistory": return history(me);
            case "updateaccountinfo": return updateAccount(p, me);
            case "getaccountinfo": return accountInfo(me);
            case "beginpinreset": return beginPinReset(me);
            case "registerforpush": me.pushId = p.get("registrationid"); return ok();
            case "linkfbtoparker": return linkFacebook(p, me);
            case "getzonefromparentandspace": return zoneFromParentAndSpace(p, me);
            case "spaceexists": return spaceExists(p, me);
            case "lpnexists": return lpnExists(p, me);
            case "validateadditionalinfoitem": return validateInfo(p, me);
            case "getrateshortcuts": return shortcuts(p, me);
            case "calculaterate2": return quote(p, me, Instant.now().plusSeconds(num(p.get("durationinsecs"), 0)));
            case "calculateratebydatetime2": return quote(p, me, parseLocal(p.get("exittime")));
            case "startparking3": return startParking(p, me, Math.max(0, num(p.get("logofftimeinseconds"), 0)));
            case "startparkingbydatetime2": return startParking(p, me, -1);
            case "calculateextensionrate2": return extensionQuote(p, me, num(p.get("durationinseconds"), 0));
            case "calculateextensionratebydatetime": return extensionQuote(p, me, -1);
            case "extendparking4": return extend(p, me, num(p.get("extensiontimeinseconds"), 0));
            case "extendparkingbydatetime3": return extend(p, me, -1);
            case "stopparking": return stopParking(p, me);
            case "validate2": return validate(p, me);
            case "sendreceipt": return sendReceipt(p, me);
            case "parkerdispute": return dispute(p, me);
            case "getticketinfo": return ticket(p, false);
            case "payticket": return ticket(p, true);
            case "scangatedticket": return scanTicket(p);
            case "quotegatedparking": return quoteGated(p, me);
            case "startgatedparking": return startGated(p, me);
            case "generategatedidentifier": return gatedToken(p, me);
            case "saveparkervehicle": return saveVehicle(p, me);
            case "updateparkervehicle": return updateVehicle(p, me);
            case "deleteparkervehicle": return me.vehicles.removeIf(v -> str(v, "id").equals(p.get("vehicleid"))) ? ok() : fail(404, 404, "This vehicle was not found.");
            case "getpcitokens": return pciToken();
            case "savepaymentcard3": return saveCard(p, me);
            case "deleteparkercreditcard": return deleteCard(p, me);
            case "updatedefaultcard": return defaultCard(p, me);
            case "authorizepaypaluser": return paypalToken(me);
            case "deactivatepaypaluser": return deactivatePaypal(me);
            case "acceptzonecashoffer": return acceptOffer(p, me);
            case "changezonecashfundingsource": return fundingSource(p, me);
            case "updatezonecashsettings": return walletSettings(p, me);
            case "getzonecashdebitcredithistory": return walletHistory(p, me);
            case "createfamilyaccount": return createFamily(p, me);
            case "deletefamilyaccount": return deleteFamily(p, me);
            case "sendfamilyaccountinvite": return invite(p, me);
            case "getfamilyaccounts": return ok(familyAccounts(me));
            case "getfamilyaccountownerdetails": return ownerDetails(p);
            case "deletefamilyaccountmember": return removeMember(p, me);
            case "leavefamilyaccount": return leaveFamily(p, me);
            case "joinfamilyaccount": return joinFamily(p, me);
            case "deletependingfamilyaccountinvite": return removeInvite(p, me);
            case "setparkerfamilyalertshown": me.familyAlerts.keySet().removeIf(f -> f.id.equals(p.get("family_id"))); return ok();
            case "getidentifiers": return ok(deals(me));
            case "getassociates": return enrol(p, me);
            case "setdefaultdeal": return setDeal(p, me);
            case "emailsupport":
                // The support mail is only printed, not sent anywhere.
                System.out.println("[backend] support e-mail from parker " + me.id + ":\n" + p.get("msg"));
                return ok();
            default: return fail(404, 404, "Unknown call " + name);
        }
    }

    // ----- sign-up, login and account -----

    private JsonObject requestCode(Map<String, String> p) {
        String contact = contact(p);
        if (contact == null) {
            return fail(400, 400, "Please enter a valid phone number or e-mail address.");
        }
        // A random code from 100 to 999, printed to the console whatever type asks for; no SMS,
        // voice call or e-mail is sent.
        String code = String.valueOf(100 + RANDOM.nextInt(900));
        sent.put("verify:" + contact, code);
        String how = "EMAIL".equals(p.get("type")) ? "E-mail" : "VOICE".equals(p.get("type")) ? "Voice call" : "SMS";
        System.out.println("[backend] " + how + " to " + contact + ": your verification code is " + code);
        return ok();
    }

    private JsonObject verifyCode(Map<String, String> p) {
        String contact = contact(p);
        if (contact == null || !p.getOrDefault("code", "").equals(sent.get("verify:" + contact))) {
            return fail(404, 404, "The code is not correct. Please try again.");
        }
        sent.remove("verify:" + contact);
        String key = UUID.randomUUID().toString();
        verified.put(key, contact);
        Parker known = byContact(contact);
        boolean hasPin = known != null && known.pin != null;
        return ok(obj("ppverifiedparker", key, "haspin", hasPin, "parkerid", hasPin ? known.id : ""));
    }

    private JsonObject saveParker(Map<String, String> p) {
        if (p.containsKey("facebookid")) {
            Parker me = parkers.values().stream().filter(x -> x.fbId.equals(p.get("facebookid"))).findFirst().orElseGet(this::newParker);
            me.fbId = p.get("facebookid");
            me.email = p.getOrDefault("emailaddress", me.email);
            me.profile.addProperty("firstname", p.getOrDefault("firstname", ""));
            me.profile.addProperty("lastname", p.getOrDefault("lastname", ""));
            String key = UUID.randomUUID().toString();
            me.sessionKeys.add(key);
            return ok(obj("parkerid", me.id, "ppsessiondata", key, "ppverifiedparker", UUID.randomUUID().toString()));
        }
        String contact = verified.get(p.getOrDefault("ppverifiedparker", ""));
        if (contact == null) {
            return fail(400, 400, "Please verify your phone number or e-mail address first.");
        }
        if (!p.getOrDefault("pincode", "").matches("[0-9]{4}")) {
            return fail(400, 400, "The PIN must have 4 digits.");
        }
        Parker me = byContact(contact);
        if (me == null) {
            me = newParker();
            if (contact.contains("@")) {
                me.email = contact;
            } else {
                me.prefix = p.getOrDefault("prefix", "");
                me.phone = contact.substring(me.prefix.length());
            }
        }
        me.pin = p.get("pincode");
        me.locked = false;
        System.out.println("[backend] parker " + me.id + " created for " + contact);
        return ok(obj("parkerid", me.id));
    }

    private JsonObject verifyPin(Map<String, String> p, Parker me) {
        if (me == null) {
            String phone = p.getOrDefault("contactInfo", "");
            me = phone.isEmpty() ? null : parkers.values().stream().filter(x -> x.phone.equals(phone)).findFirst().orElse(null);
        }
        if (me == null || me.pin == null) {
            return fail(400, 404, "No account was found. Please sign up again.");
        }
        if (me.locked) {
            return fail(400, 403, "Your account is locked. Reset your PIN to unlock it.");
        }
        if (!me.pin.equals(p.get("pincode"))) {
            return fail(400, 401, "The PIN is not correct.");
        }
        String key = UUID.randomUUID().toString();
        me.sessionKeys.add(key);
        JsonArray terms = new JsonArray();
        if (!me.termsAccepted) {
            terms.add(obj("term_url", str(settings, "termsurl"), "condition_url", str(settings, "privacyurl")));
        }
        return ok(obj("ppsessiondata", key, "term", terms));
    }

    private JsonObject accept(Parker me) {
        me.termsAccepted = true;
        return ok();
    }

    JsonObject newTerms() {
        synchronized (this) {
            parkers.values().forEach(x -> x.termsAccepted = false);
        }
        return ok();
    }

    private JsonObject parkerStatus(Map<String, String> p, Parker me) {
        if (me == null || !me.sessionKeys.contains(p.getOrDefault("ppsessiondata", ""))) {
            return fail(401, 401, "Your session has ended. Please log in again.");
        }
        List<Sess> active = active(me);
        JsonObject data = obj(
                "sessions", active.stream().map(this::sessionJson).collect(Collectors.toList()),
                "paymentmethods", paymentMethods(me),
                "paypalapproved", me.paypal,
                "hasphonenumber", !me.phone.isEmpty(),
                "sendreminder", me.sendReminder,
                "enablereceipt", me.emailReceipts,
                "smsoffersenabled", me.smsOffers,
                "recent_zones", recentZones(me),
                "emailaddress", me.email.isEmpty() ? null : me.email,
                "firstname", nullIfEmpty(str(me.profile, "firstname")),
                "lastname", nullIfEmpty(str(me.profile, "lastname")),
                "familyaccounts", familyAccounts(me),
                "vehicles", me.vehicles);
        return obj("status", active.isEmpty() ? 302 : 200, "data", data);
    }

    private JsonObject updateAccount(Map<String, String> p, Parker me) {
        if (p.containsKey("pincode")) {
            if ("LOCK".equals(p.get("pincode"))) {
                me.locked = true;
                System.out.println("[backend] parker " + me.id + " locked after failed logins");
                return ok();
            }
            boolean allowed = (me.bypassId != null && me.bypassId.equals(p.get("pinresetbypassid")))
                    || me.resetAuthorized || me.sessionKeys.contains(p.getOrDefault("ppsessiondata", ""));
            if (!allowed || !p.get("pincode").matches("[0-9]{4}")) {
                return fail(400, 403, "The PIN could not be changed.");
            }
            me.pin = p.get("pincode");
            me.locked = false;
            me.resetAuthorized = false;
            me.bypassId = null;
            return ok();
        }
        String[][] names = {{"firstname", "firstname"}, {"lastname", "lastname"}, {"paddress", "address"}, {"paddress2", "address2"},
                {"paddresscity", "city"}, {"paddressstateabbreviation", "stateabbreviation"}, {"paddresscountry", "country_abbreviation"},
                {"paddresszip", "zipcode"}};
        for (String[] n : names) {
            if (p.containsKey(n[0])) {
                me.profile.addProperty(n[1], p.get(n[0]));
            }
        }
        if (p.containsKey("emailaddress")) {
            me.email = p.get("emailaddress").trim().toLowerCase(Locale.US);
        }
        if (p.containsKey("phonenumber")) {
            me.phone = p.get("phonenumber").replaceAll("[^0-9]", "");
        }
        if (p.containsKey("sendreminder")) {
            me.sendReminder = "1".equals(p.get("sendreminder"));
        }
        if (p.containsKey("emailreceipts")) {
            me.emailReceipts = "1".equals(p.get("emailreceipts"));
        }
        if (p.containsKey("setsmsoffers")) {
            me.smsOffers = "1".equals(p.get("setsmsoffers"));
        }
        if (p.containsKey("additionalinforesponses")) {
            JsonObject answers = answers(profileAnswers(p.get("additionalinforesponses"), me), p.get("zoneid"));
            Sess s = session(me, p.get("parkerentryid"));
            if (s != null) {
                s.entryInfo = answers;
            } else {
                answers.entrySet().forEach(e -> me.pendingInfo.add(e.getKey(), e.getValue()));
            }
        }
        return ok();
    }

    private JsonObject accountInfo(Parker me) {
        JsonObject data = obj("firstname", nullIfEmpty(str(me.profile, "firstname")), "lastname", nullIfEmpty(str(me.profile, "lastname")),
                "phonenumber", nullIfEmpty(me.phone), "emailaddress", nullIfEmpty(me.email),
                "phonetype_id", me.phone.isEmpty() ? null : "1", "emailtype_id", me.email.isEmpty() || !me.phone.isEmpty() ? null : "1",
                "fb_id", me.fbId, "additionalinfoitems", profileQuestions(me));
        for (String k : new String[]{"address", "address2", "city", "stateabbreviation", "country_abbreviation", "zipcode"}) {
            data.add(k, me.profile.has(k) ? me.profile.get(k) : JsonNull.INSTANCE);
        }
        return ok(data);
    }

    /** The operator's profile questions, each with the parker's last answer. */
    private JsonArray profileQuestions(Parker me) {
        JsonArray items = arrayOr(seed, "profile_questions").deepCopy();
        for (JsonElement item : items) {
            JsonElement answer = me.profileAnswers.get(str(item.getAsJsonObject(), "id"));
            item.getAsJsonObject().add("previous_response", answer == null ? JsonNull.INSTANCE : answer);
        }
        return items;
    }

    /** Keeps the answers [{id, response}] to profile questions as the parker's; returns the other answers. */
    private String profileAnswers(String responses, Parker me) {
        JsonArray others = new JsonArray();
        try {
            for (JsonElement e : JsonParser.parseString(responses).getAsJsonArray()) {
                String id = str(e.getAsJsonObject(), "id");
                if (arrayOr(seed, "profile_questions").asList().stream().anyMatch(q -> str(q.getAsJsonObject(), "id").equals(id))) {
                    me.profileAnswers.addProperty(id, str(e.getAsJsonObject(), "response"));
                } else {
                    others.add(e);
                }
            }
        } catch (Exception e) {
            return responses;
        }
        return others.toString();
    }

    private JsonObject beginPinReset(Parker me) {
        if (!me.cards.isEmpty()) {
            return ok(obj("newCardOk", false, "cardDetails", obj("tail", str(defaultCardOf(me), "tail"))));
        }
        me.bypassId = UUID.randomUUID().toString();
        return ok(obj("bypassid", me.bypassId));
    }

    private JsonObject linkFacebook(Map<String, String> p, Parker me) {
        me.fbId = p.getOrDefault("facebookid", "");
        me.profile.addProperty("firstname", p.getOrDefault("firstname", str(me.profile, "firstname")));
        me.profile.addProperty("lastname", p.getOrDefault("lastname", str(me.profile, "lastname")));
        return ok();
    }

    // ----- zones, places and strings -----

    private JsonObject zoneExists(Map<String, String> p) {
        String number = p.getOrDefault("zonenumber", "");
        JsonObject z = number.isEmpty() ? zones.get(p.getOrDefault("zoneid", p.getOrDefault("zoneid[0]", ""))) : zoneByNumber(number);
        return z == null ? fail(404, 404, "Zone " + (number.isEmpty() ? p.get("zoneid") : number) + " was not found.") : ok(zoneJson(z));
    }

    private JsonObject zoneFromParentAndSpace(Map<String, String> p, Parker me) {
        JsonObject parent = zones.get(p.getOrDefault("parentid", ""));
        String space = p.getOrDefault("spacenumber", "").replaceFirst("^0+(?=.)", "");
        if (parent != null && parent.has("_children")) {
            for (JsonElement c : parent.getAsJsonArray("_children")) {
                if (inRange(c.getAsJsonObject().getAsJsonArray("spaces"), space)) {
                    JsonObject child = zones.get(str(c.getAsJsonObject(), "zoneid"));
                    JsonObject data = zoneJson(child);
                    data.addProperty("duplicatesession", duplicate(me, child, space, null) ? "1" : "0");
                    return ok(data);
                }
            }
        }
        return fail(404, 301, "Space " + space + " does not exist in this zone.");
    }

    private JsonObject spaceExists(Map<String, String> p, Parker me) {
        JsonObject z = zoneByNumber(p.getOrDefault("zonenumber", ""));
        String space = p.getOrDefault("spacenumber", "");
        if (z == null || !spaceOk(z, space)) {
            return fail(404, 301, "Space " + space + " does not exist in zone " + p.get("zonenumber") + ".");
        }
        return ok(obj("currentlockouts", arrayOr(z, "currentlockouts"), "duplicatesession", duplicate(me, z, space, null) ? "1" : "0",
                "currentnotifications", arrayOr(z, "currentnotifications")));
    }

    private JsonObject lpnExists(Map<String, String> p, Parker me) {
        String lpn = p.getOrDefault("lpn", "").toUpperCase(Locale.US);
        JsonObject z = zoneByNumber(p.getOrDefault("zonenumber", ""));
        JsonArray violations = new JsonArray();
        String message = seed.getAsJsonObject("violations").has(lpn) ? seed.getAsJsonObject("violations").get(lpn).getAsString() : null;
        if (message != null) {
            violations.add(obj("lpn", lpn, "message", message));
        }
        return ok(obj("violations", violations, "pendingViolationMessage", message, "duplicatesession", z != null && duplicate(me, z, null, lpn) ? 1 : 0));
    }

    private JsonObject validateInfo(Map<String, String> p, Parker me) {
        JsonObject z = zones.get(p.getOrDefault("zoneId", ""));
        JsonObject answers = answers(p.get("additionalinforesponses"), p.get("zoneId"));
        for (JsonElement e : z == null ? new JsonArray() : arrayOr(z, "additionalinfoitems")) {
            JsonObject item = e.getAsJsonObject();
            String answer = answers.has(str(item, "label")) ? answers.get(str(item, "label")).getAsString() : "";
            boolean missing = "1".equals(str(item, "required")) && answer.isEmpty();
            if (missing || !answer.matches(str(item, "validation_regex").isEmpty() ? ".*" : str(item, "validation_regex"))) {
                return obj("status", 400, "errorcode", 400, "display_message", obj("en_US", "Please check the field \"" + str(item, "display_label") + "\"."));
            }
        }
        answers.entrySet().forEach(e -> me.pendingInfo.add(e.getKey(), e.getValue()));
        return ok();
    }

    private JsonObject nearZones(Map<String, String> p) {
        double lat = dbl(p.get("latitude")), lng = dbl(p.get("longitude"));
        double radius = p.containsKey("searchradiusinfeet") ? dbl(p.get("searchradiusinfeet")) : 5280;
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject z : zones.values()) {
            double feet = feet(lat, lng, z);
            if (!z.has("_parent") && feet <= radius) {
                items.add(zoneItem(z, feet));
            }
        }
        items.sort((a, b) -> a.get("distanceinfeet").getAsInt() - b.get("distanceinfeet").getAsInt());
        return ok(items);
    }

    private JsonObject favoriteZones(Map<String, String> p) {
        List<String> wanted = List.of(p.getOrDefault("parkopedia_id", "").split(","));
        return ok(zones.values().stream().filter(z -> wanted.contains(str(z, "zoneid"))).map(z -> zoneItem(z, 0)).collect(Collectors.toList()));
    }

    private JsonObject nearestZones(Map<String, String> p) {
        double lat = dbl(p.get("latitude")), lng = dbl(p.get("longitude"));
        double meters = Math.max(150, dbl(p.get("accuracyinmeters")));
        List<JsonObject> found = zones.values().stream().filter(z -> !z.has("_parent") && feet(lat, lng, z) * 0.3048 <= meters)
                .map(z -> obj("zone_id", str(z, "zoneid"), "zone_number", str(z, "number"), "zone_name", str(z, "name"))).collect(Collectors.toList());
        return ok(obj("zones", found));
    }

    /**
     * Filters a fixed list of places from the seed by substring; Google Places is never queried.
     */
    private JsonObject placesAutocomplete(Map<String, String> p) {
        String input = p.getOrDefault("input", "").toLowerCase(Locale.US);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("places")) {
            if (str(e.getAsJsonObject(), "description").toLowerCase(Locale.US).contains(input)) {
                found.add(obj("place_id", str(e.getAsJsonObject(), "place_id"), "description", str(e.getAsJsonObject(), "description")));
            }
        }
        return ok(found);
    }

    private JsonObject placeDetail(Map<String, String> p) {
        // The coordinates come from the seed's place list, not from Google.
        for (JsonElement e : seed.getAsJsonArray("places")) {
            JsonObject place = e.getAsJsonObject();
            if (str(place, "place_id").equals(p.get("placeId"))) {
                return ok(obj("geometry", obj("location", obj("lat", place.get("lat"), "lng", place.get("lng")))));
            }
        }
        return fail(404, 404, "This place was not found.");
    }

    private JsonObject states(Map<String, String> p) {
        List<JsonElement> found = new ArrayList<>();
        for (String iso : p.getOrDefault("iso_code", "").split(",")) {
            if (seed.getAsJsonObject("states").has(iso.trim())) {
                seed.getAsJsonObject("states").getAsJsonArray(iso.trim()).forEach(found::add);
            }
        }
        return found.isEmpty() ? fail(404, 404, "No states were found.") : ok(obj("stateabbreviation", found));
    }

    /** The texts of every string resource under res (the app's values folder), with seed "strings" for data keys. */
    private JsonObject strings(Map<String, String> p) {
        JsonObject texts = seed.getAsJsonObject("strings").deepCopy();
        try (Stream<Path> files = Files.list(res)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".xml")).sorted().collect(Collectors.toList())) {
                NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getElementsByTagName("string");
                for (int i = 0; i < list.getLength(); i++) {
                    Element e = (Element) list.item(i);
                    texts.addProperty(e.getAttribute("name"), resourceText(e.getTextContent()));
                }
            }
        } catch (Exception e) {
            return fail(500, 500, "The texts could not be read: " + e.getMessage());
        }
        String version = Integer.toHexString(texts.toString().hashCode());
        if (version.equals(p.get("version"))) {
            return obj("status", 204);
        }
        texts.addProperty("0_version", version);
        return ok(texts);
    }

    /** A string resource as Android returns it: quotes kept literal, whitespace collapsed outside quotes, escapes resolved. */
    private static String resourceText(String raw) {
        StringBuilder out = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '\\' && i + 1 < raw.length()) {
                char n = raw.charAt(++i);
                if (n == 'u' && i + 4 < raw.length()) {
                    out.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16));
                    i += 4;
                } else {
                    out.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
                }
            } else if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && Character.isWhitespace(c)) {
                if (out.length() > 0 && out.charAt(out.length() - 1) != ' ') {
                    out.append(' ');
                }
            } else {
                out.append(c);
            }
        }
        return out.toString().trim();
    }

    // ----- rates and parking sessions -----

    private JsonObject shortcuts(Map<String, String> p, Parker me) {
        Sess s = session(me, p.get("parkerentryid"));
        JsonObject z = s != null ? s.zone : zones.get(p.getOrDefault("zoneid", ""));
        if (z == null) {
            return fail(404, 404, "No rates were found for this zone.");
        }
        JsonObject r = z.getAsJsonObject("_rates");
        long used = s == null ? 0 : minutes(s.entry, s.exit);
        long left = r.get("maxminutes").getAsLong() - used;
        int increment = r.get("incrementminutes").getAsInt();
        if (s != null && (left < increment || z.has("extensions_enabled") && z.get("extensions_enabled").getAsInt() != 1)) {
            return fail(305, 305, "This session has reached the maximum parking time.");
        }
        int fee = s == null ? fee(z) : 0;
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : r.getAsJsonArray("shortcuts")) {
            long m = e.getAsLong();
            if (m <= left) {
                int cents = price(z, used + m) - price(z, used) + fee;
                list.add(obj("fulldisplaydetails", (s == null ? "" : "+") + duration(m) + " - " + money(cents), "type", 1, "value", String.valueOf(m * 60),
                        "valueinseconds", String.valueOf(m * 60), "totalrateincents", cents, "convfeebreakbasedonthreshold", false, "quotedlocaltime", local(Instant.now())));
            }
        }
        Instant start = s == null ? Instant.now() : s.exit;
        Instant until = start.atZone(tz).plusMinutes(30).truncatedTo(ChronoUnit.HOURS).plusHours(1).toInstant();
        long untilMinutes = minutes(start, until);
        if (s == null && untilMinutes <= left && !r.getAsJsonArray("shortcuts").isEmpty()) {
            int cents = price(z, untilMinutes) + fee;
            list.add(obj("fulldisplaydetails", "Until " + until.atZone(tz).format(DateTimeFormatter.ofPattern("h:mm a", Locale.US)) + " - " + money(cents),
                    "type", 0, "value", local(until), "totalrateincents", cents, "convfeebreakbasedonthreshold", false, "quotedlocaltime", local(Instant.now())));
        }
        long min = Math.max(r.get("minminutes").getAsLong(), increment);
        list.add(obj("fulldisplaydetails", "Choose a duration", "type", 2, "value", "", "totalrateincents", price(z, used + min) - price(z, used) + fee,
                "defaulttimeInMinutes", Math.min(60, left), "incrementalMinutes", increment, "mintimeInSeconds", min * 60, "maxtimeInSeconds", left * 60,
                "convfeebreakbasedonthreshold", false, "quotedlocaltime", local(Instant.now())));
        return ok(list);
    }

    private JsonObject quote(Map<String, String> p, Parker me, Instant exit) {
        JsonObject z = zones.get(p.getOrDefault("zoneid", ""));
        if (z == null || exit == null) {
            return fail(404, 404, "Zone not found.");
        }
        Instant now = Instant.now();
        int rate = price(z, minutes(now, exit)), fee = fee(z);
        JsonArray items = new JsonArray();
        items.add(item("Zone", str(z, "number") + " - " + str(z, "name")));
        if (!p.getOrDefault("spacenumber", "").isEmpty()) {
            items.add(item("Space", p.get("spacenumber")));
        }
        if (!p.getOrDefault("licenseplatenumber", "").isEmpty()) {
            items.add(item("Plate", p.get("licenseplatenumber") + " " + p.getOrDefault("stateabbreviation", "")));
        }
        items.add(item("Start", human(now)));
        items.add(item("End", human(exit)));
        items.add(item("Parking", money(rate)));
        items.add(item("Convenience fee", money(fee)));
        items.add(item("Total", money(rate + fee)));
        JsonObject data = obj("entrytime", local(now), "confirmationitems", items, "rateincents", rate, "conveniencefeeincents", fee);
        String billing = p.getOrDefault("billingtype_id", "1");
        Wallet w = wallet(me, p.getOrDefault("zonecashid", ""));
        if ("2".equals(billing) && w != null && w.balance < rate + fee && w.autorefill) {
            data.addProperty("zonecashrechargerequired", 1);
        }
        Integer value = validationValue(p.get("validationcode"));
        if ("3".equals(billing) && (value == null || value < rate + fee)) {
            data.addProperty("insufficientvalidationfunds", "1");
        }
        return ok(data);
    }

    private JsonObject startParking(Map<String, String> p, Parker me, long seconds) {
        for (Sess s : sessions) {
            if (s.parker == me && !s.txn.isEmpty() && s.txn.equals(p.get("transactionuuid"))) {
                return ok(obj("entryid", s.id));
            }
        }
        JsonObject z = zones.containsKey(p.getOrDefault("zoneid", "")) ? zones.get(p.get("zoneid")) : zoneByNumber(p.getOrDefault("zonenumber", ""));
        if (z == null) {
            return fail(400, 404, "Zone not found.");
        }
        JsonArray lockouts = arrayOr(z, "currentlockouts");
        if (lockouts.size() > 0) {
            JsonObject l = lockouts.get(0).getAsJsonObject();
            return failData(400, 310, str(l, "lockout_message"), obj("lockouttitle", str(l, "lockout_title"), "lockoutmessage", str(l, "lockout_message")));
        }
        String space = p.getOrDefault("spacenumber", "");
        if (p.containsKey("spacenumber") && !spaceOk(z, space)) {
            return fail(400, 301, "Space " + space + " does not exist in this zone.");
        }
        Instant now = Instant.now();
        Instant entry = parseLocal(p.get("entrytime"));
        if (entry == null || entry.isAfter(now) || entry.isBefore(now.minus(15, ChronoUnit.MINUTES))) {
            entry = now;
        }
        JsonObject r = z.getAsJsonObject("_rates");
        Instant exit = seconds < 0 ? parseLocal(p.get("exittime")) : entry.plusSeconds(seconds);
        long minutes = exit == null ? 0 : minutes(entry, exit);
        if (minutes < r.get("minminutes").getAsLong()) {
            return failData(400, 306, "The minimum parking time here is " + duration(r.get("minminutes").getAsLong()) + ".", obj("minparkingtimeinmins", r.get("minminutes")));
        }
        if (minutes > r.get("maxminutes").getAsLong()) {
            return failData(400, 307, "The maximum parking time here is " + duration(r.get("maxminutes").getAsLong()) + ".", obj("maxparkingtimeinsecs", r.get("maxminutes").getAsLong() * 60));
        }
        JsonObject payment = payment(p.get("paymentoptions"));
        int total = price(z, minutes) + fee(z);
        JsonObject failure = charge(me, payment, total, p.getOrDefault("licenseplatenumber", ""));
        if (failure != null) {
            return failure;
        }
        Sess renewed = session(me, p.get("parkerentry_id"));
        if (renewed != null) {
            end(renewed, now);
        }
        Sess s = new Sess();
        s.id = ++ids;
        s.parker = me;
        s.zone = z;
        s.space = space;
        s.lpn = p.getOrDefault("licenseplatenumber", "").toUpperCase(Locale.US);
        s.state = p.getOrDefault("stateabbreviation", "");
        s.entry = entry;
        s.exit = exit;
        s.fee = total;
        s.payment = payment;
        s.txn = p.getOrDefault("transactionuuid", "");
        s.entryInfo = p.containsKey("additionalinforesponses") ? answers(p.get("additionalinforesponses"), str(z, "zoneid"))
                : me.pendingInfo.size() > 0 ? me.pendingInfo.deepCopy() : null;
        me.pendingInfo.entrySet().clear();
        sessions.add(s);
        System.out.println("[backend] session " + s.id + " started in zone " + str(z, "number") + " until " + local(exit) + ", " + money(total));
        return ok(obj("entryid", s.id));
    }

    private JsonObject extensionQuote(Map<String, String> p, Parker me, long seconds) {
        Sess s = session(me, p.get("parkerentryid"));
        if (s == null || !s.active) {
            return fail(400, 303, "This session is no longer active.");
        }
        Instant exit = seconds < 0 ? parseLocal(p.get("exittime")) : s.exit.plusSeconds(seconds);
        if (exit == null || !exit.isAfter(s.exit)) {
            return fail(400, 400, "Please choose a later end time.");
        }
        long total = minutes(s.entry, exit);
        if (total > s.zone.getAsJsonObject("_rates").get("maxminutes").getAsLong()) {
            return fail(400, 700, "This would go past the maximum parking time.");
        }
        int cents = price(s.zone, total) - price(s.zone, minutes(s.entry, s.exit));
        JsonArray items = new JsonArray();
        items.add(item("Zone", str(s.zone, "number") + " - " + str(s.zone, "name")));
        items.add(item("New end", human(exit)));
        items.add(item("Extension", money(cents)));
        Wallet w = "2".equals(str(s.payment, "billingtypeid")) ? walletFor(me, s.payment) : null;
        return obj("status", 200, "confirmationitems", items, "zonecashrechargerequired", w != null && w.balance < cents && w.autorefill ? 1 : 0);
    }

    private JsonObject extend(Map<String, String> p, Parker me, long seconds) {
        Sess s = session(me, p.get("parkerentryid"));
        if (s == null || !s.active) {
            return fail(400, 303, "This session is no longer active.");
        }
        String txn = p.getOrDefault("transactionuuid", "");
        if (!txn.isEmpty() && txn.equals(s.txn)) {
            return ok(obj("entryid", s.id));
        }
        Instant exit = seconds < 0 ? parseLocal(p.get("exittime")) : s.exit.plusSeconds(seconds);
        if (exit == null || !exit.isAfter(s.exit)) {
            return fail(400, 400, "Please choose a later end time.");
        }
        JsonObject r = s.zone.getAsJsonObject("_rates");
        if (minutes(s.entry, exit) > r.get("maxminutes").getAsLong()) {
            return failData(400, 307, "The maximum parking time here is " + duration(r.get("maxminutes").getAsLong()) + ".",
                    obj("maxparkingtimeinsecs", r.get("maxminutes").getAsLong() * 60));
        }
        int cents = price(s.zone, minutes(s.entry, exit)) - price(s.zone, minutes(s.entry, s.exit));
        JsonObject failure = charge(me, s.payment, cents, s.lpn);
        if (failure != null) {
            return "101".equals(str(failure, "errorcode")) || "104".equals(str(failure, "errorcode")) ? failure
                    : failData(400, 812, str(failure, "reasonclient"), new JsonObject());
        }
        s.exit = exit;
        s.fee += cents;
        s.txn = txn;
        System.out.println("[backend] session " + s.id + " extended until " + local(exit) + ", +" + money(cents));
        return ok(obj("entryid", s.id));
    }

    private JsonObject stopParking(Map<String, String> p, Parker me) {
        Sess s = session(me, p.get("parkerentryid"));
        if (s == null || !s.active) {
            return fail(400, 303, "This session is no longer active.");
        }
        if (s.zone.has("enablestopparking") && s.zone.get("enablestopparking").getAsInt() != 1) {
            return fail(400, 854, "Sessions in this zone cannot be stopped early.");
        }
        Instant now = Instant.now();
        String command = "STOP";
        if (s.countUp) {
            s.fee = price(s.zone, minutes(s.entry, now)) + fee(s.zone);
            JsonObject failure = charge(me, s.payment, s.fee, s.lpn);
            if (failure != null) {
                return failure;
            }
        } else if (Duration.between(s.entry, now).getSeconds() < s.zone.getAsJsonObject("_rates").get("gracesecs").getAsLong()) {
            command = "CANCEL";
            refund(me, s.payment, s.fee, s.lpn);
            s.fee = 0;
        }
        end(s, now);
        JsonArray items = new JsonArray();
        items.add(item("Ended", human(now)));
        items.add(item("Charged", money(s.fee)));
        System.out.println("[backend] session " + s.id + " " + command);
        return ok(obj("command", command, "confirmationitems", items));
    }

    private JsonObject validate(Map<String, String> p, Parker me) {
        Sess s = session(me, p.get("parkerentryid"));
        Integer value = validationValue(p.get("validationcode"));
        if (s == null || value == null) {
            return fail(400, 400, "This validation code is not valid.");
        }
        int discount = Math.min(value, s.fee - s.validated);
        s.validated += discount;
        refund(me, s.payment, discount, s.lpn);
        return ok(obj("validatedamountincents", s.validated));
    }

    private JsonObject history(Parker me) {
        List<JsonObject> list = new ArrayList<>();
        for (int i = sessions.size() - 1; i >= 0 && list.size() < 20; i--) {
            Sess s = sessions.get(i);
            if (s.parker != me) {
                continue;
            }
            JsonObject parent = parentOf(s.zone);
            JsonObject h = obj("parkerentryid", String.valueOf(s.id), "zone_id", str(s.zone, "zoneid"), "zonename", str(s.zone, "name"),
                    "zonenumber", str(s.zone, "number"), "zonetype", zoneTypeName(s.zone), "spacenumber", s.space,
                    "formatted_entrytime", human(s.entry), "formatted_totalfeeincents", money(s.fee - s.validated), "exittime_utc", utc(s.exit),
                    "record_type", "parking", "operator_settings", obj("disputeticketenabled", str(settings, "disputeticketenabled"),
                            "payticketenabled", str(settings, "payticketenabled"), "sessionfixenabled", str(settings, "sessionfixenabled")),
                    "historydetailitems", sessionItems(s), "additionalinfoitems", arrayOr(s.zone, "additionalinfoitems"));
            if (parent != null) {
                h.addProperty("parentzonename", str(parent, "name"));
                h.addProperty("parentzonenumber", str(parent, "number"));
            }
            list.add(h);
        }
        return ok(list);
    }

    private JsonObject sendReceipt(Map<String, String> p, Parker me) {
        Sess s = session(me, p.get("entryid"));
        if (me.email.isEmpty()) {
            return fail(400, 706, "Please add an e-mail address to your profile first.");
        }
        if (s == null) {
            return fail(404, 404, "This session was not found.");
        }
        // Only printed: no receipt e-mail goes out, though the reply names the address.
        System.out.println("[backend] receipt for session " + s.id + " e-mailed to " + me.email + ": " + money(s.fee - s.validated));
        return obj("status", 200, "email", me.email);
    }

    private JsonObject dispute(Map<String, String> p, Parker me) {
        String entry = p.getOrDefault("parkerentryid", "");
        if (session(me, entry) == null || me.disputes.contains(entry)) {
            return fail(400, 400, "A dispute was already submitted for this session.");
        }
        me.disputes.add(entry);
        System.out.println("[backend] dispute for session " + entry + ", citation " + p.get("citation") + ": " + p.get("parkercomment") + " (" + p.get("emailaddress") + ")");
        return ok();
    }

    /** A parking ticket (citation) looked up or paid by number: 1101 unknown, 1104 already paid. */
    private JsonObject ticket(Map<String, String> p, boolean pay) {
        String number = p.getOrDefault("ticketnumber", "").trim().toUpperCase();
        JsonObject citations = seed.getAsJsonObject("citations");
        if (!citations.has(number)) {
            return obj("status", 404, "errorcode", "1101");
        }
        if (paidCitations.contains(number)) {
            return obj("status", 400, "errorcode", "1104");
        }
        if (pay) {
            paidCitations.add(number);
            System.out.println("[backend] citation " + number + " paid: " + money(citations.get(number).getAsInt()));
            return ok();
        }
        return obj("status", 200, "data", obj("amountincents", citations.get(number).getAsInt()).toString());
    }

    // ----- gated parking and Fast Pass -----

    private JsonObject scanTicket(Map<String, String> p) {
        String code = p.getOrDefault("ticketbarcode", p.getOrDefault("ticketvendorid", "")).trim();
        if (code.isEmpty()) {
            return fail(400, 400, "This ticket could not be read.");
        }
        JsonObject t = tickets.get(code);
        if (t != null && t.get("used").getAsBoolean()) {
            return obj("status", 204, "errorcode", 204, "reasonclient", "This ticket was already used.");
        }
        if (t == null) {
            t = obj("id", "T" + (++ids), "code", code, "entry", local(Instant.now()), "used", false);
            tickets.put(code, t);
        }
        return obj("status", 200, "ticket", obj("id", str(t, "id")), "zone_data", zoneJson(gatedZone(p.get("zoneid"))));
    }

    private JsonObject quoteGated(Map<String, String> p, Parker me) {
        JsonObject t = ticket(p.get("ticketid"));
        if (t == null) {
            return fail(404, 404, "This ticket was not found.");
        }
        JsonObject z = gatedZone(null);
        JsonArray items = new JsonArray();
        items.add(item("Garage", str(z, "name")));
        items.add(item("Entered", human(parseLocal(str(t, "entry")))));
        items.add(item("Rates", str(z.getAsJsonObject("rate"), "externaldescription")));
        items.add(item("Payment", paymentLabel(me, payment(p.get("paymentoptions")))));
        return obj("status", 200, "confirmationitems", items);
    }

    private JsonObject startGated(Map<String, String> p, Parker me) {
        JsonObject t = ticket(p.get("ticketid"));
        if (t == null || t.get("used").getAsBoolean()) {
            return fail(400, 303, "This ticket was already used.");
        }
        t.addProperty("used", true);
        Sess s = gatedSession(me, gatedZone(null), payment(p.get("paymentoptions")), "");
        s.entry = parseLocal(str(t, "entry"));
        return ok(obj("entryid", s.id));
    }

    private JsonObject gatedToken(Map<String, String> p, Parker me) {
        String token = Long.toString(Math.abs(RANDOM.nextLong()), 36).toUpperCase(Locale.US);
        gateTokens.put(token, new String[]{me.id, p.getOrDefault("deviceId", me.appUuid), p.getOrDefault("cardId", "")});
        return ok(obj("userToken", token));
    }

    /** What a gate does when it reads a QR token (?token=) or a Fast Pass plate (?lpn=): the first read enters, the next one exits. */
    JsonObject gateScan(Map<String, String> p) {
        synchronized (this) {
            String token = p.getOrDefault("token", "").replaceFirst("^" + settings.getAsJsonObject("gated_parking").get("prefix").getAsString(), "");
            String lpn = p.getOrDefault("lpn", "").toUpperCase(Locale.US);
            Parker me;
            String device;
            JsonObject payment;
            String type;
            if (gateTokens.containsKey(token)) {
                String[] t = gateTokens.get(token);
                me = parkers.get(t[0]);
                device = t[1];
                payment = obj("billingtypeid", "1", "cardid", t[2].isEmpty() ? str(defaultCardOf(me), "cardid") : t[2]);
                type = "qrgated";
            } else {
                me = parkers.values().stream().filter(x -> x.vehicles.stream().anyMatch(v -> str(v, "lpn").equals(lpn) && "1".equals(str(v, "fastpass_enabled"))))
                        .findFirst().orElse(null);
                if (me == null || me.wallets.isEmpty()) {
                    return fail(404, 404, "No QR code or Fast Pass vehicle matches.");
                }
                device = me.appUuid;
                payment = obj("billingtypeid", "2", "zonecashid", me.wallets.get(0).id);
                type = "fastpass";
            }
            String channel = settings.getAsJsonObject("gated_parking").get("pubnub_channel").getAsString() + "-" + device;
            for (Sess s : active(me)) {
                if (s.type.equals(type) && (s.qrtoken.equals(token) || s.lpn.equals(lpn))) {
                    Instant now = Instant.now();
                    s.fee = price(s.zone, minutes(s.entry, now)) + fee(s.zone);
                    JsonObject failure = charge(me, s.payment, s.fee, s.lpn);
                    if (failure != null) {
                        return failure;
                    }
                    end(s, now);
                    pubnub.publish(channel, obj("type", "exit", "parkerentry", s.id));
                    return obj("status", 200, "action", "exit", "entryid", s.id, "fee", s.fee);
                }
            }
            Sess s = gatedSession(me, gatedZone(p.get("zoneid")), payment, type);
            s.qrtoken = type.equals("qrgated") ? token : "";
            s.lpn = type.equals("fastpass") ? lpn : "";
            pubnub.publish(channel, obj("type", "entry", "parkerentry", s.id));
            return obj("status", 200, "action", "entry", "entryid", s.id);
        }
    }

    private Sess gatedSession(Parker me, JsonObject z, JsonObject payment, String type) {
        Sess s = new Sess();
        s.id = ++ids;
        s.parker = me;
        s.zone = z;
        s.entry = Instant.now();
        s.exit = s.entry.plus(z.getAsJsonObject("_rates").get("maxminutes").getAsLong(), ChronoUnit.MINUTES);
        s.payment = payment;
        s.type = type;
        s.countUp = true;
        sessions.add(s);
        System.out.println("[backend] gated session " + s.id + " entered " + str(z, "name"));
        return s;
    }

    // ----- vehicles -----

    private JsonObject saveVehicle(Map<String, String> p, Parker me) {
        String lpn = p.getOrDefault("lpn", "").trim().toUpperCase(Locale.US);
        if (!lpn.matches("[A-Z0-9 -]{2,10}")) {
            return fail(400, 400, "Please enter a valid license plate.");
        }
        String state = p.getOrDefault("state", "");
        if (me.vehicles.stream().anyMatch(v -> str(v, "lpn").equals(lpn) && stateAbbreviation(v).equals(state))) {
            return fail(400, 400, "This vehicle is already saved.");
        }
        me.vehicles.add(obj("id", String.valueOf(++ids), "lpn", lpn, "name", p.getOrDefault("friendlyname", ""), "state", stateJson(state),
                "fastpass_enabled", p.getOrDefault("fastpass_enabled", "0"), "vehicle_type_id", num(p.get("vehicle_type"), 0)));
        return ok(obj("vehicles", me.vehicles));
    }

    private JsonObject updateVehicle(Map<String, String> p, Parker me) {
        for (JsonObject v : me.vehicles) {
            if (str(v, "id").equals(p.get("vehicleid"))) {
                if (p.containsKey("friendlyname")) {
                    v.addProperty("name", p.get("friendlyname"));
                }
                if (p.containsKey("fastpass_enabled")) {
                    v.addProperty("fastpass_enabled", p.get("fastpass_enabled"));
                }
                if (p.containsKey("vehicle_type")) {
                    v.addProperty("vehicle_type_id", num(p.get("vehicle_type"), 0));
                }
                return ok(obj("vehicles", me.vehicles));
            }
        }
        return fail(404, 404, "This vehicle was not found.");
    }

    // ----- cards and PayPal -----

    private JsonObject pciToken() {
        String token = UUID.randomUUID().toString();
        pciTokens.add(token);
        return ok(obj("tokens", List.of(token)));
    }

    /** The card store (savepaymentcard2): keeps the card number and answers with a hash and the brand. */
    private JsonObject storeCard(Map<String, String> p) {
        String number = p.getOrDefault("cardnumber", "").replaceAll("[^0-9]", "");
        String type = number.matches("4[0-9]{12,18}") ? "Visa" : number.matches("(5[1-5]|2[2-7])[0-9]{14}") ? "Mastercard"
                : number.matches("3[47][0-9]{13}") ? "AmericanExpress" : number.matches("6(011|5[0-9])[0-9]{12,15}") ? "Discover" : null;
        int year = num(p.get("expyear"), 0) % 100 + 2000, month = num(p.get("expmonth"), 0);
        LocalDateTime now = LocalDateTime.now(tz);
        if (!pciTokens.remove(p.getOrDefault("accesstoken", ""))) {
            return fail(401, 401, "The card session has expired. Please try again.");
        }
        // Validity is judged here alone, by brand pattern, Luhn check and expiry month; no card
        // processor is asked, so any well-formed, unexpired number of a listed brand passes.
        if (type == null || !luhn(number) || month < 1 || month > 12 || year * 100 + month < now.getYear() * 100 + now.getMonthValue()) {
            return fail(400, 103, "This card number is not valid.");
        }
        String hash = UUID.nameUUIDFromBytes(number.getBytes()).toString();
        vault.put(hash, new String[]{number, type});
        return ok(obj("cardhash", hash, "cardtype", type));
    }

    private JsonObject saveCard(Map<String, String> p, Parker me) {
        String[] card = vault.get(p.getOrDefault("cardhash", ""));
        if (card == null) {
            return fail(400, 103, "This card is not valid.");
        }
        String tail = card[0].substring(card[0].length() - 4);
        if (!List.of(str(settings, "acceptedcardtypes").split(",")).contains(card[1].toLowerCase(Locale.US))) {
            return fail(400, 103, "This card type is not accepted.");
        }
        if ("1".equals(p.get("resetpin"))) {
            JsonObject match = me.cards.stream().filter(c -> str(c, "tail").equals(tail)).findFirst().orElse(null);
            if (match == null && !me.cards.isEmpty()) {
                return fail(400, 103, "This card does not match the card on your account.");
            }
            me.resetAuthorized = true;
            if (match != null) {
                return ok(obj("cardid", str(match, "cardid"), "paymentmethods", paymentMethods(me)));
            }
        }
        String name = p.getOrDefault("cardName", "").isEmpty() ? card[1] + "-" + tail : p.get("cardName");
        boolean makeDefault = me.cards.isEmpty() || "1".equals(p.get("makeDefault"));
        if (makeDefault) {
            me.cards.forEach(c -> c.addProperty("rank", "0"));
        }
        JsonObject c = obj("cardid", String.valueOf(++ids), "expmonth", p.getOrDefault("expmonth", ""), "expyear", p.getOrDefault("expyear", ""),
                "tail", tail, "cardtype", card[1], "name", name, "rank", makeDefault ? "1" : "0");
        me.cards.add(c);
        return ok(obj("cardid", str(c, "cardid"), "paymentmethods", paymentMethods(me)));
    }

    private JsonObject deleteCard(Map<String, String> p, Parker me) {
        String id = p.getOrDefault("cardid", "");
        if (active(me).stream().anyMatch(s -> id.equals(str(s.payment, "cardid")))) {
            return fail(400, 205, "This card pays for an active session and cannot be removed now.");
        }
        if (!me.cards.removeIf(c -> str(c, "cardid").equals(id))) {
            return fail(404, 404, "This card was not found.");
        }
        me.wallets.stream().filter(w -> w.cardId.equals(id)).forEach(w -> w.cardId = "");
        if (!me.cards.isEmpty() && me.cards.stream().noneMatch(c -> "1".equals(str(c, "rank")))) {
            me.cards.get(0).addProperty("rank", "1");
        }
        return ok();
    }

    private JsonObject defaultCard(Map<String, String> p, Parker me) {
        if (me.cards.stream().noneMatch(c -> str(c, "cardid").equals(p.get("cardid")))) {
            return fail(404, 404, "This card was not found.");
        }
        me.cards.forEach(c -> c.addProperty("rank", str(c, "cardid").equals(p.get("cardid")) ? "1" : "0"));
        return ok();
    }

    private JsonObject paypalToken(Parker me) {
        String token = UUID.randomUUID().toString();
        paypalTokens.put(token, me);
        return ok(obj("token", token));
    }

    private JsonObject deactivatePaypal(Parker me) {
        if (active(me).stream().anyMatch(s -> "5".equals(str(s.payment, "billingtypeid")))) {
            return fail(404, 853, "PayPal pays for an active session and cannot be removed now.");
        }
        me.paypal = false;
        me.wallets.forEach(w -> w.paypal = false);
        return ok();
    }

    // ----- wallets (zone cash) -----

    private JsonObject acceptOffer(Map<String, String> p, Parker me) {
        if ("1".equals(p.get("manualRecharge"))) {
            Wallet w = me.wallets.stream().filter(x -> x.zonecashId.equals(p.get("zonecashId"))).findFirst().orElse(null);
            if (w == null) {
                return fail(404, 404, "This wallet was not found.");
            }
            int cents = num(p.get("rechargeamount"), 0);
            JsonObject failure = recharge(me, w, cents > 0 ? cents : w.refill);
            return failure != null ? failure : ok(obj("paymentmethods", paymentMethods(me)));
        }
        JsonObject offer = offer(p.get("offerid"));
        if (offer == null) {
            return fail(404, 404, "This offer is no longer available.");
        }
        if (me.wallets.stream().anyMatch(w -> str(w.offer, "id").equals(p.get("offerid"))) && offer.get("max_buyable").getAsInt() == 1) {
            return ok(obj("duplicate", true, "paymentmethods", paymentMethods(me)));
        }
        Wallet w = new Wallet();
        w.id = String.valueOf(++ids);
        w.zonecashId = "ZC" + w.id;
        w.offer = offer;
        w.cardId = "1".equals(p.get("billingtypeid")) ? p.getOrDefault("cardid", "") : "";
        w.paypal = "5".equals(p.get("billingtypeid"));
        int buy = num(p.get("buyamountincents"), num(str(offer, "buyamountincents"), 0));
        w.refill = num(p.get("rechargeamount"), 0);
        w.autorefill = w.refill > 0 || offer.get("forcedautorecharge").getAsInt() == 1;
        if (w.refill == 0) {
            w.refill = buy;
        }
        JsonObject card = card(me, w.cardId);
        if (!w.paypal && card == null) {
            return fail(404, 404, "Please choose a card for this purchase.");
        }
        if (w.paypal && !me.paypal) {
            return fail(404, 404, "PayPal is not linked to your account.");
        }
        if (card != null && !List.of(str(settings, "acceptedcardtypes").split(",")).contains(str(card, "cardtype").toLowerCase(Locale.US))) {
            return fail(851, 851, "This card type is not accepted.");
        }
        if (declined(card)) {
            return fail(104, 104, "Your card was declined.");
        }
        // The wallet is credited without charging the card or PayPal; only a card whose number
        // ends in 0002 or a brand that is not accepted stops the purchase.
        int value = buy * num(str(offer, "valueincents"), buy) / Math.max(1, num(str(offer, "buyamountincents"), buy));
        w.balance = value;
        ledger(w, "purchase", buy, value, "", funder(w, me), null);
        me.wallets.add(w);
        System.out.println("[backend] wallet " + w.id + " bought: " + money(value));
        return ok(obj("duplicate", false, "paymentmethods", paymentMethods(me)));
    }

    private JsonObject fundingSource(Map<String, String> p, Parker me) {
        Wallet w = wallet(me, p.getOrDefault("zonecashid", ""));
        if (w == null) {
            return fail(404, 404, "This wallet was not found.");
        }
        if ("5".equals(p.get("billingtypeid"))) {
            if (!me.paypal) {
                return fail(400, 400, "PayPal is not linked to your account.");
            }
            w.paypal = true;
            w.cardId = "";
        } else {
            if (card(me, p.get("cardid")) == null) {
                return fail(404, 404, "This card was not found.");
            }
            w.cardId = p.get("cardid");
            w.paypal = false;
        }
        return ok();
    }

    private JsonObject walletSettings(Map<String, String> p, Parker me) {
        Wallet w = wallet(me, p.getOrDefault("zonecashid", ""));
        if (w == null) {
            return fail(404, 404, "This wallet was not found.");
        }
        w.autorefill = "1".equals(p.get("autorefill")) || w.offer.get("forcedautorecharge").getAsInt() == 1;
        // Turned off, the wallet keeps its recharge amount, as a wallet bought without auto-recharge does.
        int refill = num(p.get("refillamountincents"), w.refill);
        if (refill > 0) {
            w.refill = refill;
        }
        return ok();
    }

    private JsonObject walletHistory(Map<String, String> p, Parker me) {
        Wallet w = wallet(me, p.getOrDefault("zonecashid", ""));
        if (w == null) {
            return fail(404, 404, "This wallet was not found.");
        }
        List<JsonObject> list = new ArrayList<>(w.ledger);
        java.util.Collections.reverse(list);
        return ok(list);
    }

    // ----- family accounts -----

    private JsonObject createFamily(Map<String, String> p, Parker me) {
        String name = p.getOrDefault("familyaccount_name", "").trim();
        if (name.isEmpty() || families.stream().anyMatch(f -> f.owner == me && f.name.equalsIgnoreCase(name))) {
            return fail(400, 400, "You already have a family account with this name.");
        }
        if (wallet(me, p.getOrDefault("wallet_id", "")) == null) {
            return fail(400, 400, "Please choose one of your wallets.");
        }
        Family f = new Family();
        f.id = String.valueOf(++ids);
        f.name = name;
        f.owner = me;
        f.walletId = p.get("wallet_id");
        families.add(f);
        return ok(obj("id", f.id));
    }

    private JsonObject deleteFamily(Map<String, String> p, Parker me) {
        Family f = family(p.get("familyAccountId"));
        if (f == null || f.owner != me) {
            return fail(404, 404, "This family account was not found.");
        }
        f.members.forEach(m -> m.familyAlerts.put(f, "deleted"));
        families.remove(f);
        return ok();
    }

    private JsonObject invite(Map<String, String> p, Parker me) {
        Family f = family(p.get("familyaccount_id"));
        String contact = p.getOrDefault("invite_contact_info", "").trim().toLowerCase(Locale.US);
        if (f == null || f.owner != me) {
            return fail(404, 404, "This family account was not found.");
        }
        if (!contact.matches("[^@ ]+@[^@ ]+\\.[a-z]+|[0-9]{10}")) {
            return fail(400, 860, "Please enter an e-mail address or a 10-digit phone number.");
        }
        if (contact.equals(me.email) || contact.equals(me.phone)) {
            return fail(400, 861, "You cannot invite yourself.");
        }
        if (f.members.stream().anyMatch(m -> contact.equals(m.email) || contact.equals(m.phone))) {
            return fail(400, 858, "This person is already a member.");
        }
        if (f.invites.stream().anyMatch(i -> str(i, "contact_info").equals(contact))) {
            return fail(400, 859, "This person has already been invited.");
        }
        String code = UUID.randomUUID().toString().replace("-", "").substring(0, 10).toUpperCase(Locale.US);
        f.invites.add(obj("id", String.valueOf(++ids), "name", p.getOrDefault("invite_name", ""), "contact_info", contact, "_code", code));
        sent.put("invite:" + contact, code);
        // The invite code is only printed, not sent to the contact.
        System.out.println("[backend] family invite to " + contact + " for \"" + f.name + "\": invite code " + code);
        return ok();
    }

    private JsonObject joinFamily(Map<String, String> p, Parker me) {
        for (Family f : families) {
            for (JsonObject i : f.invites) {
                if (str(i, "_code").equals(p.getOrDefault("invite_code", "").trim())) {
                    if (f.owner == me || f.members.contains(me)) {
                        return fail(400, 858, "You are already in this family account.");
                    }
                    f.invites.remove(i);
                    f.members.add(me);
                    return ok();
                }
            }
        }
        return fail(404, 404, "This invite code is not valid.");
    }

    private JsonObject removeMember(Map<String, String> p, Parker me) {
        for (Family f : families) {
            if (f.owner == me && f.members.removeIf(m -> m.id.equals(p.get("memberid")))) {
                parkers.get(p.get("memberid")).familyAlerts.put(f, "removed");
                return ok();
            }
        }
        return fail(404, 404, "This member was not found.");
    }

    private JsonObject leaveFamily(Map<String, String> p, Parker me) {
        Family f = family(p.get("familyaccount_id"));
        return f != null && f.members.remove(me) ? ok() : fail(404, 404, "You are not in this family account.");
    }

    private JsonObject removeInvite(Map<String, String> p, Parker me) {
        for (Family f : families) {
            if (f.owner == me && f.invites.removeIf(i -> str(i, "id").equals(p.get("invite_id")))) {
                return ok(obj("owned", ownedFamilies(me)));
            }
        }
        return fail(404, 404, "This invite was not found.");
    }

    private JsonObject ownerDetails(Map<String, String> p) {
        Parker owner = parkers.get(p.getOrDefault("ownerid", ""));
        if (owner == null) {
            return fail(404, 404, "The owner was not found.");
        }
        return ok(obj("first_name", str(owner.profile, "firstname"), "last_name", str(owner.profile, "lastname"),
                "contact_info", owner.email.isEmpty() ? owner.prefix + owner.phone : owner.email));
    }

    private JsonObject familyAccounts(Parker me) {
        List<JsonObject> active = families.stream().filter(f -> f.members.contains(me)).map(this::familyJson).collect(Collectors.toList());
        List<JsonObject> deleted = new ArrayList<>(), removed = new ArrayList<>();
        me.familyAlerts.forEach((f, kind) -> ("deleted".equals(kind) ? deleted : removed).add(familyJson(f)));
        return obj("owned", ownedFamilies(me), "member", obj("active", active, "deleted", deleted, "removed", removed));
    }

    private List<JsonObject> ownedFamilies(Parker me) {
        return families.stream().filter(f -> f.owner == me).map(this::familyJson).collect(Collectors.toList());
    }

    private JsonObject familyJson(Family f) {
        List<JsonObject> members = f.members.stream().map(m -> obj("id", m.id, "name", (str(m.profile, "firstname") + " " + str(m.profile, "lastname")).trim(),
                "emailaddress", m.email, "phonenumber", m.phone)).collect(Collectors.toList());
        List<JsonObject> invites = f.invites.stream().map(i -> obj("id", str(i, "id"), "name", str(i, "name"), "contact_info", str(i, "contact_info")))
                .collect(Collectors.toList());
        return obj("id", f.id, "name", f.name, "owner_id", f.owner.id, "wallet_id", f.walletId, "members", obj("active", members), "invites", obj("pending", invites));
    }

    // ----- discount programmes -----

    private JsonArray deals(Parker me) {
        JsonArray list = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("deals")) {
            JsonObject d = strip(e.getAsJsonObject());
            JsonObject enrolment = me == null ? null : me.deals.get(str(d, "verification_id"));
            if (me == null || enrolment != null) {
                d.add("default", enrolment == null ? JsonNull.INSTANCE : enrolment.get("default"));
                d.add("identifier", enrolment == null ? JsonNull.INSTANCE : enrolment.get("identifier"));
                list.add(d);
            }
        }
        return list;
    }

    private JsonObject enrol(Map<String, String> p, Parker me) {
        for (JsonElement e : seed.getAsJsonArray("deals")) {
            JsonObject d = e.getAsJsonObject();
            String identifier = p.getOrDefault("eligibility_identifier", "").trim();
            if (str(d, "verification_id").equals(p.get("verification_type_id")) && identifier.matches(str(d, "_identifier_regex"))) {
                me.deals.put(str(d, "verification_id"), obj("identifier", identifier, "default", "0"));
                return ok();
            }
        }
        return fail(404, 404, "We could not find that number in the programme.");
    }

    private JsonObject setDeal(Map<String, String> p, Parker me) {
        String chosen = null;
        for (Map.Entry<String, JsonObject> e : me.deals.entrySet()) {
            boolean match = str(e.getValue(), "identifier").equals(p.get("identifier"));
            e.getValue().addProperty("default", match ? "1" : "0");
            chosen = match ? e.getKey() : chosen;
        }
        if (chosen == null) {
            return fail(404, 404, "This programme was not found.");
        }
        for (JsonElement d : seed.getAsJsonArray("deals")) {
            if (str(d.getAsJsonObject(), "verification_id").equals(chosen)) {
                return obj("status", 200, "message", str(d.getAsJsonObject(), "partner_name") + " discount is now active.");
            }
        }
        return ok();
    }

    // ----- pages shown in WebViews -----

    String page(String name, Map<String, String> p) {
        synchronized (this) {
            JsonObject pages = seed.getAsJsonObject("pages");
            switch (name) {
                // PayPal is never contacted: a token issued by paypalToken links the account on
                // its first use and is then dropped, and any other token redirects as cancelled.
                case "paypal":
                    if (p.containsKey("token")) {
                        Parker me = paypalTokens.remove(p.get("token"));
                        if (me != null) {
                            me.paypal = true;
                        }
                        return me != null ? "redirect:/paypal/done?paypal_success=1" : "redirect:/paypal/done?paypal_canceled=1";
                    }
                    return html(p.containsKey("paypal_success") ? "<h1>PayPal is linked</h1>" : "<h1>PayPal was not linked</h1>");
                case "getzoneinfowebviewcontent":
                case "getparkopediaspaceinfo": {
                    JsonObject z = zones.getOrDefault(p.getOrDefault("zoneid", p.getOrDefault("parkopedia_id", "")), null);
                    return z == null ? html("<p>Zone not found.</p>") : html("<h1>Zone " + str(z, "number") + ": " + str(z, "name") + "</h1><p>"
                            + str(z.getAsJsonObject("rate"), "externaldescription") + "</p><p>" + str(seed.getAsJsonObject("strings"), str(z, "freeform_info")) + "</p>");
                }
                case "getvalidationsiteswebviewcontent":
                    return html(str(pages, "validationsites"));
                default:
                    return html(pages.has(name) ? str(pages, name) : "<p>Not found.</p>");
            }
        }
    }

    private static String html(String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"></head><body>" + body + "</body></html>";
    }

    // ----- shared shapes -----

    private JsonObject zoneJson(JsonObject z) {
        JsonObject o = strip(z);
        JsonObject settingsCopy = settings.deepCopy();
        if (z.has("operator_settings")) {
            z.getAsJsonObject("operator_settings").entrySet().forEach(e -> settingsCopy.add(e.getKey(), e.getValue()));
        }
        seed.getAsJsonObject("zone_defaults").entrySet().forEach(e -> {
            if (!o.has(e.getKey())) {
                o.add(e.getKey(), e.getValue());
            }
        });
        o.addProperty("id", str(z, "zoneid"));
        o.add("operator_settings", settingsCopy);
        o.add("currentlockouts", arrayOr(z, "currentlockouts"));
        o.add("currentnotifications", arrayOr(z, "currentnotifications"));
        o.add("additionalinfoitems", arrayOr(z, "additionalinfoitems"));
        o.add("zonecashoffers", seed.get("offers"));
        if (z.has("total_spaces")) {
            long occupied = sessions.stream().filter(s -> s.active && s.zone == z).count();
            o.addProperty("occupied_spaces", occupied);
            o.addProperty("available_spaces", z.get("total_spaces").getAsInt() - occupied);
        }
        return o;
    }

    private JsonObject zoneItem(JsonObject z, double feet) {
        JsonObject full = zoneJson(z);
        return obj("zone_id", str(z, "zoneid"), "id", str(z, "zoneid"), "name", str(z, "name"), "number", str(z, "number"),
                "latitude", z.get("latitude"), "longitude", z.get("longitude"), "distanceinfeet", (int) feet, "color", str(z, "color"),
                "occupancy_inputmethod_id", str(full, "occupancy_inputmethod_id"), "available_spaces", full.get("available_spaces"),
                "occupied_spaces", full.get("occupied_spaces"), "total_spaces", full.get("total_spaces"), "rate", z.get("rate"));
    }

    private JsonObject sessionJson(Sess s) {
        JsonObject parent = parentOf(s.zone);
        Instant now = Instant.now();
        return obj("entryid", s.id, "zoneid", Integer.parseInt(str(s.zone, "zoneid")), "zonenumber", str(s.zone, "number"), "zonename", str(s.zone, "name"),
                "zoneparentnumber", parent == null ? "null" : str(parent, "number"), "zoneparentname", parent == null ? "null" : str(parent, "name"),
                "spacenumber", s.space.isEmpty() ? "null" : s.space, "city", str(s.zone, "city"), "stateabbreviation", s.state, "licenseplatenumber", s.lpn,
                "entrytime", local(s.entry), "exittime", local(s.exit), "entrytime_utc", utc(s.entry), "exittime_utc", utc(s.exit),
                "parkingdurationinsecs", Duration.between(s.entry, now).getSeconds(), "zonegracetimeinsecs", s.zone.getAsJsonObject("_rates").get("gracesecs"),
                "timetologoffinsecs", Math.max(0, Duration.between(now, s.exit).getSeconds()),
                "maxparkingtimeinsecs", String.valueOf(s.zone.getAsJsonObject("_rates").get("maxminutes").getAsLong() * 60),
                "currentfeeincents", String.valueOf(s.fee - s.validated), "enablereminders", "1", "entryexittype", s.type, "qrtoken", s.qrtoken,
                "entryinfo", s.entryInfo, "validation", obj("validatedamountincents", String.valueOf(s.validated)),
                "zone_data", zoneJson(s.zone), "confirmationitems", sessionItems(s), "additionalinfoitems", arrayOr(s.zone, "additionalinfoitems"));
    }

    private JsonArray sessionItems(Sess s) {
        JsonArray items = new JsonArray();
        items.add(item("Zone", str(s.zone, "number") + " - " + str(s.zone, "name")));
        if (!s.space.isEmpty()) {
            items.add(item("Space", s.space));
        }
        if (!s.lpn.isEmpty()) {
            items.add(item("Plate", (s.lpn + " " + s.state).trim()));
        }
        items.add(item("Start", human(s.entry)));
        items.add(item(s.active ? "Ends" : "Ended", human(s.exit)));
        items.add(item("Paid", money(s.fee - s.validated)));
        items.add(item("Payment", paymentLabel(s.parker, s.payment)));
        return items;
    }

    private JsonObject paymentMethods(Parker me) {
        List<JsonObject> familyWallets = families.stream().filter(f -> f.members.contains(me))
                .map(f -> obj("id", f.walletId, "familyaccount_id", f.id, "familyaccount_name", f.name)).collect(Collectors.toList());
        return obj("cards", me.cards, "zonecash", me.wallets.stream().map(w -> walletJson(me, w)).collect(Collectors.toList()), "familyzonecash", familyWallets);
    }

    private JsonObject walletJson(Parker me, Wallet w) {
        JsonObject o = w.offer;
        List<JsonObject> options = new ArrayList<>();
        for (int c = o.get("minamountincents").getAsInt(); c <= o.get("maxamountincents").getAsInt(); c += Math.max(1, o.get("incrementamountincents").getAsInt())) {
            options.add(obj("incents", c, "formatted", money(c)));
        }
        JsonObject offer = obj("id", str(o, "id"), "name", str(o, "name"), "rechargethresholdincents", o.get("rechargethresholdincents"),
                "max_buyable", o.get("max_buyable"), "minamountincents", o.get("minamountincents"), "maxamountincents", o.get("maxamountincents"),
                "incrementamountincents", o.get("incrementamountincents"), "offertype_id", o.get("offertype_id"),
                "forcedautorecharge", o.get("forcedautorecharge").getAsInt() == 1, "upgrade", true, "acceptedcardtypes", str(settings, "acceptedcardtypes"),
                "buyamountincents", num(str(o, "buyamountincents"), 0),
                "formatted", obj("rechargethreshold", money(o.get("rechargethresholdincents").getAsInt()), "buyamount", money(num(str(o, "buyamountincents"), 0)),
                        "offeroptions", options));
        for (String k : new String[]{"mobilepay_zipenabled", "mobilepay_cvvenabled", "mobilepay_savecard", "whitelabel_disable_card_friendly_name",
                "whitelabel_cardholder_name_enabled", "whitelabel_cardholder_email_enabled", "card_scan_enabled", "walletfundingccenabled", "walletfundingpaypalenabled"}) {
            offer.add(k, settings.get(k));
        }
        return obj("id", w.id, "zonecash_id", w.zonecashId, "card", card(me, w.cardId), "parkerpaypal_id", w.paypal ? w.id : "0",
                "balanceincents", String.valueOf(w.balance), "autorefill", w.autorefill, "refillamountincents", w.refill,
                "offer_description", str(o, "description"), "manualrechargeenabled", true,
                "formatted", obj("balance", money(w.balance), "refillamount", money(w.refill)), "offer", offer);
    }

    private List<JsonObject> recentZones(Parker me) {
        Map<String, JsonObject> recent = new LinkedHashMap<>();
        for (int i = sessions.size() - 1; i >= 0; i--) {
            JsonObject z = sessions.get(i).zone;
            if (sessions.get(i).parker == me && !recent.containsKey(str(z, "number"))) {
                recent.put(str(z, "number"), obj("zonenumber", str(z, "number"), "zonename", str(z, "name")));
            }
        }
        return new ArrayList<>(recent.values());
    }

    // ----- payments -----

    /** Charges cents to the payment option; null when it went through, else the failure reply. */
    private JsonObject charge(Parker me, JsonObject option, int cents, String lpn) {
        // Moves no money for cards or PayPal: a card is only looked up and refused when its number
        // ends in 0002, and PayPal only needs the linked flag. Wallet balances are the only ones
        // that change.
        if (cents <= 0) {
            return null;
        }
        switch (str(option, "billingtypeid")) {
            case "1": {
                JsonObject card = card(me, str(option, "cardid"));
                if (card == null) {
                    return fail(400, 101, "Please add a payment card.");
                }
                return declined(card) ? fail(400, 104, "Your card was declined.") : null;
            }
            case "2": {
                Wallet w = walletFor(me, option);
                boolean family = "true".equals(str(option, "familywallet"));
                if (w == null) {
                    return fail(400, 105, "The zone cash account was not found.");
                }
                while (w.balance < cents && w.autorefill) {
                    Parker owner = ownerOf(w);
                    if (recharge(owner, w, Math.max(w.refill, 100)) != null) {
                        break;
                    }
                }
                if (w.balance < cents) {
                    return fail(400, family ? 106 : w.autorefill ? 217 : 507, "There is not enough zone cash for this session.");
                }
                w.balance -= cents;
                ledger(w, "usage", cents, 0, lpn, null, family ? (str(me.profile, "firstname") + " " + str(me.profile, "lastname")).trim() : null);
                if (w.autorefill && w.balance < w.offer.get("rechargethresholdincents").getAsInt()) {
                    recharge(ownerOf(w), w, w.refill);
                }
                return null;
            }
            case "3":
                Integer value = validationValue(str(option, "validationcode"));
                return value != null && value >= cents ? null : fail(400, 100, "The validation does not cover this session.");
            case "5":
                return me.paypal ? null : fail(400, 100, "PayPal is not linked to your account.");
            default:
                return fail(400, 100, "Please choose a payment method.");
        }
    }

    private void refund(Parker me, JsonObject option, int cents, String lpn) {
        Wallet w = "2".equals(str(option, "billingtypeid")) ? walletFor(me, option) : null;
        if (w != null && cents > 0) {
            w.balance += cents;
            ledger(w, "refund", 0, cents, lpn, null, null);
        }
    }

    private JsonObject recharge(Parker owner, Wallet w, int cents) {
        JsonObject card = card(owner, w.cardId);
        if (!w.paypal && card == null) {
            return fail(400, 101, "The wallet has no funding card.");
        }
        if (declined(card)) {
            return fail(400, 104, "Your card was declined.");
        }
        // The refill is credited without charging the funding card or PayPal.
        w.balance += cents;
        ledger(w, "purchase", cents, cents, "", funder(w, owner), null);
        return null;
    }

    private void ledger(Wallet w, String type, int charge, int credit, String lpn, JsonObject card, String usedBy) {
        w.ledger.add(obj("lpn", lpn == null || lpn.isEmpty() ? "null" : lpn, "type", type, "chargeamountincents", charge, "creditamountincents", credit,
                "newbalance", w.balance, "transactiondate", utc(Instant.now()), "tail", card == null ? "null" : str(card, "tail"),
                "cardtype", card == null ? (w.paypal ? "PayPal" : "null") : str(card, "cardtype"), "used_by", usedBy == null ? "null" : usedBy,
                "formatted", obj("chargeamount", money(charge), "creditamount", money(credit), "newbalance", money(w.balance))));
    }

    private String paymentLabel(Parker me, JsonObject option) {
        switch (str(option, "billingtypeid")) {
            case "1": {
                JsonObject card = card(me, str(option, "cardid"));
                return card == null ? "Card" : str(card, "cardtype") + "-" + str(card, "tail");
            }
            case "2": return "true".equals(str(option, "familywallet")) ? "Family zone cash" : "Zone cash";
            case "3": return "Validation " + str(option, "validationcode");
            case "5": return "PayPal";
            default: return "None";
        }
    }

    // ----- small helpers -----

    private Parker newParker() {
        Parker me = new Parker();
        me.id = String.valueOf(++ids);
        parkers.put(me.id, me);
        return me;
    }

    private String contact(Map<String, String> p) {
        if (p.containsKey("email")) {
            String email = p.get("email").trim().toLowerCase(Locale.US);
            return email.matches("[^@ ]+@[^@ ]+\\.[a-z]+") ? email : null;
        }
        String phone = p.getOrDefault("phonenumber", "").replaceAll("[^0-9]", "");
        return phone.length() >= 7 ? p.getOrDefault("prefix", "") + phone : null;
    }

    private Parker byContact(String contact) {
        return parkers.values().stream().filter(x -> contact.equals(x.email) || contact.equals(x.prefix + x.phone) && !x.phone.isEmpty()).findFirst().orElse(null);
    }

    private List<Sess> active(Parker me) {
        return sessions.stream().filter(s -> s.active && s.parker == me).collect(Collectors.toList());
    }

    private Sess session(Parker me, String entryId) {
        return sessions.stream().filter(s -> s.parker == me && String.valueOf(s.id).equals(entryId)).findFirst().orElse(null);
    }

    private void end(Sess s, Instant at) {
        s.active = false;
        s.exit = at;
    }

    private boolean duplicate(Parker me, JsonObject z, String space, String lpn) {
        return active(me).stream().anyMatch(s -> s.zone == z && (space == null || s.space.equals(space)) && (lpn == null || s.lpn.equals(lpn)));
    }

    private JsonObject zoneByNumber(String number) {
        return zones.values().stream().filter(z -> str(z, "number").equalsIgnoreCase(number) || str(z, "singlespacenumber").equals(number))
                .findFirst().orElse(null);
    }

    private JsonObject parentOf(JsonObject z) {
        return z.has("_parent") ? zones.get(str(z, "_parent")) : null;
    }

    private JsonObject gatedZone(String id) {
        return id != null && zones.containsKey(id) ? zones.get(id)
                : zones.values().stream().filter(z -> "1".equals(str(z, "zonetype_id"))).findFirst().orElseThrow();
    }

    private JsonObject ticket(String id) {
        return tickets.values().stream().filter(t -> str(t, "id").equals(id)).findFirst().orElse(null);
    }

    private boolean spaceOk(JsonObject z, String space) {
        if ("6".equals(str(z, "zonetype_id"))) {
            return space.equals(str(z, "singlespacenumber"));
        }
        return !z.has("_spaces") || inRange(z.getAsJsonArray("_spaces"), space.replaceFirst("^0+(?=.)", ""));
    }

    private static boolean inRange(JsonArray range, String space) {
        int n = num(space, -1);
        return n >= range.get(0).getAsInt() && n <= range.get(1).getAsInt();
    }

    private static String zoneTypeName(JsonObject z) {
        switch (str(z, "zonetype_id")) {
            case "1": return "gated";
            case "6": return "single space";
            case "2": return "space";
            default: return "plate";
        }
    }

    /** The rate table price in cents of a stay of the given minutes: each tier's hourly rate up to its limit. */
    private static int price(JsonObject z, long minutes) {
        JsonObject r = z.getAsJsonObject("_rates");
        double cents = 0;
        long from = 0;
        int rate = 0;
        for (JsonElement e : r.getAsJsonArray("tiers")) {
            long upto = e.getAsJsonObject().get("upto").getAsLong();
            rate = e.getAsJsonObject().get("centsperhour").getAsInt();
            cents += Math.max(0, Math.min(minutes, upto) - from) * rate / 60.0;
            from = upto;
        }
        cents += Math.max(0, minutes - from) * rate / 60.0;
        int total = (int) Math.round(cents);
        return r.has("maxcents") ? Math.min(total, r.get("maxcents").getAsInt()) : total;
    }

    private static int fee(JsonObject z) {
        return z.has("mobileusefeeincents") ? z.get("mobileusefeeincents").getAsInt() : 0;
    }

    private static long minutes(Instant from, Instant to) {
        return (Duration.between(from, to).getSeconds() + 59) / 60;
    }

    private Integer validationValue(String code) {
        JsonObject codes = seed.getAsJsonObject("validation_codes");
        return code != null && codes.has(code.trim().toUpperCase(Locale.US)) ? codes.get(code.trim().toUpperCase(Locale.US)).getAsInt() : null;
    }

    private JsonObject offer(String id) {
        for (JsonElement e : seed.getAsJsonArray("offers")) {
            if (str(e.getAsJsonObject(), "id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject card(Parker me, String id) {
        return me == null ? null : me.cards.stream().filter(c -> str(c, "cardid").equals(id)).findFirst().orElse(null);
    }

    private static JsonObject defaultCardOf(Parker me) {
        return me.cards.stream().filter(c -> "1".equals(str(c, "rank"))).findFirst().orElse(me.cards.isEmpty() ? new JsonObject() : me.cards.get(0));
    }

    /** Test cards ending in 0002 are declined, as a card processor's test numbers are. */
    private static boolean declined(JsonObject card) {
        return card != null && str(card, "tail").equals("0002");
    }

    private JsonObject funder(Wallet w, Parker owner) {
        return w.paypal ? null : card(owner, w.cardId);
    }

    private Wallet wallet(Parker me, String id) {
        return me == null ? null : me.wallets.stream().filter(w -> w.id.equals(id)).findFirst().orElse(null);
    }

    private Wallet walletFor(Parker me, JsonObject option) {
        if ("true".equals(str(option, "familywallet"))) {
            Family f = family(str(option, "familyaccountid"));
            return f == null || !f.members.contains(me) ? null : wallet(f.owner, f.walletId);
        }
        return wallet(me, str(option, "zonecashid"));
    }

    private Parker ownerOf(Wallet w) {
        return parkers.values().stream().filter(x -> x.wallets.contains(w)).findFirst().orElse(null);
    }

    private Family family(String id) {
        return families.stream().filter(f -> f.id.equals(id)).findFirst().orElse(null);
    }

    private static JsonObject payment(String options) {
        try {
            JsonArray list = JsonParser.parseString(options).getAsJsonArray();
            return list.size() > 0 ? list.get(0).getAsJsonObject() : new JsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    /** Additional-info answers [{id, response}] as {label: response}, labels taken from the zone's items. */
    private JsonObject answers(String responses, String zoneId) {
        JsonObject out = new JsonObject();
        JsonObject z = zones.get(zoneId == null ? "" : zoneId);
        try {
            for (JsonElement e : JsonParser.parseString(responses).getAsJsonArray()) {
                String id = str(e.getAsJsonObject(), "id");
                String label = id;
                for (JsonElement item : z == null ? new JsonArray() : arrayOr(z, "additionalinfoitems")) {
                    label = str(item.getAsJsonObject(), "id").equals(id) ? str(item.getAsJsonObject(), "label") : label;
                }
                out.addProperty(label, str(e.getAsJsonObject(), "response"));
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    private JsonObject stateJson(String abbreviation) {
        int id = 0;
        for (Map.Entry<String, JsonElement> country : seed.getAsJsonObject("states").entrySet()) {
            for (JsonElement s : country.getValue().getAsJsonArray()) {
                id++;
                if (s.getAsString().equals(abbreviation)) {
                    return obj("id", String.valueOf(id), "abbreviation", abbreviation);
                }
            }
        }
        return null;
    }

    private static String stateAbbreviation(JsonObject vehicle) {
        return vehicle.get("state").isJsonObject() ? str(vehicle.getAsJsonObject("state"), "abbreviation") : "";
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10 == 0;
    }

    private double feet(double lat, double lng, JsonObject z) {
        double la1 = Math.toRadians(lat), la2 = Math.toRadians(z.get("latitude").getAsDouble());
        double dLa = la2 - la1, dLo = Math.toRadians(z.get("longitude").getAsDouble() - lng);
        double a = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a)) / 0.3048;
    }

    private String money(int cents) {
        return str(settings, "currency_symbol") + String.format(Locale.US, "%d.%02d", cents / 100, Math.abs(cents % 100));
    }

    private static String duration(long minutes) {
        long h = minutes / 60, m = minutes % 60;
        String hours = h == 0 ? "" : h + (h == 1 ? " hour" : " hours");
        String mins = m == 0 ? "" : m + " minutes";
        return (hours + " " + mins).trim();
    }

    private String local(Instant t) {
        return FMT.format(t.atZone(tz));
    }

    private static String utc(Instant t) {
        return FMT.format(t.atOffset(ZoneOffset.UTC));
    }

    private String human(Instant t) {
        return HUMAN.format(t.atZone(tz));
    }

    private Instant parseLocal(String text) {
        try {
            return LocalDateTime.parse(text, FMT).atZone(tz).toInstant();
        } catch (Exception e) {
            return null;
        }
    }

    private static JsonObject item(String label, String value) {
        return obj("namelabel", label, "namevalue", value);
    }

    private static JsonArray arrayOr(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static JsonObject strip(JsonObject o) {
        JsonObject copy = new JsonObject();
        o.entrySet().stream().filter(e -> !e.getKey().startsWith("_")).forEach(e -> copy.add(e.getKey(), e.getValue().deepCopy()));
        return copy;
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? (o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : o.get(key).toString()) : "";
    }

    private static String nullIfEmpty(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    private static int num(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return otherwise;
        }
    }

    private static double dbl(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private static JsonObject noParker() {
        return fail(401, 401, "Please log in again.");
    }

    private static JsonObject ok() {
        return obj("status", 200);
    }

    private static JsonObject ok(Object data) {
        return obj("status", 200, "data", data);
    }

    /** A failure as the app reads it: status, errorcode (always an integer) and the message in reasonclient. */
    private static JsonObject fail(int status, int errorcode, String message) {
        return obj("status", status, "errorcode", errorcode, "reasonclient", message);
    }

    private static JsonObject failData(int status, int errorcode, String message, JsonObject data) {
        JsonObject o = fail(status, errorcode, message);
        o.add("data", data);
        return o;
    }

    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.add((String) keysAndValues[i], json(keysAndValues[i + 1]));
        }
        return o;
    }

    private static JsonElement json(Object v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        } else if (v instanceof JsonElement) {
            return (JsonElement) v;
        } else if (v instanceof Boolean) {
            return new JsonPrimitive((Boolean) v);
        } else if (v instanceof Number) {
            return new JsonPrimitive((Number) v);
        } else if (v instanceof Collection) {
            JsonArray a = new JsonArray();
            ((Collection<?>) v).forEach(x -> a.add(json(x)));
            return a;
        }
        return new JsonPrimitive(String.valueOf(v));
    }
}
