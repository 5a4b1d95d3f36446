package com.valvirio.android_googleplay.field;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import app.billing.InputManager;
import app.billing.Widget;
import app.game.InputState;
import app.game.Painter;
import app.game.Sprite;
import com.a.game.FontHelper;
import com.a.game.Renderer;

/**
 * The window, command and message system of the menus, shops, facilities, arenas and quests.
 *
 * Windows are named by message id: window id shows the text of message id. A text with '|'
 * between its parts is a command window, one command a part ("label>id" opens window id when
 * picked, ">0" closes them all, "No>no" is a question's No); any other text is a message window.
 * openWindow(a, b, c) opens the nonzero ids of a call as one group; the newest group is on top.
 * In the topmost group that holds one, the command window takes the cursor (up/down, ok, cancel
 * and touch); a group without one has its message wait for a key. The scene that owns the
 * windows hears of a pick (confirmed is set, clear for a No), a cancel, a closed message, a cursor move and a
 * left/right step through setListeners; without a listener a cancel closes the top group and a
 * key closes a message.
 *
 * Every window id keeps a row of values in commandTable, open or not: 2 x, 3 y (0 places the
 * window itself), 7 cursor, 9 page of a message, 10 page of 1024 entries (from 1), 23 flags
 * (0x100 hidden), 28 first row shown.
 */
public final class BattleCommands {

    /** A pick in a command window: its id and the chosen entry. */
    public interface Pick {
        void run(int id, int value);
    }

    /** A cancel in a command window, or the key that ends a message: the window's id. */
    public interface Event {
        void run(int id);
    }

    /** The rows of a list window, from its scene's data (the shop's items) instead of its text. */
    public interface Rows {
        String[] get();
    }

    private static final int LINE = 9;
    private static final int CURSOR = 7;
    private static final int PAGE = 10;
    private static final int FLAGS = 23;
    private static final int TOP = 28;
    private static final int HIDDEN = 0x100;

    private static final int MAX_ID = 4096;
    // the id of the text showMessage shows
    private static final int SHOWN = MAX_ID - 1;
    private static final int MAX_WINDOWS = 24;
    // the rows a list shows at once: its box, from y 12, stays above the message box (y 368)
    private static final int ROWS = 7;
    private static final int ROW_HEIGHT = 48;
    private static final int LINES = 3;
    private static final int LINE_HEIGHT = 30;

    // key masks of InputState: ok (select, tap), cancel (HUD button 0), the second HUD button,
    // up and down
    private static final int KEY_OK = 0x100020;
    private static final int KEY_CANCEL = 0x200000;
    private static final int KEY_SUB = 0x400000;
    private static final int KEY_UP = 0x20004;
    private static final int KEY_DOWN = 0x80100;
    private static final int KEY_LEFT = 0x10010;
    private static final int KEY_RIGHT = 0x40040;

    /** Message texts by id, from the Message files. */
    private static String[] messages = new String[MAX_ID];
    // per id, its window's own text where a file gives one (loadMessages)
    private static String[] windowTexts = new String[MAX_ID];
    /** Filled into the texts shown: <value>, <value2>, <value3>. */
    public static String[] messageArgs = new String[8];
    /** Numbers the scenes hand to a talk (params[0] is the speaker's name index). */
    public static int[] params = new int[8];
    public static int[][] commandTable = new int[MAX_ID][];

    // the open windows, bottom first
    private static int windowCount;
    private static int[] windowIds = new int[MAX_WINDOWS];
    private static int[] windowGroups = new int[MAX_WINDOWS];
    private static Widget[][] windowRows = new Widget[MAX_WINDOWS][];
    private static int groupSerial;
    // the touch rows are rebuilt on the next update after the windows change
    private static boolean rowsDirty;

    // set by closeDialog, for isWaiting
    private static boolean dialogClosed;
    /** Input is held while a scene waits on the network. */
    public static boolean hold;
    /** Set before a pick reaches the scene; the scenes clear it to take their cancel branch. */
    public static boolean confirmed;
    /** A touch on a command row that commits while held (TargetCallback). */
    public static boolean active;
    public static int lastX = -1;
    public static int lastY = -1;
    public static int lastStep;
    public static int targetX = -1;
    public static int targetY = -1;
    public static int blinkCounter;
    /** The picture a window shows (a monster), set by the scenes. */
    public static Sprite portrait;
    /** The character, member or monster whose status the windows show, and its list slot. */
    public static Object subject;
    public static int subjectSlot;
    private static int selectionMode = 1;

    // list scrolling by drag (AbilityCallback)
    public static int[][] slotIndexMap = new int[MAX_WINDOWS][1];
    public static boolean[] slotDone = new boolean[MAX_WINDOWS];
    public static boolean[] slotDragged = new boolean[MAX_WINDOWS];

    // the handlers of the scene (level 0) and of a menu opened over it (level 1)
    private static Pick[] picks = new Pick[2];
    private static Event[] cancels = new Event[2];
    private static Event[] closes = new Event[2];
    private static Pick[] moves = new Pick[2];
    private static Event[] steps = new Event[2];
    private static Pick onPick;
    private static Event onCancel;
    private static Event onClose;
    private static Pick onMove;
    private static Event onStep;
    /** Per window id, the list it shows and who hears the entry its cursor is on; setListeners clears them. */
    private static Rows[] lists = new Rows[MAX_ID];
    private static Pick[] listMoves = new Pick[MAX_ID];

    static {
        for (int i = 0; i < MAX_WINDOWS; i++) {
            slotIndexMap[i][0] = i;
        }
    }

    /**
     * One message a line: its id, a tab and its text, in UTF-8. "\n" in a text breaks the line,
     * '|' separates commands. Blank lines and lines starting with '#' are skipped. The ids are
     * added to those already loaded. After a second tab comes the text of the window of that id
     * where it is not the message's: the quest screens draw message 19 and open window 19.
     */
    public static void loadMessages(byte[] data) {
        String[] lines = new String(data, StandardCharsets.UTF_8).split("\r?\n");
        for (String line : lines) {
            int tab = line.indexOf('\t');
            if (tab <= 0 || line.charAt(0) == '#') {
                continue;
            }
            int id = Integer.parseInt(line.substring(0, tab).trim());
            String[] texts = line.substring(tab + 1).replace("\\n", "\n").split("\t", 2);
            messages[id] = texts[0];
            windowTexts[id] = texts.length > 1 ? texts[1] : null;
        }
    }

    public static void clearMessages() {
        messages = new String[MAX_ID];
        windowTexts = new String[MAX_ID];
    }

    /** The text window id shows: its own where a file gives one, else message id's. */
    private static String windowText(int id) {
        return windowTexts[id] != null ? windowTexts[id] : getMessage(id);
    }

    /** The text of message id; an id no file gave is empty. */
    public static String getMessage(int id) {
        String text = id >= 0 && id < MAX_ID ? messages[id] : null;
        return text == null ? "" : text;
    }

    /**
     * The scene's handlers of its windows; any may be null. move hears the second HUD button on
     * the entry under the cursor; step gets -1 (left) or 1 (right).
     */
    public static void setListeners(Pick pick, Event cancel, Event close, Pick move, Event step) {
        listen(0, pick, cancel, close, move, step);
        lists = new Rows[MAX_ID];
        listMoves = new Pick[MAX_ID];
    }

    /**
     * Window id (a command window) shows rows as its commands; select hears the entry the cursor
     * moves to. The list opens at its top, entry 0.
     */
    public static void setList(int id, Rows rows, Pick select) {
        lists[id] = rows;
        listMoves[id] = select;
    }

    /** Handlers of a menu opened over the scene (the equip menu) until restoreListeners. */
    public static void setSubListeners(Pick pick, Event cancel, Event close, Pick move,
            Event step) {
        listen(1, pick, cancel, close, move, step);
    }

    /** The scene's own handlers again, once the menu over it has left. */
    public static void restoreListeners() {
        listen(0, picks[0], cancels[0], closes[0], moves[0], steps[0]);
    }

    private static void listen(int at, Pick pick, Event cancel, Event close, Pick move,
            Event step) {
        picks[at] = onPick = pick;
        cancels[at] = onCancel = cancel;
        closes[at] = onClose = close;
        moves[at] = onMove = move;
        steps[at] = onStep = step;
    }

    private static int[] values(int id) {
        if (commandTable[id] == null) {
            commandTable[id] = new int[32];
            commandTable[id][PAGE] = 1;
        }
        return commandTable[id];
    }

    public static int indexOf(int id) {
        values(id);
        return id;
    }

    public static void setValue(int id, int slot, int value) {
        values(id)[slot] = value;
        if (slot == CURSOR) {
            keepCursorShown(id);
        }
    }

    public static int getValue(int id, int slot) {
        return values(id)[slot];
    }

    public static int getCursor(int id) {
        return values(id)[CURSOR];
    }

    public static void setCursor(int id, int position) {
        setValue(id, CURSOR, position);
    }

    /** The pixel offset of window id's list (0 or less), as moveCursor takes it. */
    public static int getParam(int id) {
        return -values(id)[TOP] * ROW_HEIGHT;
    }

    /** Puts the cursor on entry position and the list's first row at pixel offset scroll. */
    public static void moveCursor(int id, int position, int scroll) {
        int[] v = values(id);
        v[CURSOR] = position;
        v[TOP] = -scroll / ROW_HEIGHT;
        keepCursorShown(id);
    }

    // ---- the window stack

    /** Opens the nonzero ids as one group on top; a window already open moves up into it. */
    public static void openWindow(int a, int b, int c) {
        int group = ++groupSerial;
        int[] ids = { a, b, c };
        for (int id : ids) {
            if (id == 0) {
                continue;
            }
            closeWindow(id, 0, 0);
            if (windowCount < MAX_WINDOWS) {
                windowIds[windowCount] = id;
                windowGroups[windowCount] = group;
                values(id)[FLAGS] &= ~HIDDEN;
                values(id)[LINE] = 0;
                if (lists[id] != null) {
                    values(id)[CURSOR] = 0;
                    values(id)[TOP] = 0;
                }
                windowRows[windowCount] = null;
                windowCount++;
            }
        }
        rowsDirty = true;
    }

    public static void closeWindow(int a, int b, int c) {
        int[] ids = { a, b, c };
        for (int id : ids) {
            int index = id == 0 ? -1 : findWindow(id);
            if (index >= 0) {
                removeAt(index);
            }
        }
    }

    /**
     * A command done with: closes it with the windows b and c that came with it (the low arena's
     * 607 then 603 with its panels 604 and 605); the scenes open what follows themselves.
     */
    public static void replaceCommand(int id, int b, int c) {
        closeWindow(id, b, c);
    }

    private static void removeAt(int index) {
        removeRows(index);
        rowsDirty = true;
        for (int i = index; i < windowCount - 1; i++) {
            windowIds[i] = windowIds[i + 1];
            windowGroups[i] = windowGroups[i + 1];
            windowRows[i] = windowRows[i + 1];
        }
        windowCount--;
        windowRows[windowCount] = null;
    }

    /** Closes the top group. */
    public static void closeTop() {
        if (windowCount > 0) {
            closeGroup(windowGroups[windowCount - 1]);
        }
    }

    private static void closeGroup(int group) {
        for (int i = windowCount - 1; i >= 0; i--) {
            if (windowGroups[i] == group) {
                removeAt(i);
            }
        }
    }

    /** Gives the input (and the touch rows) to the window now on top. */
    public static void restoreFocus() {
        rowsDirty = true;
    }

    public static void closeAll() {
        while (windowCount > 0) {
            removeAt(windowCount - 1);
        }
        hold = false;
    }

    /** Closes every window and forgets the loaded texts. */
    public static void release() {
        closeAll();
        clearMessages();
        portrait = null;
        subject = null;
    }

    /** Shows window id's rows anew; reset puts its cursor and first row back to 0. */
    public static void refresh(int id, boolean reset) {
        int[] v = values(id);
        if (reset) {
            v[CURSOR] = 0;
            v[TOP] = 0;
        }
        keepCursorShown(id);
        rowsDirty = true;
    }

    public static void setHold(boolean on) {
        hold = on;
    }

    public static int findWindow(int id) {
        for (int i = windowCount - 1; i >= 0; i--) {
            if (windowIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /** True while any window is open. */
    public static boolean isActive() {
        return windowCount > 0;
    }

    /** Shows text as a message of its own on top; a key closes it. */
    public static void showMessage(String text) {
        messages[SHOWN] = text;
        openWindow(SHOWN, 0, 0);
    }

    public static void setActor(Object who) {
        subject = who;
    }

    public static void setActor(Object who, int slot) {
        subject = who;
        subjectSlot = slot;
    }

    /**
     * Which options an option window offers: 2 rules option 5 out, 3 leaves only option 5, and
     * 1 and 4 offer all of them.
     */
    public static void setSelectionMode(int mode) {
        selectionMode = mode;
    }

    /** The option on row row of an option window; its rows are the options in order. */
    public static int getOptionValue(int row) {
        return row;
    }

    /** 2 when the selection mode rules the option out, else 0. */
    public static int getOptionState(int option) {
        if (selectionMode == 2 && option == 5 || selectionMode == 3 && option != 5) {
            return 2;
        }
        return 0;
    }

    // ---- input

    /** Runs the input of one frame on the top windows. */
    public static void update() {
        blinkCounter++;
        if (rowsDirty) {
            rowsDirty = false;
            layoutRows();
        }
        if (hold || windowCount == 0) {
            return;
        }
        int focus = focusWindow();
        if (focus < 0) {
            return;
        }
        if (!isCommand(windowIds[focus])) {
            // a message: the key turns its page, and on its last page ends it
            if (InputState.isHeld(KEY_OK | KEY_CANCEL) && !isLastPage(focus)) {
                values(windowIds[focus])[LINE]++;
            } else if (InputState.isHeld(KEY_OK | KEY_CANCEL)) {
                int id = windowIds[focus];
                int group = windowGroups[focus];
                int serial = groupSerial;
                int count = windowCount;
                if (onClose != null && id != SHOWN) {
                    onClose.run(id);
                }
                // a message its scene left as it was ends here
                if (windowCount == count && groupSerial == serial) {
                    closeGroup(group);
                }
            }
            return;
        }
        int id = windowIds[focus];
        int[] v = values(id);
        int count = commands(id).length;
        if (v[CURSOR] < 0 && InputState.isHeld(KEY_OK | KEY_UP | KEY_DOWN)) {
            // a list opened with no row chosen (cursor -1): the first key puts the cursor on its top
            if (count > 0) {
                v[CURSOR] = 0;
                keepCursorShown(id);
                rowsDirty = true;
                moved(id);
            }
        } else if (InputState.isTriggered(KEY_UP | KEY_DOWN)) {
            // an empty list has no row to move to
            if (count > 0) {
                v[CURSOR] = (v[CURSOR] + (InputState.isTriggered(KEY_UP) ? count - 1 : 1)) % count;
                keepCursorShown(id);
                rowsDirty = true;
                moved(id);
            }
        } else if (InputState.isTriggered(KEY_LEFT | KEY_RIGHT)) {
            if (onStep != null) {
                onStep.run(InputState.isTriggered(KEY_LEFT) ? -1 : 1);
            }
        } else if (InputState.isHeld(KEY_OK) && v[CURSOR] >= 0 && count > 0) {
            // a list opened with its cursor at -1 (no row yet) picks nothing until it moves, and
            // a list with no rows (an empty shop) gives no pick
            // a question's No ("No>no") reaches the scene as a pick with confirmed clear
            confirmed = !answersNo(id, v[CURSOR]);
            int target = link(id, v[CURSOR]);
            if (target == 0) {
                closeAll();
            } else if (target > 0) {
                openWindow(target, 0, 0);
            }
            if (onPick != null) {
                onPick.run(id, v[CURSOR] + (v[PAGE] - 1) * 1024);
            }
        } else if (InputState.isHeld(KEY_SUB)) {
            // the second HUD button: the scene's own action on the entry under the cursor
            if (onMove != null && v[CURSOR] >= 0) {
                onMove.run(id, v[CURSOR] + (v[PAGE] - 1) * 1024);
            }
        } else if (InputState.isHeld(KEY_CANCEL)) {
            confirmed = false;
            if (onCancel != null) {
                onCancel.run(id);
            } else {
                closeTop();
            }
        }
    }

    /** A touch on a command row (TargetCallback) moves the cursor there; its ok key picks it. */
    public static void commit() {
        if (lastX >= 0 && lastY >= 0 && lastY != values(lastX)[CURSOR]) {
            setValue(lastX, CURSOR, lastY);
            moved(lastX);
        }
        rowsDirty = true;
    }

    /** Tells the list and the scene the entry window id's cursor is now on. */
    private static void moved(int id) {
        int[] v = values(id);
        if (listMoves[id] != null) {
            listMoves[id].run(id, v[CURSOR] + (v[PAGE] - 1) * 1024);
        }
    }

    /** A drag on list slot index scrolls that window's rows by the drag's rows. */
    public static void applyDrag(int index, int dx, int dy) {
        if (index < windowCount) {
            int id = windowIds[index];
            int[] v = values(id);
            int count = commands(id).length;
            v[TOP] = Math.max(0, Math.min(count - ROWS, v[TOP] - dy / ROW_HEIGHT));
            rowsDirty = true;
        }
    }

    /**
     * The window that takes the keys: in the topmost group holding one, its command window, else
     * its last message with text; -1 when no window takes them.
     */
    private static int focusWindow() {
        int i = windowCount - 1;
        while (i >= 0) {
            int group = windowGroups[i];
            int message = -1;
            for (; i >= 0 && windowGroups[i] == group; i--) {
                int id = windowIds[i];
                if ((values(id)[FLAGS] & HIDDEN) != 0) {
                    continue;
                }
                if (isCommand(id)) {
                    return i;
                } else if (message < 0 && windowText(id).length() > 0) {
                    message = i;
                }
            }
            if (message >= 0) {
                return message;
            }
        }
        return -1;
    }

    private static void keepCursorShown(int id) {
        int[] v = values(id);
        // a cursor of -1 (no row chosen yet, as the party list opens) leaves the list at its top
        if (v[CURSOR] >= 0 && v[CURSOR] < v[TOP]) {
            v[TOP] = v[CURSOR];
        } else if (v[CURSOR] >= v[TOP] + ROWS) {
            v[TOP] = v[CURSOR] - ROWS + 1;
        }
    }

    // ---- texts

    /** A text with '|' is a command window; "Choose|" is one with a single command. */
    private static boolean isCommand(int id) {
        return windowText(id).indexOf('|') >= 0;
    }

    /** The commands of window id without their links; a message has its text as its one part. */
    private static String[] commands(int id) {
        if (lists[id] != null) {
            return lists[id].get();
        }
        String[] parts = parts(id);
        for (int i = 0; i < parts.length; i++) {
            int mark = parts[i].lastIndexOf('>');
            if (mark > 0 && parts[i].substring(mark + 1).matches("\\d+|no")) {
                parts[i] = parts[i].substring(0, mark);
            }
        }
        return parts;
    }

    /** True where row row of window id is its question's No ("No>no"). */
    private static boolean answersNo(int id, int row) {
        String[] parts = lists[id] != null ? new String[0] : parts(id);
        return row < parts.length && parts[row].endsWith(">no");
    }

    /** The window a command opens when picked ("Storage>503"; ">0" closes every window), or -1. */
    private static int link(int id, int row) {
        String[] parts = parts(id);
        int mark = row < parts.length ? parts[row].lastIndexOf('>') : -1;
        if (mark > 0 && parts[row].substring(mark + 1).matches("\\d+")) {
            return Integer.parseInt(parts[row].substring(mark + 1));
        }
        return -1;
    }

    private static String[] parts(int id) {
        String text = fill(windowText(id));
        if (text.indexOf('|') < 0) {
            return new String[] { text };
        }
        String[] parts = text.split("\\|", -1);
        return parts[parts.length - 1].isEmpty() ? Arrays.copyOf(parts, parts.length - 1) : parts;
    }

    private static String fill(String text) {
        text = text.replace("<value>", arg(0));
        text = text.replace("<value2>", arg(1));
        // the gold the shops, alchemy and the builder show (their window 2)
        text = text.replace("<gold>", String.valueOf(PartyData.gold));
        return text.replace("<value3>", arg(2));
    }

    private static String arg(int i) {
        return messageArgs[i] == null ? "" : messageArgs[i];
    }

    private static boolean isLastPage(int index) {
        String[] lines = commands(windowIds[index])[0].split("\n");
        return (values(windowIds[index])[LINE] + 1) * LINES >= lines.length;
    }

    // ---- drawing (800x480)

    /** Draws the open windows, bottom first. */
    public static void draw(Painter p) {
        int focus = focusWindow();
        int commandX = 12;
        int top = -1;
        for (int i = 0; i < windowCount; i++) {
            top = showsMessage(windowIds[i]) ? i : top;
        }
        for (int i = 0; i < windowCount; i++) {
            int id = windowIds[i];
            int[] v = values(id);
            if ((v[FLAGS] & HIDDEN) != 0) {
                continue;
            }
            String[] rows = commands(id);
            if (isCommand(id)) {
                int[] box = commandBox(id, rows, commandX);
                commandX = box[0] + box[2] + 8;
                drawCommands(p, id, i == focus, rows, box);
            } else if (windowText(id).contains("<gold>")) {
                // the gold window stands at the top right, beside the list and the message
                drawWindow(p, 576, 12, 212, 56, Renderer.rgb(240, 240, 232));
                drawText(p, rows[0], 600, 24, Renderer.rgb(240, 240, 232));
            } else if (i == top) {
                drawMessage(p, id, rows[0]);
            }
        }
        if (portrait != null && windowCount > 0) {
            p.drawImageAligned(portrait, 400, 200, 3, 0);
        }
    }

    /** Message windows share one box, so only the topmost that has text is drawn. */
    private static boolean showsMessage(int id) {
        return (values(id)[FLAGS] & HIDDEN) == 0 && !isCommand(id) && !windowText(id).contains("<gold>")
                && commands(id)[0].length() > 0;
    }

    private static int[] commandBox(int id, String[] rows, int autoX) {
        FontHelper font = FontHelper.getInstance();
        int width = 0;
        for (String row : rows) {
            width = Math.max(width, font.measureWidth(plain(row)));
        }
        int[] v = values(id);
        int x = v[2] != 0 ? v[2] : autoX;
        int y = v[3] != 0 ? v[3] : 12;
        return new int[] { x, y, width + 64, Math.min(rows.length, ROWS) * ROW_HEIGHT + 24 };
    }

    private static void drawCommands(Painter p, int id, boolean focused, String[] rows, int[] box) {
        int[] v = values(id);
        drawWindow(p, box[0], box[1], box[2], box[3], Renderer.rgb(240, 240, 232));
        for (int r = v[TOP]; r < rows.length && r < v[TOP] + ROWS; r++) {
            int y = box[1] + 12 + (r - v[TOP]) * ROW_HEIGHT;
            if (r == v[CURSOR] && (focused || (blinkCounter & 8) == 0)) {
                p.setColor(Renderer.rgb(240, 240, 232));
                p.drawText("\u25b6", box[0] + 12, y + 4);
            }
            int color = focused ? Renderer.rgb(240, 240, 232) : Renderer.rgb(152, 152, 144);
            drawText(p, rows[r], box[0] + 40, y + 4, color);
        }
    }

    private static void drawMessage(Painter p, int id, String text) {
        String[] lines = text.split("\n");
        int first = values(id)[LINE] * LINES;
        // beside the HUD's two 88-pixel buttons (x 12-200 on the left, 600-788 on the right:
        // Util.layoutButtons), so their labels (Back, Next) stay outside it
        int x = ActorRegistry.buttonSideX == 0 ? 204 : 12;
        drawWindow(p, x, 368, 584, 112, Renderer.rgb(240, 240, 232));
        for (int l = first; l < lines.length && l < first + LINES; l++) {
            int y = 380 + (l - first) * LINE_HEIGHT;
            drawText(p, lines[l], x + 24, y, Renderer.rgb(240, 240, 232));
        }
    }

    /** Draws text with its colour tags: <CN> normal, <CY> yellow, <CR> red, <CG> grey; others are skipped. */
    private static void drawText(Painter p, String text, int x, int y, int normal) {
        FontHelper font = FontHelper.getInstance();
        int color = normal;
        int start = 0;
        while (start < text.length()) {
            int open = text.indexOf('<', start);
            int end = open < 0 ? -1 : text.indexOf('>', open);
            String part = text.substring(start, end < 0 ? text.length() : open);
            p.setColor(color);
            p.drawText(part, x, y);
            x += font.measureWidth(part);
            if (end < 0) {
                break;
            }
            String tag = text.substring(open, end + 1);
            if (tag.equals("<CN>")) {
                color = normal;
            } else if (tag.equals("<CY>")) {
                color = Renderer.rgb(255, 255, 0);
            } else if (tag.equals("<CR>")) {
                color = Renderer.rgb(255, 64, 64);
            } else if (tag.equals("<CG>")) {
                // grey: a list's row its scene has turned off
                color = Renderer.rgb(152, 152, 144);
            }
            start = end + 1;
        }
    }

    private static String plain(String text) {
        return text.replaceAll("<[^>]*>", "");
    }

    /** A window frame: an opaque dark body, so nothing beneath shows through, with a double border in color. */
    public static void drawWindow(Painter p, int x, int y, int w, int h, int color) {
        p.setColor(Renderer.argb(0, 0, 0, 255));
        p.fillRectDirect(x, y, w, h);
        p.setColor(color);
        p.drawRect(x, y, w, h);
        p.drawRect(x + 3, y + 3, w - 6, h - 6);
    }

    /** A touch button's frame; a pressed one is filled light. */
    public static void drawButton(Painter p, int x, int y, int w, int h, boolean pressed) {
        drawWindow(p, x, y, w, h, Renderer.rgb(240, 240, 232));
        if (pressed) {
            p.setColor(Renderer.argb(255, 255, 255, 96));
            p.fillRectDirect(x + 4, y + 4, w - 8, h - 8);
        }
    }

    /** Window frames are drawn in screen coordinates. */
    public static void drawFrame(Painter p) {
        p.setPosition(0, 0);
    }

    public static void beginClip(Painter p, int x, int y, int w, int h, boolean on) {
        if (on) {
            p.clipRect(x, y, w, h);
        }
    }

    public static void endClip(Painter p) {
        p.present();
    }

    /** The x of a box of width w placed x from the right edge instead of the left. */
    public static int mirrorX(int x, int w) {
        return 800 - x - w;
    }

    // ---- touch rows

    /** Each shown row of the window that takes the keys gets a touch widget sending the ok key. */
    private static void layoutRows() {
        if (InputManager.instance == null) {
            return;
        }
        int focus = focusWindow();
        int commandX = 12;
        for (int i = 0; i < windowCount; i++) {
            removeRows(i);
            int id = windowIds[i];
            String[] rows = commands(id);
            if (!isCommand(id) || (values(id)[FLAGS] & HIDDEN) != 0) {
                continue;
            }
            int[] box = commandBox(id, rows, commandX);
            commandX = box[0] + box[2] + 8;
            if (i != focus) {
                continue;
            }
            int top = values(id)[TOP];
            int shown = Math.min(ROWS, rows.length - top);
            windowRows[i] = new Widget[Math.max(shown, 0)];
            for (int r = 0; r < shown; r++) {
                TouchParams row = new TouchParams();
                row.commandId = 5;
                row.startX = id;
                row.startY = top + r;
                Widget w = Widget.create();
                w.setBounds(box[0] + 4, box[1] + 12 + r * ROW_HEIGHT, box[2] - 8, ROW_HEIGHT);
                w.setHitRect(box[0] + 4, box[1] + 12 + r * ROW_HEIGHT, box[2] - 8, ROW_HEIGHT);
                w.setLabel((String) null);
                w.setFlag(1, true);
                w.setFlag(32, false);
                w.setListener(new TargetCallback());
                w.setOwner(row);
                windowRows[i][r] = w;
            }
        }
    }

    private static void removeRows(int index) {
        if (windowRows[index] != null) {
            for (Widget w : windowRows[index]) {
                w.remove();
            }
            windowRows[index] = null;
        }
    }

    // The screens call the same jobs by the names of the versions they come from.
    public static void advance() { update(); }
    public static void cancelCommand(int a, int b, int c) { closeWindow(a, b, c); }
    public static void clear() { closeAll(); }
    public static void clearAll() { closeAll(); }
    public static void clearMessage() { closeTop(); }
    public static void clearPending() { closeAll(); }
    public static void clearQueue() { closeAll(); }
    public static void clearWindows() { closeAll(); }
    public static void close() { closeAll(); }
    // a request a pick starts closes the visit's windows: its frame goes on once more, and the
    // request runs from the next frame (see isWaiting)
    public static void closeDialog() { closeAll(); dialogClosed = true; }
    public static void closeList() { closeTop(); }
    public static void closeMessage() { closeTop(); }
    public static void discard() { closeTop(); }
    public static void discardAll() { closeAll(); }
    public static void drawDialog(Painter p) { draw(p); }
    public static void drawHeader(Painter p) { drawFrame(p); }
    public static void drawMenu(Painter p) { draw(p); }
    public static void drawPanel(Painter p, int b, int c, int d, int e, int f) { drawWindow(p, b, c, d, e, f); }
    public static void drawQueue(Painter p) { draw(p); }
    public static void drawWindow(Painter p, int b, int c, int d, int e, boolean f) { drawButton(p, b, c, d, e, f); }
    public static void drawWindows(Painter p) { draw(p); }
    public static void enqueue(int a, boolean b) { refresh(a, b); }
    public static void enqueue(int a, int b, int c) { openWindow(a, b, c); }
    public static void enqueueReplace(int a, int b, int c) { replaceCommand(a, b, c); }
    public static void enqueueSlot(int a, int b) { setCursor(a, b); }
    public static void fillFrame(Painter p, int b, int c, int d, int e, int f) { drawWindow(p, b, c, d, e, f); }
    public static void finish() { closeAll(); }
    public static void flush() { restoreFocus(); }
    public static String getCommand(int a) { return getMessage(a); }
    public static int getSelection(int a) { return getCursor(a); }
    public static String getText(int a) { return getMessage(a); }
    public static int getWindowValue(int a, int b) { return getValue(a, b); }
    public static boolean hasEvents() { return isActive(); }
    // a message on top still waits for its key (the visit opens its ID prompt only after it)
    public static boolean hasPending() { int focus = focusWindow(); return focus >= 0 && !isCommand(windowIds[focus]); }
    public static boolean hasWindows() { return isActive(); }
    public static boolean isBusy() { return isActive(); }
    public static boolean isDone() { return isActive(); }
    public static boolean isFinished() { return isActive(); }
    public static boolean isIdle() { return isActive(); }
    public static boolean isRunning() { return isActive(); }
    // the visit's frame runs the windows' input here and goes on while any stays open, or once
    // more after a request closed them
    public static boolean isWaiting() { dialogClosed = false; update(); boolean wait = isActive() || dialogClosed; dialogClosed = false; return wait; }
    public static void load(byte[] a) { loadMessages(a); }
    public static void loadMessage(byte[] a) { loadMessages(a); }
    public static void loadMessageData(byte[] a) { loadMessages(a); }
    public static void loadMessageFile(byte[] a) { loadMessages(a); }
    public static void loadText(byte[] a) { loadMessages(a); }
    public static String messageId(int a) { return getMessage(a); }
    public static void open(int a, int b, int c) { openWindow(a, b, c); }
    public static void openDialog(int a, int b, int c) { openWindow(a, b, c); }
    public static void openWindow(int a, boolean b) { refresh(a, b); }
    public static void popCommand(int a, int b, int c) { closeWindow(a, b, c); }
    public static void popWindow() { closeTop(); }
    public static void push(int a, boolean b) { refresh(a, b); }
    public static void push(int a, int b, int c) { openWindow(a, b, c); }
    public static void pushCommand(int a, int b, int c) { openWindow(a, b, c); }
    public static int queryValue(int a, int b) { return getValue(a, b); }
    public static void queueCommand(int a, boolean b) { refresh(a, b); }
    public static void queueCommand(int a, int b, int c) { openWindow(a, b, c); }
    public static void redraw() { commit(); }
    public static void refreshList() { commit(); }
    public static void refreshWindows() { restoreFocus(); }
    public static void releaseMessages() { clearMessages(); }
    public static void remove(int a, int b, int c) { closeWindow(a, b, c); }
    public static void removeCommand(int a, int b, int c) { closeWindow(a, b, c); }
    public static void removeEvent(int a, int b, int c) { closeWindow(a, b, c); }
    public static void reset() { closeAll(); }
    public static void resetCursor() { restoreFocus(); }
    public static void resetList(int a, int b) { setCursor(a, b); }
    public static void resetScreen() { clearMessages(); }
    public static void resetWindows() { closeAll(); }
    public static void restore() { restoreFocus(); }
    public static void schedule(int a, boolean b) { refresh(a, b); }
    public static void scheduleAt(int a, int b) { setCursor(a, b); }
    public static void scheduleNext(int a, int b, int c) { setValue(a, b, c); }
    public static void selectItem(int a, int b) { setActor(a, b); }
    public static void selectUnit(int a) { setActor(a); }
    public static void setActive(boolean a) { setHold(a); }
    public static void setActive(int a, boolean b) { refresh(a, b); }
    public static void setActiveCharacter(Object a) { setActor(a); }
    public static void setArg(int a, int b, int c) { setValue(a, b, c); }
    public static void setBlocked(boolean a) { setHold(a); }
    public static void setCommand(int a, int b, int c) { openWindow(a, b, c); }
    public static void setCommandEnabled(int a, boolean b) { refresh(a, b); }
    public static void setCommands(int a, int b, int c) { openWindow(a, b, c); }
    public static void setConnecting(boolean a) { setHold(a); }
    public static void setEnabled(int a, boolean b) { refresh(a, b); }
    public static void setMessage(byte[] a) { loadMessages(a); }
    public static void setMonster(Object a) { setActor(a); }
    public static void setOptions(int a, int b, int c) { openWindow(a, b, c); }
    public static void setParam(int a, int b, int c) { setValue(a, b, c); }
    public static void setPrompt(String a) { showMessage(a); }
    public static void setRange(int a, int b, int c) { openWindow(a, b, c); }
    public static void setSelectedMember(Character a) { setActor(a); }
    public static void setTarget(Character a) { setActor(a); }
    public static void setWindowEnabled(int a, boolean b) { refresh(a, b); }
    public static void setWindowFlag(int a, boolean b) { refresh(a, b); }
    public static void setWindowState(int a, int b) { setCursor(a, b); }
    public static void setWindowValue(int a, int b, int c) { setValue(a, b, c); }
    public static void show(String a) { showMessage(a); }
    public static void showText(String a) { showMessage(a); }
    public static void setCommand(String a) { showMessage(a); }
    public static void showMessage(int a, boolean b) { refresh(a, b); }
    public static void showMessage(int a, int b, int c) { openWindow(a, b, c); }
    public static void showMessages(int a, int b, int c) { openWindow(a, b, c); }
    public static void showMessagesWithArgs(int a, int b, int c) { openWindow(a, b, c); }
    public static void tick() { update(); }
}
