package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game's own server, which field/DialogManager and SignatureCheckTask call through
 * app.game.HttpRequestTask at base + "/sp/K/endpoint/sqmk/K/N"; the server itself is not rebuilt.
 * PlatformServer hands it every request of that form on the same host and port. Requests are
 * POSTed form text as the client built it (values not percent-encoded, binaries in URL-safe Base64
 * with '.' padding). Every reply has the layout the client's handleResponse parses: byte 0 the
 * status (0 ok, 6 maintenance, 8 error, 9 retry), byte 1 unused, byte 2 the result code, then the
 * body the endpoint's handler reads, big-endian.
 * <p>
 * It answers from the state it keeps, which a test may set: the save blocks each user sent (none
 * at first, so getsaveblock answers 3, "no save", and the new-game path runs), the characters
 * made, the teams and duel records sent, favourites, visits and sprinkled points, battle ranks and
 * medals, the NG words, the clock offset, files by fid, and small tables the client only reads
 * (arena rules, presents, missions, item shop, an empty monster shop, a blank wanted poster).
 * Opponents (boss, dark quest and wanted teams, match lists, battle packs) are other users' kept
 * teams; quest results carry the clock and nothing found. What only a real server writes (its
 * quest lists and texts, wanted posters, duel events) is answered from {@link #records} when a
 * test puts one there, else with the reply the handler takes as "none". Purchases are never confirmed:
 * checksignature refuses and applylicensebonus grants nothing.
 */
public final class GameServer {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Byte 0 of every reply: 0 ok, 6 maintenance, 8 error, 9 retry. */
    public volatile int status = 0;
    /** Added to the clock of every dated reply, in milliseconds. */
    public volatile long timeOffset = 0;
    /** The clock runs in the game's home time zone. */
    public volatile ZoneId zone = ZoneId.of("Asia/Tokyo");

    /** Save blocks by uid, then by block id, as the client sent them. */
    public final Map<String, Map<Integer, byte[]>> saves = new ConcurrentHashMap<String, Map<Integer, byte[]>>();
    /** The makecharacter form of each uid (username, farmname, sex, hairtype, ...). */
    public final Map<String, Map<String, String>> characters = new ConcurrentHashMap<String, Map<String, String>>();
    /** Google account → the uid login handed out; uids are numbers, and a user's nuid is its uid. */
    public final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
    /** Words the NG check refuses: a text holding one of them is refused. */
    public final List<String> ngWords = new CopyOnWriteArrayList<String>();
    /** Battle rank each uid last set. */
    public final Map<String, Integer> battleRanks = new ConcurrentHashMap<String, Integer>();
    /** The five medal counts of each uid, in the order the replies send them. */
    public final Map<String, int[]> medals = new ConcurrentHashMap<String, int[]>();
    /**
     * Teams by kind ("arena" for the low and rank-up arenas, "high" + arena type) and uid: the
     * binary (three name lengths and names, then 45 shorts per member) and the orb table.
     */
    public final Map<String, Map<String, byte[][]>> teams = new ConcurrentHashMap<String, Map<String, byte[][]>>();
    /** Favourite nuids of each uid; the uids that visited each uid; the visits each uid made. */
    public final Map<String, List<String>> favorites = new ConcurrentHashMap<String, List<String>>();
    public final Map<String, List<String>> visitors = new ConcurrentHashMap<String, List<String>>();
    public final Map<String, Integer> visits = new ConcurrentHashMap<String, Integer>();
    /** Points sprinkled on each uid's farm: six parameter totals, cleared by deletesprinklept. */
    public final Map<String, int[]> sprinkled = new ConcurrentHashMap<String, int[]>();
    /** Duel user records (as SaveData writes them) and orb tables by uid; duel groups by host id. */
    public final Map<String, byte[][]> duelUsers = new ConcurrentHashMap<String, byte[][]>();
    public final Map<String, List<String>> duelGroups = new ConcurrentHashMap<String, List<String>>();
    /** The duel event getduelinfo names (its data and rewards come from records). */
    public volatile int duelHost = 0;
    public volatile int duelInfo = 0;
    /** The high arenas' rule: host id, period (id * 100 + type), monster count, rule bits, rank names. */
    public volatile int arenaHost = 0;
    public volatile int arenaPeriod = 101;
    public volatile int arenaMonsters = 3;
    public volatile int arenaRules = 0;
    public final String[] rankNames = {"", "", ""};
    /** Files by fid, for the fid requests (fid=-1 asks for none). */
    public final Map<Integer, byte[]> files = new ConcurrentHashMap<Integer, byte[]>();
    /** Monster images by "kind,number": a size request (&size=, &id1=, &id2=) answers those it has. */
    public final Map<String, byte[]> monsterImages = new ConcurrentHashMap<String, byte[]>();
    /** Present entries (EventTable.readEntries' layout) and event missions (StageData.loadItems'). */
    public final List<byte[]> presents = new CopyOnWriteArrayList<byte[]>();
    public final List<byte[]> missions = new CopyOnWriteArrayList<byte[]>(List.of(mission(1, Integer.MAX_VALUE, "Visit the board")));
    /**
     * A dark quest is on offer: a time check (gettime) of a user who has none answers 210 with the
     * date and time, and the user has one from then on (its date in darkQuests); the client then
     * fetches it (getdarkquestinfo). A user who has one gets 17 with its date: the party the
     * client has picked goes out and comes back with the result (getdarkquestresult), which ends it.
     */
    public volatile boolean darkQuestOffer = false;
    public final Map<String, Integer> darkQuests = new ConcurrentHashMap<String, Integer>();
    /** Records only a real server makes, by endpoint: the reply body after the result byte. */
    public final Map<String, byte[]> records = new ConcurrentHashMap<String, byte[]>();
    /** The last form received at each endpoint. */
    public final Map<String, Map<String, String>> received = new ConcurrentHashMap<String, Map<String, String>>();

    private int nextUid = 1;

    /**
     * An event mission as StageData.loadItems reads it: its id, listed while the server's date is
     * at most end, its name, no condition (met from the start), no reward.
     */
    public static byte[] mission(int id, int end, String name) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeShort(id);
            out.writeInt(end);
            out.writeInt(0);
            for (String text : new String[] {name, "", "", ""}) {
                out.writeUTF(text);
            }
            out.write(new byte[3 * 10 + 3 * 9 + 2 * 5]);
            out.writeUTF("");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    void handle(HttpExchange exchange, String endpoint) throws IOException {
        try {
            Map<String, String> form = parse(new String(PlatformServer.read(exchange.getRequestBody()), UTF8));
            received.put(endpoint, form);
            byte[] reply = status != 0 ? new Reply(0).bytes() : answer(endpoint, form);
            reply[0] = (byte) status;
            send(exchange, 200, reply);
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(UTF8));
        } finally {
            exchange.close();
        }
    }

    private byte[] answer(String endpoint, Map<String, String> form) {
        String uid = form.get("uid");
        switch (endpoint) {
            case "login": return login(form.get("g_account"));
            case "gettime": return timeCheck(uid);
            case "makecharacter":
                characters.put(uid, form);
                return ok();
            case "isngstring": return new Reply(isNg(form.get("str")) ? 1 : 0).bytes();
            case "getsaveblock": return saveBlocks(uid, form.get("block"), 3);
            case "sendrevivalmsg": return saveBlocks(uid, form.get("block"), 2);
            case "getgameparam": return gameParams(uid, form.get("block"));
            case "getanothersaveblock": return anotherSaveBlocks(form.get("nuid"), form.get("block"));
            case "setsaveblock":
            case "endrevivalmsg":
            case "setreward":
            case "exchangeegg":
            case "buyitem":
            case "setpresent":
                store(uid, form);
                return ok();
            // The client commits after any answer; a block without its binary fails the check.
            case "verifysaveblock": return new Reply(blocks(form) == null ? 1 : 0).bytes();
            case "applylicensebonus":
            case "checksignature":
                return new Reply(2).bytes();
            case "getbattlerank": return new Reply(0).s(battleRanks.getOrDefault(uid, 0)).bytes();
            case "setbattlerank":
                battleRanks.put(uid, Integer.parseInt(form.get("battlerank")));
                return ok();
            case "getmedal": return medals(new Reply(0), uid).bytes();
            case "getpresentinfo": return new Reply(0).i(0).i(0).b(0).i(presents.size()).bytes();
            case "getpresent": return list(new Reply(0).i(presents.size()).b(presents.size()), presents).bytes();
            case "geteventmission": return list(new Reply(0).s(missions.size()), missions).bytes();
            case "getitemshoplist": return record(endpoint, itemShop());
            case "getquestnum": return record(endpoint, questNum(form.get("aid")));
            // The date at 3, then no scouted and no wandering monsters (counts at 8 and 9).
            case "getquestdata": return record(endpoint, new Reply(0).i(date(now())).b(0).b(0).b(0));
            case "getareaquestinfo": return record(endpoint, questTexts(form.get("seed")));
            case "getbossquestinfo": return record(endpoint, new Reply(0).b(0));
            case "setbossquestresult": return record(endpoint, new Reply(0).s(0).s(0));
            case "getwantedinfo": return record(endpoint, new Reply(0).s(0));
            case "wantedteamentry":
                team("wanted", uid, form);
                store(uid, form);
                return ok();
            case "getwantedteam": return record(endpoint, opponent(time(new Reply(0)), team("wanted", uid, form)));
            // The player's own poster: serial, count and value 0, six empty texts.
            case "getwantedmyinfo": return record(endpoint, new Reply(0).i(0).s(0).i(0).b(0).b(0).b(0).b(0).b(0).b(0));
            case "getbossteam": return record(endpoint, bossTeam(uid));
            case "getdarkquestinfo": return record(endpoint, darkQuest(uid));
            // The clock, then the result record with the sender's name and nothing found.
            case "getdarkquestresult":
                darkQuests.remove(uid);
                return record(endpoint, time(new Reply(0)).raw(new byte[11]).str(name(uid, "username")));
            case "getquestresult":
                return record(endpoint, time(new Reply(0)).raw(new byte[15]).str(name(uid, "username")).b(0).b(0).raw(new byte[23]).b(0).raw(new byte[32]));
            // The monster shop: no entries and no text records (the client only reads it).
            case "getshoplist": return record(endpoint, new Reply(0).b(0).b(0));
            case "getwantedquestresult": {
                store(uid, form);
                // The team the user entered has ended its quest (it is no longer kept): 9 bytes, the
                // first the result, 1 when another user's wanted team follows (sent), else 3 with
                // the team itself; a user with no team entered: 11.
                byte[][] entered = teams.getOrDefault("wanted", new ConcurrentHashMap<String, byte[][]>()).remove(uid);
                byte[][] wanted = other("wanted", uid);
                if (entered == null) {
                    return record(endpoint, new Reply(11));
                }
                byte[][] team = wanted != null ? wanted : new byte[][] {uid.getBytes(UTF8), entered[0], entered[1]};
                return record(endpoint, opponent(new Reply(0).b(wanted != null ? 1 : 3).raw(new byte[8]), team));
            }
            case "getlowarenaparty": return arenaOpponent(uid, form, true);
            case "getrankuparenaparty": return arenaOpponent(uid, form, false);
            case "gethigharenarule": return arenaRule(uid, 0);
            case "getnexthigharenarule": return arenaRule(uid, 1);
            case "getrankuparenarule": return arenaRule(uid, 2);
            case "gethigharenaparty": return highArenaOpponent(uid, form);
            case "gethigharenamatchlist": return record(endpoint, matchList(uid, form));
            case "sethigharenaresult": return ok();
            case "getmyvisitinfo": return myVisitInfo(uid);
            case "getvisitinfo": return visitTarget(uid, form);
            case "uservisit": return userVisit(uid, form);
            case "getnuidvisitinfo": return medals(new Reply(0).i(number(form.get("nuid"))), form.get("nuid")).s(0).b(0).bytes();
            case "addfavorite":
                follow(favorites, uid, form.get("nuid"));
                return ok();
            case "deletefavorite":
                favorites.getOrDefault(uid, new ArrayList<String>()).remove(form.get("nuid"));
                return ok();
            case "setsprinklept": return sprinkle(form);
            case "getsprinklept": return sprinkled(uid);
            case "deletesprinklept":
                store(uid, form);
                if (form.get("deluniquekey").equals(String.valueOf(sprinkled.getOrDefault(uid, new int[7])[6]))) {
                    sprinkled.remove(uid);
                }
                return ok();
            case "getduelinfo": return new Reply(0).i(duelHost).i(duelInfo).bytes();
            case "getdueldata":
            case "getduelreward":
                return record(endpoint, new Reply(4));
            case "setduelteam":
                team("duel", uid, form);
                store(uid, form);
                return ok();
            case "getdueluserdatahost": return duelGroup(uid, form);
            case "getdueluserdatanuid": return duelUser(form.get("nuid"));
            case "setduelresult": return new Reply(0).b(0).bytes();
            case "getcharapack":
                if (form.containsKey("size")) {
                    return container(images(form.get("id1").split(","), form.getOrDefault("id2", "").split(",")));
                }
                if (!form.containsKey("fid")) {
                    return record(endpoint, looks(form.get("otheruid")));
                }
                if (form.containsKey("code")) {
                    return record(endpoint, battlePack(form.get("otheruid")));
                }
                if (form.containsKey("otheruid")) {
                    return portraits(uid, form);
                }
                return container(form.get("fid"));
            default:
                // The fid requests: the files asked for, or none.
                if (form.containsKey("fid")) {
                    return container(form.get("fid"));
                }
                return record(endpoint, new Reply(1));
        }
    }

    /** The images kept for the pairs (kinds[i], numbers[i]) that have one. */
    private List<byte[]> images(String[] kinds, String[] numbers) {
        List<byte[]> found = new ArrayList<byte[]>();
        for (int i = 0; i < kinds.length && i < numbers.length; i++) {
            byte[] image = monsterImages.get(kinds[i] + "," + numbers[i]);
            if (image != null) {
                found.add(image);
            }
        }
        return found;
    }

    /**
     * The battle's portraits (BattleController.sendFidRequest): fid side * 12 + i is member i of
     * the sender's kept team (side 0) or otheruid's (side 1), answered with the portrait kept for
     * its kind and number; an empty file where none is, so the others keep their places.
     */
    private byte[] portraits(String uid, Map<String, String> form) {
        List<byte[]> found = new ArrayList<byte[]>();
        for (String fid : form.get("fid").split(",")) {
            int f = Integer.parseInt(fid.trim());
            byte[] team = f < 0 ? null : keptTeam(f < 12 ? uid : form.get("otheruid"));
            byte[] image = null;
            // the member's shorts: kind, rank, number, HP (none: a slot the sender left empty)
            int at = team == null || f % 12 >= 3 ? -1 : shortsAt(team) + f % 12 * 90;
            if (at >= 0 && ByteBuffer.wrap(team).getShort(at + 6) > 0) {
                image = monsterImages.get(ByteBuffer.wrap(team).getShort(at) + "," + ByteBuffer.wrap(team).getShort(at + 4));
            }
            found.add(image == null ? new byte[0] : image);
        }
        return container(found);
    }

    /** The five look bytes a character pack is built from, as makecharacter gave them (0 unknown). */
    private Reply looks(String uid) {
        Reply reply = new Reply(0);
        for (String field : new String[] {"sex", "hairtype", "hairpalette", "clothestype", "clothespalette"}) {
            reply.b(number(name(uid == null ? "" : uid, field)));
        }
        return reply;
    }

    /**
     * The battle pack BattleBlock.readSection reads: the opponent's uid, name and title in fields
     * 32, 10 and 10 wide, then the members of a team it kept (any kind) in 47 bytes each,
     * the same values loadTeams reads from 45 shorts, and the fid mask: every member's portrait to
     * fetch (the sender's three, bits 0-2, and the opponent's, from bit 12; see portraits).
     */
    private Reply battlePack(String uid) {
        String user = uid == null ? "" : uid;
        Reply reply = fixed(fixed(fixed(new Reply(0), user, 32), name(user, "username"), 10), name(user, "farmname"), 10);
        byte[] team = keptTeam(user);
        List<byte[]> records = new ArrayList<byte[]>();
        byte[] body = team == null ? new byte[0] : members(new Reply(0), team).body();
        for (int at = 0; at < body.length; at += 91 + (body[at] & 255)) {
            short[] v = new short[45];
            ByteBuffer.wrap(body, at + 1 + (body[at] & 255), 90).asShortBuffer().get(v);
            if (v[0] == -1 || v[1] == -1) {
                continue;
            }
            Reply record = fixed(new Reply(0), new String(body, at + 1, body[at] & 255, UTF8), 10).b(v[0]).b(v[1]).b(v[2]);
            for (int i = 3; i < 9; i++) {
                record.s(v[i]);
            }
            record.b(v[9]).b(v[10]).b(v[11]).b(v[12]);
            for (int i = 13; i < 33; i += 4) {
                record.b(v[i] & 3 | (v[i + 1] & 3) << 2 | (v[i + 2] & 3) << 4 | (v[i + 3] & 3) << 6);
            }
            record.b(v[33]).b(v[34]);
            for (int i = 35; i < 45; i += 2) {
                record.b(v[i]).b(v[i + 1]);
            }
            records.add(record.body());
        }
        return list(reply.b(records.size()), records).i(7 | ((1 << records.size()) - 1) << 12);
    }

    /** A length byte and the Shift_JIS text in a field width bytes wide. */
    private static Reply fixed(Reply reply, String text, int width) {
        byte[] bytes = text.getBytes(Charset.forName("Shift_JIS"));
        return reply.b(Math.min(bytes.length, width)).raw(Arrays.copyOf(bytes, width));
    }

    private static byte[] ok() {
        return new Reply(0).bytes();
    }

    /** A new account gets the next uid; byte 3 is its length, the uid follows. */
    private synchronized byte[] login(String account) {
        String uid = accounts.get(account);
        if (uid == null) {
            uid = String.valueOf(nextUid++);
            accounts.put(account, uid);
        }
        return new Reply(0).str(uid).bytes();
    }

    /** The clock; 210 hands out the dark quest on offer, 17 says the one the user has is back. */
    private byte[] timeCheck(String uid) {
        Integer quest = uid == null ? null : darkQuests.get(uid);
        if (quest != null) {
            return new Reply(17).i(quest).i(now().getHour() * 100 + now().getMinute()).bytes();
        }
        if (darkQuestOffer && uid != null) {
            darkQuests.put(uid, date(now()));
            return time(new Reply(210)).bytes();
        }
        return time(new Reply(0)).bytes();
    }

    /** The date as yyyymmdd and the time as hhmm, two ints. */
    private Reply time(Reply reply) {
        ZonedDateTime now = now();
        return reply.i(date(now)).i(now.getHour() * 100 + now.getMinute());
    }

    private ZonedDateTime now() {
        return ZonedDateTime.now(zone).plusNanos(timeOffset * 1000000L);
    }

    private static int date(ZonedDateTime time) {
        return time.getYear() * 10000 + time.getMonthValue() * 100 + time.getDayOfMonth();
    }

    private boolean isNg(String text) {
        for (String word : ngWords) {
            if (text.contains(word)) {
                return true;
            }
        }
        return false;
    }

    /** The blocks asked for, in the order asked, after their total length (int at 4). */
    private byte[] saveBlocks(String uid, String list, int noSave) {
        Map<Integer, byte[]> save = saves.get(uid);
        if (save == null || !save.containsKey(0)) {
            return new Reply(noSave).bytes();
        }
        byte[] body = join(save, list);
        return new Reply(0).b(0).i(body.length).raw(body).bytes();
    }

    /** Blocks 0 and 1 from byte 3, where the parameters' reader starts. */
    private byte[] gameParams(String uid, String list) {
        Map<Integer, byte[]> save = saves.get(uid);
        if (save == null || !save.containsKey(0)) {
            return new Reply(3).bytes();
        }
        return new Reply(0).raw(join(save, list)).bytes();
    }

    /**
     * Another user's medals (five shorts at 3), then the blocks asked for as StateDecoder frames
     * them: their count, their ids, their length, the blocks.
     */
    private byte[] anotherSaveBlocks(String nuid, String list) {
        Map<Integer, byte[]> save = saves.get(nuid);
        if (save == null) {
            return new Reply(2).bytes();
        }
        String[] ids = list.split(",");
        Reply reply = medals(new Reply(0), nuid).b(ids.length);
        for (String id : ids) {
            reply.b(Integer.parseInt(id));
        }
        byte[] body = join(save, list);
        return reply.i(body.length).raw(body).bytes();
    }

    private Reply medals(Reply reply, String uid) {
        for (int count : medals.getOrDefault(uid, new int[5])) {
            reply.s(count);
        }
        return reply;
    }

    /** Keeps the blocks a request carries (block=i,j,... with binary1, binary2, ... in order). */
    private void store(String uid, Map<String, String> form) {
        Map<Integer, byte[]> blocks = blocks(form);
        if (blocks != null && !blocks.isEmpty()) {
            saves.computeIfAbsent(uid, key -> new ConcurrentHashMap<Integer, byte[]>()).putAll(blocks);
        }
    }

    /** The blocks of the form by id; null when a binary is missing. */
    private static Map<Integer, byte[]> blocks(Map<String, String> form) {
        Map<Integer, byte[]> blocks = new LinkedHashMap<Integer, byte[]>();
        String list = form.get("block");
        if (list == null || list.isEmpty() || !form.containsKey("binary1")) {
            return blocks;
        }
        String[] ids = list.split(",");
        for (int i = 0; i < ids.length; i++) {
            String binary = form.get("binary" + (i + 1));
            if (binary == null) {
                return null;
            }
            blocks.put(Integer.parseInt(ids[i]), decode(binary));
        }
        return blocks;
    }

    /** The blocks of list held in save, one after the other; a block never sent is one 0 byte (never written). */
    private static byte[] join(Map<Integer, byte[]> save, String list) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String id : list.split(",")) {
            byte[] block = save.getOrDefault(Integer.parseInt(id), new byte[1]);
            out.write(block, 0, block.length);
        }
        return out.toByteArray();
    }

    private static Reply list(Reply reply, List<byte[]> entries) {
        for (byte[] entry : entries) {
            reply.raw(entry);
        }
        return reply;
    }

    /** A record only a real server makes, if a test put one in; else the given reply. */
    private byte[] record(String endpoint, Reply otherwise) {
        byte[] body = records.get(endpoint);
        return body == null ? otherwise.bytes() : new Reply(0).raw(body).bytes();
    }

    /** byte 3 the count, count + 1 offsets from the start of the reply, then the files. */
    private byte[] container(String fids) {
        List<byte[]> found = new ArrayList<byte[]>();
        for (String fid : fids.split(",")) {
            byte[] file = files.get(Integer.parseInt(fid.trim()));
            if (file != null) {
                found.add(file);
            }
        }
        return container(found);
    }

    private static byte[] container(List<byte[]> found) {
        Reply reply = new Reply(0).b(found.size());
        int offset = 4 + 4 * (found.size() + 1);
        for (byte[] file : found) {
            reply.i(offset);
            offset += file.length;
        }
        return list(reply.i(offset), found).bytes();
    }

    /**
     * The item shop: its version, list 0 (id, name, a byte, price, label, quantity, a short and a
     * byte each), list 1 (always six names, no bonus) and list 2 (none). List 0 must not be empty,
     * or the client waits on it.
     */
    private static Reply itemShop() {
        Reply reply = new Reply(0).i(1).b(1);
        reply.i(1).str("1").b(0).s(0).str("1").b(1).s(0).b(0);
        for (int i = 0; i < 6; i++) {
            reply.i(-1).str(String.valueOf(i + 1));
        }
        return reply;
    }

    /**
     * The date and time, two unread bytes, then for every area of aid four counts, one byte and
     * two bytes per counted quest. The stand-in offers no quests of its own: every count is 0.
     */
    private Reply questNum(String areas) {
        Reply reply = time(new Reply(0)).b(0).b(0);
        for (String area : areas.split(",")) {
            if (!area.isEmpty()) {
                reply.b(0).b(0).b(0).b(0).b(0);
            }
        }
        return reply;
    }

    /**
     * One entry per quest the request names (seed=id,...): after the count at 3 and count + 1
     * unread ints, the id, reward kind 0, four texts and the description. The texts are the
     * server's own and are left empty.
     */
    private static Reply questTexts(String ids) {
        String[] quests = ids.split(",");
        Reply reply = new Reply(0).b(quests.length);
        for (int i = 0; i <= quests.length; i++) {
            reply.i(0);
        }
        for (String id : quests) {
            reply.i((int) Long.parseLong(id)).b(0).b(0).b(0).b(0).b(0).b(0);
        }
        return reply;
    }

    /** Keeps the team of a request under kind and returns the team to fight: another user's, or the sender's own. */
    private byte[][] team(String kind, String uid, Map<String, String> form) {
        Map<String, byte[][]> kept = teams.computeIfAbsent(kind, key -> new ConcurrentHashMap<String, byte[][]>());
        String orb = form.get("orb");
        kept.put(uid, new byte[][] {decode(form.get("binary")), orb == null ? new byte[0] : decode(orb)});
        byte[][] other = other(kind, uid);
        return other == null ? new byte[][] {uid.getBytes(UTF8), kept.get(uid)[0], kept.get(uid)[1]} : other;
    }

    /** The uid, team and orb table of a user other than uid who kept a team under kind; null if none did. */
    private byte[][] other(String kind, String uid) {
        Map<String, byte[][]> kept = teams.getOrDefault(kind, new ConcurrentHashMap<String, byte[][]>());
        byte[][] other = null;
        for (String user : kept.keySet()) {
            if (!user.equals(uid)) {
                other = new byte[][] {user.getBytes(UTF8), kept.get(user)[0], kept.get(user)[1]};
            }
        }
        return other;
    }

    /** A wanted opponent after reply's head: its name and title, the members, the orb table behind its size. */
    private Reply opponent(Reply reply, byte[][] team) {
        String user = new String(team[0], UTF8);
        reply.str(name(user, "username")).str(name(user, "farmname"));
        return members(reply, team[1]).s(team[2].length).raw(team[2]);
    }

    /**
     * A dark quest as loadDeckData reads it: the clock, quest id and value 0, an empty name, two
     * bytes, five empty texts, judge type and three numbers 0, then the three monsters (kind and
     * number, the first two shorts of each member) of the boss team.
     */
    private Reply darkQuest(String uid) {
        Reply reply = time(new Reply(0)).i(0).i(0).raw(new byte[15]);
        byte[] team = bossTeam(uid).body();
        for (int member = 0, at = 0; member < 3; member++, at += 91 + (team[at] & 255)) {
            reply.raw(Arrays.copyOfRange(team, at + 1 + (team[at] & 255), at + 5 + (team[at] & 255)));
        }
        return reply;
    }

    /** The three members of a team another user kept (any kind), or three empty ones (-1). */
    private Reply bossTeam(String uid) {
        for (Map<String, byte[][]> kept : teams.values()) {
            for (String user : kept.keySet()) {
                if (!user.equals(uid)) {
                    return members(new Reply(0), kept.get(user)[0]);
                }
            }
        }
        Reply reply = new Reply(0);
        for (int i = 0; i < 3 * 46; i++) {
            reply = i % 46 == 0 ? reply.b(0) : reply.s(-1);
        }
        return reply;
    }

    /** The team binary user kept last under any kind, or null. */
    private byte[] keptTeam(String user) {
        byte[] team = null;
        for (Map<String, byte[][]> kept : teams.values()) {
            team = kept.containsKey(user) ? kept.get(user)[0] : team;
        }
        return team;
    }

    /** Where a team binary's shorts start: after its three names. */
    private static int shortsAt(byte[] binary) {
        int shorts = 0;
        for (int i = 0; i < 3; i++) {
            shorts += 1 + (binary[shorts] & 255);
        }
        return shorts;
    }

    /** Each member's name, then its 45 shorts, from a team binary (names first, then the shorts). */
    private static Reply members(Reply reply, byte[] binary) {
        int shorts = shortsAt(binary);
        for (int member = 0, name = 0; member < 3; member++) {
            int length = binary[name] & 255;
            reply.b(length).raw(Arrays.copyOfRange(binary, name + 1, name + 1 + length));
            name += 1 + length;
            reply.raw(Arrays.copyOfRange(binary, shorts + member * 90, shorts + member * 90 + 90));
        }
        return reply;
    }

    private String name(String uid, String field) {
        return characters.getOrDefault(uid, new LinkedHashMap<String, String>()).getOrDefault(field, "");
    }

    /**
     * The low (one leading byte) and rank-up arenas' opponent, as BattleFlow.parseSetup reads it:
     * uid, title and name, the members, then the orb table behind its size.
     */
    private byte[] arenaOpponent(String uid, Map<String, String> form, boolean low) {
        byte[][] team = team("arena", uid, form);
        String other = new String(team[0], UTF8);
        Reply reply = new Reply(0);
        if (low) {
            reply.b(0);
        }
        reply.str(other).str(name(other, "farmname")).str(name(other, "username"));
        return members(reply, team[1]).s(team[2].length).raw(team[2]).bytes();
    }

    /**
     * The high arena's opponent, as ArenaBattle.parseOpponent reads it: an unread int, uid, two
     * record shorts, the battle rank, the five medals, name and title, then the members.
     */
    private byte[] highArenaOpponent(String uid, Map<String, String> form) {
        byte[][] team = team("high" + form.get("arenatype"), uid, form);
        String other = new String(team[0], UTF8);
        Reply reply = new Reply(0).i(0).str(other).s(0).s(0).s(battleRanks.getOrDefault(other, 0));
        medals(reply, other).str(name(other, "username")).str(name(other, "farmname"));
        return members(reply, team[1]).bytes();
    }

    /**
     * Keeps the sender's high-arena team and lists up to four other users who kept one, as
     * RecordTable2.parseRecords reads them: the period, the count, per user its name, eight
     * record shorts 0, no message, its title, looks, uid, score 0 and the members; then the four
     * orb tables behind their sizes. No other user: 4.
     */
    private Reply matchList(String uid, Map<String, String> form) {
        String kind = "high" + form.get("arenatype");
        team(kind, uid, form);
        List<String> others = new ArrayList<String>(teams.get(kind).keySet());
        others.remove(uid);
        others = others.subList(0, Math.min(4, others.size()));
        if (others.isEmpty()) {
            return new Reply(4);
        }
        Reply reply = new Reply(0).i(arenaPeriod).b(others.size());
        for (String user : others) {
            reply.str(name(user, "username")).raw(new byte[16]).str("").str(name(user, "farmname"));
            members(reply.raw(looks(user).body()).i(number(user)).i(0), teams.get(kind).get(user)[0]);
        }
        for (int i = 0; i < 4; i++) {
            byte[] orb = i < others.size() ? teams.get(kind).get(others.get(i))[1] : new byte[0];
            reply.s(orb.length).raw(orb);
        }
        return reply;
    }

    /**
     * The arena rule as ArenaBattle.parseArenaInfo reads it for mode 0 (this period, with the
     * player's results), 1 (the next period) and 2 (the rank-up arena: no host, no period, two rule
     * bytes).
     */
    private byte[] arenaRule(String uid, int mode) {
        Reply reply = new Reply(0);
        if (mode != 2) {
            reply.i(arenaHost).i(arenaPeriod + (mode == 1 ? 100 : 0));
        }
        reply.b(arenaMonsters).b(arenaRules).b(arenaRules >> 8);
        if (mode != 2) {
            reply.b(arenaRules >> 16).b(arenaRules >> 24);
        }
        for (String name : rankNames) {
            reply.str(name);
        }
        if (mode == 0) {
            medals(reply.i(0).s(0).s(0).s(0), uid).b(0).i(0);
        }
        return reply.bytes();
    }

    /**
     * The user's nuid, two unused ints, the visits it made and the users who visited it, then
     * the favourites' records and the last five visitors' records.
     */
    private byte[] myVisitInfo(String uid) {
        List<String> seen = visitors.getOrDefault(uid, new ArrayList<String>());
        Reply reply = new Reply(0).i(number(uid)).i(0).i(0).i(visits.getOrDefault(uid, 0)).i(seen.size());
        users(reply, favorites.getOrDefault(uid, new ArrayList<String>()), 255);
        return users(reply, recent(seen), 5).bytes();
    }

    private static List<String> recent(List<String> users) {
        return users.subList(Math.max(0, users.size() - 5), users.size());
    }

    /**
     * A count, then per user with a save the record addfavorite also builds: a 16-byte header
     * (nuid, -1, -1, the body length at 12) and the user's block 0, its names and looks.
     */
    private Reply users(Reply reply, List<String> nuids, int most) {
        List<byte[]> found = new ArrayList<byte[]>();
        for (String nuid : nuids) {
            Map<Integer, byte[]> save = saves.get(nuid);
            if (found.size() < most && save != null && save.containsKey(0)) {
                byte[] block = save.get(0);
                found.add(new Reply(0).i(number(nuid)).i(-1).i(-1).i(block.length).raw(block).body());
            }
        }
        return list(reply.b(found.size()), found);
    }

    /**
     * The user nuid names (an ID entered) when it is another with a save and not in nuid2, else a
     * user to visit with a save, not the sender nor one of nuid/nuid2: its nuid and its name as
     * block 0 holds it (Shift_JIS, length byte at 5); else 2 (none).
     */
    private byte[] visitTarget(String uid, Map<String, String> form) {
        List<String> skip = new ArrayList<String>(Arrays.asList(form.getOrDefault("nuid2", "").split(",")));
        skip.add(uid);
        String nuid = form.getOrDefault("nuid", "");
        List<String> users = new ArrayList<String>(saves.keySet());
        if (!skip.contains(nuid) && saves.containsKey(nuid)) {
            users.add(0, nuid);
        } else {
            skip.add(nuid);
        }
        for (String user : users) {
            byte[] block = saves.get(user).get(0);
            if (!skip.contains(user) && block != null) {
                return new Reply(0).i(number(user)).raw(Arrays.copyOfRange(block, 5, 6 + (block[5] & 255))).bytes();
            }
        }
        return new Reply(2).bytes();
    }

    /**
     * Keeps the visitor's blocks and the visit, then answers the visited user's nuid, medals, the
     * date, four unused ints, its last five visitors (the client leaves itself out) and the blocks
     * of anblock.
     */
    private byte[] userVisit(String uid, Map<String, String> form) {
        String nuid = form.get("nuid");
        store(uid, form);
        follow(visitors, nuid, uid);
        visits.merge(uid, 1, Integer::sum);
        Map<Integer, byte[]> save = saves.get(nuid);
        if (save == null) {
            return new Reply(1).bytes();
        }
        Reply reply = medals(new Reply(0).i(number(nuid)), nuid).i(date(now())).i(0).i(0).i(0).i(0);
        return users(reply, recent(visitors.get(nuid)), 5).raw(join(save, form.get("anblock"))).bytes();
    }

    /** Adds value1 and value2 to the visited user's totals of param1 and param2 (1 to 6). */
    private byte[] sprinkle(Map<String, String> form) {
        int[] points = sprinkled.computeIfAbsent(form.get("nuid"), key -> new int[7]);
        synchronized (points) {
            points[Integer.parseInt(form.get("param1")) - 1] += Integer.parseInt(form.get("value1"));
            points[Integer.parseInt(form.get("param2")) - 1] += Integer.parseInt(form.get("value2"));
            points[6]++;
        }
        return ok();
    }

    /** The key deletesprinklept sends back (it changes with every sprinkle), then the six totals. */
    private byte[] sprinkled(String uid) {
        int[] points = sprinkled.getOrDefault(uid, new int[7]);
        Reply reply = new Reply(0).i(points[6]);
        for (int i = 0; i < 6; i++) {
            reply.s(points[i]);
        }
        return reply.bytes();
    }

    /**
     * Keeps the sender's duel record and orb table and puts it in the host's group; answers the
     * host id, then the other members' records (up to four), each with its orb table behind its
     * size. No other member: 4.
     */
    private byte[] duelGroup(String uid, Map<String, String> form) {
        String host = form.get("hostid");
        duelUsers.put(uid, new byte[][] {decode(form.get("binary")), decode(form.get("orb"))});
        follow(duelGroups, host, uid);
        List<byte[]> others = new ArrayList<byte[]>();
        for (String user : duelGroups.get(host)) {
            if (!user.equals(uid) && others.size() < 4) {
                byte[][] record = duelUsers.get(user);
                others.add(new Reply(0).raw(record[0]).s(record[1].length).raw(record[1]).body());
            }
        }
        if (others.isEmpty()) {
            return new Reply(4).bytes();
        }
        return list(new Reply(0).i(number(host)).b(others.size()), others).bytes();
    }

    /** A user's duel record and orb table behind its size, or 2 (no such user). */
    private byte[] duelUser(String nuid) {
        byte[][] record = duelUsers.get(nuid);
        if (record == null) {
            return new Reply(2).bytes();
        }
        return new Reply(0).raw(record[0]).s(record[1].length).raw(record[1]).bytes();
    }

    private static void follow(Map<String, List<String>> lists, String owner, String nuid) {
        List<String> list = lists.computeIfAbsent(owner, key -> new CopyOnWriteArrayList<String>());
        if (!list.contains(nuid)) {
            list.add(nuid);
        }
    }

    private static int number(String uid) {
        return uid == null || uid.isEmpty() ? 0 : Integer.parseInt(uid);
    }

    /** The client's URL-safe Base64: '-' and '_' for '+' and '/', '.' as padding. */
    static byte[] decode(String text) {
        return Base64.getUrlDecoder().decode(text.replace('.', '='));
    }

    /** name=value pairs joined by '&', kept as sent (the client encodes nothing). */
    static Map<String, String> parse(String text) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (String pair : text.split("&")) {
            int at = pair.indexOf('=');
            if (pair.length() > 0) {
                values.put(at < 0 ? pair : pair.substring(0, at), at < 0 ? "" : pair.substring(at + 1));
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** A reply: status, an unused byte and the result code, then the body, big-endian. */
    static final class Reply {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Reply(int result) {
            out.write(0);
            out.write(0);
            out.write(result);
        }

        Reply b(int value) {
            out.write(value);
            return this;
        }

        Reply s(int value) {
            return b(value >> 8).b(value);
        }

        Reply i(int value) {
            return s(value >> 16).s(value);
        }

        Reply raw(byte[] data) {
            out.write(data, 0, data.length);
            return this;
        }

        /** A one-byte length, then the UTF-8 text. */
        Reply str(String text) {
            byte[] data = text.getBytes(UTF8);
            return b(data.length).raw(data);
        }

        byte[] bytes() {
            return out.toByteArray();
        }

        /** What follows the three header bytes. */
        byte[] body() {
            byte[] all = out.toByteArray();
            return Arrays.copyOfRange(all, 3, all.length);
        }
    }
}
